package com.valdavio.littleant.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread (directly when already there).
 */
public class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }
}
