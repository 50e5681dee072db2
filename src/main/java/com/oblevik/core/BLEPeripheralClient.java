/*
 * Wraps the GATT connection to one BluetoothDevice as an Observable, so that observers can receive
 * messages from it. ConnectSynch opens the GATT link and blocks until another thread notifies
 * connectLock or the timeout passes. isConnectedDataService reports whether gatt and both data
 * services are present. Writes go to the characteristic in sendService whose UUID starts with
 * FFE9, and the receive lookup finds FFE4 in receiveService. close tears the link down and clears
 * the cached services and characteristic, so the next connect starts fresh.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Iterator;
import java.util.Observable;

public class BLEPeripheralClient extends Observable {

    BluetoothGatt gatt;

    BluetoothGattService receiveService;
    BluetoothGattService sendService;

    BluetoothGattCharacteristic sendCharacteristic;
    public BluetoothGatt getBluetoothGatt() {
        return this.gatt;
    }

    BluetoothGattCharacteristic receiveCharacteristic;

    /**
     * Widens access so that classes in this package, not only subclasses, can mark the observable
     * changed before notifying; it stays synchronized like Observable's own method.
     */
    @Override
    protected synchronized void setChanged() {
        super.setChanged();
    }

    public BLEPeripheralClient(BluetoothDevice bluetoothDevice) {
        this.device = bluetoothDevice;

    }

    BluetoothDevice device;

    public boolean isConnectedDataService() {
        if (gatt != null && receiveService != null && sendService != null)
            return true;
        else
            return false;
    }

    /**
     * ConnectSynch skips gatt.connect() while this is true; close resets it to false.
     */
    boolean connectedGatt = false;

    Object connectLock = new Object();
    /**
     * Static, so connects on all clients of this class run one at a time.
     */
    private static Object connectSyncLock = new Object();
    /**
     * Result passed from whatever notifies connectLock to the waiting ConnectSynch.
     */
    boolean connectResult = false;

    private BluetoothGattCallback gattCallback = new PeripheralGattCallback(this);

    public boolean ConnectSynch(Context context) throws Exception {
        return ConnectSynch(context, 8000);
    }

    /**
     * 连接设备
     */
    public boolean ConnectSynch(Context context, int timeout) throws Exception {
        // Returns connectResult as it stands when the wait ends, so a timeout with no result gives
        // false. An already connected link skips connect() but still waits.
        boolean ret;
        synchronized (connectSyncLock) {
            synchronized (connectLock) {
                if (this.gatt == null) {
                    // The handle is created once and reused until close nulls it; autoConnect is
                    // false, so this is a direct connection attempt.
                    this.gatt = device.connectGatt(context, false, gattCallback);
                }
                if (!this.connectedGatt)
                {
                    boolean connected = gatt.connect();
                    if (!connected) {
                        throw new Exception("the connection attempt initiated failed.");
                    }
                }
                // wait until the gatt callback reports the result or the timeout passes
                connectResult = false;
                connectLock.wait(timeout);
            }

            ret = connectResult;
            // Reset so that a stale true cannot carry over into the next call.
            connectResult = false;
        }

        return ret;
    }

    public boolean getIsConnectedGatt() {
        return this.connectedGatt;
    }

    /**
     *  关闭连接
     */
    public void close() {
        if (this.gatt != null) {
            // Errors from disconnect or close are ignored so that the fields below are still
            // cleared.
            try {
                this.gatt.disconnect();
                this.gatt.close();
            } catch (Exception ex) { }
            this.gatt = null;
        }

        this.receiveService = null;
        this.sendService = null;
        this.sendCharacteristic = null;
        this.connectedGatt = false;
    }

    /**
     * 发送数据
     * @param value
     * @param writeType  写入类型WRITE_TYPE_NO_RESPONSE，WRITE_TYPE_DEFAULT
     */
    public void sendData(byte[] value, int writeType) {
        BluetoothGattCharacteristic writeCharacteristic = getSendCharacteristic();
        // Nothing is written when no FFE9 characteristic is found, for example while sendService
        // is null.
        if (writeCharacteristic != null) {
            writeCharacteristic.setWriteType(writeType);
            writeCharacteristic.setValue(value);
            gatt.writeCharacteristic(writeCharacteristic);
            new StringBuilder("---sendData:").append(BLEPeripheralMessage.toHexString(value)).append("   by:").append(writeCharacteristic.getUuid()).toString();
        }
    }

    public void sendData(byte[] value) {
        // Values of up to 20 bytes go as a write without response; longer values use the
        // acknowledged default write type.
        if (value.length <= 20)
            sendData(value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        else
            sendData(value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void sendDataWithResponse(byte[] value) {
        sendData(value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * 如果超过20byte发送数据，则分段发送
     */
    public void sendDataWithSpliteData(byte[] value, int writeType) {
        BluetoothGattCharacteristic writeCharacteristic = getSendCharacteristic();
        if (writeCharacteristic != null) {
            if (value.length <= 20) {
                writeCharacteristic.setWriteType(writeType);
                writeCharacteristic.setValue(value);
                gatt.writeCharacteristic(writeCharacteristic);
            } else {
                // Example: 45 bytes go out as chunks of 20, 20 and 5, each followed by a 60 ms
                // pause. Chunks always use WRITE_TYPE_NO_RESPONSE, so writeType only applies to
                // values of 20 bytes or less.
                int pos = 0;
                int dataLen = value.length;
                while (pos < dataLen) {
                    int spliteLen = 20;
                    if (pos + spliteLen > dataLen)
                        spliteLen = dataLen - pos;
                    byte[] spliteData = new byte[spliteLen];
                    for (int i = 0; i < spliteData.length; i++) {
                        spliteData[i] = value[pos];
                        pos++;
                    }
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    writeCharacteristic.setValue(spliteData);
                    gatt.writeCharacteristic(writeCharacteristic);
                    try {
                        // An interruption is ignored and the next chunk is sent anyway.
                        Thread.sleep(60);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
    }

    private BluetoothGattCharacteristic getSendCharacteristic() {
        // The first match is cached in sendCharacteristic and returned on later calls until close.
        if (sendCharacteristic != null)
            return sendCharacteristic;

        if (sendService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> iterator = sendService.getCharacteristics().iterator();
        while (iterator.hasNext())
        {
            BluetoothGattCharacteristic characteristic = iterator.next();
            // Long.toHexString prints lowercase and drops leading zeros. For a UUID written
            // 0000ffe9-0000-1000-..., the high bits print as ffe900001000, so the first four
            // characters are ffe9, which is why the compare ignores case.
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            if (uuid.substring(0, 4).equalsIgnoreCase("FFE9")) {
                sendCharacteristic = characteristic;
                return characteristic;
            }
        }

        return null;
    }

    /**
     * Not cached, unlike the send side; the list is searched on every call.
     */
    BluetoothGattCharacteristic getReceiveDataCharacteristic() {
        if (receiveService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> iterator = receiveService.getCharacteristics().iterator();
        while (iterator.hasNext())
        {
            BluetoothGattCharacteristic characteristic = iterator.next();
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            if (uuid.substring(0, 4).equalsIgnoreCase("FFE4")) {
                return characteristic;
            }
        }

        return null;
    }
}
