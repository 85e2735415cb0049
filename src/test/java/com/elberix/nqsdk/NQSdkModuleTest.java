/*
 * Drives NQSdkModule end to end under Robolectric against the SpeechGateway and a bonded
 * TranslatorDevice. Every callback writes its JSON payload into one shared queue, and the helpers
 * auth, connect and speak wait for specific prefixes in it. The tests cover auth success and
 * refusal, finding a bonded device or none, the key-press flow from recognition to speech, a
 * language swap during speech, socket toggling, and an ACL disconnect.
 */
package com.elberix.nqsdk;

import static com.valtator.ahlibrary.Waits.await;
import static com.valtator.ahlibrary.Waits.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valtator.ahlibrary.SdkConfig;
import com.valtator.ahlibrary.SdkManager;
import com.valtator.ahlibrary.Waits;
import com.valtator.ahlibrary.entity.ConnectState;
import com.valtator.ahlibrary.entity.UrlType;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.device.TranslatorDevice;
import stubs.gateway.SpeechGateway;

@RunWith(RobolectricTestRunner.class)
public class NQSdkModuleTest {
    private static final String KEY = "sub-key-1";
    private static final String SECRET = "sub-secret-1";
    private static final String MAC = "02:AB:CD:EF:01:23";

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Both delivery kinds queue the same way, so the tests see events in arrival order whichever
     * path the SDK uses.
     */
    private final UniJSCallback recorder = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            events.add(String.valueOf(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add(String.valueOf(data));
        }
    };
    private SpeechGateway gateway;
    private Activity page;
    private NQSdkModule module;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        gateway = new SpeechGateway(Map.of(KEY, SECRET));
        gateway.start();
        page = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // each test is a fresh app process: the plug-in initialises the SDK again
        Field isInit = NQSdkManager.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(NQSdkManager.getInstance(), false);
        module = (NQSdkModule) UniHost.load(page);
        module.init();
        // A short pause lets init finish before the URLs are redirected and callbacks registered.
        pause(50);
        // Redirects every base URL and the socket address to this test's gateway before any
        // request.
        SdkManager.getInstance().setUrlTypeAndUrls(UrlType.RELEASE, gateway.baseUrl(), gateway.baseUrl());
        SdkConfig.SocketUrl = gateway.socketUrl();
        module.setSdkCallBack(recorder);
        module.setConfig("36", "9", 1, 0, 0, "Translator", "Running");
    }

    @After
    public void tearDown() throws Exception {
        // Closes the socket, releases the SDK, stops the gateway and clears the microphone source,
        // so the next test starts with no session or fed audio.
        module.closeSocket();
        SdkManager.getInstance().release();
        gateway.stop();
        ShadowAudioRecord.clearSource();
    }

    private void auth() throws InterruptedException {
        module.sdkAuth(MAC, "com.elberix.wecard", KEY, SECRET);
        // Only a successful auth, state 1, satisfies this wait.
        await(events, "{\"authState\":1");
    }

    private TranslatorDevice connect() throws InterruptedException {
        TranslatorDevice device = new TranslatorDevice("Ai-T1", MAC, MAC);
        device.bond(adapter);
        module.connectBluetooth(recorder);
        // A connect first reports state 1, then state 2 carrying the mac of the bonded device.
        assertEquals("{\"bleState\":1}", await(events, "{\"bleState\""));
        assertEquals(MAC, JSON.parseObject(await(events, "{\"bleState\":2")).getString("mac"));
        return device;
    }

    /** Key press, a second and a half of speech, key release; returns the clipboard's text. */
    private String speak(TranslatorDevice device) throws InterruptedException {
        // Audio must be queued before the press so there is speech to record.
        Waits.feedMicrophone();
        device.pressKey(1);
        // The press is reported as state 10 and the release as state 11; the clipboard is read
        // after the release.
        assertEquals("{\"bleState\":10}", await(events, "{\"bleState\""));
        pause(1500);
        device.pressKey(0);
        assertEquals("{\"bleState\":11}", await(events, "{\"bleState\""));
        return Waits.clipboardText(page);
    }

    @Test
    public void sdkAuthReportsAuthState() throws Exception {
        module.sdkAuth(MAC, "com.elberix.wecard", KEY, SECRET);
        // On success authStateCode is a quoted string of digits.
        assertTrue(await(events, "{\"authState\"").matches("\\{\"authState\":1,\"authStateCode\":\"\\d+\"}"));
        // The pause lets the first auth settle before the second starts.
        pause(200);
        module.sdkAuth(MAC, "com.elberix.wecard", KEY, "wrong-secret");
        JSONObject refused = JSON.parseObject(await(events, "{\"authState\""));
        assertEquals(2, refused.getIntValue("authState"));
        // A wrong secret is refused with state 2, the gateway's message and code 400.
        assertEquals("bad sign", refused.getString("authStateMessage"));
        assertEquals(400, refused.getIntValue("authStateCode"));
    }

    @Test
    public void connectBluetoothFindsBondedDeviceOrNone() throws Exception {
        connect();
        assertEquals(ConnectState.CONNECTED, SdkManager.getInstance().getConnectState());

        // After disconnecting, the test bonds a second device and renames the first; only the
        // names change, so the search finding none shows the match depends on the device name, not
        // just on being bonded.
        SdkManager.getInstance().disConnectDevice();
        new TranslatorDevice("Headset", "04:00:00:00:00:01", "04:00:00:00:00:01").bond(adapter);
        shadowOf(adapter.getRemoteDevice(MAC)).setName("Speaker");
        module.connectBluetooth(recorder);
        assertEquals("{\"bleState\":0}", await(events, "{\"bleState\":0"));
    }

    @Test
    public void keyPressRecognisesTranslatesCopiesTellsDeviceAndSpeaks() throws Exception {
        TranslatorDevice device = connect();
        auth(); // connecting clears the token: auth names the connected device
        AtomicInteger spoken = new AtomicInteger();
        // Counts every PCM byte written to an AudioTrack while the listener is registered.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) -> spoken.addAndGet(bytes.length);
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            String clip = speak(device);
            // The clipboard holds the translation followed by the recognized text in parentheses.
            assertTrue(clip, clip.matches("heard \\d+ ms volume \\d+\\(听到 \\d+ 毫秒 音量 \\d+\\)"));
            // Gives the result time to reach the device and the speech time to play.
            pause(500);
            assertEquals(1, device.resultsShown);
            String translation = clip.substring(0, clip.indexOf('('));
            // Expects 3200 bytes of speech per translation character; for heard 1500 ms volume 42,
            // 23 characters give 73,600 bytes.
            assertEquals(translation.length() * 3200, spoken.get());
        } finally {
            // The listener is removed even on failure so it does not keep counting in later tests.
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }

        // Releasing at once leaves no speech, and the test expects state 20 with code -30003.
        device.pressKey(1);
        device.pressKey(0);
        JSONObject failed = JSON.parseObject(await(events, "{\"bleState\":20"));
        assertEquals(-30003, failed.getIntValue("code"));
    }

    @Test
    public void resultInTargetLanguageIsTranslatedBack() throws Exception {
        TranslatorDevice device = connect();
        auth(); // connecting clears the token: auth names the connected device
        // The languages are set one way before speaking, with a value of 1 in the fourth argument.
        module.setConfig("9", "36", 0, 1, 0, "Translator", "Running");
        Waits.feedMicrophone();
        device.pressKey(1);
        pause(1500);
        // the page swaps the languages while the speaker talks: English is now the target
        module.setConfig("36", "9", 0, 1, 0, "Translator", "Running");
        device.pressKey(0);
        String clip = Waits.clipboardText(page);
        // The clipboard is expected to hold one text alone, with no parenthesised part.
        assertTrue(clip, clip.matches("听到 \\d+ 毫秒 音量 \\d+"));
    }

    @Test
    public void connectSocketTogglesAndReportsMessages() throws Exception {
        // The socket needs only auth; no Bluetooth device is connected in this test.
        auth();
        Waits.feedMicrophone();
        module.connectSocket("36", "9", "RECOGNIZE_TRANSLATE", recorder);
        // The session reports state 1 first, then state-2 messages carrying text and translation;
        // the first is not marked end and a later one is.
        assertEquals("{\"connState\":1}", await(events, "{\"connState\""));
        JSONObject message = JSON.parseObject(await(events, "{\"connState\":2"));
        assertTrue(message.getString("text").matches("听到 1000 毫秒 音量 \\d+"));
        assertTrue(message.getString("translation").matches("heard 1000 ms volume \\d+"));
        assertFalse(message.getBooleanValue("end"));
        assertTrue(await(events, "{\"connState\":2").contains("\"end\":true"));
        // The same call again closes the open session and reports state 3.
        module.connectSocket("36", "9", "RECOGNIZE_TRANSLATE", recorder);
        assertEquals("{\"connState\":3}", await(events, "{\"connState\":3"));

        module.connectSocket("36", "9", "RECOGNIZE", recorder);
        assertEquals("{\"connState\":1}", await(events, "{\"connState\":1"));
        // closeSocket also reports state 3 for an open RECOGNIZE session.
        module.closeSocket();
        assertEquals("{\"connState\":3}", await(events, "{\"connState\":3"));

        // With an invalid token in the shared config, the next connect reports state 0.
        SdkConfig.authToken = "not-a-token";
        module.connectSocket("36", "9", "RECOGNIZE", recorder);
        assertEquals("{\"connState\":0}", await(events, "{\"connState\""));
    }

    @Test
    public void aclDisconnectOfConnectedDeviceDisconnectsSdk() throws Exception {
        connect();
        module.connectBluetooth(recorder); // the page asks again: still one receiver
        assertEquals("{\"bleState\":1}", await(events, "{\"bleState\""));
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Exactly two state-4 events are expected; the check after the pause fails if a third
        // arrives, which relies on await having taken these two out of the queue.
        assertEquals("{\"bleState\":4}", await(events, "{\"bleState\""));
        assertEquals("{\"bleState\":4}", await(events, "{\"bleState\""));
        assertEquals(ConnectState.DISCONNECTED, SdkManager.getInstance().getConnectState());
        pause(200);
        assertFalse(events.toString(), events.toString().contains("{\"bleState\":4}"));
    }
}
