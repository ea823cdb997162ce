/*
 * Exception subtype of BluetoothLEException signalling a timeout while waiting for Bluetooth to be
 * enabled; its four constructors pass the message and cause unchanged to the superclass.
 */
package com.prileren.BluetoothleController.Exceptions;

public class BluetoothLEBluetoothEnableTimeoutException extends BluetoothLEException {
    public BluetoothLEBluetoothEnableTimeoutException() {
    }

    public BluetoothLEBluetoothEnableTimeoutException(String message) {
        super(message);
    }

    public BluetoothLEBluetoothEnableTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public BluetoothLEBluetoothEnableTimeoutException(Throwable cause) {
        super(cause);
    }
}
