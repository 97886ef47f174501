/*
 * Runs Bluetooth LE scans and sorts the results into two device families by advertised name,
 * service UUIDs and manufacturer data, reporting each new match once through the scan callback.
 * getInstance gives the single shared scanner. initializeScan must run first to set the adapter,
 * the callback and the accepted service UUIDs. scanLeDevice starts or stops scanning, and
 * onScanResult fills the per-scan lists and the address-to-version map. returnDeviceList,
 * getSenzeBandVersion and clearBLEDeviceList read or reset that state between scans.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeviceScanActivity {
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBLEScanner;
    private ScanSettings mScanSettings;
    private MainActivity.scanCallBackInterface callback;

    /**
     * Filled while scanning: 2 for devices matched through manufacturer data, 1 for devices that
     * advertise service UUIDs; getSenzeBandVersion gives -1 for any address not in the map.
     */
    private Map<String,Integer> deviceAddressSBVersionMapping = new HashMap<>();

    private ArrayList<ScanFilter> mScanFilter = new ArrayList<>();
    /**
     * The per-scan lists let onScanResult skip repeat results; clearBLEDeviceList empties them,
     * while mBLEDeviceStored and mageneBLEDeviceStored keep every device matched so far.
     */
    public ArrayList<BluetoothDevice> mBLEZenretixDevices = new ArrayList<>();
    public ArrayList<BluetoothDevice> mageneBLEDevice = new ArrayList<>();
    private ArrayList<BluetoothDevice> mageneBLEDeviceStored = new ArrayList<>();
    public ArrayList<BluetoothDevice> mBLEDeviceStored = new ArrayList<>();

    private ArrayList<ParcelUuid> pUUIDList = new ArrayList<>();
    private String TAG = "BLEScan";
    private String BLEDevicesString = "";
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Set by the private constructor the first time getInstance runs; later calls return that same
     * object.
     */
    private static DeviceScanActivity instance;

    private DeviceScanActivity() {
        instance = this;
    }

    public Integer getSenzeBandVersion(String deviceAddress){
        Integer deviceVersion = -1;
        if(deviceAddressSBVersionMapping.containsKey(deviceAddress)){
            deviceVersion = deviceAddressSBVersionMapping.get(deviceAddress);
        }
        return deviceVersion;
    }
    public static DeviceScanActivity getInstance() {
        if (instance == null) {
            instance = new DeviceScanActivity();
        }
        return instance;
    }

    public void initializeScan(BluetoothAdapter BTAdapter, MainActivity.scanCallBackInterface callback) {
        mBluetoothAdapter = BTAdapter;
        this.callback = callback;
        MainActivity.LogInfo("NSB_Log_Scan", " initialize Scan");
        // With no adapter nothing else is set up, so no UUIDs are added and scanLeDevice finds no
        // scanner.
        if (mBluetoothAdapter == null) {
            return;
        }
        // enable() only starts turning Bluetooth on, so setBTAdapter may still find it off and
        // leave mBLEScanner null; scanLeDevice retries then.
        mBluetoothAdapter.enable();
        setBTAdapter();
        // Each call appends both UUIDs again; compareUUID only tests membership, so duplicates
        // change no match.
        pUUIDList.add(new ParcelUuid(UUID.fromString(bluetoothConstants.UUID[0])));
        pUUIDList.add(new ParcelUuid(UUID.fromString(bluetoothConstants.UUID[1])));
    }

    /**
     * Returns false and leaves mBLEScanner unchanged when the adapter is absent or off; every scan
     * uses low-latency mode.
     */
    private boolean setBTAdapter() {
        MainActivity.LogInfo(TAG, " in scanActivity setBTAdapter");
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            MainActivity.LogInfo(TAG, " in scanActivity setBTAdapter 2");
            mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Limits startScan to records advertising either service UUID. scanLeDevice passes mScanFilter
     * in whatever state it is in, and an empty list lets every record through to the callback's
     * own checks.
     */
    private void setScanFilter() {
        mScanFilter.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(bluetoothConstants.UUID[0]))).build());
        mScanFilter.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(bluetoothConstants.UUID[1]))).build());
    }

    public void scanLeDevice(final boolean enable) {
        MainActivity.LogInfo(TAG, "in scanLeDevice: " +enable);
        if (mBLEScanner == null)
            setBTAdapter();
        if (enable) {
            if (mBLEScanner != null) {
                MainActivity.LogInfo(TAG, " START SCAN ");
                // Stopping before starting keeps the same callback from being registered twice,
                // which startScan would report as a scan already started.
                mBLEScanner.flushPendingScanResults(mScanCallBack);
                mBLEScanner.stopScan(mScanCallBack);
                mBLEScanner.startScan(mScanFilter, mScanSettings, mScanCallBack);
            }
        } else {
            if (mBLEScanner != null)
                mBLEScanner.stopScan(mScanCallBack);
        }
    }

    /**
     * Returns only addresses, in the order the devices were found since the last
     * clearBLEDeviceList.
     */
    public ArrayList<String> returnDeviceList() {
        ArrayList<String> devices = new ArrayList<>();
        for (int index = 0; index < mBLEZenretixDevices.size(); index++) {
            MainActivity.LogInfo(TAG, "device name is " + mBLEZenretixDevices.get(index).getName());
            // The scan took each device by its advertised name, in any case; the stack may have cached no name for it
            String deviceName = mBLEZenretixDevices.get(index).getName();
            if (deviceName == null || deviceName.toUpperCase().contains("ZENRETIX")) {
                MainActivity.LogInfo(TAG, "device name is " + mBLEZenretixDevices.get(index).getName());
                devices.add(mBLEZenretixDevices.get(index).getAddress());
            }
        }
        return devices;
    }

    /**
     * Clears only the per-scan lists, so earlier devices are reported again on their next result;
     * the stored lists and the version map are kept.
     */
    public void clearBLEDeviceList(){
        MainActivity.LogInfo(TAG, "in clearBLEDeviceList");
        mBLEZenretixDevices.clear();
        mageneBLEDevice.clear();
    }

    /**
     * callback is set by initializeScan; a result arriving before that call would throw here.
     */
    private void callScanCB(String address, String deviceType) {
        callback.deviceFoundCB(address, deviceType);
    }

    private ScanCallback mScanCallBack = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }
        // Tests the advertised name in the scan record, ignoring case; a missing name never
        // matches.
        private boolean isZenretixDevice(ScanResult result){
            String deviceName = result.getScanRecord().getDeviceName();
            if(deviceName==null)
                return false;
            if(deviceName.toUpperCase().contains("ZENRETIX"))
                return true;
            else
                return false;
        }

        // Both tests must pass. The record's service list must hold the UUID below, and the name
        // must start with one of two prefixes or be two integers joined by a hyphen along with the
        // manufacturer marker. For example, 12-34 with the service and the marker is accepted, but
        // 12-AB is not.
        private boolean isMageneDevice(ScanResult result){
            String deviceName = result.getScanRecord().getDeviceName();
            MainActivity.LogInfo(TAG, "isMageneDevice devicename=" + deviceName);
            if(deviceName==null)
                return false;

            List<ParcelUuid> mageneDeviceService = result.getScanRecord().getServiceUuids();
            boolean hasCyclingService = false;
            // The UUID list is matched through its string form, so the full lowercase 128-bit text
            // must appear in it.
            if(mageneDeviceService != null && mageneDeviceService.toString().contains("00001816-0000-1000-8000-00805f9b34fb")){
                hasCyclingService = true;
            }
            boolean hasMageneName = false;
            if(deviceName.startsWith("BK463") || deviceName.startsWith("CS8S-C")){
                hasMageneName = true;
            }else{
                // A name with two or more hyphens, such as 1-2-3, splits into three or more parts
                // and fails this test.
                String[] ids = deviceName.split("-");
                if(ids.length == 2){
                    // name must be "<number>-<number>" and carry the 65535 manufacturer id
                    boolean numeric = false;
                    try{
                        Integer.parseInt(ids[0]);
                        Integer.parseInt(ids[1]);
                        numeric = true;
                    }catch (NumberFormatException e){}
                    // The marker is searched for in the text form of the manufacturer-data array,
                    // whose keys are the manufacturer IDs.
                    boolean hasMarker = result.getScanRecord().getManufacturerSpecificData().toString().contains("65535");
                    hasMageneName = numeric && hasMarker;
                }
            }

            if(hasMageneName&&hasCyclingService)
                return true;
            else
                return false;
        }
        // Rebuilds each manufacturer-data entry as it is sent over the air, with the 16-bit ID in
        // little-endian order ahead of the payload. Only the first entry becomes text, one char
        // per byte, and with no entries the result is empty. For example, ID 0x0102 with payload
        // 41 42 gives bytes 02 01 41 42, hex 02014142, and two control characters followed by AB.
        private String getRawManufacturerSpecificData(ScanResult scanResult) {
            byte[] rawBytes = null;
            List<byte[]> rawDataChunks = new ArrayList<>();
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            for (int i = 0; i < manufacturerData.size(); ++i) {
                int key = manufacturerData.keyAt(i);
                byte[] value = manufacturerData.get(key);
                rawBytes = new byte[value.length + 2];

                rawBytes[0] = (byte)(key & 0xFF);
                rawBytes[1] = (byte)((key >> 8) & 0xFF);

                System.arraycopy(value, 0, rawBytes, 2, value.length);

                rawDataChunks.add(rawBytes);
            }
            String convertedString = "";
            if(rawDataChunks.size()>0) {
                String raw = bytesToHex(rawDataChunks.get(0));
                convertedString = hexToASCII(raw);
            }else
                convertedString = "";
            return convertedString;
        }
        // Each device is handled once per scan: a result for a device already in a per-scan list
        // returns before any checks.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address;
            BluetoothDevice btDevice = result.getDevice();
            MainActivity.LogInfo(TAG, String.format("Bluetooth scanned device : %s with address %s \n Scan record: %s",
                    result.getScanRecord().getDeviceName(),
                    btDevice.toString(),
                    result.getScanRecord().toString()));
            if(mBLEZenretixDevices.contains(btDevice) || mageneBLEDevice.contains(btDevice))
                return;

            // Computed for every new result, ahead of the first branch, so its log line runs even
            // for devices of the other family.
            boolean isMagene = isMageneDevice(result);
            if (isZenretixDevice(result)) {
                MainActivity.LogInfo(TAG, " Adding mBLEZenretixDevices " + btDevice.getName() + " Address is: " + btDevice.getAddress());
                List<ParcelUuid> deviceScanResultUUIDList = result.getScanRecord().getServiceUuids();
                String manufacturerData = getRawManufacturerSpecificData(result);
                // A record without service UUIDs is accepted only when its manufacturer text holds
                // the V2 marker; otherwise nothing is stored, and later results for that device
                // are checked again.
                if(deviceScanResultUUIDList == null){
                    if(manufacturerData != null && manufacturerData.contains("NEEUROV2")) {
                        Log.i("NSB_Log_Scan", " Adding NEEUROV2 mBLEDevice " + btDevice.getName());
                        mBLEZenretixDevices.add(btDevice);
                        if(!mBLEDeviceStored.contains(btDevice))
                            mBLEDeviceStored.add(btDevice);
                        callScanCB(btDevice.getAddress(), "SENZEBAND_V2");
                        deviceAddressSBVersionMapping.put(btDevice.getAddress(), 2);
                    }
                }else{
                    // Version 1 is recorded as soon as service UUIDs are present, even if none of
                    // them is accepted below.
                    deviceAddressSBVersionMapping.put(btDevice.getAddress(), 1);
                    for (int i = 0; i < deviceScanResultUUIDList.size(); i++) {
                        MainActivity.LogInfo(TAG, deviceScanResultUUIDList.get(i).toString());
                        // The first accepted UUID adds and reports the device, and break stops a
                        // second report from the same record.
                        if (compareUUID(deviceScanResultUUIDList.get(i))) {
                            mBLEZenretixDevices.add(btDevice);
                            if(!mBLEDeviceStored.contains(btDevice))
                                mBLEDeviceStored.add(btDevice);
                            callScanCB(btDevice.getAddress(), "SENZEBAND_V1");
                            break;
                        }
                    }
                }
            } else if(bluetoothConstants.MageneSupport && isMagene) {
                MainActivity.LogInfo("NSB_Log_Scan", "Magene UUID "+result.getScanRecord().getDeviceName());
                mageneBLEDevice.add(btDevice);
                if(!mageneBLEDeviceStored.contains(btDevice))
                    mageneBLEDeviceStored.add(btDevice);
                address = btDevice.getAddress() + "_MAGEME_" + result.getScanRecord().getDeviceName().replaceAll("\\s+","");
                callScanCB(address, "MAGENE");
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG + "Scan Failed", "Error Code: " + errorCode);
        }
    };

    private boolean compareUUID(ParcelUuid in) {
        for (int i = 0; i < pUUIDList.size(); i++) {
            if (in.equals(pUUIDList.get(i)))
                return true;
        }
        return false;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so 0x0F, 0xA0 gives 0FA0; the
     * output length is always even, which hexToASCII needs.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Turns each pair of hex digits into one char with that code, so 4142 gives AB; an input of
     * odd length throws on the last substring.
     */
    private static String hexToASCII(String hexValue)
    {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexValue.length(); i += 2)
        {
            String str = hexValue.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }
}
