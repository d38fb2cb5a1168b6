package com.valdavio.littleant.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * SwipeRefreshLayout that can be switched off and can start a refresh by itself.
 */
public class ExSwipeRefreshLayout extends SwipeRefreshLayout {
    private OnRefreshListener mListener;

    public ExSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ExSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        mListener = listener;
    }

    /** Whether pulling down starts a refresh. */
    public void setCanRefresh(boolean canRefresh) {
        setEnabled(canRefresh);
    }

    /** Shows the spinner and runs the refresh listener as if the user had pulled. */
    public void autoRefresh() {
        setRefreshing(true);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }
}
