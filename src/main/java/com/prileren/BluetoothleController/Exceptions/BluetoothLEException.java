package com.prileren.BluetoothleController.Exceptions;

import java.io.IOException;

/**
 * Base of the library's own exceptions. It is an IOException, so a transfer that declares
 * IOException also passes on a picture that does not fit the panel.
 */
public class BluetoothLEException extends IOException {
    public BluetoothLEException() {
    }

    public BluetoothLEException(String message) {
        super(message);
    }

    public BluetoothLEException(String message, Throwable cause) {
        super(message, cause);
    }

    public BluetoothLEException(Throwable cause) {
        super(cause);
    }
}
