/*
 * Wraps one Android BluetoothDevice and its GATT connection. connectDevice blocks its caller
 * through connecting and then service discovery, giving each RETRIES tries. The GATT callbacks,
 * run by the Bluetooth stack on its own thread, set the volatile state, failed and
 * descriptorStatus fields and wake waiters through notifyAll on this object.
 * setCharacteristicNotificationSync blocks the same way for its descriptor write. Characteristic
 * writes only queue; their completions, reads, notifications and MTU changes are handed to myCB.
 * myCB is used without a null check, so it must be set before connectDevice.
 */
package com.prileren.BluetoothleController;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

//-----------------------------------------------------------------------------------------------
//|  BluetoothLe Device
//|  One peripheral over GATT: connects, discovers its services, writes and takes notifications;
//|  every event is handed on to myCB
//-----------------------------------------------------------------------------------------------
public class BluetoothLEDevice {
    private static final String TAG = BluetoothLEDevice.class.getSimpleName();
    /**
     * This is the standard Client Characteristic Configuration descriptor; writing it switches
     * notifications or indications on or off at the peripheral.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Connecting and discovering each get RETRIES tries of TIMEOUT_MS; myCB hears of the wait
    // every WAIT_STEP_MS. A descriptor write gets one TIMEOUT_MS.
    private static final int TIMEOUT_MS = 2000;
    /**
     * With 2000 ms a try and three tries, a connect can take about 6 seconds before
     * deviceConnectTimedOut, and discovery another 6.
     */
    private static final int RETRIES = 3;
    /**
     * With 2000 ms left at the start, the waiting callbacks see roughly 2000, 1500, 1000 and 500
     * ms.
     */
    private static final int WAIT_STEP_MS = 500;

    /**
     * These values are ordered so that "state < wanted" means the wanted step has not yet been
     * reached. PENDING marks a descriptor write with no answer yet, and it is also the -1 returned
     * for a refused or timed-out write; success is status 0.
     */
    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 1;
    private static final int DISCOVERED = 2;
    private static final int PENDING = -1;

    public BluetoothDevice d;
    public BluetoothGatt g;
    public BluetoothLEDeviceCB myCB;

    private final Context context;
    /**
     * These fields are volatile because the callback thread writes them while await and
     * setCharacteristicNotificationSync read them on the caller's thread.
     */
    private volatile int state = DISCONNECTED;
    private volatile boolean failed;
    private volatile int descriptorStatus;

    public interface BluetoothLEDeviceCB {
        void waitingForConnect(BluetoothLEDevice dev, int milliSecondsLeft, int retry);

        void waitingForDiscovery(BluetoothLEDevice dev, int milliSecondsLeft, int retry);

        void deviceReady(BluetoothLEDevice dev);

        void deviceFailed(BluetoothLEDevice dev);

        void deviceConnectTimedOut(BluetoothLEDevice dev);

        void deviceDiscoveryTimedOut(BluetoothLEDevice dev);

        void didUpdateCharacteristicData(BluetoothLEDevice dev, BluetoothGattCharacteristic characteristic);

        void didReadCharacteristicData(BluetoothLEDevice dev, BluetoothGattCharacteristic characteristic);

        void didUpdateCharacteristicNotification(BluetoothLEDevice dev, BluetoothGattCharacteristic characteristic);

        void didUpdateCharacteristicIndication(BluetoothLEDevice dev);

        void didWriteCharacteristicData(BluetoothLEDevice dev, BluetoothGattCharacteristic characteristic);

        void deviceDidDisconnect(BluetoothLEDevice dev);

        void mtuValueChanged(int mtu);
    }

    /**
     * This is package-private; BluetoothLEManager.deviceForBluetoothDev builds instances from the
     * adapter's remote device.
     */
    BluetoothLEDevice(Context context, BluetoothDevice device) {
        this.context = context;
        this.d = device;
    }

    public String getAddress() {
        return d.getAddress();
    }

    /**
     * Connects, then discovers the services, blocking the caller until it ends in deviceReady,
     * deviceConnectTimedOut or deviceDiscoveryTimedOut.
     */
    public void connectDevice() {
        // This is reset so that a DISCOVERED left from an earlier connection does not skip both
        // loops.
        state = DISCONNECTED;
        // Tries run at retry 0, 1 and 2. At retry 3 the last GATT is closed and the timeout is
        // reported. Each new try first closes the previous GATT.
        for (int retry = 0; state < CONNECTED; retry++) {
            if (g != null) {
                g.close();
            }
            if (retry == RETRIES) {
                myCB.deviceConnectTimedOut(this);
                return;
            }
            // Cleared so that a failure reported during the previous try does not end this try's
            // wait at once.
            failed = false;
            // autoConnect is false, so this is a direct connect over LE transport. The new GATT
            // replaces g.
            g = d.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            await(CONNECTED, retry);
        }
        // If discoverServices refuses to start, there is no wait and the next try follows at once,
        // so three refusals report a timeout almost immediately.
        for (int retry = 0; state < DISCOVERED; retry++) {
            if (retry == RETRIES) {
                // This path closes the connection itself; the connect path closes it at the top of
                // its loop.
                g.close();
                myCB.deviceDiscoveryTimedOut(this);
                return;
            }
            failed = false;
            if (g.discoverServices()) {
                await(DISCOVERED, retry);
            }
        }
        myCB.deviceReady(this);
    }

    /**
     * Returns when the state reaches wanted, a callback sets failed, TIMEOUT_MS passes or the
     * thread is interrupted. The caller's loop then checks state again to decide whether to retry.
     */
    private void await(int wanted, int retry) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        long left;
        try {
            while (state < wanted && !failed && (left = end - System.currentTimeMillis()) > 0) {
                if (wanted == CONNECTED) {
                    myCB.waitingForConnect(this, (int) left, retry);
                } else {
                    myCB.waitingForDiscovery(this, (int) left, retry);
                }
                // The check is repeated under the same monitor that signal takes. A callback that
                // sets state just after the while test therefore either is seen here or notifies
                // after wait starts, and is never lost.
                synchronized (this) {
                    if (state < wanted && !failed) {
                        // Waiting at most 500 ms lets the next pass report the time left to myCB.
                        wait(Math.min(left, WAIT_STEP_MS));
                    }
                }
            }
        } catch (InterruptedException e) {
            // The wait ends early, and connectDevice goes on with its next try.
            Log.d(TAG, "Interrupted while waiting for " + getAddress());
        }
    }

    private synchronized void signal() {
        notifyAll();
    }

    /**
     * This only asks for a disconnect. The GATT is closed and deviceDidDisconnect is sent when
     * onConnectionStateChange reports STATE_DISCONNECTED.
     */
    public void disconnectDevice() {
        if (g != null) {
            g.disconnect();
        }
    }

    public boolean requestMTUChange(int mtu) {
        // The true or false here only says whether the request was sent; the negotiated value
        // arrives later through onMtuChanged and mtuValueChanged.
        return g.requestMtu(mtu);
    }

    /**
     * Enables or disables the characteristic's notifications (indications where it has no
     * notify property) and writes its 0x2902 descriptor, waiting for that write. Returns 0 on
     * success, the GATT status of a failed write, or -1 when the write was refused or timed out.
     */
    public int setCharacteristicNotificationSync(BluetoothGattCharacteristic characteristic, boolean enable) {
        // A characteristic without the 0x2902 descriptor, or one the stack will not switch
        // locally, gives -1 before anything is written.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !g.setCharacteristicNotification(characteristic, enable)) {
            return PENDING;
        }
        // Indication is chosen only when the notify property is missing; a characteristic with
        // both properties gets notifications.
        boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
        descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // This is set before the write is handed over, so an answer arriving at once is not
        // overwritten by PENDING afterwards.
        descriptorStatus = PENDING;
        if (!g.writeDescriptor(descriptor)) {
            return PENDING;
        }
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        long left;
        try {
            synchronized (this) {
                // The loop guards against early wakeups. If no onDescriptorWrite arrives within
                // 2000 ms, the field is still PENDING and -1 is returned.
                while (descriptorStatus == PENDING && (left = end - System.currentTimeMillis()) > 0) {
                    wait(left);
                }
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "Interrupted while writing the descriptor of " + characteristic.getUuid());
        }
        return descriptorStatus;
    }

    /**
     * Hands one write to the stack: 0 when it took it, non-zero when it refused.
     */
    public synchronized int writeCharacteristicAsync(BluetoothGattCharacteristic characteristic, byte[] data) {
        characteristic.setValue(data);
        // True only means the stack queued the write; its completion is reported through
        // onCharacteristicWrite.
        return g.writeCharacteristic(characteristic) ? 0 : 1;
    }

    /**
     * This wraps the single byte in a one-byte array, so {data} is what is written.
     */
    public int writeCharacteristicAsync(BluetoothGattCharacteristic characteristic, byte data) {
        return writeCharacteristicAsync(characteristic, new byte[]{data});
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "Address: " + getAddress() + " status: " + status + " newState: " + newState);
            // A non-success status marks the try as failed and wakes await before telling myCB. It
            // still falls through to the disconnect check below.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failed = true;
                signal();
                myCB.deviceFailed(BluetoothLEDevice.this);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                state = CONNECTED;
                signal();
            }
            // This is a separate if, so a failed status that also reports STATE_DISCONNECTED gives
            // both deviceFailed and deviceDidDisconnect. This is where the GATT is closed.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                state = DISCONNECTED;
                signal();
                gatt.close();
                myCB.deviceDidDisconnect(BluetoothLEDevice.this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                state = DISCOVERED;
                signal();
            } else {
                failed = true;
                signal();
                myCB.deviceFailed(BluetoothLEDevice.this);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            myCB.mtuValueChanged(mtu);
        }

        // Newer Android versions pass the value separately; it is copied into the characteristic
        // so listeners can read it with getValue, as with the older overload below.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            myCB.didUpdateCharacteristicData(BluetoothLEDevice.this, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            myCB.didUpdateCharacteristicData(BluetoothLEDevice.this, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is not passed on; myCB gets the characteristic whatever the outcome.
            myCB.didReadCharacteristicData(BluetoothLEDevice.this, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            myCB.didWriteCharacteristicData(BluetoothLEDevice.this, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is stored before signal, so the waiter in
            // setCharacteristicNotificationSync sees it when it wakes.
            descriptorStatus = status;
            signal();
            // Only the indication value takes this branch; notification-enable and disable values
            // both go to didUpdateCharacteristicNotification.
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                myCB.didUpdateCharacteristicIndication(BluetoothLEDevice.this);
            } else {
                myCB.didUpdateCharacteristicNotification(BluetoothLEDevice.this, descriptor.getCharacteristic());
            }
        }
    };
}
