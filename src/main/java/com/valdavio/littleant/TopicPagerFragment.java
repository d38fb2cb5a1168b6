/*
 * Wraps the feed in a pager with a single page, no indicator and no back logo, and puts the
 * publish button in the pager's own title bar. FeedFragment turns off its own action bar and
 * publish button, so only the outer button appears.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * 首页的“蚁巢”页签：动态列表，标题栏右侧“发布”。
 */
public class TopicPagerFragment extends PagerFragment {

    @Override
    protected boolean hasBackLogo() {
        return false;
    }

    @Override
    protected boolean hasIndicator() {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return "蚁巢";
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        setRightText("发布");
        getRightText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null arguments open a plain post with no shared link.
                startFragment(new TopicSendFragment(null, null, null));
            }
        });
    }

    @Override
    public void onPagerPrepared(Bundle savedInstanceState) {
        addFragment(new FeedFragment());
    }

    /**
     * 页签里的动态列表（发布按钮在外层标题栏）。
     */
    public static class FeedFragment extends TopicListFragment {
        @Override
        protected boolean hasActionBar() {
            return false;
        }

        @Override
        protected boolean hasPublish() {
            return false;
        }
    }
}
