/*
 * Builds a bottom tab bar in code and swaps one child fragment per tab inside a content frame.
 * addTab records a TabInfo in the host's mTabs and adds a TabView to the bar; a tap on a TabView,
 * or adding the first tab, goes through setCurrentTabByTag, which marks the selected views, calls
 * showTabFragment and then onTabChanged. showTabFragment works on the child fragment manager with
 * each tab's tag as the fragment tag, creating a tab's fragment the first time it is shown and
 * detaching the others. The views must exist, so onCreateContentView has to run before any addTab.
 */
package com.valdavio.littleant;

import android.support.v4.app.FragmentOps;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部页签的界面：每个页签（tag、标题、图标）对应一个子 Fragment，切换时在 mTabContent 里
 * 显示对应的 Fragment（第一次切到时创建，切走时 detach 保留状态）。切换后调用 onTabChanged。
 */
public class TabHostFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Root view and holder of the tab list and the current tag; null until onCreateContentView
     * runs, and findTab treats null as having no tabs.
     */
    protected ExTabHost mHoast;
    /**
     * 页签内容区（android.R.id.tabcontent），外面包着 R.id.tabcontent_parent，子类可往里叠加视图。
     */
    protected FrameLayout mTabContent;
    /**
     * 页签条。
     */
    protected LinearLayout mTabWidget;
    /**
     * 默认标题栏右侧的自定义区。
     */
    protected View mRightActionContainer;

    /**
     * 页签切换之后调用（包括加第一个页签时的自动选中）。
     */
    public void onTabChanged(String tabId) {
    }

    /**
     * 子类把标题栏等视图的点击交给 this，在这里重写处理。
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * 为 true 时本界面显示期间屏幕常亮。
     */
    protected boolean isScreenKeep() {
        return false;
    }

    /**
     * 页签条是否可横向滚动（页签多时）。
     */
    public boolean shouldScroll() {
        return true;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        Context ctx = inflater.getContext();
        mHoast = new ExTabHost(ctx);
        mHoast.setId(android.R.id.tabhost);
        mHoast.setKeepScreenOn(isScreenKeep());
        // The host holds a vertical column: the content parent takes all remaining height through
        // height 0 and weight 1, and the tab bar sits below it; -1 and -2 are MATCH_PARENT and
        // WRAP_CONTENT.
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        mHoast.addView(column, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout parent = new FrameLayout(ctx);
        parent.setId(R.id.tabcontent_parent);
        column.addView(parent, new LinearLayout.LayoutParams(-1, 0, 1f));
        mTabContent = new FrameLayout(ctx);
        // showTabFragment adds tab fragments into android.R.id.tabcontent, so the content frame
        // must carry that id.
        mTabContent.setId(android.R.id.tabcontent);
        parent.addView(mTabContent, new FrameLayout.LayoutParams(-1, -1));
        mTabWidget = new LinearLayout(ctx);
        mTabWidget.setId(android.R.id.tabs);
        mTabWidget.setBackgroundColor(Color.WHITE);
        // In a HorizontalScrollView with fillViewport a few tabs still stretch across the full
        // width, while many tabs scroll sideways.
        if (shouldScroll()) {
            HorizontalScrollView scroll = new HorizontalScrollView(ctx);
            scroll.setFillViewport(true);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(mTabWidget, new ViewGroup.LayoutParams(-1, -2));
            column.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        } else {
            column.addView(mTabWidget, new LinearLayout.LayoutParams(-1, -2));
        }
        ViewGroup bar = getActionBar();
        // Stays null when there is no action bar or the bar has no view with that id.
        mRightActionContainer = bar == null ? null : bar.findViewById(R.id.base_right_container);
        return mHoast;
    }

    public void addTab(String tag, String title, int iconRes, Class<? extends Fragment> clss) {
        // With a class the fragment is instantiated the first time its tab is shown, with no
        // arguments.
        addTab(new TabInfo(tag, clss, null), title, iconRes);
    }

    /**
     * 用现成的 Fragment 实例做页签内容。
     */
    public void addTab(String tag, String title, int iconRes, Fragment fragment) {
        addTab(new TabInfo(tag, null, fragment), title, iconRes);
    }

    /**
     * 第一个加入的页签自动选中。
     */
    private void addTab(final TabInfo info, String title, int iconRes) {
        // getActivity() is the context, so the fragment must be attached when tabs are added.
        TabView indicator = new TabView(getActivity());
        indicator.mText.setText(title);
        indicator.mIcon.setImageResource(iconRes);
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTabByTag(info.tag);
            }
        });
        // The view is kept on the TabInfo so setCurrentTabByTag can toggle its selected state,
        // which drives the text color list in TabView.
        info.view = indicator;
        mHoast.mTabs.add(info);
        // Width 0 with weight 1 gives every tab an equal share of the bar.
        mTabWidget.addView(indicator, new LinearLayout.LayoutParams(0, -2, 1f));
        // Only the first tab added finds no current tag, so it is selected at once, which also
        // calls onTabChanged.
        if (mHoast.mCurrentTag == null) {
            setCurrentTabByTag(info.tag);
        }
    }

    /**
     * 显示 tag 对应的页签 Fragment，其余已创建的 detach。
     */
    private void showTabFragment(String tag) {
        // Without a host the child fragment manager can't be used, so nothing is shown, although
        // setCurrentTabByTag has already stored the tag as current.
        if (getHost() == null) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        try {
            // 页签页面往 Activity 里排队加的 Fragment 先加上，免得页签 detach 后找不到容器
            getActivity().getSupportFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
            // Activity 的 FragmentManager 正在执行事务
        }
        FragmentTransaction ft = fm.beginTransaction();
        // Only fragments already created are touched: the target is reattached if it was detached
        // and every other tab's fragment is detached, which keeps its state but removes its view.
        for (TabInfo info : mHoast.mTabs) {
            Fragment f = fm.findFragmentByTag(info.tag);
            if (f == null) {
                continue;
            }
            if (info.tag.equals(tag)) {
                if (f.isDetached()) {
                    ft.attach(f);
                }
            } else if (!f.isDetached()) {
                ft.detach(f);
            }
        }
        TabInfo info = findTab(tag);
        // A tab shown for the first time gets its fragment now, the supplied instance if there is
        // one, else a new one from the class, added under the tab's tag so later lookups by tag
        // find it.
        if (info != null && fm.findFragmentByTag(tag) == null) {
            Fragment f = info.fragment != null ? info.fragment
                    : Fragment.instantiate(getActivity(), info.clss.getName(), null);
            FragmentOps.add(ft, android.R.id.tabcontent, f, tag);
        }
        try {
            // Committing now makes the fragment findable by tag as soon as this returns, e.g. for
            // getCurrentTabFragment inside onTabChanged.
            ft.commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            // 子 FragmentManager 正忙时改为排队执行
            ft.commitAllowingStateLoss();
        }
    }

    private TabInfo findTab(String tag) {
        // Linear scan in the order tabs were added; the first tab with an equal tag is returned,
        // so a later tab with a duplicate tag is never found.
        if (mHoast != null && tag != null) {
            for (TabInfo info : mHoast.mTabs) {
                if (info.tag.equals(tag)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * 切到 tag 页签；没有这个页签或已是当前页签时不动。
     */
    public void setCurrentTabByTag(String tag) {
        // findTab returns null for a null tag, so tag.equals is never reached with null.
        if (findTab(tag) == null || tag.equals(mHoast.mCurrentTag)) {
            return;
        }
        mHoast.mCurrentTag = tag;
        for (TabInfo info : mHoast.mTabs) {
            info.view.setSelected(info.tag.equals(tag));
        }
        // The current tag is stored before the fragment is shown and onTabChanged runs last, so it
        // sees the new tag and, after a commit that ran at once, the new fragment.
        showTabFragment(tag);
        onTabChanged(tag);
    }

    public String getCurrentTabTag() {
        return mHoast == null ? null : mHoast.mCurrentTag;
    }

    public Fragment getCurrentTabFragment() {
        return findTabFragment(getCurrentTabTag());
    }

    public Fragment findTabFragment(String tag) {
        // Null before the fragment is attached or when no tab is current; a fragment that is
        // returned may be detached.
        if (tag == null || getHost() == null) {
            return null;
        }
        return getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * 页签的指示视图（图标、文字、角标），没有这个页签时为 null。
     */
    public TabView getTabView(String tag) {
        TabInfo info = findTab(tag);
        return info == null ? null : info.view;
    }

    public void setTabTitle(String tag, String title) {
        // An unknown tag is ignored.
        TabView view = getTabView(tag);
        if (view != null) {
            view.mText.setText(title);
        }
    }

    public void showTabWidget(boolean show) {
        // Null before onCreateContentView, when the call does nothing.
        if (mTabWidget != null) {
            mTabWidget.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 切换页签后让内容区重新布局、重画（叠加的手写、截取视图跟着新页签刷新）。
     */
    protected void recreateView() {
        if (mTabContent != null) {
            mTabContent.requestLayout();
            invalidateView(mTabContent);
        }
    }

    /**
     * 让 view 及其所有子视图在下一次绘制时重画（截图前调用）。
     */
    protected void invalidateView(View view) {
        // Recurses depth first, so every descendant is invalidated before its parent; a view that
        // is not a group just invalidates itself.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                invalidateView(group.getChildAt(i));
            }
        }
        view.invalidate();
    }

    /**
     * 页签宿主视图：mTabs 为已加的页签，按加入顺序。
     */
    public static class ExTabHost extends FrameLayout {
        /**
         * Kept in the order tabs were added, which is also the order of the bar and of the walk in
         * showTabFragment.
         */
        public final List<TabInfo> mTabs = new ArrayList<TabInfo>();
        /**
         * Null until the first tab is selected; addTab relies on that to select the first tab.
         */
        private String mCurrentTag;

        public ExTabHost(Context context) {
            super(context);
        }
    }

    /**
     * The two public addTab overloads each set one of clss and fragment and leave the other null;
     * addTab fills in view right after construction.
     */
    public static class TabInfo {
        public final String tag;
        final Class<? extends Fragment> clss;
        final Fragment fragment;
        TabView view;

        TabInfo(String tag, Class<? extends Fragment> clss, Fragment fragment) {
            this.tag = tag;
            this.clss = clss;
            this.fragment = fragment;
        }
    }

    /**
     * 页签指示视图：图标在上、文字在下，图标右上角是角标 R.id.badger（默认隐藏）。
     */
    public static class TabView extends LinearLayout {
        private final TextView mText;
        private final ImageView mIcon;

        public TabView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            // All sizes go through dp, so padding, icon, frame and badge padding scale with screen
            // density.
            int pad = dp(4);
            setPadding(pad, pad, pad, pad);
            FrameLayout iconFrame = new FrameLayout(context);
            mIcon = new ImageView(context);
            // The icon is 26dp square, centered in a 48 by 30 dp frame that leaves room for the
            // badge.
            iconFrame.addView(mIcon, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
            TextView badge = new TextView(context);
            badge.setId(R.id.badger);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setBackgroundColor(Color.RED);
            badge.setPadding(dp(3), 0, dp(3), 0);
            badge.setVisibility(GONE);
            // The badge sits at the top right of the icon frame and stays hidden until a caller
            // finds it by R.id.badger and shows it.
            iconFrame.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
            addView(iconFrame, new LayoutParams(dp(48), dp(30)));
            mText = new TextView(context);
            mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mText.setSingleLine(true);
            // The list picks the first color while the view is selected and the second otherwise;
            // the empty state set matches every state, so it must come last.
            mText.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                    new int[]{Color.rgb(0xd9, 0x59, 0x46), Color.DKGRAY}));
            addView(mText, new LayoutParams(-2, -2));
        }

        private int dp(int v) {
            // Converts dp to pixels with the display density and truncates, e.g. 4dp at density
            // 2.0 gives 8 pixels.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
        }

        public TextView getmText() {
            return mText;
        }
    }
}
