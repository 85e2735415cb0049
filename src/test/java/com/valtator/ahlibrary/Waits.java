/*
 * Helpers the Robolectric tests use to wait for callbacks and to script the microphone. Callbacks
 * posted to the main thread run only when the test thread idles the main looper. Both wait loops
 * therefore idle it on every pass, and a plain sleep would never see those events.
 */
package com.valtator.ahlibrary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAudioRecord;

/** Test helpers: waiting for recorded events while the main looper runs, and a paced microphone. */
public final class Waits {
    private Waits() {
    }

    /** The first event that contains part, skipping others; the main looper runs meanwhile. */
    public static String await(BlockingQueue<String> events, String part) throws InterruptedException {
        // The limit is 15 s. Each pass idles the looper and then waits up to 20 ms for one event.
        // Events that do not contain part are removed and discarded, so a later await cannot see
        // them.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String e = events.poll(20, TimeUnit.MILLISECONDS);
            if (e != null && e.contains(part)) {
                return e;
            }
        }
        // fail throws an AssertionError, so the null return is never reached.
        fail("no event " + part);
        return null;
    }

    /** Waits while the main looper runs. */
    public static void pause(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The clipboard's text once something is put there. */
    public static String clipboardText(Context context) throws InterruptedException {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s. If nothing has been copied by then, getPrimaryClip is read anyway.
        while (!clipboard.hasPrimaryClip() && System.currentTimeMillis() < end) {
            pause(20);
        }
        return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    /** 16 kHz mono 16-bit PCM of a 300 Hz tone. */
    public static byte[] tone(int bytes) {
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            // Sample i of a 16000-per-second stream. An amplitude of 6000 stays well inside the
            // short range, and sample 0 is 0.
            short s = (short) (6000 * Math.sin(2 * Math.PI * 300 * i / 16000));
            // Little-endian: the low byte comes first, then the high byte. An odd byte count
            // leaves the last byte zero.
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    /** The microphone hears a tone, delivered at the real rate of 32 bytes a millisecond. */
    public static void feedMicrophone() {
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // 32 bytes per millisecond is 16000 samples of 2 bytes per second, so a
                    // 3200-byte read takes 100 ms. Even tiny reads sleep at least 1 ms.
                    Thread.sleep(Math.max(1, size / 32));
                } catch (InterruptedException e) {
                    // An interrupt ends the read with 0 bytes instead of passing the exception on.
                    return 0;
                }
                System.arraycopy(tone(size), 0, data, offset, size);
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> source);
    }
}
