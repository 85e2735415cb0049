/*
 * Keeps at most one MediaPlayer. play releases the previous player before building a new one, and
 * playback starts only after asynchronous preparation, so play returns before any sound is heard.
 */
package com.valtator.ahlibrary;

import android.media.MediaPlayer;

import com.blankj.utilcode.util.LogUtils;

/**
 * Streams one URL at a time with MediaPlayer; a new play replaces the current one.
 */
class MediaPlayerHelper {
    private static final MediaPlayerHelper INSTANCE = new MediaPlayerHelper();
    private MediaPlayer mediaPlayer;

    static MediaPlayerHelper getInstance() {
        return INSTANCE;
    }

    synchronized void play(String url) {
        release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
            // Starting waits for the prepared callback because prepareAsync returns before the
            // source is ready.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtils.e("MediaPlayerHelper", e.getMessage());
            // A failed setup releases the player, so no half-configured player remains.
            release();
        }
    }

    synchronized void stop() {
        // stop keeps the player; only release or the next play frees it.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    synchronized void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
