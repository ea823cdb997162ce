/*
 * Checks that a BluetoothLEMessageTransaction built from address, type and data has messageType 0,
 * keeps the very same data array and prints a null transactionStartDate.
 */
package com.prileren.BluetoothleController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BluetoothLEMessageTransactionTest {
    @Test
    public void messageWithoutAnAdditionalTypeHasTypeZeroAndKeepsItsData() {
        byte[] data = {1, 2};
        BluetoothLEMessageTransaction message = new BluetoothLEMessageTransaction("AA:BB:CC:DD:EE:01", 43, data);
        assertEquals(0, message.messageType);
        assertSame(data, message.dat);
        assertEquals("BluetoothLEUpdateScreenTransaction{dev='AA:BB:CC:DD:EE:01', transactionStartDate=null, type=43}",
                message.toString());
    }
}
