/*
 * Keeps one int profile per user in the "elearning_profile" preferences under "profile_" plus the
 * uid. Reads fall back to 33 when the user has stored nothing.
 */
package com.valdavio.littleant.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The video quality profile each teacher last chose for e-learning live classes (default 33).
 */
public class ElearningProfileSpUtils {
    private static final int DEFAULT_PROFILE = 33;
    private static ElearningProfileSpUtils sInstance;
    private final SharedPreferences mPrefs;

    private ElearningProfileSpUtils(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("elearning_profile", Context.MODE_PRIVATE);
    }

    public static synchronized ElearningProfileSpUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ElearningProfileSpUtils(context);
        }
        return sInstance;
    }

    /**
     * Boxed but never null, since getInt returns either the stored value or the default.
     */
    public Integer getUserSelectProfile(long uid) {
        return mPrefs.getInt("profile_" + uid, DEFAULT_PROFILE);
    }

    public void putUserSelectProfile(long uid, int profile) {
        // apply makes the new value visible to getUserSelectProfile at once and writes it to disk
        // in the background.
        mPrefs.edit().putInt("profile_" + uid, profile).apply();
    }
}
