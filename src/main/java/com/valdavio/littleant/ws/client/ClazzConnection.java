package com.valdavio.littleant.ws.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.WsResult;

import de.tavendo.autobahn.client.ReconnectingWebSocketClient;
import de.tavendo.autobahn.client.WebSocketHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class socket: one per application context. connect() logs in with the given protocol and
 * logs in again, with "reconnect": true, whenever the connection comes back after a drop. Sends
 * while not connected are dropped. Listeners are called on the main thread.
 */
public class ClazzConnection {

    private static final Map<Context, ClazzConnection> sConnections = new HashMap<Context, ClazzConnection>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnWSListener> mListeners = new CopyOnWriteArrayList<OnWSListener>();
    private ReconnectingWebSocketClient mSocket;
    private JsonProtocol mLoginProtocol;
    /** Counts connects and disconnects, so that a closed socket's late callbacks are ignored. */
    private int mGeneration;

    private ClazzConnection() {
    }

    public static ClazzConnection getInstance(Context context) {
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

    public synchronized void disconnect() {
        mGeneration++;
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
    }

    public void send(JsonProtocol protocol) {
        ReconnectingWebSocketClient socket;
        synchronized (this) {
            socket = mSocket;
        }
        if (socket != null && socket.isConnected()) {
            socket.sendText(JSON.toJSONString(protocol, SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    public void addWSListener(OnWSListener listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeWSListener(OnWSListener listener) {
        mListeners.remove(listener);
    }

    private synchronized boolean isCurrent(int generation) {
        return generation == mGeneration;
    }

    /** kind: 'm' message, 'w' warn, 'e' error, 'c' close, 'r' connect(flag). */
    private void broadcast(final char kind, final Object data, final boolean flag) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnWSListener listener : mListeners) {
                    if (kind == 'm') listener.onMessage((JsonProtocol) data);
                    else if (kind == 'w') listener.onWarn((String) data);
                    else if (kind == 'e') listener.onError((String) data);
                    else if (kind == 'c') listener.onClose();
                    else listener.onConnect(flag);
                }
            }
        });
    }

    private class ClassWsHandler implements WebSocketHandler {
        private final int generation;

        ClassWsHandler(int generation) {
            this.generation = generation;
        }

        @Override
        public void onConnected(boolean isReconnect) {
            if (!isCurrent(generation)) return;
            if (isReconnect) mLoginProtocol.put("reconnect", true);
            send(mLoginProtocol);
            if (isReconnect) broadcast('r', null, true);
        }

        @Override
        public void onMessage(String message) {
            if (!isCurrent(generation)) return;
            WsResult result = JSON.parseObject(message, WsResult.class);
            if (result.getStatusCode() == -1) {
                broadcast('e', result.getErrorResult().getMessage(), false);
                disconnect();
            } else if (result.getStatusCode() == 0) {
                broadcast('w', result.getWarnResult().getMessage(), false);
            } else if (result.getStatusCode() == 1) {
                broadcast('m', result.getInfoResult(), false);
            }
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onClose() {
            if (!isCurrent(generation)) return;
            broadcast('c', null, false);
            broadcast('r', null, false);
        }
    }
}
