package com.valdavio.littleant.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the "badgeBroadCast" intent that the home screens register (subclasses read the
 * extras): "notify" = "notifyQuiz" or "notifyMessage" (a badge changed), "open_class" (a vid to
 * open) and "refresh_recent" (boolean, reload the recent chats).
 */
public class BadgeBroadCast extends BroadcastReceiver {

    public static final String ACTION = "badgeBroadCast";

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /** Tells the registered screens that a badge changed ("notifyQuiz" or "notifyMessage"). */
    public static void sendNotify(Context context, String notify) {
        context.sendBroadcast(new Intent(ACTION).putExtra("notify", notify).setPackage(context.getPackageName()));
    }
}
