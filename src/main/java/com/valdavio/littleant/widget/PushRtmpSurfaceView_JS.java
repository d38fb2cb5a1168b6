package com.valdavio.littleant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The camera preview surface of the RTMP push; the streamer draws into its holder.
 */
public class PushRtmpSurfaceView_JS extends SurfaceView {

    public PushRtmpSurfaceView_JS(Context context) {
        super(context);
    }

    public PushRtmpSurfaceView_JS(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
