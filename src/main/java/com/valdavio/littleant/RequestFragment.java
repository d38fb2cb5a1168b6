/*
 * Runs paged loading for list pages. load() numbers each request and calls the subclass's
 * requestData. Only the reply to the newest request reaches onPageLoaded or onPageFailed, which
 * update the adapter found on the list, the page counters and the footer. Loads start from
 * requestFirstData, pull-to-refresh, scrolling to the last row, or a tap on the footer. These
 * paths share the flags mLoading, mLoadingNext, mFailed and mHasMore. Views are taken from the
 * subclass in onActivityPrepared; a load before that leaves the adapter and footer alone.
 */
package com.valdavio.littleant;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.android.volley.VolleyError;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.util.List;

/**
 * 分页列表界面。子类给出下拉刷新控件、列表和 requestData（用传入的 request 和页码调用接口），
 * 并把自己的 EXBaseAdapter 设给列表；这里负责：第一页（刷新时清空重来）、下一页（追加）、
 * 列表底部的状态行（加载中 / 点击加载更多 / 空列表提示）以及删除模式。
 * 删除模式：状态 8 为删除中（底部出现 全选 / 删除 / 完成 栏），7 为退出删除，0 为从未进入；
 * 栏上的按钮调用 deleteItem(3 全选, 4 取消全选, 6 删除选中)。
 */
public abstract class RequestFragment<T> extends PagerItemFragment implements View.OnClickListener {

    public static final int DELETE_ITEM_SELECT_ALL = 3, DELETE_ITEM_UNSELECT_ALL = 4, DELETE_ITEM_DELETE = 6;
    public static final int DELETE_STATUS_OFF = 7, DELETE_STATUS_ON = 8;

    /**
     * 改变删除状态（7/8）。
     */
    public interface DeleteBaseInterface {
        void deleteStatus(int status);
    }

    /**
     * Subclasses call this to enter or leave delete mode. The first status 8 builds the bar; any
     * status other than 8 hides it.
     */
    protected DeleteBaseInterface deleteBaseInterface = new DeleteBaseInterface() {
        @Override
        public void deleteStatus(int status) {
            mDeleteStatus = status;
            showDeleteBar(status == DELETE_STATUS_ON);
        }
    };

    private int mDeleteStatus;
    /**
     * Last page applied to the list. It is taken from the server's pager when that gives a
     * positive number, else it is the page requested.
     */
    private int mPageNo;
    /**
     * mLoadingNext records whether the current or last failed load was for a later page, so a
     * retry from the footer knows which page to ask for again.
     */
    private boolean mHasMore, mLoading, mLoadingNext, mFailed;
    /**
     * Grows with every load, and replies carrying an older number are ignored. It stays 0 until
     * the first request, which keeps the empty message hidden before any data was asked for.
     */
    private int mRequestSeq;
    private ExSwipeRefreshLayout mPullView;
    private View mListView;
    private FrameLayout mFooter;
    private TextView mFooterText;
    private LinearLayout mDeleteBar;
    private TextView mSelectAll, mDelete, mDone;
    private boolean mAllSelected;
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;
    /**
     * Kept so onDestroy can remove the scroll listener from the same observer it was added to.
     */
    private ViewTreeObserver mObserver;

    protected abstract ExSwipeRefreshLayout onCreatePullToRefreshView();

    /**
     * 承载数据的列表（ListView 等 AdapterView）。
     */
    protected abstract View onCreateAbsListView();

    /**
     * 用 request 作回调、按 pagination 的页码请求一页数据。
     */
    protected abstract void requestData(ObjectRequest<T, QXResponse<List<T>>> request, Pagination pagination);

    /**
     * 是否有底部“加载更多”行；整表一次返回的界面返回 false。
     */
    protected boolean hasFooterView() {
        return true;
    }

    /**
     * true：滑到底自动加载下一页；false：只在点底部“点击加载更多”时加载。
     */
    protected boolean isIncreasingType() {
        return true;
    }

    protected String onCreateEmptyMessage() {
        return "暂无数据";
    }

    /**
     * 是否允许长按进入删除模式。
     */
    protected boolean isShowDelete() {
        return false;
    }

    /**
     * 删除栏的操作：3 全选，4 取消全选，6 删除选中。
     */
    protected void deleteItem(int type) {
    }

    /**
     * 每页数据到达并放进列表之后调用，参数是列表的全部数据。
     */
    protected void onDataLoaded(List<T> datas) {
    }

    public int getDeleteStatus() {
        return mDeleteStatus;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        mPullView = onCreatePullToRefreshView();
        mListView = onCreateAbsListView();
        // 实现了长按监听而自己没有设置的子类（如长按进入删除模式的笔记列表），在这里接上
        if (mListView instanceof AdapterView && this instanceof AdapterView.OnItemLongClickListener
                && ((AdapterView<?>) mListView).getOnItemLongClickListener() == null) {
            ((AdapterView<?>) mListView).setOnItemLongClickListener((AdapterView.OnItemLongClickListener) this);
        }
        if (mPullView != null) {
            // Pulling down always restarts from page 1 and replaces the list.
            mPullView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    requestFirstData();
                }
            });
        }
        // The footer is built only for a ListView. For other lists mFooterText stays null, and
        // updateFooter and footer retries do nothing.
        if (mListView instanceof ListView) {
            mFooter = new FrameLayout(getActivity());
            mFooterText = new TextView(getActivity());
            // 12 dp converted to pixels, e.g. 36 px at density 3.0.
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            mFooterText.setPadding(pad, pad, pad, pad);
            mFooterText.setGravity(Gravity.CENTER);
            mFooterText.setTextColor(Color.GRAY);
            mFooterText.setOnClickListener(mInnerClick);
            mFooterText.setVisibility(View.GONE);
            // -1/-2 are MATCH_PARENT/WRAP_CONTENT. The footer is added as a non-selectable row, so
            // clicks reach the text view's own listener instead of the list's item click.
            mFooter.addView(mFooterText, new FrameLayout.LayoutParams(-1, -2));
            ((ListView) mListView).addFooterView(mFooter, null, false);
        }
        if (mListView != null && isIncreasingType()) {
            mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Fires when the last row, which for a ListView is the footer, becomes
                    // visible. Example: 20 items plus the footer give getCount 21, and last
                    // visible position 20 triggers. After a failure it stays blocked so scrolling
                    // cannot retry in a loop; retry is by tapping the footer.
                    if (mListView instanceof AdapterView && mHasMore && !mLoading && !mFailed) {
                        AdapterView<?> list = (AdapterView<?>) mListView;
                        if (list.getCount() > 0 && list.getLastVisiblePosition() >= list.getCount() - 1) {
                            requestNextData();
                        }
                    }
                }
            };
            mObserver = mListView.getViewTreeObserver();
            mObserver.addOnScrollChangedListener(mScrollListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注册时视图可能还没挂上窗口（那时的 observer 会并入窗口的），两处都摘掉
        if (mObserver != null && mObserver.isAlive()) {
            mObserver.removeOnScrollChangedListener(mScrollListener);
        }
        if (mListView != null && mScrollListener != null && mListView.getViewTreeObserver().isAlive()) {
            mListView.getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        }
        mObserver = null;
    }

    /**
     * 从第一页重新加载；结果到达时替换列表内容。
     */
    public void requestFirstData() {
        // The spinner is shown even when a load is started from code rather than by a pull.
        if (mPullView != null) {
            mPullView.setRefreshing(true);
        }
        load(1);
    }

    /**
     * 数据有增删后重新加载（同 requestFirstData）。
     */
    public void autoRefreshData() {
        requestFirstData();
    }

    /**
     * 加载下一页并追加到列表末尾。
     */
    public void requestNextData() {
        // Any load in flight blocks this, including a refresh, so scrolling cannot stack a
        // next-page request on a pending first page.
        if (mHasMore && !mLoading) {
            load(mPageNo + 1);
        }
    }

    private void load(final int pageNo) {
        // Each call supersedes earlier ones. A refresh started while page 3 is loading makes the
        // page 3 reply be dropped when it arrives.
        final int seq = ++mRequestSeq;
        mLoading = true;
        mLoadingNext = pageNo > 1;
        mFailed = false;
        // While the first page loads the footer shows nothing and the spinner stands in; "正在加载..."
        // appears only for later pages.
        updateFooter();
        Pagination pagination = new Pagination();
        pagination.setPageNo(pageNo);
        requestData(new ObjectRequest<T, QXResponse<List<T>>>() {
            @Override
            public void onResponse(QXResponse<List<T>> response) {
                // Stale replies are dropped without touching the flags, because the newer request
                // still owns them.
                if (seq == mRequestSeq) {
                    onPageLoaded(pageNo, response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (seq == mRequestSeq) {
                    onPageFailed(error);
                }
            }
        }, pagination);
    }

    private void onPageLoaded(int pageNo, QXResponse<List<T>> response) {
        mLoading = false;
        stopRefreshing();
        List<T> list = response == null ? null : response.getResult();
        EXBaseAdapter<T> adapter = findAdapter();
        if (adapter != null) {
            // Page 1 replaces the list and later pages append; a null result still clears on page
            // 1.
            if (pageNo == 1) {
                adapter.clear();
            }
            if (list != null) {
                adapter.addAll(list);
            }
            // Subclasses see the whole adapter contents, not just the new page, and only when an
            // EXBaseAdapter was found.
            onDataLoaded(adapter.getDatas());
        }
        Pagination pager = response == null ? null : response.getPager();
        // Example: asked for page 2 and the server's pager says page 2 of 5, so mPageNo is 2.
        mPageNo = pager != null && pager.getPageNo() > 0 ? pager.getPageNo() : pageNo;
        // Paging ends when there is no pager, when the page is null or empty, or when the last
        // page is reached. Example: page 3 of 5 with 10 items gives true; page 5 of 5 gives false.
        mHasMore = pager != null && list != null && !list.isEmpty() && mPageNo < pager.getPageCount();
        updateFooter();
    }

    private void onPageFailed(VolleyError error) {
        mLoading = false;
        // The existing rows stay. mLoadingNext is left as it was so the footer retry asks for the
        // same page.
        mFailed = true;
        stopRefreshing();
        updateFooter();
        if (getActivity() != null) {
            String msg = error == null ? null : error.getMessage();
            // A missing or blank error message falls back to a generic network failure text.
            Toast.makeText(getActivity(), msg == null || msg.trim().length() == 0 ? "网络连接失败" : msg,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRefreshing() {
        if (mPullView != null) {
            mPullView.setRefreshing(false);
        }
    }

    @SuppressWarnings("unchecked")
    private EXBaseAdapter<T> findAdapter() {
        if (!(mListView instanceof AdapterView)) {
            return null;
        }
        Adapter a = ((AdapterView<?>) mListView).getAdapter();
        if (a instanceof WrapperListAdapter) {
            a = ((WrapperListAdapter) a).getWrappedAdapter();
        }
        return a instanceof EXBaseAdapter ? (EXBaseAdapter<T>) a : null;
    }

    /**
     * Precedence is loading, then failure, then more pages, then empty; the first that applies
     * sets the text, and no text hides the row.
     */
    private void updateFooter() {
        if (mFooterText == null) {
            return;
        }
        EXBaseAdapter<T> adapter = findAdapter();
        boolean empty = adapter == null || adapter.getCount() == 0;
        String text = null;
        if (mLoading) {
            text = mLoadingNext ? "正在加载..." : null;
        } else if (mFailed) {
            text = "加载失败，点击重试";
        } else if (mHasMore && hasFooterView()) {
            text = "点击加载更多";
        } else if (empty && mRequestSeq > 0) {
            text = onCreateEmptyMessage();
        }
        mFooterText.setText(text == null ? "" : text);
        mFooterText.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * 子类把标题栏按钮等的点击交给 this；这里没有自己的处理，子类重写。
     */
    @Override
    public void onClick(View v) {
    }

    private final View.OnClickListener mInnerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onInnerClick(v);
        }
    };

    private void onInnerClick(View v) {
        if (v == mFooterText) {
            if (mFailed) {
                // Retry repeats the page that failed. Example: page 2 loaded and page 3 failed, so
                // load(3); a failed first page reloads page 1.
                load(mLoadingNext ? mPageNo + 1 : 1);
            } else if (mHasMore) {
                requestNextData();
            }
        } else if (v == mSelectAll) {
            // The label and the action follow the toggled state, so pressing twice selects all and
            // then unselects all.
            mAllSelected = !mAllSelected;
            mSelectAll.setText(mAllSelected ? "取消全选" : "全选");
            deleteItem(mAllSelected ? DELETE_ITEM_SELECT_ALL : DELETE_ITEM_UNSELECT_ALL);
        } else if (v == mDelete) {
            deleteItem(DELETE_ITEM_DELETE);
        } else if (v == mDone) {
            // Delete mode is switched off here only when back() returns false.
            if (!back()) {
                deleteBaseInterface.deleteStatus(DELETE_STATUS_OFF);
            }
        }
    }

    /**
     * 删除栏贴在内容区底部。
     */
    private void showDeleteBar(boolean show) {
        // The bar is built lazily on first show and attached to mContentContainer. If that
        // container is null, nothing is built and nothing is shown.
        if (show && mDeleteBar == null && mContentContainer != null) {
            mDeleteBar = new LinearLayout(getActivity());
            mDeleteBar.setBackgroundColor(Color.WHITE);
            mSelectAll = addBarButton("全选");
            mDelete = addBarButton("删除");
            mDone = addBarButton("完成");
            mContentContainer.addView(mDeleteBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        }
        if (mDeleteBar != null) {
            mDeleteBar.setVisibility(show ? View.VISIBLE : View.GONE);
            // Brought to the front so it sits above the list, which was added to the container
            // earlier.
            mDeleteBar.bringToFront();
        }
        // Every show or hide resets the select-all toggle, so a new delete session starts with
        // nothing selected.
        mAllSelected = false;
        if (mSelectAll != null) {
            mSelectAll.setText("全选");
        }
    }

    private TextView addBarButton(String text) {
        TextView button = new TextView(getActivity());
        // 14 dp in pixels, e.g. 42 px at density 3.0.
        int pad = (int) (14 * getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        button.setGravity(Gravity.CENTER);
        button.setText(text);
        button.setOnClickListener(mInnerClick);
        // Zero width with weight 1 makes the three buttons share the bar's width equally.
        mDeleteBar.addView(button, new LinearLayout.LayoutParams(0, -2, 1f));
        return button;
    }
}
