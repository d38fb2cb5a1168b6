/*
 * Multiple-choice question page: four independent check boxes, A to D. The answer is the checked
 * labels joined in A-to-D order, or null when none is checked.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * 多选题：答案为选中的各项依次相连，如 "ACD"。
 */
public class AddDuoxuanSubjectFragment extends AddSubjectFragment {

    private CompoundButton[] mOptions;

    @Override
    public String getSubjectType() {
        return "MC";
    }

    @Override
    public String getTextAnswer() {
        return checkedText(mOptions);
    }

    @Override
    protected View onCreateAnswerView(Context context) {
        LinearLayout column = column(context);
        // Passing false gives plain check boxes in a LinearLayout, so several can be on at once;
        // checking A, C and D yields "ACD".
        mOptions = addOptions(column, new String[]{"A", "B", "C", "D"}, false);
        return column;
    }
}
