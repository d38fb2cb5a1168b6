// Stand-in for the Alibaba RTC SDK: one entry of the participant arrays that AliRtcEngineNotify receives.
package org.webrtc.alirtcInterface;

public class AliParticipantInfo {
    public String user_id;
}
