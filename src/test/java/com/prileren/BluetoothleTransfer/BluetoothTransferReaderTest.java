/*
 * Robolectric tests for BluetoothTransferReader, which splits a byte source into numbered blocks.
 * The payload helper reads every block through setBlockNumber and next, strips each 4-byte header
 * and joins the rest. The inflate helper then splits that result into the zlib streams it holds.
 * The tests cover block count, block length and header order, then check that the compressing
 * constructors yield one stream per input, in argument order.
 */
package com.prileren.BluetoothleTransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTransferReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Random is seeded, so the same arguments always give the same bytes and a failing case
     * repeats.
     */
    private static byte[] data(int length, int seed) {
        byte[] bytes = new byte[length];
        new Random(seed).nextBytes(bytes);
        // half of it runs of one value, so that the codec has something to shrink
        Arrays.fill(bytes, 0, length / 2, (byte) seed);
        return bytes;
    }

    /** The payloads of all blocks, joined in block order. */
    private static byte[] payload(BluetoothTransferReader reader) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int block = 0; block < reader.getTotalBlocks(); block++) {
            reader.setBlockNumber(block);
            byte[] next = reader.next();
            // Bytes 0 to 3 hold the block number, so only the rest is payload.
            out.write(next, 4, next.length - 4);
        }
        return out.toByteArray();
    }

    /** The inputs of the zlib streams that stand one after another in bytes. */
    private static List<byte[]> inflate(byte[] bytes) throws Exception {
        List<byte[]> inputs = new ArrayList<>();
        int offset = 0;
        while (offset < bytes.length) {
            Inflater inflater = new Inflater();
            inflater.setInput(bytes, offset, bytes.length - offset);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                // If the inflater wants more input before it has finished, the stream is cut
                // short. Without this check inflate would keep returning 0 and the loop would
                // never end.
                assertFalse("truncated zlib stream", inflater.needsInput());
                out.write(buffer, 0, inflater.inflate(buffer));
            }
            // getRemaining counts the bytes after the end of this stream, so offset lands on the
            // first byte of the next one.
            offset = bytes.length - inflater.getRemaining();
            inflater.end();
            inputs.add(out.toByteArray());
        }
        return inputs;
    }

    @Test
    public void blocksLeadWithTheirNumberAndTheLastIsShorter() throws Exception {
        byte[] source = data(1000, 1);
        // A block size of 20 leaves 16 payload bytes per block. 1000 / 16 = 62.5, rounded up to 63
        // blocks, and the last block carries 1000 - 62 * 16 = 8 bytes plus the header, hence 12.
        BluetoothTransferReader reader = new BluetoothTransferReader(context, source, 43, 20, "test");
        assertEquals(63, reader.getTotalBlocks());
        assertTrue(reader.hasNext());
        // With no block read yet, the percent already equals one block's share, 100 / 63.
        assertEquals(100f / 63, reader.getPercent(), 1e-4);

        reader.setBlockNumber(1);
        byte[] block = reader.next();
        assertEquals(20, block.length);
        assertArrayEquals(new byte[]{1, 0, 0, 0}, Arrays.copyOf(block, 4));
        assertArrayEquals(Arrays.copyOfRange(source, 16, 32), Arrays.copyOfRange(block, 4, 20));

        reader.setBlockNumber(62);
        assertEquals(12, reader.next().length);
        assertFalse(reader.hasNext());
        assertEquals(100f, reader.getPercent(), 1e-4);
        assertArrayEquals(source, payload(reader));
    }

    @Test
    public void blockNumbersAreLittleEndian() throws Exception {
        // A block size of 5 gives one payload byte per block, so 0x10204 bytes make 0x10204 blocks
        // and 0x10203 is the last. Its header is 03 02 01 00, lowest byte first, followed by one
        // zero payload byte.
        BluetoothTransferReader reader = new BluetoothTransferReader(context, new byte[0x10204], 0, 5, "test");
        reader.setBlockNumber(0x10203);
        assertArrayEquals(new byte[]{3, 2, 1, 0, 0}, reader.next());
    }

    @Test
    public void compressesOneInput() throws Exception {
        byte[] source = data(3000, 2);
        BluetoothTransferReader reader = new BluetoothTransferReader(context, source, 244);
        // Half the input is runs of one byte value, so the compressed form must come out shorter.
        assertTrue(reader.getTotalSize() < source.length);
        List<byte[]> inputs = inflate(payload(reader));
        assertEquals(1, inputs.size());
        assertArrayEquals(source, inputs.get(0));
    }

    @Test
    public void compressesTwoAndThreeInputsInArgumentOrder() throws Exception {
        // The empty third input must still appear as its own stream, one that inflates to zero
        // bytes.
        byte[] first = data(700, 3), second = data(900, 4), third = data(0, 5);
        List<byte[]> two = inflate(payload(new BluetoothTransferReader(first, second, 100)));
        assertEquals(2, two.size());
        assertArrayEquals(first, two.get(0));
        assertArrayEquals(second, two.get(1));

        List<byte[]> three = inflate(payload(new BluetoothTransferReader(first, second, third, 100)));
        assertEquals(3, three.size());
        assertArrayEquals(first, three.get(0));
        assertArrayEquals(second, three.get(1));
        assertArrayEquals(third, three.get(2));
    }

    @Test
    public void compressesTheHalvesOfADoubleMirrorPanelApart() throws Exception {
        byte[] data = data(2000, 6);
        // With 0x4B the 2000 bytes are compressed as two separate 1000-byte halves. With 0x4A the
        // same bytes form a single stream.
        List<byte[]> halves = inflate(payload(new BluetoothTransferReader(context, data, 0x4B, 244)));
        assertEquals(2, halves.size());
        assertArrayEquals(Arrays.copyOf(data, 1000), halves.get(0));
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), halves.get(1));

        List<byte[]> whole = inflate(payload(new BluetoothTransferReader(context, data, 0x4A, 244)));
        assertEquals(1, whole.size());
        assertArrayEquals(data, whole.get(0));
    }
}
