/*
 * One shared instance is built over the application context, or over App's context when it is
 * given null. A call to show from a background thread posts itself to the main looper. On the main
 * thread, show cancels the previous toast and then makes and shows the new one, with null text
 * shown as empty.
 */
package com.valdavio.littleant.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts; a new one replaces the one still showing. Safe to call from any thread.
 */
public class ToastUtils {
    private static ToastUtils sInstance;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread, because calls from other threads are posted there
     * first.
     */
    private Toast mToast;

    private ToastUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ToastUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ToastUtils(context != null ? context : com.valdavio.littleant.App.getContext());
        }
        return sInstance;
    }

    public void show(int resId) {
        show(mContext.getString(resId));
    }

    public void show(final String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(text);
                }
            });
            return;
        }
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, text == null ? "" : text, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
