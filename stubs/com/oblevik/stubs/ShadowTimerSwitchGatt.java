/*
 * Stand-in for the BLE timer switch peripheral, which these machines lack: a Robolectric shadow of
 * android.bluetooth.BluetoothGatt that plays the device. It offers the serial services FFE0 (FFE4,
 * notify) and FFE5 (FFE9, write), the power service FFF0 (FFF1, FFF2 write, FFF3 read) and the timer
 * service FE00 (FE01 read and write, FE03, FE05, FE06 write). Every answer comes from what was
 * written to it, and every callback runs later on one thread of its own, as a Bluetooth stack calls
 * back, never inside the caller's call.
 */
package com.oblevik.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(BluetoothGatt.class)
public class ShadowTimerSwitchGatt extends ShadowBluetoothGatt {

    public static final String[] ALL_SERVICES = {"ffe0", "ffe5", "fff0", "fe00"};
    /** The services the peripheral offers; a test may offer fewer and restore ALL_SERVICES. */
    public static String[] offeredServices = ALL_SERVICES;

    /** One thread for every callback, so they come one after another, as from a Bluetooth stack. */
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ble-peripheral");
        thread.setDaemon(true);
        return thread;
    });

    /** Every value written to each characteristic or descriptor, in order, by its 16-bit id. */
    public final Map<String, List<byte[]>> written = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothGatt gatt;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private volatile boolean closed;

    private static String id(UUID uuid) {
        return String.format("%04x", (uuid.getMostSignificantBits() >>> 32) & 0xffff);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private void record(String id, byte[] value) {
        written.computeIfAbsent(id, key -> new CopyOnWriteArrayList<>()).add(value);
    }

    private byte[] last(String id, byte[] none) {
        List<byte[]> values = written.get(id);
        return values == null ? none : values.get(values.size() - 1);
    }

    private void later(Runnable callback) {
        CALLBACKS.execute(() -> {
            if (!closed) callback.run();
        });
    }

    @Implementation
    @Override
    protected boolean connect() {
        later(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        later(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** After close the library's callback hears nothing more. */
    @Implementation
    @Override
    protected void close() {
        closed = true;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        later(() -> {
            synchronized (services) {
                if (services.isEmpty()) {
                    for (String service : offeredServices) services.add(service(service));
                }
            }
            getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    private static BluetoothGattService service(String id) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ, write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        switch (id) {
            case "ffe0":
                BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("ffe4"),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(notify);
                break;
            case "ffe5":
                service.addCharacteristic(characteristic("ffe9", write | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
                break;
            case "fff0":
                service.addCharacteristic(characteristic("fff1", write));
                service.addCharacteristic(characteristic("fff2", write));
                service.addCharacteristic(characteristic("fff3", read));
                break;
            case "fe00":
                service.addCharacteristic(characteristic("fe01", read | write));
                for (String timer : new String[]{"fe03", "fe05", "fe06"})
                    service.addCharacteristic(characteristic(timer, write));
                break;
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(String id, int properties) {
        return new BluetoothGattCharacteristic(uuid(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        synchronized (services) {
            return new ArrayList<>(services);
        }
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Only a null check: it reports success without registering anything, and FFE4
        // notifications follow FFE9 writes whether this was called or not, whereas the Android
        // class registers the characteristic with the Bluetooth service and can return false.
        return characteristic != null;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        // This records the value and returns true but never calls onDescriptorWrite, which the
        // Android class delivers after an accepted descriptor write.
        record(id(descriptor.getUuid()), descriptor.getValue().clone());
        return true;
    }

    /** A write to FFE9 comes back as FFE4 notifications of at most 20 bytes, as at the default MTU. */
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Any characteristic and any overlapping write are accepted here, and
        // onCharacteristicWrite is never called; the Android class returns false for a
        // characteristic without a write property or while another operation is pending, and
        // reports each write through onCharacteristicWrite.
        if (characteristic == null) return false;
        String id = id(characteristic.getUuid());
        byte[] value = characteristic.getValue().clone();
        record(id, value);
        BluetoothGattCharacteristic notify = id.equals("ffe9") ? find("ffe4") : null;
        if (notify != null) {
            for (int from = 0; from < value.length; from += 20) {
                byte[] part = Arrays.copyOfRange(value, from, Math.min(from + 20, value.length));
                later(() -> {
                    notify.setValue(part);
                    getGattCallback().onCharacteristicChanged(gatt, notify, part);
                });
            }
        }
        return true;
    }

    /** FFF3 reads the power state written to FFF2 (0x00 before any write); FE01 reads its clock as written. */
    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The read property is not checked here, while the Android class returns false for a
        // characteristic without PROPERTY_READ.
        if (characteristic == null) return false;
        String id = id(characteristic.getUuid());
        byte[] value = id.equals("fff3") ? last("fff2", new byte[1]) : last(id, new byte[0]);
        later(() -> {
            characteristic.setValue(value);
            getGattCallback().onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    private BluetoothGattCharacteristic find(String id) {
        for (BluetoothGattService service : getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(id));
            if (characteristic != null) return characteristic;
        }
        return null;
    }
}
