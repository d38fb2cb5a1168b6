/*
 * Plays a sequence of videos in one VideoView with the platform media controller. Each completion
 * starts the next path, and the playback position is saved on pause and restored on resume.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 视频播放：依次播放 paths 里的视频（一段播完接下一段），标题为 name。
 */
@SuppressLint("ValidFragment")
public class MDPlayerFragment extends BaseFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final List<String> mPaths;
    private final String mName;
    /**
     * Index of the segment now playing; onActivityPrepared restarts from it.
     */
    private int mIndex;
    /**
     * Playback position in milliseconds saved by onPause; 0 means there is nothing to restore.
     */
    private int mPosition;
    private VideoView mVideoView;

    public MDPlayerFragment(String path, String name) {
        this(Collections.singletonList(path), name);
    }

    protected MDPlayerFragment(List<String> paths, String name) {
        // Copied, so later changes to the caller's list do not affect playback.
        mPaths = new ArrayList<String>(paths);
        mName = name;
    }

    @Override
    public String getTitle(Context context) {
        return mName == null ? "" : mName;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(inflater.getContext());
        // -1 is MATCH_PARENT, for both width and height.
        root.addView(mVideoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        MediaController controller = new MediaController(inflater.getContext());
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        return root;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        play(mIndex);
    }

    private void play(int index) {
        mIndex = index;
        String path = index < mPaths.size() ? mPaths.get(index) : null;
        // An index past the end or a blank path shows a toast and plays nothing; an empty list
        // gives index 0 with no path.
        if (path == null || path.trim().length() == 0) {
            ToastUtils.getInstance(getActivity()).show("没有可播放的视频");
            return;
        }
        mVideoView.setVideoURI(Uri.parse(path));
        mVideoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The last segment just stops: with three paths, the completion of index 2 does nothing.
        if (mIndex + 1 < mPaths.size()) {
            play(mIndex + 1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ToastUtils.getInstance(getActivity()).show("视频播放失败");
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // does not go on to call onCompletion.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved only while playing, so a video the user paused stays paused after resume; pausing
        // during playback at 42000 ms stores 42000.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Seeks back to the saved point and clears it, so a later resume with no playing pause
        // before it does nothing.
        if (mVideoView != null && mPosition > 0) {
            mVideoView.seekTo(mPosition);
            mVideoView.start();
            mPosition = 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            // Stops playback and releases the player when the fragment goes away.
            mVideoView.stopPlayback();
        }
    }
}
