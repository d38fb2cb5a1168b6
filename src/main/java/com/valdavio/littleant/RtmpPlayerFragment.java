/*
 * Plays one stream address through MDPlayerFragment with no title and removes the action bar.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;

/**
 * 视频课堂里播放课堂的直播流（rtmpUrl），嵌在课堂界面中，没有标题栏。
 */
@SuppressLint("ValidFragment")
public class RtmpPlayerFragment extends MDPlayerFragment {

    public RtmpPlayerFragment(String rtmpUrl) {
        super(rtmpUrl, null);
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }
}
