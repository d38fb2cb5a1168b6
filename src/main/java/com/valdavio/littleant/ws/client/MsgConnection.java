/*
 * Keeps one message socket per application context and connects it as the logged-in user from App,
 * sending a "login" command with uid and name whenever the socket connects. Chat messages sent
 * with isSave are saved through BusinessService, announced as "messageSend" and given a two-minute
 * timer keyed by uuid; a "message" frame from the server with that uuid cancels it, otherwise the
 * stored state becomes 1 and listeners get "messageSendFailed". The timer map is touched only
 * inside runnables on the main-thread handler, so it needs no lock.
 */
package com.valdavio.littleant.ws.client;

import android.content.Context;

import com.valdavio.littleant.App;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.message.MessageProtocol;

import de.tavendo.autobahn.client.ReconnectingWebSocketClient;
import de.tavendo.autobahn.client.WebSocketHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The message socket (App.MSG_WS_URL) of the logged-in user: chat messages, biu pop-ups, the quiz
 * pool. One per application context. It connects on connect() or when the first listener is
 * added, logs in with "login" on every connect and reconnects after a drop. Listeners are called
 * on the main thread; onConnect comes on every connect.
 */
public class MsgConnection extends WsConnection {

    /** A saved message not confirmed by the server within two minutes is marked failed (state 1). */
    private static final int SEND_TIMEOUT = 2 * 60 * 1000;

    private static final Map<Context, MsgConnection> sConnections = new HashMap<Context, MsgConnection>();

    private final Context mContext;
    /**
     * Pending failure timers by message uuid; at most one per uuid.
     */
    private final Map<String, Runnable> mSendFailedRunnables = new HashMap<String, Runnable>();

    private MsgConnection(Context context) {
        mContext = context;
    }

    public static MsgConnection getInstance(Context context) {
        // Without an application context it returns an uncached connection whose connect does
        // nothing.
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
        // A socket already set means connected or reconnecting; disconnect clears it, so a later
        // connect or addWSListener opens a new one.
        if (mSocket != null || mContext == null || App.MSG_WS_URL == null) return;
        Users user = App.getInstance(mContext).getLoginUsers();
        if (user == null) return;
        JsonProtocol login = new JsonProtocol("login");
        login.put("uid", user.getColUid());
        login.put("name", user.getName());
        mSocket = new ReconnectingWebSocketClient(App.MSG_WS_URL, new MsgWsHandler(mGeneration, login));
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
        // Only "message" commands carrying a message object are saved and timed; others, and any
        // sent with isSave false, are just sent.
        if (isSave && message != null && mContext != null && "message".equals(protocol.getCommand())) {
            BusinessService.getInstance(mContext).saveMessage(message);
            broadcastMessage(message, "messageSend");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A message sent again with the same uuid drops its old timer, so the two
                    // minutes restart.
                    cancelSendFailed(message.getUuid());
                    Runnable failed = new Runnable() {
                        @Override
                        public void run() {
                            // Once it has fired, the timer takes itself out of the map by value.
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
        // This runs even when offline, where the frame is dropped and the saved message later
        // times out as failed.
        send((JsonProtocol) protocol);
    }

    @Override
    public void addWSListener(OnWSListener listener) {
        super.addWSListener(listener);
        // Adding a listener also starts the connection; connect returns at once when a socket
        // exists.
        connect();
    }

    /** Main thread only. */
    private void cancelSendFailed(String uuid) {
        Runnable failed = uuid == null ? null : mSendFailedRunnables.remove(uuid);
        if (failed != null) mHandler.removeCallbacks(failed);
    }

    private void broadcastMessage(Message message, String command) {
        MessageProtocol protocol = new MessageProtocol(command);
        protocol.put("message", message);
        broadcast('m', protocol, false);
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
            // Unlike the class socket, every connect is reported, with true only on a reconnect.
            broadcast('r', null, isReconnect);
        }

        @Override
        public void onMessage(String text) {
            if (!isCurrent(generation)) return;
            JsonProtocol info = read(text);
            if (info == null) return;
            if ("message".equals(info.getCommand())) {
                final Message message = info.getObject("message", Message.class);
                // The cancel goes through the same handler as the scheduling, which send posts
                // before writing the frame, so the echo's cancel runs after the timer is in the
                // map.
                if (message != null) mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelSendFailed(message.getUuid());
                    }
                });
            }
            broadcast('m', info, false);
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
