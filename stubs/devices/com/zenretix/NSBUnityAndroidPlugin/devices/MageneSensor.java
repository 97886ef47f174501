// Stand-in for a Magene cycling speed and cadence sensor (the device itself is not available here). It
// advertises its name, the cycling speed and cadence service 0x1816 and manufacturer data under id
// 0xFFFF, and notifies CSC measurements (0x2A5B) from the wheel and crank counters it keeps.
package com.zenretix.NSBUnityAndroidPlugin.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class MageneSensor extends BleDevice {
    private BluetoothGattCharacteristic measurement;
    private long wheelRevolutions;
    private int crankRevolutions;
    private int eventTime;

    public MageneSensor(BluetoothAdapter adapter, String address, String name) {
        super(adapter, address, name);
    }

    @Override
    byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        adStructure(out, 0x01, new byte[] {0x06});
        adStructure(out, 0x09, name.getBytes());
        adStructure(out, 0x03, new byte[] {0x16, 0x18});
        adStructure(out, 0xFF, new byte[] {(byte) 0xFF, (byte) 0xFF, 0x01, 0x02});
        return out.toByteArray();
    }

    @Override
    BluetoothGattService gattService() {
        // The service holds only the measurement characteristic. A Bluetooth CSC service also has
        // the mandatory CSC Feature characteristic (0x2A5C), which this stub leaves out.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00001816-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = characteristic("00002a5b-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service.addCharacteristic(measurement);
        return service;
    }

    @Override
    void onWrite(byte[] value) {
    }

    // Turns the wheel and the crank over ticks of 1/1024 s and notifies a measurement with the data asked for
    public void ride(int wheelTurns, int crankTurns, int ticks, boolean wheelData, boolean crankData) {
        wheelRevolutions += wheelTurns;
        crankRevolutions += crankTurns;
        eventTime += ticks;
        ByteBuffer value = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        value.put((byte) ((wheelData ? 1 : 0) | (crankData ? 2 : 0)));
        if (wheelData)
            value.putInt((int) wheelRevolutions).putShort((short) eventTime);
        if (crankData)
            value.putShort((short) crankRevolutions).putShort((short) eventTime);
        byte[] bytes = new byte[value.position()];
        value.flip().get(bytes);
        send(measurement, bytes);
    }
}
