/*
 * Extends the peripheral client for a timer device that has a power service and a timer service
 * besides the FFE9/FFE4 data pair. It replaces the connect logic with its own callback, locks and
 * connected flag, so the base class's connect state is not used by these overrides. Power state
 * and device time are read asynchronously, with the values delivered through the GATT callback.
 * Power and timer values are written with acknowledged writes to characteristics found by the
 * first four hex digits of their UUIDs. close also drops the power and timer lookups, so a
 * reconnect searches again.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Iterator;

public class BLEPeripheralClientTimer extends BLEPeripheralClient {
    @Override
    public BluetoothGatt getBluetoothGatt() {
        return this.gatt;
    }

    /**
     * 计时器服务和UUID
     */
    BluetoothGattService timerService;
    /**
     * BLE power 服务和UUID
     */
    BluetoothGattService powerService;

    public BLEPeripheralClientTimer(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
        this.device = bluetoothDevice;

    }

    @Override
    public boolean isConnectedDataService() {
        if (this.gatt != null && receiveService != null && sendService != null)
            return true;
        else
            return false;
    }

    /**
     * Separate from the base connectedGatt, which these overrides never read.
     */
    boolean timerConnectedGatt = false;

    Object timerConnectLock = new Object();
    /**
     * Static and distinct from the base connectSyncLock, so timer connects queue only among
     * themselves.
     */
    private static Object timerConnectSyncLock = new Object();
    boolean timerConnectResult = false;

    /**
     * Used in place of the base gattCallback whenever this class creates gatt.
     */
    private BluetoothGattCallback timerGattCallback = new TimerGattCallback(this);

    @Override
    public boolean ConnectSynch(Context context) throws Exception {
        // Shorter default wait than the base class: 5000 ms instead of 8000.
        return ConnectSynch(context, 5000);
    }

    @Override
    public boolean ConnectSynch(Context context, int timeout) throws Exception {
        // Same flow as the base method, but on the timer lock and flag. The result is
        // timerConnectResult when the wait ends, and false on timeout.
        boolean ret;
        synchronized (timerConnectSyncLock) {
            synchronized (timerConnectLock) {
                if (this.gatt == null) {
                    // autoConnect is false, and the handle is reused by later calls until close
                    // sets it to null.
                    this.gatt = device.connectGatt(context, false, timerGattCallback);
                }

                // When the timer flag already says connected, no new connect is started, but the
                // call still waits for a notify or the timeout.
                if (!this.timerConnectedGatt) {
                    boolean connected = gatt.connect();
                    if (!connected) {
                        throw new Exception("the connection attempt initiated failed.");
                    }
                }
                // Reset before waiting so that only a result set during this wait counts.
                timerConnectResult = false;
                timerConnectLock.wait(timeout);
            }

            ret = timerConnectResult;
            // Cleared so that the next call starts from false.
            timerConnectResult = false;
        }

        return ret;
    }

    @Override
    public boolean getIsConnectedGatt() {
        return timerConnectedGatt;
    }

    @Override
    public void close() {
        if (gatt != null) {
            gatt.disconnect();
            try {
                gatt.close();
            } catch (Exception ex) { }
            // With gatt null, the next ConnectSynch creates a new handle with the timer callback.
            gatt = null;
        }

        receiveService = null;
        sendService = null;
        powerService = null;
        timerService = null;
        // The cached characteristics are cleared so that a new connection looks them up again.
        sendCharacteristic = null;
        powerReadCharacteristic = null;
        timeReadWriteCharacteristic = null;
        timerConnectedGatt = false;
    }

    @Override
    public void sendData(byte[] value, int writeType) {
        // Calls this class's own private lookup, which shares the sendCharacteristic cache field
        // with the base class.
        BluetoothGattCharacteristic writeCharacteristic = getSendCharacteristic();
        if (writeCharacteristic != null) {
            writeCharacteristic.setWriteType(writeType);
            writeCharacteristic.setValue(value);
            // Reached only when an FFE9 characteristic was found; otherwise nothing is sent.
            gatt.writeCharacteristic(writeCharacteristic);
            new StringBuilder("---sendData:").append(BLEPeripheralMessage.toHexString(value)).append("   by:").append(writeCharacteristic.getUuid()).toString();
        }
    }

    @Override
    public void sendDataWithResponse(byte[] value) {
        sendData(value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    @Override
    public void sendData(byte[] value) {
        // Same 20-byte rule as the base class: short values go without response and longer ones
        // use the default write.
        if (value.length <= 20)
            sendData(value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        else
            sendData(value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }


    /**
     * Private, so it does not override the base version. Base methods such as
     * sendDataWithSpliteData still use their own copy, and both fill the same sendCharacteristic
     * field.
     */
    private BluetoothGattCharacteristic getSendCharacteristic() {
        if (sendCharacteristic != null)
            return sendCharacteristic;

        if (sendService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> iterator = sendService.getCharacteristics().iterator();
        while (iterator.hasNext())
        {
            BluetoothGattCharacteristic characteristic = iterator.next();
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            if (uuid.substring(0, 4).equalsIgnoreCase("FFE9")) {
                sendCharacteristic = characteristic;
                return characteristic;
            }
        }

        return null;
    }

    /**
     * Overrides the package-private base method; final keeps subclasses from changing the FFE4
     * lookup.
     */
    final BluetoothGattCharacteristic getReceiveDataCharacteristic() {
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

    //*************************************************
    //* Power
    //**************************************************
    /**
     * PowerService 下的UUID
     */
    private BluetoothGattCharacteristic powerReadCharacteristic;

    /**
     * 读取power的开关状态
     */
    public void ReadPowerStateAnsy() {
        // The value comes later through the GATT callback, not as a return value. The FFF3
        // characteristic is looked up on the first call and kept until close; without it nothing
        // is read.
        if (powerReadCharacteristic == null) {
            powerReadCharacteristic = getPowerReadCharacteristic();
        }
        if (powerReadCharacteristic != null)
            gatt.readCharacteristic(powerReadCharacteristic);
    }

    /**
     * FFF1 is searched on every call, and nothing is written if powerService or the characteristic
     * is missing.
     */
    public void writeValueToPowerEnableCharacteristic(byte[] value) {
        BluetoothGattCharacteristic writeCharacteristic = getPowerEnableCharacteristic();
        if (writeCharacteristic != null) {
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            writeCharacteristic.setValue(value);
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * Same pattern on FFF2; BLEPowerCommandRequest writes the byte 0x3f or 0x00 here.
     */
    public void writeValueToPowerWriteCharacteristic(byte[] value) {
        BluetoothGattCharacteristic writeCharacteristic = getPowerWriteCharacteristic();
        if (writeCharacteristic != null) {
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            writeCharacteristic.setValue(value);
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * Uses the FE01 lookup directly rather than the field that ReadDeviceTimeAnsy caches.
     */
    public void writeValueToTimerDataWriteCharacteristic(byte[] value) {
        BluetoothGattCharacteristic writeCharacteristic = getTimeReadAndWriteCharacteristic();
        if (writeCharacteristic != null) {
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            writeCharacteristic.setValue(value);
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * 获取FFF1 的 UUID,Power开关控制
     * @return
     */
    private BluetoothGattCharacteristic getPowerEnableCharacteristic() {
        if (powerService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> iterator = powerService.getCharacteristics().iterator();
        while (iterator.hasNext())
        {
            BluetoothGattCharacteristic characteristic = iterator.next();
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            if (uuid.substring(0, 4).equalsIgnoreCase("FFF1")) {
                return characteristic;
            }
        }

        return null;
    }

    /**
     * FFF3 的UUID,Power 状态读取
     * @return
     */
    private BluetoothGattCharacteristic getPowerReadCharacteristic() {
        if (powerService == null)
            return null;

        // Returns the first FFF3 match; ReadPowerStateAnsy keeps the result until close.
        Iterator<BluetoothGattCharacteristic> iterator = powerService.getCharacteristics().iterator();
        while (iterator.hasNext())
        {
            BluetoothGattCharacteristic characteristic = iterator.next();
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            if (uuid.substring(0, 4).equalsIgnoreCase("FFF3")) {
                return characteristic;
            }
        }

        return null;
    }

    /**
     * FFF2 的UUID,Power 状态控制
     * @return
     */
    private BluetoothGattCharacteristic getPowerWriteCharacteristic() {
        if (powerService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> iterator = powerService.getCharacteristics().iterator();
        // Returns the first FFF2 match, searched again on each call.
        while (iterator.hasNext())
        {
            BluetoothGattCharacteristic characteristic = iterator.next();
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            if (uuid.substring(0, 4).equalsIgnoreCase("FFF2")) {
                return characteristic;
            }
        }

        return null;
    }

    //*******************************************************
    //*Timer
    //*******************************************************
    private BluetoothGattCharacteristic timeReadWriteCharacteristic;
    public void ReadDeviceTimeAnsy() {
        // Asynchronous like ReadPowerStateAnsy; FE01 is looked up on the first call and kept until
        // close.
        if (timeReadWriteCharacteristic == null) {
            timeReadWriteCharacteristic = getTimeReadAndWriteCharacteristic();
        }
        if (timeReadWriteCharacteristic != null)
            gatt.readCharacteristic(timeReadWriteCharacteristic);
    }

    /**
     * Public and uncached; returns the first FE01 match, or null while timerService is unknown.
     */
    public BluetoothGattCharacteristic getTimeReadAndWriteCharacteristic() {
        if (timerService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> iterator = timerService.getCharacteristics().iterator();
        while (iterator.hasNext())
        {
            BluetoothGattCharacteristic characteristic = iterator.next();
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            if (uuid.substring(0, 4).equalsIgnoreCase("FE01")) {
                return characteristic;
            }
        }

        return null;
    }


    /**
     * 获取Timer 上 UUID
     * @return
     */
    public BluetoothGattCharacteristic getTimerDataCharacteristic() {
        // Returns the first FE03 match in timerService, or null.
        if (timerService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> iterator = timerService.getCharacteristics().iterator();
        while (iterator.hasNext())
        {
            BluetoothGattCharacteristic characteristic = iterator.next();
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            if (uuid.substring(0, 4).equalsIgnoreCase("FE03")) {
                return characteristic;
            }
        }

        return null;
    }

    /**
     * The same search, for FE05.
     */
    public BluetoothGattCharacteristic getTimerEventEnableCharacteristic() {
        if (timerService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> iterator = timerService.getCharacteristics().iterator();
        while (iterator.hasNext())
        {
            BluetoothGattCharacteristic characteristic = iterator.next();
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            if (uuid.substring(0, 4).equalsIgnoreCase("FE05")) {
                 return characteristic;
            }
        }

        return null;
    }

    /**
     * The same search, for FE06.
     */
    public BluetoothGattCharacteristic getTimerPortEnableCharacteristic() {
        if (timerService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> iterator = timerService.getCharacteristics().iterator();
        while (iterator.hasNext())
        {
            BluetoothGattCharacteristic characteristic = iterator.next();
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            if (uuid.substring(0, 4).equalsIgnoreCase("FE06")) {
                return characteristic;
            }
        }

        return null;
    }
}
