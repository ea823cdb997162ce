/*
 * Converts a 296x128 bitmap into two 1-bit planes for a black/white/red panel, after rotating it
 * -90 degrees to 128 by 296. Plane 0 takes each pixel's weighted luminance against the threshold
 * from Utils.doThreshold. Plane 1 marks pixels whose red channel clears the threshold while the
 * luminance does not. Each plane is 4736 bytes, and they are concatenated with plane 0 first into
 * 9472 bytes. The input and rotated bitmaps are recycled.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd296x128BWR implements BitmapCovertToBytes {
    @Override
    public byte[] toByteArray(final Bitmap bitmap) throws BitmapResolutionException {
        if(bitmap.getWidth() == 296 && bitmap.getHeight() == 128) {
            byte[] bytes = null;
            byte[][] byteArray = null;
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
                    // The red channel is compared with the same threshold as the luminance.
                    // Example with thres 100: (200,40,40) has luminance (7600 + 3000 + 600) >> 7 =
                    // 87, so Y0 is 0 and the red bit is 1.
                    Y0_R = (Color.red(color)) > thres ? 0x80 : 0x00;
                    // Pixels that are light overall, such as white, stay out of the red plane so
                    // that they do not show as red.
                    if (Y0_R == 0x80 && Y0 == 0x80) {
                        Y0_R = 0x00;
                    }

                    baseOffset = idx;
                    byteArray[0][baseOffset] |= Y0 >> mask;

                    // Uses the same idx and mask as plane 0, so bit positions match pixel for
                    // pixel across both planes.
                    byteArray[1][baseOffset] |= Y0_R >> mask;

                    mask++;
                    if (mask > 7) {
                        mask = 0;
                        idx++;
                    }

                }
            }
            // Layout is plane 0 bytes then plane 1 bytes; a receiver can split the result at its
            // midpoint.
            System.arraycopy(byteArray[0], 0, bytes, 0, byteArray[0].length);
            System.arraycopy(byteArray[1], 0, bytes, byteArray[0].length, byteArray[1].length);

            bitmap.recycle();
            rotatedBitmap.recycle();
            return bytes;
        }
        throw new BitmapResolutionException("Bitmap wrong resolution (296, 128):("+ bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
    }

}
