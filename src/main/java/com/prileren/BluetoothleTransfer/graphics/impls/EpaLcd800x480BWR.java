/*
 * Flips an 800x480 bitmap vertically, then converts it into two one-bit-per-pixel planes of 48000
 * bytes each: a brightness plane followed by a red plane. The weighted luminance and the red
 * channel are each compared with the Utils.doThreshold result. A pixel whose luminance passes is
 * kept out of the red plane. Each byte of the brightness plane is inverted once filled, so there a
 * set bit means not bright; the red plane is stored as is.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd800x480BWR implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (bitmap.getWidth() != 800 || bitmap.getHeight() != 480) {
            throw new BitmapResolutionException("Bitmap wrong resolution (800, 480):" +
                    "(" + bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
        }
        Matrix m = new Matrix();
        m.postScale(1, -1);
        // Flipping the rows makes the bottom line of the input the first 100 bytes (800/8) of each
        // plane.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] resultPixel = new int[width * height];
        bitmap.getPixels(resultPixel, 0, width, 0, 0, width, height);
        int total_byte = width * height / 8;
        byte[] red = new byte[total_byte];
        byte[] white = new byte[total_byte];
        int getOffset = 0, setOffset = 0;
        int lum, pixelChroma;
        int mask = 0;
        int threshold = Utils.doThreshold(resultPixel, width, height, null);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                lum = (Color.red(resultPixel[getOffset]) * 38 + Color.green(resultPixel[getOffset]) * 75 + Color.blue(resultPixel[getOffset]) * 15) >> 7;
                int tmp;
                if (lum > threshold) {
                    tmp = 128;
                } else {
                    tmp = 0;
                }
                pixelChroma = Color.red(resultPixel[getOffset]);
                if (pixelChroma > threshold) {
                    pixelChroma = 128;
                } else {
                    pixelChroma = 0;
                }
                if (pixelChroma == 128 && tmp == 128) {
                    pixelChroma = 0;
                }
                white[setOffset] |= (tmp >> mask);
                red[setOffset] |= (pixelChroma >> mask);
                mask++;
                getOffset++;
                if (mask > 7) {
                    // Only the white plane is inverted. A red pixel therefore shows as a set red
                    // bit plus a set inverted-white bit, and eight white pixels store 0x00 in the
                    // white plane.
                    white[setOffset] = (byte) (~white[setOffset]);
                    mask = 0;
                    setOffset++;
                }
            }
        }
        byte[] result = new byte[total_byte * 2];
        System.arraycopy(white, 0, result, 0, white.length);
        System.arraycopy(red, 0, result, white.length, red.length);
        bitmap.recycle();
        return result;
    }
}
