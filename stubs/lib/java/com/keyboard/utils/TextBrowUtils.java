// Working replacement for the emoticon keyboard library's TextBrowUtils: puts a message into a TextView.
// No emoticon set is bundled, so emoticon tags stay as the text they are.
package com.keyboard.utils;

import android.content.Context;
import android.widget.TextView;

public class TextBrowUtils {
    private static TextBrowUtils instance;

    public static synchronized TextBrowUtils getInstance(Context context) {
        if (instance == null) {
            instance = new TextBrowUtils();
        }
        return instance;
    }

    public void setBrowText(TextView view, String text) {
        view.setText(text == null ? "" : text);
    }
}
