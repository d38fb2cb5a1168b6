/*
 * Base for tabbed pager screens. onCreateContentView builds a vertical layout: a horizontally
 * scrolling tab strip (mIndicator) above an ExViewPager that fills the rest. onActivityPrepared
 * calls the subclass's onPagerPrepared, which fills the adapter's list through addFragment. After
 * every addition the tabs are rebuilt from each page's getTitle and onPageSelected is called for
 * the current page. Page changes recolour the tabs and then call the same hook. instantiateItem
 * adds each page as a child fragment under the tag FragmentPagerAdapter looks for.
 */
package com.valdavio.littleant;

import android.support.v4.app.FragmentOps;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 多页界面：上方页签（各页的 getTitle），下方左右翻页。子类在 onPagerPrepared 里 addFragment。
 * onCreateContentView 返回的纵向 LinearLayout 可由子类再追加底部视图。
 */
public abstract class PagerFragment extends PagerItemFragment {

    /**
     * Text colour of the selected tab; the other tabs are dark gray.
     */
    private static final int COLOR_SELECTED = Color.rgb(0x1e, 0x88, 0xe5);

    /**
     * mPager and mAdapter are created in onCreateContentView, so addFragment works only after that
     * point.
     */
    protected ExViewPager mPager;
    protected View mIndicator;
    protected PagerItemAdapter mAdapter;
    private LinearLayout mTabs;

    /**
     * 在这里 addFragment 加入各页。
     */
    public abstract void onPagerPrepared(Bundle savedInstanceState);

    protected boolean hasIndicator() {
        return true;
    }

    /**
     * 翻到第 position 页时调用；加页之后也对当前页调用一次。
     */
    protected void onPageSelected(int position) {
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView scroll = new HorizontalScrollView(ctx);
        scroll.setFillViewport(true);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setBackgroundColor(Color.WHITE);
        mTabs = new LinearLayout(ctx);
        scroll.addView(mTabs, new ViewGroup.LayoutParams(-1, -2));
        // mIndicator is the scroll view itself, so hiding it hides the whole strip.
        mIndicator = scroll;
        mIndicator.setVisibility(hasIndicator() ? View.VISIBLE : View.GONE);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        mPager = new ExViewPager(ctx);
        // FragmentPagerAdapter uses the container id in its transactions and tags, so the pager
        // needs a unique id.
        mPager.setId(View.generateViewId());
        // Zero height with weight 1 gives the pager all the height left below the tab strip.
        root.addView(mPager, new LinearLayout.LayoutParams(-1, 0, 1f));
        // The child fragment manager makes the pages children of this fragment.
        mAdapter = new PagerItemAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The tabs are recoloured before the subclass hook runs, so the hook sees the new
                // selection in the strip.
                updateTabs();
                PagerFragment.this.onPageSelected(position);
            }
        });
        return root;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // Pages are added only after the base setup in super has finished.
        onPagerPrepared(savedInstanceState);
    }

    public void addFragment(PagerItemFragment fragment) {
        if (fragment != null) {
            // Appended at the end; a null page is ignored.
            mAdapter.getDatas().add(fragment);
            onPagesChanged();
        }
    }

    public void addFragment(List<? extends PagerItemFragment> fragments) {
        if (fragments != null) {
            mAdapter.getDatas().addAll(fragments);
            onPagesChanged();
        }
    }

    /**
     * For example, adding the first page rebuilds the strip to one tab and calls
     * onPageSelected(0).
     */
    private void onPagesChanged() {
        mAdapter.notifyDataSetChanged();
        buildTabs();
        if (mAdapter.getCount() > 0) {
            onPageSelected(mPager.getCurrentItem());
        }
    }

    /**
     * 当前页，没有页时为 null。
     */
    public PagerItemFragment getCurrentFragment() {
        // Null before the view is created or while there are no pages.
        if (mPager == null || mAdapter.getCount() == 0) {
            return null;
        }
        return mAdapter.getDatas().get(mPager.getCurrentItem());
    }

    public int getCurrentItem() {
        return mPager == null ? 0 : mPager.getCurrentItem();
    }

    /**
     * 超出范围的页号不翻页。
     */
    public void setCurrentItem(int item) {
        // For example, with 3 pages, item 3 or -1 leaves the pager where it is.
        if (mPager != null && item >= 0 && item < mAdapter.getCount()) {
            mPager.setCurrentItem(item);
        }
    }

    /**
     * Returns 0 before the adapter exists.
     */
    public int getTotleItem() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private void buildTabs() {
        // The strip is rebuilt from scratch on every change, one tab per page, in list order.
        mTabs.removeAllViews();
        Context ctx = mTabs.getContext();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, ctx.getResources().getDisplayMetrics());
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // A final copy of i for the click listener.
            final int index = i;
            TextView tab = new TextView(ctx);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            tab.setSingleLine(true);
            tab.setText(mAdapter.getPageTitle(i));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                }
            });
            // Each tab wraps its text with weight 1, so with fillViewport the tabs share the width
            // when they fit and scroll when they do not.
            mTabs.addView(tab, new LinearLayout.LayoutParams(-2, -2, 1f));
        }
        updateTabs();
    }

    private void updateTabs() {
        // The pager's current item decides which tab is highlighted; the highlighted tab also gets
        // fake bold text.
        int current = mPager.getCurrentItem();
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            tab.setTextColor(i == current ? COLOR_SELECTED : Color.DKGRAY);
            tab.getPaint().setFakeBoldText(i == current);
            tab.invalidate();
        }
    }

    /**
     * 页面列表的适配器；页面实例由 addFragment 给出。
     */
    public class PagerItemAdapter extends FragmentPagerAdapter {
        /**
         * Page order is list order, and the position is the list index.
         */
        private final List<PagerItemFragment> mDatas = new ArrayList<PagerItemFragment>();

        PagerItemAdapter(FragmentManager fm) {
            super(fm);
        }

        public List<PagerItemFragment> getDatas() {
            return mDatas;
        }

        @Override
        public Fragment getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter finds a page by this tag and then only attaches it, so a page of
            // an anonymous class is added here first.
            String name = "android:switcher:" + container.getId() + ":" + getItemId(position);
            FragmentManager fm = getChildFragmentManager();
            // For example, container id 7 and position 2 give "android:switcher:7:2". A page
            // already in the manager is not added again. The synchronous commit lets
            // super.instantiateItem find it at once, even after state is saved.
            if (fm.findFragmentByTag(name) == null) {
                FragmentOps.add(fm.beginTransaction(), container.getId(), mDatas.get(position), name).commitNowAllowingStateLoss();
            }
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Falls back to the application context when this fragment has no activity.
            Context ctx = getActivity() != null ? getActivity() : App.getContext();
            try {
                // A null title becomes an empty tab label.
                String title = mDatas.get(position).getTitle(ctx);
                return title == null ? "" : title;
            } catch (IllegalStateException e) {
                // 页面还没挂到界面上，标题里用到了 getResources()
                return "";
            }
        }
    }

    /**
     * 可禁止手势翻页的 ViewPager；vertical 为 true 时上下翻页。
     */
    public static class ExViewPager extends ViewPager {
        /**
         * When false, both intercepting and touch handling refuse swipes. setCurrentItem still
         * changes pages.
         */
        private boolean mScrollAble = true;
        private boolean mVertical;

        public ExViewPager(Context context) {
            super(context);
        }

        public void setScrollAble(boolean scrollAble) {
            mScrollAble = scrollAble;
        }

        public void setVertical(boolean vertical) {
            mVertical = vertical;
            // Overscroll glow is turned off in vertical mode.
            setOverScrollMode(vertical ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
            // Cancels the horizontal slide and moves the page vertically instead. At position -1
            // the page is shifted right by one width and up by one height, so it sits directly
            // above. Passing null restores the default slide.
            setPageTransformer(true, vertical ? new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    // 抵消横向位移，改为纵向位移
                    page.setTranslationX(page.getWidth() * -position);
                    page.setTranslationY(position * page.getHeight());
                }
            } : null);
        }

        /**
         * 纵向时把触摸的 x、y 对调，交给横向的 ViewPager 处理。
         */
        private MotionEvent swap(MotionEvent ev) {
            // Maps each axis proportionally onto the other. In a 1000x2000 view, a touch at (500,
            // 1500) becomes (750, 1000). A second call maps (750, 1000) back to (500, 1500).
            if (mVertical && getWidth() > 0 && getHeight() > 0) {
                float x = ev.getY() / getHeight() * getWidth();
                float y = ev.getX() / getWidth() * getHeight();
                ev.setLocation(x, y);
            }
            return ev;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (!mScrollAble) {
                return false;
            }
            boolean intercept = super.onInterceptTouchEvent(swap(ev));
            // The second swap undoes the first, so children receive the original coordinates.
            swap(ev);
            return intercept;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // When scrolling is off the event is not consumed; otherwise the pager handles it with
            // swapped axes.
            return mScrollAble && super.onTouchEvent(swap(ev));
        }
    }
}
