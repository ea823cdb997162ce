/*
 * Converts a 640x360 bitmap into a one-bit-per-pixel byte array for an LCD: it rejects other
 * sizes, rotates the image 180 degrees, thresholds each pixel's weighted brightness, packs eight
 * pixels per byte, inverts each byte, and then recycles both bitmaps.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class TFTLcd640x360BW implements BitmapCovertToBytes{

	@Override
	public byte[] toByteArray(Bitmap bmp) throws BitmapResolutionException {
		
		// the LCD driver required left/right flip and up/down flip,
		
		if(bmp.getWidth()!=640 || bmp.getHeight() !=360 ){
			throw(new BitmapResolutionException("Bitmap wrong resolution (640, 360):("+bmp.getWidth()+", "+bmp.getHeight()+")"));
		}
		
		
		Matrix matrix = new Matrix();          
        // Scaling by -1 on both axes rotates the image 180 degrees, which gives both flips at
        // once.
        matrix.setScale(-1, -1);     
        Bitmap rotateBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);  
		
		
		
		int w = rotateBmp.getWidth();
		int h = rotateBmp.getHeight();

		int[] pixels = new int[w * h];
		rotateBmp.getPixels(pixels, 0, w, 0, 0, w, h);

		// one bit per pixel, packed eight pixels to a byte
		byte result[] = new byte[w * h / 8];

		int bitCount = 0;
		int byteCount = 0;

		int threshold = Utils.doThreshold(pixels, w, h,null);

		
		for (int y = 0; y < h; ++y)
			for (int x = 0; x < w; ++x) {
				int px = pixels[y * w + x];
				// The weights sum to 128, so shifting by 7 keeps the result in 0..255; pure white
				// gives 255.
				px = (38 * Color.red(px) + 75 * Color.green(px)
						+ 15 * Color.blue(px)) >> 7;
				int color = (px > threshold) ? 0x80 : 0;
				// Shifting 0x80 right by bitCount puts the first pixel of each group in bit 7.
				result[byteCount] |= (byte) (color >> bitCount);
				bitCount++;
				// the TFT accept negative logic, black will be 0
				if (bitCount > 7) {
					bitCount = 0;
					result[byteCount]=(byte)( ~(result[byteCount])&255);
					byteCount++;
				}

			}

		// This also recycles the caller's bitmap, so the caller cannot use it after this call.
		bmp.recycle();
		rotateBmp.recycle();
		return result;
		
	}


}
