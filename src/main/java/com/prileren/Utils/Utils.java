package com.prileren.Utils;

import android.graphics.Color;

import java.util.regex.Pattern;

public class Utils {
    private static final Pattern ADDRESS = Pattern.compile("[0-9A-Fa-f]{2}([:.][0-9A-Fa-f]{2}){5}");

    /**
     * Parses six two-digit hex groups separated by ':' or '.', so "11:22:33:44:55:66" gives
     * {0x11, 0x22, 0x33, 0x44, 0x55, 0x66} in written order. Anything else gives null.
     */
    public static byte[] getAddress(String address) {
        if (address == null || !ADDRESS.matcher(address).matches()) {
            return null;
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(address.substring(i * 3, i * 3 + 2), 16);
        }
        return bytes;
    }

    /**
     * Otsu's threshold over the 256-level luma histogram, luma being (38 R + 75 G + 15 B) >> 7 as
     * the converters compute it: the level t that best separates pixels with luma <= t from the
     * rest, the first one where several tie. A picture of one level gives 0, so it keeps its
     * level. When histogram is not null it receives the 256 counts.
     */
    public static int doThreshold(int[] pixels, int width, int height, int[] histogram) {
        int[] counts = new int[256];
        int total = width * height;
        for (int i = 0; i < total; i++) {
            int color = pixels[i];
            counts[(Color.red(color) * 38 + Color.green(color) * 75 + Color.blue(color) * 15) >> 7]++;
        }
        if (histogram != null) {
            System.arraycopy(counts, 0, histogram, 0, counts.length);
        }
        double sum = 0;
        for (int level = 0; level < counts.length; level++) {
            sum += (double) level * counts[level];
        }
        double sumBelow = 0, best = -1;
        int below = 0, threshold = 0;
        for (int level = 0; level < counts.length; level++) {
            below += counts[level];
            sumBelow += (double) level * counts[level];
            int above = total - below;
            double between = 0;
            if (below > 0 && above > 0) {
                double difference = sumBelow / below - (sum - sumBelow) / above;
                between = (double) below * above * difference * difference;
            }
            if (between > best) {
                best = between;
                threshold = level;
            }
        }
        return threshold;
    }
}
