package com.valdavio.littleant.utils;

import android.app.Activity;
import android.os.Build;

/**
 * Tells whether an activity can still show UI (not finishing and not destroyed).
 */
public class ActivityUtils {
    private static final ActivityUtils INSTANCE = new ActivityUtils();

    private ActivityUtils() {
    }

    public static ActivityUtils getInstance() {
        return INSTANCE;
    }

    public boolean isDead(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        return Build.VERSION.SDK_INT >= 17 && activity.isDestroyed();
    }
}
