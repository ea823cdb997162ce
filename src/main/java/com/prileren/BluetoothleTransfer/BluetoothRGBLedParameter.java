/*
 * Holds an RGB LED command's mode, flash time and colour as raw bytes, and converts it to and from
 * a fixed five-byte array in field order.
 */
package com.prileren.BluetoothleTransfer;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BluetoothRGBLedParameter
        implements
        Serializable {
    /**
     * 开关模式，关闭 BluetoothRGBLedParameter.RGBLedMode.OFF 1=开启,2=闪烁
     */
    byte mode;

    /**
     * 闪烁时间
     */
    byte flashTime;

    /**
     * 红色 0~255
     */
    byte red;

    /**
     * 绿色 0~255
     */
    byte green;

    /**
     * 蓝色 0~255
     */
    byte blue;

    /**
     * ByteArrayOutputStream.write keeps the low 8 bits, so a colour of 200 stored as byte -56 is
     * written as 0xC8.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(mode);
        bos.write(flashTime);
        bos.write(red);
        bos.write(green);
        bos.write(blue);
        return bos.toByteArray();
    }

    public static BluetoothRGBLedParameter fromByteArray(byte[] data) {
        // Any length other than five bytes yields null rather than an exception; a null array
        // throws NullPointerException here.
        if (data.length != BluetoothRGBLedParameter.size()) {
            return null;
        }
        return BluetoothRGBLedParameter.builder()
                .mode(data[0])
                .flashTime(data[1])
                .red(data[2])
                .green(data[3])
                .blue(data[4])
                .build();
    }

    public static int size() {
        // Measures a default instance instead of hard-coding 5, so the length check in
        // fromByteArray stays equal to what toByteArray writes.
        BluetoothRGBLedParameter data = BluetoothRGBLedParameter.builder().build();
        return data.toByteArray().length;
    }

    /**
     * Byte codes for the mode field; because the field is a raw byte, callers store getValue()
     * rather than the enum.
     */
    public enum RGBLedMode {
        OFF((byte) (0x00)),
        ON((byte) (0x01)),
        FLASH((byte) (0x02));

        private byte value;

        RGBLedMode(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }
}
