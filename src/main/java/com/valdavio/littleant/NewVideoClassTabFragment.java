/*
 * Adds an int-tag overload of addTab that passes the tag as its decimal string, so tag 3 becomes
 * "3".
 */
package com.valdavio.littleant;

import android.support.v4.app.Fragment;

/**
 * 视频课堂的页签界面：页签用整数编号，内容为现成的 Fragment 实例。
 */
public abstract class NewVideoClassTabFragment extends TabHostFragment {

    public void addTab(int tag, String title, int iconRes, Fragment fragment) {
        addTab(String.valueOf(tag), title, iconRes, fragment);
    }
}
