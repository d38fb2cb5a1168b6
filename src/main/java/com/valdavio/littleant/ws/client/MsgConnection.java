package com.valdavio.littleant.ws.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.valdavio.littleant.App;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.WsResult;
import com.valdavio.littleant.ws.protocol.message.MessageProtocol;

import de.tavendo.autobahn.client.ReconnectingWebSocketClient;
import de.tavendo.autobahn.client.WebSocketHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The message socket (App.MSG_WS_URL) of the logged-in user: chat messages, biu pop-ups, the quiz
 * pool. One per application context. It connects on connect() or when the first listener is
 * added, logs in with "login" on every connect and reconnects after a drop. Listeners are called
 * on the main thread; onConnect comes on every connect.
 */
public class MsgConnection {

    /** A saved message not confirmed by the server within two minutes is marked failed (state 1). */
    private static final int SEND_TIMEOUT = 2 * 60 * 1000;

    private static final Map<Context, MsgConnection> sConnections = new HashMap<Context, MsgConnection>();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnWSListener> mListeners = new CopyOnWriteArrayList<OnWSListener>();
    private final Map<String, Runnable> mSendFailedRunnables = new HashMap<String, Runnable>();
    private ReconnectingWebSocketClient mSocket;
    private int mGeneration;

    private MsgConnection(Context context) {
        mContext = context;
    }

    public static MsgConnection getInstance(Context context) {
        if (context == null || context.getApplicationContext() == null) return new MsgConnection(null);
        synchronized (sConnections) {
            Context app = context.getApplicationContext();
            MsgConnection conn = sConnections.get(app);
            if (conn == null) {
                conn = new MsgConnection(app);
                sConnections.put(app, conn);
            }
            return conn;
        }
    }

    /** Connects as the logged-in user unless already connected or connecting. */
    public synchronized void connect() {
        if (mSocket != null || mContext == null || App.MSG_WS_URL == null) return;
        Users user = App.getInstance(mContext).getLoginUsers();
        if (user == null) return;
        JsonProtocol login = new JsonProtocol("login");
        login.put("uid", user.getColUid());
        login.put("name", user.getName());
        mSocket = new ReconnectingWebSocketClient(App.MSG_WS_URL, new MsgWsHandler(mGeneration, login));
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

    public void send(MessageProtocol protocol) {
        send(protocol, true);
    }

    /**
     * With isSave, a "message" is stored locally (told to listeners as "messageSend") and marked
     * failed unless the server echoes it within two minutes.
     */
    public void send(MessageProtocol protocol, boolean isSave) {
        final Message message = protocol.getObject("message", Message.class);
        if (isSave && message != null && mContext != null && "message".equals(protocol.getCommand())) {
            BusinessService.getInstance(mContext).saveMessage(message);
            broadcastMessage(message, "messageSend");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    cancelSendFailed(message.getUuid());
                    Runnable failed = new Runnable() {
                        @Override
                        public void run() {
                            mSendFailedRunnables.values().remove(this);
                            BusinessService.getInstance(mContext).updateMessageState(message.getUuid(), 1);
                            broadcastMessage(message, "messageSendFailed");
                        }
                    };
                    mSendFailedRunnables.put(message.getUuid(), failed);
                    mHandler.postDelayed(failed, SEND_TIMEOUT);
                }
            });
        }
        send((JsonProtocol) protocol);
    }

    public void addWSListener(OnWSListener listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
        connect();
    }

    public void removeWSListener(OnWSListener listener) {
        mListeners.remove(listener);
    }

    /** Main thread only. */
    private void cancelSendFailed(String uuid) {
        Runnable failed = uuid == null ? null : mSendFailedRunnables.remove(uuid);
        if (failed != null) mHandler.removeCallbacks(failed);
    }

    private synchronized boolean isCurrent(int generation) {
        return generation == mGeneration;
    }

    private void broadcastMessage(Message message, String command) {
        MessageProtocol protocol = new MessageProtocol(command);
        protocol.put("message", message);
        broadcast('m', protocol, false);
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

    private class MsgWsHandler implements WebSocketHandler {
        private final int generation;
        private final JsonProtocol login;

        MsgWsHandler(int generation, JsonProtocol login) {
            this.generation = generation;
            this.login = login;
        }

        @Override
        public void onConnected(boolean isReconnect) {
            if (!isCurrent(generation)) return;
            send(login);
            broadcast('r', null, isReconnect);
        }

        @Override
        public void onMessage(String text) {
            if (!isCurrent(generation)) return;
            WsResult result = JSON.parseObject(text, WsResult.class);
            if (result.getStatusCode() == -1) {
                broadcast('e', result.getErrorResult().getMessage(), false);
                disconnect();
            } else if (result.getStatusCode() == 0) {
                broadcast('w', result.getWarnResult().getMessage(), false);
            } else if (result.getStatusCode() == 1) {
                JsonProtocol info = result.getInfoResult();
                if ("message".equals(info.getCommand())) {
                    final Message message = info.getObject("message", Message.class);
                    if (message != null) mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cancelSendFailed(message.getUuid());
                        }
                    });
                }
                broadcast('m', info, false);
            }
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onClose() {
            if (isCurrent(generation)) broadcast('c', null, false);
        }
    }
}
