// Stand-in for the KSY streaming SDK's KSYStreamer (camera RTMP push): no camera or network is used. It
// keeps what it was asked in public fields a test can read, and reports as the SDK does on the main
// thread: startCameraPreview -> onInfo(1000) "camera init done"; startStream -> onInfo(0) "stream opened".
package com.ksyun.media.streamer.kit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;

public class KSYStreamer {
    public static final int INFO_STREAM_OPENED = 0;
    public static final int INFO_CAMERA_INIT_DONE = 1000;

    public interface OnInfoListener {
        void onInfo(int what, int msg1, int msg2);
    }

    public interface OnErrorListener {
        void onError(int what, int msg1, int msg2);
    }

    /** The filter manager: keeps the error listener and the filter chosen. */
    public static class ImgTexFilterMgt {
        public ImgFilterBase.OnErrorListener onErrorListener;
        public int filter;

        public void setOnErrorListener(ImgFilterBase.OnErrorListener listener) {
            onErrorListener = listener;
        }

        public void setFilter(Object glRender, int filter) {
            this.filter = filter;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ImgTexFilterMgt filterMgt = new ImgTexFilterMgt();
    private final Object glRender = new Object();
    private OnInfoListener onInfoListener;

    public String url;
    public float previewFps, targetFps;
    public int videoBitrate, videoMaxBitrate, videoMinBitrate, audioBitrate;
    public int encodeMethod, previewResolution, targetResolution, cameraFacing, rotateDegrees;
    public boolean frontCameraMirror, imgBufBeauty, audioOnly, previewing, streaming, paused, released;
    public SurfaceView displayPreview;
    public String waterMarkPath;
    public OnErrorListener onErrorListener;

    public KSYStreamer(Context context) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPreviewFps(float fps) {
        previewFps = fps;
    }

    public void setTargetFps(float fps) {
        targetFps = fps;
    }

    public void setVideoKBitrate(int initial, int max, int min) {
        videoBitrate = initial;
        videoMaxBitrate = max;
        videoMinBitrate = min;
    }

    public void setAudioKBitrate(int kbps) {
        audioBitrate = kbps;
    }

    public void setEncodeMethod(int method) {
        encodeMethod = method;
    }

    public void setPreviewResolution(int resolution) {
        previewResolution = resolution;
    }

    public void setTargetResolution(int resolution) {
        targetResolution = resolution;
    }

    public void setCameraFacing(int facing) {
        cameraFacing = facing;
    }

    public void setFrontCameraMirror(boolean mirror) {
        frontCameraMirror = mirror;
    }

    public void setRotateDegrees(int degrees) {
        rotateDegrees = degrees;
    }

    public void setDisplayPreview(SurfaceView view) {
        displayPreview = view;
    }

    public void setEnableImgBufBeauty(boolean enable) {
        imgBufBeauty = enable;
    }

    public ImgTexFilterMgt getImgTexFilterMgt() {
        return filterMgt;
    }

    public Object getGLRender() {
        return glRender;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void showWaterMarkLogo(String path, float x, float y, float w, float h, float alpha) {
        waterMarkPath = path;
    }

    public void hideWaterMarkLogo() {
        waterMarkPath = null;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public void startCameraPreview() {
        if (previewing || released) {
            return;
        }
        previewing = true;
        info(INFO_CAMERA_INIT_DONE);
    }

    public void stopCameraPreview() {
        previewing = false;
    }

    public void switchCamera() {
        cameraFacing = cameraFacing == 0 ? 1 : 0;
    }

    public boolean startStream() {
        if (streaming || released || url == null) {
            return false;
        }
        streaming = true;
        info(INFO_STREAM_OPENED);
        return true;
    }

    public boolean stopStream() {
        boolean was = streaming;
        streaming = false;
        return was;
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public void release() {
        streaming = false;
        previewing = false;
        released = true;
    }

    private void info(final int what) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (onInfoListener != null) {
                    onInfoListener.onInfo(what, 0, 0);
                }
            }
        });
    }
}
