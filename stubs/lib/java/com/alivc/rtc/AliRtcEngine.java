// Stand-in for the Alibaba RTC SDK engine: no media flows; it keeps what it was asked (auth info,
// preview, publish settings, mutes, camera, zoom, views) in public fields a test can read, and answers
// join, publish and leave through the event listener on the main thread, as the SDK does.
package com.alivc.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

public class AliRtcEngine {

    public enum AliRtcVideoTrack {AliRtcVideoTrackNo, AliRtcVideoTrackCamera, AliRtcVideoTrackScreen, AliRtcVideoTrackBoth}

    public enum AliRtcAudioTrack {AliRtcAudioTrackNo, AliRtcAudioTrackMic}

    public enum AliRtcRenderMode {AliRtcRenderModeAuto}

    public enum AliRtcVideoProfile {AliRTCSDK_Video_Profile_720_1280P_30}

    public enum AliRtcNetworkQuality {AliRtcNetworkQualityUnknown}

    public static class AliVideoCanvas {
        public SurfaceView view;
        public AliRtcRenderMode renderMode;
    }

    private static int h5CompatibleMode;
    private static AliRtcEngine instance;

    public AliRtcEngineEventListener listener;
    public AliRtcEngineNotify notify;
    public AliRtcAuthInfo authInfo;
    public String userName;
    public boolean joined, published, previewing, autoPublish, autoSubscribe, speakerphone, micMuted, cameraMuted;
    public boolean audioPublish, cameraPublish, screenPublish, simulcast, frontCamera = true;
    public float cameraZoom = 1f;
    public AliRtcVideoProfile videoProfile;
    public AliVideoCanvas localCanvas;
    public final Map<String, AliRtcRemoteUserInfo> remoteUsers = new HashMap<String, AliRtcRemoteUserInfo>();
    public final Map<String, Boolean> remoteAudioMuted = new HashMap<String, Boolean>();

    public static synchronized AliRtcEngine getInstance(Context context) {
        if (instance == null) {
            instance = new AliRtcEngine();
        }
        return instance;
    }

    public static void setH5CompatibleMode(int mode) {
        h5CompatibleMode = mode;
    }

    public static int getH5CompatibleMode() {
        return h5CompatibleMode;
    }

    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        this.listener = listener;
    }

    public void setRtcEngineNotify(AliRtcEngineNotify notify) {
        this.notify = notify;
    }

    public void setAutoPublish(boolean autoPublish, boolean autoSubscribe) {
        this.autoPublish = autoPublish;
        this.autoSubscribe = autoSubscribe;
    }

    public void enableSpeakerphone(boolean enable) {
        speakerphone = enable;
    }

    public void setVideoProfile(AliRtcVideoProfile profile, AliRtcVideoTrack track) {
        videoProfile = profile;
    }

    public void setLocalViewConfig(AliVideoCanvas canvas, AliRtcVideoTrack track) {
        localCanvas = canvas;
    }

    public void setRemoteViewConfig(AliVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        // Nothing in this stub adds remote users, so the call is a no-op unless a test puts the
        // uid in remoteUsers, whereas the SDK lists users as they join.
        AliRtcRemoteUserInfo user = remoteUsers.get(uid);
        if (user == null) {
            return;
        }
        if (track == AliRtcVideoTrack.AliRtcVideoTrackScreen) {
            user.screenCanvas = canvas;
        } else {
            user.cameraCanvas = canvas;
        }
    }

    public AliRtcRemoteUserInfo getUserInfo(String uid) {
        return remoteUsers.get(uid);
    }

    public void startPreview() {
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void destroy() {
        synchronized (AliRtcEngine.class) {
            instance = null;
        }
        listener = null;
        notify = null;
    }

    public void muteLocalMic(boolean mute) {
        micMuted = mute;
    }

    public void muteLocalCamera(boolean mute, AliRtcVideoTrack track) {
        cameraMuted = mute;
    }

    public void muteRemoteAudioPlaying(String uid, boolean mute) {
        remoteAudioMuted.put(uid, mute);
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
        cameraZoom = 1f;
    }

    public void setCameraZoom(float zoom, boolean flash, boolean autoFocus) {
        // Flash and autofocus are ignored here; only the zoom number is kept.
        cameraZoom = zoom;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public void configLocalAudioPublish(boolean enable) {
        audioPublish = enable;
    }

    public void configLocalCameraPublish(boolean enable) {
        cameraPublish = enable;
    }

    public void configLocalScreenPublish(boolean enable) {
        screenPublish = enable;
    }

    public void configLocalSimulcast(boolean enable, AliRtcVideoTrack track) {
        simulcast = enable;
    }

    /**
     * Unlike the SDK, which logs in with the auth info and can report a failure code, this checks
     * nothing, connects to nothing and always reports 0.
     */
    public void joinChannel(AliRtcAuthInfo authInfo, String userName) {
        this.authInfo = authInfo;
        this.userName = userName;
        joined = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onJoinChannelResult(0);
            }
        });
        if (autoPublish) {
            publish();
        }
    }

    /**
     * Always reports success code 0 once joined; no stream is sent.
     */
    public void publish() {
        if (!joined) {
            return;
        }
        published = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPublishResult(0, authInfo.userId);
            }
        });
    }

    public void leaveChannel() {
        if (!joined) {
            return;
        }
        joined = false;
        published = false;
        previewing = false;
        remoteUsers.clear();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLeaveChannelResult(0);
            }
        });
    }

    private void post(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    callback.run();
                }
            }
        });
    }
}
