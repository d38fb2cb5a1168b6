/*
 * True/false question page: two radio buttons labelled 正确 and 错误 in one group. The answer is the
 * checked label's own text, or null.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * 判断题：答案为“正确”或“错误”。
 */
public class AddPuanduanSubjectFragment extends AddSubjectFragment {

    private CompoundButton[] mOptions;

    @Override
    public String getSubjectType() {
        return "J";
    }

    @Override
    public String getTextAnswer() {
        return checkedText(mOptions);
    }

    @Override
    protected View onCreateAnswerView(Context context) {
        LinearLayout column = column(context);
        // The stored answer is the label text itself, not a letter code.
        mOptions = addOptions(column, new String[]{"正确", "错误"}, true);
        return column;
    }
}
