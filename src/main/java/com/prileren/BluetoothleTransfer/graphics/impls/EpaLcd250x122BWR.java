/*
 * Converts a 250x122 bitmap into two 1-bit planes for a black/white/red panel. toByteArray first
 * pads the height to 128 on white. toByteArrayWarpper then rotates and mirrors that padded bitmap
 * to 128 wide by 250 tall and packs luminance bits and red bits as the other black/white/red
 * converters do. Each plane is 128 * 250 / 8 = 4000 bytes, so the result is 8000 bytes with plane
 * 0 first.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd250x122BWR implements BitmapCovertToBytes {


    /**
     * Does no size check of its own and expects width * height after rotation to be a multiple of
     * 8. With any other count, the last pixels index one byte past total_byte and throw
     * ArrayIndexOutOfBoundsException. The bitmap passed in is recycled.
     */
    public byte[] toByteArrayWarpper(final Bitmap bitmap) throws BitmapResolutionException {


            byte[] bytes = null;
            byte[][] byteArray = null;

            Matrix matrix = new Matrix();
            matrix.setRotate(90f);
            // Mirrors horizontally after the 90 degree rotation; the result swaps width and
            // height, so the padded 250x128 input becomes 128 wide.
            matrix.postScale(-1, 1);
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
            Log.d("EpaLcd250x122BWR", "=====width=" + width + " height=" + height + " ==>>>>> threshold: " + thres);
            int mask = 0, idx = 0;
            baseOffset = 0;

            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int color = resultPixel[(row * width) + col];

                    Y0 = (Color.red(color) * 38 + Color.green(color) * 75 + Color.blue(color) * 15) >> 7;
                    Y0 = ((Y0) > (thres)) ? 0x80 : 0x00;
                    Y0_R = (Color.red(color)) > thres ? 0x80 : 0x00;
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

            // Plane 0 (luminance) is placed first and plane 1 (red) directly after it.
            System.arraycopy(byteArray[0], 0, bytes, 0, byteArray[0].length);
            System.arraycopy(byteArray[1], 0, bytes, byteArray[0].length, byteArray[1].length);

            bitmap.recycle();
            rotatedBitmap.recycle();
            return bytes;


    }

    @Override
    public byte[] toByteArray(final Bitmap bitmap) throws BitmapResolutionException {
        // Padding 122 to (122 + 7) & ~7 = 128 makes the rotated width a multiple of 8, so each row
        // packs into whole bytes. The white fill keeps the six added rows on the light side of the
        // threshold.
        if(bitmap.getWidth() == 250 && bitmap.getHeight() == 122) {

            // pad the height up to a multiple of 8 on a white background
            Bitmap bitMap_temp = Bitmap.createBitmap(bitmap.getWidth(), (bitmap.getHeight() + 7) & ~7,
                    Bitmap.Config.ARGB_8888);
            bitMap_temp.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(bitMap_temp);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // The caller's bitmap is recycled here once it has been drawn; the padded copy is
            // recycled inside toByteArrayWarpper.
            bitmap.recycle();

            return toByteArrayWarpper(bitMap_temp);

        }

        throw new BitmapResolutionException("Bitmap wrong resolution (250, 122):("+ bitmap.getWidth() + ", " + bitmap.getHeight() + ")");

    }
}
