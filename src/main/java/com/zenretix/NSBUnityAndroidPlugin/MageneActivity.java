/*
 * Decodes cycling speed and cadence notifications. The flags byte selects a wheel block (uint32
 * revolutions plus a uint16 event time) and a crank block (two uint16 values), read little-endian
 * by getIntValue. initializeMagene must run first, since it stores the delegate and makes this
 * service DeviceServicesActivity's static receiver. Each result is delivered on the notifying
 * thread or posted to the main looper, depending on returnInUIThread.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Magene service. Each cycling speed and cadence measurement (0x2A5B) a sensor notifies goes to
 * MAG_Data as JSON, with the wheel rpm and the cadence worked out from the change since the sensor's
 * last measurement.
 */
public class MageneActivity extends Service implements DeviceServicesActivity.grabMageneCharacteristicChangedInterface {
    private static final int WHEEL_DATA_PRESENT = 0x01;
    private static final int CRANK_DATA_PRESENT = 0x02;
    /**
     * Event times tick 1024 times a second.
     */
    private static final double EVENT_TIME_UNITS_PER_SECOND = 1024.0;

    private final IBinder mBinder = new localBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MainActivity.MageneDelegateInterface delegate;
    private boolean returnInUIThread = false;

    // Per sensor index: the last wheel and crank revolutions and event times, -1 before the first
    private final long[][] lastWheel = {{-1, 0}, {-1, 0}};
    private final long[][] lastCrank = {{-1, 0}, {-1, 0}};

    public class localBinder extends Binder {
        MageneActivity getService() {
            return MageneActivity.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void initializeMagene(MainActivity.MageneDelegateInterface mageneInterface) {
        delegate = mageneInterface;
        DeviceServicesActivity.grabMageneCharacteristicChanged = this;
    }

    /**
     * Both setters write the same flag, so raw and processed results share one thread choice.
     */
    public void EEG_ReturnInUIThread(boolean returnInUIThread) {
        this.returnInUIThread = returnInUIThread;
    }

    public void EEG_ReturnRawDataInUIThread(boolean returnInUIThread) {
        this.returnInUIThread = returnInUIThread;
    }

    @Override
    public synchronized void grabMageneCharacteristic(BluetoothGattCharacteristic characteristic, int index) {
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int offset = 1;
        JSONObject json = new JSONObject();
        try {
            json.put("index", index);
            if ((flags & WHEEL_DATA_PRESENT) != 0) {
                // getIntValue returns a signed int, so the mask restores counts above 2^31 as
                // positive values.
                long revolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset) & 0xFFFFFFFFL;
                int time = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 4);
                // The crank block follows the wheel block, so its offset is 7 when both are
                // present and 1 when only the crank block is.
                offset += 6;
                json.put("wheelRevolutions", revolutions);
                json.put("wheelEventTime", time);
                json.put("wheelRpm", rpm(lastWheel[index], revolutions, time, 0xFFFFFFFFL));
            }
            if ((flags & CRANK_DATA_PRESENT) != 0) {
                int revolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                int time = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2);
                json.put("crankRevolutions", revolutions);
                json.put("crankEventTime", time);
                json.put("cadence", rpm(lastCrank[index], revolutions, time, 0xFFFF));
            }
        } catch (JSONException e) {
            MainActivity.LogError("NSB_Log_Magene", "MAG_Data: " + e.getMessage());
            return;
        }
        String data = json.toString();
        // The JSON is turned into a string before posting, so the posted runnable sends this
        // measurement's text.
        if (returnInUIThread)
            mainHandler.post(() -> delegate.MAG_Data(data));
        else
            delegate.MAG_Data(data);
    }

    // Revolutions a minute since the last measurement; counters and event times roll over
    private static double rpm(long[] last, long revolutions, int time, long revolutionsMask) {
        // Example: last is {100, 1000} and the measurement is 103 revolutions at time 2024. That
        // gives 3 turns in 1024 ticks, so 3 * 60 * 1024 / 1024 = 180 rpm.
        double result = 0;
        // The first measurement only stores its values and returns 0.
        if (last[0] >= 0) {
            long turns = (revolutions - last[0]) & revolutionsMask;
            // Event times wrap at 16 bits: from 65000 to 536 is (536 - 65000) & 0xFFFF = 1072
            // ticks. Equal times give 0 ticks and a result of 0, but the new values are still
            // stored.
            long ticks = (time - last[1]) & 0xFFFF;
            if (ticks > 0)
                result = turns * 60 * EVENT_TIME_UNITS_PER_SECOND / ticks;
        }
        last[0] = revolutions;
        last[1] = time;
        return result;
    }
}
