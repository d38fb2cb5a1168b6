/*
 * One process-wide instance reads and writes a private preferences file named paint_color. Each
 * getter reads its key on every call and falls back to its default colour when the key was never
 * written. Only the comment colour has a setter.
 */
package com.valdavio.littleant.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * Pen colours kept between sessions: notes (black), classroom drawing (red), homework comments
 * (red until the teacher picks another).
 */
public class PaintColorUtils {
    private static PaintColorUtils sInstance;
    private final SharedPreferences mPrefs;

    private PaintColorUtils(Context context) {
        // Holding the application context rather than the caller's keeps this long-lived singleton
        // from pinning an activity.
        mPrefs = context.getApplicationContext().getSharedPreferences("paint_color", Context.MODE_PRIVATE);
    }

    public static synchronized PaintColorUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PaintColorUtils(context);
        }
        return sInstance;
    }

    public int getNoteColor() {
        return mPrefs.getInt("note", Color.BLACK);
    }

    public int getClassColor() {
        return mPrefs.getInt("class", Color.RED);
    }

    public int getCommentColor() {
        return mPrefs.getInt("comment", Color.RED);
    }

    public void setCommentColor(int color) {
        mPrefs.edit().putInt("comment", color).apply();
    }
}
