package com.valdavio.littleant.utils;

import com.valdavio.littleant.App;

/**
 * Reads the app's strings and colours without a Context at hand.
 */
public class ResUtils {

    public static String getString(int resId) {
        return App.getContext().getString(resId);
    }

    public static int getColor(int resId) {
        return App.getContext().getResources().getColor(resId);
    }
}
