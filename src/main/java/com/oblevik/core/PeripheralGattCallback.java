/*
 * Android GATT callback that moves a BLEPeripheralClient through connection, service discovery and
 * incoming data. On connect it waits 500 ms and starts discovery. Discovery keeps FFE0 as the
 * receive service, enabling notifications on its receive characteristic, and FFE5 as the send
 * service. A thread waiting on connectLock is woken with true only after both services are found,
 * or with false on disconnect. Values of the receive characteristic go to the client's observers
 * as type 0 messages.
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
 * Reports connection results through connectLock and forwards receive-characteristic data to
 * observers.
 */
final class PeripheralGattCallback extends BluetoothGattCallback {
	private BLEPeripheralClient peripheralClient;
	PeripheralGattCallback(BLEPeripheralClient client) {
		peripheralClient = client;
	}
	/**
	 * An interrupted sleep is ignored and discovery still starts; discovery uses the client's gatt
	 * field, not the gatt argument.
	 */
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (newState==BluetoothProfile.STATE_CONNECTED) {
			peripheralClient.connectedGatt = true;
			// Attempts to discover services after successful connection
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			peripheralClient.gatt.discoverServices();
			
		}
		else if (newState==BluetoothProfile.STATE_DISCONNECTED) {
			// The services are cleared and the client closed before connectResult is set, so a
			// woken waiter sees no usable services.
			peripheralClient.connectedGatt = false;
			peripheralClient.receiveService = null;
			peripheralClient.sendService = null;
			peripheralClient.close();
			synchronized (peripheralClient.connectLock) {
				peripheralClient.connectResult = false;
				peripheralClient.connectLock.notify();
			}
		}
		else {
			new StringBuilder("onConnectionStateChange other:").append(status).toString();
		}
		
	}
	/**
	 * On a failed discovery status nothing is set or notified, so this callback does not wake a
	 * connectLock waiter.
	 */
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		List<BluetoothGattService> services;
        if (status == BluetoothGatt.GATT_SUCCESS) {
        	services = gatt.getServices();
        	for (Iterator<BluetoothGattService> iterator = services.iterator(); iterator.hasNext();) {
				BluetoothGattService service = iterator.next();
				// Key is the first four hex digits of the upper 64 UUID bits: 0000ffe0-0000-1000-…
				// gives 0x0000ffe000001000, which toHexString writes without leading zeros as
				// "ffe000001000", so the key is "ffe0".
				String uuidStr = Long.toHexString(service.getUuid().getMostSignificantBits()).substring(0, 4);
				if(uuidStr.equalsIgnoreCase("FFE0")) {
					peripheralClient.receiveService = service;
					// Enables notifications
					peripheralClient.receiveCharacteristic = peripheralClient.getReceiveDataCharacteristic();
					BluetoothGattCharacteristic ch = peripheralClient.receiveCharacteristic;
					peripheralClient.gatt.setCharacteristicNotification(ch, true);
					// 0x2902 is the standard Client Characteristic Configuration descriptor;
					// ENABLE_NOTIFICATION_VALUE written to it turns on notifications.
					UUID desUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
					BluetoothGattDescriptor descriptor = ch.getDescriptor(desUuid);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					peripheralClient.gatt.writeDescriptor(descriptor);
				}
				else if (uuidStr.equalsIgnoreCase("FFE5")) {
					peripheralClient.sendService = service;
				}
				// Stops scanning once both services are known.
				if ((peripheralClient.receiveService!=null) && (peripheralClient.sendService!=null)) {
					break;
				}
			}
        	// FFE0 or FFE5 alone leaves connectResult untouched and the waiter unnotified.
        	if((peripheralClient.receiveService!=null) && (peripheralClient.sendService!=null)) {
        		synchronized (peripheralClient.connectLock) {
					peripheralClient.connectResult = true;
					peripheralClient.connectLock.notify();
				}
        	}
        	
        }

	}
	public final void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		new StringBuilder("---------BLEPeripheralClient onCharacteristicChanged\uff1a")
				.append(BLEPeripheralMessage.bytesToString(characteristic.getValue())).toString();
		// Notifications and reads both arrive as type 0 messages, and only for the receive
		// characteristic.
		if (characteristic==peripheralClient.receiveCharacteristic) {
			peripheralClient.setChanged();
			peripheralClient.notifyObservers(new BLEPeripheralMessage(peripheralClient, 0, characteristic.getValue()));
		}
	}
	/**
	 * The read status is not checked, so the current value is forwarded whether or not the read
	 * succeeded.
	 */
	public final void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		new StringBuilder("---------BLEPeripheralClient onCharacteristicRead\uff1a")
				.append(BLEPeripheralMessage.bytesToString(characteristic.getValue())).toString();
		if (characteristic==peripheralClient.receiveCharacteristic) {
			peripheralClient.setChanged();
			peripheralClient.notifyObservers(new BLEPeripheralMessage(peripheralClient, 0, characteristic.getValue()));
		}
	}
}
