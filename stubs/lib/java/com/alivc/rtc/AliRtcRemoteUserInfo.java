// Stand-in for the Alibaba RTC SDK: a remote user in the channel and the canvases set up for their tracks.
package com.alivc.rtc;

public class AliRtcRemoteUserInfo {
    public final String userId;
    AliRtcEngine.AliVideoCanvas cameraCanvas, screenCanvas;

    public AliRtcRemoteUserInfo(String userId) {
        this.userId = userId;
    }

    public AliRtcEngine.AliVideoCanvas getCameraCanvas() {
        return cameraCanvas;
    }

    public AliRtcEngine.AliVideoCanvas getScreenCanvas() {
        return screenCanvas;
    }
}
