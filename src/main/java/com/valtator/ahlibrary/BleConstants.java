/*
 * Broadcast action and extra-key names for connection, write, data and reply events, plus the GATT
 * UUIDs of a UART-style service, a service named OTA and the notification descriptor. These are
 * plain constants with no behavior.
 */
package com.valtator.ahlibrary;

import java.util.UUID;

class BleConstants {
    /**
     * BLE_RESPONSE_DATA is derived from ACTION_BLE_RESPONSE, giving
     * "com.valtator.ble.reponse.data", so changing the action string also changes this key.
     */
    public static final String
            ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED",//连接上
            ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED",//断开连接
            ACTION_GATT_CONN_EXCEPTION = "com.nordicsemi.nrfUART.ACTION_GATT_CONN_EXCEPTION",//异常断开连接
            ACTION_BLE_WRITE_STATUS = "com.valtator.ble.write.status",//发送蓝牙广播
            ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE",//接收蓝牙广播
            ACTION_BLE_RESPONSE = "com.valtator.ble.reponse",//指令回复
            BLE_WRITE_STATUS = "com.valtator.ble.write.status.detail",//传入封装好的广播bundle
            DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART",
            BLE_RESPONSE_DATA = ACTION_BLE_RESPONSE + ".data",//传入返回的结果数据
            EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
    /**
     * CCCD is the standard Client Characteristic Configuration Descriptor, written on a
     * characteristic to switch notifications on. Within each group of three UUIDs, only the first
     * block differs.
     */
    public static final UUID
            SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
            RX_CHAR_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
            TX_CHAR_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"),
            UUID_OTA_SERVICE = UUID.fromString("F000FFC0-0451-4000-B000-000000000000"),
            UUID_IDENTIFY = UUID.fromString("F000FFC1-0451-4000-B000-000000000000"),
            UUID_BLOCK = UUID.fromString("F000FFC2-0451-4000-B000-000000000000"),
            CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
