/*
 * Checks what each SDKVersionControl tier lets through. The tier is set before Start.launch and is
 * put back by PluginTest after each test. broadcasts counts the intents the app has broadcast with
 * one action, from Robolectric's record, which spans the whole test.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zenretix.NSBUnityAndroidPlugin.devices.SenzeBand;

import org.junit.Test;

public class TierTest extends PluginTest {
    private long broadcasts(String action) {
        return shadowOf(plugin.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).count();
    }

    @Test
    public void aWrongLicenceKeyIsRefused() {
        SDKVersionControl.tier = SDKVersionControl.Tier.STANDARD_PLUS;
        // The third argument is the licence key, and this one fails verification.
        plugin = Start.launch(unity, "", "FFFFFFFFFFFFF0123456789abcdef");
        // a band connecting has its licence checked; its data is not handed on
        SenzeBand band = connectBand(1);
        Start.await(() -> unity.has("getVerificationResult", "Error"));
        // With the licence refused, EEG and battery frames are not handed on, but commands still
        // are. The F7 acknowledgement is answered after the EEG and battery frames were sent, so
        // by then those would have arrived.
        plugin.startStopEEG(true);
        band.sendEeg(Start.eeg(1, 10, 10, 10, 10));
        band.sendData(0x04, new byte[] {50});
        plugin.grabInputCommand("COMMAND_FW_VER");
        Start.await(() -> unity.has("commandACK", "F7"));
        assertEquals(0, count("EEG_IsUpdated") + count("EEG_GetBattery"));
        // Each verification sends one result to Unity and one time-out broadcast, so a second call
        // brings both to 2.
        assertEquals(1, broadcasts("com.example.bluetooth.le.LICENCEKEY_TIME_OUT"));
        plugin.licenseVerification();
        assertEquals(2, count("getVerificationResult"));
        assertEquals(2, broadcasts("com.example.bluetooth.le.LICENCEKEY_TIME_OUT"));
    }

    @Test
    public void authenticationFailsWithoutACodeOrANetwork() {
        launch();
        assertEquals(Long.MAX_VALUE, plugin.getAuthenticationValidityPeriod());

        SDKVersionControl.tier = SDKVersionControl.Tier.BASIC;
        launch();
        plugin.authenticateUser();
        assertTrue(unity.has("getAuthenticationStatus", "Developer code not specified, authentication failed"));
        assertTrue(unity.has("getAuthenticationResult", false));
        // BASIC without a developer code fails at once, with no validity left.
        assertEquals(0, plugin.getAuthenticationValidityPeriod());

        ConnectivityManager network = (ConnectivityManager) plugin.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // A new UnityCallbacks for this launch, so what the earlier launches reported cannot meet
        // the checks below.
        UnityCallbacks coded = new UnityCallbacks();
        plugin = Start.launch(coded, "DEV-CODE", "");
        // Counted first, since the broadcast record holds the earlier launches' broadcasts too.
        long timeOuts = broadcasts("com.example.bluetooth.le.AUTHENTICATION_TIME_OUT");
        plugin.authenticateUser();
        assertTrue(coded.has("getAuthenticationStatus", "Failed: No internet connection"));
        assertTrue(coded.has("getAuthenticationResult", false));
        assertEquals(timeOuts + 1, broadcasts("com.example.bluetooth.le.AUTHENTICATION_TIME_OUT"));
    }
}
