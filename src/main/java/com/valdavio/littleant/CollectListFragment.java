/*
 * A favourites screen that loads nothing and only shows a centred "暂无收藏" placeholder.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;

/**
 * 我的收藏。应用里没有收藏的来源（接口或本地存储），所以只有空列表的提示。
 */
public class CollectListFragment extends BaseFragment {

    @Override
    public String getTitle(Context context) {
        return "我的收藏";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // This text view is the whole content view, and subclasses such as CollectFragment inherit
        // it unchanged.
        TextView empty = new TextView(inflater.getContext());
        empty.setGravity(Gravity.CENTER);
        empty.setText("暂无收藏");
        return empty;
    }
}
