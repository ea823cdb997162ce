/*
 * Sends one request through BluetoothTransferClient, chosen by system properties, to a tag that
 * ShadowTagGatt sets up at the given address. With newAddress set, it asks the client to give the
 * tag that address; otherwise it decodes the named image files and starts a transfer of them under
 * the given type code. The callback prints each progress step and puts each status on a queue. The
 * test thread takes from that queue until a status in FINAL arrives or two minutes pass without
 * one, then prints the tag's address or the first bytes it holds.
 */
package com.prileren.example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prileren.BluetoothleTransfer.BluetoothTransferClient;
import com.prileren.BluetoothleTransfer.BluetoothTransferClientProgressCallback;
import com.prileren.BluetoothleTransfer.BluetoothTransferDefinitions;
import com.prileren.BluetoothleTransfer.BluetoothTransferDefinitions.StatusEnumeration;
import com.prileren.stubs.ShadowTagGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.prileren.BluetoothleTransfer.BluetoothTransferDefinitions.StatusEnumeration.*;

/**
 * The library's start, under Robolectric against the stand-in tag:
 * mvn -q test -Dtest=SendImageExample -Daddress=AA:BB:CC:DD:EE:01 -Dtype=43 -Dimage=example/picture.png
 * sends the pictures in -Dimage (several comma-separated ones as one transfer) to the tag at
 * -Daddress; -DnewAddress=... gives the tag that address instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SendImageExample {
    /** The statuses after which the client does nothing more for this request. */
    private static final Set<StatusEnumeration> FINAL = EnumSet.of(ClientDeviceConnectTimeout,
            ClientDeviceDiscoverTimeout, ClientServiceMissingOnPeripheral, ClientGotSetNewAddressResponseFail,
            ClientSetNewAddressOK, ClientGotEnableUpdateScreenResponseFail, ClientProcessStartCommandSentFail,
            ClientImageTransferFailed, ClientProgrammingAbortedByUser,
            ClientCompleteDeviceDisconnectedDuringProgramming, ClientCompleteDeviceDisconnectedPositive);

    @Test
    public void run() throws Exception {
        // Unset properties fall back to the same address the client tests use.
        String address = System.getProperty("address", "AA:BB:CC:DD:EE:01");
        String newAddress = System.getProperty("newAddress");
        // The client tests show the third argument is the tag's memory: 999 refuses 1000 bytes.
        // Here it is 4 << 20 = 4194304 bytes, so large pictures fit.
        ShadowTagGatt.Tag tag = ShadowTagGatt.stand(address, 244, 4 << 20, true);

        // The callback may run on another thread, so statuses reach the loop below through a
        // blocking queue. It is unbounded, so add never fails for lack of room.
        BlockingQueue<StatusEnumeration> statuses = new LinkedBlockingQueue<>();
        BluetoothTransferClient client = new BluetoothTransferClient(RuntimeEnvironment.getApplication(),
                new BluetoothTransferClientProgressCallback() {
                    @Override
                    public void progressUpdate(String device, float percent, int currentBlock) {
                        // A percent of 20 prints as "20.0%".
                        System.out.println(String.format("%s progress %.1f%% block %d", device, percent, currentBlock));
                    }

                    @Override
                    public void statusUpdate(String device, StatusEnumeration status) {
                        System.out.println(device + " " + status);
                        statuses.add(status);
                    }
                });

        // When a new address is given, type and image are not read at all.
        if (newAddress != null) {
            client.setAddress(address, newAddress);
        } else {
            // The type code selects the converter; the converter test shows 43 expects a 296x128
            // picture and gives 9472 bytes.
            int type = Integer.parseInt(System.getProperty("type", "43"));
            List<Bitmap> bitmaps = new ArrayList<>();
            // "a.png,b.png" gives two bitmaps in that order; a single name gives a list of one.
            for (String file : System.getProperty("image", "example/picture.png").split(",")) {
                bitmaps.add(BitmapFactory.decodeFile(file));
            }
            // One picture goes through the single-bitmap overload. Several go through the list
            // overload, which the client test shows sending one leading byte and then each
            // picture's converted bytes.
            if (bitmaps.size() == 1) {
                client.start(address, bitmaps.get(0), type);
            } else {
                client.start(address, bitmaps, type);
            }
        }

        StatusEnumeration status;
        // Non-final statuses such as ClientImageTransfer are skipped. A null from poll means two
        // minutes passed with nothing, and it also ends the loop.
        do {
            status = statuses.poll(2, TimeUnit.MINUTES);
        } while (status != null && !FINAL.contains(status));

        if (newAddress != null) {
            // the tag takes its new address when it reboots, just after ClientSetNewAddressOK
            for (int i = 0; i < 100 && !tag.getAddress().equals(newAddress); i++) {
                Thread.sleep(20);
            }
            System.out.println("tag address now: " + tag.getAddress());
        } else {
            // Math.min keeps copyOf from padding with zeros when the tag holds fewer than 16
            // bytes. With 0 bytes, it prints an empty hex string.
            byte[] held = tag.getReceived();
            System.out.println("tag holds " + held.length + " bytes: "
                    + BluetoothTransferDefinitions.byteToHexString(Arrays.copyOf(held, Math.min(16, held.length))));
        }
    }
}
