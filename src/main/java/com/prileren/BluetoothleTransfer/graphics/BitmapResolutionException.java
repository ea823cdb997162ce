/*
 * Raised when a bitmap's size does not match a panel; the message from the converters names both
 * the expected and the actual size.
 */
package com.prileren.BluetoothleTransfer.graphics;

import com.prileren.BluetoothleController.Exceptions.BluetoothLEException;

public class BitmapResolutionException extends BluetoothLEException {

    public BitmapResolutionException(String detailMessage) {
        super(detailMessage);
    }

}
