// Stand-in for the Alibaba RTC SDK: the channel login data the code fills from the RTC login reply.
package com.alivc.rtc;

public class AliRtcAuthInfo {
    public String appid, nonce, userId, token, conferenceId;
    public long timestamp;
    public String[] gslb;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setGslb(String[] gslb) {
        this.gslb = gslb;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }
}
