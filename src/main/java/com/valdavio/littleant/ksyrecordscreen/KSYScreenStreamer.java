package com.valdavio.littleant.ksyrecordscreen;

import android.content.Context;

import com.ksyun.media.streamer.kit.KSYStreamer;

/**
 * Pushes the device screen (with the microphone) to an RTMP address, on top of the KSY streamer:
 * screen sizes and orientation become the streamer's settings; info and error codes come back as
 * the streamer reports them (0 stream opened, negative codes are errors).
 */
public class KSYScreenStreamer {

    public interface OnInfoListener {
        void onInfo(int what, int msg1, int msg2);
    }

    public interface OnErrorListener {
        void onError(int what, int msg1, int msg2);
    }

    private final KSYStreamer mStreamer;

    public KSYScreenStreamer(Context context) {
        mStreamer = new KSYStreamer(context);
        mStreamer.setAudioOnly(false);
    }

    public void setUrl(String url) {
        mStreamer.setUrl(url);
    }

    /** The longer side of the pushed picture picks the streamer's step (360P, 480P, 540P, 720P, 1080P). */
    public void setTargetResolution(int width, int height) {
        int side = Math.max(width, height);
        mStreamer.setTargetResolution(side <= 640 ? 0 : side <= 854 ? 1 : side <= 960 ? 2 : side <= 1280 ? 3 : 4);
    }

    public void setTargetFps(float fps) {
        mStreamer.setTargetFps(fps);
    }

    public void setVideoKBitrate(int initial, int max, int min) {
        mStreamer.setVideoKBitrate(initial, max, min);
    }

    public void setAudioKBitrate(int kbps) {
        mStreamer.setAudioKBitrate(kbps);
    }

    public void setEncodeMethod(int method) {
        mStreamer.setEncodeMethod(method);
    }

    /** A landscape screen is pushed turned by 90 degrees. */
    public void setIsLandspace(boolean landscape) {
        mStreamer.setRotateDegrees(landscape ? 90 : 0);
    }

    /** Stream statistics are reported by the streamer itself through its info codes. */
    public void setEnableStreamStatModule(boolean enable) {
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        mStreamer.setOnInfoListener(listener == null ? null : new KSYStreamer.OnInfoListener() {
            @Override
            public void onInfo(int what, int msg1, int msg2) {
                listener.onInfo(what, msg1, msg2);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        mStreamer.setOnErrorListener(listener == null ? null : new KSYStreamer.OnErrorListener() {
            @Override
            public void onError(int what, int msg1, int msg2) {
                listener.onError(what, msg1, msg2);
            }
        });
    }

    public void showWaterMarkLogo(String path, float x, float y, float w, float h, float alpha) {
        mStreamer.showWaterMarkLogo(path, x, y, w, h, alpha);
    }

    public void hideWaterMarkLogo() {
        mStreamer.hideWaterMarkLogo();
    }

    public boolean startStream() {
        return mStreamer.startStream();
    }

    public boolean stopStream() {
        return mStreamer.stopStream();
    }

    public void release() {
        mStreamer.release();
    }
}
