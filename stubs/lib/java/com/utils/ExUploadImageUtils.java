// Working replacement for the ExUploadImageUtils image helper: loads an image URL into an ImageView
// (through the xUtils BitmapUtils replacement).
package com.utils;

import android.content.Context;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;

public class ExUploadImageUtils {
    private static ExUploadImageUtils instance;
    private final BitmapUtils bitmapUtils;

    private ExUploadImageUtils(Context context) {
        bitmapUtils = new BitmapUtils(context.getApplicationContext());
    }

    public static synchronized ExUploadImageUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ExUploadImageUtils(context);
        }
        return instance;
    }

    public void display(String url, ImageView imageView) {
        bitmapUtils.display(imageView, url);
    }
}
