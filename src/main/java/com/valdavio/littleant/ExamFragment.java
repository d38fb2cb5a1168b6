/*
 * Exam screen whose content is an empty ListView with no adapter, so the "暂无考试" text from
 * onCreateEmptyMessage is all the user sees. No exam data is loaded anywhere here.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valdavio.littleant.base.BaseFragment;

/**
 * 我的考试：考试列表。应用没有考试的接口，也没有交给它的网址，列表为空，显示提示。
 */
public class ExamFragment extends BaseFragment {

    @Override
    public String getTitle(Context context) {
        return "我的考试";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // 列表没有数据时，BaseFragment 显示 onCreateEmptyMessage 的提示
        return new ListView(container.getContext());
    }

    @Override
    protected String onCreateEmptyMessage() {
        return "暂无考试";
    }
}
