package com.valdavio.littleant.context.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valdavio.littleant.App;
import com.valdavio.littleant.broadcast.BadgeBroadCast;
import com.valdavio.littleant.modle.LoginUser;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

/**
 * Keeps the message socket connected as the logged-in user while it runs (each start connects,
 * e.g. after a login; MsgConnection itself reconnects after a drop) and disconnects when stopped.
 * Chat messages from others are stored locally; new messages and quizzes are announced to the home
 * screens with the "badgeBroadCast" intent.
 */
public class MsgService extends Service implements OnWSListener {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MsgConnection.getInstance(this).addWSListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MsgConnection.getInstance(this).connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        MsgConnection.getInstance(this).removeWSListener(this);
        MsgConnection.getInstance(this).disconnect();
        super.onDestroy();
    }

    @Override
    public void onMessage(JsonProtocol protocol) {
        String command = protocol.getCommand();
        if ("message".equals(command)) {
            Message message = protocol.getObject("message", Message.class);
            LoginUser me = App.getInstance(this).getLoginUsers();
            if (message != null && message.getFromUser() != null && me != null
                    && message.getFromUser().getColUid() != me.getColUid()) {
                BusinessService.getInstance(this).saveMessage(message);
                BadgeBroadCast.sendNotify(this, "notifyMessage");
            }
        } else if ("makeSubjectQuiz".equals(command) || "unrecievedQuizes".equals(command)) {
            BadgeBroadCast.sendNotify(this, "notifyQuiz");
        }
    }

    @Override
    public void onWarn(String warn) {
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onConnect(boolean isReconnect) {
    }
}
