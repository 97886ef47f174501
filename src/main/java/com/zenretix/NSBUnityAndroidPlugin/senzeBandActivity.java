/*
 * initializeSenzeBand must run before any frame arrives. It stores the delegate, becomes
 * DeviceServicesActivity's static characteristic handler and registers the receiver for connection
 * and check broadcasts. grabCharacteristic splits each notification into frames: ACKs are
 * reported, DAT frames go through onData, and boot-loader answers drive the firmware update. EEG
 * goes through onEEG, which feeds EEGAnalyser sample by sample, filters the whole block and
 * reports the results. Every result passes through processed or raw, which either run it inline or
 * post it to the main looper. Per-band arrays have two slots, so index must be 0 or 1.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * The EEG service. It parses the frames a SenzeBand sends ("ACK"/"DAT" + kind + length + payload + 2
 * check bytes, and the boot loader's 68 + command + status + check byte), analyses the EEG through
 * EEGAnalyser and hands every result to the EEGDelegateInterface. State is kept per band index.
 */
public class senzeBandActivity extends Service implements DeviceServicesActivity.grabCharacteristicChangedInterface {
    /**
     * The model number is also the number of channels passed to EEGAnalyser per sample.
     */
    public static final int MENTAL_STATES_MODEL_2_CHANNELS = 2;
    public static final int MENTAL_STATES_MODEL_4_CHANNELS = 4;

    private static final String TAG = "NSB_Log_SenzeBand";
    private static final String INDEX_TO_USE = "com.example.bluetooth.le.INDEX_TO_USE";
    private static final int DEVICES = 2;
    private static final int CHANNELS = 4;
    /**
     * One block holds 50 four-channel samples, which is 200 floats.
     */
    private static final int SAMPLES_200MS = 50;
    private static final int BOOT_LOADER = 0x68;
    private static final int OTA_COMM_CHECK = 0x02, OTA_ERASE = 0x03, OTA_RESTART = 0x04, OTA_DATA = 0x05, OTA_CRC = 0x06;
    /**
     * Indexed by the command byte. Commands start at 2, so an answer to command 0 or 1 is reported
     * with an empty step name.
     */
    private static final String[] OTA_STEPS = {"", "", "COMM_CHECK", "ERASE", "RESTART", "DATA", "CRC"};
    /**
     * 16 firmware bytes per DATA frame, so each frame is 19 bytes long.
     */
    private static final int OTA_CHUNK = 16;

    // The boot-loader frame last sent to the band
    public String lastOTACommand = "";

    private final IBinder mBinder = new localBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MainActivity.EEGDelegateInterface delegate;
    private boolean returnInUIThread = false;
    private boolean returnRawDataInUIThread = false;
    private int mentalStatesModel = MENTAL_STATES_MODEL_4_CHANNELS;

    /**
     * Stays -1 until the address broadcast arrives; a value of 2 switches the analysis to the
     * by-version calls on microvolts.
     */
    private final int[] version = {-1, -1};
    private final String[] mcuID = new String[DEVICES];
    private final boolean[] receiving = new boolean[DEVICES];
    private final float[][] samples200ms = new float[DEVICES][SAMPLES_200MS * CHANNELS];
    private final int[] samples200msCount = new int[DEVICES];

    // On the checking tiers the band's data is handed on only while the latest check has succeeded
    private boolean checkPassed = !(DeviceAuthenticationActivity.AuthenticationRequired() || SDKVersionControl.isStandardPlus());

    private boolean firmwareAutoUpdateInProgress = false;
    private String firmwarePath;
    private int firmwareIndex;
    private byte[] uploadedFirmware;

    public class localBinder extends Binder {
        senzeBandActivity getService() {
            return senzeBandActivity.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void initializeSenzeBand(MainActivity.EEGDelegateInterface senzeBandInterface) {
        delegate = senzeBandInterface;
        // The field is static, so the most recently initialized instance receives all band frames.
        DeviceServicesActivity.grabCharacteristicChanged = this;
        // The band's connection broadcasts and the results of the authentication and licence checks
        IntentFilter filter = bluetoothConstants.senzeBandIntentFilter();
        filter.addAction("com.example.bluetooth.le.AUTHENTICATION_SUCCEED");
        filter.addAction("com.example.bluetooth.le.AUTHENTICATION_TIME_OUT");
        filter.addAction("com.example.bluetooth.le.LICENCEKEY_SUCCEED");
        filter.addAction("com.example.bluetooth.le.LICENCEKEY_TIME_OUT");
        // Android 13 added the export flag; RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(senzeBandResults, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(senzeBandResults, filter);
        }
    }

    private final BroadcastReceiver senzeBandResults = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without the index extra is applied to band 0.
            int index = intent.getIntExtra(INDEX_TO_USE, 0);
            if ("com.example.bluetooth.le.ACTION_SENZEBAND_ADDRESS_DATA".equals(action)) {
                version[index] = intent.getIntExtra("com.example.bluetooth.le.SENZEBAND_VERSION", -1);
                delegate.EEG_GetConnectionStatus(true);
                delegate.GetSenzeBandVersion(String.valueOf(version[index]));
            } else if ("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA".equals(action)) {
                mcuID[index] = intent.getStringExtra("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA");
                delegate.EEG_GetMCUID(mcuID[index]);
            } else if ("com.example.bluetooth.le.ACTION_SENZEBAND_DISCONNECTED".equals(action)) {
                mcuID[index] = null;
                receiving[index] = false;
                delegate.EEG_GetConnectionStatus(false);
            } else {
                // Only the four check actions reach this branch. AUTHENTICATION_SUCCEED or
                // LICENCEKEY_SUCCEED sets true; either TIME_OUT sets false and stops DAT frames
                // from being handled.
                checkPassed = action.endsWith("_SUCCEED");
            }
        }
    };

    public void EEG_ReturnInUIThread(boolean returnInUIThread) {
        this.returnInUIThread = returnInUIThread;
    }

    public void EEG_ReturnRawDataInUIThread(boolean returnInUIThread) {
        returnRawDataInUIThread = returnInUIThread;
    }

    /**
     * Without UI-thread delivery the result runs on the thread that delivered the notification;
     * every value is captured before this is called.
     */
    private void processed(Runnable result) {
        if (returnInUIThread)
            mainHandler.post(result);
        else
            result.run();
    }

    /**
     * Raw streams (raw EEG, 200 ms blocks and PPG) have their own thread choice, set by
     * EEG_ReturnRawDataInUIThread.
     */
    private void raw(Runnable result) {
        if (returnRawDataInUIThread)
            mainHandler.post(result);
        else
            result.run();
    }

    public void EEG_StartReceiving(int index) {
        // The flag is set before the broadcast, so frames answering the start request are not
        // dropped by onEEG.
        receiving[index] = true;
        sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_SENZEBAND_START_SEND").putExtra(INDEX_TO_USE, index));
    }

    public void EEG_StopReceiving(int index) {
        receiving[index] = false;
        sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_SENZEBAND_STOP_SEND").putExtra(INDEX_TO_USE, index));
    }

    public void setMentalStatesModel(int model) {
        mentalStatesModel = model;
    }

    public String getMCUID(int index) {
        // Returns placeholder text until the MCUID broadcast arrives, and again after a disconnect
        // clears it.
        return mcuID[index] != null ? mcuID[index] : "MCU ID not ready yet.";
    }

    public String GetEnvironmentData(int index) {
        return EEGAnalyser.GetEnvironmentData(index);
    }

    // The threshold is a leading > or < and then the number
    public void SetEnvironmentThreshold(int index, String threshold) {
        boolean accepted = false;
        try {
            // ">40" passes 40 and ">". An empty string or ">abc" throws, is caught, and leads to
            // the warning; whether a parsed value is accepted is EEGAnalyser's decision.
            accepted = EEGAnalyser.SetEnvironmentThreshold(Integer.parseInt(threshold.substring(1).trim()), threshold.substring(0, 1));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // refused below
        }
        if (!accepted)
            MainActivity.LogWarning(TAG, "SetEnvironmentThreshold refused: " + threshold);
    }

    public float[] EEG_Get5060HzPower(int index) {
        return EEGAnalyser.Get5060Hz(index);
    }

    public void ChangeAttentionModel(double[] weight1, double[] weight2, double[] bias) {
        EEGAnalyser.ChangeAttentionModel(weight1, weight2, bias);
    }

    public void ChangeAttentionModelByVersion(double[] weight1, double[] weight2, double[] bias, int index) {
        EEGAnalyser.ChangeAttentionModelByVersion(weight1, weight2, bias, index);
    }

    @Override
    public synchronized void grabCharacteristic(byte[] data, int index) {
        // A first byte of 0x68 hands the whole notification to the boot-loader handler without
        // frame parsing.
        if ((data[0] & 0xFF) == BOOT_LOADER) {
            onBootLoaderAnswer(data);
            return;
        }
        int pos = 0;
        // A frame is 3 header bytes, a kind byte, a length byte, the payload and 2 trailing bytes,
        // which are stepped over. For example, a DAT frame of kind 01 with length 8 takes 15
        // bytes, and the next frame starts at pos 15.
        while (pos + 7 <= data.length) {
            String header = new String(data, pos, 3, StandardCharsets.US_ASCII);
            int kind = data[pos + 3] & 0xFF;
            int length = data[pos + 4] & 0xFF;
            // Frames before a cut-short frame have already been dispatched; the rest of the
            // notification is dropped.
            if (pos + 7 + length > data.length) {
                MainActivity.LogWarning(TAG, "Frame cut short: " + DeviceServicesActivity.byteArrayToHex(data));
                return;
            }
            byte[] payload = Arrays.copyOfRange(data, pos + 5, pos + 5 + length);
            if ("ACK".equals(header)) {
                // The kind is sent as two uppercase hex digits, so kind 0xF2 becomes "F2".
                processed(() -> delegate.commandACK(String.format("%02X", kind)));
            } else if ("DAT".equals(header)) {
                // DAT frames are dropped silently while checkPassed is false.
                if (checkPassed)
                    onData(kind, payload, index);
            } else {
                // An unknown header abandons the rest of the notification, because frame
                // boundaries can no longer be trusted.
                MainActivity.LogWarning(TAG, "Unknown frame: " + DeviceServicesActivity.byteArrayToHex(data));
                return;
            }
            pos += 7 + length;
        }
    }

    private void onData(int kind, byte[] payload, int index) {
        // ByteBuffer reads big-endian by default, so every short, int and float in a payload is
        // taken most significant byte first.
        ByteBuffer in = ByteBuffer.wrap(payload);
        switch (kind) {
            case 0x01:
                onEEG(in, index);
                break;
            case 0x02: {
                // Signed 16-bit values; an odd trailing byte is ignored.
                float[] acc = new float[payload.length / 2];
                for (int i = 0; i < acc.length; i++)
                    acc[i] = in.getShort();
                processed(() -> delegate.EEG_GetAccXYZ(new readFloatArray(acc)));
                break;
            }
            case 0x03: {
                String direction = new String(payload, StandardCharsets.US_ASCII);
                processed(() -> delegate.EEG_GetDirection(direction));
                break;
            }
            case 0x04: {
                // Unsigned, so 0xFF reports as "255"; an empty payload throws.
                String battery = String.valueOf(payload[0] & 0xFF);
                processed(() -> delegate.EEG_GetBattery(battery));
                break;
            }
            case 0x05: {
                float[] impedance = readFloats(in);
                processed(() -> delegate.EEG_GetImpedance(new readFloatArray(impedance)));
                break;
            }
            case 0x06: {
                int[] ppg = new int[payload.length / 4];
                for (int i = 0; i < ppg.length; i++)
                    ppg[i] = in.getInt();
                raw(() -> delegate.PPG_GetRawData(new readIntArray(ppg)));
                break;
            }
            case 0x07: {
                // Needs at least two bytes: SpO2 first, then heart rate, both unsigned.
                int[] spo2AndHeartRate = {payload[0] & 0xFF, payload[1] & 0xFF};
                processed(() -> delegate.GetSPO2AndHeartRate(new readIntArray(spo2AndHeartRate)));
                break;
            }
            case 0x08: {
                String firmwareVersion = new String(payload, StandardCharsets.US_ASCII);
                processed(() -> delegate.EEG_GetFirmWareVersion(firmwareVersion));
                break;
            }
            case 0x09: {
                float[] calibration = readFloats(in);
                processed(() -> delegate.EEG_GetCalibrationParameters(new readFloatArray(calibration)));
                break;
            }
            default:
                MainActivity.LogWarning(TAG, "Unknown data kind " + kind);
        }
    }

    private static float[] readFloats(ByteBuffer in) {
        // Bytes beyond the last whole four-byte float are ignored.
        float[] values = new float[in.remaining() / 4];
        for (int i = 0; i < values.length; i++)
            values[i] = in.getFloat();
        return values;
    }

    private void onEEG(ByteBuffer in, int index) {
        // EEG arriving before EEG_StartReceiving, or after a stop or disconnect, is discarded.
        if (!receiving[index])
            return;
        // Rounds down to whole four-channel samples: 41 bytes give 20 shorts, that is 5 samples
        // and 20 values.
        int[] counts = new int[in.remaining() / 2 / CHANNELS * CHANNELS];
        float[] microVolts = new float[counts.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = in.getShort();
            // A count of 250 becomes 25.0 µV.
            microVolts[i] = counts[i] * 0.1f;
        }
        raw(() -> {
            delegate.EEG_GetRawData(new readIntArray(counts));
            delegate.EEG_GetRawDataFloat(new readFloatArray(microVolts));
        });

        boolean v2 = version[index] == 2;
        int channels = mentalStatesModel;
        // The 2-channel model analyses channels 1 and 2 only
        int first = channels == MENTAL_STATES_MODEL_2_CHANNELS ? 1 : 0;
        for (int s = 0; s < counts.length; s += CHANNELS) {
            if (v2)
                EEGAnalyser.AnalyseEEGByVersion(Arrays.copyOfRange(microVolts, s + first, s + first + channels), channels, index, version[index]);
            else
                EEGAnalyser.AnalyseEEG(Arrays.copyOfRange(counts, s + first, s + first + channels), channels, index);

            // Every sample is logged with all four channels, for example "0,12.5,-3.1,8.0,1.2",
            // whichever model is used.
            StringBuilder line = new StringBuilder().append(index);
            for (int c = 0; c < CHANNELS; c++)
                line.append(',').append(microVolts[s + c]);
            EEG_FileLogging.write(line.toString());

            // The buffer slot for this sample is its count times 4. The block is cloned before the
            // count is reset, so a posted runnable keeps its 200 values even after later samples
            // overwrite the buffer.
            System.arraycopy(microVolts, s, samples200ms[index], samples200msCount[index] * CHANNELS, CHANNELS);
            if (++samples200msCount[index] == SAMPLES_200MS) {
                float[] block = samples200ms[index].clone();
                samples200msCount[index] = 0;
                raw(() -> delegate.EEG_GetRawData200ms(new readFloatArray(block)));
            }
        }

        // The whole frame is filtered once, after the per-sample analysis of that frame.
        if (v2)
            EEGAnalyser.FilterEEGDataByVersion(microVolts, microVolts.length, index, version[index]);
        else
            EEGAnalyser.FilterEEGData(counts, counts.length, index);
        double[] filteredData = EEGAnalyser.GetFilteredData(index);
        float[] filtered = new float[filteredData.length];
        for (int i = 0; i < filtered.length; i++)
            filtered[i] = (float) filteredData[i];
        // Everything is read on this thread before processed, so a posted runnable reports this
        // frame's values.
        float[] abdt = EEGAnalyser.GetABDT(index);
        float[] abdtRaw = EEGAnalyser.GetABDTRaw(index);
        float[] abdtNorm = EEGAnalyser.GetABDTNorm(index);
        float[] abdtNormReref = EEGAnalyser.GetABDTNormReref(index);
        float[] mentalState = EEGAnalyser.GetMentalState(index);
        boolean signalReady = EEGAnalyser.GetSignalReady(index);
        boolean[] channelOK = EEGAnalyser.GetChannelOK(index);
        String environment = EEGAnalyser.GetEnvironmentData(index);
        processed(() -> {
            delegate.EEG_GetFilteredData(new readFloatArray(filtered));
            delegate.EEG_GetABDT(new readFloatArray(abdt));
            delegate.EEG_GetABDTRaw(new readFloatArray(abdtRaw));
            delegate.EEG_GetABDTNorm(new readFloatArray(abdtNorm));
            delegate.EEG_GetABDTNormReref(new readFloatArray(abdtNormReref));
            // Mental-state elements 2, 0 and 3 become attention, relaxation and workload; element
            // 1 is not reported.
            delegate.EEG_GetAttention(mentalState[2]);
            delegate.EEG_GetRelaxation(mentalState[0]);
            delegate.EEG_GetMentalWorkload(mentalState[3]);
            delegate.EEG_GetSignalReadyStatus(signalReady);
            delegate.EEG_ChannelStatus(new readBoolArray(channelOK));
            delegate.EEG_GetEnvironmentData(environment);
            // Sent last in the same runnable, so every other result of this frame has already been
            // delivered when it arrives.
            delegate.EEG_IsUpdated();
        });
    }

    // Firmware update over the air

    public boolean isFirmwareAutoUpdateInProgress() {
        return firmwareAutoUpdateInProgress;
    }

    // The band's answers to the boot-loader commands drive the update from here on
    public void startFirmwareAutoUpdate(String binFilePath, int index) {
        firmwarePath = binFilePath;
        firmwareIndex = index;
        firmwareAutoUpdateInProgress = true;
    }

    public void OTAUpload(String filePath, int index) {
        byte[] firmware;
        try {
            // The file is read whole. A 40-byte file is sent as 16, 16 and 8 bytes, reporting
            // progress 0, 40, 80 and 100. An empty file reports 0 and then UPLOAD OK.
            firmware = Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException e) {
            otaFailed("UPLOAD FAILED: " + e.getMessage());
            return;
        }
        // Kept so that OTACheckCRC checksums exactly the bytes that were sent.
        uploadedFirmware = firmware;
        processed(() -> delegate.OTA_GetUploadingProgress(0));
        for (int pos = 0; pos < firmware.length; pos += OTA_CHUNK) {
            int end = Math.min(pos + OTA_CHUNK, firmware.length);
            sendOTACommand(bootLoaderFrame(OTA_DATA, Arrays.copyOfRange(firmware, pos, end)), index);
            int progress = end * 100 / firmware.length;
            processed(() -> delegate.OTA_GetUploadingProgress(progress));
        }
        processed(() -> delegate.OTA_GetResult("UPLOAD OK"));
        // Only an automatic update moves on to the CRC step by itself; a manual upload stops after
        // reporting.
        if (firmwareAutoUpdateInProgress)
            sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_SENZEBAND_FW_CHECK_CRC").putExtra(INDEX_TO_USE, index));
    }

    public void OTACheckCRC(int index) {
        if (uploadedFirmware == null) {
            otaFailed("CRC FAILED: nothing uploaded");
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(uploadedFirmware);
        // The CRC32 value fits in 32 bits and putInt writes it big-endian, so the payload is 4
        // bytes, most significant first.
        sendOTACommand(bootLoaderFrame(OTA_CRC, ByteBuffer.allocate(4).putInt((int) crc.getValue()).array()), index);
    }

    // 68 + command + payload + the low byte of the sum of the bytes before it
    private static String bootLoaderFrame(int command, byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) BOOT_LOADER;
        frame[1] = (byte) command;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++)
            sum += frame[i] & 0xFF;
        frame[frame.length - 1] = (byte) sum;
        return DeviceServicesActivity.byteArrayToHex(frame);
    }

    private void sendOTACommand(String frame, int index) {
        lastOTACommand = frame;
        sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_SENZEBAND_COMMAND_SEND")
                .putExtra(INDEX_TO_USE, index)
                .putExtra("com.example.bluetooth.le.COMMAND_TO_SEND", frame));
    }

    private void otaFailed(String result) {
        // Any failure disarms the automatic chain, so later answers are only reported.
        firmwareAutoUpdateInProgress = false;
        processed(() -> delegate.OTA_GetResult(result));
    }

    // 68 + command + status (00 ok) + check byte
    private void onBootLoaderAnswer(byte[] answer) {
        int command = answer[1] & 0xFF;
        // Commands past the table are named in hex: command 0x10 is reported as "10".
        String step = command < OTA_STEPS.length ? OTA_STEPS[command] : String.format("%02X", command);
        // A non-zero status reports, for example, "ERASE FAILED" for 68 03 01, and stops the
        // chain.
        if (answer[2] != 0) {
            otaFailed(step + " FAILED");
            return;
        }
        processed(() -> delegate.OTA_GetResult(step + " OK"));
        // Outside an automatic update, answers are only reported; DATA answers never advance the
        // chain in either mode.
        if (!firmwareAutoUpdateInProgress)
            return;
        if (command == OTA_COMM_CHECK) {
            sendOTACommand(bootLoaderFrame(OTA_ERASE, new byte[0]), firmwareIndex);
        } else if (command == OTA_ERASE) {
            sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_SENZEBAND_FW_UPLOAD")
                    .putExtra("com.example.bluetooth.le.FW_BIN_PATH", firmwarePath)
                    .putExtra(INDEX_TO_USE, firmwareIndex));
        } else if (command == OTA_CRC) {
            sendOTACommand(bootLoaderFrame(OTA_RESTART, new byte[0]), firmwareIndex);
        } else if (command == OTA_RESTART) {
            firmwareAutoUpdateInProgress = false;
            processed(() -> delegate.OTA_GetResult("SUCCESS"));
        }
    }
}
