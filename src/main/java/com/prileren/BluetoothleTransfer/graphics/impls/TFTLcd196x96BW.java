/*
 * Turns a 196x96 bitmap by 180 degrees and packs it into rows of 30 bytes, one bit per pixel. A
 * bit is set when the pixel's luminance exceeds the Utils.doThreshold result. Each row holds 25
 * bytes of pixel data followed by 5 zero bytes. Both the input and the rotated copy are recycled.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class TFTLcd196x96BW implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(Bitmap src) throws BitmapResolutionException {
        if (src.getWidth() != 196 || src.getHeight() != 96) {
            throw new BitmapResolutionException("Bitmap wrong resolution (196, 96):" +
                    "(" + src.getWidth() + ", " + src.getHeight() + ")");
        }
        Matrix m = new Matrix();
        m.setRotate(-180);
        Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] resultPixel = new int[width * height];
        bitmap.getPixels(resultPixel, 0, width, 0, 0, width, height);
        // (196+7)/8 = 25 data bytes per row, plus 5 padding bytes, times 96 rows = 2880 bytes.
        int total_byte = (((width + 7) / 8) + 5) * height;
        byte[] result = new byte[total_byte];
        int getOffset = 0, setOffset = 0;
        int lum;
        int mask = 0;
        int threshold = Utils.doThreshold(resultPixel, width, height, null);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                lum = (Color.red(resultPixel[getOffset]) * 38 + Color.green(resultPixel[getOffset]) * 75 + Color.blue(resultPixel[getOffset]) * 15) >> 7;
                int tmp = 0;
                if (lum > threshold) {
                    tmp = 128;
                }
                result[setOffset] |= (tmp >> mask);
                mask++;
                getOffset++;
                if (mask == 8) {
                    mask = 0;
                    setOffset++;
                }
            }
            mask = 0;
            // After 196 pixels, setOffset has advanced 24 times and 4 pixels sit in byte 24.
            // Adding 6 steps past that partial byte and the 5 padding bytes to the next row, 30
            // bytes later. This arithmetic depends on the width not being a multiple of 8.
            setOffset += 6;
        }
        src.recycle();
        bitmap.recycle();
        return result;
    }
}
