/*
 * Tests the plugin's start-up: with the adapter on, off, or missing, and with location off. They
 * check the Unity callbacks, the UnityPlayer message and the activities started for result. The
 * tests also check that EEG samples passed to SetEEGData come back as band-power results, and that
 * the static log methods reach the log callbacks.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class InitializationTest extends PluginTest {
    @Test
    public void initializesAndBindsTheServicesWithTheAdapterOn() {
        launch();
        assertTrue(unity.has("bluetoothStatusCallBack", true));
        assertTrue(unity.has("initializedFinished"));
        // The first message sent through UnityPlayer names the object, the method and an empty
        // argument.
        assertArrayEquals(new String[] {"NSBManager", "completedBTInit", ""}, UnityPlayer.messages.get(0));
        assertTrue(unity.has("logInfo", "NSB_Log_Interface", "SENZEBAND SERVICE CONNECTED! "));
        assertTrue(unity.has("logInfo", "NSB_Log_Interface", "MAGENE SERVICE CONNECTED! "));
        // The third service's log line carries its component name, so it is matched with a pattern
        // rather than exactly.
        assertTrue(unity.named("logInfo").stream().anyMatch(call ->
                call.arg(1).toString().matches("SERVICE .*DeviceServicesActivity.* CONNECTED! ")));
    }

    @Test
    public void reportsTheAdapterOffAndAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        launch();
        assertTrue(unity.has("bluetoothStatusCallBack", false));
        // With the adapter off the plugin asks the user to enable it, and initialization still
        // finishes.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(plugin).getNextStartedActivityForResult().intent.getAction());
        assertTrue(unity.has("initializedFinished"));
    }

    @Test
    public void scanningResumesOnceLocationIsTurnedOnInItsSettings() {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        launch();
        // With location off the plugin shows a dialog; its positive button opens the location
        // settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(plugin).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // the settings screen always returns cancelled: location still off, nothing is scanned
        plugin.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Settings.Secure.putInt(plugin.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The same cancelled result now starts scanning, so the plugin checks the location mode,
        // not the result code.
        plugin.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void returnsEarlyWithoutAnAdapter() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch();
        // Without an adapter the plugin stops before reporting anything, so no callback and no
        // UnityPlayer message is sent.
        assertTrue(unity.named("bluetoothStatusCallBack").isEmpty());
        assertTrue(unity.named("initializedFinished").isEmpty());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    // One sample a call, of 3 channels: 20 µV at the first rhythm and 10 µV at the second, in counts
    private float[] analyse(double hertz, double secondHertz) {
        // Dividing t by 250 treats the samples as 250 per second, so 256 samples cover just over
        // one second.
        for (int t = 0; t < 256; t++) {
            int[] sample = new int[3];
            for (int c = 0; c < 3; c++)
                sample[c] = (int) Math.round(200 * Math.sin(2 * Math.PI * hertz * t / 250 + c)
                        + 100 * Math.sin(2 * Math.PI * secondHertz * t / 250));
            plugin.SetEEGData(sample);
        }
        // Reads only the last callbacks, which hold the analysis after all 256 samples.
        float[] abdt = (float[]) unity.last("EEG_GetABDT").arg(0);
        return new float[] {(float) unity.last("EEG_GetAttention").arg(0), (float) unity.last("EEG_GetRelaxation").arg(0),
                (float) unity.last("EEG_GetMentalWorkload").arg(0), abdt[0], abdt[1], abdt[2], abdt[3]};
    }

    @Test
    public void setEEGDataHandsTheAnalysisOfTheSamplesToTheDelegate() {
        launch();
        float[] alphaAndTheta = analyse(10, 6);
        float[] betaAndAlpha = analyse(20, 10);
        // relaxation alpha/(alpha+beta), workload theta/(theta+alpha), ABDT in the order alpha, beta, delta, theta
        assertEquals(1, alphaAndTheta[1], 0.05);
        assertEquals(0.2, alphaAndTheta[2], 0.05);
        assertEquals(0.8, alphaAndTheta[3], 0.05);
        assertEquals(0.2, alphaAndTheta[6], 0.05);
        // Here beta carries 20 µV and alpha 10 µV, so relaxation is 100/(100+400) = 0.2. With no
        // theta, workload is about 0.
        assertEquals(0.2, betaAndAlpha[1], 0.05);
        assertEquals(0, betaAndAlpha[2], 0.05);
        assertEquals(0.8, betaAndAlpha[4], 0.05);
        // Attention must change when the mixture of rhythms changes.
        assertNotEquals(alphaAndTheta[0], betaAndAlpha[0], 0.05);
    }

    @Test
    public void logsReachTheLogInterface() {
        launch();
        // The static log methods pass their tag and message on to the matching Unity log callback.
        MainActivity.LogInfo("T", "info");
        MainActivity.LogWarning("T", "warning");
        MainActivity.LogError("T", "error");
        assertTrue(unity.has("logInfo", "T", "info"));
        assertTrue(unity.has("logWarning", "T", "warning"));
        assertTrue(unity.has("logError", "T", "error"));
    }
}
