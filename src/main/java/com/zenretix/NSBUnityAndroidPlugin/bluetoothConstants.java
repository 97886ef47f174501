/*
 * Shared constants: the service UUIDs of the bands, the Magene switch, the connection-type enum,
 * and two IntentFilters naming the broadcast actions the services exchange. Each filter is built
 * fresh on every call, so a caller can add actions to it (senzeBandActivity does) without
 * affecting other callers.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.content.IntentFilter;

public class bluetoothConstants {
    // Service UUIDs a SenzeBand advertises: V1's, then V2's (the Nordic UART service)
    public static final String[] UUID = {
            "d44bc439-abfd-45a2-b575-925416129610",
            "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    };

    public static final boolean MageneSupport = true;

    // connectBT(address) passes 0 for a SenzeBand
    public enum connectionType { SENZEBAND, MAGENE }

    /**
     * The actions senzeBandActivity's receiver handles; the MCUID action string is also the name
     * of the extra that carries the ID.
     */
    public static IntentFilter senzeBandIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_SENZEBAND_ADDRESS_DATA");
        filter.addAction("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA");
        filter.addAction("com.example.bluetooth.le.ACTION_SENZEBAND_DISCONNECTED");
        return filter;
    }

    /**
     * Service status actions, plus the start, stop and command actions that senzeBandActivity
     * broadcasts to have data sent to the band.
     */
    public static IntentFilter BLEServiceFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_SERVICE_ERROR_LOG");
        filter.addAction("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
        filter.addAction("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_SUCCEED_STATUS");
        filter.addAction("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_BROKEN_STATUS");
        filter.addAction("com.example.bluetooth.le.ACTION_SENZEBAND_START_SEND");
        filter.addAction("com.example.bluetooth.le.ACTION_SENZEBAND_STOP_SEND");
        filter.addAction("com.example.bluetooth.le.ACTION_SENZEBAND_COMMAND_SEND");
        return filter;
    }
}
