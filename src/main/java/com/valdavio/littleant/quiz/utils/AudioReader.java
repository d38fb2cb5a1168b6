package com.valdavio.littleant.quiz.utils;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one audio file at a time (the quiz prompt): a new startPlay stops the one playing. The
 * player is released when the file ends or cannot be played.
 */
public class AudioReader {

    private static AudioReader sInstance;
    private MediaPlayer mPlayer;

    public static synchronized AudioReader getInstance() {
        if (sInstance == null) {
            sInstance = new AudioReader();
        }
        return sInstance;
    }

    public synchronized void startPlay(String path) {
        release(mPlayer);
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    release(mp);
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w("AudioReader", "cannot play " + path, e);
            release(player);
        }
    }

    private synchronized void release(MediaPlayer player) {
        if (player == null) {
            return;
        }
        if (player == mPlayer) {
            mPlayer = null;
        }
        player.release();
    }
}
