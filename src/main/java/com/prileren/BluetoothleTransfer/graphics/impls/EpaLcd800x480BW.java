/*
 * Flips an 800x480 bitmap vertically and encodes it at one bit per pixel, so the bottom row of the
 * input is encoded first. Pixels are packed eight per byte, most significant bit first. Each
 * finished byte is inverted, so a set bit marks a pixel whose luminance is not above the
 * Utils.doThreshold threshold.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

/**
 * RED pixels are ignored
 */
public class EpaLcd800x480BW implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (bitmap.getWidth() != 800 || bitmap.getHeight() != 480) {
            throw new BitmapResolutionException("Bitmap wrong resolution (800, 480):" +
                    "(" + bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
        }
        Matrix m = new Matrix();
        m.postScale(1, -1);
        // The filtered, flipped copy replaces the local reference, so the recycle at the end
        // applies to this copy.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] resultPixel = new int[width * height];
        bitmap.getPixels(resultPixel, 0, width, 0, 0, width, height);
        int total_byte = width * height / 8;
        byte[] result = new byte[total_byte];
        int getOffset = 0, setOffset = 0;
        int lum;
        int mask = 0;
        int threshold = Utils.doThreshold(resultPixel, width, height, null);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                lum = (Color.red(resultPixel[getOffset]) * 38 + Color.green(resultPixel[getOffset]) * 75 + Color.blue(resultPixel[getOffset]) * 15) >> 7;
                int tmp = 0;
                if (lum > threshold) {
                    tmp = 128;
                }
                result[setOffset] |= (tmp >> mask);
                mask++;
                getOffset++;
                if (mask > 7) {
                    // Inversion happens only once a byte holds all eight pixels, and because 800
                    // is a multiple of 8 every byte is completed. For example, eight bright pixels
                    // pack to 0xFF and are stored as 0x00.
                    result[setOffset] = (byte) (~result[setOffset]);
                    mask = 0;
                    setOffset++;
                }
            }
        }
        bitmap.recycle();
        return result;
    }
}
