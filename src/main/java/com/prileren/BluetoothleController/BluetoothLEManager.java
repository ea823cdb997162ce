package com.prileren.BluetoothleController;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

//-----------------------------------------------------------------------------------------------
//|  BluetoothLe Manager
//|  The process's one entry to the system's Bluetooth adapter; hands out the device at an address
//-----------------------------------------------------------------------------------------------
public class BluetoothLEManager {
    private static BluetoothLEManager instance;

    private final Context context;
    private final BluetoothAdapter adapter;

    private BluetoothLEManager(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager.getAdapter();
    }

    public static synchronized BluetoothLEManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothLEManager(context);
        }
        return instance;
    }

    /**
     * The device at this address, unconnected; address is in colon form, AA:BB:CC:DD:EE:FF.
     */
    public BluetoothLEDevice deviceForBluetoothDev(String address) {
        return new BluetoothLEDevice(context, adapter.getRemoteDevice(address));
    }
}
