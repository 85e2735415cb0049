package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the translator device, which can't be had here: a bonded Bluetooth LE device on
 * Robolectric's shadows that offers a Nordic-UART-style service (TX notifying, RX writable) and
 * the OTA service, answers the framed commands written to RX (10-byte frames: 0x80 commands,
 * 0x64 replies, CRC-16/MODBUS of the first 8 bytes high byte first; 20-byte auth frames) and
 * sends key presses. It stands between the GATT shadow and the SDK's callback, acknowledging
 * each write on the main looper as a radio would.
 */
public class TranslatorDevice {
    public static final UUID UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID OTA = UUID.fromString("F000FFC0-0451-4000-B000-000000000000");
    private static final UUID OTA_IDENTIFY = UUID.fromString("F000FFC1-0451-4000-B000-000000000000");
    private static final UUID OTA_BLOCK = UUID.fromString("F000FFC2-0451-4000-B000-000000000000");
    /** Key bytes around the MAC in the auth key, as the device and the SDK share them. */
    private static final byte[] KEY_HEAD = new byte[8];
    private static final byte[] KEY_TAIL = new byte[2];

    private final String name;
    private final String mac;
    private final String answerMac;
    private final Handler radio = new Handler(Looper.getMainLooper());
    public int battery = 87;
    public int sleepTime = 300;
    public int resultsShown = 0;
    /** Every frame written to RX, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic tx;

    /**
     * @param answerMac the MAC it puts in auth answers: its own for a genuine device, another for
     *                  a fake one
     */
    public TranslatorDevice(String name, String mac, String answerMac) {
        this.name = name;
        this.mac = mac;
        this.answerMac = answerMac;
    }

    /** Bonds it to the adapter; a GATT the SDK opens to it connects on the next looper turn. */
    public BluetoothDevice bond(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    public BluetoothGatt gatt() {
        return gatt;
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService ota = new BluetoothGattService(OTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTA_IDENTIFY, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTA_BLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(uart);
        shadow.addDiscoverableService(ota);
        shadow.allowCharacteristicNotification(tx);
        sdk = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        radio.post(() -> shadow.notifyConnection(mac));
    }

    /** A key frame: 1 on press, 0 on release. */
    public void pressKey(int state) {
        notifySdk(reply(0x0F, state, 0));
    }

    /** Sends any bytes on TX, as the device's firmware would. */
    public void notifySdk(byte[] frame) {
        tx.setValue(frame);
        sdk.onCharacteristicChanged(gatt, tx);
    }

    /** The link drops with the given GATT status, e.g. 133. */
    public void failLink(int status) {
        sdk.onConnectionStateChange(gatt, status, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
    }

    private void answer(byte[] f) {
        if (f.length == 10 && (f[0] & 0xFF) == 0x80 && crc(f, 8) == ((f[8] & 0xFF) << 8 | (f[9] & 0xFF))) {
            switch (f[2] & 0xFF) {
                case 0xE0:
                    notifySdk(reply(0x0E, battery, 0));
                    break;
                case 0xC0:
                    notifySdk(reply(0x0C, sleepTime >> 8, sleepTime));
                    break;
                case 0xD0:
                    sleepTime = (f[3] & 0xFF) << 8 | (f[4] & 0xFF);
                    notifySdk(reply(0x0D, 1, 0));
                    break;
                case 0xF0:
                    resultsShown++;
                    break;
                default:
                    break;
            }
        } else if (f.length == 20 && (f[0] & 0xFF) == 0x80 && crc(f, 18) == ((f[18] & 0xFF) << 8 | (f[19] & 0xFF))) {
            byte[] plain = new byte[8];
            System.arraycopy(macBytes(answerMac), 0, plain, 0, 6);
            plain[6] = f[2];
            plain[7] = f[3];
            byte[] key = new byte[16];
            System.arraycopy(KEY_HEAD, 0, key, 0, 8);
            System.arraycopy(macBytes(mac), 0, key, 8, 6);
            System.arraycopy(KEY_TAIL, 0, key, 14, 2);
            byte[] out = new byte[20];
            out[0] = 0x64;
            out[1] = 0x01;
            System.arraycopy(aes(plain, key), 0, out, 2, 16);
            int c = crc(out, 18);
            out[18] = (byte) (c >> 8);
            out[19] = (byte) c;
            notifySdk(out);
        }
    }

    private static byte[] reply(int type, int a, int b) {
        byte[] r = {0x64, 0, (byte) type, (byte) a, (byte) b, 0, 0, 0, 0, 0};
        int c = crc(r, 8);
        r[8] = (byte) (c >> 8);
        r[9] = (byte) c;
        return r;
    }

    /** CRC-16/MODBUS: reflected polynomial 0xA001, start 0xFFFF. */
    public static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static byte[] aes(byte[] plain, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] macBytes(String mac) {
        String[] parts = mac.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    /** Between the GATT shadow and the SDK's callback: RX writes reach the device first. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!RX.equals(c.getUuid())) {
                sdk.onCharacteristicWrite(g, c, status);
                return;
            }
            byte[] frame = c.getValue().clone();
            received.add(frame);
            radio.post(() -> {
                if (g != gatt) {
                    return; // that link is gone: its acknowledgement never arrives
                }
                sdk.onCharacteristicWrite(g, c, status);
                answer(frame);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sdk.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdk.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            sdk.onDescriptorWrite(g, d, status);
        }
    }
}
