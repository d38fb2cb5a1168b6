/*
 * Keeps one boolean flag in the "force_reboot" preferences through a shared instance.
 * isForceReboot reads false until the flag is set, and the flag survives process restarts until
 * setForceReboot(false) clears it.
 */
package com.valdavio.littleant.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A pending forced reboot: while set, the next start goes to the login screen instead of home.
 */
public class ForceRebootUtils {
    private static ForceRebootUtils sInstance;
    private final SharedPreferences mPrefs;

    private ForceRebootUtils(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("force_reboot", Context.MODE_PRIVATE);
    }

    public static synchronized ForceRebootUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ForceRebootUtils(context);
        }
        return sInstance;
    }

    public boolean isForceReboot() {
        return mPrefs.getBoolean("force_reboot", false);
    }

    public void setForceReboot(boolean forceReboot) {
        // apply updates the in-memory copy at once, so an isForceReboot call right afterwards sees
        // the new value, while the disk write happens in the background.
        mPrefs.edit().putBoolean("force_reboot", forceReboot).apply();
    }
}
