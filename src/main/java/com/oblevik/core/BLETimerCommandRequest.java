/*
 * Sends timer commands to a BLE timer peripheral over its GATT characteristics and reads back the
 * device clock. The constructor registers this object as an observer of the timer client, and
 * update() receives the client's messages. startRequestDateTime() starts an asynchronous read and
 * blocks on responseLock until update() stores a type 2 payload, then decodes it with
 * getTimeByData(). The static builders produce the byte payloads that the send methods write to
 * the client's characteristics. Close() detaches the observer.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class BLETimerCommandRequest implements Observer {
	private BLEPeripheralClientTimer timerClient;
	/**
	 * Last device-time payload; update() writes it under responseLock, and startRequestDateTime()
	 * clears it before each read and after decoding.
	 */
	private byte[] response;
	private Object responseLock = new Object();
	/**
	 * Static, so only one time request is in flight across all instances; a second caller blocks
	 * until the first has its answer or times out.
	 */
	private static Object requestLock = new Object();
	public BLETimerCommandRequest(BLEPeripheralClientTimer peripheralClient) {
		timerClient = peripheralClient;
		timerClient.addObserver(this);
	}
	/**
	 * Calling it again does nothing, because timerClient is already null after the first call.
	 */
	public synchronized void Close() {
		if(timerClient!=null) {
			timerClient.deleteObserver(this);
			timerClient = null;
		}
	}
	public Calendar startRequestDateTime() throws Exception {
		return startRequestDateTime(5000);
	}
	
	/**
	 * The read starts while responseLock is held, so update() cannot store and notify before
	 * wait() begins; wait() releases the lock until notified or timeout ms pass (0 waits without
	 * limit). If no payload arrived by then, response is still null and the exception is thrown.
	 */
	public Calendar startRequestDateTime(int timeout) throws Exception {
		synchronized (requestLock) {
			synchronized (responseLock) {
				response = null;
				timerClient.ReadDeviceTimeAnsy();
				responseLock.wait(timeout);
			}
			if(response==null) {
				throw new Exception("request time out:startRequestIsPowerOn!");
			}
			else {
				Calendar calendar = getTimeByData(response);
				// Leaves no stored payload between requests.
				response = null;
				return calendar;
			}			
		}
	}
	/**
	 * Builds the 12-byte event command with getCommandDataForEveryDayEvent() and writes it to the
	 * timer data characteristic.
	 */
	public void sendTimerEventByHour(int hour, int minuter, int year, int month, int day, boolean isTimingOn, boolean isEveryDay, int eventNum) {
		byte[] command;
		command = getCommandDataForEveryDayEvent(eventNum, hour, minuter, year, month, day, isTimingOn, isEveryDay);		
		BluetoothGattCharacteristic characteristic;
		BluetoothGatt gatt;
		characteristic = timerClient.getTimerDataCharacteristic();
		gatt = timerClient.getBluetoothGatt();
		// With no GATT connection or no such characteristic the command is dropped without any error.
		if(gatt==null || characteristic==null) return;
		characteristic.setValue(command);
		gatt.writeCharacteristic(characteristic);	
	}
	
	/**
	 * Writes the index bitmask from getCommandDataForOpenEvents() to the event enable
	 * characteristic; it is dropped silently like the event command.
	 */
	public void sendOpenEventsByIndexs(ArrayList<Integer> indexs) {
		byte[] command;
		command = getCommandDataForOpenEvents(indexs);
		BluetoothGattCharacteristic characteristic;
		BluetoothGatt gatt;
		characteristic = timerClient.getTimerEventEnableCharacteristic();
		gatt = timerClient.getBluetoothGatt();
		if(gatt==null || characteristic==null) return;
		characteristic.setValue(command);
		gatt.writeCharacteristic(characteristic);
	}
	
	public void sendOpenPorts() {
		byte[] command = new byte[]{0x09, 0x00};
		BluetoothGattCharacteristic characteristic;
		BluetoothGatt gatt;
		characteristic = timerClient.getTimerPortEnableCharacteristic();
		gatt = timerClient.getBluetoothGatt();
		if(gatt==null || characteristic==null) return;
		characteristic.setValue(command);
		gatt.writeCharacteristic(characteristic);
	}
	
	/**
	 * Unlike the other send methods, this hands the 7-byte current-time payload to the client's
	 * own write helper instead of writing the characteristic here.
	 */
	public void sendTimingDeviceTime() {		
		byte[] command;
		command = getCommandDataForSetCurrentTime();
		timerClient.writeValueToTimerDataWriteCharacteristic(command);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// A non-null argument that is not a BLEPeripheralMessage throws ClassCastException here.
		BLEPeripheralMessage pm = (BLEPeripheralMessage) data;
		// messages of type 2 carry the device time
		if(pm!=null && pm.type == 2) {
			synchronized (responseLock) {
				this.response = pm.data;
				// A null payload overwrites response without waking the waiter, so that request
				// ends in the timeout exception.
				if(response!=null) {
					responseLock.notify();
				}
			}			
		}
	}
	/*
	 * Decodes second, minute, hour, day, month and a two-byte little-endian year.
	 */
	public static Calendar getTimeByData(byte[] data) {
		// Data shorter than 7 bytes yields null instead of a Calendar.
		Calendar calendar = null;
		if(data.length>=7) {
			int second;
			int minuter;
			int hour;
			int day;
			int month;
			second = data[0]&0xFF;
			minuter = data[1]&0xFF;
			hour = data[2]&0xFF;
			day = data[3]&0xFF;
			month = data[4]&0xFF;
			// The device month is 1-based and Calendar.MONTH is 0-based, so byte 1 becomes 0,
			// January.
			month -=1;
			byte[] yearBytes = new byte[4];
			yearBytes[0] = data[5];
			yearBytes[1] = data[6];
			yearBytes[2] = 0;
			yearBytes[3] = 0;
			int year = 0;
			
			// After reversal the array is {0, 0, data[6], data[5]}, so the loop below gives
			// data[6]<<8 | data[5]; for example bytes 0x34, 0x12 give year 0x1234 = 4660.
			byte[] reversedYearBytes = new byte[4];
			for (int i = 0; i <= 3; i++) {
				reversedYearBytes[i] =  yearBytes[3-i];
			}
			for (int i = 0; i < 4; i++) {
				int shift = (4 - 1 - i) * 8;
				year += (reversedYearBytes[i] & 0x000000FF) << shift;// 往高位游
			}
			// The instance starts at the current time, so MILLISECOND keeps its current value; the
			// calendar is lenient by default, so out-of-range fields roll over instead of failing.
			calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DATE, day);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minuter);
			calendar.set(Calendar.SECOND, second);
		}
		return calendar;
	}
	// Builds a timer event command; on a daily event day and month are 0xff
	public static byte[] getCommandDataForEveryDayEvent(int eventInx, int h, int m,int year,int month,int day, boolean isOn, boolean isAllWeek) {
		byte[] order;
		order = new byte[12];
		order[0] = (byte) eventInx;//Event index
		order[1] = 0;
		order[2] = (byte) m;
		order[3] = (byte) h;		
		if(isAllWeek) {
			order[4] = (byte) 0xff;
			order[5] = (byte) 0xff;
			order[6] = (byte) 0xff;
			order[7] = (byte) 0xff;
		}
		else {
			order[4] = (byte) day;//day
			order[5] = (byte) month;//Month
			order[6] = (byte) 0xff;
			order[7] = (byte) 0xff;
		}		
		order[8] = isOn ? (byte) 2 : (byte) 1;// Desired state
		order[9] = 0;
		order[10] = 0;
		order[11] = 0;
		return order;	 	
	}
	/**
	 * Sets one bit per index in byte 1: indexes {0, 2} give 0x01 | 0x04 = 0x05. An empty list
	 * gives 0, and indexes 8 to 31 set nothing, because the cast to byte drops bits above 7.
	 */
	public static byte[] getCommandDataForOpenEvents(ArrayList<Integer> indexs) {
		byte[] command;
		command = new byte[5];
		command[0] = 0x02;
		byte indexByte = 0;
		for (Integer index  : indexs) {
			int temp = 0x01<<index;
			indexByte |= (byte) temp;
		}
		command[1] = indexByte;
		command[2] = 0x00;
		command[3] = 0x00;
		command[4] = 0x00;
		return command;
	}
	/**
	 * Produces the layout getTimeByData() reads: second, minute, hour, day, 1-based month, then
	 * the year low byte first (4660 gives 0x34, 0x12), all in the default time zone.
	 */
	public static byte[] getCommandDataForSetCurrentTime() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minuter = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		byte[] order;
		byte[] yearBytes = new byte[2];	
		yearBytes[1] = (byte) (year >> 8);
		yearBytes[0] = (byte) year;
		order = new byte[7];
		order[0] = (byte) second;
		order[1] = (byte) minuter;
		order[2] = (byte) hour;
		order[3] = (byte) day;
		order[4] = (byte) month;
		order[5] = yearBytes[0];
		order[6] = yearBytes[1];
		return order;
	}
}
