package com.valdavio.littleant.request;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.utils.Pagination;

/**
 * A server reply: {"success":true,"msg":"","result":...,"pager":{...}, other named objects}.
 * The result is already parsed into the type the callback asked for.
 */
public class QXResponse<T> {

    private T result;
    private Pagination pager;
    private JSONObject objects = new JSONObject();

    public QXResponse() {
    }

    public QXResponse(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Pagination getPager() {
        return pager;
    }

    public void setPager(Pagination pager) {
        this.pager = pager;
    }

    /** A named object of the reply besides result and pager, e.g. getObject("user", Users.class). */
    public <V> V getObject(String name, Class<V> type) {
        return objects.getObject(name, type);
    }

    void setObjects(JSONObject objects) {
        this.objects = objects;
    }
}
