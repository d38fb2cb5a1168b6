// Stand-in for the Agora RTC SDK engine: no video is sent; it keeps what it was asked (profile, role,
// publisher settings, channel joined, remote canvases and mutes) in public fields a test can read.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

import java.util.HashMap;
import java.util.Map;

public class RtcEngine {
    public int channelProfile, clientRole, videoProfile;
    public boolean videoEnabled, dualStream, webSdkInteroperability;
    public PublisherConfiguration publisherConfiguration;
    public String channel;
    public int uid;
    public final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<Integer, VideoCanvas>();
    public final Map<Integer, Boolean> remoteAudioMuted = new HashMap<Integer, Boolean>();

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Does nothing here, while the Agora SDK's destroy releases the engine.
     */
    public static void destroy() {
    }

    public void setChannelProfile(int profile) {
        channelProfile = profile;
    }

    public void setClientRole(int role) {
        clientRole = role;
    }

    public void enableVideo() {
        videoEnabled = true;
    }

    public void enableDualStreamMode(boolean enabled) {
        dualStream = enabled;
    }

    public boolean isCameraZoomSupported() {
        return false;
    }

    /**
     * The swap flag is ignored here, while the SDK swaps the profile's width and height.
     */
    public void setVideoProfile(int profile, boolean swapWidthAndHeight) {
        videoProfile = profile;
    }

    public void enableWebSdkInteroperability(boolean enabled) {
        webSdkInteroperability = enabled;
    }

    public void setupRemoteVideo(VideoCanvas canvas) {
        remoteCanvases.put(canvas.uid, canvas);
    }

    public void muteRemoteAudioStream(int uid, boolean muted) {
        remoteAudioMuted.put(uid, muted);
    }

    public void configPublisher(PublisherConfiguration config) {
        publisherConfiguration = config;
    }

    /**
     * Always returns 0 here and sends no join callback, while the SDK returns a negative code when
     * the call fails.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        channel = channelName;
        uid = optionalUid;
        return 0;
    }
}
