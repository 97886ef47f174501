/*
 * Robolectric tests that drive the plugin's Bluetooth LE scanning, connecting and command writing
 * through its public calls, then check the callbacks recorded in `unity`. Each test calls launch()
 * first; SenzeBand and MageneSensor objects answer the GATT traffic and keep every frame written
 * to them in `received` as uppercase hex. Much of the work finishes asynchronously, so tests wait
 * on a condition with Start.await instead of asserting at once. Tests that change
 * Build.VERSION.SDK_INT or the scan's address-to-version map restore them in a finally block, so
 * later tests see the real values.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Build;

import com.zenretix.NSBUnityAndroidPlugin.devices.MageneSensor;
import com.zenretix.NSBUnityAndroidPlugin.devices.SenzeBand;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ConnectionTest extends PluginTest {
    /**
     * A third address besides BAND and SENSOR, used where a test needs a device the plugin should
     * ignore, refuse or never reach.
     */
    private static final String OTHER = "00:11:22:33:44:77";
    /**
     * Frames a band receives when it connects: a V1 band gets this one and then V1_SEND_MODE, a V2
     * band only V1_SEND_MODE.
     */
    private static final String V1_DISABLE_SLEEP = "434D44F701FF7B8C";
    private static final String V1_SEND_MODE = "434D44F2001C6E";

    /**
     * Counts logInfo calls whose message, the second argument, equals the text exactly; the tag in
     * the first argument is not checked.
     */
    private long logged(String text) {
        return unity.named("logInfo").stream().filter(call -> call.arg(1).equals(text)).count();
    }

    @Test
    public void scanFindsBandsAndMageneSensorsOnly() {
        launch();
        SenzeBand band = new SenzeBand(adapter, BAND, 1);
        MageneSensor sensor = new MageneSensor(adapter, SENSOR, "31415-27");
        MageneSensor unrelated = new MageneSensor(adapter, OTHER, "Heart Rate");
        // the stack has not cached the band's name: only its advertisement carries it
        shadowOf(band.device).setName(null);
        plugin.clearBLEDeviceList();
        plugin.startStopScanning(true);
        band.advertise();
        sensor.advertise();
        unrelated.advertise();
        // The band advertises twice, so the count below shows that a device already seen is not
        // reported again.
        band.advertise();
        List<UnityCallbacks.Call> found = unity.named("deviceFoundCB");
        // Two callbacks, not four: the "Heart Rate" sensor is filtered out by its name, and the
        // band's second advertisement is a repeat.
        assertEquals(2, found.size());
        assertTrue(unity.has("deviceFoundCB", BAND, "SENZEBAND_V1"));
        // The sensor is reported under its address followed by "_MAGEME_" and its name, not under
        // the bare address.
        assertTrue(unity.has("deviceFoundCB", SENSOR + "_MAGEME_31415-27", "MAGENE"));
        // Only the band is kept in returnDeviceList; the sensor is reported to Unity but not
        // listed.
        assertEquals(List.of(BAND), DeviceScanActivity.getInstance().returnDeviceList());

        // Clearing the list makes the plugin forget which devices it has seen, so the same band is
        // reported a third time.
        plugin.clearBLEDeviceList();
        band.advertise();
        assertEquals(3, count("deviceFoundCB"));

        plugin.startStopScanning(false);
        // Stopping the scan must unregister the callback from the LE scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void v1BandIsPutInSendModeAfterItsDisableSleepAck() {
        launch();
        SenzeBand band = connectBand(1);
        // The order is fixed: the send-mode frame is written only after the band acknowledges the
        // disable-sleep frame.
        assertEquals(List.of(V1_DISABLE_SLEEP, V1_SEND_MODE), band.received);
    }

    @Test
    public void v2BandIsPutInSendModeAfterADelay() {
        launch();
        SenzeBand band = new SenzeBand(adapter, BAND, 2);
        plugin.connectBT(BAND);
        Start.await(() -> unity.has("connectionSucceed", BAND, 0));
        // A V2 band gets no disable-sleep frame, and right after the success nothing has been
        // written yet.
        assertTrue(band.received.isEmpty());
        Start.await(() -> band.received.equals(List.of(V1_SEND_MODE)));
    }

    @Test
    public void aV1BandListingItsRxCharacteristicLastIsSetUp() {
        launch();
        SenzeBand band = new SenzeBand(adapter, BAND, 1);
        // The band lists its RX characteristic after the others; setup must still find it, which
        // the acknowledgement below confirms.
        band.rxLast = true;
        plugin.connectBT(BAND);
        Start.await(() -> unity.has("connectionSucceed", BAND, 0) && unity.has("commandACK", "F2"));
    }

    @Test
    public void aV2BandOutsideSdk34And35DiscoversItsServicesOnce() {
        launch();
        // Read by reflection, because the test must put an entry in a private map the scan fills.
        Map<String, Integer> scanned = ReflectionHelpers.getField(DeviceScanActivity.getInstance(), "deviceAddressSBVersionMapping");
        // as the scan records a V2 band, by the marker in its manufacturer data
        scanned.put(BAND, 2);
        int sdk = Build.VERSION.SDK_INT;
        // 33 lies outside 34 and 35, the case this test covers.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            SenzeBand band = new SenzeBand(adapter, BAND, 2);
            plugin.connectBT(BAND);
            Start.await(() -> band.received.equals(List.of(V1_SEND_MODE)));
            // Exactly one success shows the services were discovered once, not a second time.
            assertEquals(1, count("connectionSucceed"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            scanned.remove(BAND);
        }
    }

    @Test
    public void aDeviceWithoutTheBandsCharacteristicsIsDisconnected() {
        launch();
        MageneSensor sensor = new MageneSensor(adapter, SENSOR, "31415-27");
        plugin.connectBT(SENSOR);
        // The sensor lacks the band's RX characteristics, so the plugin logs this error and then
        // disconnects on its own, closing the GATT and reporting connectionBroken.
        Start.await(() -> unity.has("errorLog", "Failed to open all RX channels. Will now disconnect itself"));
        BluetoothGatt gatt = shadowOf(sensor.device).getBluetoothGatts().get(0);
        Start.await(() -> shadowOf(gatt).isClosed() && unity.has("connectionBroken", SENSOR, 0));
    }

    @Test
    public void aCommandPendingWhenTheLinkDropsHoldsBackNoLaterOne() {
        launch();
        SenzeBand band = connectBand(1);
        // While out of range the band leaves the FW_VER command unanswered, so it is still pending
        // when the link drops.
        band.outOfRange = true;
        plugin.grabInputCommand("COMMAND_FW_VER");
        shadowOf(shadowOf(band.device).getBluetoothGatts().get(0)).notifyDisconnection(BAND);
        Start.await(() -> unity.has("connectionBroken", BAND, 0));
        band.outOfRange = false;
        plugin.connectBT(BAND);
        // After reconnecting, the setup frames arrive a second time and no FW_VER frame appears:
        // the command left pending on the dropped link does not block them.
        Start.await(() -> band.received.equals(List.of(V1_DISABLE_SLEEP, V1_SEND_MODE, V1_DISABLE_SLEEP, V1_SEND_MODE)));
    }

    @Test
    public void disconnectEndsInConnectionBroken() {
        launch();
        connectBand(1);
        plugin.disconnectBT(BAND);
        Start.await(() -> unity.has("connectionBroken", BAND, 0) && unity.has("EEG_GetConnectionStatus", false));
        long broken = count("connectionBroken");
        // Disconnecting an address that is already down must not send a second connectionBroken.
        plugin.disconnectBT(BAND);
        assertEquals(broken, count("connectionBroken"));
    }

    @Test
    public void connectFailsOnABadAddressAThirdDeviceOrNoAdapter() {
        launch();
        plugin.connectBT("not-an-address");
        // A malformed address fails at once, with no wait.
        assertTrue(unity.has("connectionFail", "not-an-address", "Invalid address. Address is: not-an-address"));

        new MageneSensor(adapter, SENSOR, "31415-27");
        connectBand(1);
        plugin.connectBT(SENSOR, 1);
        // With the band and the sensor both connected, a third device is refused at once with the
        // max-connections message.
        Start.await(() -> count("connectionSucceed") == 2);
        new SenzeBand(adapter, OTHER, 1);
        plugin.connectBT(OTHER, 0);
        assertTrue(unity.has("connectionFail", OTHER, "Max number of connections have been reached."));

        // A fresh DeviceServicesActivity initialized with a null adapter, so connectBT reaches its
        // no-adapter branch.
        DeviceServicesActivity noAdapter = Robolectric.buildService(DeviceServicesActivity.class).create().get();
        noAdapter.initialize(null, unity);
        noAdapter.connectBT(BAND, 0);
        assertTrue(unity.has("connectionFail", BAND, "Bluetooth Adapter is null. Have you called initializeNSB?"));
    }

    @Test
    public void cancelConnectionLetsAPendingAddressBeTriedAgain() {
        launch();
        plugin.connectBT(OTHER);
        // OTHER never advertises, so the first attempt stays pending and this second call only
        // logs that it is already connecting.
        plugin.connectBT(OTHER);
        assertEquals(1, logged("Already connected or connecting to " + OTHER));
        plugin.cancelConnection(OTHER);
        plugin.connectBT(OTHER);
        // Two new-connection logs: cancelConnection freed the address, so the third call started
        // over.
        assertEquals(2, logged("Trying to create a new connection."));
    }

    @Test
    public void forceResetAllConnectionsClosesTheBandsConnection() {
        launch();
        SenzeBand band = connectBand(1);
        plugin.forceResetAllConnections();
        // The reset closes the band's GATT, and reconnecting then succeeds a second time, so no
        // stale entry is left behind.
        assertTrue(shadowOf(shadowOf(band.device).getBluetoothGatts().get(0)).isClosed());
        plugin.connectBT(BAND);
        Start.await(() -> count("connectionSucceed") == 2);
    }

    @Test
    public void grabInputCommandWritesEachNamedFrame() {
        launch();
        SenzeBand band = connectBand(1);
        // A TreeMap sorts the entries by command name, so values() lists the frames in the order
        // the loop writes them; the equality check below relies on this.
        Map<String, String> frames = new TreeMap<>(Map.ofEntries(
                Map.entry("COMMAND_AC_LEADOFF", "434D44FD0101B29C"), Map.entry("COMMAND_DC_LEADOFF", "434D44FD0100A2BD"),
                Map.entry("COMMAND_LIGHT_RED", "434D44F807010000037207768038"), Map.entry("COMMAND_LIGHT_GREEN", "434D44F807000100037207767DF9"),
                Map.entry("COMMAND_LIGHT_BLUE", "434D44F807000001037207769208"), Map.entry("COMMAND_LIGHT_CYAN", "434D44F80700010103720776D7A8"),
                Map.entry("COMMAND_LIGHT_MAGENTA", "434D44F807010001037207762A69"), Map.entry("COMMAND_LIGHT_YELLOW", "434D44F80701010003720776C598"),
                Map.entry("COMMAND_STOP_RGB", "434D44F80700000000000000922B"), Map.entry("COMMAND_CMD_FA", "434D44FA0055AA"),
                Map.entry("COMMAND_FW_VER", "434D44F700E39B"), Map.entry("COMMAND_CAL_START", "434D44FB0101003C"),
                Map.entry("COMMAND_CAL_STOP", "434D44FB0100101D"), Map.entry("COMMAND_START", V1_SEND_MODE),
                Map.entry("COMMAND_STOP", "434D44F3002F5F"), Map.entry("COMMAND_PPG_START", "434D44F90201019819"),
                Map.entry("COMMAND_PPG_STOP", "434D44F9020001AB28"), Map.entry("COMMAND_BOOT", "434D44FC003F61"),
                Map.entry("COMMAND_COMM_CHECK", "68026A"), Map.entry("COMMAND_ERASE", "68036B"),
                Map.entry("COMMAND_RESTART_OTA", "68046C")));
        // Drops the setup frames written by connectBand, so only the commands below are compared.
        band.received.clear();
        for (String name : frames.keySet())
            plugin.grabInputCommand(name);
        // Neither of these two names adds a frame, because `received` must equal the map's frames
        // exactly; the unknown name is also logged.
        plugin.grabInputCommand("COMMAND_NOPE");
        plugin.grabInputCommand("COMMAND_USE_2_CHANNELS");
        // Waits for at least as many frames as the map holds; the equality check then also rules
        // out extra or reordered frames.
        Start.await(() -> band.received.size() >= frames.size());
        assertEquals(List.copyOf(frames.values()), band.received);
        assertEquals(1, logged("grabInputCommand no command matched:COMMAND_NOPE"));
    }

    @Test
    public void reportsTheBluetoothVersionAndScanPermission() {
        launch();
        shadowOf(adapter).setIsLe2MPhySupported(false);
        // The version comes from LE 2M PHY support: "4" without it and "5" with it.
        assertEquals("4", plugin.getBluetoothVersion());
        shadowOf(adapter).setIsLe2MPhySupported(true);
        assertEquals("5", plugin.getBluetoothVersion());
        // On the default SDK the BLUETOOTH_SCAN permission decides, and it has not been granted
        // yet.
        assertFalse(plugin.isBluetoothPermissionGranted());
        shadowOf(plugin.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(plugin.isBluetoothPermissionGranted());
        // Android 11 and older have no scan permission: BLUETOOTH decides there
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            shadowOf(plugin.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
            shadowOf(plugin.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
            assertTrue(plugin.isBluetoothPermissionGranted());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void bluetoothTurnedOffReportsAndResetsTheConnections() {
        launch();
        connectBand(1);
        // The same broadcast the system sends when the adapter turns off.
        plugin.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Start.await(() -> unity.has("bluetoothStatusCallBack", false) && unity.has("EEG_GetConnectionStatus", false));
        plugin.connectBT(BAND);
        // The second new-connection log shows the band was removed from the connection list when
        // Bluetooth went off.
        assertEquals(2, logged("Trying to create a new connection."));
        plugin.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Three status callbacks: true at launch, false when the adapter turned off, then true
        // again.
        Start.await(() -> count("bluetoothStatusCallBack") == 3);
        assertTrue(unity.last("bluetoothStatusCallBack").arg(0).equals(true));
    }
}
