/*
 * Plays one audio clip at a time through a single shared MediaPlayer. startPlay first calls
 * stopPlay, records the source, creates a new player and prepares it asynchronously. The prepared,
 * completion and error callbacks each check that the player they fire for is still mPlayer, so
 * events from a replaced player are ignored. stopPlay clears mPlaying and mPlayer before stopping
 * and releasing, so isPlaying and getPlayUrl follow the latest request.
 */
package com.valdavio.littleant.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * One shared player for voice clips (local paths or URLs). Starting a clip stops the one before.
 */
public class AudioPlayer {
    private static AudioPlayer sInstance;
    private MediaPlayer mPlayer;
    /**
     * Last requested source; stopPlay does not clear it, and it is "" before any start or when
     * startPlay gets a null url.
     */
    private String mPlayUrl = "";
    private boolean mPlaying;

    public interface AudioPlayListener {
        void onStart();

        void onError();

        void onComplete();
    }

    public static synchronized AudioPlayer getInstance() {
        if (sInstance == null) {
            sInstance = new AudioPlayer();
        }
        return sInstance;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public String getPlayUrl() {
        return mPlayUrl;
    }

    public void startPlay(String url, final AudioPlayListener listener) {
        stopPlay();
        mPlayUrl = url == null ? "" : url;
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        // Set before preparation finishes, so isPlaying already reports true while the clip is
        // still loading.
        mPlaying = true;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // If startPlay or stopPlay has run since, mPlayer is another player or null, and
                // this stale player is ignored.
                if (mp != mPlayer) {
                    return;
                }
                mp.start();
                if (listener != null) {
                    listener.onStart();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != mPlayer) {
                    return;
                }
                stopPlay();
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mPlayer) {
                    stopPlay();
                    if (listener != null) {
                        listener.onError();
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(mPlayUrl);
            player.prepareAsync();
        } catch (Exception e) {
            // Reached synchronously when setDataSource or prepareAsync throws, for example on a
            // bad path: the new player is released and onError fires before startPlay returns.
            stopPlay();
            if (listener != null) {
                listener.onError();
            }
        }
    }

    public void stopPlay() {
        mPlaying = false;
        if (mPlayer != null) {
            MediaPlayer p = mPlayer;
            // Cleared before stop and release so that callbacks arriving later fail the identity
            // check above.
            mPlayer = null;
            try {
                // stop throws IllegalStateException on a player that has not finished preparing;
                // swallowing it lets release still run.
                p.stop();
            } catch (IllegalStateException ignored) {
            }
            p.release();
        }
    }
}
