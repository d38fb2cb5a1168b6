/*
 * Keeps at most one child selected, using the views' selected state. Every RadioText added gets
 * the shared click handler, which lets the listener consume the tap first, then either deselects
 * the tapped child or clears all children and selects it, and reports the result to the listener.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Row of RadioText children of which at most one is selected. A tap first asks the listener
 * (onRadioClicked true consumes it); tapping the selected one deselects it (onSelectedCanceled),
 * tapping another selects it alone (onSelectedChanged).
 */
public class RadioTextGroup extends LinearLayout {

    public interface OnCheckedChangedListener {
        void onSelectedChanged(RadioText radio);

        void onSelectedCanceled(RadioText radio);

        boolean onRadioClicked(RadioText radio);
    }

    private OnCheckedChangedListener mListener;

    private final OnClickListener mClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioText radio = (RadioText) v;
            if (mListener != null && mListener.onRadioClicked(radio)) {
                return;
            }
            if (radio.isSelected()) {
                radio.setSelected(false);
                if (mListener != null) {
                    mListener.onSelectedCanceled(radio);
                }
                return;
            }
            for (int i = 0; i < getChildCount(); i++) {
                // Clears every child, RadioText or not, so the tapped one ends as the only
                // selected view.
                getChildAt(i).setSelected(false);
            }
            radio.setSelected(true);
            if (mListener != null) {
                mListener.onSelectedChanged(radio);
            }
        }
    };

    public RadioTextGroup(Context context) {
        super(context);
    }

    public RadioTextGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children added from XML or code pass through this overload; a click listener set on a
        // RadioText before it is added is replaced here, and one set afterwards replaces the
        // group's handler.
        super.addView(child, index, params);
        if (child instanceof RadioText) {
            child.setOnClickListener(mClick);
        }
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        mListener = listener;
    }

    /** Deselects the selected child, reporting it as canceled. */
    public void clearSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each selected child is deselected, but only a RadioText is reported to the listener.
            if (child.isSelected()) {
                child.setSelected(false);
                if (mListener != null && child instanceof RadioText) {
                    mListener.onSelectedCanceled((RadioText) child);
                }
            }
        }
    }
}
