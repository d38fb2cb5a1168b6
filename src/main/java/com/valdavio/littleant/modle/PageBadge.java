package com.valdavio.littleant.modle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A badge of one page, kept as the JSON the server sends: "code" says which page, other keys carry its data (e.g. "unreadBiuIds"). */
public class PageBadge extends JSONObject {

    public int getCode() {
        return getIntValue("code");
    }

    public <T> List<T> getArray(String key, Class<T> clazz) {
        JSONArray array = getJSONArray(key);
        return array == null ? new ArrayList<T>() : array.toJavaList(clazz);
    }
}
