package com.valdavio.littleant.ws.protocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

/**
 * A command and its fields, sent and received as one flat JSON object:
 * {"command":"classKaoqin", ...fields}. Fields put here are written with fastjson as they are;
 * fields read from the server are JSONObject/JSONArray/numbers/strings.
 */
public class JsonProtocol extends JSONObject {

    /** A parent's like of the teacher, relayed into the class. */
    public static final String vclass_parent_zan_teacher = "vclass_parent_zan_teacher";

    /** For fastjson, which fills a received protocol. */
    public JsonProtocol() {
    }

    public JsonProtocol(String command) {
        put("command", command);
    }

    public String getCommand() {
        return getString("command");
    }

    public boolean has(String key) {
        return containsKey(key);
    }

    /** The field as a list of clazz, or null when it is absent. */
    public <T> List<T> getArray(String key, Class<T> clazz) {
        Object value = get(key);
        if (value == null) return null;
        return JSON.parseArray(JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect), clazz);
    }
}
