/*
 * Checks that cycling speed and cadence notifications from a MageneSensor reach Unity as MAG_Data
 * JSON, carrying the counters and the rates derived from them. Each ride sends one notification
 * and waits for exactly one more MAG_Data before parsing the newest.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenretix.NSBUnityAndroidPlugin.devices.MageneSensor;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class MageneTest extends PluginTest {
    private MageneSensor connectSensor() {
        launch();
        // Made before connectBT, because its constructor installs the interceptor that takes the
        // GATT connection to SENSOR.
        MageneSensor sensor = new MageneSensor(adapter, SENSOR, "31415-27");
        plugin.connectBT(SENSOR, 1);
        Start.await(() -> unity.has("connectionSucceed", SENSOR + "_MAGENE_31415-27", 1));
        return sensor;
    }

    // Rides once and gives the MAG_Data it leads to
    private JSONObject ride(MageneSensor sensor, int wheelTurns, int crankTurns, int ticks, boolean wheel, boolean crank) throws JSONException {
        long before = count("MAG_Data");
        sensor.ride(wheelTurns, crankTurns, ticks, wheel, crank);
        Start.await(() -> count("MAG_Data") == before + 1);
        return new JSONObject((String) unity.last("MAG_Data").arg(0));
    }

    @Test
    public void measurementsReachMagDataWithSpeedAndCadence() throws JSONException {
        MageneSensor sensor = connectSensor();
        JSONObject first = ride(sensor, 2, 1, 512, true, true);
        // A first measurement has nothing to take a difference from, so its rate is 0.
        assertEquals(0, first.getDouble("wheelRpm"), 0);
        // 2 wheel turns and 1 crank turn in half a second
        JSONObject second = ride(sensor, 2, 1, 512, true, true);
        // Totals add up over both rides (4 wheel turns, 1024 ticks), while rates use the second
        // ride alone: 2 turns in 512/1024 s is 240 rpm, and 1 crank turn in that time is 120 rpm.
        assertEquals(4, second.getLong("wheelRevolutions"));
        assertEquals(2, second.getInt("crankRevolutions"));
        assertEquals(1024, second.getInt("wheelEventTime"));
        assertEquals(240, second.getDouble("wheelRpm"), 1e-6);
        assertEquals(120, second.getDouble("cadence"), 1e-6);
    }

    @Test
    public void wheelOnlyAndCrankOnlyMeasurements() throws JSONException {
        MageneSensor sensor = connectSensor();
        ride(sensor, 3, 0, 1024, true, false);
        JSONObject wheel = ride(sensor, 3, 0, 1024, true, false);
        // 3 turns in 1024 ticks, which is one second, give 180 rpm.
        assertEquals(180, wheel.getDouble("wheelRpm"), 1e-6);
        assertFalse(wheel.has("cadence"));
        ride(sensor, 0, 1, 1024, false, true);
        JSONObject crank = ride(sensor, 0, 1, 1024, false, true);
        assertEquals(60, crank.getDouble("cadence"), 1e-6);
        assertFalse(crank.has("wheelRpm"));
        assertTrue(crank.has("crankEventTime"));
    }
}
