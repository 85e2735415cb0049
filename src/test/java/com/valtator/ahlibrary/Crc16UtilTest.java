/*
 * Checks getCRC16 over the nine ASCII digits "123456789" against 0x4B37, the standard check value
 * for CRC-16/MODBUS.
 */
package com.valtator.ahlibrary;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Crc16UtilTest {
    @Test
    public void modbusCheckValue() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x4B37, Crc16Util.getCRC16(data, data.length));
    }
}
