/*
 * Plays one buffer of 16-bit PCM at a time. setAudioData stores the bytes; play stops any current
 * track, creates a stream-mode track and feeds it from a new thread. The audioTrack field marks
 * which playback is current. stop clears that field, and the worker checks isCurrent before each
 * write and again before playOver, so a stopped or replaced playback leaves its loop without
 * reporting completion.
 */
package com.elberix.nqsdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays 16 kHz mono 16-bit PCM through an AudioTrack on a thread of its own.
 */
public class AudioPlayerAli {
    private static final int SAMPLE_RATE = 16000;

    public interface AudioPlayerCallback {
        void playStart();

        void playOver();
    }

    private final AudioPlayerCallback callback;
    private byte[] audioData;
    private AudioTrack audioTrack;

    public AudioPlayerAli(AudioPlayerCallback callback) {
        this.callback = callback;
    }

    public void setAudioData(byte[] audioData) {
        this.audioData = audioData;
    }

    public synchronized void play() {
        stop();
        // The array is read once, so a later setAudioData does not change this run; with no data,
        // play only stops what was playing.
        final byte[] data = audioData;
        if (data == null) {
            return;
        }
        // SAMPLE_RATE / 5 is 3200 bytes, which is 100 ms of mono 16-bit audio at 16 kHz; the
        // larger of this and the platform minimum is both the track buffer and the write chunk, so
        // 7000 bytes go out as 3200, 3200, 600 when the minimum is smaller.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);
        audioTrack = track;
        new Thread(() -> {
            track.play();
            callback.playStart();
            int offset = 0;
            while (offset < data.length && isCurrent(track)) {
                int written = track.write(data, offset, Math.min(bufferSize, data.length - offset));
                // A zero or negative result ends the loop.
                if (written <= 0) {
                    break;
                }
                offset += written;
            }
            if (isCurrent(track)) {
                callback.playOver();
            }
        }).start();
    }

    private synchronized boolean isCurrent(AudioTrack track) {
        return audioTrack == track;
    }

    public synchronized void stop() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
