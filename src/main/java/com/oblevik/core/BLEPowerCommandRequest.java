/*
 * Queries and sets a timer device's power state through its power characteristics. It observes the
 * client from construction on. startRequestIsPowerOn starts an asynchronous read and waits on
 * responseLock until update stores the bytes of a type 1 message and notifies. The static
 * requestLock lets only one query run at a time across instances, and Close detaches from the
 * client.
 */
package com.oblevik.core;

import java.util.Observable;
import java.util.Observer;

public class BLEPowerCommandRequest implements Observer {
    private BLEPeripheralClientTimer timerClient;

    private Object responseLock = new Object();
    private static Object requestLock = new Object();
    /**
     * Set by update, and cleared by the requester before each read and after use.
     */
    private byte[] powerState;

    public BLEPowerCommandRequest(BLEPeripheralClientTimer client) {
        timerClient = client;
        timerClient.addObserver(this);
    }

    public synchronized void Close() {
        if (timerClient != null) {
            timerClient.deleteObserver(this);
            timerClient = null;
        }
    }

    /**
     * 开关指令查询
     */
    public boolean startRequestIsPowerOn() throws Exception {
        return startRequestIsPowerOn(5000);
    }

    /**
     * Example: a reply whose first byte is 0x3f or 0xff gives true, and 0x00 gives false. No reply
     * within timeouts ms throws.
     */
    public boolean startRequestIsPowerOn(int timeouts) throws Exception {
        boolean isOn = false;
        byte[] state;
        synchronized (requestLock) {
            synchronized (responseLock) {
                powerState = null;
                // The read starts while responseLock is held, and update needs that lock to
                // notify, so the reply cannot be signalled before this thread is waiting.
                timerClient.ReadPowerStateAnsy();

                responseLock.wait(timeouts);
                // Taken under the lock, since a later type 1 message may replace powerState.
                state = powerState;
            }

            if (state == null) {
                throw new Exception("request time out:startRequestIsPowerOn!");
            }

            isOn = false;
            if (state[0] == (byte)0x3f || state[0] == (byte)0xff) {
                isOn = true;
            }
            powerState = null;
        }
        return isOn;
    }

    /**
     * Writes the single byte 0x04 to the FFF1 characteristic.
     */
    public void sendOpenIO2() {
        byte[] cmd = new byte[1];
        cmd[0] = (byte)0x4;
        timerClient.writeValueToPowerEnableCharacteristic(cmd);
    }

    /**
     * 0x3f switches on and 0x00 switches off, through FFF2; the query also reads 0x3f as on.
     */
    public void sendPowerOn(boolean isPowerOn) {
        if (isPowerOn) {
            byte[] cmd = new byte[1];
            cmd[0] = (byte)0x3f;
            timerClient.writeValueToPowerWriteCharacteristic(cmd);
        } else {
            byte[] cmd = new byte[1];
            cmd[0] = (byte)0x00;
            timerClient.writeValueToPowerWriteCharacteristic(cmd);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        BLEPeripheralMessage message = (BLEPeripheralMessage)data;
        if (message == null)
            return;

        // 电源开关
        if (message.type == 1) {
            synchronized (responseLock) {
                powerState = message.data;
                // A type 1 message with null data wakes no one, so the waiter sleeps until its
                // timeout.
                if (powerState != null) {
                    responseLock.notify();
                }
            }
        }
    }
}
