/*
 * Holds one BLE central-to-peripheral message as public mutable fields: device, type, optional
 * sub-type and raw payload, plus a start date that callers set themselves.
 */
package com.prileren.BluetoothleController;

import java.util.Date;

//-----------------------------------------------------------------------------------------------
//|  BluetoothLe Message Transaction
//|  Defines a transmission data structure (BLE central <=> BLE peripheral) for the device, type, payload
//-----------------------------------------------------------------------------------------------
public class BluetoothLEMessageTransaction {
    public static final String TAG = BluetoothLEMessageTransaction.class.getSimpleName();

    public String dev;
    /**
     * Neither constructor sets this, so it stays null until a caller assigns it.
     */
    public Date transactionStartDate;
    public int type;
    public int messageType;           // additional message type
    public byte[] dat;                // data buffer

    public BluetoothLEMessageTransaction(String dev, int type, int messageType, byte[] data) {
        this.dev = dev;
        this.type = type;
        // The array reference is stored as given, so later changes the caller makes to it show
        // through here.
        this.dat = data;
        this.messageType = messageType;
    }

    public BluetoothLEMessageTransaction(String dev, int type, byte[] data) {
        // Defaults messageType to 0.
        this(dev, type, 0, data);
    }

    @Override
    public String toString() {
        // Prints only dev, start date and type; messageType and the payload are left out.
        return "BluetoothLEUpdateScreenTransaction{" +
                "dev='" + dev + '\'' +
                ", transactionStartDate=" + transactionStartDate +
                ", type=" + type +
                '}';
    }
}
