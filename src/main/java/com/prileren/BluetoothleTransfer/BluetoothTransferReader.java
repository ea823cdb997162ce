/*
 * Compresses one, two or three byte arrays with native routines (or keeps a byte array as given)
 * and then serves the result as numbered blocks, each a 4-byte header derived from the block index
 * followed by up to blockSize - 4 payload bytes. Every constructor sets data, totalSize and
 * totalBlocks the same way and starts blockNumber at 0. next() builds the block at the current
 * blockNumber, and hasNext() and getPercent() read it too. None of the shown methods change
 * blockNumber after construction, so the position moves only through the Lombok-generated setter.
 */
package com.prileren.BluetoothleTransfer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class BluetoothTransferReader {
    private static  final String TAG = BluetoothTransferReader.class.getSimpleName();
    static {
        // Runs once when the class is initialised, so the native compress methods are bound before
        // any constructor can call them.
        System.loadLibrary("ble_jni");
    }
    /**
     * Implemented in the ble_jni library; the returned array becomes the whole payload that next()
     * slices into blocks.
     */
    private static native byte[] compress(byte[] in);
    private static native byte[] compress2(byte[] in1, byte[] in2);
    private static native byte[] compress3(byte[] in1, byte[] in2, byte[] in3);

    /**
     * Writes the bytes to mytest/fileName under the app's files directory, creating the directory
     * first if needed. Any exception, including a failed open or write, is caught and ignored, so
     * the caller gets no signal of failure.
     */
    private void writeFile(Context ctx, byte[] arrayBytes , String fileName){
        try {
            String path = ctx.getFilesDir().getAbsolutePath() + "/mytest";
            File dir = new File(path);
            if(!dir.exists())
                dir.mkdirs();
            Log.d(TAG,"path: "+path + " " + dir.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(path + File.separator + fileName);
            fos.write(arrayBytes);
            fos.close();
        }catch (Exception e){}
    }

    /**
     * Payload after compression, or the raw input for the uncompressed constructor; next() copies
     * blocks out of it.
     */
    private byte[] data;
    private int totalSize;
    private int totalBlocks;
    private int blockSize;
    private int blockNumber;

    public BluetoothTransferReader(Context context, byte[] source , int blockSize) throws IOException {

        Log.d(TAG,"=====>>>>>>>> source:"+source.length+" blockSize:"+blockSize);
        this.data = compress(source);

        this.blockSize = blockSize;
        this.totalSize = this.data.length;
        // Each block carries blockSize - 4 payload bytes after its header, and a partial tail
        // counts as one more block. Example: blockSize 20 and totalSize 100 give 100 / 16 = 6 with
        // remainder 4, so totalBlocks is 7. blockSize must exceed 4, because a value of 4 divides
        // by zero.
        this.totalBlocks = this.totalSize / (this.blockSize - 4);
        if ((this.totalSize % (this.blockSize - 4)) > 0) {
            this.totalBlocks++;
        }
        Log.d(TAG,  " blockSize:" + blockSize + " totalSize:" + this.totalSize + " totalBlocks:" + this.totalBlocks);
        this.blockNumber = 0;
    }

    BluetoothTransferReader(Context context, byte[] bitmap, int type, int blockSize , String file) throws IOException {

        // Stored without compression; the other constructors all pass their input through a native
        // compress call first.
        this.data = bitmap;

        this.blockSize = blockSize;
        this.totalSize = this.data.length;
        this.totalBlocks = this.totalSize / (this.blockSize - 4);
        if ((this.totalSize % (this.blockSize - 4)) > 0) {
            this.totalBlocks++;
        }

        this.blockNumber = 0;
    }
    BluetoothTransferReader(Context context, byte[] data, int type, int blockSize) throws IOException {
        BluetoothLcdParameter parameter = new BluetoothLcdParameter(type);
        // For a DoubleMirror panel the input is split into two equal halves and compressed as a
        // pair. With an odd length the last byte is left out, e.g. length 11 gives two 5-byte
        // halves and byte 10 is never copied.
        if (parameter.getMirror() == BluetoothLcdParameter.LcdMirror.DoubleMirror) {
            byte[] buff1 = new byte[data.length/2];
            byte[] buff2 = new byte[data.length/2];
            System.arraycopy(data,0,buff1, 0, buff1.length);
            System.arraycopy(data,buff1.length,buff2, 0, buff2.length);
            this.data = compress2(buff1, buff2);
        } else {
            this.data = compress(data);
        }
        this.blockSize = blockSize;
        this.totalSize = this.data.length;
        this.totalBlocks = this.totalSize / (this.blockSize - 4);
        if ((this.totalSize % (this.blockSize - 4)) > 0) {
            this.totalBlocks++;
        }
        this.blockNumber = 0;
    }

    public BluetoothTransferReader(byte[] data1, byte[] data2, int blockSize) throws IOException {
        this.data = compress2(data1, data2);

        this.blockSize = blockSize;
        this.totalSize = this.data.length;
        this.totalBlocks = this.totalSize / (this.blockSize - 4);
        if ((this.totalSize % (this.blockSize - 4)) > 0) {
            this.totalBlocks++;
        }
        this.blockNumber = 0;

    }

    public BluetoothTransferReader(byte[] data1, byte[] data2, byte[] data3, int blockSize) throws IOException {
        this.data = compress3(data1, data2, data3);

        this.blockSize = blockSize;
        this.totalSize = this.data.length;
        this.totalBlocks = this.totalSize / (this.blockSize - 4);
        if ((this.totalSize % (this.blockSize - 4)) > 0) {
            this.totalBlocks++;
        }
        this.blockNumber = 0;

    }

    /**
     * Counts the current block as already sent, so blockNumber 6 of 7 blocks reports 100. With
     * zero blocks the float division yields Infinity instead of throwing.
     */
    public float getPercent() {
        return (float)(this.blockNumber+1) / this.totalBlocks * 100.0f;
    }
    byte[] next() {
        byte[] buff;
        int length = blockSize;
        int delta;
        // Byte offset in data where this block's payload starts.
        delta = blockNumber * (blockSize - 4);
        if (blockNumber == totalBlocks - 1) {
            // The last block carries only the remainder. Example: totalSize 100 and blockSize 20
            // on block 6 give delta 96 and length 100 - 96 + 4 = 8.
            length = totalSize - delta + 4;
        }
        Log.d(TAG,"BluetoothLETransferReader next (length:" + length + " totalBlocks:" + this.totalBlocks + " blockNumber:" + this.blockNumber + " blockSize:" + this.blockSize + " totalSize:" + this.totalSize + ")");
        buff = new byte[length];

        // 4-byte block number header
        for (int i = 0; i < 4; i++) {
            // Byte i of the header comes from blockNumber, so the receiver can place each block by
            // its index.
            buff[i] = BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(blockNumber, i);
        }

        System.arraycopy(this.data, delta, buff, 4, length - 4);

        return buff;
    }

    boolean hasNext() {
        // Returns false only while positioned on the last block. With totalBlocks 0 it compares
        // against -1 and returns true.
        return blockNumber != totalBlocks - 1;
    }

}
