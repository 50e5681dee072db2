/*
 * Sends a command to a BLE peripheral and blocks until the reply arrives, by registering as an
 * Observer of the client. startRequest writes the data and then waits on a per-request
 * responseLock. update collects bytes from type 0 messages into responseBuffer and notifies the
 * waiter once enough have arrived. The static requestLock lets only one request run at a time
 * across all instances, and Close wakes any waiter and detaches from the client.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class BLECommandRequest implements Observer {
    BLEPeripheralClient peripheralClient;
    private ArrayList<Byte> responseBuffer;
    private int expectedResponseCount = -1;// expectedResponseCount当前期望的接收数据的个数；无设置为-1
    private Object responseLock; // responseLock 锁
    /**
     * Static, so requests from every instance of this class share one queue.
     */
    private static Object requestLock = new Object();

    public BLECommandRequest(BLEPeripheralClient client) {
        peripheralClient = client;
    }

    public synchronized void Close() {
        // Clearing responseBuffer before the notify makes a woken startRequest see no data and
        // throw its timeout exception.
        responseBuffer = null;
        try {
            Object lock = responseLock;
            if (lock != null)
                synchronized (lock) {
                    lock.notify();//唤醒当前对象锁的等待线程
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (peripheralClient != null) {
            peripheralClient.deleteObserver(this);
            peripheralClient = null;
        }
    }

    /**
     * 发送数据
     */
    public byte[] startRequest(byte[] data) throws Exception {
        return this.startRequest(data, 3000, 0);
    }

    /**
     * 发送数据
     */
    public byte[] startRequest(byte[] data, int timeouts) throws Exception {
        return this.startRequest(data, timeouts, 0);
    }

    /**
     * timeouts is in milliseconds and 0 waits with no limit, as with Object.wait. expectedCount 0
     * completes on the first notification; otherwise bytes are gathered until at least that many
     * have arrived. If some but too few bytes arrive before the timeout, the bytes gathered so far
     * are returned.
     */
    public byte[] startRequest(byte[] data, int timeouts, int expectedCount) throws Exception {
        byte[] response = null;
        // Close may clear peripheralClient while this waits.
        BLEPeripheralClient client = peripheralClient;
        synchronized (requestLock) {
            // A fresh lock for each request; update copies it to a local and ignores data once it
            // is null again.
            responseLock = new Object();
            synchronized (responseLock) {
                responseBuffer = null;
                this.expectedResponseCount = expectedCount;
                // The observer is added before the write so that a fast reply is not missed.
                client.addObserver(this);
                client.sendData(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                new StringBuilder("---------wait lock:").append(data).toString();
                responseLock.wait(timeouts);
                responseLock = null;
            }

            // Null only if no data came before the wait ended, which includes a wake-up from
            // Close.
            if (responseBuffer == null) {
                this.expectedResponseCount = -1;
                client.deleteObserver(this);
                throw new Exception("request time out:" + data + "!");
            }
            response = new byte[responseBuffer.size()];
            for (int i = 0; i < responseBuffer.size(); i++)
                response[i] = responseBuffer.get(i);

            new StringBuilder("---------response:").append(BLEPeripheralMessage.toHexString(response)).toString();
            responseBuffer = null;
            this.expectedResponseCount = -1;
            client.deleteObserver(this);
        }

        return response;
    }

    /**
     *  发送数据，不接收response
     * @param cmdData
     */
    public void SendDataNotResponseWithThread(byte[] cmdData) {
        // Returns at once; the send runs on the new thread through CommandSendTask.
        Thread sendThread = new Thread(new CommandSendTask(this, cmdData));
        sendThread.start();
    }


    public void SendDataNotResponse(byte[] cmdData) {
        // Goes through sendData(byte[]), so the write type follows the 20-byte rule there.
        peripheralClient.sendData(cmdData);
    }

    @Override
    public void update(Observable observable, Object data) {
        BLEPeripheralMessage peripheralMessage = (BLEPeripheralMessage) data;
        if (peripheralMessage != null) {
            // message type 0: data received from the peripheral
            if (peripheralMessage.type == 0) {
                new StringBuilder("BLECommandRequest update data:").append(BLEPeripheralMessage.toHexString(peripheralMessage.data)).toString();

                // -1 means no request is pending, so unsolicited data is dropped; responseLock is
                // null once the request has stopped waiting.
                Object lock = responseLock;
                if (expectedResponseCount == -1 || lock == null) {
                    return;
                }

                synchronized (lock) {
                    if (responseBuffer == null) {
                        responseBuffer = new ArrayList<>();
                    }

                    for (int i = 0; i < peripheralMessage.data.length; i++)
                        responseBuffer.add(peripheralMessage.data[i]);

                    // Example: with expectedResponseCount 5, a 3-byte message leaves size 3 and
                    // the waiter sleeps on. A further 4 bytes make size 7, which is at least 5, so
                    // the request is released with all 7 bytes.
                    if ((responseBuffer != null && expectedResponseCount == 0)
                            || (responseBuffer != null && responseBuffer.size() >= expectedResponseCount)) {
                        expectedResponseCount = -1;
                        peripheralClient.deleteObserver(this);
                        lock.notify();
                    }
                }
            }
        }
    }
}
