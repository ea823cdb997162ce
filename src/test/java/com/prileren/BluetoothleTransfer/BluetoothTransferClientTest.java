/*
 * Runs BluetoothTransferClient end to end against tags that ShadowTagGatt sets up. Each test sets
 * up a tag, starts a request, reads statuses from a blocking queue until the one it expects, then
 * checks what the tag received or its new address. The callback may run off the test thread, so
 * statuses go through a blocking queue and percents into a synchronized list. After each test
 * ShadowTagGatt.reset removes the tags, so none is left over for the next test.
 */
package com.prileren.BluetoothleTransfer;

import static com.prileren.BluetoothleTransfer.BluetoothTransferDefinitions.StatusEnumeration.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.prileren.BluetoothleTransfer.BluetoothTransferDefinitions.StatusEnumeration;
import com.prileren.stubs.ShadowTagGatt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTransferClientTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private final BlockingQueue<StatusEnumeration> statuses = new LinkedBlockingQueue<>();
    private final List<Float> progress = Collections.synchronizedList(new ArrayList<>());
    private final BluetoothTransferClient client = new BluetoothTransferClient(RuntimeEnvironment.getApplication(),
            new BluetoothTransferClientProgressCallback() {
                @Override
                public void progressUpdate(String device, float percent, int currentBlock) {
                    progress.add(percent);
                }

                @Override
                public void statusUpdate(String device, StatusEnumeration status) {
                    statuses.add(status);
                }
            });

    @After
    public void takeTheTagsAway() {
        ShadowTagGatt.reset();
    }

    /** The statuses reported up to and with last. */
    private List<StatusEnumeration> until(StatusEnumeration last) throws InterruptedException {
        List<StatusEnumeration> seen = new ArrayList<>();
        StatusEnumeration status;
        do {
            // Each status may take up to 20 seconds. A null fails the test and shows what was seen
            // so far. Statuses after last stay in the queue for a later call.
            status = statuses.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + last + " after " + seen, status);
            seen.add(status);
        } while (status != last);
        return seen;
    }

    @Test
    public void bytesReachTheTagUnchangedWithProgress() throws Exception {
        // The tag has 1 << 16 = 65536 bytes of memory, far more than the 1000 sent.
        ShadowTagGatt.Tag tag = ShadowTagGatt.stand(ADDRESS, 244, 1 << 16, true);
        byte[] bytes = new byte[1000];
        new Random(1).nextBytes(bytes);

        client.start(ADDRESS, bytes, 43);

        List<StatusEnumeration> seen = until(ClientCompleteDeviceDisconnectedPositive);
        // Only the last three statuses are fixed; connection statuses before them may vary.
        assertEquals(Arrays.asList(ClientImageTransfer, ClientCompleteFeedbackOK, ClientCompleteDeviceDisconnectedPositive),
                seen.subList(seen.size() - 3, seen.size()));
        assertArrayEquals(bytes, tag.getReceived());
        // The 1000 bytes arrive as five progress reports at 20, 40, 60, 80 and 100 percent.
        assertEquals(5, progress.size());
        for (int block = 0; block < 5; block++) {
            assertEquals(20f * (block + 1), progress.get(block), 1e-3);
        }
    }

    @Test
    public void aPictureReachesTheTagAsTheConverterBytes() throws Exception {
        ShadowTagGatt.Tag tag = ShadowTagGatt.stand(ADDRESS, 244, 1 << 16, true);

        client.start(ADDRESS, BitmapCovertToBytesAdapterTest.picture(296, 128), 43);

        until(ClientCompleteDeviceDisconnectedPositive);
        // The client must send exactly what the type-43 converter makes from the same picture.
        assertArrayEquals(BitmapCovertToBytesAdapter.toByteArray(43, BitmapCovertToBytesAdapterTest.picture(296, 128)),
                tag.getReceived());
    }

    @Test
    public void severalPicturesFollowTheirCount() throws Exception {
        ShadowTagGatt.Tag tag = ShadowTagGatt.stand(ADDRESS, 244, 1 << 16, true);
        Bitmap white = Bitmap.createBitmap(212, 104, Bitmap.Config.ARGB_8888);
        white.eraseColor(0xFFFFFFFF);

        // With type 11, the expected bytes are one leading byte, 0xA2 for these two pictures, then
        // each picture's 5512 converted bytes in list order.
        client.start(ADDRESS, Arrays.asList(BitmapCovertToBytesAdapterTest.picture(212, 104), white), 11);

        until(ClientCompleteDeviceDisconnectedPositive);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(0xA2);
        expected.write(BitmapCovertToBytesAdapter.toByteArray(11, BitmapCovertToBytesAdapterTest.picture(212, 104)));
        // A new white bitmap is built instead of reusing the one given to the client.
        white = Bitmap.createBitmap(212, 104, Bitmap.Config.ARGB_8888);
        white.eraseColor(0xFFFFFFFF);
        expected.write(BitmapCovertToBytesAdapter.toByteArray(11, white));
        assertArrayEquals(expected.toByteArray(), tag.getReceived());
    }

    @Test
    public void setAddressGivesTheTagItsNewAddress() throws Exception {
        ShadowTagGatt.Tag tag = ShadowTagGatt.stand(ADDRESS, 244, 1 << 16, true);

        // Dotted addresses are accepted, but the tag ends up with the colon form.
        client.setAddress("AA.BB.CC.DD.EE.01", "11.22.33.44.55.66");

        until(ClientSetNewAddressOK);
        // it reboots under the new address just after
        for (int i = 0; i < 100 && !tag.getAddress().equals("11:22:33:44:55:66"); i++) {
            Thread.sleep(20);
        }
        assertEquals("11:22:33:44:55:66", tag.getAddress());
    }

    @Test
    public void anInvalidNewAddressQueuesNothing() throws Exception {
        ShadowTagGatt.stand(ADDRESS, 244, 1 << 16, true);

        // Five groups and an empty string both fail to parse, so no request is queued and no
        // status arrives within 500 ms.
        client.setAddress(ADDRESS, "11:22:33:44:55");
        client.setAddress(ADDRESS, "");

        assertNull(statuses.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aSizeOverTheTagsMemoryIsRefused() throws Exception {
        // A memory of 999 bytes is one byte short of the 1000 sent, so the client must fail before
        // any byte lands.
        ShadowTagGatt.Tag tag = ShadowTagGatt.stand(ADDRESS, 244, 999, true);

        client.start(ADDRESS, new byte[1000], 43);

        until(ClientGotEnableUpdateScreenResponseFail);
        assertEquals(0, tag.getReceived().length);
    }

    @Test
    public void aTagWithoutTheServiceIsReported() throws Exception {
        ShadowTagGatt.stand(ADDRESS, 244, 1 << 16, false);

        client.start(ADDRESS, new byte[1000], 43);

        until(ClientServiceMissingOnPeripheral);
    }

    @Test
    public void noTagAtTheAddressTimesOut() throws Exception {
        // With no tag at the address, connecting is reported first. The timeout follows after
        // about three 2-second tries, well inside the 20-second poll.
        client.start(ADDRESS, new byte[1000], 43);

        assertTrue(until(ClientDeviceConnectTimeout).contains(ClientDeviceConnecting));
    }

    @Test
    public void aStoppedClientFinishesItsRequestAndTakesNoOther() throws Exception {
        ShadowTagGatt.stand(ADDRESS, 244, 1 << 16, true);
        client.start(ADDRESS, new byte[10], 43);
        until(ClientInitializing);

        // Stopping after ClientInitializing lets the request already started run to its positive
        // end. The second start, after onDestroy, must produce no status within 500 ms.
        client.onDestroy();
        client.start(ADDRESS, new byte[10], 43);

        until(ClientCompleteDeviceDisconnectedPositive);
        assertNull(statuses.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aStoppedIdleClientEndsItsWorker() throws Exception {
        // the worker is made in the thread group of the thread that makes the client
        ThreadGroup group = new ThreadGroup("idle client");
        Context context = RuntimeEnvironment.getApplication();
        BluetoothTransferClient[] idle = new BluetoothTransferClient[1];
        // Making the client inside this group puts its worker there too. After maker ends,
        // enumerate must find exactly that one thread.
        Thread maker = new Thread(group, () -> idle[0] = new BluetoothTransferClient(context, null));
        maker.start();
        maker.join();
        Thread[] workers = new Thread[1];
        assertEquals(1, group.enumerate(workers));
        // This waits up to 2 seconds for the worker to sit in WAITING, idle with nothing to do.
        for (int i = 0; i < 100 && workers[0].getState() != Thread.State.WAITING; i++) {
            Thread.sleep(20);
        }

        idle[0].onDestroy();

        // onDestroy must end the idle worker within 2 seconds.
        workers[0].join(2000);
        assertFalse(workers[0].isAlive());
    }
}
