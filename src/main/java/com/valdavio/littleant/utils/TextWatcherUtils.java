/*
 * Truncates the text after each edit: once the text is longer than the limit, the tail is deleted
 * and the cursor is put at the new end. Register the instance on the same EditText it was built
 * with.
 */
package com.valdavio.littleant.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an edit box to at most maxLength characters, cutting what is typed beyond.
 */
public class TextWatcherUtils implements TextWatcher {
    private final int mMaxLength;
    private final EditText mEditText;

    private TextWatcherUtils(int maxLength, EditText editText) {
        mMaxLength = maxLength;
        mEditText = editText;
    }

    public static TextWatcherUtils newInstance(int maxLength, EditText editText) {
        return new TextWatcherUtils(maxLength, editText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > mMaxLength) {
            // The deletion fires this watcher again, but the second pass sees the text at the
            // limit and stops.
            s.delete(mMaxLength, s.length());
            mEditText.setSelection(s.length());
        }
    }
}
