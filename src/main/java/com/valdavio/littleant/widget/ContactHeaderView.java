package com.valdavio.littleant.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.App;

/**
 * A contact tile for the top of the contacts list: round avatar over the name.
 */
public class ContactHeaderView extends LinearLayout {
    private final CircleImageView mAvatar;
    private final TextView mTitle;

    public ContactHeaderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // At density 2.0, for example, the padding is 20 by 16 px and the avatar is 96 px square.
        // The casts truncate fractions.
        float d = getResources().getDisplayMetrics().density;
        setPadding((int) (10 * d), (int) (8 * d), (int) (10 * d), (int) (8 * d));
        mAvatar = new CircleImageView(context);
        addView(mAvatar, new LayoutParams((int) (48 * d), (int) (48 * d)));
        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mTitle.setSingleLine(true);
        addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAvatar(String url) {
        App.getInstance(getContext()).getBitmapUtils().display(mAvatar, url);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
