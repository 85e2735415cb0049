package com.valtator.ahlibrary;

class Crc16Util {
    public final static char[] TABLE = {

    };
    /**
     * 16位crc校验
     *
     * @param data      数据源
     * @param arraySize 需要校验的数组长度
     * @return CRC16校验值
     */
    public static int getCRC16(byte[] data, int arraySize) {
        int crc = 0xFFFF;
        for (int i = 0; i < arraySize; i++) crc = TABLE[(crc ^ ((int) data[i])) & 0xFF] ^ (crc >> 8);
        return crc;
    }
}
