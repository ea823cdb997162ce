/*
 * Converts a 212x104 bitmap into a 1-bit frame. The bitmap is rotated -90 degrees to 104 wide by
 * 212 tall. Each pixel's weighted luminance is compared with a threshold from Utils.doThreshold,
 * and the results are packed eight pixels per byte, most significant bit first, row by row. Both
 * the input and the rotated bitmap are recycled, so the caller must not use its bitmap afterwards.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd212x104BW implements BitmapCovertToBytes {



    @Override
    public byte[] toByteArray(final Bitmap bitmap) throws BitmapResolutionException {
        if(bitmap.getWidth() == 212 && bitmap.getHeight() == 104) {
            byte[] byteArray;
            Matrix matrix = new Matrix();
            matrix.setRotate(-90f);
            //create rotated bitmap
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            final int width = rotatedBitmap.getWidth();
            final int height = rotatedBitmap.getHeight();
            int[] resultPixel = new int[width * height];
            rotatedBitmap.getPixels(resultPixel, 0 , width, 0, 0, width, height);
            // 104 * 212 / 8 = 2756 bytes. Because 104 is a multiple of 8, each row fills exactly
            // 13 bytes and no bits straddle rows.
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

                    // The weights 38 + 75 + 15 sum to 128, so the shift by 7 gives a 0 to 255
                    // weighted average. Example: white (255,255,255) gives 255 * 128 >> 7 = 255.
                    Y0 = (Color.red(color) * 38 + Color.green(color) * 75 + Color.blue(color) * 15) >> 7;
                    Y0 = ((Y0) > (thres)) ? 0x80 : 0x00;
                    baseOffset = idx;
                    // A pixel lighter than the threshold sets a 1 bit; mask 0 places it at 0x80
                    // and mask 7 places it at 0x01.
                    byteArray[baseOffset] |= Y0 >> mask;
                    mask++;
                    if (mask > 7) {
                        mask = 0;
                        idx++;
                    }
                }
            }
            bitmap.recycle();
            rotatedBitmap.recycle();
            return byteArray;
        }
        throw new BitmapResolutionException("Bitmap wrong resolution (212, 104):("+ bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
    }
}
