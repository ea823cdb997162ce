/*
 * Turns a Bitmap into the byte array for a given display model by looking up the model code in a
 * static table of converters and handing the bitmap to the converter found. The table is filled
 * once in the static initializer and keyed by DeviceType values, and several codes share the same
 * converter class. toByteArray masks the caller's code to its low 16 bits before the lookup, so
 * the upper bits play no part in choosing a converter.
 */
package com.prileren.BluetoothleTransfer;

import android.graphics.Bitmap;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd212x104BW;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd212x104BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd250x122BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd296x128BW;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd296x128BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd400x300BW;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd400x300BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd640x384BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd800x480BW;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd800x480BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd960x640BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.TFTLcd196x96BW;
import com.prileren.BluetoothleTransfer.graphics.impls.TFTLcd250X132BW;
import com.prileren.BluetoothleTransfer.graphics.impls.TFTLcd400x300BW;
import com.prileren.BluetoothleTransfer.graphics.impls.TFTLcd400x300BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.TFTLcd640x360BW;

import java.util.HashMap;
import java.util.Map;

public class BitmapCovertToBytesAdapter {
    /**
     * Shared by every caller and written only by the static block below, so runtime lookups read a
     * fixed map; each entry holds its own converter instance.
     */
    private static Map<Integer, BitmapCovertToBytes> delegates = new HashMap<>();

    static {
        delegates.put(DeviceType.EPA_LCD_212x104_BW.getValue(), new EpaLcd212x104BW());
        delegates.put(DeviceType.EPA_LCD_212x104_BWR.getValue(), new EpaLcd212x104BWR());
        delegates.put(DeviceType.EPA_LCD_296x128_BW.getValue(), new EpaLcd296x128BW());
        // Two device codes can map to one converter class: both 296x128 BW codes get separate
        // EpaLcd296x128BW instances, as do the two 296x128 BWR codes below.
        delegates.put(DeviceType.EPA_LCD_296x128_BW_1.getValue(), new EpaLcd296x128BW());
        delegates.put(DeviceType.EPA_LCD_296x128_BWR.getValue(), new EpaLcd296x128BWR());
        delegates.put(DeviceType.EPA_LCD_296x128_1_BWR.getValue(), new EpaLcd296x128BWR());
        delegates.put(DeviceType.EPA_LCD_400x300_BW.getValue(), new EpaLcd400x300BW());
        delegates.put(DeviceType.EPA_LCD_400x300_BWR.getValue(), new EpaLcd400x300BWR());
        delegates.put(DeviceType.TFT_LCD_400x300_BW.getValue(), new TFTLcd400x300BW());
        delegates.put(DeviceType.TFT_LCD_400x300_BWR.getValue(), new TFTLcd400x300BWR());
        delegates.put(DeviceType.EPA_LCD_640x384_BW.getValue(), new EpaLcd640x384BWR());
        delegates.put(DeviceType.EPA_LCD_640x384_BWR.getValue(), new EpaLcd640x384BWR());
        delegates.put(DeviceType.EPA_LCD_640x384_BWR_ZP.getValue(), new EpaLcd640x384BWR());
        delegates.put(DeviceType.EPA_LCD_960x640_BWR.getValue(), new EpaLcd960x640BWR());
        delegates.put(DeviceType.EPA_LCD_250x132_BWR.getValue(), new TFTLcd250X132BW());
        delegates.put(DeviceType.TFT_LCD_196x96_BWR.getValue(), new TFTLcd196x96BW());
        delegates.put(DeviceType.TFT_LCD_640x360_BW.getValue(), new TFTLcd640x360BW());
        delegates.put(DeviceType.EPA_LCD_250x122_BWR.getValue(), new EpaLcd250x122BWR());
        delegates.put(DeviceType.EPA_LCD_800x480_BW.getValue(), new EpaLcd800x480BW());
        delegates.put(DeviceType.EPA_LCD_800x480_BWR.getValue(), new EpaLcd800x480BWR());
        delegates.put(DeviceType.EPA_LCD_800x480_BWR_ZP.getValue(), new EpaLcd800x480BWR());
    }

    /**
     * 转换成字节数组
     *
     * @param bitmap 位图
     * @return 字节数组
     */
    public static byte[] toByteArray(int type, Bitmap bitmap) throws BitmapResolutionException {
        // Keeps only the low 16 bits of type, so 0x00010005 and 0x0005 select the same converter.
        // A code with no entry makes get return null, and the call then throws
        // NullPointerException; BitmapResolutionException is passed up from the converter itself.
        return delegates.get(type & 0xFFFF).toByteArray(bitmap);
    }
}
