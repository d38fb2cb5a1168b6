package com.valdavio.littleant.utils;

import android.util.Log;

/**
 * App log with one tag.
 */
public class ExLog {
    private static final String TAG = "LittleAnt";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
