/*
 * Converts a 960x640 bitmap, without rotation or flipping, into a brightness plane followed by a
 * red plane. Each plane holds one bit per pixel, packed most significant bit first, 76800 bytes
 * each. Luminance and the red channel are compared with a single threshold from Utils.doThreshold,
 * and a pixel counted as bright is cleared from the red plane. The input bitmap is recycled before
 * the 153600-byte result is returned.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd960x640BWR implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (bitmap.getWidth() != 960 || bitmap.getHeight() != 640) {
            throw new BitmapResolutionException("Bitmap wrong resolution (960, 640):" +
                    "(" + bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] resultPixel = new int[width * height];
        bitmap.getPixels(resultPixel, 0, width, 0, 0, width, height);
        // 960 is a multiple of 8, so each row fills exactly 120 bytes and no padding is needed.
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
                // Red is kept only for pixels whose red channel passes the threshold while their
                // overall luminance does not; for example, a saturated red pixel with luminance 75
                // against a threshold of 128.
                if (pixelChroma == 128 && tmp == 128) {
                    pixelChroma = 0;
                }
                white[setOffset] |= (tmp >> mask);
                red[setOffset] |= (pixelChroma >> mask);
                mask++;
                getOffset++;
                if (mask > 7) {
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
