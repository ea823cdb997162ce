/*
 * Converts a 400x300 bitmap into two one-bit-per-pixel planes, a brightness plane followed by a
 * red plane. Each pixel's weighted luminance and its red channel are compared with one threshold
 * from Utils.doThreshold for the whole image. The results are packed eight pixels per byte, most
 * significant bit first. The input bitmap is recycled, so callers must not use it after the call.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd400x300BWR implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (bitmap.getWidth() != 400 || bitmap.getHeight() != 300) {
            throw new BitmapResolutionException("Bitmap wrong resolution (400, 300):" +
                    "(" + bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] resultPixel = new int[width * height];
        bitmap.getPixels(resultPixel, 0, width, 0, 0, width, height);
        // Each plane is 400*300/8 = 15000 bytes, and 400 is a multiple of 8, so every row starts
        // on a byte boundary.
        int total_byte = width * height / 8;
        byte[] red = new byte[total_byte];
        byte[] white = new byte[total_byte];
        int getOffset = 0, setOffset = 0;
        int lum, pixelChroma;
        int mask = 0;
        int threshold = Utils.doThreshold(resultPixel, width, height, null);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The weights 38+75+15 sum to 128, so shifting right by 7 gives a weighted average
                // in 0..255; pure red (255,0,0) gives 9690>>7 = 75, and white gives 255.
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
                // A pixel bright enough to count as white is never also marked red, so at most one
                // of the two planes has its bit set.
                if (pixelChroma == 128 && tmp == 128) {
                    pixelChroma = 0;
                }
                // 128 >> mask puts the first pixel of each group of eight in bit 7 and the eighth
                // in bit 0.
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
