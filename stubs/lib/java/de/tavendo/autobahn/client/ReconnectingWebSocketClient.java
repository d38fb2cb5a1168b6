// Stands in for the Autobahn Android reconnecting websocket client (de.tavendo.autobahn.client); hands on to org.java-websocket.
package de.tavendo.autobahn.client;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A text websocket that connects as soon as it is made and, until disconnect() is called, opens
 * a new connection RETRY_MS after every drop or failed attempt.
 */
public class ReconnectingWebSocketClient {

    private static final long RETRY_MS = 2000;

    private final URI mUri;
    private final WebSocketHandler mHandler;
    private final Timer mTimer = new Timer("ws-reconnect", true);
    private WebSocketClient mClient;
    private boolean mClosed;
    private boolean mEverConnected;

    public ReconnectingWebSocketClient(String url, WebSocketHandler handler) {
        mUri = URI.create(url);
        mHandler = handler;
        open();
    }

    private synchronized void open() {
        if (mClosed) return;
        mClient = new WebSocketClient(mUri) {
            private boolean opened;

            @Override
            public void onOpen(ServerHandshake handshake) {
                opened = true;
                boolean reconnect;
                synchronized (ReconnectingWebSocketClient.this) {
                    reconnect = mEverConnected;
                    mEverConnected = true;
                }
                mHandler.onConnected(reconnect);
            }

            @Override
            public void onMessage(String message) {
                mHandler.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (opened) mHandler.onClose();
                retry();
            }

            @Override
            public void onError(Exception ex) {
                mHandler.onError(ex);
            }
        };
        mClient.setDaemon(true);
        mClient.connect();
    }

    private synchronized void retry() {
        if (mClosed) return;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                open();
            }
        }, RETRY_MS);
    }

    public synchronized boolean isConnected() {
        return mClient != null && mClient.isOpen();
    }

    public void sendText(String text) {
        WebSocketClient client;
        synchronized (this) {
            client = mClient;
        }
        try {
            if (client != null && client.isOpen()) client.send(text);
        } catch (RuntimeException e) {
            mHandler.onError(e);
        }
    }

    public synchronized void disconnect() {
        mClosed = true;
        mTimer.cancel();
        if (mClient != null) mClient.close();
    }
}
