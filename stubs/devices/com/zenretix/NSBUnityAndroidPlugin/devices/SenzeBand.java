// Stand-in for a SenzeBand EEG headband, V1 or V2 (the device itself is not available here). It
// advertises its service UUID, serves the V1 or V2 characteristics, acknowledges each command frame
// ("CMD" + command + length + payload + CRC-16) with an "ACK" frame, sends the "DAT" frames it is told
// to send, and plays the boot loader of an over-the-air update: it keeps the firmware bytes it is sent
// and answers the CRC check from them.
package com.zenretix.NSBUnityAndroidPlugin.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.zenretix.NSBUnityAndroidPlugin.DeviceServicesActivity;
import com.zenretix.NSBUnityAndroidPlugin.bluetoothConstants;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public class SenzeBand extends BleDevice {
    private static final int EEG_CHANNELS = 4;
    private static final int SAMPLES_A_FRAME = 10;
    private static final int BOOT_LOADER = 0x68;

    private final int version;
    private BluetoothGattCharacteristic tx;
    // Every frame written to the band, in hex
    public final List<String> received = new CopyOnWriteArrayList<>();
    // The firmware the boot loader has kept since its last erase
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    // When set, the flash keeps each firmware byte inverted, so the CRC check fails
    public volatile boolean flashFault;
    // When set, a V1 band lists its RX characteristic after its TX ones
    public volatile boolean rxLast;

    public SenzeBand(BluetoothAdapter adapter, String address, int version) {
        super(adapter, address, "ZENRETIX SB" + version);
        this.version = version;
    }

    @Override
    byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        adStructure(out, 0x01, new byte[] {0x06});
        adStructure(out, 0x09, name.getBytes());
        UUID service = UUID.fromString(bluetoothConstants.UUID[version - 1]);
        adStructure(out, 0x07, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
        return out.toByteArray();
    }

    @Override
    BluetoothGattService gattService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(bluetoothConstants.UUID[version - 1]),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        if (version == 1) {
            BluetoothGattCharacteristic rx = characteristic("d44bc439-abfd-45a2-b575-925416129600", write);
            if (!rxLast)
                service.addCharacteristic(rx);
            for (int i = 1; i <= 7; i++)
                service.addCharacteristic(characteristic("d44bc439-abfd-45a2-b575-92541612960" + i, notify));
            if (rxLast)
                service.addCharacteristic(rx);
            tx = service.getCharacteristic(UUID.fromString("d44bc439-abfd-45a2-b575-925416129601"));
        } else {
            service.addCharacteristic(characteristic("6e400002-b5a3-f393-e0a9-e50e24dcca9e", write));
            tx = characteristic("6e400003-b5a3-f393-e0a9-e50e24dcca9e", notify);
            service.addCharacteristic(tx);
        }
        return service;
    }

    // "ACK" or "DAT" + kind + length + payload + CRC-16/XMODEM of all before it
    static byte[] frame(String header, int kind, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 7);
        frame.put(header.getBytes()).put((byte) kind).put((byte) payload.length).put(payload);
        int crc = 0;
        for (int i = 0; i < frame.position(); i++) {
            crc ^= (frame.get(i) & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return frame.putShort((short) crc).array();
    }

    public void sendData(int kind, byte[] payload) {
        send(tx, frame("DAT", kind, payload));
    }

    // EEG samples of 4 channels, in counts of 0.1 µV, channel after channel within a sample
    public void sendEeg(short[] counts) {
        for (int start = 0; start < counts.length; start += SAMPLES_A_FRAME * EEG_CHANNELS) {
            int end = Math.min(counts.length, start + SAMPLES_A_FRAME * EEG_CHANNELS);
            ByteBuffer payload = ByteBuffer.allocate((end - start) * 2);
            for (int i = start; i < end; i++)
                payload.putShort(counts[i]);
            sendData(0x01, payload.array());
        }
    }

    @Override
    void onWrite(byte[] value) {
        received.add(DeviceServicesActivity.byteArrayToHex(value));
        if ((value[0] & 0xFF) == BOOT_LOADER) {
            bootLoader(value);
        } else if (value.length >= 7 && "CMD".equals(new String(value, 0, 3))) {
            byte[] payload = new byte[value[4] & 0xFF];
            System.arraycopy(value, 5, payload, 0, payload.length);
            answer(tx, frame("ACK", value[3] & 0xFF, payload));
        }
    }

    // 68 + command + payload + check byte; each command but data is answered 68 + command + status + check byte
    private void bootLoader(byte[] value) {
        int command = value[1] & 0xFF;
        boolean ok = true;
        if (command == 0x03) {
            firmware.reset();
        } else if (command == 0x05) {
            for (int i = 2; i < value.length - 1; i++)
                firmware.write(flashFault ? ~value[i] : value[i]);
            return;
        } else if (command == 0x06) {
            CRC32 crc = new CRC32();
            crc.update(firmware.toByteArray());
            ok = ByteBuffer.wrap(value, 2, 4).getInt() == (int) crc.getValue();
        }
        int status = ok ? 0 : 1;
        answer(tx, new byte[] {(byte) BOOT_LOADER, (byte) command, (byte) status, (byte) (BOOT_LOADER + command + status)});
    }
}
