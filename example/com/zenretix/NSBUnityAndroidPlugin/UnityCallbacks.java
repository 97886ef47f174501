/*
 * Records every callback the plug-in makes, in order, into one list that the test can wait on and
 * query. named filters that list by callback name, last returns the newest entry or null, and has
 * looks for an exact argument match. The list is copy-on-write, so plug-in threads can append to
 * it while the test thread iterates. Per-name print counts live in a concurrent map.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The callbacks a Unity C# script hands to the plug-in. Each call is kept with its arguments (arrays
 * unwrapped from readFloatArray, readIntArray and readBoolArray) and the thread it came on; the first
 * two calls of each kind are printed. Log lines are kept, not printed.
 */
public class UnityCallbacks implements MainActivity.NSBFunctionsCallBackInterface, MainActivity.scanCallBackInterface,
        MainActivity.connectionCallBackInterface, MainActivity.EEGDelegateInterface, MainActivity.MageneDelegateInterface,
        MainActivity.LogInterface, MainActivity.deviceAuthenticationInterface, MainActivity.deviceLicenseVerificationInterface {

    /**
     * One recorded callback. The thread is taken when record builds the Call inside the callback,
     * so it is the thread that invoked the callback.
     */
    public static final class Call {
        public final String name;
        public final Object[] args;
        public final Thread thread = Thread.currentThread();

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        /**
         * Throws ArrayIndexOutOfBoundsException when the callback had fewer arguments than i + 1.
         */
        public Object arg(int i) {
            return args[i];
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> printed = new ConcurrentHashMap<>();

    private void record(String name, Object... args) {
        calls.add(new Call(name, args));
        // merge returns the updated count, so a name is printed on its first and second calls
        // only. Names starting with "log" are never counted or printed.
        if (!name.startsWith("log") && printed.merge(name, 1, Integer::sum) <= 2)
            System.out.println("  <- " + name + shorten(Arrays.deepToString(args)));
    }

    /**
     * A 200-character text becomes its first 160 characters followed by " ...]".
     */
    private static String shorten(String text) {
        return text.length() <= 160 ? text : text.substring(0, 160) + " ...]";
    }

    /**
     * Iterating the copy-on-write list walks a snapshot, so appends on other threads never throw
     * here; it returns an empty list when nothing matches.
     */
    public List<Call> named(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls)
            if (call.name.equals(name))
                found.add(call);
        return found;
    }

    /**
     * Returns null when nothing of that name has been recorded, which await conditions rely on.
     */
    public Call last(String name) {
        List<Call> found = named(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Matches only when the whole argument list is equal under deepEquals, so arrays are compared
     * element by element and boxed types must agree. For example, has("commandACK", "F2") matches
     * a recorded ["F2"].
     */
    public boolean has(String name, Object... args) {
        for (Call call : named(name))
            if (Arrays.deepEquals(call.args, args))
                return true;
        return false;
    }

    @Override public void bluetoothStatusCallBack(boolean enabled) { record("bluetoothStatusCallBack", enabled); }
    @Override public void errorLog(String errorMessage) { record("errorLog", errorMessage); }
    @Override public void initializedFinished() { record("initializedFinished"); }
    @Override public void deviceFoundCB(String address, String deviceType) { record("deviceFoundCB", address, deviceType); }
    @Override public void scanReset() { record("scanReset"); }
    @Override public void connectionSucceed(String address, int type) { record("connectionSucceed", address, type); }
    @Override public void connectionFail(String address, String error) { record("connectionFail", address, error); }
    @Override public void connectionBroken(String address, int type) { record("connectionBroken", address, type); }
    @Override public void EEG_GetConnectionStatus(boolean status) { record("EEG_GetConnectionStatus", status); }
    @Override public void EEG_GetEnvironmentData(String status) { record("EEG_GetEnvironmentData", status); }
    @Override public void EEG_GetMCUID(String status) { record("EEG_GetMCUID", status); }
    @Override public void EEG_GetSignalReadyStatus(boolean status) { record("EEG_GetSignalReadyStatus", status); }
    @Override public void EEG_IsUpdated() { record("EEG_IsUpdated"); }
    /**
     * Arrays are unwrapped so that deepToString prints their contents and deepEquals compares
     * them. A lone primitive array passed as a vararg becomes a single element.
     */
    @Override public void EEG_GetRawDataFloat(readFloatArray rawData) { record("EEG_GetRawDataFloat", rawData.getFloatArray()); }
    @Override public void EEG_GetRawData(readIntArray rawData) { record("EEG_GetRawData", rawData.getIntArray()); }
    @Override public void EEG_GetRawData200ms(readFloatArray rawData) { record("EEG_GetRawData200ms", rawData.getFloatArray()); }
    @Override public void EEG_GetFilteredData(readFloatArray filteredData) { record("EEG_GetFilteredData", filteredData.getFloatArray()); }
    @Override public void EEG_GetImpedance(readFloatArray impedance) { record("EEG_GetImpedance", impedance.getFloatArray()); }
    @Override public void EEG_GetAccXYZ(readFloatArray accelerometerData) { record("EEG_GetAccXYZ", accelerometerData.getFloatArray()); }
    @Override public void EEG_GetAttention(float attention) { record("EEG_GetAttention", attention); }
    @Override public void EEG_GetRelaxation(float relaxation) { record("EEG_GetRelaxation", relaxation); }
    @Override public void EEG_GetMentalWorkload(float mentalWorkload) { record("EEG_GetMentalWorkload", mentalWorkload); }
    @Override public void EEG_GetDirection(String direction) { record("EEG_GetDirection", direction); }
    @Override public void EEG_GetBattery(String battery) { record("EEG_GetBattery", battery); }
    @Override public void EEG_GetABDT(readFloatArray abdt) { record("EEG_GetABDT", abdt.getFloatArray()); }
    @Override public void EEG_GetABDTRaw(readFloatArray abdtRaw) { record("EEG_GetABDTRaw", abdtRaw.getFloatArray()); }
    @Override public void EEG_GetABDTNorm(readFloatArray abdtNorm) { record("EEG_GetABDTNorm", abdtNorm.getFloatArray()); }
    @Override public void EEG_GetABDTNormReref(readFloatArray abdtNormReref) { record("EEG_GetABDTNormReref", abdtNormReref.getFloatArray()); }
    @Override public void PPG_GetRawData(readIntArray ppg_rawData) { record("PPG_GetRawData", ppg_rawData.getIntArray()); }
    @Override public void GetSPO2AndHeartRate(readIntArray SPO2andHeartRate) { record("GetSPO2AndHeartRate", SPO2andHeartRate.getIntArray()); }
    @Override public void EEG_GetCalibrationParameters(readFloatArray calibrationParameters) { record("EEG_GetCalibrationParameters", calibrationParameters.getFloatArray()); }
    @Override public void EEG_ChannelStatus(readBoolArray b) { record("EEG_ChannelStatus", b.getBoolArray()); }
    @Override public void commandACK(String cmd) { record("commandACK", cmd); }
    @Override public void OTA_GetUploadingProgress(int progress) { record("OTA_GetUploadingProgress", progress); }
    @Override public void OTA_GetResult(String res) { record("OTA_GetResult", res); }
    @Override public void EEG_GetFirmWareVersion(String version) { record("EEG_GetFirmWareVersion", version); }
    @Override public void GetSenzeBandVersion(String version) { record("GetSenzeBandVersion", version); }
    @Override public void MAG_Data(String json) { record("MAG_Data", json); }
    /**
     * Log callbacks are recorded under "log" names so that they are not printed; in a logInfo
     * call, arg(1) is the content.
     */
    @Override public void Info(String tag, String content) { record("logInfo", tag, content); }
    @Override public void Error(String tag, String content) { record("logError", tag, content); }
    @Override public void Warning(String tag, String content) { record("logWarning", tag, content); }
    @Override public void getAuthenticationStatus(String str) { record("getAuthenticationStatus", str); }
    @Override public void getAuthenticationResult(boolean isSuccess) { record("getAuthenticationResult", isSuccess); }
    @Override public void getVerificationResult(String str) { record("getVerificationResult", str); }
    @Override public void timeUp() { record("timeUp"); }
}
