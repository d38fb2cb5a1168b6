/*
 * Builds a group tile in code. The header row holds the name, which takes the spare width, then
 * two text actions and a delete icon, all created hidden. Below the header is a grid of
 * fixed-width, auto-fit columns. The getters hand these inner views to the owner, because nothing
 * here fills them, shows the actions or sets their clicks.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A group tile: a header (group name, then the hidden-by-default 改名 / 加分 / delete actions)
 * over a grid of its members.
 */
public class GroupLinearLayout extends LinearLayout {
    private final TextView mGroupName;
    private final TextView mChangeName;
    private final TextView mAddPoint;
    private final ImageView mDelete;
    private final WrapContentGridView mGridView;

    public GroupLinearLayout(Context context) {
        this(context, null);
    }

    public GroupLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mGroupName = new TextView(context);
        mGroupName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mGroupName.setTextColor(Color.parseColor("#333333"));
        // Width 0 with weight 1 gives the name whatever width the visible actions leave, which
        // pushes them to the right end.
        header.addView(mGroupName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mChangeName = action(header, "改名");
        mAddPoint = action(header, "加分");
        mDelete = new ImageView(context);
        mDelete.setImageResource(android.R.drawable.ic_menu_delete);
        mDelete.setVisibility(GONE);
        header.addView(mDelete, new LayoutParams(dp(32), dp(32)));
        mGridView = new WrapContentGridView(context);
        // Columns are at least 64 dp wide, as many as fit are used, and the leftover width is
        // shared among them. For example, a grid 300 dp wide gives 4 columns of 75 dp.
        mGridView.setNumColumns(GridView.AUTO_FIT);
        mGridView.setColumnWidth(dp(64));
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        addView(mGridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView action(LinearLayout header, String text) {
        TextView v = new TextView(getContext());
        v.setText(text);
        v.setTextColor(Color.parseColor("#3DA9F5"));
        v.setPadding(dp(8), dp(4), dp(8), dp(4));
        // Each action starts hidden, so the owner must make the returned view visible to show it.
        v.setVisibility(GONE);
        header.addView(v);
        return v;
    }

    private int dp(int v) {
        // Adding 0.5 rounds to the nearest pixel: 32 dp at density 1.33 is 42.56 px, which becomes
        // 43, not 42.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    public TextView getGroupName() {
        return mGroupName;
    }

    public TextView getChangeName() {
        return mChangeName;
    }

    public TextView getAddPoint() {
        return mAddPoint;
    }

    public ImageView getDelete_classGroup() {
        return mDelete;
    }

    public WrapContentGridView getmGridView() {
        return mGridView;
    }
}
