/*
 * Tests the firmware update flow on a connected V2 band. A 300-byte file from a seeded Random is
 * written to the app's files directory and passed to the update calls; the band keeps the bytes it
 * is sent in `firmware` and records each frame. The plugin reports every step as an OTA_GetResult
 * string, which results() collects in order.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenretix.NSBUnityAndroidPlugin.devices.SenzeBand;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class FirmwareTest extends PluginTest {
    private byte[] firmware;
    private String path;

    private SenzeBand bandWithFirmwareFile() throws IOException {
        launch();
        SenzeBand band = connectBand(2);
        firmware = new byte[300];
        // A fixed seed gives the same file content on every run.
        new Random(7).nextBytes(firmware);
        File file = new File(plugin.getFilesDir(), "firmware.bin");
        Files.write(file.toPath(), firmware);
        path = file.getPath();
        return band;
    }

    private List<Object> results() {
        return unity.named("OTA_GetResult").stream().map(call -> call.arg(0)).collect(Collectors.toList());
    }

    // A comm check that passes no longer leads to an erase once the update has ended
    private void assertNoUpdateInProgress() {
        long acks = count("commandACK");
        plugin.grabInputCommand("COMMAND_COMM_CHECK");
        plugin.grabInputCommand("COMMAND_FW_VER");
        // Waits for the FW_VER acknowledgement, by which point the comm-check answer has also
        // arrived.
        Start.await(() -> count("commandACK") == acks + 1);
        // an erase the answer led to would be written now, and answered before the next ACK
        shadowOf(Looper.getMainLooper()).idle();
        plugin.grabInputCommand("COMMAND_FW_VER");
        Start.await(() -> count("commandACK") == acks + 2);
        List<Object> results = results();
        // The last result is still the comm check, so no ERASE result followed it.
        assertEquals("COMM_CHECK OK", results.get(results.size() - 1));
    }

    @Test
    public void autoUpdateRunsEveryStepAndTheBandKeepsTheFile() throws IOException {
        SenzeBand band = bandWithFirmwareFile();
        plugin.FirmwareAutoUpdate(path, 0);
        Start.await(() -> unity.has("OTA_GetResult", "SUCCESS"));
        assertEquals(List.of("COMM_CHECK OK", "ERASE OK", "UPLOAD OK", "CRC OK", "RESTART OK", "SUCCESS"), results());
        List<UnityCallbacks.Call> progress = unity.named("OTA_GetUploadingProgress");
        assertEquals(0, progress.get(0).arg(0));
        assertEquals(100, progress.get(progress.size() - 1).arg(0));
        assertArrayEquals(firmware, band.firmware.toByteArray());
        // Keeps the first four hex characters of each frame, distinct and in the order first seen,
        // so the check below fixes the order of the update's steps.
        List<String> steps = band.received.stream().map(frame -> frame.substring(0, 4)).distinct().collect(Collectors.toList());
        assertEquals(List.of("434D", "6802", "6803", "6805", "6806", "6804"), steps);
        assertNoUpdateInProgress();
    }

    @Test
    public void aFailedCrcEndsTheUpdate() throws IOException {
        SenzeBand band = bandWithFirmwareFile();
        // Makes the band's CRC check fail.
        band.flashFault = true;
        plugin.FirmwareAutoUpdate(path, 0);
        Start.await(() -> unity.has("OTA_GetResult", "CRC FAILED"));
        // The restart frame is never written once the CRC fails.
        assertFalse(band.received.contains("68046C"));
        assertNoUpdateInProgress();
    }

    @Test
    public void otherTiersDoNoUpdate() throws IOException {
        SenzeBand band = bandWithFirmwareFile();
        // With this tier no update call may write a frame starting with "68" or report a result;
        // the FW_VER acknowledgement shows the band has already answered everything written before
        // it.
        SDKVersionControl.tier = SDKVersionControl.Tier.STANDARD_PLUS;
        plugin.FirmwareAutoUpdate(path, 0);
        plugin.OTAUpload(path, 0);
        plugin.OTACheckCRC(0);
        plugin.grabInputCommand("COMMAND_FW_VER");
        Start.await(() -> unity.has("commandACK", "F7"));
        assertTrue(band.received.stream().noneMatch(frame -> frame.startsWith("68")));
        assertTrue(results().isEmpty());
    }
}
