package com.valdavio.littleant.utils;

import com.alibaba.fastjson.JSON;
import com.valdavio.littleant.modle.RTCAuthInfo;

/** Parses the replies of the RTC services. */
public class ParserJsonUtils {

    /**
     * The RTC login reply {"code":0,"data":{appid, userid, nonce, timestamp, token, gslb}}; null when
     * the text is not such a reply or its code refuses the login.
     */
    public static RTCAuthInfo parserLoginJson(String json) {
        try {
            RTCAuthInfo info = JSON.parseObject(json, RTCAuthInfo.class);
            return info != null && info.code == 0 && info.data != null ? info : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
