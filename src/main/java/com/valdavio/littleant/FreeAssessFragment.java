/*
 * Collects a free-text assessment and hands it back to the fragment that opened it through
 * finishForResult, as the "content" string of a result Bundle. An empty entry never leaves this
 * screen.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.ToastUtils;

/**
 * 自由点评：输入点评文字，发送时以 finishForResult 交回，Bundle 里 "content" 为所输文字（QiFenFragment 读取后发送）。
 */
public class FreeAssessFragment extends BaseFragment {

    private EditText mInput;

    @Override
    public String getTitle(Context context) {
        return "自由点评";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_free_assess, container, false);
        mInput = (EditText) root.findViewById(R.id.free_assess_input);
        // The fragment is the send button's click listener, so onClick below is what runs on a
        // tap.
        root.findViewById(R.id.free_assess_send).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Trimming first means input of only spaces counts as empty and gets the prompt instead of
        // being sent.
        String content = mInput.getText().toString().trim();
        if (content.length() == 0) {
            ToastUtils.getInstance(getActivity()).show("请输入点评内容");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        finishForResult(bundle);
    }
}
