/*
 * Captures 16 kHz mono 16-bit PCM from the CAMCORDER audio source on an io thread and hands each
 * chunk to a listener. startRecord sets STARTING and subscribes a shared Flowable. Its body opens
 * an AudioRecord, sets BUSY and, while the state stays BUSY, reads into a PublishProcessor. The
 * processor's subscriber passes chunks to onRecording. On completion or error it calls
 * onFinishRecord, sets IDLE and notifies the monitor. finishRecord and abandonRecord set STOPPING
 * and wait on that monitor for IDLE.
 */
package com.valtator.ahlibrary;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.processors.PublishProcessor;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subscribers.DisposableSubscriber;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioRecorder implements IAudioRecorder {

    private static final int RECORDER_STATE_IDLE = 0;
    private static final int RECORDER_STATE_STARTING = 1;
    private static final int RECORDER_STATE_STOPPING = 2;
    private static final int RECORDER_STATE_BUSY = 3;
    private static final int RECORDER_STATE_FAILURE = -1;

    private int mRecorderSampleRate = 16000;
    private int mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Volatile because caller threads and io threads both write it. The read loop continues only
     * while it is BUSY, and only the subscriber's onComplete restores IDLE.
     */
    private volatile int mRecorderState;
    private final Object mRecorderStateMonitor = new Object();

    private final AtomicBoolean mIsPaused = new AtomicBoolean(false);
    private PublishProcessor<byte[]> recordDataPublishProcessor;
    private byte[] mRecordBuffer;

    private CompositeDisposable compositeDisposable;
    private boolean needRecord = true;
    /**
     * Runs once per subscription, so once per startRecord, and blocks its io thread in the read
     * loop.
     */
    private final Flowable<byte[]> audioDataFlowable = Flowable.create(emitter -> {
        // The minimum size for these parameters serves as both the AudioRecord buffer and the
        // length of each read, so each chunk is at most this many bytes.
        int recordBufSize = AudioRecord.getMinBufferSize(
                mRecorderSampleRate, mChannelConfig, mAudioFormat);
        AudioRecord audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.CAMCORDER, mRecorderSampleRate, mChannelConfig,
                mAudioFormat, recordBufSize);
        try {
            // Only STARTING is promoted. If finishTask has already set STOPPING, the do-while body
            // runs once and the loop exits to onComplete.
            if (mRecorderState == RECORDER_STATE_STARTING) {
                mRecorderState = RECORDER_STATE_BUSY;
            }
            mRecordBuffer = new byte[recordBufSize];
            audioRecord.startRecording();
            do {
                //暂停
                if (!mIsPaused.get()) {
                    int ret = audioRecord.read(mRecordBuffer, 0, recordBufSize);
                    // Each emitted array is a copy of the bytes read, so the next read can't
                    // overwrite a chunk that is still queued.
                    if (ret > 0) {
                        emitter.onNext(Arrays.copyOf(mRecordBuffer, ret));
                    }
                    // A read of no bytes or an error code sets FAILURE, which also ends the loop.
                    if (ret <= 0) {
                        onRecordFailure();
                    }
                }
            } while (mRecorderState == RECORDER_STATE_BUSY);
        } finally {
            // Released even when read or onNext throws. In that case onComplete below is not
            // reached, and the subscriber's onError ends the session instead.
            audioRecord.release();
        }
        emitter.onComplete();
    }, BackpressureStrategy.DROP);

    /**
     * Blocks the caller until onComplete sets IDLE. Calling it from a listener callback would
     * never return, because that callback runs on the same observeOn worker that must deliver
     * onComplete. From FAILURE the state is kept, and it still waits once.
     */
    private void finishTask() {
        if (mRecorderState != RECORDER_STATE_IDLE) {
            synchronized (mRecorderStateMonitor) {
                int state = mRecorderState;
                if (state == RECORDER_STATE_STARTING
                        || state == RECORDER_STATE_BUSY) {
                    mRecorderState = RECORDER_STATE_STOPPING;
                    state = RECORDER_STATE_STOPPING;
                }
                // wait for the recording flowable to complete
                do {
                    if (state != RECORDER_STATE_IDLE) {
                        try {
                            // wait releases the monitor so onComplete can set IDLE and call
                            // notifyAll. Each wake re-reads the state, so an early wake or a
                            // swallowed interrupt while STOPPING waits again.
                            mRecorderStateMonitor.wait();
                        } catch (InterruptedException e) {
                            // nop
                        }
                    }
                    state = mRecorderState;
                } while (state == RECORDER_STATE_STOPPING);
            }
        }

        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }

    @Override
    public void abandonRecord() {
        needRecord = false;
        finishTask();
    }

    @Override
    public void finishRecord() {
        needRecord = true;
        finishTask();
    }

    @Override
    public boolean isRecording() {
        return mRecorderState != RECORDER_STATE_IDLE;
    }

    @Override
    public void pauseRecord() {
        // The AudioRecord stays open and the loop spins without reading, so nothing is emitted
        // until resumeRecord.
        mIsPaused.set(true);
    }

    /**
     * Runs on the reading thread, so it only ends the loop: onComplete then sets IDLE and wakes a
     * waiting finishTask.
     */
    private void onRecordFailure() {
        mRecorderState = RECORDER_STATE_FAILURE;
    }

    @Override
    public void resumeRecord() {
        mIsPaused.set(false);
    }

    @Override
    public void startRecord() {
        // Ignored unless IDLE, so a call during a session, or while finishTask is still waiting,
        // starts nothing.
        if (mRecorderState != RECORDER_STATE_IDLE) {
            return;
        }
        mRecorderState = RECORDER_STATE_STARTING;
        startRecordThread();
    }

    private void startRecordThread() {
        compositeDisposable = new CompositeDisposable();
        recordDataPublishProcessor = PublishProcessor.create();
        // subscribeOn lets startRecord return at once. A PublishProcessor replays nothing, so a
        // chunk published before the subscriber below attaches is not delivered.
        audioDataFlowable.subscribeOn(Schedulers.io())
                .subscribe(recordDataPublishProcessor);
        compositeDisposable.add(
                recordDataPublishProcessor
                        .onBackpressureBuffer()
                        .observeOn(Schedulers.io())
                        .subscribeWith(
                                new DisposableSubscriber<byte[]>() {
                                    @Override
                                    public void onComplete() {
                                        // Copied to a local so a concurrent release() cannot null
                                        // it between the check and the call.
                                        AudioRecorderListener listener = mAudioRecorderListener;
                                        if (listener != null) {
                                            listener.onFinishRecord();
                                        }
                                        // IDLE is set after onFinishRecord, so a waiting
                                        // finishTask returns only after the listener has been told
                                        // of the end.
                                        synchronized (mRecorderStateMonitor) {
                                            mRecorderState = RECORDER_STATE_IDLE;
                                            mRecorderStateMonitor.notifyAll();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        // A recorder that fails to start or read ends the session
                                        // as a completion does.
                                        onComplete();
                                    }

                                    @Override
                                    public void onNext(byte[] msg) {
                                        AudioRecorderListener listener = mAudioRecorderListener;
                                        if (listener != null) {
                                            listener.onRecording(msg);
                                        }
                                    }
                                }));
    }

    private AudioRecorderListener mAudioRecorderListener;

    public interface AudioRecorderListener {
        void onRecording(byte[] buffer);

        void onFinishRecord();
    }

    public void release() {
        // The null checks then drop later chunks and the finish notice, but recording itself goes
        // on.
        mAudioRecorderListener = null;
    }

    public AudioRecorder(AudioRecorderListener audioDataListener) {
        mAudioRecorderListener = audioDataListener;
    }
}
