// Stand-in for a Bluetooth LE peripheral, on Robolectric's Bluetooth shadows: it advertises to the
// running scans, takes the GATT connections made to its address, serves its GATT service and hands
// what is written to it to the device, whose answers come back as notifications from its own thread.
package com.zenretix.NSBUnityAndroidPlugin.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BleDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // The time a device takes to answer a write: one connection interval
    private static final long ANSWER_DELAY_MS = 30;

    private final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public final String name;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    // While out of range, what is written to the device is lost and its write never confirmed
    public volatile boolean outOfRange;

    BleDevice(BluetoothAdapter adapter, String address, String name) {
        this.adapter = adapter;
        this.name = name;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    public String address() {
        return device.getAddress();
    }

    // Advertising data: AD structures of length, type and data
    abstract byte[] advertisingData();

    // The GATT service, made anew for each connection
    abstract BluetoothGattService gattService();

    // What the device does with bytes written to one of its characteristics
    abstract void onWrite(byte[] value);

    // Hands the advertisement to every running scan, as the Bluetooth stack does for a scan without filters
    public void advertise() {
        // RSSI is fixed at -60 and the timestamp at 0, whereas Android reports the measured signal
        // strength and the time of receipt.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -60, 0);
        // Every registered scan gets the result, even one started with ScanFilters that it does
        // not match; Android delivers only matching results to such a scan.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = gattService();
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
            shadow.allowCharacteristicNotification(characteristic);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        radio.execute(() -> shadow.notifyConnection(address()));
    }

    // Sends a notification from the device's own thread
    void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        radio.execute(() -> {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        });
    }

    void answer(BluetoothGattCharacteristic characteristic, byte[] value) {
        radio.execute(() -> {
            try {
                Thread.sleep(ANSWER_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        send(characteristic, value);
    }

    static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    static void adStructure(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    // Passes the stack's callbacks on to the app and what the app writes to the device
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (outOfRange)
                return;
            byte[] value = characteristic.getValue().clone();
            radio.execute(() -> onWrite(value));
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
