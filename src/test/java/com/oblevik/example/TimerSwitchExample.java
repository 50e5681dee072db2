/*
 * Runs the library the way an app would and prints each result. First a serial client sends
 * "hello" through BLECommandRequest and prints the echo. Then a timer client on the same device
 * switches the power on, sets and reads back the device clock, and writes, enables and opens timer
 * event 0. Each client connects with ConnectSynch before its requests and is closed afterwards.
 */
package com.oblevik.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.oblevik.core.BLEPowerCommandRequest;
import com.oblevik.core.BLETimerCommandRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The library as an app uses it, against the stand-in peripheral in stubs/:
 * mvn -B -q test -Dtest=TimerSwitchExample
 */
@RunWith(RobolectricTestRunner.class)
public class TimerSwitchExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        BLEPeripheralClient serial = new BLEPeripheralClient(device);
        // The connect result is printed rather than asserted, so this run checks nothing.
        System.out.println("serial connected: " + serial.ConnectSynch(context));
        byte[] reply = new BLECommandRequest(serial).startRequest("hello".getBytes());
        // new String(reply) uses the platform charset, and the ASCII echo reads the same under any
        // common one.
        System.out.println("echoed back: " + new String(reply));
        serial.close();

        BLEPeripheralClientTimer timer = new BLEPeripheralClientTimer(device);
        System.out.println("timer connected: " + timer.ConnectSynch(context));
        BLEPowerCommandRequest power = new BLEPowerCommandRequest(timer);
        power.sendPowerOn(true);
        System.out.println("power on: " + power.startRequestIsPowerOn());
        BLETimerCommandRequest clock = new BLETimerCommandRequest(timer);
        clock.sendTimingDeviceTime();
        System.out.println("device clock: " + clock.startRequestDateTime().getTime());
        // Hour 7, minute 30, date 2026-12-24, both flags true and index 0 last; index 0 is then
        // the event that gets enabled.
        clock.sendTimerEventByHour(7, 30, 2026, 12, 24, true, true, 0);
        clock.sendOpenEventsByIndexs(new ArrayList<>(Arrays.asList(0)));
        clock.sendOpenPorts();
        System.out.println("timer event 0 set and enabled, ports opened");
        timer.close();
    }
}
