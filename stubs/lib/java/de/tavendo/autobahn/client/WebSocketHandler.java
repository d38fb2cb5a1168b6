// Stands in for the Autobahn Android websocket client's handler (de.tavendo.autobahn.client): callbacks of ReconnectingWebSocketClient.
package de.tavendo.autobahn.client;

/**
 * Callbacks of {@link ReconnectingWebSocketClient}. They run on the socket's own thread, not on the
 * main thread.
 */
public interface WebSocketHandler {

    /** The connection is open; isReconnect is true when it came back after a drop. */
    void onConnected(boolean isReconnect);

    void onMessage(String message);

    void onError(Throwable e);

    /** An open connection closed, by a drop or by disconnect(). */
    void onClose();
}
