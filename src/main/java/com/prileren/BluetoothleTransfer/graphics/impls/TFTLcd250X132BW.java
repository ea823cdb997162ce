/*
 * Rotates a 250x132 bitmap by -90 degrees and mirrors it horizontally, giving an image 132 wide
 * and 250 tall, then packs it two rows at a time. Each output byte covers four columns of a row
 * pair. Column k of the upper row lands in bit 7-2k, and the same column of the lower row in bit
 * 6-2k. A bit is set when luminance exceeds the Utils.doThreshold result. Both bitmaps are
 * recycled before returning.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class TFTLcd250X132BW implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(Bitmap src) throws BitmapResolutionException {
        if (src.getWidth() != 250 || src.getHeight() != 132) {
            throw new BitmapResolutionException("Bitmap wrong resolution (250, 132):" +
                    "(" + src.getWidth() + ", " + src.getHeight() + ")");
        }
        Matrix m = new Matrix();
        m.setRotate(-90);
        m.postScale(-1, 1);
        Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] resultPixel = new int[width * height];
        bitmap.getPixels(resultPixel, 0, width, 0, 0, width, height);
        // 132*250/8 = 4125 bytes: 125 row pairs of 33 bytes each.
        int total_byte = width * height / 8;
        byte[] result = new byte[total_byte];
        int getOffset = 0, setOffset = 0;
        int lum1, lum2, TYPE_Count = 0;
        int lowerShiftRight = 0, msbPixel = 0, upperShiftRight = 0;
        int threshold = Utils.doThreshold(resultPixel, width, height, null);
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x++) {
                lum1 = (Color.red(resultPixel[getOffset]) * 38 + Color.green(resultPixel[getOffset]) * 75 + Color.blue(resultPixel[getOffset]) * 15) >> 7;
                int tmp1;
                if (lum1 > threshold) {
                    tmp1 = 128;
                } else {
                    tmp1 = 0;
                }
                // Steps down one row to the lower pixel of the pair; the next two adjustments
                // return to the upper row, one column to the right.
                getOffset += width;
                lum2 = (Color.red(resultPixel[getOffset]) * 38 + Color.green(resultPixel[getOffset]) * 75 + Color.blue(resultPixel[getOffset]) * 15) >> 7;
                int tmp2;
                if (lum2 > threshold) {
                    tmp2 = 128;
                } else {
                    tmp2 = 0;
                }
                getOffset -= width;
                getOffset++;
                upperShiftRight = 2 * TYPE_Count;
                lowerShiftRight = upperShiftRight + 1;
                msbPixel |= (tmp1 >> upperShiftRight);
                msbPixel |= (tmp2 >> lowerShiftRight);
                TYPE_Count++;
                // 132 is a multiple of 4, so a byte never spans two row pairs. For example, bright
                // upper pixels and dark lower pixels across four columns set bits 7, 5, 3 and 1,
                // giving 0xAA.
                if (TYPE_Count == 4) {
                    result[setOffset++] = (byte) (msbPixel & 0xff);
                    TYPE_Count = 0;
                    msbPixel = 0;
                }
            }
            // skip the second row of the pair, already read above
            getOffset += width;
        }
        src.recycle();
        bitmap.recycle();
        return result;
    }
}
