/*
 * Exposes the reply as public fields with no accessors, so code assigns and reads them directly;
 * data is null until it is assigned.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

/** The RTC login reply: {"code":0,"data":{"appid","userid","nonce","timestamp","token","gslb":[...]}}. */
public class RTCAuthInfo implements Serializable {
    public int code;
    public Data data;

    public static class Data implements Serializable {
        public String appid;
        public String userid;
        public String nonce;
        public long timestamp;
        public String token;
        public String[] gslb;
    }
}
