package com.valdavio.littleant.ws.protocol;

/**
 * The error part of a server frame (statusCode -1).
 */
public class ErrorProtocol {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
