/*
 * Rotates a 400x300 bitmap by 90 degrees and mirrors it horizontally, giving 300 columns by 400
 * rows, then encodes it two rows at a time. Each pixel gets a luminance bit and a red bit from
 * comparisons with the Utils.doThreshold result. getPixelByte packs one column's upper and lower
 * pixels into a nibble: even columns go in the high nibble and odd columns in the low one. Each
 * byte therefore covers a 2x2 block.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class TFTLcd400x300BW implements BitmapCovertToBytes {

    /**
     * Each argument is expected to be 0 or 128. Type 1 fills bits 7 to 4 as red-upper, red-lower,
     * lum-upper, lum-lower; any other type fills bits 3 to 0 in the same order. For example, type
     * 1 with a1 = r1 = 128 and the rest 0 gives 32|128 = 0xA0.
     */
    private int getPixelByte(int a1, int r1, int a2, int r2, int type) {
        if (type == 1) {
            a1 >>= 2;
            a2 >>= 3;
            r2 >>= 1;
        } else {
            a1 >>= 6;
            r1 >>= 4;
            a2 >>= 7;
            r2 >>= 5;
        }
        return (a1 | r1 | a2 | r2);
    }

    @Override
    public byte[] toByteArray(Bitmap src) throws BitmapResolutionException {
        if (src.getWidth() != 400 || src.getHeight() != 300) {
            throw new BitmapResolutionException("Bitmap wrong resolution (400, 300):" +
                    "(" + src.getWidth() + ", " + src.getHeight() + ")");
        }
        Matrix m = new Matrix();
        m.setRotate(90);
        m.postScale(-1, 1);
        Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] resultPixel = new int[width * height];
        bitmap.getPixels(resultPixel, 0, width, 0, 0, width, height);
        // At four pixels per byte, 300*400/4 = 30000 bytes, or 150 per row pair.
        int total_byte = width * height / 4;
        byte[] result = new byte[total_byte];
        int getOffset = 0, setOffset = 0;
        int x0, r0, x1, r1, TYPE_Count = 0;
        int pix_byte = 0;
        int threshold = Utils.doThreshold(resultPixel, width, height, null);
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x++) {
                x0 = (Color.red(resultPixel[getOffset]) * 38 + Color.green(resultPixel[getOffset]) * 75 + Color.blue(resultPixel[getOffset]) * 15) >> 7;
                x0 = x0 > threshold ? 128 : 0;
                r0 = (Color.red(resultPixel[getOffset]));
                r0 = r0 > threshold ? 128 : 0;
                getOffset += width;
                x1 = (Color.red(resultPixel[getOffset]) * 38 + Color.green(resultPixel[getOffset]) * 75 + Color.blue(resultPixel[getOffset]) * 15) >> 7;
                x1 = x1 > threshold ? 128 : 0;
                r1 = (Color.red(resultPixel[getOffset]));
                r1 = r1 > threshold ? 128 : 0;
                if (r0 == 128 && x0 == 128)
                    r0 = 0;
                if (r1 == 128 && x1 == 128)
                    r1 = 0;
                // Together with the clearing above, this gives three cases. A bright pixel carries
                // both its luminance and red bits. A pixel whose red channel passes but whose
                // luminance does not carries only the red bit. A dark pixel carries neither.
                if ((x0 & 128) == 128)
                    r0 = 128;
                if ((x1 & 128) == 128)
                    r1 = 128;
                // Only the parity of TYPE_Count matters. It counts 0..5, and 300 columns is a
                // multiple of 6, so each row pair starts on an even count.
                switch (TYPE_Count) {
                    case 0:
                    case 2:
                    case 4:
                        pix_byte = getPixelByte(x0, r0, x1, r1, 1) & 0xf0;
                        break;
                    case 1:
                    case 3:
                    case 5:
                        pix_byte |= getPixelByte(x0, r0, x1, r1, 0);
                        result[setOffset++] = (byte) pix_byte;
                        break;
                    default:
                        break;
                }
                TYPE_Count++;
                if (TYPE_Count == 6) {
                    TYPE_Count = 0;
                }
                // Undoes the step to the lower row and moves one column to the right.
                getOffset -= (width - 1);
            }
            getOffset += width;
        }
        src.recycle();
        bitmap.recycle();
        return result;
    }
}
