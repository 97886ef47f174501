/*
 * Drives the plug-in end to end under Robolectric, calling it the way a C# script would. launch
 * builds MainActivity, binds the five services so the plug-in's bindService calls succeed, and
 * runs the Unity-side initialization. run then scans, connects the band, streams EEG, sends a
 * light command, connects the sensor, runs speech to text and disconnects. After each step, await
 * turns the main looper until UnityCallbacks has recorded the expected callback. Bluetooth must be
 * enabled before launch, and launch must finish before any other plug-in call.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;
import com.zenretix.NSBUnityAndroidPlugin.devices.MageneSensor;
import com.zenretix.NSBUnityAndroidPlugin.devices.SenzeBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: Android's part and Unity's part around the plug-in. Android launches MainActivity and
 * binds the services; then the plug-in is called as a C# script calls it, with a SenzeBand and a
 * Magene sensor stand-in in range, and what comes back is printed. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The addresses the two devices advertise under and that connectBT is given; they must differ
     * so that the scan reports two devices.
     */
    static final String BAND = "00:11:22:33:44:55";
    static final String SENSOR = "00:11:22:33:44:66";

    // Activities launched in this process, kept alive: MainActivity's finalize closes the shared EEG log
    private static final List<MainActivity> launched = new ArrayList<>();

    // Launches the activity, registers each service's binder as Android would bind it, then initializes as Unity does
    static MainActivity launch(UnityCallbacks unity, String developerCode, String licenceKey) {
        // setup() takes the activity through create, start and resume before any plug-in call is
        // made on it.
        MainActivity plugin = Robolectric.buildActivity(MainActivity.class).setup().get();
        launched.add(plugin);
        // Each service is created and bound by hand, and its binder is registered with the shadow
        // application. A later bindService for an intent naming that component is then answered
        // with this binder instead of never connecting.
        for (Class<? extends Service> service : List.of(DeviceServicesActivity.class, senzeBandActivity.class,
                DeviceAuthenticationActivity.class, DeviceLicenseVerificationActivity.class, MageneActivity.class)) {
            Intent intent = new Intent(plugin, service);
            IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
            shadowOf(plugin.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(plugin, service), binder);
        }
        plugin.setGameObject("NSBManager");
        plugin.SetLoggingInterface(unity);
        plugin.setContext(plugin);
        // The same UnityCallbacks object serves every callback interface, so every callback ends
        // up in one recorded list; the developer code and licence key are passed straight through.
        plugin.bluetoothInitialization(unity, unity, unity, unity, unity, developerCode, unity, licenceKey, "ACME", unity);
        // Runs everything posted to the main looper during initialization before launch returns.
        shadowOf(Looper.getMainLooper()).idle();
        return plugin;
    }

    // Lets the main looper run, with its clock going along, until the condition holds
    static void await(BooleanSupplier condition) {
        // At most 1500 rounds. Each round advances looper time by 10 ms and sleeps 10 ms of real
        // time, so work on other threads can progress. The condition is checked only after an
        // idle, so even a condition that already holds costs one round.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out waiting");
    }

    // EEG counts of 4 channels: a 20 µV sine at each channel's rhythm, with 5 µV of 50 Hz mains on all
    static short[] eeg(double seconds, double... hertzByChannel) {
        // 250 samples per second, interleaved by channel at t * 4 + c. For example, 2 seconds
        // gives 500 samples and 2000 shorts; hertzByChannel needs at least four values.
        int samples = (int) (seconds * 250);
        short[] counts = new short[samples * 4];
        // Microvolts are multiplied by 10 to give counts, because the plug-in scales counts by
        // 0.1. The peak of 25 µV becomes 250 counts, well inside the short range.
        for (int t = 0; t < samples; t++)
            for (int c = 0; c < 4; c++)
                counts[t * 4 + c] = (short) Math.round(10 * (20 * Math.sin(2 * Math.PI * hertzByChannel[c] * t / 250)
                        + 5 * Math.sin(2 * Math.PI * 50 * t / 250)));
        return counts;
    }

    private static void say(String call) {
        System.out.println("-> " + call);
    }

    @Test
    public void run() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled before launch so that initialization finds Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        UnityCallbacks unity = new UnityCallbacks();
        say("setGameObject, SetLoggingInterface, setContext, bluetoothInitialization");
        MainActivity plugin = launch(unity, "", "");
        // UnityCallbacks keeps log lines without printing them, so only the info lines mentioning
        // CONNECTED are printed here.
        unity.named("logInfo").stream().filter(call -> call.arg(1).toString().contains("CONNECTED"))
                .forEach(call -> System.out.println("  <- Info " + call.arg(1)));
        SenzeBand band = new SenzeBand(adapter, BAND, 1);
        MageneSensor sensor = new MageneSensor(adapter, SENSOR, "31415-27");

        say("clearBLEDeviceList, startStopScanning(true)");
        plugin.clearBLEDeviceList();
        plugin.startStopScanning(true);
        band.advertise();
        sensor.advertise();
        // Both devices must be reported before connecting.
        await(() -> unity.named("deviceFoundCB").size() == 2);

        say("connectBT(" + BAND + ")");
        plugin.connectBT(BAND);
        // "F2" is the kind byte of an ACK frame, which senzeBandActivity reports as two hex
        // digits.
        await(() -> unity.last("connectionSucceed") != null && unity.has("commandACK", "F2"));

        say("startStopEEG(true); the band streams 2 s of alpha (10 Hz) and beta (20 Hz)");
        plugin.startStopEEG(true);
        band.sendEeg(eeg(2, 10, 20, 20, 10));
        // Each EEG data frame yields exactly one EEG_IsUpdated, so 50 counts frames, not samples.
        await(() -> unity.named("EEG_IsUpdated").size() == 50);
        say("startStopEEG(false)");
        plugin.startStopEEG(false);
        // Attention and relaxation are elements 2 and 0 of the analyser's mental state for the
        // last frame.
        System.out.println("  EEG results: " + unity.named("EEG_IsUpdated").size() + " updates, last attention "
                + unity.last("EEG_GetAttention").arg(0) + ", relaxation " + unity.last("EEG_GetRelaxation").arg(0));

        say("grabInputCommand(COMMAND_LIGHT_RED)");
        plugin.grabInputCommand("COMMAND_LIGHT_RED");
        await(() -> unity.has("commandACK", "F8"));
        System.out.println("  the band received " + band.received);

        say("connectBT(" + SENSOR + ", 1); the sensor notifies two measurements");
        // The 1 matches the position of MAGENE in bluetoothConstants.connectionType.
        plugin.connectBT(SENSOR, 1);
        // The count is 2 because the band's connectionSucceed is still in the list.
        await(() -> unity.named("connectionSucceed").size() == 2);
        // MageneActivity reports an rpm of 0 for a sensor's first measurement and works out rates
        // only from the second one on.
        sensor.ride(3, 1, 1024, true, true);
        sensor.ride(3, 1, 1024, true, true);
        await(() -> unity.named("MAG_Data").size() == 2);

        say("SettingSpeechToText(en-US), StartRecording; the recognizer hears \"hello band\"");
        MainActivity.SettingSpeechToText("en-US");
        MainActivity.StartRecording();
        // StartRecording only posts its work, so the looper must run before the shadow recognizer
        // exists to be fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle results = new Bundle();
        // Only the first candidate, "hello band", is forwarded to Unity as OnSpeechToTextResult.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("hello band", "hello bend")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        MainActivity.StopRecording();

        say("disconnectBT(" + BAND + ")");
        plugin.disconnectBT(BAND);
        await(() -> unity.last("connectionBroken") != null);
        System.out.println("Unity messages: " + UnityPlayer.messages.size());
    }
}
