/*
 * Converts a 296x128 bitmap into a 1-bit frame. The bitmap is rotated -90 degrees to 128 wide by
 * 296 tall. Each pixel's weighted luminance is thresholded against Utils.doThreshold, and the bits
 * are packed eight pixels per byte, most significant bit first, row by row. The input and rotated
 * bitmaps are both recycled after use, so the caller's bitmap is invalid on return.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd296x128BW implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(final Bitmap bitmap) throws BitmapResolutionException {

        if(bitmap.getWidth() == 296 && bitmap.getHeight() == 128) {
            byte[] byteArray;
            Matrix matrix = new Matrix();
            matrix.setRotate(-90f);
            //create rotated bitmap
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            final int width = rotatedBitmap.getWidth();
            final int height = rotatedBitmap.getHeight();
            int[] resultPixel = new int[width * height];
            rotatedBitmap.getPixels(resultPixel, 0 , width, 0, 0, width, height);
            // 128 * 296 / 8 = 4736 bytes, with 16 whole bytes per row because 128 is a multiple of
            // 8.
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

                    // The weights sum to 128, so the shift by 7 gives a 0 to 255 weighted average;
                    // mid grey (128,128,128) gives 128.
                    Y0 = (Color.red(color) * 38 + Color.green(color) * 75 + Color.blue(color) * 15) >> 7;
                    Y0 = ((Y0) > (thres)) ? 0x80 : 0x00;
                    baseOffset = idx;
                    // A pixel above the threshold sets a 1 bit; mask counts 0 to 7 from the high
                    // bit down, then idx moves to the next byte.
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
        throw new BitmapResolutionException("Bitmap wrong resolution (296, 128):("+ bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
    }

}
