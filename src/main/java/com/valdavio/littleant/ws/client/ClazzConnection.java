/*
 * Keeps one class socket per application context. connect closes any earlier socket, stores the
 * login protocol and opens a reconnecting socket whose handler remembers the generation of that
 * moment; callbacks from a handler whose generation is no longer current are dropped. On each
 * connect the handler sends the login, and frames that read as information go to the listeners.
 */
package com.valdavio.littleant.ws.client;

import android.content.Context;

import com.valdavio.littleant.ws.protocol.JsonProtocol;

import de.tavendo.autobahn.client.ReconnectingWebSocketClient;
import de.tavendo.autobahn.client.WebSocketHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The class socket: one per application context. connect() logs in with the given protocol and
 * logs in again, with "reconnect": true, whenever the connection comes back after a drop. Sends
 * while not connected are dropped. Listeners are called on the main thread.
 */
public class ClazzConnection extends WsConnection {

    private static final Map<Context, ClazzConnection> sConnections = new HashMap<Context, ClazzConnection>();

    private JsonProtocol mLoginProtocol;

    private ClazzConnection() {
    }

    public static ClazzConnection getInstance(Context context) {
        // Without an application context the caller gets a new, uncached connection each time.
        if (context == null || context.getApplicationContext() == null) return new ClazzConnection();
        synchronized (sConnections) {
            Context app = context.getApplicationContext();
            ClazzConnection conn = sConnections.get(app);
            if (conn == null) {
                conn = new ClazzConnection();
                sConnections.put(app, conn);
            }
            return conn;
        }
    }

    public synchronized void connect(String wsUrl, JsonProtocol loginProtocol) {
        disconnect();
        mLoginProtocol = loginProtocol;
        mSocket = new ReconnectingWebSocketClient(wsUrl, new ClassWsHandler(mGeneration));
    }

    private class ClassWsHandler implements WebSocketHandler {
        private final int generation;

        ClassWsHandler(int generation) {
            this.generation = generation;
        }

        @Override
        public void onConnected(boolean isReconnect) {
            if (!isCurrent(generation)) return;
            // The flag is put into the stored login protocol object itself, so it stays there for
            // later reconnects.
            if (isReconnect) mLoginProtocol.put("reconnect", true);
            send(mLoginProtocol);
            if (isReconnect) broadcast('r', null, true);
        }

        @Override
        public void onMessage(String message) {
            if (!isCurrent(generation)) return;
            JsonProtocol info = read(message);
            if (info != null) broadcast('m', info, false);
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onClose() {
            if (!isCurrent(generation)) return;
            // A drop is reported as a close, then as onConnect(false) while the client reconnects.
            broadcast('c', null, false);
            broadcast('r', null, false);
        }
    }
}
