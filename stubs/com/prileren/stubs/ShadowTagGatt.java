/*
 * STAND-IN for the e-paper tag, a device that is not rebuilt here: a Robolectric shadow of
 * android.bluetooth.BluetoothGatt that plays the tag's side of the transfer protocol, as
 * BluetoothTransferClient speaks it, for the tests and the example.
 */
package com.prileren.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.prileren.BluetoothleTransfer.BluetoothTransferDefinitions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One link to a tag. A tag stands at an address; a link made to an address where none stands
 * never connects. The tag answers every call from its own thread a few milliseconds later, as a
 * radio link would.
 */
@Implements(BluetoothGatt.class)
public class ShadowTagGatt extends ShadowBluetoothGatt {
    private static final UUID SERVICE = UUID.fromString(BluetoothTransferDefinitions.BLE_TRANSFER_SERVICE);
    private static final UUID CONTROL = UUID.fromString(BluetoothTransferDefinitions.BLE_TRANSFER_CONTROL_CHAR);
    private static final UUID DATA = UUID.fromString(BluetoothTransferDefinitions.BLE_TRANSFER_WRITE_CHAR);
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final int DELAY_MS = 5;

    private static final Map<String, Tag> tags = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothGatt gatt;
    private Tag tag;
    private BluetoothGattCharacteristic control;
    private volatile boolean notifying;

    /**
     * Stands a tag at address, with its block size (the 4-byte header included) and memory size;
     * without the service it runs other firmware, which offers device information, not fdf0.
     */
    public static Tag stand(String address, int blockSize, int memorySize, boolean withService) {
        Tag tag = new Tag(address, blockSize, memorySize, withService);
        tags.put(address, tag);
        return tag;
    }

    /** Takes every tag away; tests call it after each test. */
    public static void reset() {
        tags.clear();
    }

    /** Called as BluetoothDevice.connectGatt makes the link: a tag in range connects. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        tag = tags.get(gatt.getDevice().getAddress());
        if (tag == null) {
            return;
        }
        if (!tag.withService) {
            addDiscoverableService(new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        } else {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            control = new BluetoothGattCharacteristic(CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            control.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(control);
            service.addCharacteristic(new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            addDiscoverableService(service);
            allowCharacteristicNotification(control);
        }
        later(() -> super.connect());
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (tag == null || !isConnected()) {
            return false;
        }
        later(() -> super.discoverServices());
        return true;
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        if (tag == null || !isConnected()) {
            return false;
        }
        later(() -> super.requestMtu(mtu));
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (tag == null) {
            super.disconnect();
        } else {
            later(() -> super.disconnect());
        }
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (tag == null || !isConnected()) {
            return false;
        }
        byte[] value = descriptor.getValue();
        later(() -> {
            notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            super.writeDescriptor(descriptor);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (tag == null || !isConnected()) {
            return false;
        }
        byte[] value = characteristic.getValue().clone();
        later(() -> getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        // what reached the tag before the link dropped is still taken
        tag.later(() -> tag.receive(this, characteristic.getUuid(), value));
        return true;
    }

    /** Runs task on the tag's thread a little later, unless the app has closed this link. */
    private void later(Runnable task) {
        tag.later(() -> {
            if (!isClosed()) {
                task.run();
            }
        });
    }

    private void reply(int... bytes) {
        if (!notifying || !isConnected() || isClosed()) {
            return;
        }
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        getGattCallback().onCharacteristicChanged(gatt, control, value);
    }

    private void replyBlockRequest(int block) {
        reply(0x05, 0x00, BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(block, 0),
                BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(block, 1),
                BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(block, 2),
                BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(block, 3));
    }

    /** The tag itself: its address, what it was sent, and its side of the protocol. */
    public static class Tag {
        private final int blockSize;
        private final int memorySize;
        private final boolean withService;
        private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tag");
            thread.setDaemon(true);
            return thread;
        });
        private volatile String address;
        private String newAddress;
        private byte[] memory = new byte[0];
        private int received;

        private Tag(String address, int blockSize, int memorySize, boolean withService) {
            this.address = address;
            this.blockSize = blockSize;
            this.memorySize = memorySize;
            this.withService = withService;
        }

        private void later(Runnable task) {
            thread.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, DELAY_MS, TimeUnit.MILLISECONDS);
        }

        /** The address the tag stands at now. */
        public String getAddress() {
            return address;
        }

        /** The payload bytes that arrived so far, in order. */
        public synchronized byte[] getReceived() {
            return Arrays.copyOf(memory, received);
        }

        private synchronized void receive(ShadowTagGatt link, UUID uuid, byte[] value) {
            if (uuid.equals(DATA)) {
                int block = (int) BluetoothTransferDefinitions.BUILD_UINT32(value[3], value[2], value[1], value[0]);
                int offset = block * (blockSize - 4);
                int length = Math.min(value.length - 4, memory.length - offset);
                System.arraycopy(value, 4, memory, offset, length);
                received = Math.max(received, offset + length);
                if (received < memory.length) {
                    link.replyBlockRequest(block + 1);
                }
                return;
            }
            switch (value[0]) {
                case 0x01:
                    link.reply(0x01, blockSize & 0xFF, blockSize >> 8);
                    break;
                case 0x02:
                    int size = (int) BluetoothTransferDefinitions.BUILD_UINT32(value[4], value[3], value[2], value[1]);
                    if (size > memorySize) {
                        link.reply(0x02, 0x01);
                    } else {
                        memory = new byte[size];
                        received = 0;
                        link.reply(0x02, 0x00);
                    }
                    break;
                case 0x03:
                    link.replyBlockRequest(0);
                    break;
                case 0x19:
                    byte[] bytes = new byte[6];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = value[6 - i];
                    }
                    newAddress = BluetoothTransferDefinitions.byteToHexString(bytes);
                    link.reply(0x19, 0x00);
                    break;
                case 0x20:
                    // reboots: stands under the kept address and drops the link
                    if (newAddress != null) {
                        tags.remove(address);
                        address = newAddress;
                        tags.put(address, this);
                    }
                    link.disconnect();
                    break;
                default:
                    break;
            }
        }
    }
}
