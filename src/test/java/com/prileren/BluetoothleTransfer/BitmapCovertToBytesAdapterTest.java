package com.prileren.BluetoothleTransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCovertToBytesAdapterTest {
    /**
     * Each registered type code: the panel's width and height, the output's size, then pairs of
     * output index and the byte expected there for the test picture, as each converter's layout
     * puts black, red and white.
     */
    private static final int[][] PANELS = {
            // rotated -90: output row 0 is the right column (red over white), the last the left
            {8, 212, 104, 2756, 0, 0x00, 12, 0xFF, 211 * 13, 0x00},
            {11, 212, 104, 5512, 0, 0x00, 12, 0xFF, 211 * 13, 0x00, 2756, 0xFF, 2756 + 12, 0x00, 2756 + 211 * 13, 0x00},
            {40, 296, 128, 4736, 0, 0x00, 15, 0xFF, 295 * 16, 0x00},
            {48, 296, 128, 4736, 0, 0x00, 15, 0xFF, 295 * 16, 0x00},
            {43, 296, 128, 9472, 0, 0x00, 15, 0xFF, 295 * 16, 0x00, 4736, 0xFF, 4736 + 15, 0x00, 4736 + 295 * 16, 0x00},
            {51, 296, 128, 9472, 0, 0x00, 15, 0xFF, 295 * 16, 0x00, 4736, 0xFF, 4736 + 15, 0x00, 4736 + 295 * 16, 0x00},
            // as drawn, row by row
            {72, 400, 300, 15000, 0, 0x00, 25, 0x00, 150 * 50, 0xFF},
            {75, 400, 300, 30000, 0, 0x00, 25, 0x00, 150 * 50, 0xFF, 15000, 0x00, 15000 + 25, 0xFF, 15000 + 150 * 50, 0x00},
            {139, 960, 640, 153600, 0, 0x00, 60, 0x00, 320 * 120, 0xFF, 76800, 0x00, 76800 + 60, 0xFF, 76800 + 320 * 120, 0x00},
            // two bits a pixel: 00 black, 01 white, 10 red
            {104, 640, 384, 61440, 0, 0x00, 80, 0xAA, 192 * 160, 0x55},
            {106, 640, 384, 61440, 0, 0x00, 80, 0xAA, 192 * 160, 0x55},
            {122, 640, 384, 61440, 0, 0x00, 80, 0xAA, 192 * 160, 0x55},
            // transposed, two columns of a row pair a byte, each nibble r1 r2 a1 a2
            {64, 400, 300, 30000, 0, 0x00, 149, 0xFF, 199 * 150, 0xCC},
            {66, 400, 300, 30000, 0, 0x00, 149, 0x33, 199 * 150, 0xCC},
            // rotated -90 and mirrored, four columns of a row pair a byte
            {160, 250, 132, 4125, 0, 0xFF, 32, 0x00, 124 * 33, 0xFF},
            // turned 180 degrees, rows of 25 bytes and 5 of padding
            {192, 196, 96, 2880, 0, 0xFF, 24, 0xF0, 25, 0x00, 95 * 30, 0x00},
            // turned 180 degrees and inverted
            {224, 640, 360, 28800, 0, 0x00, 359 * 80, 0xFF},
            // padded to 128 rows with white and transposed
            {267, 250, 122, 8000, 0, 0x00, 15, 0xFF, 249 * 16, 0x00, 4000, 0x00, 4000 + 15, 0x00, 4000 + 249 * 16, 0xFF},
            // flipped upside down, luminance inverted
            {296, 800, 480, 48000, 0, 0x00, 479 * 100, 0xFF, 479 * 100 + 50, 0xFF},
            {299, 800, 480, 96000, 0, 0x00, 479 * 100, 0xFF, 479 * 100 + 50, 0xFF, 48000, 0x00, 48000 + 479 * 100, 0x00, 48000 + 479 * 100 + 50, 0xFF},
            {315, 800, 480, 96000, 0, 0x00, 479 * 100, 0xFF, 479 * 100 + 50, 0xFF, 48000, 0x00, 48000 + 479 * 100, 0x00, 48000 + 479 * 100 + 50, 0xFF},
    };

    /** Top half: black on the left, pure red on the right; bottom half white. */
    static Bitmap picture(int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = y >= height / 2 ? Color.WHITE : x < width / 2 ? Color.BLACK : Color.RED;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void everyTypeCodeGivesItsPanelLayout() throws Exception {
        for (int[] panel : PANELS) {
            byte[] bytes = BitmapCovertToBytesAdapter.toByteArray(panel[0], picture(panel[1], panel[2]));
            assertEquals("size of type " + panel[0], panel[3], bytes.length);
            for (int i = 4; i < panel.length; i += 2) {
                assertEquals("type " + panel[0] + " byte " + panel[i], panel[i + 1], bytes[panel[i]] & 0xFF);
            }
        }
    }

    @Test
    public void everyTypeCodeRefusesAnotherSize() {
        for (int[] panel : PANELS) {
            Bitmap wrong = Bitmap.createBitmap(panel[1], panel[2] + 1, Bitmap.Config.ARGB_8888);
            assertThrows("type " + panel[0], BitmapResolutionException.class,
                    () -> BitmapCovertToBytesAdapter.toByteArray(panel[0], wrong));
        }
    }

    @Test
    public void onlyTheLowSixteenBitsOfTheTypeSelectTheConverter() throws Exception {
        assertEquals(9472, BitmapCovertToBytesAdapter.toByteArray(0x1002B, picture(296, 128)).length);
    }
}
