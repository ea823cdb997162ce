/*
 * Converts a 400x300 bitmap into a 1-bit frame without rotating it. Each pixel's weighted
 * luminance is compared with a threshold from Utils.doThreshold, and the bits are packed eight per
 * byte, most significant bit first, row by row. The input bitmap is recycled before the method
 * returns.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd400x300BW implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(final Bitmap bitmap) throws BitmapResolutionException {
        if(bitmap.getWidth() == 400 && bitmap.getHeight() == 300) {
            byte[] byteArray;
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            int[] resultPixel = new int[width * height];
            bitmap.getPixels(resultPixel, 0, width, 0, 0, width, height);
            // 400 * 300 / 8 = 15000 bytes, or 50 bytes per row since 400 is a multiple of 8.
            final int total_byte = width * height / 8;
            byteArray = new byte[total_byte];

            int Y0;
            int baseOffset;
            int thres = Utils.doThreshold(resultPixel, width, height, null);
            int mask = 0, idx = 0;
            baseOffset = 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int color = resultPixel[(row * width) + col];

                    // The weights sum to 128, so the shift by 7 yields 0 to 255; a pixel above the
                    // threshold becomes 0x80, which is a 1 bit.
                    Y0 = (Color.red(color) * 38 + Color.green(color) * 75 + Color.blue(color) * 15) >> 7;
                    Y0 = ((Y0) > (thres)) ? 0x80 : 0x00;
                    baseOffset = idx;
                    // mask 0 writes bit 0x80 and mask 7 writes 0x01, after which idx advances one
                    // byte.
                    byteArray[baseOffset] |= Y0 >> mask;
                    mask++;
                    if (mask > 7) {
                        mask = 0;
                        idx++;
                    }
                }
            }
            bitmap.recycle();
            return byteArray;
        }
        throw new BitmapResolutionException("Bitmap wrong resolution (400, 300):("+ bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
    }
}
