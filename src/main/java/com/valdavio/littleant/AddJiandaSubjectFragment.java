/*
 * Short-answer question page: the answer is free text plus up to MAX_IMAGES picked pictures. A
 * text box and an image row are added under the answer heading. Picked photo paths collect in
 * mImageAnswer, and getImageAnswer returns that list itself.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 简答题：答案为文字和（或）图片。
 */
public class AddJiandaSubjectFragment extends AddSubjectFragment {

    /**
     * Filled only by onImagesPicked for the answer request code, and returned directly by
     * getImageAnswer.
     */
    private final ArrayList<String> mImageAnswer = new ArrayList<String>();
    private EditText mTextAnswer;
    private LinearLayout mAnswerImages;

    @Override
    public String getSubjectType() {
        return "S";
    }

    @Override
    public String getTextAnswer() {
        // Null when the box is blank or holds only whitespace, so an answer made only of images
        // has no text.
        return textOf(mTextAnswer);
    }

    @Override
    public List<String> getImageAnswer() {
        return mImageAnswer;
    }

    @Override
    protected View onCreateAnswerView(Context context) {
        LinearLayout column = column(context);
        mTextAnswer = new EditText(context);
        mTextAnswer.setHint("请输入答案");
        mTextAnswer.setMinLines(2);
        column.addView(mTextAnswer);
        mAnswerImages = addImageRow(column, "添加答案图片", REQUEST_ANSWER_IMAGE);
        return column;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class call already handles the stem image request code, so this branch only
        // handles answer images.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ANSWER_IMAGE) {
            onImagesPicked(data, mImageAnswer, mAnswerImages);
        }
    }
}
