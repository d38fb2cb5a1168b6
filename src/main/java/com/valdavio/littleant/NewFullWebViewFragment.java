/*
 * Passes the url unchanged to FullWebViewFragment and adds no behaviour of its own.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;

/**
 * 课堂白板区里的全区域课件网页（ClassWhiteBoardFragment 持有的当前课件页）。
 */
@SuppressLint("ValidFragment")
public class NewFullWebViewFragment extends FullWebViewFragment {

    public NewFullWebViewFragment(String url) {
        super(url);
    }
}
