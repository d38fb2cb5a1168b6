/*
 * Reuses PagerFragment's content view but makes its pager page vertically and turns off the
 * indicator.
 */
package com.valdavio.littleant;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 上下翻页的 PagerFragment，可以放进左右翻页的 PagerFragment 里做一页（如逐个学生批改时，
 * 左右换学生、上下换题目），没有页签。
 */
public abstract class DirectionPagerFragment extends PagerFragment {

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = super.onCreateContentView(inflater, container);
        // Must run after the super call, which creates the view that holds mPager.
        mPager.setVertical(true);
        return view;
    }

    @Override
    protected boolean hasIndicator() {
        return false;
    }
}
