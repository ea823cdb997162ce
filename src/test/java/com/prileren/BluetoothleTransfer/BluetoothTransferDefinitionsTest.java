/*
 * Unit tests for the byte helpers of BluetoothTransferDefinitions. They check that unsigned 16-
 * and 32-bit values are built big-endian from bytes, that single bytes are read back lowest first
 * by index, and that hex text is colon-separated, including for empty and null input.
 */
package com.prileren.BluetoothleTransfer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BluetoothTransferDefinitionsTest {
    @Test
    public void buildsUnsignedBigEndianValues() {
        assertEquals(0x12345678L, BluetoothTransferDefinitions.BUILD_UINT32((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78));
        // Four 0xFF bytes must give 4294967295 rather than -1, so each signed byte has to be
        // masked before it is shifted in.
        assertEquals(0xFFFFFFFFL, BluetoothTransferDefinitions.BUILD_UINT32((byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF));
        assertEquals(0xFF80, BluetoothTransferDefinitions.BUILD_UINT16((byte) 0xFF, (byte) 0x80));
    }

    @Test
    public void takesBytesLeastSignificantFirst() {
        long value = 0x12345678L;
        assertEquals(0x78, BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(value, 0));
        assertEquals(0x56, BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(value, 1));
        assertEquals(0x34, BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(value, 2));
        assertEquals(0x12, BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(value, 3));
        // An index beyond the four bytes of a 32-bit value gives 0.
        assertEquals(0, BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(value, 4));
    }

    @Test
    public void writesHexPairsWithColons() {
        assertEquals("0A:FF:00", BluetoothTransferDefinitions.byteToHexString(new byte[]{0x0A, (byte) 0xFF, 0x00}));
        assertEquals("", BluetoothTransferDefinitions.byteToHexString(new byte[0]));
        // Null input gives the text NULL instead of throwing.
        assertEquals("NULL", BluetoothTransferDefinitions.byteToHexString(null));
    }
}
