/*
 * Shared constants and helpers for the BLE transfer protocol: GATT UUIDs, control command codes,
 * the status values reported through BluetoothTransferClientProgressCallback, big-endian packing
 * of 16- and 32-bit unsigned values to and from bytes, and hex formatting of byte arrays.
 */
package com.prileren.BluetoothleTransfer;

import java.util.Formatter;

public class BluetoothTransferDefinitions {
    /**
     * Each UUID is a 16-bit value (FDF0, FDF1, FDF2) placed into the Bluetooth base UUID.
     */
    public static final String BLE_TRANSFER_SERVICE =               "0000fdf0-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TRANSFER_CONTROL_CHAR =          "0000fdf1-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TRANSFER_WRITE_CHAR =            "0000fdf2-0000-1000-8000-00805f9b34fb";

    /**
     * Assembles four bytes, most significant first, into an unsigned 32-bit value held in a long.
     * Masking each byte stops sign extension, so 0x80, 0x01, 0xFF, 0x02 gives 0x8001FF02
     * (2147614466), never a negative number.
     */
    public static long BUILD_UINT32(byte HH, byte HL, byte LH, byte LL) {
        return (((long) (HH & 0xFF) << 24) & 0xFF000000) | (((long) HL << 16) & 0x00FF0000) | (((long) LH << 8) & 0x0000FF00) | ((long) LL & 0xFF);
    }

    /**
     * Inverse of BUILD_UINT32: index 0 is the least significant byte and 3 the most, so 0x8001FF02
     * with index 3 gives 0x80 (byte -128); any other index returns 0.
     */
    public static byte GET_BYTE_FROM_UINT32(long value, int whichByte) {
        switch (whichByte) {
            case 0:
                return (byte) (value & 0xFF);
            case 1:
                return (byte) ((value >> 8) & 0xFF);
            case 2:
                return (byte) ((value >> 16) & 0xFF);
            case 3:
                return (byte) ((value >> 24) & 0xFF);
            default:
                return 0;
        }
    }

    public static int BUILD_UINT16(byte high_byte, byte low_byte) {
        // The & 0xFF00 removes the sign bits that high_byte picks up when widened to int, so
        // (byte)0xFF, (byte)0x10 gives 0xFF10 (65296), always within 0..65535.
        return ((high_byte << 8) & 0xFF00) | (low_byte & 0xFF);
    }

    /**
     * Command codes are kept as single bytes so they can go straight into a payload array.
     */
    public final static byte CONTROL_POINT_CMD_GET_BLOCK_SIZE =                         (byte) (0x01);
    public final static byte CONTROL_POINT_CMD_ENABLE_UPDATE_SCREEN =                   (byte) (0x02);
    public final static byte CONTROL_POINT_CMD_START_PROCESS =                          (byte) (0x03);
    public final static byte CONTROL_POINT_CMD_IMAGE_BLOCK_WRITE_CHAR_RESPONSE =        (byte) (0x05);
    public final static byte CONTROL_POINT_CMD_CTRL_RGB_LED =                           (byte) (0x30);
    public final static byte CONTROL_POINT_CMD_SET_NEW_ADDRESS =                        (byte) (0x19);
    public final static byte CONTROL_POINT_CMD_REBOOT_TARGET =                          (byte) (0x20);

    public enum StatusEnumeration {
        ClientDeviceConnectTimeout,
        ClientDeviceConnecting,
        ClientDeviceDiscovering,
        ClientDeviceDiscoverTimeout,
        ClientDeviceMTUSet,
        ClientDeviceGotMTU,
        ClientInitializing,
        ClientServiceFounded,
        ClientServiceMissingOnPeripheral,
        ClientDeviceReady,
        ClientReady,
        ClientBlockSizeRequestSent,
        ClientGotBlockSizeResponse,
        ClientEnableUpdateScreenSent,
        ClientGotEnableUpdateScreenResponse,
        ClientSetNewAddressRequest,
        ClientGotSetNewAddressResponseFail,
        ClientGotSetNewAddressResponse,
        ClientSetNewAddressOK,
        ClientGotEnableUpdateScreenResponseFail,
        ClientProcessStartCommandSent,
        ClientProcessStartCommandSentFail,
        ClientImageTransfer,
        ClientImageTransferFailed,
        ClientImageTransferOK,
        ClientCompleteFeedbackOK,
        ClientSendCtrlRgbLedCmd,
        ClientSendCtrlRgbLedCmdOK,
        ClientSendCtrlRgbLedCmdFail,

        ClientCompleteDeviceDisconnecting,
        ClientCompleteDeviceDisconnectedPositive,
        ClientCompleteDeviceDisconnectedDuringProgramming,
        ClientProgrammingAbortedByUser
    }

    /**
     * Renders bytes as uppercase two-digit hex separated by colons, so {0x01, (byte)0xAB} becomes
     * 01:AB, because Formatter treats negative bytes as unsigned for %X. Null gives NULL and an
     * empty array gives an empty string; the builder is sized for three characters per byte.
     */
    public static String byteToHexString(byte[] bytes) {
        if (bytes == null) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        Formatter formatter = new Formatter(sb);
        for (int i = 0; i < bytes.length; i++) {
            if (i < bytes.length - 1) {
                formatter.format("%02X:", bytes[i]);
            } else {
                formatter.format("%02X", bytes[i]);
            }
        }

        // Closing the Formatter does not clear the StringBuilder, so its contents can still be
        // returned.
        formatter.close();

        return sb.toString();
    }

}
