/*
 * Converts a 212x104 bitmap into two 1-bit planes for a black/white/red panel, after rotating it
 * -90 degrees to 104 by 212. Plane 0 holds the luminance threshold bits, exactly as the
 * black/white converter does. Plane 1 holds red bits, set where the red channel clears the
 * threshold but the luminance does not. The planes are returned back to back, plane 0 first, 2756
 * bytes each, for 5512 bytes in all. The input and rotated bitmaps are both recycled.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd212x104BWR implements BitmapCovertToBytes {
    @Override
    public byte[] toByteArray(final Bitmap bitmap) throws BitmapResolutionException {

        if(bitmap.getWidth() == 212 && bitmap.getHeight() == 104) {
            byte[] bytes = null;
            byte[][] byteArray;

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
            final int total_byte = width * height / 8;
            byteArray = new byte[2][total_byte];
            int bytes_per_ui16 = 2;
            bytes = new byte[total_byte * bytes_per_ui16];

            int Y0, Y0_R;
            int baseOffset;
            int thres = Utils.doThreshold(resultPixel, width, height, null);
            int mask = 0, idx = 0;
            baseOffset = 0;

            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int color = resultPixel[(row * width) + col];

                    Y0 = (Color.red(color) * 38 + Color.green(color) * 75 + Color.blue(color) * 15) >> 7;
                    Y0 = ((Y0) > (thres)) ? 0x80 : 0x00;
                    // The red channel alone is compared with the same threshold. Example with
                    // thres 128: pure red (255,0,0) has luminance 255 * 38 >> 7 = 75, so Y0 is 0
                    // and the red bit is 1.
                    Y0_R = (Color.red(color)) > thres ? 0x80 : 0x00;
                    // A light pixel with high red, such as white, would otherwise set both bits;
                    // clearing red keeps it in the light plane only.
                    if (Y0_R == 0x80 && Y0 == 0x80) {
                        Y0_R = 0x00;
                    }

                    baseOffset = idx;
                    byteArray[0][baseOffset] |= Y0 >> mask;

                    byteArray[1][baseOffset] |= Y0_R >> mask;

                    mask++;
                    if (mask > 7) {
                        mask = 0;
                        idx++;
                    }

                }
            }
            // Output layout is all of plane 0 and then all of plane 1, with the same pixel order
            // in each.
            System.arraycopy(byteArray[0], 0, bytes, 0, byteArray[0].length);
            System.arraycopy(byteArray[1], 0, bytes, byteArray[0].length, byteArray[1].length);

            bitmap.recycle();
            rotatedBitmap.recycle();
            return bytes;

        }

        throw new BitmapResolutionException("Bitmap wrong resolution (212, 104):("+ bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
    }

}
