/*
 * Holds one server frame as fastjson fills it through the setters; statusCode chooses which of the
 * three parts WsConnection.read uses.
 */
package com.valdavio.littleant.ws.protocol;

/**
 * One frame from a socket server: {"statusCode":1,"infoResult":{"command":...}},
 * {"statusCode":0,"warnResult":{"message":...}} or {"statusCode":-1,"errorResult":{"message":...}}.
 */
public class WsResult {

    /**
     * read treats -1 as error, 0 as warning and 1 as information; any other code makes it return
     * null.
     */
    private int statusCode;
    /**
     * Read only for status 1; its command and fields are what listeners receive.
     */
    private JsonProtocol infoResult;
    private WarnProtocol warnResult;
    private ErrorProtocol errorResult;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public JsonProtocol getInfoResult() {
        return infoResult;
    }

    public void setInfoResult(JsonProtocol infoResult) {
        this.infoResult = infoResult;
    }

    public WarnProtocol getWarnResult() {
        return warnResult;
    }

    public void setWarnResult(WarnProtocol warnResult) {
        this.warnResult = warnResult;
    }

    public ErrorProtocol getErrorResult() {
        return errorResult;
    }

    public void setErrorResult(ErrorProtocol errorResult) {
        this.errorResult = errorResult;
    }
}
