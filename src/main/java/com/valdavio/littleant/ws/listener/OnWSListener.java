package com.valdavio.littleant.ws.listener;

import com.valdavio.littleant.ws.protocol.JsonProtocol;

/**
 * Listener of a socket connection; every call comes on the main thread.
 */
public interface OnWSListener {

    /** A protocol from the server (status 1), or a local notice such as "messageSend". */
    void onMessage(JsonProtocol protocol);

    /** A server warning (status 0). */
    void onWarn(String warn);

    /** A server error (status -1); the connection is closed after it. */
    void onError(String error);

    void onClose();

    /**
     * Class socket: true when the connection came back, false when it dropped and a reconnect is
     * under way. Message socket: called on every connect, true on a reconnect.
     */
    void onConnect(boolean isReconnect);
}
