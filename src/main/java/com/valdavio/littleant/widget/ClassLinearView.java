/*
 * Splits each class string into an id and a name and inflates one checkable row per id not seen
 * before. Two lists are kept: mIds in row order, and mSelected in the order rows were ticked. A
 * row click toggles its id in mSelected and then sets the box from that list, so the list holds
 * the selection, not the CheckBox. notifyDataSetChanged redraws every box from it.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.teacher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-choice list of the teacher's classes, filled with getTeacherClasses items
 * ("code#name#id"). getSelectedClass gives the ids of the ticked classes.
 */
public class ClassLinearView extends LinearLayout {
    /**
     * Indexes match child view positions, because an id is added only together with its row.
     */
    private final List<Integer> mIds = new ArrayList<>();
    private final List<Integer> mSelected = new ArrayList<>();

    public ClassLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Adds the classes not shown yet; only the last row hides its separator. */
    public void addClass(List<String> classes) {
        if (classes == null) {
            return;
        }
        for (int i = 0; i < classes.size(); i++) {
            String[] parts = classes.get(i).split("#");
            if (parts.length < 2) {
                continue;
            }
            Integer id;
            try {
                // With three or more parts the id is the third, and with exactly two it is the
                // first. For example, "7A#Class 7A#42" and "42#Class 7A" both give id 42, while an
                // id that is not a number skips the entry.
                id = Integer.valueOf(parts[parts.length > 2 ? 2 : 0].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (!mIds.contains(id)) {
                addClass(id, parts[1], true);
            }
        }
        // The separators are reset after each batch, so only the bottom row, old or new, hides its
        // line.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).findViewById(R.id.lineView).setVisibility(i < getChildCount() - 1 ? VISIBLE : GONE);
        }
    }

    private void addClass(final Integer id, String name, boolean showLine) {
        mIds.add(id);
        ViewGroup row = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.ex_item_date, this, false);
        final CheckBox check = (CheckBox) row.findViewById(R.id.check);
        // The box takes neither focus nor clicks, so a tap anywhere lands on the row's listener.
        check.setFocusable(false);
        check.setClickable(false);
        row.findViewById(R.id.lineView).setVisibility(showLine ? VISIBLE : GONE);
        ((TextView) row.findViewById(R.id.text)).setText(name);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelected.contains(id)) {
                    // id is an Integer, so this calls remove(Object) and drops the value, not the
                    // element at that index.
                    mSelected.remove(id);
                } else {
                    mSelected.add(id);
                }
                check.setChecked(mSelected.contains(id));
            }
        });
        addView(row);
    }

    /** Shows each row's ticked state again. */
    public void notifyDataSetChanged() {
        for (int i = 0; i < getChildCount() && i < mIds.size(); i++) {
            ((CheckBox) getChildAt(i).findViewById(R.id.check)).setChecked(mSelected.contains(mIds.get(i)));
        }
    }

    public List<Integer> getSelectedClass() {
        return new ArrayList<>(mSelected);
    }
}
