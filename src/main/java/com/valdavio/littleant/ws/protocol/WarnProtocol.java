package com.valdavio.littleant.ws.protocol;

/**
 * The warning part of a server frame (statusCode 0).
 */
public class WarnProtocol {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
