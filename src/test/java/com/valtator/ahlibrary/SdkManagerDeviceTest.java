/*
 * Drives the Bluetooth side of SdkManager under Robolectric, with stubs.device.TranslatorDevice
 * acting as the device at the other end of the GATT link. setUp grants BLUETOOTH_CONNECT, enables
 * the shadow adapter and registers a listener that turns every OperationListener callback into a
 * tagged string on events. It then waits until the service reports init. Each test calls
 * SdkManager and uses Waits.await to wait for the matching tag while the main looper runs.
 * SdkManager.getInstance returns one shared object, so tearDown releases it and removes the
 * listener to keep one test's callbacks out of the next.
 */
package com.valtator.ahlibrary;

import static com.valtator.ahlibrary.Waits.await;
import static com.valtator.ahlibrary.Waits.pause;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.valtator.ahlibrary.callback.OperationListener;
import com.valtator.ahlibrary.callback.SdkCallBack;
import com.valtator.ahlibrary.entity.ConnectState;
import com.valtator.ahlibrary.entity.DictResp;
import com.valtator.ahlibrary.entity.ErrorType;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.TranslatorDevice;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerDeviceTest {
    private static final String MAC = "02:AB:CD:EF:01:23";

    private final SdkManager sdk = SdkManager.getInstance();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Each tag carries its value, so await can match on a prefix while the assertion checks the
     * whole string, for example battery:87.
     */
    private final OperationListener listener = new OperationListener() {
        @Override
        public void onConnectStatus(ConnectState state) {
            events.add("status:" + state);
        }

        @Override
        public void onKeyEvent(int key) {
            events.add("key:" + key);
        }

        @Override
        public void onReceiveException(ErrorType type, int code, String msg) {
            events.add("exception:" + type + ":" + code);
        }

        @Override
        public void onElectricityLevel(int level) {
            events.add("battery:" + level);
        }

        @Override
        public void onAuth(boolean result) {
            events.add("auth:" + result);
        }

        @Override
        public void onSleepTimeResult(Boolean ok) {
            events.add("sleepSet:" + ok);
        }

        @Override
        public void onReadSleepTime(int time) {
            events.add("sleep:" + time);
        }

        @Override
        public void onServiceInitSuccess() {
            events.add("init");
        }
    };
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        sdk.addOperationListener(listener);
        sdk.init(app);
        // init is reported only after the service binds on a later main-looper turn, and await
        // runs the looper so that this can happen.
        assertEquals("init", await(events, "init"));
        assertTrue(sdk.getServiceInit());
    }

    @After
    public void tearDown() {
        sdk.release();
        sdk.removeOperationListener(listener);
    }

    /**
     * answerMac decides the outcome of authentication. When it equals MAC, startAuthSpe reports
     * true. Any other value gives false followed by a disconnect, as the two authentication tests
     * show. The method returns only after the listener has reported CONNECTED.
     */
    private TranslatorDevice connect(String answerMac) throws InterruptedException {
        TranslatorDevice device = new TranslatorDevice("Ai-T1", MAC, answerMac);
        sdk.connectDevice(device.bond(adapter), false);
        assertEquals("status:CONNECTED", await(events, "status:"));
        return device;
    }

    @Test
    public void connectNamesTheDeviceAndRefusesSecondConnect() throws Exception {
        TranslatorDevice device = connect(MAC);
        BluetoothDevice bonded = adapter.getRemoteDevice(MAC);
        assertEquals(ConnectState.CONNECTED, sdk.getConnectState());
        assertEquals(MAC, sdk.getConnectMac());
        assertEquals(bonded, sdk.getConnectedDevice());
        assertEquals(MAC, sdk.getLastDeviceMac());

        // A second connect to the device that is already connected must be refused with SCAN error
        // 151. It must not open a second GATT, which the list size of 1 checks, and nothing may
        // have been written to the device.
        sdk.connectDevice(bonded, false);
        assertEquals("exception:SCAN:151", await(events, "exception:"));
        assertEquals(1, shadowOf(bonded).getBluetoothGatts().size());
        assertTrue(device.received.isEmpty());
    }

    @Test
    public void connectWithBluetoothOffReportsError() throws Exception {
        BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        sdk.setSdkCallBack(new SdkCallBack() {
            @Override
            public void onDictResult(int code, String msg, DictResp dictResp) {
            }

            @Override
            public void onAuthResult(boolean success, String msg) {
            }

            @Override
            public void onSdkError(int code, String msg, int serverCode) {
                errors.add(code + ":" + msg);
            }
        });
        // With the adapter off, the error comes back synchronously, so errors.poll needs no wait,
        // and the state stays DISCONNECTED.
        shadowOf(adapter).setEnabled(false);
        sdk.connectDevice(new TranslatorDevice("Ai-T1", MAC, MAC).bond(adapter), false);
        assertEquals("100:未打开蓝牙！", errors.poll());
        assertEquals(ConnectState.DISCONNECTED, sdk.getConnectState());
    }

    @Test
    public void batteryAndSleepTimeQueries() throws Exception {
        TranslatorDevice device = connect(MAC);
        sdk.queryElectricityLevel();
        assertEquals("battery:87", await(events, "battery"));

        // setSleepTime(600) is stored on the device and read back through getSleepTime.
        sdk.setSleepTime(600);
        assertEquals("sleepSet:true", await(events, "sleepSet"));
        assertEquals(600, device.sleepTime);
        sdk.getSleepTime();
        // The colon matters here, because "sleep" alone would also match the sleepSet: event.
        assertEquals("sleep:600", await(events, "sleep:"));
    }

    @Test
    public void authenticationAcceptsGenuineDevice() throws Exception {
        connect(MAC);
        sdk.startAuthSpe();
        assertEquals("auth:true", await(events, "auth"));
        assertEquals(ConnectState.CONNECTED, sdk.getConnectState());
    }

    @Test
    public void authenticationRejectsDeviceWithOtherMacAndDisconnects() throws Exception {
        // The device answers authentication with a different MAC, so the SDK reports auth:false
        // and then drops the link itself.
        connect("03:00:00:00:00:01");
        sdk.startAuthSpe();
        assertEquals("auth:false", await(events, "auth"));
        assertEquals("status:DISCONNECTED", await(events, "status:"));
        assertEquals(ConnectState.DISCONNECTED, sdk.getConnectState());
    }

    @Test
    public void keyFramesBecomeKeyEventsAndBadCrcIsDropped() throws Exception {
        TranslatorDevice device = connect(MAC);
        // pressKey(n) makes the device notify a key frame, which the SDK turns into onKeyEvent(n).
        device.pressKey(1);
        assertEquals("key:1", await(events, "key"));
        device.pressKey(0);
        assertEquals("key:0", await(events, "key"));

        // A ten-byte frame whose last two bytes are not the CRC of its first eight. The SDK must
        // drop it silently, so after 200 ms of looper time no event is queued.
        byte[] corrupt = {0x64, 0, 0x0F, 1, 0, 0, 0, 0, 0x12, 0x34};
        device.notifySdk(corrupt);
        pause(200);
        assertNull(events.poll());
    }

    @Test
    public void sendResultTellsTheDevice() throws Exception {
        TranslatorDevice device = connect(MAC);
        sdk.sendResult();
        pause(100);
        assertEquals(1, device.resultsShown);
        byte[] frame = device.received.get(0);
        // The frame is eight bytes of body followed by their CRC, high byte first. The test
        // computes the CRC with the device's own crc so it can compare the whole frame.
        int crc = TranslatorDevice.crc(frame, 8);
        assertArrayEquals(new byte[]{(byte) 0x80, 0, (byte) 0xF0, 1, 0, 0, 0, 0, (byte) (crc >> 8), (byte) crc}, frame);
    }

    @Test
    public void disconnectAndLinkFailure() throws Exception {
        TranslatorDevice device = connect(MAC);
        sdk.disConnectDevice();
        assertEquals("status:DISCONNECTED", await(events, "status:"));
        // Disconnecting also clears the authentication flag and the connected MAC.
        assertFalse(sdk.getAuthStatus());
        assertNull(sdk.getConnectMac());

        device = connect(MAC);
        // failLink(133) makes the link fail with GATT status 133. The SDK reports this as DATA
        // error 211 and falls back to DISCONNECTED.
        device.failLink(133);
        assertEquals("exception:DATA:211", await(events, "exception:"));
        assertEquals(ConnectState.DISCONNECTED, sdk.getConnectState());
    }

    @Test
    public void writeQueueKeepsOrderAndResendsRefusedWrite() throws Exception {
        TranslatorDevice device = connect(MAC);
        sdk.queryElectricityLevel();
        sdk.getSleepTime();
        sdk.sendResult();
        pause(200);
        // Three commands sent back to back reach the device one at a time, in the order they were
        // called. Byte 2 tells them apart: 0xE0 for battery, 0xC0 for sleep time and 0xF0 for the
        // result.
        assertEquals(3, device.received.size());
        assertEquals((byte) 0xE0, device.received.get(0)[2]);
        assertEquals((byte) 0xC0, device.received.get(1)[2]);
        assertEquals((byte) 0xF0, device.received.get(2)[2]);

        // A non-zero write result makes the shadow GATT refuse the write, so after idling no new
        // frame has reached the device.
        shadowOf(device.gatt()).setWriteCharacteristicResult(1);
        sdk.queryElectricityLevel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, device.received.size());
        shadowOf(device.gatt()).setWriteCharacteristicResult(0);
        // Once writes are accepted again, 600 ms of main-looper time is enough for the SDK to send
        // the refused frame again. The frame arrives and gets its answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(4, device.received.size());
        assertEquals("battery:87", await(events, "battery"));
    }

    @Test
    public void writeQueueRecoversAfterLostLinkAndRefusedOtaWrite() throws Exception {
        TranslatorDevice device = connect(MAC);
        sdk.queryElectricityLevel(); // its acknowledgement is lost with the link
        device.failLink(133);
        // Reads BleManager's private mBleService by reflection so that writeOTABlockData can be
        // called directly. With the link gone, the call must return false.
        BleService service = ReflectionHelpers.getField(BleManager.getInstance(), "mBleService");
        assertFalse(service.writeOTABlockData(new byte[]{1})); // no GATT now

        // After reconnecting, both queries must be answered. This shows the write queue is not
        // still waiting for the acknowledgement lost at failLink. 300 is the sleep time the device
        // starts with, since this test never set one.
        sdk.connectDevice(adapter.getRemoteDevice(MAC), false);
        assertEquals("status:CONNECTED", await(events, "status:"));
        sdk.queryElectricityLevel();
        sdk.getSleepTime();
        assertEquals("battery:87", await(events, "battery"));
        assertEquals("sleep:300", await(events, "sleep:"));
    }

    @Test
    public void disconnectAndReleaseBeforeTheServiceIsBound() throws Exception {
        // init binds only on a later looper turn, so disConnectDevice and release here run while
        // nothing is bound. They must not break the final init, which must still bind and report
        // init.
        sdk.release();
        sdk.init(app); // bound on the next turn of the main looper
        sdk.disConnectDevice();
        sdk.release();
        sdk.init(app);
        assertEquals("init", await(events, "init"));
    }

    @Test
    public void releaseUnbindsAndSilencesEvents() throws Exception {
        TranslatorDevice device = connect(MAC);
        sdk.release();
        // release unbinds the service connection and resets getServiceInit. After that, a key
        // press from the still-connected device must produce no listener event.
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertFalse(sdk.getServiceInit());
        events.clear();
        device.pressKey(1);
        pause(200);
        assertNull(events.poll());
    }
}
