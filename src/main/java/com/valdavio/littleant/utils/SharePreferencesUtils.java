/*
 * Stores and reads boolean flags under file and key names chosen by the caller, through one shared
 * instance that holds the application context. Each call opens the named private preferences file,
 * writes go through apply, and a key that was never written reads as false.
 */
package com.valdavio.littleant.utils;

import android.content.Context;

/**
 * Boolean flags in named preference files (e.g. which first-run guides were seen).
 */
public class SharePreferencesUtils {
    private static SharePreferencesUtils sInstance;
    private final Context mContext;

    private SharePreferencesUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized SharePreferencesUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SharePreferencesUtils(context);
        }
        return sInstance;
    }

    public void put(String file, String key, boolean value) {
        mContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String file, String key) {
        return mContext.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, false);
    }
}
