/*
 * Robolectric tests that connect a BLEPeripheralClient through ShadowTimerSwitchGatt and check
 * discovery, notification setup, chunked writes and BLECommandRequest replies. Every test first
 * connects with ConnectSynch and then acts. The shadow records each write under its 16-bit id, and
 * written() reads that record back. The shadow also echoes each FFE9 write as FFE4 notifications
 * of at most 20 bytes, and the request tests rely on that echo. The @After hook puts back the full
 * service list after tests that offer fewer services.
 */
package com.oblevik.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.oblevik.stubs.ShadowTimerSwitchGatt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The serial peripheral client and BLECommandRequest, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BLEPeripheralClientTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh, unconnected
     * client.
     */
    private BLEPeripheralClient client = new BLEPeripheralClient(
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));

    private boolean connect(int timeout) throws Exception {
        return client.ConnectSynch(RuntimeEnvironment.getApplication(), timeout);
    }

    private List<byte[]> written(String id) {
        // Shadow.extract returns the shadow behind the client's BluetoothGatt, whose map lists
        // every value written under an id in order; an id that was never written gives null.
        return ((ShadowTimerSwitchGatt) Shadow.extract(client.getBluetoothGatt())).written.get(id);
    }

    @After
    public void offerAllServices() {
        // offeredServices is static, so without this reset a test that drops services would leave
        // them missing for every later test in the same JVM.
        ShadowTimerSwitchGatt.offeredServices = ShadowTimerSwitchGatt.ALL_SERVICES;
    }

    @Test
    public void connectFindsServicesAndEnablesNotifications() throws Exception {
        assertTrue(connect(8000));
        assertTrue(client.isConnectedDataService());
        assertTrue(client.getIsConnectedGatt());
        // The shadow records descriptor writes under 2902, and the first of them must be the
        // enable-notification bytes.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written("2902").get(0));
    }

    @Test
    public void closeDropsConnection() throws Exception {
        assertTrue(connect(8000));
        client.close();
        assertFalse(client.isConnectedDataService());
        assertFalse(client.getIsConnectedGatt());
    }

    @Test
    public void sendDataWithSpliteDataWritesTwentyByteChunks() throws Exception {
        assertTrue(connect(8000));
        // 45 bytes split as 20 + 20 + 5, so FFE9 gets three writes and the last one holds the
        // 5-byte remainder.
        client.sendDataWithSpliteData(new byte[45], BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        List<byte[]> writes = written("ffe9");
        assertEquals(3, writes.size());
        assertEquals(20, writes.get(0).length);
        assertEquals(20, writes.get(1).length);
        assertEquals(5, writes.get(2).length);
    }

    @Test
    public void startRequestReturnsReply() throws Exception {
        assertTrue(connect(8000));
        // The 3 bytes echo back as a single notification, and startRequest returns that
        // notification as the reply.
        assertArrayEquals(new byte[]{1, 2, 3}, new BLECommandRequest(client).startRequest(new byte[]{1, 2, 3}));
    }

    @Test
    public void startRequestGathersUntilExpectedCountOrTimeout() throws Exception {
        assertTrue(connect(8000));
        byte[] data = new byte[25];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // 25 bytes come back as 20 + 5: count 25 waits for both, count 0 ends at the first
        assertArrayEquals(data, new BLECommandRequest(client).startRequest(data, 3000, 25));
        // a shorter reply is returned when the timeout passes
        assertArrayEquals(new byte[]{7, 8}, new BLECommandRequest(client).startRequest(new byte[]{7, 8}, 500, 10));
        assertEquals(20, new BLECommandRequest(client).startRequest(data, 3000, 0).length);
    }

    @Test
    public void closeEndsAWaitingRequest() throws Exception {
        assertTrue(connect(8000));
        BLECommandRequest request = new BLECommandRequest(client);
        // Close runs on another thread 300 ms in, while startRequest is still waiting for 10 bytes
        // with a 5000 ms timeout.
        Executors.newSingleThreadScheduledExecutor().schedule(request::Close, 300, TimeUnit.MILLISECONDS);
        long start = System.currentTimeMillis();
        try {
            request.startRequest(new byte[]{1}, 5000, 10);
            fail();
        } catch (Exception expected) {
            // A closed request reports the same timeout message as one that ran out of time.
            assertTrue(expected.getMessage().startsWith("request time out"));
        }
        // Finishing in under 2000 ms shows that Close woke the waiting thread instead of letting
        // the full 5000 ms run.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void requestsOnOneInstanceFromTwoThreadsBothFinish() throws Exception {
        assertTrue(connect(8000));
        BLECommandRequest request = new BLECommandRequest(client);
        // the first gets 2 of 4 bytes and waits out its timeout while the second queues behind it
        FutureTask<byte[]> first = new FutureTask<>(() -> request.startRequest(new byte[]{1, 2}, 1000, 4));
        new Thread(first).start();
        // The sleep lets the first request send and begin its 1000 ms wait, so the second call is
        // made while the first still holds the instance; each must still get only its own bytes.
        Thread.sleep(300);
        assertArrayEquals(new byte[]{3}, request.startRequest(new byte[]{3}));
        assertArrayEquals(new byte[]{1, 2}, first.get());
    }

    @Test
    public void missingSendServiceFailsConnectAndRequest() throws Exception {
        // Without FFE5 the connect must fail, and a request must then end with the timeout message
        // after 300 ms.
        ShadowTimerSwitchGatt.offeredServices = new String[]{"ffe0", "fff0", "fe00"};
        assertFalse(connect(1500));
        try {
            new BLECommandRequest(client).startRequest(new byte[]{1}, 300);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("request time out"));
        }
    }
}
