/*
 * Feeds synthetic EEG from a SenzeBand through the plug-in and checks what reaches Unity through
 * UnityCallbacks. The checks cover raw and scaled samples, windows, band powers and their indices,
 * channel status, the other data frames, callback threads, the channel and attention models, mains
 * power and the environment flag. streaming launches, connects a V1 band and starts EEG. stream
 * sends 2 s more and waits for EEG_IsUpdated to grow by 50, since call counts keep growing over a
 * test.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.zenretix.NSBUnityAndroidPlugin.devices.SenzeBand;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public class StreamTest extends PluginTest {
    // Channels 0 and 3 carry alpha (10 Hz), channels 1 and 2 beta (20 Hz)
    private static final double[] RHYTHMS = {10, 20, 20, 10};

    private SenzeBand streaming() {
        launch();
        SenzeBand band = connectBand(1);
        plugin.startStopEEG(true);
        return band;
    }

    // Streams 2 s (50 frames) and waits for their analysis
    private void stream(SenzeBand band) {
        // 50 frames of 10 samples are 500 samples in 2 s, or 250 a second, which agrees with the
        // 500 log lines checked in the first test.
        long updates = count("EEG_IsUpdated");
        band.sendEeg(Start.eeg(2, RHYTHMS));
        Start.await(() -> count("EEG_IsUpdated") == updates + 50);
    }

    private float last(String name) {
        return (float) unity.last(name).arg(0);
    }

    @Test
    public void streamsEveryEegResultToTheDelegateUntilStopped() throws IOException {
        SenzeBand band = streaming();
        short[] counts = Start.eeg(2, RHYTHMS);
        band.sendEeg(counts);
        Start.await(() -> count("EEG_IsUpdated") == 50);

        // Every raw value must come through once and in order. i walks the sent counts across all
        // EEG_GetRawData calls, and the check after the loop finds none missing or left over.
        int i = 0;
        for (UnityCallbacks.Call call : unity.named("EEG_GetRawData"))
            for (int value : (int[]) call.arg(0))
                assertEquals(counts[i++], value);
        assertEquals(counts.length, i);
        // The float raw data is the counts scaled to µV, one count being 0.1 µV.
        assertEquals(counts[5] * 0.1f, ((float[]) unity.named("EEG_GetRawDataFloat").get(0).arg(0))[5], 1e-4);
        // Windows of 200 ms: 10 of them fill 2 s, and each holds 50 samples of 4 channels, or 200
        // values.
        assertEquals(10, count("EEG_GetRawData200ms"));
        assertEquals(200, ((float[]) unity.last("EEG_GetRawData200ms").arg(0)).length);
        // As many values as one band frame carries: 10 samples of 4 channels.
        assertEquals(40, ((float[]) unity.last("EEG_GetFilteredData").arg(0)).length);
        for (String abdt : new String[] {"EEG_GetABDT", "EEG_GetABDTRaw", "EEG_GetABDTNorm", "EEG_GetABDTNormReref"})
            assertEquals(50, count(abdt));
        float[] relative = (float[]) unity.last("EEG_GetABDT").arg(0);
        assertEquals(1, relative[0] + relative[1] + relative[2] + relative[3], 1e-4);
        // as much alpha as beta, no theta
        assertEquals(0.5, last("EEG_GetRelaxation"), 0.05);
        assertEquals(0, last("EEG_GetMentalWorkload"), 0.05);
        assertEquals(50, count("EEG_GetAttention"));
        assertTrue(unity.has("EEG_GetSignalReadyStatus", true));
        assertArrayEquals(new boolean[] {true, true, true, true}, (boolean[]) unity.last("EEG_ChannelStatus").arg(0));
        // Two numbers with three decimals and a 0 or 1 flag, separated by commas.
        assertTrue(unity.last("EEG_GetEnvironmentData").arg(0).toString().matches("\\d+\\.\\d{3},\\d+\\.\\d{3},[01]"));
        File log = new File(plugin.getFilesDir(), EEG_FileLogging.FILE_NAME);
        // One line per sample, so 500 for the 2 s sent.
        assertEquals(500, Files.readAllLines(log.toPath()).size());

        // After stopping, the battery frame is sent behind the EEG frames on the band's single
        // radio thread. Once it has arrived the EEG frames have arrived too, and EEG_IsUpdated
        // must still be at 50.
        plugin.startStopEEG(false);
        band.sendEeg(counts);
        band.sendData(0x04, new byte[] {50});
        Start.await(() -> unity.has("EEG_GetBattery", "50"));
        assertEquals(50, count("EEG_IsUpdated"));
    }

    @Test
    public void eachDataFrameReachesItsCallback() {
        SenzeBand band = streaming();
        // Multi-byte values are big-endian, ByteBuffer's default order: three shorts of
        // acceleration, four floats of impedance, two ints of PPG and two floats of calibration.
        band.sendData(0x02, ByteBuffer.allocate(6).putShort((short) 100).putShort((short) -200).putShort((short) 1000).array());
        band.sendData(0x03, "LEFT".getBytes());
        band.sendData(0x04, new byte[] {87});
        band.sendData(0x05, ByteBuffer.allocate(16).putFloat(1.5f).putFloat(2.5f).putFloat(3.5f).putFloat(4.5f).array());
        band.sendData(0x06, ByteBuffer.allocate(8).putInt(141250).putInt(147132).array());
        band.sendData(0x07, new byte[] {98, 72});
        band.sendData(0x08, "2.0.1".getBytes());
        band.sendData(0x09, ByteBuffer.allocate(8).putFloat(0.5f).putFloat(-1.25f).array());
        // The calibration frame was sent last on the band's single thread, so waiting for it lets
        // all earlier frames arrive first.
        Start.await(() -> unity.last("EEG_GetCalibrationParameters") != null);
        assertArrayEquals(new float[] {100, -200, 1000}, (float[]) unity.last("EEG_GetAccXYZ").arg(0), 0);
        assertTrue(unity.has("EEG_GetDirection", "LEFT"));
        assertTrue(unity.has("EEG_GetBattery", "87"));
        assertArrayEquals(new float[] {1.5f, 2.5f, 3.5f, 4.5f}, (float[]) unity.last("EEG_GetImpedance").arg(0), 0);
        assertArrayEquals(new int[] {141250, 147132}, (int[]) unity.last("PPG_GetRawData").arg(0));
        assertArrayEquals(new int[] {98, 72}, (int[]) unity.last("GetSPO2AndHeartRate").arg(0));
        assertTrue(unity.has("EEG_GetFirmWareVersion", "2.0.1"));
        assertArrayEquals(new float[] {0.5f, -1.25f}, (float[]) unity.last("EEG_GetCalibrationParameters").arg(0), 0);
    }

    @Test
    public void resultsComeOnTheMainThreadOnlyWhenAsked() {
        SenzeBand band = streaming();
        Thread main = Looper.getMainLooper().getThread();
        // Only the analysis callbacks move to the main thread. Raw data follows its own switch,
        // set below, and the two switches can be set apart.
        plugin.EEG_ReturnInUIThread(true);
        stream(band);
        assertSame(main, unity.last("EEG_IsUpdated").thread);
        assertNotSame(main, unity.last("EEG_GetRawData").thread);

        plugin.EEG_ReturnRawDataInUIThread(true);
        plugin.EEG_ReturnInUIThread(false);
        stream(band);
        assertSame(main, unity.last("EEG_GetRawData").thread);
        assertNotSame(main, unity.last("EEG_IsUpdated").thread);
    }

    @Test
    public void channelAndAttentionModelsChangeTheAnalysis() {
        SenzeBand band = streaming();
        stream(band);
        assertEquals(0.5, last("EEG_GetRelaxation"), 0.05);
        plugin.grabInputCommand("COMMAND_USE_2_CHANNELS");
        stream(band);
        // channels 1 and 2 only: beta
        assertEquals(0, last("EEG_GetRelaxation"), 0.05);
        // The status array shrinks to the channels in use.
        assertEquals(2, ((boolean[]) unity.last("EEG_ChannelStatus").arg(0)).length);
        plugin.grabInputCommand("COMMAND_USE_4_CHANNELS");
        stream(band);
        assertEquals(0.5, last("EEG_GetRelaxation"), 0.05);

        // one hidden unit: attention = sigmoid(2 tanh(alpha) - 1) on the relative alpha power
        plugin.ChangeAttentionModel(new double[] {1, 0, 0, 0}, new double[] {2}, new double[] {0, -1});
        stream(band);
        float alpha = ((float[]) unity.last("EEG_GetABDT").arg(0))[0];
        assertEquals(1 / (1 + Math.exp(1 - 2 * Math.tanh(alpha))), last("EEG_GetAttention"), 1e-4);
    }

    @Test
    public void environmentMainsAndMcuId() {
        launch();
        // Before a band connects a placeholder text comes back, and afterwards the band's address.
        assertEquals("MCU ID not ready yet.", plugin.grabMCUID(""));
        SenzeBand band = connectBand(1);
        assertEquals(BAND, plugin.grabMCUID(""));
        plugin.startStopEEG(true);
        stream(band);
        // 5 µV of 50 Hz: a power of 12.5 µV², none at 60 Hz
        float[] mains = plugin.EEG_Get5060HzPower();
        assertEquals(12.5, mains[0], 2.5);
        assertEquals(0, mains[1], 1);
        // '>5' and '<5' are taken and set the flag that ends the environment data, while '=5' is
        // refused and logged as a warning.
        MainActivity.SetEnvironmentThreshold(">5");
        assertTrue(MainActivity.GetEnvironmentData(0).endsWith(",1"));
        MainActivity.SetEnvironmentThreshold("<5");
        assertTrue(MainActivity.GetEnvironmentData(0).endsWith(",0"));
        MainActivity.SetEnvironmentThreshold("=5");
        assertTrue(MainActivity.GetEnvironmentData(0).endsWith(",0"));
        assertTrue(unity.has("logWarning", "NSB_Log_SenzeBand", "SetEnvironmentThreshold refused: =5"));
    }
}
