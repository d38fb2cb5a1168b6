/*
 * Sets the status bar colour on API 21 and later, and from API 23 also the shade of its icons.
 * With no activity, or below API 21, it does nothing.
 */
package com.valdavio.littleant.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar. lightIcons 1 gives white icons (dark bars), 0 dark icons (light bars).
 */
public class StatusBarCompat {

    public static void compat(Activity activity, int color, int lightIcons) {
        if (activity == null || Build.VERSION.SDK_INT < 21) {
            return;
        }
        Window window = activity.getWindow();
        // setStatusBarColor takes effect only while the window draws the system bar backgrounds
        // and is not translucent, hence both flag changes first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = window.getDecorView();
            // Other visibility flags are kept and only the light-status-bar bit changes, so any
            // lightIcons value other than 0 gives white icons.
            int flags = decor.getSystemUiVisibility();
            if (lightIcons == 0) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
