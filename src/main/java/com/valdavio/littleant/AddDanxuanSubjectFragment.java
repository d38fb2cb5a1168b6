/*
 * Single-choice question page: four radio buttons, A to D, sit in one group. The answer is the
 * label of the checked button, or null when none is checked.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * 单选题：答案为 A–D 中的一项。
 */
public class AddDanxuanSubjectFragment extends AddSubjectFragment {

    private CompoundButton[] mOptions;

    @Override
    public String getSubjectType() {
        return "C";
    }

    @Override
    public String getTextAnswer() {
        return checkedText(mOptions);
    }

    @Override
    protected View onCreateAnswerView(Context context) {
        LinearLayout column = column(context);
        // Passing true puts the buttons in a RadioGroup, so checking one option clears the others.
        mOptions = addOptions(column, new String[]{"A", "B", "C", "D"}, true);
        return column;
    }
}
