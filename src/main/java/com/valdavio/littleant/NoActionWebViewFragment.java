/*
 * Overrides two WebViewFragment hooks, shareAble and hasCreateNotes, to return false, and
 * otherwise passes the url to the parent unchanged.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;

/**
 * 不带标题栏右侧操作（网页菜单、记笔记）的网页界面。
 */
@SuppressLint("ValidFragment")
public class NoActionWebViewFragment extends WebViewFragment {

    public NoActionWebViewFragment(String url) {
        super(url);
    }

    @Override
    protected boolean shareAble() {
        return false;
    }

    @Override
    protected boolean hasCreateNotes() {
        return false;
    }
}
