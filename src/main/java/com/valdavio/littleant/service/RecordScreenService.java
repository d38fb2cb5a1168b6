/*
 * Runs a screen recording as a started service that pushes the screen through one
 * KSYScreenStreamer held in mStreamer. Each start command either ends the service, or creates and
 * configures the streamer on first use, points it at a new address if one is given, and starts the
 * stream. The error listener and mRetry share the main-thread handler. onDestroy clears pending
 * retries before it releases the streamer and removes the notification that was shown when the
 * streamer was created.
 */
package com.valdavio.littleant.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valdavio.littleant.App;
import com.valdavio.littleant.MainActivity;
import com.valdavio.littleant.R;
import com.valdavio.littleant.ksyrecordscreen.KSYScreenStreamer;

/**
 * Records the screen micro-lecture (action "recordScreen"): pushes the screen to the address in
 * extra "mid" while it runs; start=false or stopping the service ends it. An ongoing notification
 * opens MainActivity with stop=true and time=start time, which asks whether to end the recording.
 * A dropped stream is retried every 3 s.
 */
public class RecordScreenService extends Service {

    /**
     * Used both as the notification id and as the PendingIntent request code, so the notification
     * can be replaced, updated and cancelled as one.
     */
    private static final int NOTIFICATION_ID = 0x5245;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private KSYScreenStreamer mStreamer;

    /**
     * The null check covers a retry that runs after onDestroy has released and cleared the
     * streamer.
     */
    private final Runnable mRetry = new Runnable() {
        @Override
        public void run() {
            if (mStreamer != null) {
                mStreamer.startStream();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a start, so only an explicit start=false stops the service;
        // stopSelf leads to onDestroy, which ends the recording.
        if (intent != null && !intent.getBooleanExtra("start", true)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Setup and the notification happen once per streamer; later start commands reuse it.
        if (mStreamer == null) {
            mStreamer = new KSYScreenStreamer(getApplicationContext());
            mStreamer.setTargetResolution(1200, 0);
            mStreamer.setTargetFps(15.0f);
            mStreamer.setVideoKBitrate(600, 800, 200);
            mStreamer.setAudioKBitrate(44);
            mStreamer.setEncodeMethod(3);
            mStreamer.setIsLandspace(App.isTablet(this));
            mStreamer.setOnErrorListener(new KSYScreenStreamer.OnErrorListener() {
                @Override
                public void onError(int what, int msg1, int msg2) {
                    // -2003/-2005/-2007: the recorder itself cannot start, a retry would not help.
                    if (what != -2003 && what != -2005 && what != -2007) {
                        // removeCallbacks first keeps at most one retry pending, so a burst of
                        // errors restarts the stream once, 3000 ms after the last error.
                        mStreamer.stopStream();
                        mHandler.removeCallbacks(mRetry);
                        mHandler.postDelayed(mRetry, 3000);
                    }
                }
            });
            onRecordStarted(System.currentTimeMillis());
        }
        String url = intent == null ? null : intent.getStringExtra("mid");
        // Without a new address the stream restarts on the address already set; with one, the
        // running stream is stopped before the address changes.
        if (url != null) {
            mStreamer.stopStream();
            mStreamer.setUrl(url);
        }
        mStreamer.startStream();
        return START_NOT_STICKY;
    }

    /** Shows the ongoing notification that leads back to ending the recording. */
    @SuppressLint("NewApi")
    protected void onRecordStarted(long startTime) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        // Channels exist from API 26 on; this guard is also why the NewApi lint check is
        // suppressed.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("recordScreen", "录制微课", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("recordScreen");
        }
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("stop", true).putExtra("time", startTime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle("正在录制微课").setContentText("点击结束录制")
                .setWhen(startTime).setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    protected void onRecordStopped() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        // Removed before release so that a queued retry cannot call startStream on a released
        // streamer.
        mHandler.removeCallbacks(mRetry);
        if (mStreamer != null) {
            mStreamer.stopStream();
            mStreamer.release();
            mStreamer = null;
            onRecordStopped();
        }
        super.onDestroy();
    }
}
