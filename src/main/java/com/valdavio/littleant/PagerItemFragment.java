package com.valdavio.littleant;

import com.valdavio.littleant.base.BaseFragment;

/**
 * 可以做 PagerFragment 一页的界面。页签上显示的文字取自 getTitle(Context)。
 * 列表页（RequestFragment）、网页（WebViewFragment）和嵌套的 PagerFragment 都是它的子类。
 */
public abstract class PagerItemFragment extends BaseFragment {
}
