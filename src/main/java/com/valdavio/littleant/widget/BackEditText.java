/*
 * Sees key events before the input method handles them. It calls the listener once per back press,
 * on key release, then passes the event on unchanged so the default back handling still runs.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key pressed while the soft keyboard is up.
 */
public class BackEditText extends EditText {

    public interface OnBackListener {
        void onBack();
    }

    private OnBackListener mListener;

    public BackEditText(Context context) {
        super(context);
    }

    public BackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackListener(OnBackListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checking ACTION_UP keeps the callback to one per press, because onKeyPreIme also
        // receives the down event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mListener != null) {
            mListener.onBack();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
