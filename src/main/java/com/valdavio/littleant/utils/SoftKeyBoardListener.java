/*
 * Watches the window's visible display frame on every global layout of the activity's decor view
 * and compares its height with the last height recorded. The first layout only records a baseline.
 * The baseline moves only when a change passes the threshold, so smaller shifts are ignored and
 * leave it as it was.
 */
package com.valdavio.littleant.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the soft keyboard opening and closing, seen as the activity's visible height shrinking
 * or growing by more than 200 px.
 */
public class SoftKeyBoardListener {

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    private final View mRoot;
    private int mVisibleHeight;
    private OnSoftKeyBoardChangeListener mListener;

    private SoftKeyBoardListener(Activity activity) {
        mRoot = activity.getWindow().getDecorView();
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRoot.getWindowVisibleDisplayFrame(r);
                int height = r.height();
                if (mVisibleHeight == 0) {
                    mVisibleHeight = height;
                } else if (mVisibleHeight - height > 200) {
                    if (mListener != null) {
                        mListener.keyBoardShow(mVisibleHeight - height);
                    }
                    mVisibleHeight = height;
                } else if (height - mVisibleHeight > 200) {
                    if (mListener != null) {
                        mListener.keyBoardHide(height - mVisibleHeight);
                    }
                    mVisibleHeight = height;
                }
            }
        });
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        // The new instance is kept alive only by the layout listener it registers, and this class
        // never removes that listener, so each call adds another watcher to the activity.
        new SoftKeyBoardListener(activity).mListener = listener;
    }
}
