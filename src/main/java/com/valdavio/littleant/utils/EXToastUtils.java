/*
 * Shows short toasts centred on the screen through one shared instance that holds the application
 * context.
 */
package com.valdavio.littleant.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast in the middle of the screen, for results the user should notice (added, failed ...).
 */
public class EXToastUtils {
    private static EXToastUtils sInstance;
    private final Context mContext;

    private EXToastUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized EXToastUtils getInstance(Context context) {
        if (sInstance == null) {
            // Only the first call's context is kept; a null context falls back to
            // App.getContext(), and later contexts are ignored.
            sInstance = new EXToastUtils(context != null ? context : com.valdavio.littleant.App.getContext());
        }
        return sInstance;
    }

    public void show(String text) {
        // A null text shows an empty toast instead of failing.
        Toast toast = Toast.makeText(mContext, text == null ? "" : text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
