/*
 * Base of the plug-in tests under Robolectric. Each test starts with the shadow adapter on and the
 * static Unity message list empty. Each test ends with the static SDKVersionControl.tier set back
 * to ZENRETIX, so a test that changes a static does not leak into later ones.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.unity3d.player.UnityPlayer;
import com.zenretix.NSBUnityAndroidPlugin.devices.SenzeBand;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each test launches the plug-in as the start does, on a Bluetooth adapter that is on
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    static final String BAND = Start.BAND;
    static final String SENSOR = Start.SENSOR;
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final UnityCallbacks unity = new UnityCallbacks();
    MainActivity plugin;

    @Before
    public void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
        UnityPlayer.messages.clear();
    }

    @After
    public void inHouseBuild() {
        SDKVersionControl.tier = SDKVersionControl.Tier.ZENRETIX;
    }

    MainActivity launch() {
        return plugin = Start.launch(unity, "", "");
    }

    // Connects a band at BAND and waits until it has acknowledged the send command
    SenzeBand connectBand(int version) {
        // The band is made before connectBT so that its GATT interceptor takes the connection.
        SenzeBand band = new SenzeBand(adapter, BAND, version);
        plugin.connectBT(BAND);
        Start.await(() -> unity.has("connectionSucceed", BAND, 0) && unity.has("commandACK", "F2"));
        return band;
    }

    long count(String name) {
        return unity.named(name).size();
    }
}
