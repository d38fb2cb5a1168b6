package com.valdavio.littleant.utils;

import android.os.Build;

/**
 * Facts about the device.
 */
public class SystemUtil {

    /** The device model, e.g. "P102"; never null. */
    public static String getSystemModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
