/*
 * Tests AudioRecorder against Robolectric's ShadowAudioRecord, with a scripted microphone in place
 * of the real source. The listener puts each buffer handed to onRecording into chunks and posts
 * "finish" to events from onFinishRecord. The test thread polls both while the callbacks fill
 * them, so both are concurrent collections. tearDown clears the source so that one test's script
 * cannot reach the next test.
 */
package com.valtator.ahlibrary;

import static com.valtator.ahlibrary.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final List<byte[]> chunks = new CopyOnWriteArrayList<>();
    private final AudioRecorder recorder = new AudioRecorder(new AudioRecorder.AudioRecorderListener() {
        @Override
        public void onRecording(byte[] buffer) {
            chunks.add(buffer);
        }

        @Override
        public void onFinishRecord() {
            events.add("finish");
        }
    });

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** A microphone whose read number n fills the buffer with n; after good reads it fails. */
    private void microphone(int good, RuntimeException failure) {
        int[] reads = {0};
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) reads[0]);
                if (reads[0]++ < good) {
                    return size;
                }
                if (failure != null) {
                    throw failure;
                }
                return 0;
            }
        };
        // Every AudioRecord created after this reads from the same source object, so all of them
        // share one read counter.
        ShadowAudioRecord.setSourceProvider(record -> source);
    }

    @Test
    public void eachReadIsHandedOnAsItsOwnChunk() throws Exception {
        // Integer.MAX_VALUE good reads means this microphone never fails during the test.
        microphone(Integer.MAX_VALUE, null);
        recorder.startRecord();
        long end = System.currentTimeMillis() + 5000;
        // Waits at most five seconds for four chunks. If they never come, chunks.get below throws
        // instead of the test hanging.
        while (chunks.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        recorder.finishRecord();
        for (int i = 0; i < 3; i++) {
            // Neighbouring chunks must carry neighbouring fill values, such as 0 then 1. If one
            // array were handed on and then overwritten by the next read, the earlier chunk would
            // show the later value.
            assertEquals((byte) (chunks.get(i)[0] + 1), chunks.get(i + 1)[0]);
        }
    }

    @Test
    public void failedReadsEndTheSessionSoItCanStartAgain() throws Exception {
        microphone(4, null); // then nothing is read
        recorder.startRecord();
        // Four good reads are followed by a zero-length read. The recorder must end the session on
        // its own and report finish.
        await(events, "finish");
        recorder.finishRecord(); // returns once the session is idle
        assertFalse(recorder.isRecording());

        // The same recorder is started again, so this round passes only if the first session left
        // it restartable. The call creates a new counter, and this time read 4 throws instead of
        // returning 0.
        microphone(4, new IllegalStateException("microphone lost"));
        recorder.startRecord();
        await(events, "finish");
        recorder.finishRecord();
        assertFalse(recorder.isRecording());
    }
}
