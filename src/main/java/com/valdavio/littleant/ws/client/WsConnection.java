package com.valdavio.littleant.ws.client;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.WsResult;

import de.tavendo.autobahn.client.ReconnectingWebSocketClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the class and message sockets share: the socket, sends while connected, listeners called
 * on the main thread, and the server's frames read by status code.
 */
public abstract class WsConnection {
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected final List<OnWSListener> mListeners = new CopyOnWriteArrayList<OnWSListener>();
    protected ReconnectingWebSocketClient mSocket;
    /** Counts connects and disconnects, so that a closed socket's late callbacks are ignored. */
    protected int mGeneration;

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

    protected synchronized boolean isCurrent(int generation) {
        return generation == mGeneration;
    }

    /**
     * Reads a frame by status code: an error is told to the listeners and closes the socket, a
     * warning is told, and information is returned (null for the others).
     */
    protected JsonProtocol read(String text) {
        WsResult result = JSON.parseObject(text, WsResult.class);
        if (result.getStatusCode() == -1) {
            broadcast('e', result.getErrorResult().getMessage(), false);
            disconnect();
        } else if (result.getStatusCode() == 0) {
            broadcast('w', result.getWarnResult().getMessage(), false);
        } else if (result.getStatusCode() == 1) {
            return result.getInfoResult();
        }
        return null;
    }

    /** kind: 'm' message, 'w' warn, 'e' error, 'c' close, 'r' connect(flag). */
    protected void broadcast(final char kind, final Object data, final boolean flag) {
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
}
