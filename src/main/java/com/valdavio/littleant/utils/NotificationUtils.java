/*
 * Cancels every notification this app has posted, and does nothing when there is no context or the
 * system returns no notification manager.
 */
package com.valdavio.littleant.utils;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Removes the app's notifications (on logout).
 */
public class NotificationUtils {

    public static void clearAllNotifications(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }
}
