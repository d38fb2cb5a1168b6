package com.valdavio.littleant.utils;

/**
 * Guards against double taps: true when the previous accepted tap was less than 800 ms ago.
 */
public class IsClickFastUtils {
    private static long sLastClick;

    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - sLastClick < 800) {
            return true;
        }
        sLastClick = now;
        return false;
    }
}
