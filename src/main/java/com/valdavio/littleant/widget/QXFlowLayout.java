/*
 * Flows child views left to right and starts a new line when the next one would pass the right
 * edge. A FlowAdapter holds the data; setAdapter links the adapter back to this layout, and each
 * add on it removes all children and creates one view per item again, each wired to the adapter's
 * onItemClick. onMeasure and onLayout walk the children with the same wrapping rule and an 8 dp
 * gap, so the positions laid out match the size measured.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its items out left to right, wrapping to a new line when a line is full. Items come from
 * a FlowAdapter; adding data to the adapter rebuilds the layout.
 */
public class QXFlowLayout extends ViewGroup {

    public abstract static class FlowAdapter<T> {
        private final List<T> mData = new ArrayList<>();
        /**
         * Set by setAdapter; until then add only stores the items.
         */
        private QXFlowLayout mLayout;

        public abstract View getView(T item);

        public abstract void onItemClick(T item, View v);

        /**
         * Appends the items (null is ignored) and, once linked, rebuilds the whole layout, so each
         * call recreates every item view, not only the new ones.
         */
        public void add(List<T> items) {
            if (items != null) {
                mData.addAll(items);
            }
            if (mLayout != null) {
                mLayout.rebuild();
            }
        }
    }

    private FlowAdapter<?> mAdapter;

    public QXFlowLayout(Context context) {
        super(context);
    }

    public QXFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FlowAdapter<?> adapter) {
        mAdapter = adapter;
        adapter.mLayout = this;
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        addItems(mAdapter);
    }

    private <T> void addItems(final FlowAdapter<T> adapter) {
        for (final T item : adapter.mData) {
            final View v = adapter.getView(item);
            // The listener captures both the item and its view, so onItemClick gets the data
            // behind the tapped view.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.onItemClick(item, v);
                }
            });
            addView(v);
        }
    }

    private int gap() {
        return (int) (8 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int gap = gap();
        int x = 0, y = 0, lineHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // A child wraps only when it would cross the width and is not first on its line, so a
            // child wider than the line gets a line of its own. E.g. width 300, gap 8, three 100
            // px items: x goes 0, 108, 216, and 216 + 100 > 300 moves the third down.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight + gap;
                lineHeight = 0;
            }
            x += w + gap;
            widest = Math.max(widest, x - gap);
            lineHeight = Math.max(lineHeight, h);
        }
        // Without a width limit the layout is as wide as its widest line; otherwise it takes the
        // whole width offered.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? widest : maxWidth;
        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(),
                resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int gap = gap();
        int x = 0, y = 0, lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight + gap;
                lineHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + gap;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
