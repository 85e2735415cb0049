/*
 * Runs a bound Android service that keeps one BLE GATT link to a device and talks to it through a
 * UART-style characteristic pair and two OTA characteristics. connect opens the link.
 * BleGattCallback then reacts on a Bluetooth callback thread by starting service discovery, and
 * findService caches the characteristics, turns on TX notifications and broadcasts that the link
 * is up. Outgoing UART data is queued and written one characteristic write at a time, each write
 * callback releasing the next. OTA writes go straight out and report back through the isOtaBlock
 * flag. Results reach the app as LocalBroadcastManager intents, and init must succeed before
 * connect, which uses the adapter it fetches.
 */
package com.valtator.ahlibrary;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtator.ahlibrary.entity.ConnectState;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleService extends Service {

    private static final String TAG = BleService.class.getName();
    /**
     * OtaTxChar holds the UUID_BLOCK characteristic and OtaRxChar the UUID_IDENTIFY one, both
     * found in the OTA service.
     */
    private BluetoothGattCharacteristic OtaRxChar;
    private BluetoothGattCharacteristic OtaTxChar;
    /**
     * RxChar is the characteristic this service writes UART data to, and TxChar is the one whose
     * notifications carry the device's data. findService sets both and close clears them.
     */
    private BluetoothGattCharacteristic RxChar;
    private BluetoothGattCharacteristic TxChar;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    /**
     * The binder and the GATT callback both hold the service only through a WeakReference, so
     * neither keeps it alive.
     */
    private LocalBinder mBinder = new LocalBinder(this);
    private volatile ConnectState mConnectionState =
            ConnectState.DISCONNECTED;

    private String mBluetoothDeviceAddress = null;
    private final BluetoothGattCallback mGattCallback = new BleGattCallback(this);
    /**
     * Starts false and nothing in this class sets it, so onLogE and onLogI print nothing.
     */
    private Boolean logFlag = false;
    /**
     * Set while an OTA block write awaits its callback. While it is true, write callbacks never
     * advance the UART queue.
     */
    private volatile boolean isOtaBlock = false;
    /**
     * The head entry stays queued until its write succeeds. writeRXCharacteristic caps the queue
     * at 100 entries.
     */
    private Queue<byte[]> sendQueue = new ConcurrentLinkedQueue<>();
    private volatile boolean isWriting = false;
    /**
     * Guards the check of isWriting and the queue together with setting the flag, so a caller
     * thread and the callback thread cannot both start a write.
     */
    private Lock mLock = new ReentrantLock();

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Boolean checkPermission() {
        // Permission is checked only on API 31 and later, where BLUETOOTH_CONNECT is a runtime
        // permission. Earlier versions always pass.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                && (ActivityCompat.checkSelfPermission(BleService.this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            onLogE(" Permission Error!");
            return false;
        }
        return true;
    }

    /**
     * Clears the GATT handle and address, the cached characteristics, and the send queue with its
     * pending write, whose callback never comes once the link is gone.
     */
    private void close() {
        // Without the permission nothing is cleared, not even the queue.
        if (!checkPermission()) {
            return;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBluetoothDeviceAddress = null;
        TxChar = RxChar = OtaTxChar = OtaRxChar = null;
        isWriting = false;
        sendQueue.clear();
    }

    /**
     * UUIDs are matched as strings, ignoring case. In the UART service, TX_CHAR_UUID and
     * RX_CHAR_UUID fill TxChar and RxChar. In the OTA service, UUID_BLOCK and UUID_IDENTIFY fill
     * OtaTxChar and OtaRxChar. Other services are skipped.
     */
    private void findService(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().equalsIgnoreCase(BleConstants.SERVICE_UUID.toString())) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                    if (BleConstants.TX_CHAR_UUID.toString().equalsIgnoreCase(characteristic.getUuid().toString())) {
                        TxChar = characteristic;
                    }
                    if (BleConstants.RX_CHAR_UUID.toString().equalsIgnoreCase(characteristic.getUuid().toString())) {
                        RxChar = characteristic;
                    }
                }
            } else if (gattService.getUuid().toString().equalsIgnoreCase(BleConstants.UUID_OTA_SERVICE
                    .toString())) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                    if (BleConstants.UUID_BLOCK.toString().equalsIgnoreCase(characteristic.getUuid()
                            .toString())) {
                        OtaTxChar = characteristic;
                    }
                    if (BleConstants.UUID_IDENTIFY.toString().equalsIgnoreCase(characteristic.getUuid()
                            .toString())) {
                        OtaRxChar = characteristic;
                    }
                }
            }
        }
        // Only a found TxChar moves the state to CONNECTED. Without it,
        // DEVICE_DOES_NOT_SUPPORT_UART is broadcast and the state stays CONNECTING from connect,
        // so connect with isAuth false keeps refusing until a connection-state callback resets it.
        if (TxChar != null) {
            setCharacteristicNotification(TxChar, true);
            mConnectionState = ConnectState.CONNECTED;
            onLogE("111111111111111111");
            try {
                // Blocks the callback thread for 300 ms after the descriptor write is issued, so
                // ACTION_GATT_CONNECTED is sent no sooner than that.
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            broadcastUpdate(BleConstants.ACTION_GATT_CONNECTED);
        } else {
            onLogE("bleGattCharacteristic is null");
            broadcastUpdate(BleConstants.DEVICE_DOES_NOT_SUPPORT_UART);
        }
    }

    /**
     * Returns null, after broadcasting DEVICE_DOES_NOT_SUPPORT_UART, when there is no GATT handle.
     */
    private List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            onLogE("mBluetoothGatt is null 4");
            broadcastUpdate(BleConstants.DEVICE_DOES_NOT_SUPPORT_UART);
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    private void onLogE(String log) {
        if (!logFlag) {
            return;
        }
        Log.e(TAG, log);
    }

    private void onLogI(String log) {
        if (!logFlag) {
            return;
        }
        Log.i(TAG, log);
    }

    /**
     * Registers the characteristic for local notification delivery, then writes its CCCD
     * descriptor. The descriptor value comes from TxChar's properties, not the argument's, and
     * enabled plays no part in it. Indication wins when both bits are set: properties 0x30 (NOTIFY
     * 0x10 | INDICATE 0x20) give ENABLE_INDICATION_VALUE. With neither bit set, the value is left
     * unset before the write.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                               Boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            onLogE("BluetoothAdapter not initialized");
            return;
        }
        if (!checkPermission()) {
            return;
        }
        onLogI("set characteristic notification, enabled=" + enabled);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(BleConstants.CCCD);
            onLogI("CCCD=" + BleConstants.CCCD);
            if ((TxChar.getProperties() &
                    BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else if ((TxChar.getProperties() &
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            if (mBluetoothGatt != null) {
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Sends the queue head if no write is in flight. The head is only peeked, and the RX write
     * callback removes it on success, so a failed write is retried with the same bytes.
     */
    private void writeNextValueFromQueue() {
        // With no GATT handle the pending data is discarded, so queued bytes never go to a later
        // connection.
        if (mBluetoothGatt == null) {
            isWriting = false;
            sendQueue.clear();
            return;
        }
        mLock.lock();
        // Allows one write at a time. A call made while a write is in flight returns here, and
        // that write's callback calls this method again.
        if (isWriting) {
            onLogE("isBusy");
            mLock.unlock();
            return;
        }
        if (sendQueue.size() == 0) {
            mLock.unlock();
            return;
        }
        isWriting = true;
        RxChar.setValue(sendQueue.peek());
        checkPermission();
        // If the stack refuses the write, the flag is cleared and the same head is retried after
        // 500 ms on the main looper. This repeats until a write is accepted or the handle is gone.
        if (!mBluetoothGatt.writeCharacteristic(RxChar)) {
            isWriting = false;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                writeNextValueFromQueue();
            }, 500);
        }
        mLock.unlock();
    }

    /**
     * Returns true once a connection attempt has started, not when the link is connected, and the
     * outcome arrives as broadcasts. isAuth true skips the CONNECTING check, so a pending attempt
     * is closed and restarted. CONNECTED is refused either way.
     */
    public Boolean connect(String address, Boolean isAuth) {
        if (!isAuth) {
            if (this.mConnectionState == ConnectState.CONNECTING) {
                onLogI("mBluetoothGatt is STATE_CONNECTING");
                return false;
            }
        }
        if (this.mConnectionState == ConnectState.CONNECTED) {
            onLogI("mBluetoothGatt is CONNECTED");
            return false;
        }

        if (mBluetoothGatt != null) {
            if (checkPermission()) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            } else {
                onLogI("not permission!");
                return false;
            }
        }

        // Needs init to have set the adapter, and getRemoteDevice throws IllegalArgumentException
        // for a malformed address.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            onLogE("Device not found.  Unable to connect.");
            return false;
        }

        // Autoconnect is off. API 26 and later request LE transport on the 1M PHY, API 23 to 25
        // request LE transport only, and older versions use the platform default transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBluetoothGatt =
                    device.connectGatt(this, false, mGattCallback,
                            BluetoothDevice.TRANSPORT_LE,
                            BluetoothDevice.PHY_LE_1M_MASK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt =
                    device.connectGatt(this, false, mGattCallback,
                            BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt =
                    device.connectGatt(this, false, mGattCallback);
        }
        mBluetoothDeviceAddress = address;
        // CONNECTING lasts until findService sets CONNECTED or a connection-state callback sets
        // DISCONNECTED.
        mConnectionState = ConnectState.CONNECTING;
        onLogI("Trying to create a new connection. mac=" + mBluetoothDeviceAddress);
        return true;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            onLogE("BluetoothAdapter not initialized");
            return;
        }
        onLogI("mBluetoothGatt disconnect!");
        // Only a CONNECTED link is disconnected, and a link still CONNECTING is left alone.
        // Closing the handle and the DISCONNECTED broadcast come later from
        // onConnectionStateChange.
        if (mConnectionState == ConnectState.CONNECTED) {
            mConnectionState =
                    ConnectState.DISCONNECTED;
            try {
                if (!checkPermission()) {
                    return;
                }
                if(mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public ConnectState getConnectState() {
        return mConnectionState;
    }

    public String getMac() {
        String mac = null;
        // Read from the live GATT handle, so it is null whenever there is no handle.
        if (mBluetoothGatt != null) {
            mac = mBluetoothGatt.getDevice().getAddress();
        }
        return mac;
    }

    public Boolean init() {
        // Must return true before connect is used, since connect reads mBluetoothAdapter.
        mBluetoothManager =
                (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (mBluetoothManager == null || mBluetoothAdapter == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Written without response. The flag is set only while the write is under way, so a false
     * return leaves it clear.
     */
    public Boolean writeOTABlockData(byte[] data) {
        if (mBluetoothGatt == null) {
            onLogE("mBluetoothGatt is null 1");
            return false;
        }
        if (OtaTxChar == null) {
            onLogE("OtaTxChar is false");
            return false;
        }
        OtaTxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        OtaTxChar.setValue(data);
        checkPermission();
        isOtaBlock = true;
        if (!mBluetoothGatt.writeCharacteristic(OtaTxChar)) {
            isOtaBlock = false;
            return false;
        }
        return true;
    }

    /**
     * Bypasses the queue and leaves isOtaBlock alone. Its UUID_IDENTIFY callback is reported as
     * ACTION_BLE_WRITE_STATUS only if a block write is pending at that moment; otherwise
     * onCharacteristicWrite ignores it.
     */
    public Boolean writeOTAData(byte[] value) {
        if (mBluetoothGatt == null) {
            onLogE("mBluetoothGatt is null 2");
            return false;
        }
        if (OtaRxChar == null) {
            onLogE("OtaRxChar is false");
            return false;
        }
        OtaRxChar.setValue(value);
        return mBluetoothGatt.writeCharacteristic(OtaRxChar);
    }

    public void writeRXCharacteristic(byte[] value) {
        if (mBluetoothGatt == null) {
            onLogE("mBluetoothGatt is null 3");
            broadcastUpdate(BleConstants.DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        if (RxChar == null) {
            onLogE("Rx characteristic not found!");
            broadcastUpdate(BleConstants.DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        // The queue holds at most 100 entries, and the 101st value is dropped with only a log line
        // and no result to the caller. Otherwise the write loop is nudged. If a write is in flight
        // it returns, and the callback sends this entry in turn.
        if (sendQueue.size() < 100) {
            sendQueue.add(value);
            onLogI("queue size=" + sendQueue.size());
            writeNextValueFromQueue();
        } else {
            onLogE("queue is full");
        }
    }

    /**
     * Only TX data carries EXTRA_DATA. Any other characteristic still gets the broadcast, but with
     * no payload.
     */
    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        if (BleConstants.TX_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(BleConstants.EXTRA_DATA, characteristic.getValue());
        } else {
            onLogE("TX_CHAR_UUID != characteristic.uuid");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static class LocalBinder extends Binder {

        private WeakReference<BleService> mService = null;

        public LocalBinder(BleService service) {
            mService = new WeakReference<BleService>(service);
        }

        /**
         * Null once the service has been collected.
         */
        public BleService getService() {
            return mService.get();
        }
    }

    /**
     * Runs on a Bluetooth callback thread. Most handlers call mService.get() without a null check
     * and so assume the service is still alive; only the UART write path checks.
     */
    public static class BleGattCallback extends BluetoothGattCallback {

        private WeakReference<BleService> mService = null;

        public BleGattCallback(BleService service) {
            mService = new WeakReference<BleService>(service);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            String re = AesUtil.bytesToHex(characteristic.getValue());
            mService.get().onLogI("CharacteristicChanged received: " + re +
                    "--characteristic.uuid: " + characteristic.getUuid().toString());
            // Notifications from the two OTA characteristics go out as ACTION_BLE_RESPONSE with
            // the raw bytes. All others go through broadcastUpdate, which attaches bytes only for
            // TX.
            if (characteristic.getUuid().equals(BleConstants.UUID_BLOCK)
                    || characteristic.getUuid().equals(BleConstants.UUID_IDENTIFY)) {
                Intent it = new Intent(BleConstants.ACTION_BLE_RESPONSE);
                it.putExtra(BleConstants.BLE_RESPONSE_DATA, characteristic.getValue());
                LocalBroadcastManager.getInstance(mService.get()).sendBroadcast(it);
            } else {
                mService.get().broadcastUpdate(BleConstants.ACTION_DATA_AVAILABLE,
                        characteristic);
            }
        }

        /**
         * This overload with a value parameter exists from API 33. Older platforms call the
         * three-argument form, which is not overridden here, so reads are not broadcast there. OTA
         * reads and failed reads are never broadcast, and the payload comes from
         * characteristic.getValue().
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         byte[] value,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, value, status);
            if (status == BluetoothGatt.GATT_SUCCESS
                    && !characteristic.getUuid().equals(BleConstants.UUID_BLOCK)
                    && !characteristic.getUuid().equals(BleConstants.UUID_IDENTIFY)) {
                mService.get().broadcastUpdate(BleConstants.ACTION_DATA_AVAILABLE,
                        characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            String re = AesUtil.bytesToHex(characteristic.getValue());
            mService.get().onLogI("CharacteristicWrite received: " + re +
                    "--characteristic.getUuid()=" + characteristic.getUuid() +
                    "--status=" + status);
            // While an OTA block write is pending, the callback for either OTA characteristic
            // clears the flag and reports success or failure. Callbacks for other characteristics
            // are ignored in this mode, and the UART queue is not advanced. Outside it, only RX
            // writes advance the queue.
            if (mService.get().isOtaBlock) {
                if (characteristic.getUuid().equals(BleConstants.UUID_IDENTIFY)
                        || characteristic.getUuid().equals(BleConstants.UUID_BLOCK)) {
                    mService.get().isOtaBlock = false;
                    Intent it = new Intent(BleConstants.ACTION_BLE_WRITE_STATUS);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        it.putExtra(BleConstants.BLE_WRITE_STATUS, true);
                    } else {
                        it.putExtra(BleConstants.BLE_WRITE_STATUS, false);
                    }
                    LocalBroadcastManager.getInstance(mService.get()).sendBroadcast(it);
                }
            } else if (characteristic.getUuid().equals(BleConstants.RX_CHAR_UUID)) {
                // Success removes the confirmed head under the lock before sending the next entry.
                // Failure only clears the flag, so the same head is resent. The lock is released
                // before writeNextValueFromQueue, which takes it again.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (mService.get() != null) {
                        mService.get().mLock.lock();
                        mService.get().isWriting = false;
                        mService.get().sendQueue.poll();
                        mService.get().mLock.unlock();
                        mService.get().writeNextValueFromQueue();
                    }
                } else {
                    if (mService.get() != null) {
                        mService.get().onLogI("sendError data=" +
                                mService.get().sendQueue.peek());
                        mService.get().mLock.lock();
                        mService.get().isWriting = false;
                        mService.get().mLock.unlock();
                        mService.get().writeNextValueFromQueue();
                    }
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,
                                            int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            mService.get().onLogI("onConnectionStateChange status=" +
                    status + ", newState=" + newState);
            // A successful connect only starts discovery, and the state stays CONNECTING until
            // findService runs. A successful disconnect resets the state, broadcasts, and clears
            // everything through close.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mService.get().onLogI("Connected to GATT server. status=" +
                            status + ", newState=" + newState);
                    if (mService.get().checkPermission()) {
                        mService.get().mBluetoothGatt.discoverServices();
                        mService.get().onLogI("Attempting to start service discovery");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mService.get().mConnectionState =
                            ConnectState.DISCONNECTED;
                    mService.get().broadcastUpdate(BleConstants.ACTION_GATT_DISCONNECTED);
                    mService.get().close();
                    mService.get().mBluetoothDeviceAddress = null;
                }
            } else if (status == 133) {
                if (mService.get().mBluetoothDeviceAddress != null &&
                        mService.get().mBluetoothDeviceAddress.equals(
                                gatt.getDevice().getAddress())) {
                    mService.get().onLogE("Connect exception status=" + status + ", newState=" + newState);
                    mService.get().close();
                    mService.get().mConnectionState =
                            ConnectState.DISCONNECTED;
                    mService.get().broadcastUpdate(BleConstants.ACTION_GATT_CONN_EXCEPTION);
                    mService.get().mBluetoothDeviceAddress = null;
                }
            } else if (status == 0x16 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                mService.get().onLogE("Connect exception status=" + status + ", newState=" + newState);
                mService.get().close();
                mService.get().mConnectionState =
                        ConnectState.DISCONNECTED;
                mService.get().broadcastUpdate(BleConstants.ACTION_GATT_DISCONNECTED);
                mService.get().mBluetoothDeviceAddress = null;
            } else {
                if (mService.get().mBluetoothDeviceAddress != null &&
                        mService.get().mBluetoothDeviceAddress.equals(
                                gatt.getDevice().getAddress())) {
                    mService.get().onLogE("Connect exception status=" + status + ", newState=" + newState);
                    mService.get().close();
                    mService.get().mConnectionState =
                            ConnectState.DISCONNECTED;
                    mService.get().broadcastUpdate(BleConstants.ACTION_GATT_CONN_EXCEPTION);
                    mService.get().mBluetoothDeviceAddress = null;
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt,
                                 int mtu,
                                 int status) {
            super.onMtuChanged(gatt, mtu, status);
            // MTU and RSSI results are only logged.
            mService.get().onLogI("onMtuChanged mtu=" + mtu + ", status=" + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt,
                                     int rssi,
                                     int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            mService.get().onLogI("ReadRemoteRssi rssi=" + rssi + ", status=" + status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery does nothing, so the state stays CONNECTING with no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mService.get().findService(mService.get().getSupportedGattServices());
            }
        }
    }
}
