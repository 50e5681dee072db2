/*
 * Wraps one payload so that whichever thread runs the task passes it to the request's peripheral
 * client through sendData().
 */
package com.oblevik.core;

final class CommandSendTask implements Runnable {
	private BLECommandRequest request;
	private final byte[] payload;
	CommandSendTask(BLECommandRequest request, byte[] payloadData) {
		this.request = request;
		this.payload = payloadData;
	}
	public final void run() {
		request.peripheralClient.sendData(payload);
	}
}
