/*
 * Robolectric tests for Utils. They cover parsing a six-group hex device address into bytes, and
 * doThreshold picking a grey level that splits a picture's pixels while it fills a histogram by
 * luma.
 */
package com.prileren.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void getAddressTakesSixHexGroupsInWrittenOrder() {
        byte[] expected = {0x11, 0x22, 0x33, 0x44, 0x55, (byte) 0xAF};
        assertArrayEquals(expected, Utils.getAddress("11:22:33:44:55:af"));
        // Dots work as separators too, and hex digits match in either case.
        assertArrayEquals(expected, Utils.getAddress("11.22.33.44.55.AF"));
    }

    @Test
    public void getAddressGivesNullForAnythingElse() {
        // Rejected inputs: null, empty, five or seven groups, dashes, groups of the wrong width,
        // non-hex digits and no separators.
        for (String address : new String[]{null, "", "11:22:33:44:55", "11:22:33:44:55:66:77", "11-22-33-44-55-66",
                "1:22:33:44:55:666", "GG:22:33:44:55:66", "112233445566"}) {
            assertNull(address, Utils.getAddress(address));
        }
    }

    @Test
    public void doThresholdSeparatesTheLevelsAndKeepsTheFirstOfATie() {
        int[] histogram = new int[256];
        // white with pure red (luma 75): every level from 75 to 254 splits them alike
        assertEquals(75, Utils.doThreshold(new int[]{Color.WHITE, Color.RED, Color.RED}, 3, 1, histogram));
        // The histogram counts pixels per luma level: both reds at 75 and the white at 255.
        assertEquals(2, histogram[75]);
        assertEquals(1, histogram[255]);
        // black, mid grey (luma 127) and white: the grey joins the closer class
        assertEquals(127, Utils.doThreshold(new int[]{Color.BLACK, Color.rgb(127, 127, 127),
                Color.rgb(127, 127, 127), Color.WHITE}, 4, 1, null));
    }

    @Test
    public void doThresholdKeepsAPictureOfOneLevel() {
        // When every pixel shares one level there is nothing to split, and the result is 0.
        assertEquals(0, Utils.doThreshold(new int[]{Color.WHITE, Color.WHITE}, 2, 1, null));
        assertEquals(0, Utils.doThreshold(new int[]{Color.BLACK, Color.BLACK}, 2, 1, null));
    }
}
