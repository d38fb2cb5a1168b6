/*
 * Shows one centered text view with an empty-list message as the whole content, under the group
 * chat title; nothing is loaded.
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
 * 我的群聊。应用里没有群聊的来源（接口或本地存储），所以只有空列表的提示。
 */
public class SelfGroupChatFragment extends BaseFragment {

    @Override
    public String getTitle(Context context) {
        return "我的群聊";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // The view is built in code, so no layout resource is involved.
        TextView empty = new TextView(inflater.getContext());
        empty.setGravity(Gravity.CENTER);
        empty.setText("暂无群聊");
        return empty;
    }
}
