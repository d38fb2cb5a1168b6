// Stand-in for the PLDroid player demo's NewPLPlayerFragment: plays argument "videoPath" with Android's
// own VideoView (with playback controls when "isShowProgress" is true).
package com.pili.pldroid.playerdemo;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class NewPLPlayerFragment extends Fragment {
    public Context pluginContext;
    public String videoPath;
    private VideoView videoView;

    public void setPluginContext(Context context) {
        pluginContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        videoPath = args.getString("videoPath");
        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(0xFF000000);
        videoView = new VideoView(getActivity());
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
        if (args.getBoolean("isShowProgress", true)) {
            MediaController controller = new MediaController(getActivity());
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
        }
        if (videoPath != null) {
            videoView.setVideoPath(videoPath);
            videoView.start();
        }
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
