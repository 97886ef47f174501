/*
 * Runs as a bound Android service that asks a remote server whether this device may keep using the
 * plugin, but only on builds where SDKVersionControl reports the basic or standard tier. A
 * broadcast receiver, registered by initializeDAA, records the band's identifier and calls
 * getAuthentication when no valid authentication remains. getAuthentication builds a query URL and
 * hands it to an AsyncTask, which runs the GET off the main thread and handles the answer on it. A
 * 200 answer stamps last_authentication and arms a two-hour timeout timer. Any other answer, or
 * that timer running out, goes through FailedRetry, which revokes the result once two hours have
 * passed since the last success.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DeviceAuthenticationActivity extends Service{
    //Authentication related variables
    //*** Server base connection address
    private String stagingServer = "apistaging.company.example";
    /**
     * The URL below is built from this field while the object is constructed, so this field must
     * be declared above it; the query ends in developerCode= so the code can be appended as is.
     */
    private String productionServer = "apiapp.company.example";
    //*** Used if operating on the productionServer
    private String authenticationURL = "https://"+ productionServer +"/registration/checkDeveloperCode/?developerCode=";
    //*** Developer code, given to the developer upon registration
    private String developerCode="";
    //*** Unique ID so server can identify users
    private String deviceUniqueId="";
    /**
     * Filled from band broadcasts or the setter, cleared on disconnect, and sent as the mcuid
     * query parameter.
     */
    private String mcuID="";
    private String sendTAG = "DAASend";
    /**
     * FailedRetry, getAuthentication and onPostExecute call this without a null check, so
     * setAuthenticationCB must run before any request or timer can reach them.
     */
    private MainActivity.deviceAuthenticationInterface callback;
    private void LogInfo(String info){
        MainActivity.LogInfo(DAALog, info);
    }
    private void LogWarning(String info){
        MainActivity.LogWarning(DAALog, info);
    }
    private void LogError(String info){
        MainActivity.LogError(DAALog, info);
    }
    /**
     * Log tag shared by the three helpers above, which forward to MainActivity's static loggers.
     */
    private static String DAALog = "DeviceAuthenLog";
    /**
     * The receiver reaches the running service through this; each instance Android creates
     * overwrites it in the constructor.
     */
    public static DeviceAuthenticationActivity instance;
    //*******************************************************************************
    // DAA - Device Authentication Activity
    //*******************************************************************************

    //*******************************************************************************
    // Variables
    //*******************************************************************************

    //Time values
    private final long oneSecond = 1000, fiveSeconds = 5000, tenSeconds = 10000, twentySeconds = 20000, thirtySeconds = 30000, oneMinute = 60000, tenMinutes = 600000, twentyMinutes = 1200000, thirtyMinutes = 1800000, sixtyMinutes = 3600000, hundredtwentyMinutes = 7200000, hundredFiftyMinutes = 9000000;
    /**
     * One-shot timer from initializeCountdown that calls getAuthentication again; disconnect
     * cancels it.
     */
    private CountDownTimer firstTimer;
    /**
     * Armed after each successful answer; when it finishes without being re-armed, the failure
     * path runs.
     */
    private CountDownTimer authtimeout;

    //This is the retry time when authenticated
    private final long succeed_retry = hundredtwentyMinutes;
    //If authentication does not update after 2 hours, timeout authentication
    private final long auth_timeout = hundredtwentyMinutes;

    //This retry time for authentication request, when it has failed
    private long fail_retry = fiveSeconds;

    /**
     * Wall-clock milliseconds of the last 200 answer; 0 means none, and the validity check then
     * reports 0 ms left.
     */
    private long last_authentication = 0;
    /**
     * Set to 1 while a request is pending; cleared by onPostExecute, onCancelled or disconnect.
     */
    private int lock = 0;

    /**
     * The most recent task, kept so disconnectedFromSenzeBand can cancel it.
     */
    private callAuthenServer downloadAuthen;

    public DeviceAuthenticationActivity()
    {
        //Used by the broadcast receiver to reach the running service
        instance = this;
    }

    //*******************************************************************************
    // Authentication Protected
    //*******************************************************************************

    public static boolean AuthenticationRequired()
    {
        // Authentication applies only to these two tiers; every public entry point returns early
        // otherwise.
        return (SDKVersionControl.isBasic() || SDKVersionControl.isStandard());
    }

    //*******************************************************************************
    // Authentication
    //*******************************************************************************

    private final IBinder mBinder = new localBinder();

    /**
     * Binding clients get a localBinder and call getService on it to reach this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onDestroy()
    {
        // initializeDAA must have registered the receiver first, since Android throws
        // IllegalArgumentException when a receiver that was never registered is unregistered.
        unregisterReceiver(senzeBandResults);

        super.onDestroy();
    }

    /**
     * Handles two band actions; both store the identifier in mcuID and request authentication when
     * none is valid.
     */
    private final BroadcastReceiver senzeBandResults = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_SENZEBAND_ADDRESS_DATA".equals(action))
            {
                MainActivity.LogDebug("ACTION_SENZEBAND_ADDRESS_DATA", "mcuid:" + intent.getStringExtra("com.example.bluetooth.le.ADDRESS_TO_USE"));
                MainActivity.LogDebug("ACTION_SENZEBAND_ADDRESS_DATA", "version:" + intent.getStringExtra("com.example.bluetooth.le.SENZEBAND_VERSION"));
                // Only a band reporting integer version 2 supplies the address as mcuID; the
                // default -1 covers an absent extra.
                if (intent.getIntExtra("com.example.bluetooth.le.SENZEBAND_VERSION", -1) == 2)
                {
                    mcuID = intent.getStringExtra("com.example.bluetooth.le.ADDRESS_TO_USE");
                    if (AuthenticationRequired())
                    {
                        // A value below 1 ms covers both no success yet (0) and expiry; for
                        // example, a success 130 minutes ago gives 7,200,000 - 7,800,000 =
                        // -600,000.
                        if (DeviceAuthenticationActivity.instance.GetAuthenticationValidityInMilliseconds() < 1)
                        {
                            DeviceAuthenticationActivity.instance.getAuthentication();
                            return;
                        }
                    }
                }
            }
            else if ("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA".equals(action))
            {
                // This action uses its own action name as the extra key.
                mcuID = intent.getStringExtra("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA");
                if (AuthenticationRequired())
                {
                    if (DeviceAuthenticationActivity.instance.GetAuthenticationValidityInMilliseconds() < 1)
                    {
                        DeviceAuthenticationActivity.instance.getAuthentication();
                    }
                }
            }
        }
    };

    public void initializeDAA()
    {
        // On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so only
        // broadcasts from this app reach it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(senzeBandResults, bluetoothConstants.senzeBandIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(senzeBandResults, bluetoothConstants.senzeBandIntentFilter());
        }
    }

    //*******************************************************************************
    // Variables set from run time
    //*******************************************************************************

    public void setAuthenticationCB(MainActivity.deviceAuthenticationInterface cb){
        callback = cb;
    }
    public void setDeveloperCode(String code){
        developerCode = code;
    }
    public void setDeveloperUniqueID(String UniqueID){
        deviceUniqueId = UniqueID;
    }
    public void setDeveloperUniqueMCUID(String UniqueMCUID){
        mcuID = UniqueMCUID;
    }

    //*******************************************************************************
    // Authentication Main
    //*******************************************************************************

    synchronized public void getAuthentication(){
        if (!AuthenticationRequired())return;

        // synchronized only guards this check and set; the lock itself stays 1 until the async
        // task or a disconnect clears it.
        if (lock == 1) {
            //Only authenticate one request at a time
            return;
        }

        lock = 1;

        if ((developerCode == null) || (developerCode.length() < 1))
        {
            LogWarning("Developer code not specified, authentication failed");

            String result1 = "Developer code not specified, authentication failed";
            callback.getAuthenticationStatus(result1);
            callback.getAuthenticationResult(false);
        }

        String url = authenticationURL + developerCode;

        // ANDROID_ID replaces any value stored by setDeveloperUniqueID before it is sent.
        deviceUniqueId = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);

        // For code ABC, id 1234, mcuid M and SDK 33 the query continues as
        // &deviceUniqueId=1234&mcuid=M&devicePlatform=ANDROID_33&deviceinfo=brand_manufacturer_device.
        url += "&deviceUniqueId=" + deviceUniqueId + "&mcuid=" + mcuID +
                "&devicePlatform=ANDROID_" + Build.VERSION.SDK_INT +
                "&deviceinfo=" + GetDeviceInfoString();

        downloadAuthen = new callAuthenServer();
        // onPreExecute runs on the calling thread, doInBackground on a worker, and onPostExecute
        // or onCancelled on the main thread.
        downloadAuthen.execute(url);
    }

    static String GetDeviceInfoString()
    {
        // Joins the three build fields with underscores, without any escaping.
        return Build.BRAND+"_"+
                Build.MANUFACTURER+"_"+
                Build.DEVICE;
    }

    //Authentication Helper
    boolean isThereInternet(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Connected or still connecting both count as online; no active network counts as offline.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if(isConnected){
            return true;
        }else{
            return false;
        }
    }

    //set authentication countdown
    private long currentCountdownLength = Long.MAX_VALUE;
    /**
     * Both stay at Long.MAX_VALUE until initializeCountdown first records a length and start time.
     */
    private long countdownStarted = Long.MAX_VALUE;

    /**
     * The tick interval equals the full length, so the timer does nothing until onFinish calls
     * getAuthentication once.
     */
    private void initializeCountdown(final long countdown_length){

        if (!AuthenticationRequired())return;

        currentCountdownLength = countdown_length;
        countdownStarted = System.currentTimeMillis();

        LogInfo(" InitializeCountdown: "+ countdown_length);

        if(firstTimer != null){
            firstTimer.cancel();
        }

        // CountDownTimer needs a Looper thread, so the timer is created on the main thread; the
        // cancel above only stops a timer that was already created.
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                firstTimer = new CountDownTimer(countdown_length, countdown_length){
                    @Override
                    public void onTick(long millisTillFinish){
                    }
                    @Override
                    public void onFinish(){
                        getAuthentication();
                    }
                }.start();
            }
        });
    }

    public long GetAuthenticationValidityInMilliseconds()
    {
        if (last_authentication != 0)
        {
            // A success 30 minutes ago leaves 7,200,000 - 1,800,000 = 5,400,000 ms.
            return auth_timeout-(System.currentTimeMillis()-last_authentication);
        }
        return 0;
    }

    /**
     * Replaces any pending timeout with a new one-shot timer of the given length, created on the
     * main thread.
     */
    public void ResetAuthenticationTimeout(final long countdown_length) {

        if (!AuthenticationRequired())return;

        LogInfo("Authentication timeout reset: "+ countdown_length);

        if(authtimeout != null){
            authtimeout.cancel();
        }

        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                authtimeout = new CountDownTimer(countdown_length, countdown_length){
                    @Override
                    public void onTick(long millisTillFinish){
                    }
                    @Override
                    public void onFinish(){
                        LogInfo("Authentication timeout");
                        String result = "Authentication timeout";

                        // Both branches call FailedRetry; the check only adds a note about
                        // connectivity to the message.
                        if(isThereInternet()){
                            FailedRetry(result);
                        }else{
                            result += ", no internet";
                            FailedRetry(result);
                        }
                    }
                }.start();
            }
        });
    }

    public void FailedRetry(String result){

        // With last_authentication at 0 the difference is the whole current time, so this branch
        // runs; otherwise it runs only once more than 7,200,000 ms have passed since the last
        // success.
        if (System.currentTimeMillis()-last_authentication> auth_timeout)
        {
            last_authentication=0;
            callback.getAuthenticationResult(false);
            // Tells other components that authentication has lapsed; the status message below is
            // reported either way.
            sendBroadcast(new Intent("com.example.bluetooth.le.AUTHENTICATION_TIME_OUT"));
        }
        LogInfo(result);
        callback.getAuthenticationStatus(result);
    }

    public void disconnectedFromSenzeBand(){

        if (!AuthenticationRequired())return;

        //These cancel timers and background tasks
        if (firstTimer != null)firstTimer.cancel();
        // Cancelling makes the task skip onPostExecute; onCancelled runs instead, and the lock is
        // also cleared here directly.
        if (downloadAuthen != null)downloadAuthen.cancel(true);

        deviceUniqueId ="";
        mcuID = "";
        // Clearing the lock lets the next band identification start a new request at once.
        lock = 0;
    }

    //*******************************************************************************
    // Authentication Classes
    //*******************************************************************************

    //Authentication Request Task
    private class callAuthenServer extends AsyncTask<String, Void, HttpResponse>{
        @Override
        protected void onPreExecute(){
            if (!AuthenticationRequired())return;
            // FailedRetry reports the problem, and cancel(true) makes doInBackground skip the
            // request through isCancelled, so onCancelled later releases the lock.
            if(!isThereInternet() && AuthenticationRequired()){
                FailedRetry("Failed: No internet connection");
                cancel(true);
            }
        }

        @Override
        protected HttpResponse doInBackground(String... url){

            HttpURLConnection conn = null;
            HttpResponse result = new HttpResponse();
            // 1 marks that no HTTP answer was received; any code other than 200 is handled as a
            // failure.
            result.code = 1;

            if (!AuthenticationRequired())return result;

            if ((developerCode==null) || (developerCode.length()<1))
            {
                LogWarning("Developer code not specified, authentication failed");
                return result;
            }

            if(!isCancelled()){
                try{
                    URL request_url = new URL(url[0]);
                    LogInfo("Authenticating at "+ request_url.toString());
                    conn = (HttpURLConnection) request_url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setReadTimeout(10000);
                    // Read and connect each wait at most 10 seconds before throwing, which the
                    // catch below logs.
                    conn.setConnectTimeout(10000);
                    conn.connect();

                    int response_code = conn.getResponseCode();

                    BufferedReader br = null;
                    //Read the response into a string buffer
                    if (100 <= response_code && response_code <= 399) {
                        br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    } else {
                        br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    }
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }
                    // Code and body are set only after the whole body has been read, so any
                    // exception leaves code 1 and body null.
                    result.code = response_code;
                    result.body = sb.toString();

                    LogInfo("Authentication Response Code is "+String.valueOf(response_code));

                }catch(Exception e){
                    LogError("Authentication Exception: "+e.toString());
                }finally{
                    if(conn != null){
                        conn.disconnect();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(HttpResponse result){
            if (!AuthenticationRequired())return;
            if(!isCancelled()){
                String result1 = result.toString();

                if(!isThereInternet()){
                    result1 += ", no internet";
                }

                //Interpret the server response code
                if(result.code == 200){
                    //200 - Request Successful
                    last_authentication=System.currentTimeMillis();
                    LogInfo("Authentication success, retry in " + succeed_retry +" milliseconds");
                    // Each success restarts the two-hour timer, so the timeout fires only if no
                    // further success arrives within two hours.
                    ResetAuthenticationTimeout(hundredtwentyMinutes);
                    Intent i = new Intent("com.example.bluetooth.le.AUTHENTICATION_SUCCEED");
                    sendBroadcast(i);
                    callback.getAuthenticationStatus("Success");
                    callback.getAuthenticationResult(true);
                }else{
                    //All errors
                    result1 = "Failed result: " + "\n" + result.body;
                    // The server's body is passed on as the status text; revocation happens only
                    // if the two-hour window has passed.
                    FailedRetry(result1);
                }
            }
            // Releases the lock after every delivered result, so the next getAuthentication can
            // send a request.
            lock =0;
        }

        @Override
        protected void onCancelled(HttpResponse result){
            if (!AuthenticationRequired())return;
            // Runs instead of onPostExecute after cancel, so this is where a cancelled request
            // frees the lock.
            lock =0;
        }
    }//END class callAuthenServer


    //Authentication HTTP response
    private class HttpResponse{
        /**
         * HTTP status of the answer, or 1 when no answer was read.
         */
        int code;
        String body;
    }

    public class localBinder extends Binder {
        DeviceAuthenticationActivity getService(){
            return DeviceAuthenticationActivity.this;
        }
    }

}
