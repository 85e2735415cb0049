/*
 * Runs one scripted session and prints every payload each page callback receives. It starts the
 * SpeechGateway, sets up an activity with Bluetooth and microphone permissions and an enabled
 * adapter, bonds a TranslatorDevice, and points the SDK at the gateway. It then calls the module
 * through UniHost in the order a page would: init, callback, config, Bluetooth connect, auth, one
 * key-press utterance, a socket opened and then closed, and the service started and stopped,
 * before releasing the SDK.
 */
package com.elberix.nqsdk;

import static com.valtator.ahlibrary.Waits.await;
import static com.valtator.ahlibrary.Waits.pause;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.valtator.ahlibrary.SdkConfig;
import com.valtator.ahlibrary.SdkManager;
import com.valtator.ahlibrary.Waits;
import com.valtator.ahlibrary.entity.UrlType;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.device.TranslatorDevice;
import stubs.gateway.SpeechGateway;

/**
 * The README's example: plays the uni-app host around the plug-in, with the gateway and device
 * stand-ins running, and prints what each page callback receives. Run: mvn test -Dtest=NQSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class NQSdkExample {
    private static final String MAC = "02:AB:CD:EF:01:23";
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    /**
     * Both delivery paths go through invokeAndKeepAlive, so one-shot and kept-alive callbacks
     * print and queue alike; await then searches the shared queue for the expected text.
     */
    private UniJSCallback page(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("[page " + name + "] " + data);
                seen.add(String.valueOf(data));
            }
        };
    }

    @Test
    public void run() throws Exception {
        // The gateway accepts only the key and secret pairs in this map.
        SpeechGateway gateway = new SpeechGateway(Map.of("demo-key", "demo-secret"));
        gateway.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TranslatorDevice device = new TranslatorDevice("Ai-Demo", MAC, MAC);
        device.bond(BluetoothAdapter.getDefaultAdapter());
        // Both base URLs and the socket address must point at the local gateway before any request
        // is made.
        SdkManager.getInstance().setUrlTypeAndUrls(UrlType.RELEASE, gateway.baseUrl(), gateway.baseUrl());
        SdkConfig.SocketUrl = gateway.socketUrl();
        AtomicInteger spoken = new AtomicInteger();
        // The listener adds the bytes written to every AudioTrack, so spoken totals all the PCM
        // played.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> spoken.addAndGet(bytes.length));
        Waits.feedMicrophone();

        UniModule module = UniHost.load(activity);
        System.out.println("[host] loaded " + module.getClass().getName() + " from dcloud_uniplugins.json");
        UniHost.call(module, "init");
        pause(100); // the SDK's Bluetooth service binds
        UniHost.call(module, "setSdkCallBack", page("sdk"));
        UniHost.call(module, "setConfig", "36", "9", 1, 0, 0, "Translator", "Connected to your device");
        UniHost.call(module, "connectBluetooth", page("bluetooth"));
        // Waits until the Bluetooth callback reports state 2.
        await(seen, "\"bleState\":2");
        // connecting clears any earlier token, and the auth names the connected device
        UniHost.call(module, "sdkAuth", MAC, "com.elberix.wecard", "demo-key", "demo-secret");
        // Any authState is accepted here, success or refusal.
        await(seen, "\"authState\"");

        System.out.println("[device] key pressed, one and a half seconds of speech, key released");
        // Press and release bracket the 1.5 seconds of fed microphone audio.
        device.pressKey(1);
        pause(1500);
        device.pressKey(0);
        System.out.println("[clipboard] " + Waits.clipboardText(activity));
        // Gives the result time to reach the device and the speech time to play before the counts
        // are printed.
        pause(1000);
        System.out.println("[device] results shown: " + device.resultsShown);
        System.out.println("[speaker] " + spoken.get() + " bytes of spoken translation (16 kHz PCM)");

        // The first call opens a recognize-and-translate session and waits for a message with end
        // true; the identical second call closes it and waits for connState 3.
        UniHost.call(module, "connectSocket", "36", "9", "RECOGNIZE_TRANSLATE", page("socket"));
        await(seen, "\"end\":true");
        UniHost.call(module, "connectSocket", "36", "9", "RECOGNIZE_TRANSLATE", page("socket"));
        await(seen, "\"connState\":3");

        // The module only requests the start; Robolectric records it, so the service is built and
        // started by hand to read its notification.
        UniHost.call(module, "startBleService");
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Notification notification = shadowOf(Robolectric.buildService(BleService.class, started).create().startCommand(0, 1).get())
                .getLastForegroundNotification();
        System.out.println("[system] foreground service: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        UniHost.call(module, "stopBleService");
        System.out.println("[system] stopped: " + shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());

        // The SDK is released before the gateway stops, so nothing is still talking to it.
        SdkManager.getInstance().release();
        gateway.stop();
    }
}
