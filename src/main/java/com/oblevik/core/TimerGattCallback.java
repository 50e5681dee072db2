/*
 * Android GATT callback for a BLEPeripheralClientTimer, running the same connect, discovery and
 * disconnect sequence as the plain peripheral callback. It also records FFF0 as the power service
 * and FE00 as the timer service. Reads are routed by characteristic. Receive-characteristic values
 * become type 0 messages, FFF3 values type 1 and FE01 values type 2.
 * BLETimerCommandRequest.update() takes type 2 as the device time that unblocks
 * startRequestDateTime().
 */
package com.oblevik.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Same flow as PeripheralGattCallback, but it uses timerConnectLock and timerConnectResult, and
 * requires four services.
 */
final class TimerGattCallback extends BluetoothGattCallback {
	private BLEPeripheralClientTimer timerClient;
	TimerGattCallback(BLEPeripheralClientTimer client) {
		timerClient = client;
	}
	/**
	 * An interrupted sleep is ignored; discovery then runs on the client's gatt field.
	 */
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (newState==BluetoothProfile.STATE_CONNECTED) {
			timerClient.timerConnectedGatt = true;
			// Attempts to discover services after successful connection
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			timerClient.gatt.discoverServices();
			
		}
		else if (newState==BluetoothProfile.STATE_DISCONNECTED) {
			timerClient.timerConnectedGatt = false;
			timerClient.receiveService = null;
			timerClient.sendService = null;
			// The client is closed before timerConnectResult is set to false and the waiter is
			// woken.
			timerClient.close();
			synchronized (timerClient.timerConnectLock) {
				timerClient.timerConnectResult = false;
				timerClient.timerConnectLock.notify();
			}
		}
		else {
			new StringBuilder("onConnectionStateChange other:").append(status).toString();
		}
		
	}
	/**
	 * A failed discovery status sets nothing and notifies no timerConnectLock waiter.
	 */
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		List<BluetoothGattService> services;
        if (status == BluetoothGatt.GATT_SUCCESS) {
        	services = gatt.getServices();
        	for (Iterator<BluetoothGattService> iterator = services.iterator(); iterator.hasNext();) {
				BluetoothGattService service = iterator.next();
				// Same four-hex-digit key as the plain callback: a 0000fe00-… UUID gives
				// "fe00000001000" and the key "fe00".
				String uuidStr = Long.toHexString(service.getUuid().getMostSignificantBits()).substring(0, 4);
				if(uuidStr.equalsIgnoreCase("FFE0")) {
					timerClient.receiveService = service;
					timerClient.receiveCharacteristic = timerClient.getReceiveDataCharacteristic();
					// Enables notifications
					timerClient.gatt.setCharacteristicNotification(timerClient.receiveCharacteristic, true);
					// The peripheral sends notifications only once its 0x2902 descriptor is written.
					BluetoothGattDescriptor descriptor = timerClient.receiveCharacteristic.getDescriptor(
							UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					timerClient.gatt.writeDescriptor(descriptor);
				}
				else if (uuidStr.equalsIgnoreCase("FFE5")) {
					timerClient.sendService = service;
				}
				else if(uuidStr.equalsIgnoreCase("FFF0")) {
					timerClient.powerService = service;
				}
				else if(uuidStr.equalsIgnoreCase("FE00")) {
					timerClient.timerService = service;
				}
				// Scanning stops only once all four services are known.
				if ((timerClient.receiveService!=null) && (timerClient.sendService!=null)
						&&(timerClient.powerService!=null)&&(timerClient.timerService!=null)) {
					break;
				}
			}
        	// timerConnectResult becomes true only when FFE0, FFE5, FFF0 and FE00 are all present.
        	// A partial match notifies no waiter.
        	if((timerClient.receiveService!=null) && (timerClient.sendService!=null)
        			&&(timerClient.powerService!=null)&&(timerClient.timerService!=null)) {
        		synchronized (timerClient.timerConnectLock) {
					timerClient.timerConnectResult = true;
					timerClient.timerConnectLock.notify();
				}
        	}
        	
        }

	}
	/**
	 * Only notifications from the stored receive characteristic reach observers; others are
	 * ignored.
	 */
	public final void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		new StringBuilder("---------BLEPeripheralClientTimer onCharacteristicChanged\uff1a")
				.append(BLEPeripheralMessage.bytesToString(characteristic.getValue())).toString();
		
		if (characteristic==timerClient.receiveCharacteristic) {
			timerClient.setChanged();
			timerClient.notifyObservers(new BLEPeripheralMessage(timerClient, 0, characteristic.getValue()));
		}
	}
	/**
	 * The read status is not checked. Any characteristic other than the receive one, FFF3 or FE01
	 * is read without notifying observers.
	 */
	public final void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		String uuidStr = Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0, 4);
		
		new StringBuilder("---------BLEPeripheralClientTimer onCharacteristicRead\uff1a")
				.append(BLEPeripheralMessage.bytesToString(characteristic.getValue()))
				.append("    Characteristic:").append(uuidStr).toString();
		// The receive characteristic is checked first by identity, and the return keeps it from
		// also matching a UUID branch.
		if (characteristic==timerClient.receiveCharacteristic) {
			timerClient.setChanged();
			timerClient.notifyObservers(new BLEPeripheralMessage(timerClient, 0, characteristic.getValue()));
			return;
		}
		else if (uuidStr.equalsIgnoreCase("FFF3")) {
			 timerClient.setChanged();
			 timerClient.notifyObservers(new BLEPeripheralMessage(timerClient, 1, characteristic.getValue()));
			
		}
		else if(uuidStr.equalsIgnoreCase("FE01")) {
			timerClient.setChanged();
			timerClient.notifyObservers(new BLEPeripheralMessage(timerClient, 2, characteristic.getValue()));
		}
	}
}
