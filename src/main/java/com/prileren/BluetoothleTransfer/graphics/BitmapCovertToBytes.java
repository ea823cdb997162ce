/*
 * Contract for converting a Bitmap into a panel's raw byte frame; implementations throw when the
 * size is wrong.
 */
package com.prileren.BluetoothleTransfer.graphics;

import android.graphics.Bitmap;

public interface BitmapCovertToBytes {
    byte[] toByteArray(final Bitmap bitmap) throws BitmapResolutionException;
}
