/*
 * Bundles one message for observers as the client, a type code and its bytes, and offers two
 * static helpers that render a byte array as hex or as UTF-8 text, each giving an empty string for
 * null.
 */
package com.oblevik.core;

import java.nio.charset.StandardCharsets;

/**
 * One message from a client to its observers: type 0 is data notified or read on FFE4, 1 the
 * power state read from FFF3, 2 the device time read from FE01.
 */
public class BLEPeripheralMessage {
    BLEPeripheralClient client;
    int type;
    byte[] data;

    public BLEPeripheralMessage(BLEPeripheralClient client, int type, byte[] data) {
        this.client = client;
        this.type = type;
        this.data = data;
    }

    /**
     * Two hex digits a byte, for log lines.
     */
    public static String toHexString(byte[] data) {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /**
     * The bytes as text, for log lines.
     */
    public static String bytesToString(byte[] data) {
        if (data == null)
            return "";
        return new String(data, StandardCharsets.UTF_8);
    }
}
