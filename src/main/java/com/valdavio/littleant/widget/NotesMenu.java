/*
 * Builds each tool as a TextView with its icon drawn above the label and appends it to the row in
 * call order. Every item sends its click to one shared listener, which receives the clicked view
 * and must tell tools apart by the views addMenu returned. Nothing here changes the selected
 * state, so the owner sets it on those views.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tool buttons (icon over label) for the drawing screens; a selected tool shows its label
 * in blue.
 */
public class NotesMenu extends LinearLayout {

    public interface OnNotesMenuItemClickListener {
        void onNotesMenuClick(View view);
    }

    private OnNotesMenuItemClickListener mListener;

    public NotesMenu(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public NotesMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public View addMenu(String text, int iconRes) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        item.setGravity(Gravity.CENTER);
        item.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        // State lists are matched in order, so a selected item takes the blue and every other item
        // falls through to the grey of the empty state set.
        item.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{Color.parseColor("#3DA9F5"), Color.parseColor("#666666")}));
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        item.setPadding(pad, 0, pad, 0);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a listener is set are ignored.
                if (mListener != null) {
                    mListener.onNotesMenuClick(v);
                }
            }
        });
        addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return item;
    }

    public void setOnMenuItemClick(OnNotesMenuItemClickListener listener) {
        mListener = listener;
    }
}
