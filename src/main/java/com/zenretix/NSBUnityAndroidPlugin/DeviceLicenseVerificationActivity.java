/*
 * Bound service that checks a licence key against an HMAC-SHA256 signature keyed by a fixed string
 * plus the company ID, then repeats the check on timers while the key stays valid. A client binds
 * through localBinder and calls initializeDLV to register the receiver. It must set the callback,
 * company ID and key before any check runs, since getLicenseVerification reads them with no null
 * checks. A broadcast carrying MCU data starts a check, and the outcome goes to the callback as
 * text and to other components as a broadcast. A disconnect broadcast cancels the timers and
 * clears the device IDs and the re-entry flag.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DeviceLicenseVerificationActivity extends Service {

    private String deviceUniqueId = "";
    private String mcuID = "";
    private MainActivity.deviceLicenseVerificationInterface callback;

    private static String DAALog = "DeviceLicenceKeyLog";

    private String licenceKey = "";
    private String companyID = "";
    private static Context mContext;
    private String sendTAG = "DAASend";

    /**
     * Durations in milliseconds: 1,200,000 ms is 20 minutes, 600,000 ms is 10 minutes and 60,000
     * ms is one minute, used as timer lengths and as the tick interval.
     */
    private long twentyMinuteCounter = 1200000;
    private long tenMinuteCounter = 600000;
    private long oneMinuteCounter = 60000;
    private CountDownTimer tenMin;
    private CountDownTimer twentyMin;

    /**
     * Re-entry flag for getLicenseVerification: 1 while a check runs, set back to 0 after it and
     * on disconnect.
     */
    private int lock = 0;

    /**
     * Handed to every binding client; getService returns this same service instance, so clients
     * call its methods directly.
     */
    private final IBinder mBinder = new localBinder();

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    public class localBinder extends Binder {
        DeviceLicenseVerificationActivity getService() {
            return DeviceLicenseVerificationActivity.this;
        }
    }

    public void initializeDLV() {
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older releases use the two-argument
        // overload that takes no export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(senzeBandResults, bluetoothConstants.senzeBandIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }
        else{
            registerReceiver(senzeBandResults, bluetoothConstants.senzeBandIntentFilter());
        }
    }

    public void setVerificationCB(MainActivity.deviceLicenseVerificationInterface callback){
        this.callback = callback;
    }

    public void setLicenceKey(String licenceKeyIn) {
        licenceKey = licenceKeyIn;
        Log.d("HMAC LicenceKey: ", "licence key set");
    }

    public void setCompanyID(String companyIDIn) {
        companyID = companyIDIn;
        Log.d("HMAC companyID: ", companyID);
    }

    public void setDeveloperUniqueID(String devUid) {
        deviceUniqueId = devUid;
    }

    public void setDeveloperUniqueMCUID(String mcuId) {
        mcuID = mcuId;
    }

    public void getLicenseVerification() {
        // A call arriving while lock is 1 returns at once, so checks never overlap and the skipped
        // call reports nothing.
        if(lock == 1)
            return;
        else
            lock = 1;
            String result = verificationKey(companyID, licenceKey);
            // callback must already be set; the result string, such as Valid:30, Expired:4 or
            // Error, is passed on unchanged.
            callback.getVerificationResult(String.valueOf(result));
            // Only a valid key restarts the timer cycle; expired and erroneous keys both broadcast
            // the same time-out action and leave any running timers alone.
            if(result.contains("Valid")){
                initializeCountdown();
                sendBroadcast(new Intent("com.example.bluetooth.le.LICENCEKEY_SUCCEED"));
            }else if(result.contains("Expired")){
                sendBroadcast(new Intent("com.example.bluetooth.le.LICENCEKEY_TIME_OUT"));
            }else if(result.contains("Error")){
                sendBroadcast(new Intent("com.example.bluetooth.le.LICENCEKEY_TIME_OUT"));
            }
        // Reset only after the result is dispatched; if verificationKey throws, the flag stays 1
        // and later calls return early until a disconnect clears it.
        lock = 0;

    }


    // The first 13 hex characters encode the expiry date; the rest is their HMAC signature.
    public String verificationKey(String companyName, String sb) {
        // The HMAC secret is this fixed prefix with the company name appended, so a key signed for
        // one company fails for another.
        String HMACkey = "HMAC_KEY_PLACEHOLDER";
        HMACkey = HMACkey + companyName;
        // sb must have at least 13 characters, and the first 13 must be hexadecimal; otherwise
        // substring or parseLong throws, and nothing here catches it.
        String basesb = sb.substring(0, 13); //original SenzeB licence key
        long num = Long.parseLong(basesb, 16);
        String decNum = Long.toString(num); //decimal string
        // Thirteen hex digits are at most 2^52 − 1, a 16-digit decimal, so the digits fit arr;
        // with fewer than 16 digits the unfilled entries stay null and the loop below throws on
        // toString.
        String[] split = decNum.split("");
        String[] arr = new String[16];//split into chars
        for (int i = 0; i < decNum.length(); i++) {
            arr[i] = split[i];
        }

        String yearString = "";
        String monthString = "";
        String dateString = "";
        String headFootString = "";
        // Digits are dealt out in turn: positions 0, 4, 8, 12 form yearString, 1, 5, 9, 13
        // monthString, 2, 6, 10, 14 dateString and 3, 7, 11, 15 headFootString; for
        // 1234567890123456 that gives 1593, 2604, 3715 and 4826.
        for (int i = 0; i < 4; i++) {
            yearString = yearString + arr[i * 3 + i].toString();
            monthString = monthString + arr[i * 3 + i + 1].toString();
            dateString = dateString + arr[i * 3 + i + 2].toString();
            headFootString = headFootString + arr[i * 3 + i + 3].toString();
        }
        String baseBase = "";
        try {
            // Only the signature feeds the comparison below; if hashing throws, the exception is
            // logged and baseBase stays empty.
            baseBase = hash_hmac(HMACkey, basesb);
            Log.d("HMAC:", "signature length: " + baseBase.length());
            String fullKey = basesb + baseBase;
            Log.d("HMAC LicenceKey: ", "length: " + fullKey.length());

        } catch (Exception e) {
            Log.d("HMAC:", "stop");
            e.printStackTrace();
        }
        // Everything after the 13th character is the supplied signature, and it must equal the
        // Base64 text exactly, including the trailing line break that Base64.DEFAULT adds.
        String signature = sb.substring(13, sb.length());
        // Zero or positive while the encoded date is today or later, negative once it has passed.
        int NumofDaysLeft = GetDaysPassed(yearString, monthString);
        Log.d("HMAC:", "NumofDaysLeft"+NumofDaysLeft);
        // A signature mismatch returns Error whatever the date; only a matching key is tested for
        // expiry, and zero days left still counts as valid.
        if (baseBase.equals(signature)) {
            if (NumofDaysLeft >= 0) {
                Log.d(DAALog, "Valid."  + " Licence Key for " + companyName + ". Licence will expire in " + NumofDaysLeft + " days. Welcome to Acme SDK.");
                return "Valid:" + NumofDaysLeft;
            } else {
                Log.d(DAALog, "Expired." + " Licence Key has expired for " + Math.abs(NumofDaysLeft) + " days. Please renew your Licence Key.");
                return "Expired:" + Math.abs(NumofDaysLeft);
            }
        } else {
            Log.d(DAALog, "Error. The License Key file has an error, please check with Acme.");
            return "Error";
        }
    }
    /**
     * The first argument is the year, and the second carries the day and then the month, so 1503
     * gives day 15 and month 3. Today's date goes through the same yyyy/MM/dd split and
     * Calendar.set call, and the result is the whole days from today to the encoded date.
     */
    public int GetDaysPassed(String isoStartDate, String isoEndDate) {
        int arrayEnd[] = new int[3];
        int year = Integer.parseInt(isoStartDate);
        int date = Integer.parseInt(isoEndDate.substring(0, 2));
        int month = Integer.parseInt(isoEndDate.substring(2, isoEndDate.length()));

        SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String currDate = s.format(new Date());
        String[] split1 = currDate.split("/");

        for (int i = 0; i < split1.length; i++) {
            arrayEnd[i] = Integer.parseInt(split1[i]);
        }
        // Both calendars start at the current instant, and set leaves the time of day as it is, so
        // the two instants differ by whole days.
        Calendar c1 = new GregorianCalendar();
        Calendar c2 = new GregorianCalendar();

        c1.set(year, month, date);
        c2.set(arrayEnd[0], arrayEnd[1], arrayEnd[2]);

        return daysBetween(c2.getTime(), c1.getTime());
    }

    /**
     * Integer division truncates toward zero, so 36 hours gives 1 and −36 hours gives −1; a
     * partial day never counts.
     */
    public int daysBetween(Date d1, Date d2) {
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }



    /**
     * Uses the key string's bytes as the HMAC-SHA256 key and signs msg's bytes, both in the
     * platform default charset, then returns the 32-byte digest as Base64 text.
     */
    private String hash_hmac(String key, String msg) throws Exception {
        Mac hmac_sha256 = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");

        hmac_sha256.init(secret_key);
        byte[] hash = hmac_sha256.doFinal(msg.getBytes());
        return Base64.encodeToString(hash, Base64.DEFAULT);
    }

    private void initializeCountdown() {
        MainActivity.LogInfo(DAALog, " InitializeCountdown");

        // Cancelling first means repeated valid checks restart one cycle instead of stacking
        // timers, even when the check was fired from a tick of the ten-minute timer itself.
        if (tenMin != null)
            tenMin.cancel();
        if (twentyMin != null)
            twentyMin.cancel();
        // CountDownTimer delivers its callbacks on the looper of the thread that creates it, so
        // both timers are built on the main thread whatever thread calls this.
        final Handler startCountDown = new Handler(getMainLooper());
        startCountDown.post(new Runnable() {
            @Override
            public void run() {
                // With the interval equal to the duration, this timer serves only for its finish
                // after 20 minutes, which opens the ten-minute phase.
                twentyMin = new CountDownTimer(twentyMinuteCounter, twentyMinuteCounter) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        //start 10 minute timer
                        MainActivity.LogInfo(DAALog, "Start 10 min");
                        // Each one-minute tick re-runs the check, and a valid result restarts the
                        // whole cycle, so timeUp is reached only after ten minutes of ticks with
                        // no valid result.
                        tenMin = new CountDownTimer(tenMinuteCounter, oneMinuteCounter) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                MainActivity.LogInfo(DAALog, "10 min on tick");
                                getLicenseVerification();
                            }

                            @Override
                            public void onFinish() {
                                MainActivity.LogInfo(DAALog, "finished");
                                if(callback != null)
                                    callback.timeUp();
                            }
                        }.start();
                    }
                }.start();
            }
        });
    }

    /**
     * Keeps the device IDs in step with broadcasts: address data replaces deviceUniqueId, and MCU
     * ID data replaces mcuID and starts a check, so each report from the band is verified.
     */
    private final BroadcastReceiver senzeBandResults = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_SENZEBAND_DISCONNECTED".equals(action)) {
                disconnectedFromSenzeBand();
            } else if ("com.example.bluetooth.le.ACTION_SENZEBAND_ADDRESS_DATA".equals(action)) {
                deviceUniqueId = intent.getStringExtra("com.example.bluetooth.le.ADDRESS_TO_USE");
            } else if ("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA".equals(action)) {
                mcuID = intent.getStringExtra("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA");
                getLicenseVerification();
            }
        }
    };

    /**
     * Clearing lock here lets the next MCU ID broadcast start a check even if the previous one was
     * left marked as running.
     */
    public void disconnectedFromSenzeBand() {
        if (tenMin != null)
            tenMin.cancel();
        if (twentyMin != null)
            twentyMin.cancel();

        deviceUniqueId = "";
        mcuID = "";
        lock = 0;
    }

    private void enforceCheckID(){
    }

}
