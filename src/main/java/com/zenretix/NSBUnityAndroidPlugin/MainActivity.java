/*
 * Bridges a Unity host to Android Bluetooth LE services and a speech-to-text helper. The static
 * STT methods go through instance(), which creates the STTBridge when it is first needed.
 * bluetoothInitialization stores the host's callback interfaces and checks the adapter, permission
 * and location state. It then binds the device, senzeBand and Magene services, plus an
 * authentication or licence service when the build needs one, starts scanning and registers a
 * receiver for adapter and firmware broadcasts. The bound service references are filled in
 * asynchronously by the ServiceConnection objects, and most later calls (connecting, commands, EEG
 * control) are forwarded to those services. Logging goes to Logcat and, when one is set, to a host
 * LogInterface.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Android creates this activity. Its constructor publishes it in the static instance field, which
 * the static helpers and the service connections read.
 */
public class MainActivity extends UnityPlayerActivity {
    /**
     * Holds the most recently constructed MainActivity. getInstance() and instance() read it, and
     * so do the static logging and environment helpers.
     */
    private static MainActivity instance;

    STTBridge stt;

    /**
     * Each construction overwrites the shared reference, so static callers reach the newest
     * activity object.
     */
    public MainActivity() {
        instance = this;
    }

    /**
     * Returns the shared instance. If none exists yet, it constructs one with new, and the
     * constructor stores it.
     */
    public static MainActivity getInstance() {
        if(instance == null)
        {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Closes the file log when this object is finalized. setContext opens that log through
     * EEG_FileLogging.init.
     */
    @Override
    public void finalize()
    {
        EEG_FileLogging.close();
    }

    // Returns the shared instance and makes sure its speech-to-text bridge exists
    public static MainActivity instance() {
        if(instance == null)
        {
            instance = new MainActivity();
        }
        // The STT bridge is built lazily on the first instance() call and is reused after that, so
        // each static STT wrapper below shares one bridge.
        if(instance.stt == null)
        {
            instance.stt = new STTBridge(instance);
        }
        return instance;
    }

    /**
     * Each wrapper goes through instance(), so the bridge exists before the call is forwarded.
     */
    public static void StopRecording()
    {
        instance().stt.StopRecording();
    }

    public static void StartRecording()
    {
        instance().stt.StartRecording();
    }

    public static void SettingSpeechToText(String setting)
    {
        instance().stt.SettingSpeechToText(setting);
    }

    // Start of BT
    private String devCode = "";
    /**
     * The licence key and company ID are stored only on isStandardPlus builds. mDeviceVerification
     * hands them to the verification service once it binds.
     */
    private String licenceKey = "";
    private String companyID = "";
    /**
     * Static and null until bluetoothInitialization reads it from the BluetoothManager.
     * getBluetoothVersion and the device-service connection dereference it.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * This request code is used for both the runtime location-permission request and the
     * enable-Bluetooth prompt. onActivityResult checks it to ignore a cancelled enable prompt.
     */
    private int REQUEST_ENABLE_BT = 1;
    private int REQUEST_ENABLE_LOCATION = 2;
    /**
     * Name of the Unity GameObject that receives completedBTInit. It is sent to whatever name this
     * holds when initialization ends, so setGameObject must run first for the message to reach the
     * intended object.
     */
    public static String UnityObject = "";
    private static connectionCallBackInterface connectionCBInterface;
    private static EEGDelegateInterface senzeBandInterface;

    private static MageneDelegateInterface mageneInterface;


    private static NSBFunctionsCallBackInterface nsbInterface;
    /**
     * These two flags keep a UI-thread choice made before the senzeBand service was bound.
     * mSenzeBandConnection replays them after binding, but only when they are true.
     */
    private boolean senzeBandReturnInUIThreadInitialization = false;
    private boolean senzeBandReturnRawDataInUIThreadInitialization = false;
    private boolean mageneReturnInUIThreadInitialization = false;

    /**
     * Set by setContext. bluetoothInitialization uses it for the permission check, the
     * BluetoothManager, every bindService call and receiver registration, so setContext has to be
     * called before initialization.
     */
    private Context context;
    /**
     * Set in mServiceConnection.onServiceConnected and cleared on disconnect. connectBT,
     * disconnectBT, cancelConnection, grabInputCommand and the OFF branch of the receiver use it
     * without a null check.
     */
    private static DeviceServicesActivity bindedActivity;
    private static senzeBandActivity senzeBandBindedActivity;
    private MageneActivity mageneBindedActivity;
    private DeviceAuthenticationActivity DAAActivity;
    private DeviceLicenseVerificationActivity DLVActivity;
    private static scanCallBackInterface scanCBInterface;
    private deviceAuthenticationInterface authenInterface;
    private deviceLicenseVerificationInterface DLVInterface;

    /**
     * With no interface set, LogInfo, LogError and LogWarning write only to Logcat.
     */
    private LogInterface log = null;

    /**
     * Lets the host mirror info, error and warning lines. LogDebug has no counterpart here and
     * goes only to Logcat.
     */
    public interface LogInterface
    {
        void Info(String tag, String content);
        void Error(String tag, String content);
        void Warning(String tag, String content);
    }

    /**
     * Besides storing the context, this starts file logging with the application context; finalize
     * later closes it.
     */
    public void setContext(Context ctx)
    {
        context = ctx;
        EEG_FileLogging.init(getApplicationContext());
    }

    public void SetLoggingInterface(LogInterface logInterface)
    {
        this.log = logInterface;
    }

    /**
     * Looks up the interface on each call through getInstance(), so an interface set later is
     * picked up. The Logcat line is written whether or not an interface is present.
     */
    public static void LogInfo(String tag, String content)
    {
        LogInterface logInterface = getInstance().log;
        if(logInterface != null)
            logInterface.Info(tag, content);
        Log.i(tag, content);
    }

    /**
     * Unlike the other three log helpers, this one never forwards to the LogInterface.
     */
    public static void LogDebug(String tag, String content)
    {
        Log.d(tag, content);
    }

    public static void LogError(String tag, String content)
    {
        LogInterface logInterface = getInstance().log;
        if(logInterface != null)
            logInterface.Error(tag, content);
        Log.e(tag, content);
    }

    public static void LogWarning(String tag, String content)
    {
        LogInterface logInterface = getInstance().log;
        if(logInterface != null)
            logInterface.Warning(tag, content);
        Log.w(tag, content);
    }

    /**
     * bluetoothStatusCallBack fires once during initialization and again on each adapter ON or OFF
     * broadcast. initializedFinished fires at the end of a full initialization, and startStopEEG
     * reports through errorLog when called too early.
     */
    public interface NSBFunctionsCallBackInterface {
        void bluetoothStatusCallBack(boolean enabled);
        void errorLog(String errorMessage);
        void initializedFinished();
    }

    /**
     * Handed to DeviceScanActivity.initializeScan, which reports found devices through it.
     */
    public interface scanCallBackInterface {
        void deviceFoundCB(String address, String deviceType);
        void scanReset();
        void errorLog(String errorMessage);
    }

    /**
     * Stored statically and passed to the device service in mServiceConnection and again when the
     * adapter turns off.
     */
    public interface connectionCallBackInterface {
        void connectionSucceed(String address, int type);
        void connectionFail(String address, String error);
        void connectionBroken(String address, int type);
        void errorLog(String errorMessage);
    }

    /**
     * Passed to senzeBandActivity.initializeSenzeBand when that service binds. SetEEGData also
     * calls its attention, relaxation, workload and ABDT methods directly.
     */
    public interface EEGDelegateInterface {
        public void EEG_GetConnectionStatus(boolean status);
        public void EEG_GetEnvironmentData(String status);
        public void EEG_GetMCUID(String status);
        public void EEG_GetSignalReadyStatus(boolean status);
        public void EEG_IsUpdated();
        public void EEG_GetRawDataFloat(readFloatArray rawData);
        public void EEG_GetRawData(readIntArray rawData);
        public void EEG_GetRawData200ms(readFloatArray rawData);
        public void EEG_GetFilteredData(readFloatArray filteredData);
        public void EEG_GetImpedance(readFloatArray impedance);
        public void EEG_GetAccXYZ(readFloatArray accelerometerData);
        public void EEG_GetAttention(float attention);
        public void EEG_GetRelaxation(float relaxation);
        public void EEG_GetMentalWorkload(float mentalWorkload);
        public void EEG_GetDirection(String direction);
        public void EEG_GetBattery(String battery);
        public void EEG_GetABDT(readFloatArray abdt);
        public void EEG_GetABDTRaw(readFloatArray abdtRaw);
        public void EEG_GetABDTNorm(readFloatArray abdtNorm);
        public void EEG_GetABDTNormReref(readFloatArray abdtNormReref);
        public void PPG_GetRawData(readIntArray ppg_rawData);
        public void GetSPO2AndHeartRate(readIntArray SPO2andHeartRate);
        public void EEG_GetCalibrationParameters(readFloatArray calibrationParameters);
        public void EEG_ChannelStatus(readBoolArray b);
        public void commandACK(String cmd);

        public void OTA_GetUploadingProgress(int progress);
        public void OTA_GetResult(String res);
        void EEG_GetFirmWareVersion(String version);

        void GetSenzeBandVersion(String version);
    }

    /**
     * Passed to MageneActivity.initializeMagene when that service binds, and receives its data as
     * a JSON string.
     */
    public interface MageneDelegateInterface {

        void MAG_Data(String json);
    }

    /**
     * Given to the authentication service when it binds, and replaced through
     * changeAuthenticationInterface.
     */
    public interface deviceAuthenticationInterface{
        void getAuthenticationStatus(String str);
        void getAuthenticationResult(boolean isSuccess);
    }

    /**
     * Given to the licence verification service when it binds.
     */
    public interface deviceLicenseVerificationInterface{
        void getVerificationResult(String str);

        void timeUp();
    }

    /**
     * The shorter overloads fill the unused authentication, licence and Magene arguments with null
     * or empty strings and delegate to the full version.
     */
    public void bluetoothInitialization(NSBFunctionsCallBackInterface nsbFunctionsCBInterface, scanCallBackInterface scanCBInterface, connectionCallBackInterface cbInterface, EEGDelegateInterface senzeBandInt) {
        bluetoothInitialization(nsbFunctionsCBInterface, scanCBInterface, cbInterface, senzeBandInt, null, "",null, null, "", null);
    }


    public void bluetoothInitialization(NSBFunctionsCallBackInterface nsbFunctionsCBInterface, scanCallBackInterface scanCBInterface, connectionCallBackInterface cbInterface, EEGDelegateInterface senzeBandInt, MageneDelegateInterface mageneDelegateInt) {
        bluetoothInitialization(nsbFunctionsCBInterface, scanCBInterface, cbInterface, senzeBandInt, null, "",null, null, "",  mageneDelegateInt);
    }

    public void bluetoothInitialization(NSBFunctionsCallBackInterface nsbFunctionsCBInterface, scanCallBackInterface scanCBInterface, connectionCallBackInterface cbInterface, EEGDelegateInterface senzeBandInt, deviceAuthenticationInterface daaInterface, String devCode) {
        bluetoothInitialization(nsbFunctionsCBInterface, scanCBInterface, cbInterface, senzeBandInt, daaInterface, devCode,null, "", "",  null);
    }

    /**
     * Becomes true only at the end of a full initialization. An early return when there is no
     * adapter leaves it false, so onDestroy then skips unbinding and a repeat call skips
     * unregistering the receiver.
     */
    boolean initialised = false;
    /**
     * The callbacks are stored before any bindService call because the service connections read
     * connectionCBInterface, senzeBandInterface and mageneInterface when they fire. Completion is
     * reported synchronously at the end, while the bound services may still be connecting.
     */
    public void bluetoothInitialization(NSBFunctionsCallBackInterface nsbFunctionsCBInterface, scanCallBackInterface scanCBInterface, connectionCallBackInterface cbInterface, EEGDelegateInterface senzeBandInt, deviceAuthenticationInterface daaInterface, String devCode,  deviceLicenseVerificationInterface DLVInterface, String licenceKey,String companyID,MageneDelegateInterface mageneInterface) {
        LogInfo("NSB_Log_Interface", "Plugin init, SDK version: " + SDKVersionControl.GetPluginVersion());
        // Logs only whether a developer code was supplied, never its value.
        LogInfo("NSB_Log_Interface", "Developer code: " + (devCode == null || devCode.isEmpty() ? "<none>" : "<set>"));

        nsbInterface = nsbFunctionsCBInterface;

        MainActivity.scanCBInterface = scanCBInterface;
        connectionCBInterface = cbInterface;

        senzeBandInterface = senzeBandInt;
        MainActivity.mageneInterface = mageneInterface;
        // Native libraries are loaded before any service is bound.
        SDKVersionControl.LoadJNILibs();
        // The authentication callback and developer code are kept only when authentication is
        // required; otherwise the fields keep their earlier values.
        if(DeviceAuthenticationActivity.AuthenticationRequired())
        {
            this.authenInterface = daaInterface;
            this.devCode = devCode;
        }

        if(SDKVersionControl.isStandardPlus())
        {
            this.DLVInterface = DLVInterface;
            this.licenceKey = licenceKey;
            this.companyID=companyID;
        }


        // The permission request is asynchronous. Initialization carries on without waiting for
        // the user's answer.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ENABLE_BT);


        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        LogInfo("NSB_Log_Interface", "Checking bluetooth status...");


        // Without an adapter the method returns here. No service is bound, no scan starts,
        // initializedFinished and completedBTInit are not sent, and initialised stays false.
        if (mBluetoothAdapter == null) {
            Log.e("NSB_Log_Interface", "BT adapter not supported");
            return;
        }

        // With Bluetooth off, the system enable prompt is shown and false is reported at once. The
        // prompt's outcome arrives in onActivityResult, and later adapter changes arrive through
        // bluetoothStatusReceiver.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            LogInfo("NSB_Log_Interface", "BluetoothStateChanged to OFF");
            nsbInterface.bluetoothStatusCallBack(false);
        } else {
            LogInfo("NSB_Log_Interface", "BluetoothStateChanged to ON");
            nsbInterface.bluetoothStatusCallBack(true);
        }

        // The location check runs only from API 22. The dialog cannot be dismissed by touching
        // outside it, and its single OK button opens the location settings screen under
        // REQUEST_ENABLE_LOCATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            LogInfo("NSB_Log_Interface", "Build Version > Lollipop_MR1");
            if (isLocationEnabled(context) == false) {
                LogInfo("NSB_Log_Interface", "Location service is " + isLocationEnabled(context));
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Location Services Not Active");
                alertDialog.setMessage("Please enable Location Services and GPS");
                alertDialog.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Show location settings when the user acknowledges the alert dialog
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, REQUEST_ENABLE_LOCATION);
                            }
                        });

                Dialog dialog = alertDialog.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }


        }


        LogInfo("NSB_Log_Interface", "Binding device services...");
        // bindedActivity is assigned later, in mServiceConnection. Calls such as connectBT made
        // before that callback have no service to use.
        Intent gattServiceIntent = new Intent(context, DeviceServicesActivity.class);

        context.bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);


        LogInfo("NSB_Log_Interface", "Starting scan...");
        // Scanning is prepared with the adapter read above and the scan callback passed into this
        // call.
        DeviceScanActivity.getInstance().initializeScan(mBluetoothAdapter, scanCBInterface);


        Intent senzeBandServiceIntent = new Intent(context, senzeBandActivity.class);


        context.bindService(senzeBandServiceIntent, mSenzeBandConnection, BIND_AUTO_CREATE);

        // When authentication is required, only the authentication service is bound, even on an
        // isStandardPlus build. Licence verification is bound only when authentication is not
        // required.
        if(DeviceAuthenticationActivity.AuthenticationRequired())
        {
            Intent authenIntent = new Intent(context, DeviceAuthenticationActivity.class);
            context.bindService(authenIntent, mDeviceAuthentication, BIND_AUTO_CREATE);
        }
        else if(SDKVersionControl.isStandardPlus())
        {
            Intent DLVIntent = new Intent(context, DeviceLicenseVerificationActivity.class);
            context.bindService(DLVIntent, mDeviceVerification, BIND_AUTO_CREATE);
        }

        Intent mageneServiceIntent = new Intent(context, MageneActivity.class);
        LogInfo("NSB_Log_Interface","MAGENE ! " + mageneServiceIntent);
        context.bindService(mageneServiceIntent, mageneConnection, BIND_AUTO_CREATE);
        // A failure to register the receiver is only logged, and initialization still reports
        // completion.
        try {
            // The same receiver handles adapter state changes and the two firmware actions, which
            // are dispatched in bluetoothStatusReceiver.onReceive.
            IntentFilter bluetoothStatusFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            bluetoothStatusFilter.addAction("com.example.bluetooth.le.ACTION_SENZEBAND_FW_UPLOAD");
            bluetoothStatusFilter.addAction("com.example.bluetooth.le.ACTION_SENZEBAND_FW_CHECK_CRC");
            // From API 34 a receiver registered at runtime must be given an explicit export flag.
            // Older versions use the two-argument overload. A repeated initialization registers it anew.
            if (initialised)
                context.unregisterReceiver(this.bluetoothStatusReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.registerReceiver(this.bluetoothStatusReceiver,
                        bluetoothStatusFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(this.bluetoothStatusReceiver,
                        bluetoothStatusFilter);
            }
            LogInfo("NSB_Log_Interface", "Register bluetooth receiver: Success");
        } catch (Exception e) {
            Log.e("NSB_Log_Interface", "Register bluetooth receiver: Fail, " + e.getMessage());
        }




        // Both completion signals go out before the service connections are guaranteed to have
        // fired, so "finished" here does not mean the bound service references are set.
        nsbInterface.initializedFinished();
        btInitDone();
        initialised = true;
    }

    /**
     * Sends completedBTInit with an empty argument to the GameObject named in UnityObject.
     */
    public void btInitDone()
    {
        UnityPlayer.UnitySendMessage(UnityObject, "completedBTInit", "");
    }

    /**
     * Delegates to the shared DeviceScanActivity, the same instance that initializeScan prepared.
     */
    public void clearBLEDeviceList()
    {
        DeviceScanActivity.getInstance().clearBLEDeviceList();
    }

    public void setGameObject(String objName)
    {
        UnityObject = objName;
    }

    /**
     * This overload always connects a SenzeBand.
     */
    public void connectBT(String address)
    {
        // The connection type is passed as the ordinal of the SENZEBAND constant, the same int
        // form that the two-argument overload takes.
        bindedActivity.connectBT(address, bluetoothConstants.connectionType.SENZEBAND.ordinal());
    }

    /**
     * Hold the running timer so stopTimer can cancel it. startTimer replaces both fields on each
     * call.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Both tables hold 25 entries and are read with one shared index, so each broadcast pairs the
     * IR and RED values at the same position.
     */
    private int[] FAKE_PPG_IR_DATA = {141250, 141324, 141211, 140785, 140403, 140234, 140193,
            140297,140489,140543,140525,140544,140606,140680,140803,140865,140979,141099,141243,
            141375,141434,141266,140820,140417,140210};
    private int[] FAKE_PPG_RED_DATA = {147132,178114,156308,142009,168522,150309,145908,169132,
            184537,135517,195194,177329,196219,172034,143680,155721,156194,156125,171824,132355,
            173936,136898,137476,176552,172314};

    /**
     * Schedules a task every 40 ms after a 200 ms delay. A second call creates a new Timer and
     * overwrites the field without cancelling the first one.
     */
    private void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        timerTask = new TimerTask() {
            // The position advances only on ticks that send table values, so after a pause the
            // sequence resumes where it stopped. It wraps through the modulo below.
            private int count = 0;
            public void run() {
                GregorianCalendar now = new GregorianCalendar();
                int second = now.get(Calendar.SECOND);
                int sendCycle = 30;
                // The wall-clock second selects the phase of a 30-second cycle. At second 12, 12 %
                // 30 = 12 < 15, so table values are sent; at second 47, 47 % 30 = 17, so zeros are
                // sent and count does not move.
                int secondWithinRange = second % sendCycle;
                int flooringBoundary = 15;

                int FAKE_IR = 0;
                int FAKE_RED = 0;

                if(secondWithinRange < flooringBoundary) {
                    int index = count % FAKE_PPG_IR_DATA.length;
                    FAKE_IR = FAKE_PPG_IR_DATA[index];
                    FAKE_RED = FAKE_PPG_RED_DATA[index];
                    count++;
                }

                // A broadcast goes out on every tick, carrying zeros during the second half of
                // each cycle.
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_SENZEBAND_FAKE_PPG_DATA");
                intent.putExtra("FAKE_IR", FAKE_IR);
                intent.putExtra("FAKE_RED", FAKE_RED);
                sendBroadcast(intent);
            }
        };

        //schedule the timer,
        //first run after 200 ms, then every 40 ms
        timer.schedule(timerTask, 200, 40);
    }

    /**
     * Cancels the timer and clears the field. With no timer running it does nothing.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Maps a command name to a hex string and writes it through the device service. The two
     * channel-model names instead change the model in the senzeBand service and return. A null or
     * unknown name is only logged, and the four update-related names match only when isZenretix()
     * is true; otherwise they fall through to the "no command matched" log.
     */
    public void grabInputCommand(String commandStr) {

        String cmdStr = null;

        boolean zenretix_version = SDKVersionControl.isZenretix();
        senzeBandBindedActivity.isFirmwareAutoUpdateInProgress();


        // A null command returns before any lookup, so equals is never called on null.
        if(commandStr == null) {
            LogInfo("NSB_Log_Service", "grabInputCommand receives null command.");
            return;
        } else if(commandStr.equals("COMMAND_USE_4_CHANNELS")) {
            LogInfo("NSB_Log_Service", "grabInputCommand COMMAND_USE_4_CHANNELS.");
            senzeBandBindedActivity.setMentalStatesModel(senzeBandActivity.MENTAL_STATES_MODEL_4_CHANNELS);
            return;
        } else if(commandStr.equals("COMMAND_USE_2_CHANNELS")) {
            LogInfo("NSB_Log_Service", "grabInputCommand COMMAND_USE_2_CHANNELS.");
            senzeBandBindedActivity.setMentalStatesModel(senzeBandActivity.MENTAL_STATES_MODEL_2_CHANNELS);
            return;
        }else if(commandStr.equals("COMMAND_AC_LEADOFF")) {
            // Each branch only chooses the hex string; the string is written as-is and not built
            // or checked here.
            cmdStr = "434D44FD0101B29C";
        }else if(commandStr.equals("COMMAND_DC_LEADOFF")) {
            cmdStr = "434D44FD0100A2BD";
        }else if(commandStr.equals("COMMAND_LIGHT_RED")) {
            cmdStr = "434D44F807010000037207768038";
        }else if(commandStr.equals("COMMAND_LIGHT_GREEN")) {
            cmdStr = "434D44F807000100037207767DF9";
        }else if(commandStr.equals("COMMAND_LIGHT_BLUE")) {
            cmdStr = "434D44F807000001037207769208";
        }else if(commandStr.equals("COMMAND_LIGHT_CYAN")) {
            cmdStr = "434D44F80700010103720776D7A8";
        }else if(commandStr.equals("COMMAND_LIGHT_MAGENTA")) {
            cmdStr = "434D44F807010001037207762A69";
        }else if(commandStr.equals("COMMAND_LIGHT_YELLOW")) {
            cmdStr = "434D44F80701010003720776C598";
        }else if(commandStr.equals("COMMAND_STOP_RGB")) {
            cmdStr = "434D44F80700000000000000922B";


        }
        else if(commandStr.equals("COMMAND_CMD_FA")) {
            cmdStr = "434D44FA0055AA";
        }
        else if(commandStr.equals("COMMAND_FW_VER")) {
            cmdStr = "434D44F700E39B";
        }
        else if(commandStr.equals("COMMAND_CAL_START")) {
            cmdStr = "434D44FB0101003C";
        }
        else if(commandStr.equals("COMMAND_CAL_STOP")) {
            cmdStr = "434D44FB0100101D";
        }
        else if(commandStr.equals("COMMAND_START")) {
            cmdStr = "434D44F2001C6E";
        }
        else if(commandStr.equals("COMMAND_STOP")) {
            cmdStr = "434D44F3002F5F";
        }
        else if(commandStr.equals("COMMAND_PPG_START")) {
            cmdStr = "434D44F90201019819";
        }
        else if(commandStr.equals("COMMAND_PPG_STOP")) {
            cmdStr = "434D44F9020001AB28";
        }
        else if(commandStr.equals("COMMAND_BOOT") && zenretix_version) {
               cmdStr = "434D44FC003F61";
            senzeBandBindedActivity.lastOTACommand = cmdStr;
        }
        else if(commandStr.equals("COMMAND_COMM_CHECK") && zenretix_version) {
               cmdStr = "68026A";
            senzeBandBindedActivity.lastOTACommand = cmdStr;
        }
        else if(commandStr.equals("COMMAND_ERASE") && zenretix_version) {
                  cmdStr = "68036B";
            senzeBandBindedActivity.lastOTACommand = cmdStr;
        }
        else if(commandStr.equals("COMMAND_RESTART_OTA") && zenretix_version) {
                  cmdStr = "68046C";
            senzeBandBindedActivity.lastOTACommand = cmdStr;
        }
        // All matched commands reach the device through this single write.
        if(cmdStr != null) {
            bindedActivity.writeCommand(cmdStr);
        } else {
            LogInfo("NSB_Log_Service", "grabInputCommand no command matched:" + commandStr);
        }
    }

    /**
     * Writes COMMAND_COMM_CHECK first and then starts the update. On non-isZenretix builds this does
     * nothing.
     */
    public void FirmwareAutoUpdate(String binFilePath, int deviceId)
    {

        if( SDKVersionControl.isZenretix())
        {
            grabInputCommand("COMMAND_COMM_CHECK");
            senzeBandBindedActivity.startFirmwareAutoUpdate(binFilePath, deviceId);
        }
    }

    /**
     * OTAUpload and OTACheckCRC do nothing outside isZenretix builds.
     */
    public void OTAUpload(String filePath, int deviceId)
    {
        if( SDKVersionControl.isZenretix())
            senzeBandBindedActivity.OTAUpload(filePath, deviceId);
    }

    public void OTACheckCRC( int deviceId)
    {
        if( SDKVersionControl.isZenretix())
            senzeBandBindedActivity.OTACheckCRC( deviceId);
    }

    /**
     * type is the int form of a connection type, as in the SENZEBAND ordinal used by the
     * one-argument overload.
     */
    public void connectBT(String address, int type)
    {
        bindedActivity.connectBT(address, type);
    }

    public void disconnectBT(String address) {
        bindedActivity.disconnectBT(address);
    }
    /**
     * Asks the device service to drop the address from the set of connections in progress.
     */
    public void cancelConnection(String address) {
        bindedActivity.removeCurrentlyConnecting(address);
    }
/**
 * Starts or stops LE scanning on the same DeviceScanActivity instance that initialization set up.
 */
public void startStopScanning(boolean start)
{
    DeviceScanActivity scanActivity = DeviceScanActivity.getInstance();
    scanActivity.scanLeDevice(start);
}
    /**
     * Reports "5" only on API 26 or later when the adapter supports the LE 2M PHY; otherwise it
     * reports "4". For example, an API 25 device gives "4" without querying the adapter.
     * mBluetoothAdapter must already be set by initialization.
     */
    public String getBluetoothVersion()
    {
        int version = 4;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if(mBluetoothAdapter.isLe2MPhySupported())
                version = 5;
        }
        return String.valueOf(version);
    }

    /**
     * The result depends only on BLUETOOTH_SCAN from Android 12, where it exists, and on BLUETOOTH
     * before. The BLUETOOTH_CONNECT result is only logged.
     */
    public boolean isBluetoothPermissionGranted()
    {
        // All three permissions are checked against this process's own pid and uid.
        int btPermission = this.checkPermission(Manifest.permission.BLUETOOTH, android.os.Process.myPid(), android.os.Process.myUid());
        int btConnectPermission = this.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, android.os.Process.myPid(), android.os.Process.myUid());
        int btScanPermission = this.checkPermission(Manifest.permission.BLUETOOTH_SCAN, android.os.Process.myPid(), android.os.Process.myUid());
        LogInfo(TAG,
                "btPermission=" +  btPermission
                        + " btConnectPermission=" + btConnectPermission
                        + " btScanPermission=" + btScanPermission

        );
        // On API 30, BLUETOOTH alone decides; on API 31 or later, BLUETOOTH_SCAN decides, even
        // when BLUETOOTH_CONNECT is denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return btPermission == PackageManager.PERMISSION_GRANTED;
        return btScanPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Streaming is always started or stopped on device index 0. Before the senzeBand service
     * binds, the call is reported through errorLog and dropped.
     */
    public void startStopEEG(boolean start)
    {
        if (senzeBandBindedActivity == null)
        {
            nsbInterface.errorLog("InitializedBT has not been completed yet. To ensure that its completed before calling, you can call this in the 2nd parameter of InitializedBT");
            return;
        }

        int deviceIndex = 0;
        if(start)
        {
            senzeBandBindedActivity.EEG_StartReceiving(deviceIndex);
        }
        else
        {
            senzeBandBindedActivity.EEG_StopReceiving(deviceIndex);
        }
    }

    /**
     * Runs the analyser directly on the samples passed in, without the bound service, and pushes
     * the results straight to the EEG callback interface.
     */
    public void SetEEGData(int[] data)
    {
        if(data.length > 0)
        {
            LogInfo(TAG, "SetEEGData(): " + data.toString());

        }
        else
            LogInfo(TAG, "SetEEGData()");
        // The channel count is the array length, so four values are analysed as four channels.
        int channelNum = data.length;
        int deviceIndex = 0;
        EEGAnalyser.AnalyseEEG(data, channelNum, deviceIndex);
        // Of the returned mental-state array, index 2 is sent as attention, 0 as relaxation and 3
        // as mental workload; index 1 is not forwarded here.
        float [] mentalState = EEGAnalyser.GetMentalState(deviceIndex);
        senzeBandInterface.EEG_GetAttention(mentalState[2]);
        senzeBandInterface.EEG_GetRelaxation(mentalState[0]);
        senzeBandInterface.EEG_GetMentalWorkload(mentalState[3]);
        senzeBandInterface.EEG_GetABDT(new readFloatArray(EEGAnalyser.GetABDT(deviceIndex)));

    }

    /**
     * Both model setters are silently ignored while the senzeBand service is not bound.
     */
    public void ChangeAttentionModel(double[] weight1, double[] weight2, double[] bias)
    {
        LogInfo(TAG, "ChangeAttentionModel()");
        if (senzeBandBindedActivity != null)
            senzeBandBindedActivity.ChangeAttentionModel(weight1, weight2, bias);
    }
    public void ChangeAttentionModelByVersion(double[] weight1, double[] weight2, double[] bias, int b_all_channels)
    {
        LogInfo(TAG, "ChangeAttentionModelByVersion()");
        if (senzeBandBindedActivity != null)
            senzeBandBindedActivity.ChangeAttentionModelByVersion(weight1, weight2, bias, b_all_channels);
    }

    /**
     * Returns the placeholder text until the senzeBand service binds, and then the MCU ID for
     * device index 0.
     */
    public String grabMCUID(String oriCode)
    {
        int deviceIndex = 0;
        String rt = "MCU ID not ready yet.";
        if (senzeBandBindedActivity != null)
        {
            rt = senzeBandBindedActivity.getMCUID(deviceIndex);
        }
        return rt;
    }

    /**
     * Returns null rather than an empty string while the service is unbound. Once bound, it passes
     * kindOfData through and returns the service's string.
     */
    public static String GetEnvironmentData(int kindOfData)//Temperature, humidity
    {
        String rt = "";
        if (senzeBandBindedActivity != null)
        {
            rt = senzeBandBindedActivity.GetEnvironmentData(kindOfData);
            LogInfo("NSB_Log_Interface", "GetEnvironmentData(): java string = " + rt);
            return rt;
        }
        return null;
    }

    /**
     * The threshold is applied to device index 0 and dropped if the service is not bound.
     */
    public static void SetEnvironmentThreshold(String threshold)//Temperature, humidity
    {
        int deviceIndex = 0;
        if (senzeBandBindedActivity != null)
        {
            senzeBandBindedActivity.SetEnvironmentThreshold(deviceIndex, threshold);
        }
    }

    /**
     * When the service is bound, the setting applies immediately; otherwise it is stored and
     * replayed on binding. Only a stored true is replayed, so a false set before binding changes
     * nothing.
     */
    public void EEG_ReturnInUIThread(boolean returnInUIThread)
    {
        if(senzeBandBindedActivity != null)
            senzeBandBindedActivity.EEG_ReturnInUIThread(returnInUIThread);
        else
            senzeBandReturnInUIThreadInitialization = returnInUIThread;
    }

    public void EEG_ReturnRawDataInUIThread(boolean returnInUIThread)
    {
        if(senzeBandBindedActivity != null)
            senzeBandBindedActivity.EEG_ReturnRawDataInUIThread(returnInUIThread);
        else
            senzeBandReturnRawDataInUIThreadInitialization = returnInUIThread;
    }

    /**
     * Reads the 50/60 Hz power for device index 0 from the bound senzeBand service.
     */
    public float[] EEG_Get5060HzPower()
    {
        int deviceIndex = 0;
        return senzeBandBindedActivity.EEG_Get5060HzPower(deviceIndex);
    }

    /**
     * On connect, the authentication service is initialized first and then given the callback and
     * developer code stored during bluetoothInitialization.
     */
    private final ServiceConnection mDeviceAuthentication = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            DAAActivity = ((DeviceAuthenticationActivity.localBinder) service).getService();
            DAAActivity.initializeDAA();
            DAAActivity.setAuthenticationCB(authenInterface);
            DAAActivity.setDeveloperCode(devCode);


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DAAActivity = null;
        }
    };

    /**
     * On connect, the verification service is initialized first and then given the callback,
     * licence key and company ID stored during initialization.
     */
    private final ServiceConnection mDeviceVerification = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            DLVActivity = ((DeviceLicenseVerificationActivity.localBinder) service).getService();
            DLVActivity.initializeDLV();
            DLVActivity.setVerificationCB(DLVInterface);
            DLVActivity.setLicenceKey(licenceKey);
            DLVActivity.setCompanyID(companyID);


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DLVActivity = null;
        }
    };
    /**
     * Binding gives the device service the adapter and connection callbacks. A died or null
     * binding is only logged and leaves bindedActivity unchanged; only onServiceDisconnected
     * clears it.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder service) {
            LogInfo("NSB_Log_Interface","SERVICE " + componentName + " CONNECTED! ");

            bindedActivity = ((DeviceServicesActivity.localBinder) service).getService();
            bindedActivity.initialize(mBluetoothAdapter, connectionCBInterface);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogInfo("NSB_Log_Interface","SERVICE " + componentName + " DISCONNECTED! ");
            bindedActivity = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            LogInfo("NSB_Log_Interface","SERVICE " + name + " BINDING DIED! ");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            LogInfo("NSB_Log_Interface","SERVICE " + name + " NULL BINDING! ");
        }


    };

    /**
     * After initializeSenzeBand, any UI-thread choices made before binding are replayed.
     */
    private final ServiceConnection mSenzeBandConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder service) {
            LogInfo("NSB_Log_Interface","SENZEBAND SERVICE CONNECTED! ");

            senzeBandBindedActivity = ((senzeBandActivity.localBinder) service).getService();
            senzeBandBindedActivity.initializeSenzeBand(senzeBandInterface);
            if(senzeBandReturnInUIThreadInitialization)
                senzeBandBindedActivity.EEG_ReturnInUIThread(true);
            if(senzeBandReturnRawDataInUIThreadInitialization)
                senzeBandBindedActivity.EEG_ReturnRawDataInUIThread(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            senzeBandBindedActivity = null;

        }
    };



    /**
     * Binds the Magene service, hands it the Magene callback and replays the stored UI-thread
     * flag.
     */
    private final ServiceConnection mageneConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder service) {
            LogInfo("NSB_Log_Interface","MAGENE SERVICE CONNECTED! ");

            mageneBindedActivity = ((MageneActivity.localBinder) service).getService();
            mageneBindedActivity.initializeMagene(mageneInterface);
            if(mageneReturnInUIThreadInitialization)
                mageneBindedActivity.EEG_ReturnInUIThread(true);
            if(mageneReturnInUIThreadInitialization)
                mageneBindedActivity.EEG_ReturnRawDataInUIThread(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mageneBindedActivity = null;

        }
    };

    /**
     * Stores the new callback and passes it to the bound authentication service. DAAActivity is
     * dereferenced directly, so that service must already be bound.
     */
    public void changeAuthenticationInterface(deviceAuthenticationInterface deviceAuthenticationInterface)
    {
        this.authenInterface = deviceAuthenticationInterface;
        DAAActivity.setAuthenticationCB(deviceAuthenticationInterface);
    }

    public void authenticateUser()
    {
        DAAActivity.getAuthentication();
    }

    /**
     * Builds that do not require authentication report Long.MAX_VALUE. Otherwise the value comes
     * from the authentication service's static instance.
     */
    public long getAuthenticationValidityPeriod()
    {
        if(DeviceAuthenticationActivity.AuthenticationRequired())
        {
            return DeviceAuthenticationActivity.instance.GetAuthenticationValidityInMilliseconds();
        }
        else
            return Long.MAX_VALUE;
    }

    /**
     * Starts verification on the bound licence service, which reports through the
     * deviceLicenseVerificationInterface given at binding.
     */
    public void licenseVerification()
    {
        DLVActivity.getLicenseVerification();

    }

    /**
     * Handles adapter state changes and the two firmware broadcasts registered in
     * bluetoothInitialization.
     */
    private final BroadcastReceiver bluetoothStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogInfo("NSB_Log_Interface", "bluetoothStatusReceiver.onReceive()");
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only the final OFF and ON states are acted on. Intermediate states, and a
                // missing extra (read as -1), match neither branch.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    LogInfo("NSB_Log_Interface", "BluetoothStateChanged to OFF");
                    nsbInterface.bluetoothStatusCallBack(false);

                    // On OFF, the device service is reinitialized with the same adapter and
                    // callbacks, and a disconnect broadcast is sent for device index 0.
                    bindedActivity.initialize(mBluetoothAdapter, connectionCBInterface);
                    Intent disconnectIntent = new Intent("com.example.bluetooth.le.ACTION_SENZEBAND_DISCONNECTED");
                    disconnectIntent.putExtra("com.example.bluetooth.le.INDEX_TO_USE", 0);
                    sendBroadcast(disconnectIntent);

                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    LogInfo("NSB_Log_Interface", "BluetoothStateChanged to ON");
                    nsbInterface.bluetoothStatusCallBack(true);

                }
            } else if ("com.example.bluetooth.le.ACTION_SENZEBAND_FW_UPLOAD".equals(action)) {
                // The firmware path and device index come from the intent, and the index defaults
                // to 0. Both actions end in the OTA methods, which do nothing outside isZenretix()
                // builds.
                String FW_Bin_Path = intent.getStringExtra("com.example.bluetooth.le.FW_BIN_PATH");
                int deviceIndex = intent.getIntExtra("com.example.bluetooth.le.INDEX_TO_USE", 0);
                OTAUpload(FW_Bin_Path, deviceIndex);
            } else if ("com.example.bluetooth.le.ACTION_SENZEBAND_FW_CHECK_CRC".equals(action)) {
                int deviceIndex = intent.getIntExtra("com.example.bluetooth.le.INDEX_TO_USE", 0);
                OTACheckCRC(deviceIndex);
            }
        }
    };

    /**
     * Shared log tag for the permission, EEG and onDestroy messages.
     */
    private static final String TAG = "ContentValues";

    /**
     * Reads the system location mode. A missing setting counts as disabled, and any mode other
     * than LOCATION_MODE_OFF counts as enabled.
     */
    private boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    protected void onDestroy() {
        // Services are unbound and the Bluetooth receiver unregistered only if initialization
        // completed. An exception from one unbind skips the rest, but finally still calls
        // super.onDestroy.
        if(initialised)
        {
            try {
                unbindService(mServiceConnection);
                unbindService(mSenzeBandConnection);
                unbindService(mageneConnection);
                if(DeviceAuthenticationActivity.AuthenticationRequired())
                {
                    unbindService(mDeviceAuthentication);
                }
                if(SDKVersionControl.isStandardPlus())
                {
                    unbindService(mDeviceVerification);
                }
                context.unregisterReceiver(bluetoothStatusReceiver);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, e.getLocalizedMessage());
            } finally {
                super.onDestroy();
            }
        }
        else
        {
            super.onDestroy();
        }
    }

    @Override
    // Resumes scanning once Bluetooth or location has been enabled
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled Bluetooth request, or a location request that left location off, does
        // nothing (the location settings screen always returns cancelled). Any other result,
        // including other request codes, passes to super and restarts scanning.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            //bluetooth not enabled action

        }
        else if (requestCode == REQUEST_ENABLE_LOCATION && !isLocationEnabled(context)) {
            //location not enabled action
        }
        else{
            //bluetooth/location enabled
        LogInfo("NSB_Log_Interface", "BT Enabled!");
        //RESUME WHERE WE LEFT OFF

        super.onActivityResult(requestCode, resultCode, data);
            // Scanning restarts through the shared scan instance after the result has been passed
            // to super.
            DeviceScanActivity.getInstance().scanLeDevice(true);
    }
    }

    /**
     * Asks the device service to reset every connection. Before that service binds, the call does
     * nothing.
     */
    public void forceResetAllConnections()
    {
        if(bindedActivity != null)
            bindedActivity.forceResetAllConnections();
    }
}
