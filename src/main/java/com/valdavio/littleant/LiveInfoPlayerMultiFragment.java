/*
 * MDPlayerFragment for a multi-segment lesson, built through the parent's list constructor so the
 * segments play one after another.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;

import java.util.List;

/**
 * 多段视频的微课：按顺序连续播放各段（mp4 / flv / m3u8）。
 */
@SuppressLint("ValidFragment")
public class LiveInfoPlayerMultiFragment extends MDPlayerFragment {

    public LiveInfoPlayerMultiFragment(List<String> paths, String name) {
        super(paths, name);
    }
}
