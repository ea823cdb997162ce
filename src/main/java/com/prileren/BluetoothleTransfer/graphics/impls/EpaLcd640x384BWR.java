/*
 * Converts a 640x384 bitmap into one stream of two bits per pixel, four pixels per byte, with the
 * leftmost pixel in the top two bits. Each pixel's weighted luminance and red channel are compared
 * with a threshold from Utils.doThreshold. The code is 10 when the red channel passes but
 * luminance does not, 01 when luminance passes, and 00 otherwise. Rows are walked top to bottom
 * without flipping, and the input bitmap is recycled before returning.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd640x384BWR implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (bitmap.getWidth() != 640 || bitmap.getHeight() != 384) {
            throw new BitmapResolutionException("Bitmap wrong resolution (640, 384):" +
                    "(" + bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] resultPixel = new int[width * height];
        bitmap.getPixels(resultPixel, 0, width, 0, 0, width, height);
        // At two bits per pixel, 640*384/4 = 61440 bytes.
        int total_byte = width * height / 4;
        byte[] image = new byte[total_byte];
        int getOffset = 0, setOffset = 0;
        int x0, X0_temp, x1, X1_temp, x2, X2_temp, x3, X3_temp;
        int threshold = Utils.doThreshold(resultPixel, width, height, null);
        for (int y = 0; y < height; y++) {
            // The body advances x four times, once per pixel, so this loop relies on the width
            // being a multiple of 4, as 640 is.
            for (int x = 0; x < width; ) {
                // Same luminance weighting as the other converters: 38+75+15 = 128, so >>7 yields
                // a value in 0..255.
                x0 = (Color.red(resultPixel[getOffset]) * 38 + Color.green(resultPixel[getOffset]) * 75 + Color.blue(resultPixel[getOffset]) * 15) >> 7;
                x0 = x0 > threshold ? 128 : 0;
                X0_temp = (Color.red(resultPixel[getOffset]));
                X0_temp = X0_temp > threshold ? 128 : 0;
                getOffset++;
                x++;
                x1 = (Color.red(resultPixel[getOffset]) * 38 + Color.green(resultPixel[getOffset]) * 75 + Color.blue(resultPixel[getOffset]) * 15) >> 7;
                x1 = x1 > threshold ? 128 : 0;
                X1_temp = (Color.red(resultPixel[getOffset]));
                X1_temp = X1_temp > threshold ? 128 : 0;
                getOffset++;
                x++;
                x2 = (Color.red(resultPixel[getOffset]) * 38 + Color.green(resultPixel[getOffset]) * 75 + Color.blue(resultPixel[getOffset]) * 15) >> 7;
                x2 = x2 > threshold ? 128 : 0;
                X2_temp = (Color.red(resultPixel[getOffset]));
                X2_temp = X2_temp > threshold ? 128 : 0;
                getOffset++;
                x++;
                x3 = (Color.red(resultPixel[getOffset]) * 38 + Color.green(resultPixel[getOffset]) * 75 + Color.blue(resultPixel[getOffset]) * 15) >> 7;
                x3 = x3 > threshold ? 128 : 0;
                X3_temp = (Color.red(resultPixel[getOffset]));
                X3_temp = X3_temp > threshold ? 128 : 0;
                getOffset++;
                x++;
                // The first pixel uses plain assignment instead of |=, which sets the byte from
                // scratch; the later three OR their pairs in. For example, white, red, black,
                // white gives 01 10 00 01 = 0x61.
                if (X0_temp == 128 && x0 == 0)
                    image[setOffset] = (byte) (128 & 0xFF);
                else
                    image[setOffset] = (byte) ((x0 == 128 ? 64 : 0) & 0xFF);
                if (X1_temp == 128 && x1 == 0)
                    image[setOffset] |= (32 & 0xFF);
                else
                    image[setOffset] |= (byte) ((x1 == 128 ? 16 : 0) & 0xFF);

                if (X2_temp == 128 && x2 == 0)
                    image[setOffset] |= (8 & 0xFF);
                else
                    image[setOffset] |= (byte) ((x2 == 128 ? 4 : 0) & 0xFF);

                if (X3_temp == 128 && x3 == 0)
                    image[setOffset] |= (2 & 0xFF);
                else
                    image[setOffset] |= (byte) ((x3 == 128 ? 1 : 0) & 0xFF);

                setOffset++;

            }
        }
        bitmap.recycle();
        return image;
    }
}
