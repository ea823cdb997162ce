/*
 * Sends a byte payload (raw bytes or converted bitmaps) or a new device address to a BLE
 * peripheral, one queued request at a time. The public start and setAddress calls only enqueue
 * requests. A worker thread started by the constructor takes each request and drives it through
 * connect, MTU request, characteristic setup and block-size query, then the address change or the
 * image transfer. Most commands are written from short-lived threads, device callbacks and
 * control-point notifications advance the volatile internalState, and the worker polls that field
 * with sleeps and countdowns. Status and progress go to the supplied callback, posted to the UI
 * thread when the context is an Activity.
 */
package com.prileren.BluetoothleTransfer;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.prileren.BluetoothleController.BluetoothLEDevice;
import com.prileren.BluetoothleController.BluetoothLEManager;
import com.prileren.BluetoothleTransfer.BluetoothTransferDefinitions.StatusEnumeration;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements the progress callback itself, so its own statusUpdate and progressUpdate can forward
 * events to the caller's callback on the right thread.
 */
public class BluetoothTransferClient implements BluetoothTransferClientProgressCallback{

    private final static String TAG = BluetoothTransferClient.class.getSimpleName();
    private Context context;

    /**
     * One state shared by the worker, the helper threads and the device callbacks. Each wait loop
     * polls it for a target or failure value, so any writer can end a wait, and a later write
     * replaces an earlier one.
     */
    volatile StatusEnumeration internalState;
    private BluetoothTransferClientProgressCallback callback;

    /**
     * Requests waiting for the worker. With a capacity of 200, put in start and setAddress blocks
     * the caller while 200 requests are pending.
     */
    private LinkedBlockingQueue<BluetoothLeTransferData> linkedBlockingQueue = new LinkedBlockingQueue<>(200);
    volatile boolean isStopping;

    /** Queued by onDestroy to wake a worker that waits for a request; no step runs for it. */
    private static final BluetoothLeTransferData STOP = new BluetoothLeTransferData();

    /**
     * Bytes per image block. step(action) sets it to 20 before the query, handleBlockSizeResponse
     * replaces it with the peripheral's value, and step(device, action) passes it to the reader.
     */
    int blockSize = 0;

    /**
     * Created for each image request in step(device, action), and read by
     * sendEnableUpdateScreenToDevice and sendDataBlockToDevice, which run only after that.
     */
    BluetoothTransferReader transferReader;
    /**
     * Both set by checkCharacteristics. Image blocks go to the write characteristic; every command
     * goes to the control characteristic, whose notifications carry the replies.
     */
    BluetoothGattCharacteristic writeGattCharacteristic;
    BluetoothGattCharacteristic notifyGattCharacteristic;


    /**
     * The worker thread starts here, so the instance needs onDestroy for that thread to finish.
     */
    public BluetoothTransferClient(Context context, BluetoothTransferClientProgressCallback callback) {
        this.context = context;
        this.callback = callback;
        isStopping = false;
        new Thread(handleLinkedBlockingQueueThread).start();
    }

    /**
     * offer does not block. If the queue is full, STOP is not added, but the worker still has
     * requests to take and sees isStopping after the next one. Requests left in the queue are not
     * run.
     */
    public void onDestroy(){
        isStopping = true;
        linkedBlockingQueue.offer(STOP);
    }

    Runnable handleLinkedBlockingQueueThread = new Runnable() {
        @Override
        public void run() {
            // isStopping is checked after each request, so a busy worker ends once its request has
            // run; an idle one is woken by STOP.
            while (!isStopping){
                try {
                    // take blocks until a request arrives.
                    BluetoothLeTransferData data = linkedBlockingQueue.take();
                    if (data != STOP) {
                        step(data);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps running until isStopping is set.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs one request on the worker thread and reports status at each stage, returning early
     * after reporting a failure. msgType 1 ends in stepSetNewAddress; any other value goes on to
     * the block-size query and the image transfer.
     */
    void step(BluetoothLeTransferData action){
        BluetoothLEDevice device = BluetoothLEManager.getInstance(context).deviceForBluetoothDev(action.address);
        // Countdown for the MTU wait: 150 polls of 20 ms, about 3 s.
        int counter = 150;
        Log.d(TAG, "BluetoothLE Thread started !");
        internalState = StatusEnumeration.ClientInitializing;
        statusUpdate(device.d.getAddress(), StatusEnumeration.ClientInitializing);
        // Replacing the device's callback before connecting routes every event below through this
        // client.
        device.myCB = deviceCallback;
        device.connectDevice();
        // The loop body runs once: every path returns or reaches the break at its end.
        while (true){
            // This wait has no countdown; it ends only on ready or on one of the two timeouts the
            // device reports.
            while ( internalState != StatusEnumeration.ClientDeviceReady ){
                sleepWait( 100 );
                if ( internalState == StatusEnumeration.ClientDeviceConnectTimeout || internalState == StatusEnumeration.ClientDeviceDiscoverTimeout ){
                    statusUpdate(device.d.getAddress(), internalState);
                    return;
                }
            }

            statusUpdate(device.getAddress(), StatusEnumeration.ClientDeviceReady);

            // The state is set before the request thread starts, so a fast mtuValueChanged setting
            // ClientDeviceGotMTU cannot be overwritten afterwards.
            internalState = StatusEnumeration.ClientDeviceMTUSet;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    device.requestMTUChange(255);
                }
            }).start();

            while ( internalState != StatusEnumeration.ClientDeviceGotMTU){
                // Pre-decrement: starting at 150, the wait fails on the 150th check, after about
                // 149 × 20 ms. A missing MTU reply is reported as a connect timeout.
                if ((--counter)==0){
                    Log.d(TAG, "===>>> setCharacteristicsAndCheck: sendBlockSizeRequest" );
                    device.disconnectDevice();
                    statusUpdate(device.d.getAddress(), StatusEnumeration.ClientDeviceConnectTimeout);
                    return ;
                }
                sleepWait(20);
            }

            // Connection priority needs API 21. The fixed 1.5 s pause runs before the service
            // lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                device.g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                sleepWait(1500);
            }

            // checkCharacteristics sets either ClientServiceFounded or
            // ClientServiceMissingOnPeripheral, which ends the wait below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkCharacteristics(device);
                }
            }).start();

            while ( internalState != StatusEnumeration.ClientServiceFounded )
            {
                sleepWait( 20 );
                if ( StatusEnumeration.ClientDeviceConnectTimeout == internalState || StatusEnumeration.ClientServiceMissingOnPeripheral == internalState ) {
                    statusUpdate(device.d.getAddress(), internalState);
                    device.disconnectDevice();
                    return ;
                }
            }

            // msgType 1 comes only from setAddress.
            if (action.msgType == 1){
                Log.d(TAG, "address:"+device.getAddress() + " set new address" );
                stepSetNewAddress(device, action);
                return ;
            }

            int retries = 0;
            // 20 is both the start value and the value that triggers a repeat. The query is resent
            // while the reply is still 20, up to four sends in all (retries 0 to 3). After the
            // fourth, 20 is kept.
            blockSize = 20;
            do {
                // Each send gets its own 150 × 20 ms, about 3 s. A missed reply ends the request
                // as ClientServiceMissingOnPeripheral, not as a timeout.
                counter = 150;
                internalState = StatusEnumeration.ClientBlockSizeRequestSent;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "===>>> setCharacteristicsAndCheck: sendBlockSizeRequest" );
                        sendBlockSizeRequest(device);
                    }
                }).start();

                while ( internalState != StatusEnumeration.ClientGotBlockSizeResponse )
                {
                    sleepWait( 20 );
                    if ( StatusEnumeration.ClientDeviceConnectTimeout == internalState || StatusEnumeration.ClientServiceMissingOnPeripheral == internalState || (--counter)==0 ) {
                        Log.d( TAG, "===>>> counter:" + counter +" internalState:" + internalState + " retries:" + retries );
                        statusUpdate(device.getAddress(), StatusEnumeration.ClientServiceMissingOnPeripheral);
                        device.disconnectDevice();
                        return ;
                    }
                }
            } while ( retries++ < 3 && blockSize == 20 );


            internalState = StatusEnumeration.ClientReady;
            statusUpdate(device.d.getAddress(), StatusEnumeration.ClientReady);

            // The device is disconnected whatever the transfer result.
            boolean res = step(device, action);
            device.disconnectDevice();
            if (res){
                // On success, waits up to 50 × 10 ms for deviceDidDisconnect.
                // ClientCompleteDeviceDisconnectedPositive is reported even if that time runs out,
                // so only the DuringProgramming value changes the outcome.
                counter = 50;
                internalState = StatusEnumeration.ClientCompleteDeviceDisconnecting;
                while ( internalState != StatusEnumeration.ClientCompleteDeviceDisconnectedPositive )
                {
                    sleepWait( 10 );
                    if ( StatusEnumeration.ClientCompleteDeviceDisconnectedDuringProgramming == internalState) {
                        statusUpdate(device.d.getAddress(), StatusEnumeration.ClientCompleteDeviceDisconnectedDuringProgramming);
                        return ;
                    }
                    if ( (--counter)==0) {
                        break ;
                    }
                }
                statusUpdate(device.getAddress(), StatusEnumeration.ClientCompleteDeviceDisconnectedPositive);
            }
            break;
        }
    }


    /**
     * Writes the new address and waits up to 150 × 20 ms (about 3 s) for the reply that
     * handleSetNewAddress turns into success or fail. After that it waits 1 s, then sends the
     * reboot command.
     */
    void stepSetNewAddress(BluetoothLEDevice dev, BluetoothLeTransferData action){

        int counter = 150;
        // Holds the bytes that setAddress got from Utils.getAddress.
        byte[] mac = action.source;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendNewAddressRequest(dev, mac);
            }
        }).start();

        while(internalState != StatusEnumeration.ClientGotSetNewAddressResponse){
            sleepWait(20);
            if (internalState == StatusEnumeration.ClientGotSetNewAddressResponseFail || (--counter)==0) {
                Log.d(TAG, "===>>>sendNewAddressRequest false :" + counter);
                statusUpdate(dev.getAddress(), StatusEnumeration.ClientGotSetNewAddressResponseFail);
                dev.disconnectDevice();
                return ;
            }
        }

        sleepWait(1000);

        // The reboot write runs on its own thread; the success status and the disconnect follow
        // right away, without waiting for that write.
        new Thread(new Runnable() {
            @Override
            public void run() {
                rebootTargetRequest(dev);
            }
        }).start();

        statusUpdate(dev.getAddress(), StatusEnumeration.ClientSetNewAddressOK);
        dev.disconnectDevice();
    }

    /**
     * Runs the image transfer on a ready device and returns whether the last block was written.
     * Each failure state is reported before false is returned, and the caller disconnects in
     * either case.
     */
    boolean step(BluetoothLEDevice dev, BluetoothLeTransferData action){
        // 2000 polls of 10 ms give about 20 s for each of the two command replies.
        int counter = 2000;
        try {
            // The reader is built from the payload, its type and the negotiated blockSize, and
            // must exist before the next command reads its total size.
            transferReader = new BluetoothTransferReader(context, action.source, action.type, blockSize, "test");

            // Set before the thread starts, so a fast reply's state cannot be overwritten.
            internalState = StatusEnumeration.ClientEnableUpdateScreenSent;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendEnableUpdateScreenToDevice(dev);
                }
            }).start();

            while (internalState!=StatusEnumeration.ClientGotEnableUpdateScreenResponse){
                // Pre-decrement: the 2000th check fails without one more sleep.
                if (internalState==StatusEnumeration.ClientGotEnableUpdateScreenResponseFail || (--counter)==0) {
                    Log.d(TAG, "===>>>sendEnableUpdateScreenToDevice false :" + counter);
                    statusUpdate(dev.d.getAddress(), StatusEnumeration.ClientGotEnableUpdateScreenResponseFail);
                    return false;
                }
                sleepWait(10);
            }

            counter = 2000;
            internalState = StatusEnumeration.ClientProcessStartCommandSent;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendStartProcessCmdToDevice(dev);
                }
            }).start();
            // A payload of one block is sent at once, so the state may be ClientImageTransferOK already.
            while(internalState!= StatusEnumeration.ClientImageTransfer && internalState != StatusEnumeration.ClientImageTransferOK){
                if (internalState==StatusEnumeration.ClientProcessStartCommandSentFail || (--counter)==0) {
                    Log.d(TAG, "===>>>sendStartProcessCmdToDevice false :" + counter);
                    statusUpdate(dev.d.getAddress(), StatusEnumeration.ClientProcessStartCommandSentFail);
                    return false;
                }
                sleepWait(10);
            }

            // From here on, block requests from the peripheral drive the transfer through
            // handleControlPointMessage and sendDataBlockToDevice.
            statusUpdate(dev.d.getAddress(), StatusEnumeration.ClientImageTransfer);

            // Watchdog counted in 100 ms polls. sendDataBlockToDevice sets it back to 100 on each
            // block, so the transfer fails only after about 10 s with no block request.
            clientImageTransferDownCounter = 100;

            while (true){
                // OK is checked before the sleep, so a finished transfer is reported at once;
                // abort and failure are checked after it.
                if (internalState==StatusEnumeration.ClientImageTransferOK){
                    statusUpdate(dev.d.getAddress(), StatusEnumeration.ClientCompleteFeedbackOK);
                    return true;
                }
                sleepWait(100);
                if (internalState==StatusEnumeration.ClientProgrammingAbortedByUser){
                    statusUpdate(dev.d.getAddress(), StatusEnumeration.ClientProgrammingAbortedByUser);
                    return false;
                }
                if (internalState==StatusEnumeration.ClientImageTransferFailed){
                    statusUpdate(dev.d.getAddress(), StatusEnumeration.ClientImageTransferFailed);
                    return false;
                }
                // Post-decrement: the value is compared before it drops, so from 100 the failure
                // comes on the 101st check.
                if (clientImageTransferDownCounter--==0){
                    statusUpdate(dev.d.getAddress(), StatusEnumeration.ClientImageTransferFailed);
                    return false;
                }
            }
        } catch (IOException e) {
            // A reader that cannot be built ends the request with false and no status of its own;
            // the caller still disconnects.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Volatile because block threads reset it while the worker counts it down.
     */
    private volatile int clientImageTransferDownCounter = 100;

    /**
     * Only enqueues. type is masked to its low 8 bits, so 0x1FF becomes 0xFF, and msgType 0
     * selects the image path.
     */
    public void start(String address, byte[] source, int type) throws InterruptedException {
        linkedBlockingQueue.put(BluetoothLeTransferData.builder().address(address).source(source).type(type&0xff).msgType(0).build());
    }

    /**
     * The bitmap is recycled once converted, so the caller must not use it afterwards. If
     * conversion throws, nothing is queued and the bitmap is not recycled.
     */
    public void start(String address, Bitmap bitmap, int type) throws BitmapResolutionException, InterruptedException {
        byte[] source = BitmapCovertToBytesAdapter.toByteArray(type, bitmap);
        bitmap.recycle();
        start(address, source, type);
    }

    /**
     * Packs several bitmaps into one payload: a header byte, then each converted bitmap in list
     * order, sent as a single image request.
     */
    public void start(String address, List<Bitmap> bitmaps, int type) throws IOException, InterruptedException {
        int size = bitmaps.size();
        // Only the low 4 bits of the count are kept. Three bitmaps give 0xa0 + 3 = 0xa3, 17 give
        // 0xa1 like one does, and an empty list gives a payload of just 0xa0.
        int header = (0xf & size) + 0xa0;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(header);

        for(int i=0; i<size; i++){
            Bitmap bitmap = bitmaps.get(i);
            byte[] source = BitmapCovertToBytesAdapter.toByteArray(type, bitmap);
            outputStream.write(source);
            // Each bitmap is recycled after conversion, so if a later one throws, the earlier ones
            // are already recycled and nothing is queued.
            bitmap.recycle();
        }

        byte[] bytes = outputStream.toByteArray();
        // bytes[0] prints as a signed byte, so 0xa3 shows as -93.
        Log.d(TAG, " ===>>>> size: "+ size + "==>>>> " + bytes[0] + " length: "+bytes.length);

        start(address, bytes, type);
    }

    /**
     * Queues an address change for the device at oldAddress. Empty input, or a newAddress that
     * Utils.getAddress returns null for, returns silently with nothing queued.
     */
    public void setAddress(String oldAddress, String newAddress) throws InterruptedException{
        if (TextUtils.isEmpty(oldAddress) || TextUtils.isEmpty(newAddress)) {
            return;
        }
        byte[] source = Utils.getAddress(newAddress);
        if (source==null){
            return;
        }
        // A dotted address such as AA.BB.CC.DD.EE.FF becomes AA:BB:CC:DD:EE:FF before it is
        // queued.
        if (oldAddress.contains(".")){
            oldAddress = oldAddress.replace(".", ":");
        }
        linkedBlockingQueue.put(BluetoothLeTransferData.builder().address(oldAddress).source(source).msgType(1).build());
    }


    /**
     * An interrupt ends the sleep early and is only logged. Thread.sleep clears the interrupted
     * flag when it throws, so callers carry on as after a normal sleep.
     */
    void sleepWait(int milliSeconds) {
        try { Thread.sleep( milliSeconds ); }
        catch( InterruptedException e ) { Log.d( TAG, "Interrupted while in sleepWait !" ); }
    }


    /**
     * Runs on a helper thread. It finds the transfer service and both characteristics and turns on
     * notifications for the control one, putting the outcome in internalState for the worker to
     * see.
     */
    private boolean checkCharacteristics(BluetoothLEDevice device) {

        // get attribute (service)
        BluetoothGattService gattService = device.g.getService(UUID.fromString(BluetoothTransferDefinitions.BLE_TRANSFER_SERVICE));
        if (gattService != null)
        {
            // get characteristic
            writeGattCharacteristic = gattService.getCharacteristic(UUID.fromString(BluetoothTransferDefinitions.BLE_TRANSFER_WRITE_CHAR));
            notifyGattCharacteristic = gattService.getCharacteristic(UUID.fromString(BluetoothTransferDefinitions.BLE_TRANSFER_CONTROL_CHAR));
            if (writeGattCharacteristic != null && notifyGattCharacteristic != null)
            {
                // enable FDF1 characteristic
                if (device.setCharacteristicNotificationSync(notifyGattCharacteristic, true) == 0) {
                    internalState = StatusEnumeration.ClientServiceFounded;
                    return true;
                }
            }
        }
        internalState = StatusEnumeration.ClientServiceMissingOnPeripheral;
        return false;
    }


    /**
     * Writes the command byte, then the six address bytes in reverse, so source bytes 0 to 5 go
     * out as bytes 5 to 0. address needs at least 6 bytes.
     */
    private void sendNewAddressRequest(BluetoothLEDevice dev, byte[] address) {
        byte[] newAddress = new byte[7];
        newAddress[0] = BluetoothTransferDefinitions.CONTROL_POINT_CMD_SET_NEW_ADDRESS;
        newAddress[1] = address[5];
        newAddress[2] = address[4];
        newAddress[3] = address[3];
        newAddress[4] = address[2];
        newAddress[5] = address[1];
        newAddress[6] = address[0];
        dev.writeCharacteristicAsync(notifyGattCharacteristic, newAddress);
    }

    private void rebootTargetRequest(BluetoothLEDevice device){
        device.writeCharacteristicAsync(notifyGattCharacteristic, BluetoothTransferDefinitions.CONTROL_POINT_CMD_REBOOT_TARGET);
    }

    private void sendBlockSizeRequest( BluetoothLEDevice device )
    {
        device.writeCharacteristicAsync(notifyGattCharacteristic, BluetoothTransferDefinitions.CONTROL_POINT_CMD_GET_BLOCK_SIZE);
        Log.d(TAG, "BluetoothTransferClient sendBlockSizeRequest" );
    }


    /**
     * Sends the command byte, the total payload size as four little-endian bytes, and a trailing
     * zero. For example, 300000 bytes (0x000493E0) go out as E0 93 04 00.
     */
    private void sendEnableUpdateScreenToDevice( BluetoothLEDevice dev )
    {
        int updateSize = transferReader.getTotalSize();
        byte[] cmd = new byte[] { BluetoothTransferDefinitions.CONTROL_POINT_CMD_ENABLE_UPDATE_SCREEN,
                (byte)(updateSize & 0xFF),
                (byte)((updateSize >> 8) & 0xFF),
                (byte)((updateSize >> 16) & 0xFF),
                (byte)((updateSize >> 24) & 0xFF),
                (byte)0
        };
        dev.writeCharacteristicAsync(notifyGattCharacteristic, cmd);
    }

    private void sendStartProcessCmdToDevice( BluetoothLEDevice dev )
    {
        dev.writeCharacteristicAsync(notifyGattCharacteristic, BluetoothTransferDefinitions.CONTROL_POINT_CMD_START_PROCESS);
    }

    /**
     * Only a reply whose first byte is the block-size command counts. The size comes from bytes 1
     * and 2 through BUILD_UINT16, and the state change ends the worker's current wait.
     */
    private void handleBlockSizeResponse(BluetoothLEDevice dev, byte[] resp){
        if ( resp[0] != BluetoothTransferDefinitions.CONTROL_POINT_CMD_GET_BLOCK_SIZE ) {
            return ;
        }
        blockSize = BluetoothTransferDefinitions.BUILD_UINT16(resp[2], resp[1]);
        Log.d(TAG, "Block Size is : "+blockSize);
        internalState = StatusEnumeration.ClientGotBlockSizeResponse;
    }

    /**
     * Sends the block the peripheral asked for: it moves the reader to that block, resets the
     * watchdog, reports progress and writes next(). A non-zero write result fails the transfer;
     * once no block remains, ClientImageTransferOK lets step(device, action) return true.
     */
    private void sendDataBlockToDevice(BluetoothLEDevice dev, long block){
        transferReader.setBlockNumber((int)block);
        Log.d(TAG, "sendDataBlock block::" + block + " transferReader:" + transferReader.getBlockNumber() + " "+transferReader.getTotalBlocks());
        clientImageTransferDownCounter = 100;
        progressUpdate(dev.d.getAddress(), transferReader.getPercent(), transferReader.getBlockNumber());
        if (0!=dev.writeCharacteristicAsync(writeGattCharacteristic, transferReader.next())){
            internalState = StatusEnumeration.ClientImageTransferFailed;
        }else{
            if (!transferReader.hasNext()){
                internalState = StatusEnumeration.ClientImageTransferOK;
            }
        }
    }


    /**
     * A second byte of 0 means success; any other value means failure.
     */
    private void handleSetNewAddress(BluetoothLEDevice dev, byte[] resp){
        if ( resp[0] != BluetoothTransferDefinitions.CONTROL_POINT_CMD_SET_NEW_ADDRESS ) {
            return ;
        }
        if ( resp[1] == 0 ) {
            internalState = StatusEnumeration.ClientGotSetNewAddressResponse;
        }else{
            internalState = StatusEnumeration.ClientGotSetNewAddressResponseFail;
        }
    }


    /**
     * As with the address reply, 0 in the second byte means success and any other value means
     * failure.
     */
    private void handleUpdateScreenResponse(BluetoothLEDevice dev, byte[] resp){
        if ( resp[0] != BluetoothTransferDefinitions.CONTROL_POINT_CMD_ENABLE_UPDATE_SCREEN ) {
            return ;
        }
        if ( resp[1] == 0 ) {
            internalState = StatusEnumeration.ClientGotEnableUpdateScreenResponse;
        }else{
            internalState = StatusEnumeration.ClientGotEnableUpdateScreenResponseFail;
        }
    }

    /**
     * Dispatches control-point notifications on their first byte; unknown values are ignored.
     */
    private void handleControlPointMessage(BluetoothLEDevice dev, byte[] response)
    {
        switch(response[0])
        {
            case BluetoothTransferDefinitions.CONTROL_POINT_CMD_GET_BLOCK_SIZE:
                handleBlockSizeResponse(dev, response); break;

            case BluetoothTransferDefinitions.CONTROL_POINT_CMD_ENABLE_UPDATE_SCREEN:
                handleUpdateScreenResponse(dev, response); break;

            case BluetoothTransferDefinitions.CONTROL_POINT_CMD_IMAGE_BLOCK_WRITE_CHAR_RESPONSE:
                // A block request with a non-zero status byte is dropped without a state change,
                // so only the watchdog in step(device, action) ends the transfer after that.
                if ( response[1] == 0 ) {
                    // Setting ClientImageTransfer here is also what ends the start-command wait in
                    // step(device, action). It comes before the block's thread starts, so that it
                    // cannot overwrite the ClientImageTransferOK that the last block sets.
                    internalState = StatusEnumeration.ClientImageTransfer;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The requested block number comes from bytes 2 to 5 through
                            // BUILD_UINT32.
                            long block = BluetoothTransferDefinitions.BUILD_UINT32( response[5], response[4], response[3], response[2] );
                            sendDataBlockToDevice(dev, block);
                        }
                    }).start();
                }
                break;
            case BluetoothTransferDefinitions.CONTROL_POINT_CMD_SET_NEW_ADDRESS:
                handleSetNewAddress(dev, response);
                break;
            default:
                break;
        }
    }


    /**
     * Receives connection, discovery, MTU, notification and disconnect events from the device. The
     * handlers only set internalState or report status, and the worker reacts by polling.
     */
    private BluetoothLEDevice.BluetoothLEDeviceCB deviceCallback = new BluetoothLEDevice.BluetoothLEDeviceCB() {
        @Override
        public void waitingForConnect(BluetoothLEDevice dev, int milliSecondsLeft, int retry) {
            Log.d(TAG, "Address: "+dev.d.getAddress() + " milliSecondsLeft: "+milliSecondsLeft+" retry: "+retry);
            statusUpdate(dev.d.getAddress(), StatusEnumeration.ClientDeviceConnecting);
        }

        @Override
        public void waitingForDiscovery(BluetoothLEDevice dev, int milliSecondsLeft, int retry) {
            statusUpdate(dev.d.getAddress(), StatusEnumeration.ClientDeviceDiscovering);
        }

        @Override
        public void deviceReady(BluetoothLEDevice dev) {
            Log.d(TAG, "Device is ready !");
            internalState = StatusEnumeration.ClientDeviceReady;
        }

        @Override
        public void deviceFailed(BluetoothLEDevice dev) {
        }

        @Override
        public void deviceConnectTimedOut(BluetoothLEDevice dev) {
            Log.d(TAG, "Device connect timeout !");
            internalState = StatusEnumeration.ClientDeviceConnectTimeout;
        }

        @Override
        public void deviceDiscoveryTimedOut(BluetoothLEDevice dev) {
            Log.d(TAG, "Device discovery timeout !");
            internalState = StatusEnumeration.ClientDeviceDiscoverTimeout;
        }

        @Override
        public void didUpdateCharacteristicData(BluetoothLEDevice dev, BluetoothGattCharacteristic characteristic) {

            // check if update is for client control point
            Log.d(TAG, "Characteristic: "+characteristic.getUuid().toString() + " Value: "+ BluetoothTransferDefinitions.byteToHexString(characteristic.getValue()));
            // UUID.toString gives lowercase hex, so the comparison ignores case. Only
            // control-characteristic notifications are handled.
            if ( characteristic.getUuid().toString().equalsIgnoreCase(BluetoothTransferDefinitions.BLE_TRANSFER_CONTROL_CHAR) ) {
                handleControlPointMessage(dev, characteristic.getValue());
            }
        }

        @Override
        public void didReadCharacteristicData(BluetoothLEDevice dev, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void didUpdateCharacteristicNotification(BluetoothLEDevice dev, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "didUpdateCharacteristicNotification: "+characteristic.getUuid().toString());
        }

        @Override
        public void didUpdateCharacteristicIndication(BluetoothLEDevice dev) {
        }

        @Override
        public void didWriteCharacteristicData(BluetoothLEDevice dev, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "didWriteCharacteristicData: UUID:" + characteristic.getUuid().toString() );
        }

        @Override
        public void deviceDidDisconnect(BluetoothLEDevice dev) {
            // A disconnect while blocks are flowing counts as during programming; any other state,
            // including ClientImageTransferOK, counts as a normal end.
            if (internalState!=StatusEnumeration.ClientImageTransfer){
                internalState = StatusEnumeration.ClientCompleteDeviceDisconnectedPositive;
            }else{
                internalState = StatusEnumeration.ClientCompleteDeviceDisconnectedDuringProgramming;
            }
        }

        @Override
        public void mtuValueChanged(int mtu) {
            // The negotiated value is only logged; the block size comes from the peripheral's own
            // reply instead.
            internalState = StatusEnumeration.ClientDeviceGotMTU;
            Log.d(TAG, "BluetoothTransferClient mtuValueChanged mtu: "+mtu + " internalState:" + internalState);
        }
    };


    /**
     * Forwards progress to the caller's callback: posted to the UI thread when the context is an
     * Activity, otherwise run on the calling block thread. Nothing happens without a callback.
     */
    @Override
    public void progressUpdate(String address, float percent, int currentBlock) {
        if (callback!=null){
            if (context instanceof Activity){
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.progressUpdate(address, percent, currentBlock);
                    }
                });
            }else {
                callback.progressUpdate(address, percent, currentBlock);
            }
        }
    }

    /**
     * Same forwarding as progressUpdate. Callers include the worker, helper threads and the device
     * callbacks, so without an Activity the caller's callback runs on any of them.
     */
    @Override
    public void statusUpdate(final String address, final StatusEnumeration status) {

        if (callback!=null){
            if (context instanceof Activity){
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.statusUpdate(address, status);
                    }
                });
            }else {
                callback.statusUpdate(address, status);
            }
        }
    }
}
