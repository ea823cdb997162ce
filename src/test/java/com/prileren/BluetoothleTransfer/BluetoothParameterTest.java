/*
 * Checks BluetoothLcdParameter's decoding of a type code into size, kind, colours and mirroring,
 * and its text form. It also checks that BluetoothRGBLedParameter reads and writes back exactly
 * five bytes.
 */
package com.prileren.BluetoothleTransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BluetoothParameterTest {
    @Test
    public void lcdParameterDecodesTheBitFields() {
        // The single code 0x4B decodes to all four fields at once: 400x300, EPA, white/red and
        // DoubleMirror.
        BluetoothLcdParameter parameter = new BluetoothLcdParameter(0x4B);
        assertEquals(BluetoothLcdParameter.LcdSize.LCD_400x300_PIXELS, parameter.getSize());
        assertEquals(BluetoothLcdParameter.LcdType.EPA, parameter.getType());
        assertEquals(BluetoothLcdParameter.LcdColor.BLANK_WHITE_RED, parameter.getColor());
        assertEquals(BluetoothLcdParameter.LcdMirror.DoubleMirror, parameter.getMirror());
        assertEquals("EPA-400x300-blank/white/red", parameter.toString());
        assertEquals("TFT-800x480-blank/white/yellow", new BluetoothLcdParameter(0x124).toString());
    }

    @Test
    public void rgbLedParameterRoundTripsItsFiveBytes() {
        // The first byte must equal FLASH's value and the third is red; toByteArray must give back
        // the same five bytes.
        byte[] bytes = {0x02, 0x0A, (byte) 0xFF, (byte) 0x80, 0x01};
        BluetoothRGBLedParameter parameter = BluetoothRGBLedParameter.fromByteArray(bytes);
        assertEquals(BluetoothRGBLedParameter.RGBLedMode.FLASH.getValue(), parameter.getMode());
        assertEquals((byte) 0xFF, parameter.getRed());
        assertArrayEquals(bytes, parameter.toByteArray());
        assertEquals(5, BluetoothRGBLedParameter.size());
    }

    @Test
    public void rgbLedParameterRefusesAnotherLength() {
        // Both one byte short and one byte long give null, so only a length of exactly size() is
        // accepted.
        assertNull(BluetoothRGBLedParameter.fromByteArray(new byte[4]));
        assertNull(BluetoothRGBLedParameter.fromByteArray(new byte[6]));
    }
}
