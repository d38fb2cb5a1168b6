package com.valdavio.littleant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text button of a RadioTextGroup; its checked state is View.isSelected().
 */
public class RadioText extends TextView {

    public RadioText(Context context) {
        super(context);
    }

    public RadioText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
