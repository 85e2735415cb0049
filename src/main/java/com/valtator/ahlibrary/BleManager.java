/*
 * Exposes one shared manager that sits between app code and BleService. init binds the service and
 * registers a local broadcast receiver. connect and all queries work only after onServiceConnected
 * has set serviceStart and listeners have received onServiceInitSuccess. The receiver turns GATT
 * broadcasts into OperationListener callbacks. In 10-byte frames, a CRC covers status replies;
 * 20-byte frames carry an AES-encrypted authentication reply, checked against the connected MAC
 * and the timestamp sent by startAuth. Outgoing commands use the same framing, with CRC16 over all
 * but the last two bytes, high byte first. unInit undoes init.
 */
package com.valtator.ahlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtator.ahlibrary.callback.OperationListener;
import com.valtator.ahlibrary.entity.ConnectState;
import com.valtator.ahlibrary.entity.ErrorType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class BleManager {
    private static BleManager instance;
    private Context context;
    private BleService mBleService = null;
    /**
     * Result of bindService: true means a bind was accepted, not that the service is ready yet.
     */
    private boolean serviceInit = false;
    /**
     * True only between onServiceConnected and onServiceDisconnected or unInit; connect and every
     * state query depend on it.
     */
    private boolean serviceStart = false;
    private BluetoothManager bluetoothManager;
    /**
     * Set on each connect broadcast and never cleared on disconnect, so it keeps the last device
     * that connected.
     */
    private String lastDeviceMac;

    /**
     * Timestamp sent by the latest startAuth; the authentication reply must echo its two low
     * bytes.
     */
    private long time = 0;
    // AES key bytes placed before and after the device MAC
    private byte[] head = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    private byte[] tail = new byte[]{0, 0};

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(BleConstants.ACTION_GATT_CONNECTED)) {
                    operationListeners.forEach(item -> item.onConnectStatus(ConnectState.CONNECTED));
                    // connectDevice keeps the device passed to connect; this call returns it only
                    // if the service now reports CONNECTED.
                    connectDevice = getConnectedDevice();
                    lastDeviceMac = getConnectMac();
                } else if (action.equals(BleConstants.ACTION_GATT_DISCONNECTED)) {
                    operationListeners.forEach(item -> item.onConnectStatus(ConnectState.DISCONNECTED));
                    connectDevice = null;
                } else if (action.equals(BleConstants.ACTION_DATA_AVAILABLE)) {
                    final byte[] txValue = intent.getByteArrayExtra(BleConstants.EXTRA_DATA);
                    // 10-byte reply layout: byte 0 must be 0x64, byte 2 selects the reply type,
                    // bytes 3-4 carry the payload, and bytes 8-9 hold the CRC of bytes 0-7,
                    // big-endian. Frames that fail the CRC check are dropped silently.
                    if (txValue.length == 10) {
                        int crcResponse = (txValue[8] & 0xFF) << 8 | (txValue[9] & 0xFF);
                        int crcResultCal = Crc16Util.getCRC16(txValue, 8);
                        if (crcResultCal == crcResponse) {

                            if ((txValue[0] & 0xFF) == 0x64) {
                                switch (txValue[2] & 0xFF) {
                                    case 0xC:
                                        // Big-endian 16-bit value from bytes 3-4: 0x01, 0x2C gives
                                        // 300.
                                        operationListeners.forEach(item -> item.onReadSleepTime((txValue[3] & 0xFF) << 8 | ((txValue[4] & 0xFF))));
                                        break;
                                    case 0xD:
                                        // Reported as success only when byte 3 equals 1.
                                        operationListeners.forEach(item -> item.onSleepTimeResult((txValue[3] & 0xFF) == 0x01));
                                        break;
                                    case 0xE:
                                        operationListeners.forEach(item -> item.onElectricityLevel(txValue[3] & 0xFF));
                                        break;
                                    case 0xF:
                                        operationListeners.forEach(item -> item.onKeyEvent(txValue[3] & 0xFF));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                    } else if (txValue.length == 20) {
                        // 20-byte reply: bytes 2-17 are one 16-byte AES block, and bytes 18-19
                        // hold the CRC of the first 18 bytes.
                        int crcResponse = (txValue[18] & 0xFF) << 8 | (txValue[19] & 0x00FF);
                        int crcResultCal = Crc16Util.getCRC16(txValue, 18);
                        if (crcResultCal == crcResponse && (txValue[0] & 0xFF) == 0x64) {
                            byte[] resultBytes = new byte[16];
                            System.arraycopy(txValue, 2, resultBytes, 0, 16);

                            byte[] keyBytes = new byte[16];

                            // The 16-byte key is head (8 bytes), then the six bytes of the
                            // connected MAC, then tail (2 bytes).
                            System.arraycopy(head, 0, keyBytes, 0, 8);
                            System.arraycopy(mac2ByteArray(getConnectMac()), 0, keyBytes, 8, 6);
                            System.arraycopy(tail, 0, keyBytes, 14, 2);
                            byte[] decryptResult = AesUtil.AESDecrypt(resultBytes, keyBytes);

                            // A decrypted block whose hex form is "0301" produces no auth callback
                            // at all.
                            if (!"0301".equals(AesUtil.bytesToHex(decryptResult))) {
                                boolean result = byteArrayEqMac(decryptResult, getConnectMac(), time);
                                operationListeners.forEach(item -> item.onAuth(result));
                                // A failed check drops the link right away, after listeners have
                                // already been told onAuth(false).
                                if (!result) {
                                    disconnect();
                                }
                            }
                        }
                    }

                } else if (action.equals(BleConstants.DEVICE_DOES_NOT_SUPPORT_UART)) {
                    mBleService.disconnect();
                } else if (action.equals(BleConstants.ACTION_GATT_CONN_EXCEPTION)) {
                    // Only the cached device is cleared here; the service's own state is left as
                    // it is.
                    connectDevice = null;
                    operationListeners.forEach(item -> item.onReceiveException(ErrorType.DATA, 211, "action_gatt_conn_exception"));
                }
            }
        }
    };

    private ServiceConnection connection = new ServiceConnection() {

        // The cast holds only because the binder comes from BleService in the same process.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            BleService.LocalBinder localBinder = (BleService.LocalBinder) rawBinder;
            mBleService = localBinder.getService();
            mBleService.init();
            serviceStart = true;
            operationListeners.forEach(item -> item.onServiceInitSuccess());
        }

        public void onServiceDisconnected(ComponentName classname) {
            serviceStart = false;
        }
    };

    private List<OperationListener> operationListeners = new ArrayList<>();
    private BluetoothDevice connectDevice = null;

    public BleManager() {
    }

    /**
     * Created lazily once; the lock is on SdkManager.class rather than this class.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }


    /**
     * Keeps only the low 8 bits of each int, so 0x80 becomes the byte -128.
     */
    private static byte[] byteArrayOfInts(int... ints) {
        byte[] b = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) {
            b[i] = (byte) ints[i];
        }
        return b;
    }

    /**
     * Parses "AA:BB:CC:DD:EE:FF" into six bytes. It returns null for a null or empty string or for
     * anything other than six parts. A part that is not hex throws NumberFormatException.
     */
    private static byte[] mac2ByteArray(String mac) {
        if (mac == null || mac.isEmpty()) {
            return null;
        }
        byte[] mByte = null;
        String[] macAddressParts = mac.split(Pattern.quote(":"));
        if (macAddressParts.length != 6) {
            return mByte;
        }

        mByte = new byte[6];
        // convert hex string to byte values
        for (int i = 0; i < 6; i++) {
            Integer hex = Integer.parseInt(macAddressParts[i], 16);
            mByte[i] = hex.byteValue();
        }
        return mByte;
    }

    /**
     * Expects an 8-byte decrypted block: bytes 0-5 must equal the MAC, and bytes 6-7 must equal
     * the two low bytes of time, little-endian. For example, if time ends in 0x1234, byte 6 must
     * be 0x34 and byte 7 0x12.
     */
    private static boolean byteArrayEqMac(byte[] bytes, String macStr, long time) {
        if (macStr == null || macStr.isEmpty() || bytes.length == 0) {
            return false;
        }
        boolean result = true;
        String[] macAddressParts = macStr.split(Pattern.quote(":"));
        if (macAddressParts.length != 6 || bytes.length != 8) {
            return false;
        }

        byte[] macByte = new byte[6];
        byte[] timeBytes = new byte[6];
        System.arraycopy(bytes, 0, macByte, 0, 6);
        System.arraycopy(bytes, 6, timeBytes, 0, 2);
        // convert hex string to byte values
        for (int i = 0; i < 6; i++) {
            Integer hex = Integer.parseInt(macAddressParts[i], 16);
            if (macByte[i] != hex.byteValue()) {
                result = false;
                break;
            }
        }
        // Because == binds tighter than &, this is result AND both byte comparisons, all evaluated
        // without short-circuit.
        result = result & (byte) ((time >> 0) & 0xFF) == timeBytes[0] & (byte) ((time >> 8) & 0xFF) == timeBytes[1];
        return result;
    }

    /**
     * The return value says only whether bindService was accepted; readiness arrives later through
     * onServiceInitSuccess.
     */
    public Boolean init(Context ctx) {
        this.context = ctx.getApplicationContext();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(broadcastReceiver, makeIntentFilter());
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bindBleService();
    }

    /**
     * Uses the context saved by init, so it must follow init. It always unregisters the receiver,
     * even if no bind was made.
     */
    public void unInit() {
        if (serviceInit) {
            serviceInit = false;
            // Null while the binding is still pending.
            if (mBleService != null) {
                mBleService.disconnect();
            }
            context.unbindService(connection);
            serviceStart = false;
            mBleService = null;
        }
        connectDevice = null;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    private Boolean bindBleService() {
        Intent intent = new Intent(context, BleService.class);
        // Repeated init calls do not bind again while a bind is outstanding.
        if (!serviceInit) {
            serviceInit = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        return serviceInit;
    }


    public boolean isServiceInit() {
        return serviceInit;
    }

    public void addOperationListener(OperationListener listener) {
        // A listener is stored at most once, so adding it twice still gives one callback per
        // event.
        if (!operationListeners.contains(listener)) {
            operationListeners.add(listener);
        }
    }

    public void removeOperationListener(OperationListener listener) {
        if (operationListeners.contains(listener)) {
            operationListeners.remove(listener);
        }
    }


    /**
     * Repeats the checks done by connect(device, autoConnect), which this overload then delegates
     * to with autoConnect false.
     */
    public Boolean connect(final BluetoothDevice device) {
        if (!serviceStart) {
            return false;
        }
        if (getConnectState() == ConnectState.CONNECTED) {
            operationListeners.forEach(item -> item.onReceiveException(ErrorType.SCAN, 151, "Do not reconnect"));
            return false;
        }
        connectDevice = device;
        return connect(device, false);
    }

    public Boolean connect(final BluetoothDevice device, Boolean autoConnect) {
        if (!serviceStart) {
            return false;
        }
        if (getConnectState() == ConnectState.CONNECTED) {
            operationListeners.forEach(item -> item.onReceiveException(ErrorType.SCAN, 151, "Do not reconnect"));
            return false;
        }
        connectDevice = device;
        // The return value only says whether the attempt started; success later arrives as the
        // ACTION_GATT_CONNECTED broadcast.
        return mBleService.connect(device.getAddress(), autoConnect);
    }

    public void disconnect() {
        if (getConnectState() != ConnectState.CONNECTED) {
            return;
        }
        BluetoothAdapter mBtAdapter = bluetoothManager.getAdapter();
        // With no adapter, or with Bluetooth off, listeners are told DISCONNECTED directly, before
        // the service is asked to disconnect.
        if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
            operationListeners.forEach(item -> item.onConnectStatus(ConnectState.DISCONNECTED));
        }
        mBleService.disconnect();
    }

    /**
     * The state comes from the service; DISCONNECTED is returned whenever the service is not bound
     * or not ready.
     */
    public ConnectState getConnectState() {
        if (!serviceStart) {
            return ConnectState.DISCONNECTED;
        }
        if (mBleService == null) {
            return ConnectState.DISCONNECTED;
        }
        return mBleService.getConnectState();
    }

    public String getConnectMac() {
        if (!serviceStart) {
            return null;
        }
        if (getConnectState() == ConnectState.CONNECTED) {
            return mBleService.getMac();
        } else {
            return null;
        }
    }

    public BluetoothDevice getConnectedDevice() {
        if (getConnectState() == ConnectState.CONNECTED) {
            return connectDevice;
        } else {
            return null;
        }
    }


    public String getLastDeviceMac() {
        return lastDeviceMac;
    }

    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleConstants.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BleConstants.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BleConstants.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BleConstants.DEVICE_DOES_NOT_SUPPORT_UART);
        intentFilter.addAction(BleConstants.ACTION_GATT_CONN_EXCEPTION);
        // Priority 1000 is set on the filter passed to LocalBroadcastManager.registerReceiver.
        intentFilter.setPriority(1000);
        return intentFilter;
    }


    private void sendData(byte[] data) {
        if (mBleService != null) {
            mBleService.writeRXCharacteristic(data);
        }
    }


    private Boolean checkConnect() {
        if (getConnectState() == ConnectState.CONNECTED) {
            return true;
        } else {
            // Error 152 is reported to every listener; callers get only false.
            operationListeners.forEach(item -> item.onReceiveException(ErrorType.DATA, 152, "Device not connected"));
            return false;
        }
    }

    /**
     * Encodes interval big-endian in bytes 3-4, so only its low 16 bits are sent: 300 gives 0x01,
     * 0x2C. The CRC of bytes 0-7 goes in bytes 8-9, high byte first, the layout the receiver
     * checks on replies. Silently does nothing when not connected.
     */
    public void setSleepTime(int interval) {
        if (getConnectState() != ConnectState.CONNECTED) {
            return;
        }
        byte[] cmd1 = byteArrayOfInts(0x80, 0, 0xD0, 0, 0, 0, 0, 0, 0, 0);
        cmd1[3] = (byte) ((interval >> 8) & 0xFF);
        cmd1[4] = (byte) (interval & 0xFF);

        int crcResultCal = Crc16Util.getCRC16(cmd1, 8);
        cmd1[8] = (byte) ((crcResultCal >> 8) & 0xFF);
        cmd1[9] = (byte) ((crcResultCal) & 0xFF);
        if (mBleService != null) {
            mBleService.writeRXCharacteristic(cmd1);
        }
    }

    /**
     * Same 10-byte framing with request code 0xC0 and no payload; any answer comes back
     * asynchronously through the broadcast receiver.
     */
    public void getSleepTime() {
        if (getConnectState() != ConnectState.CONNECTED) {
            return;
        }
        byte[] cmd1 = byteArrayOfInts(0x80, 0, 0xC0, 0, 0, 0, 0, 0, 0, 0);
        int crcResultCal = Crc16Util.getCRC16(cmd1, 8);
        cmd1[8] = (byte) ((crcResultCal >> 8) & 0xFF);
        cmd1[9] = (byte) ((crcResultCal) & 0xFF);
        if (mBleService != null) {
            mBleService.writeRXCharacteristic(cmd1);
        }
    }

    /**
     * Same 10-byte framing with request code 0xE0; any answer is delivered later through the
     * receiver, not returned here.
     */
    public void queryElectricityLevel() {
        if (getConnectState() != ConnectState.CONNECTED) {
            return;
        }
        byte[] cmd1 = byteArrayOfInts(0x80, 0, 0xE0, 0, 0, 0, 0, 0, 0, 0);
        int crcResultCal = Crc16Util.getCRC16(cmd1, 8);
        cmd1[8] = (byte) ((crcResultCal >> 8) & 0xFF);
        cmd1[9] = (byte) ((crcResultCal) & 0xFF);
        if (mBleService != null) {
            mBleService.writeRXCharacteristic(cmd1);
        }
    }

    /**
     * Sends a 20-byte frame with the low 32 bits of the current time in bytes 2-5, little-endian.
     * It stores that time so the encrypted reply can be checked in byteArrayEqMac. The CRC covers
     * the first 18 bytes.
     */
    public void startAuth() {
        if (getConnectState() != ConnectState.CONNECTED) {
            return;
        }
        byte[] cmd1 = new byte[20];
        cmd1[0] = (byte) 0x80;
        cmd1[1] = (byte) 0x01;
        long currentTime = System.currentTimeMillis();
        time = currentTime;
        cmd1[2] = (byte) ((currentTime >> 0) & 0xFF);
        cmd1[3] = (byte) ((currentTime >> 8) & 0xFF);
        cmd1[4] = (byte) ((currentTime >> 16) & 0xFF);
        cmd1[5] = (byte) ((currentTime >> 24) & 0xFF);
        int crcResultCal = Crc16Util.getCRC16(cmd1, 18);
        cmd1[18] = (byte) ((crcResultCal >> 8) & 0xFF);
        cmd1[19] = (byte) ((crcResultCal) & 0xFF);
        if (mBleService != null) {
            mBleService.writeRXCharacteristic(cmd1);
        }

    }

    /**
     * Same 10-byte framing, with 0xF0 in byte 2 and 1 in byte 3 as the only payload.
     */
    public void sendResult() {
        if (getConnectState() != ConnectState.CONNECTED) {
            return;
        }
        byte[] cmd1 = byteArrayOfInts(0x80, 0, 0xF0, 0x01, 0, 0, 0, 0, 0, 0);
        int crcResultCal = Crc16Util.getCRC16(cmd1, 8);
        cmd1[8] = (byte) ((crcResultCal >> 8) & 0xFF);
        cmd1[9] = (byte) ((crcResultCal) & 0xFF);
        if (mBleService != null) {
            mBleService.writeRXCharacteristic(cmd1);
        }
    }


}
