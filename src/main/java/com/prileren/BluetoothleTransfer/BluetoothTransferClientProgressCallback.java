/*
 * Callback receiving per-device transfer progress with the current block, and StatusEnumeration
 * changes.
 */
package com.prileren.BluetoothleTransfer;

public interface BluetoothTransferClientProgressCallback {
    void progressUpdate(String serialNumberOfDevice, float status, int currentBlock);

    void statusUpdate(String serialNumberOfDevice, BluetoothTransferDefinitions.StatusEnumeration status);
}
