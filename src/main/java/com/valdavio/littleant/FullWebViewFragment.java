/*
 * A WebViewFragment with all its chrome turned off: no action bar, progress bar, pull-to-refresh,
 * share or create-notes action, so the page fills its area and gets every touch.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;

/**
 * 铺满所在区域的网页（如课堂白板区里的画板、课件页）：没有标题栏、进度条、下拉刷新和右侧操作，
 * 网页里的触摸全部留给网页。
 */
@SuppressLint("ValidFragment")
public class FullWebViewFragment extends WebViewFragment {

    public FullWebViewFragment(String url) {
        super(url);
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    public boolean hasProgress() {
        return false;
    }

    @Override
    public boolean refreshable() {
        return false;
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
