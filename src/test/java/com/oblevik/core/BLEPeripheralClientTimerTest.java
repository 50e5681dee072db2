/*
 * Robolectric tests for BLEPeripheralClientTimer with its power and timer requests over
 * ShadowTimerSwitchGatt, plus pure checks of the static time and event encoders. Device tests
 * connect first and then compare the first bytes the shadow recorded for a characteristic. Reads
 * work because the shadow answers FFF3 with the last FFF2 write and FE01 with the last FE01 write.
 * The @After hook restores the static service list that the missing-service tests change.
 */
package com.oblevik.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;

import com.oblevik.stubs.ShadowTimerSwitchGatt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The timer switch client with its power and timer requests, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BLEPeripheralClientTimerTest {

    private BLEPeripheralClientTimer client = new BLEPeripheralClientTimer(
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));

    private boolean connect(int timeout) throws Exception {
        return client.ConnectSynch(RuntimeEnvironment.getApplication(), timeout);
    }

    private byte[] written(String id) {
        // Only the first value written to the id is returned; an id never written throws
        // NullPointerException.
        return ((ShadowTimerSwitchGatt) Shadow.extract(client.getBluetoothGatt())).written.get(id).get(0);
    }

    private static void assertTimesOut(Callable<?> request) {
        try {
            request.call();
            fail();
        } catch (Exception expected) {
            // The prefix of the message is checked as well; a call that returns reaches fail(),
            // whose AssertionError is not an Exception and so escapes this catch.
            assertTrue(expected.getMessage().startsWith("request time out"));
        }
    }

    @After
    public void offerAllServices() {
        ShadowTimerSwitchGatt.offeredServices = ShadowTimerSwitchGatt.ALL_SERVICES;
    }

    @Test
    public void connectFindsAllFourServices() throws Exception {
        assertTrue(connect(5000));
        assertTrue(client.isConnectedDataService());
        assertTrue(client.getIsConnectedGatt());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written("2902"));
    }

    @Test
    public void powerOnOffAndIO2() throws Exception {
        assertTrue(connect(5000));
        BLEPowerCommandRequest power = new BLEPowerCommandRequest(client);
        power.sendPowerOn(true);
        // FFF3 reads back the last FFF2 write, so getting true and then false shows that each
        // sendPowerOn state was stored and read.
        assertTrue(power.startRequestIsPowerOn());
        power.sendPowerOn(false);
        assertFalse(power.startRequestIsPowerOn());
        power.sendOpenIO2();
        assertArrayEquals(new byte[]{0x04}, written("fff1"));
    }

    @Test
    public void deviceClockReadsBackTheTimeSet() throws Exception {
        assertTrue(connect(5000));
        BLETimerCommandRequest timer = new BLETimerCommandRequest(client);
        long before = System.currentTimeMillis();
        // The device clock is set from the phone's time and read back from FE01, whose last write
        // the shadow returns, so the decoded time must lie within 2000 ms of before.
        timer.sendTimingDeviceTime();
        long read = timer.startRequestDateTime().getTimeInMillis();
        assertTrue(Math.abs(read - before) < 2000);
    }

    @Test
    public void timerEventsReachTheirCharacteristics() throws Exception {
        assertTrue(connect(5000));
        BLETimerCommandRequest timer = new BLETimerCommandRequest(client);
        timer.sendTimerEventByHour(7, 30, 2026, 12, 24, true, false, 3);
        timer.sendOpenEventsByIndexs(new ArrayList<>(Arrays.asList(3)));
        timer.sendOpenPorts();
        assertArrayEquals(BLETimerCommandRequest.getCommandDataForEveryDayEvent(3, 7, 30, 2026, 12, 24, true, false), written("fe03"));
        // Enabling only index 3 sets bit 3, so 0x08 follows the 0x02 lead byte.
        assertArrayEquals(new byte[]{0x02, 0x08, 0, 0, 0}, written("fe05"));
        assertArrayEquals(new byte[]{0x09, 0x00}, written("fe06"));
    }

    @Test
    public void missingTimerServiceFailsConnectAndClockRead() throws Exception {
        // Without FE00 the connect fails, and the clock read must end with the timeout message
        // after 300 ms.
        ShadowTimerSwitchGatt.offeredServices = new String[]{"ffe0", "ffe5", "fff0"};
        assertFalse(connect(1500));
        assertTimesOut(() -> new BLETimerCommandRequest(client).startRequestDateTime(300));
    }

    @Test
    public void missingPowerServiceFailsPowerRead() throws Exception {
        // Without FFF0 the connect fails, and the power read on FFF3 must time out in the same
        // way.
        ShadowTimerSwitchGatt.offeredServices = new String[]{"ffe0", "ffe5", "fe00"};
        assertFalse(connect(1500));
        assertTimesOut(() -> new BLEPowerCommandRequest(client).startRequestIsPowerOn(300));
    }

    @Test
    public void timeCodecsAgree() {
        byte[] now = BLETimerCommandRequest.getCommandDataForSetCurrentTime();
        Calendar calendar = BLETimerCommandRequest.getTimeByData(now);
        // Bytes 5 and 6 hold the year low byte first, and byte 4 holds the month counted from 1,
        // while Calendar counts months from 0.
        assertEquals((now[5] & 0xff) | (now[6] & 0xff) << 8, calendar.get(Calendar.YEAR));
        assertEquals(now[4] - 1, calendar.get(Calendar.MONTH));
        // {5, 4, 3, 2, 1, 0xE8, 0x07} decodes as second 5, minute 4, hour 3, day 2, month 1
        // (JANUARY) and year 0x07E8 = 2024.
        calendar = BLETimerCommandRequest.getTimeByData(new byte[]{5, 4, 3, 2, 1, (byte) 0xE8, 0x07});
        assertEquals(2024, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, calendar.get(Calendar.MONTH));
        assertEquals(2, calendar.get(Calendar.DATE));
        assertEquals(3, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(4, calendar.get(Calendar.MINUTE));
        assertEquals(5, calendar.get(Calendar.SECOND));
        // A 6-byte array, one byte short of that layout, must decode to null rather than throw.
        assertNull(BLETimerCommandRequest.getTimeByData(new byte[6]));
    }

    @Test
    public void eventCommandLayouts() {
        byte f = (byte) 0xff;
        // Byte 0 is the index, and bytes 2 and 3 hold minute 15 and hour 8; with flags false,
        // true, bytes 4 to 7 stay 0xff and byte 8 is 1.
        assertArrayEquals(new byte[]{1, 0, 15, 8, f, f, f, f, 1, 0, 0, 0},
                BLETimerCommandRequest.getCommandDataForEveryDayEvent(1, 8, 15, 2026, 5, 20, false, true));
        // With flags true, false, day 20 and month 5 fill bytes 4 and 5 and byte 8 becomes 2; the
        // year 2026 appears nowhere in the bytes.
        assertArrayEquals(new byte[]{2, 0, 15, 8, 20, 5, f, f, 2, 0, 0, 0},
                BLETimerCommandRequest.getCommandDataForEveryDayEvent(2, 8, 15, 2026, 5, 20, true, false));
        // Indexes 0 and 3 set bits 0 and 3, which gives 1 + 8 = 0x09.
        assertArrayEquals(new byte[]{0x02, 0x09, 0, 0, 0},
                BLETimerCommandRequest.getCommandDataForOpenEvents(new ArrayList<>(Arrays.asList(0, 3))));
    }
}
