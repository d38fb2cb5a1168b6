// Stand-in for the Agora RTC SDK: the engine's event callbacks the code overrides (no remote users exist
// here, so nothing calls them unless a test does).
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }
}
