/*
 * Runs a bound Android service that connects over BLE to at most two devices of the SENZEBAND or
 * MAGENE connection types, enables notifications on their data characteristics and passes incoming
 * values to static listener interfaces. connectBT puts the address in currentlyConnecting and
 * opens the GATT link on a worker thread. Each GATT callback then hands its work to a new thread,
 * which fills a slot in the static mBluetoothSenzeBandGatt or mBluetoothMageneGatt vectors,
 * discovers services, queues the notification descriptors, writes them one at a time and finally
 * moves the address to currentlyConnected. Results reach the caller directly through connectCB or,
 * when returnInUIThread is set, as broadcasts that servicesReceiver turns back into connectCB
 * calls. SENZEBAND commands pass through one shared queue, so only one characteristic write is
 * outstanding at a time. initialize must run first, because it resets the shared lists, creates
 * one empty slot per type and registers the receiver.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

//A service that connects to and communicate with BLE devices
public class DeviceServicesActivity extends Service {

    /**
     * STATE_CONNECTED and STATE_DISCONNECTED carry the same values as
     * BluetoothProfile.STATE_CONNECTED and STATE_DISCONNECTED. STATE_TIMEOUT is compared with the
     * newState value in connectedMageneThread, where it selects the timeout branch.
     */
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_TIMEOUT = 8;

    /**
     * Characteristic that setRxNotifyMagene looks for on MAGENE-type devices. Its notifications
     * reach onCharacteristicChanged in mageneGattCallBack and are passed on to
     * grabMageneCharacteristicChanged.
     */
    private static final UUID CSC_MEASUREMENT_CHARACTERISTIC_UUID = UUID
            .fromString("00002A5B-0000-1000-8000-00805f9b34fb");
    /**
     * Client characteristic configuration descriptor. setRxNotifications and setRxNotifyMagene set
     * its value to ENABLE_NOTIFICATION_VALUE on each matched characteristic and queue it for
     * writing, which is what makes the device start sending notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVER_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002901-0000-1000-8000-00805f9b34fb");

    /**
     * Notifying characteristics of a version-1 device. A match on any entry marks the device as
     * version 1, and setRxNotifications requires exactly seven queued descriptors (one per entry)
     * before it starts writing them. For example, if one characteristic lacks its descriptor, the
     * count is 6 and setup fails.
     */
    private static final List<UUID> TXListV1 = Arrays.asList(
        UUID.fromString("d44bc439-abfd-45a2-b575-925416129601"),
        UUID.fromString("d44bc439-abfd-45a2-b575-925416129602"),
        UUID.fromString("d44bc439-abfd-45a2-b575-925416129603"),
        UUID.fromString("d44bc439-abfd-45a2-b575-925416129604"),
        UUID.fromString("d44bc439-abfd-45a2-b575-925416129605"),
        UUID.fromString("d44bc439-abfd-45a2-b575-925416129606"),
        UUID.fromString("d44bc439-abfd-45a2-b575-925416129607")
    );
    /**
     * Characteristic that sendTXCommandInternal writes commands to. This list is used when a
     * slot's version is 1; any other version uses RXListV2.
     */
    private static final List<UUID> RXListV1 = Arrays.asList(
        UUID.fromString("d44bc439-abfd-45a2-b575-925416129600")
    );
    private static final List<UUID> RXListV2 = Arrays.asList(
        UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    );
    /**
     * The single notifying characteristic of a version-2 device, so setRxNotifications expects
     * exactly one queued descriptor for this version.
     */
    private static final List<UUID> TXListV2 = Arrays.asList(
        UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    );
    /**
     * Commands are stored as hex text, and hexStringToByteArray turns each pair of digits into one
     * byte before a write. Incoming notifications are turned back into upper-case hex by
     * byteArrayToHex, so an exact string comparison with disableSleepACK recognises the
     * acknowledgement.
     */
    private static final String disableSleepCommand = "434D44F701FF7B8C";
    private static final String disableSleepACK = "41434BF701FFEB8A";
    private static final String sendCommand = "434D44F2001C6E";
    private static final String stopCommand = "434D44F3002F5F";

    /**
     * Per-connection slot: the GATT handle, its discovered services, descriptors still to write,
     * the device address, whether the slot is taken, its connection state and its protocol
     * version. Slots stay in the static vectors and are reused; resetGattFromList clears a slot in
     * place rather than removing it.
     */
    private class mGattClass {
        private BluetoothGatt mbluetoothGatt;
        private BluetoothGattCharacteristic storedCharacteristic;
        /**
         * Descriptors waiting to be written. Only the head is written at a time, and each
         * onDescriptorWrite callback starts the next pollFirst, so a write never starts before the
         * previous one has been reported.
         */
        private LinkedList<BluetoothGattDescriptor> gattDescriptors;
        private List<BluetoothGattService> gattServices;
        private String address;
        private boolean used = false;
        private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        /**
         * Stays -1 until a version is known. connectedSenzeBandThread sets it from
         * DeviceScanActivity, and setRxNotifications overwrites it when a TX characteristic is
         * found. The receiver's start, stop and command actions act only on slots whose version is
         * 2.
         */
        private int version = -1;
        private mGattClass() {
            gattDescriptors = new LinkedList<BluetoothGattDescriptor>();
        }
    }

    /**
     * Slot lists shared through static fields. initialize clears each one and adds a single slot,
     * and getFirstEmptyGatt reuses existing slots rather than adding new ones.
     */
    public static Vector<mGattClass> mBluetoothSenzeBandGatt = new Vector<mGattClass>(1);
    public static Vector<mGattClass> mBluetoothMageneGatt = new Vector<mGattClass>(1);
    /**
     * currentlyConnecting holds addresses whose setup is still running, and currentlyConnected
     * holds addresses that are fully set up. connectBT counts both toward its limit of two. An
     * address moves from the first list to the second once its last notification descriptor has
     * been written.
     */
    public static Vector<String> currentlyConnecting = new Vector<String>(1);
    public static Vector<String> currentlyConnected = new Vector<String>(1);

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Returned from onBind so that a bound client can reach this instance through
     * localBinder.getService.
     */
    private final IBinder mBinder = new localBinder();
    /**
     * When true, results are sent as broadcasts instead of calling connectCB on a BLE worker
     * thread. servicesReceiver, which is registered without a handler and so runs on the main
     * thread, then makes the connectCB calls.
     */
    private boolean returnInUIThread = false;
    /**
     * Records whether servicesReceiver is currently registered. initialize and onDestroy check it,
     * so the receiver is never unregistered without having been registered first.
     */
    private boolean receiverRegistered = false;

    /**
     * GATT callback for SENZEBAND-type connections. State changes, service discovery and
     * descriptor confirmations are handed to new threads, so their handling runs off the Bluetooth
     * callback thread.
     */
    private final BluetoothGattCallback mSenzeBandGattCallBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                final int newState) {

            MainActivity.LogInfo("NSB_Log_Service", String.format(
                    "onConnectionStateChange() address: %s status: %d  newState: %d",
                    gatt.getDevice().getAddress(), status, newState));

            // A separate thread is started for every state change. connectedSenzeBandThread then
            // reads and updates the shared slot vector and lists outside this callback.
            new Thread(new Runnable() {
                public void run() {
                    connectedSenzeBandThread(gatt, status, newState);
                }
            }).start();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Both outcomes continue the setup below; a failed negotiation only adds an error
            // report, and the link keeps its existing MTU.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MainActivity.LogInfo("NSB_Log_Service", "[DATAFLOW-SETUP] onMtuChanged SUCCESS: MTU=" + mtu + " Address: " + gatt.getDevice().getAddress());
            } else {
                MainActivity.LogError("NSB_Log_Service", "[DATAFLOW-SETUP] onMtuChanged FAILED! Status: " + status + ", MTU: " + mtu + " Address: " + gatt.getDevice().getAddress());
                // The caller is not told about MTU failures on SDK 34-35
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || Build.VERSION.SDK_INT >= 36) {
                    // The same pattern is used throughout: report directly to connectCB, or send
                    // an ACTION_SERVICE_ERROR_LOG broadcast that servicesReceiver passes to
                    // connectCB.errorLog.
                    if (!returnInUIThread) {
                        connectCB.errorLog("MTU negotiation failed (status=" + status + ", mtu=" + mtu + "). Connection will proceed with default MTU.");
                    } else {
                        Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_ERROR_LOG");
                        intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", "MTU negotiation failed (status=" + status + ", mtu=" + mtu + "). Connection will proceed with default MTU.");
                        sendBroadcast(intent);
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && Build.VERSION.SDK_INT < 36) { // Android 14-15
                // Services were already discovered before the MTU request
                continueSetup(findGattFromList(gatt));
            } else {
                // Outside SDK 34-35, the MTU exchange comes first and service discovery follows
                // here. The handle is stored in slot 0 so that findGattFromList can match this
                // gatt when onServicesDiscovered arrives.
                mBluetoothSenzeBandGatt.get(0).mbluetoothGatt = gatt;
                gatt.discoverServices();
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // The discovery result is handled on a new thread. That thread either requests the MTU
            // or goes straight to enabling notifications, depending on version and SDK level.
            new Thread(new Runnable() {
                public void run() {
                    discoverSenzeBandServicesThread(gatt, status);
                }
            }).start();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A null value gives a length of 0 for the log line. byteArrayToHex would then throw,
            // and the catch block below logs that.
            byte[] data = characteristic.getValue();
            int dataLength = (data != null) ? data.length : 0;

            MainActivity.LogInfo("NSB_Log_Service", "[DATAFLOW-1] onCharacteristicChanged received - Length: " + dataLength + " Address: " + gatt.getDevice().getAddress());
            try {
                String characteristicString = byteArrayToHex(data);
                // The acknowledgement of disableSleepCommand, which is sent to version-1 devices,
                // either resumes descriptor writes still queued or, once none remain, queues
                // sendCommand through the shared TX queue.
                if (characteristicString.equals(disableSleepACK)) {
                    MainActivity.LogInfo("NSB_Log_Service", "[DATAFLOW-2] Received disableSleepACK, processing...");
                    mGattClass tempGattClass = findGattFromList(gatt);
                    //check to see if all descriptor have been written
                    if (tempGattClass.gattDescriptors.size() > 0) {
                        BluetoothGattDescriptor bgd = tempGattClass.gattDescriptors.pollFirst();
                        tempGattClass.mbluetoothGatt.writeDescriptor(bgd);
                    } else {
                        MainActivity.LogInfo("NSB_Log_Service",
                            "characteristic.getValue" + tempGattClass);
                        sendTXCommand(tempGattClass, sendCommand);
                        MainActivity.LogInfo("NSB_Log_Service",
                            "characteristic.getValue" + characteristicString);
                    }
                } else {
                    // Pass data to grabCharacteristicChanged callback
                    MainActivity.LogInfo("NSB_Log_Service", "[DATAFLOW-2] Passing data to grabCharacteristic - Length: " + dataLength);
                    // Every other payload goes to the static listener together with the slot
                    // index. The index is searched among SENZEBAND slots first and then MAGENE
                    // slots, and is -1 when the gatt is in neither list.
                    int gattIndex = getGattIndexFromList(gatt);
                    grabCharacteristicChanged.grabCharacteristic(data, gattIndex);
                }
            } catch (Exception e) {
                MainActivity.LogError("NSB_Log_Service", "[DATAFLOW-ERROR] Exception on characteristic received: " + e.getMessage());
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            MainActivity.LogInfo("NSB_Log_Service", "ON CHARACTERISTIC READ");
        }      

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            MainActivity.LogInfo("NSB_Log_Service", "ON CHARACTERISTIC WRITE");
            // A confirmed write clears isWriting and sends the next queued command. The status is
            // not checked, so a write that reports failure also moves the queue forward.
            mGattClass tempGattClass = findGattFromList(gatt);
            if (tempGattClass != null) {
                onWriteComplete(tempGattClass);
            } else {
                MainActivity.LogError("NSB_Log_Service", "onCharacteristicWrite: could not find mGattClass for gatt " + gatt.getDevice().getAddress());
            }
        }

        @Override
        // Result of a descriptor read operation
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            MainActivity.LogInfo("NSB_Log_Service", "ON DESCRIPTOR READ");
        }    

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write is reported through connectCB or a broadcast, but setup is
            // not stopped here.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                String charUuid = "unknown";
                if (descriptor != null && descriptor.getCharacteristic() != null) {
                    charUuid = descriptor.getCharacteristic().getUuid().toString();
                }
                MainActivity.LogError("NSB_Log_Service", "[DATAFLOW-SETUP] onDescriptorWrite FAILED! Status: " + status + " Char: " + charUuid + " Address: " + gatt.getDevice().getAddress());
                
                if (!returnInUIThread) {
                    connectCB.errorLog("Notification setup failed for characteristic " + charUuid + ". Status: " + status);
                } else {
                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_ERROR_LOG");
                    intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", "Notification setup failed for characteristic " + charUuid + ". Status: " + status);
                    sendBroadcast(intent);
                }
            } else {
                String charUuid = "unknown";
                if (descriptor != null && descriptor.getCharacteristic() != null) {
                    charUuid = descriptor.getCharacteristic().getUuid().toString();
                }
                MainActivity.LogInfo("NSB_Log_Service", "[DATAFLOW-SETUP] onDescriptorWrite SUCCESS for: " + charUuid);
            }
            // The chain continues whatever the status: descriptorWriteCheckThread either writes
            // the next queued descriptor or, when none are left, finishes setup and reports
            // success.
            new Thread(new Runnable() {
                public void run() {
                    descriptorWriteCheckThread(gatt);
                }
            }).start();
        }       
    };

    /**
     * One queue and busy flag serve every SENZEBAND write. They are accessed through methods
     * synchronized on this service. isWriting stays true from when a command is taken off the
     * queue until its write is confirmed or fails to start.
     */
    private final Queue<String> txQueue = new LinkedList<>();
    private boolean isWriting = false;

    /**
     * GATT callback for MAGENE-type connections. It uses the same hand-off to new threads.
     * Notifications pass the characteristic object itself to grabMageneCharacteristicChanged, and
     * writes here do not go through the TX queue.
     */
    private final BluetoothGattCallback mageneGattCallBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                final int newState) {
            new Thread(new Runnable() {
                public void run() {
                    connectedMageneThread(gatt, newState);
                }
            }).start();
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            new Thread(new Runnable() {
                public void run() {
                    discoverMageneServicesThread(gatt, status);
                }
            }).start();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The slot index comes from the same identity search as for SENZEBAND slots, so it is
            // the position within whichever vector holds this gatt.
            int gattIndex = getGattIndexFromList(gatt);
            grabMageneCharacteristicChanged.grabMageneCharacteristic(characteristic,gattIndex);
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            MainActivity.LogInfo("NSB_Log_Service", "ON CHARACTERISTIC READ");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            MainActivity.LogInfo("NSB_Log_Service", "ON CHARACTERISTIC WRITE");
        }

        @Override
        // Result of a descriptor read operation
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            MainActivity.LogInfo("NSB_Log_Service", "ON DESCRIPTOR READ");
        }     

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Each confirmed descriptor write, successful or not, makes
                // descriptorWriteCheckThreadMagene write the next queued descriptor or complete
                // the connection.
                new Thread(new Runnable() {
                public void run() {
                    descriptorWriteCheckThreadMagene(gatt);
                }
            }).start();          
        }
    };

    /**
     * Must run before connectBT; otherwise connectBT fails with the null-adapter message. It
     * returns true on its only path. Calling it again discards every slot and both address lists,
     * so open connections are no longer tracked afterwards.
     */
    public boolean initialize(BluetoothAdapter bluetoothAdapter, MainActivity.connectionCallBackInterface connectionCB) {
        mBluetoothAdapter = bluetoothAdapter;
        connectCB = connectionCB;

        mBluetoothSenzeBandGatt.clear();
        mBluetoothMageneGatt.clear();
        currentlyConnected.clear();
        currentlyConnecting.clear();

        mGattClass senzeBandGatt = new mGattClass();
        senzeBandGatt.used = false;
        // One empty slot per type. getFirstEmptyGatt picks it, and connectBT's limit of two counts
        // addresses, not slots.
        mBluetoothSenzeBandGatt.add(senzeBandGatt);

        mGattClass mageneGatt = new mGattClass();
        mageneGatt.used = false;
        mBluetoothMageneGatt.add(mageneGatt);

        // initialize runs again when Bluetooth turns off: the receiver stays registered once
        if (receiverRegistered)
            unregisterReceiver(servicesReceiver);
        receiverRegistered = true;
        // From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so only
        // this app's own broadcasts reach it, including the ones this service sends. Earlier
        // levels use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(servicesReceiver, bluetoothConstants.BLEServiceFilter(), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(servicesReceiver, bluetoothConstants.BLEServiceFilter());
        }
        return true;
    }

    /**
     * Replaces the listener used by every later result report, including reports from
     * servicesReceiver, which reads connectCB each time it handles a broadcast.
     */
    public void changeConnectionInterface(MainActivity.connectionCallBackInterface connectionCB) {
        connectCB = connectionCB;
    }

    /**
     * Controls whether later reports go through broadcasts or direct connectCB calls. It takes
     * effect at the next report; work already in progress reads the field when it reports.
     */
    public void connection_ReturnInUIThread(boolean status) {
        this.returnInUIThread = status;
    }

    /**
     * Force reset all SenzeBand connection state
     */
    public void forceResetAllConnections() {
        MainActivity.LogInfo("NSB_Log_Service", "Forcing reset of all connections");
        
        // Clear all currently connecting/connected lists
        currentlyConnected.clear();
        currentlyConnecting.clear();
        
        // Reset all SenzeBand GATT connections
        for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
            // Only SENZEBAND slots are handled here; MAGENE slots and the TX queue keep their
            // state. Each slot is emptied in place rather than removed, so getFirstEmptyGatt can
            // reuse it.
            mGattClass gatt = mBluetoothSenzeBandGatt.get(i);
            if (gatt != null) {
                if (gatt.mbluetoothGatt != null) {
                    try {
                        // disconnect is followed by close. Because the handle is then set to null,
                        // a late state-change callback for this gatt no longer matches this slot
                        // in findGattFromList or resetGattFromList.
                        gatt.mbluetoothGatt.disconnect();
                        gatt.mbluetoothGatt.close();
                    } catch (Exception e) {
                        MainActivity.LogInfo("NSB_Log_Service", "Error closing gatt: " + e.getMessage());
                    }
                    gatt.mbluetoothGatt = null;
                }
                gatt.used = false;
                gatt.address = "";
                gatt.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            }
        }
    }

    /**
     * Binder returned from onBind. getService is package-private, so only code in this package can
     * obtain the service instance from it.
     */
    public class localBinder extends Binder {
        DeviceServicesActivity getService() {
            return DeviceServicesActivity.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        MainActivity.LogInfo("NSB_Log_Service", " BINDED");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered only if initialize registered it; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        if (receiverRegistered)
            unregisterReceiver(servicesReceiver);
        super.onDestroy();
    }

    // PUBLIC INTERFACES
    public interface grabCharacteristicChangedInterface {
        /**
         * Receives the raw bytes of each notification that is not disableSleepACK, together with
         * the slot index of the device it came from.
         */
        void grabCharacteristic(byte[] data, int index);
    }

    public  interface grabMageneCharacteristicChangedInterface{
        /**
         * Receives the characteristic object of each MAGENE-type notification, together with the
         * slot index.
         */
        void grabMageneCharacteristic(BluetoothGattCharacteristic characteristic,int index);
    }

    /**
     * Static listeners, set from outside this class. A notification that arrives before
     * grabCharacteristicChanged is set throws inside the SENZEBAND handler, and its catch block
     * only logs the exception.
     */
    public static grabCharacteristicChangedInterface grabCharacteristicChanged;
    public static grabMageneCharacteristicChangedInterface grabMageneCharacteristicChanged;
    public MainActivity.connectionCallBackInterface connectCB;

    /**
     * Queue a command to be written to the SenzeBand at index 0
     * @param command - command to be written
     */
    public void writeCommand(String command)  {
        // Shortcut for slot 0, which is the single slot initialize creates.
        writeCommand(command, 0);
    }

    /**
     * Queue a command to be written to a SenzeBand
     * Overload - Index included
     * @param command - command to be written
     * @param index - index of gatt object in program
     */
    public void writeCommand(String command, int index)  {
        MainActivity.LogInfo("NSB_Log_Service","update Write Command");
        // The index must be a valid slot position, or Vector.get throws
        // ArrayIndexOutOfBoundsException. The command must be even-length hex text, because
        // hexStringToByteArray reads it two digits at a time.
        sendTXCommand(mBluetoothSenzeBandGatt.get(index), command);
    }

    public void connectBT(final String address, final int type) {
        //if there was no such address in the list, try to connect.
        if (!currentlyConnecting.contains(address) && !currentlyConnected.contains(address)) {
            MainActivity.LogError("NSB_Log_Service", String.format("connectBT(%s, %s)", address, type));
            //check to see if the max number of connections have been reached
            if (currentlyConnected.size() + currentlyConnecting.size() >= 2) {
                MainActivity.LogInfo("NSB_Log_Service", "Max number of connections have been reached.");
                if (returnInUIThread) {
                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
                    intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", new String[] {address, "Max number of connections have been reached."});
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(address, "Max number of connections have been reached.");
                }
                return;
            }

            if (mBluetoothAdapter == null) {
                MainActivity.LogInfo("NSB_Log_Service", "mBluetooth Adapter is null.");
                if (returnInUIThread) {
                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
                    intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", new String[] {address, "Bluetooth Adapter is null. Have you called initializeNSB?"});
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(address, "Bluetooth Adapter is null. Have you called initializeNSB?");
                }
                return;
            }

            if (checkCurrentlyConnecting(address)) {
                MainActivity.LogInfo("NSB_Log_Service", "This address is still currently connecting " + address);
                if (returnInUIThread) {
                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
                    intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", new String[] {address, "This address is still currently connecting: " + address + "\n If you want to connect something else, cancel this connection by calling cancelConnection."});
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(address, "This address is still currently connecting: " + address + "\n If you want to connect something else, cancel this connection by calling cancelConnection.");
                }
            }

            // BluetoothAdapter.checkBluetoothAddress accepts only the six-pair colon form with
            // upper-case hex letters, so an address written in lower case is rejected here.
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                MainActivity.LogError("NSB_Log_Service", "Invalid address. Address is: " + address);
                if (returnInUIThread) {
                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
                    intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", new String[] {address, "Invalid address. Address is: " + address});
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(address, "Invalid address. Address is: " + address);
                }
                return;
            }

            if (checkAddressExists(address)) {
                MainActivity.LogInfo("NSB_Log_Service", "This address is already in the list of connected devices");
                if(returnInUIThread) {
                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
                    intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", new String[] {address, "This address is already in the list of connected devices"});
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(address, "This address is already in the list of connected devices");
                }
            }

            MainActivity.LogInfo("NSB_Log_Service", "Trying to create a new connection.");
            // The address is added before the thread starts, so a second call for the same address
            // in the meantime is turned away by the first check.
            currentlyConnecting.add(address);

            // connectActual runs on its own thread. Its failures are reported through the same
            // connectCB-or-broadcast path, and each failure path removes the address from
            // currentlyConnecting.
            new Thread(new Runnable() {
                public void run() {
                    MainActivity.LogInfo("NSB_Log_Service", "Start new connect thread.");
                    connectActual(address, type);
                }
            }).start();
        } else {
            MainActivity.LogInfo("NSB_Log_Service", "Already connected or connecting to " + address);
        }
    }
    private void connectActual(String address, int type) {
        BluetoothDevice bluetoothDevice;

        // getRemoteDevice throws IllegalArgumentException on a malformed address rather than
        // returning null; the checkBluetoothAddress test above has already rejected such
        // addresses.
        bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (bluetoothDevice == null) {
            MainActivity.LogInfo("NSB_Log_Service", "No such BluetoothDevice available. ");
            //Remove this address from the currently connecting list
            currentlyConnecting.remove(address);
            if (returnInUIThread) {
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
                intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", new String[] {address, "Invalid address. Address is: " + address});
                sendBroadcast(intent);
            } else {
                connectCB.connectionFail(address, "No such BluetoothDevice available");
            }
            return;
        } else {
            // The type argument is compared with connectionType ordinals, so callers pass
            // MAGENE.ordinal() or SENZEBAND.ordinal().
            if (type == bluetoothConstants.connectionType.MAGENE.ordinal()) {
                MainActivity.LogInfo("NSB_Log_Service", "Connect magene device avaliable.");
                // autoConnect false makes one direct connection attempt, and TRANSPORT_LE asks for
                // a Low Energy link on dual-mode devices. Slot setup waits for the CONNECTED
                // callback.
                BluetoothGatt gatt = bluetoothDevice.connectGatt(this, false, mageneGattCallBack, BluetoothDevice.TRANSPORT_LE);
                if (gatt == null) {
                    MainActivity.LogInfo("NSB_Log_Service", "No such magene device available.");
                    currentlyConnecting.remove(address);
                    if (returnInUIThread) {
                        Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
                        intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", new String[] {address, "No such magene Address available."});
                        sendBroadcast(intent);
                    } else {
                        connectCB.connectionFail(address, "No such magene Address available.");
                    }
                    return;
                }
            } else if (type == bluetoothConstants.connectionType.SENZEBAND.ordinal()) {
                // The chosen slot is marked STATE_CONNECTING before the link opens. If a
                // DISCONNECTED callback arrives while this state is still set,
                // connectedSenzeBandThread reports a failed attempt instead of a broken
                // connection.
                mBluetoothSenzeBandGatt.get(getFirstEmptyGatt(bluetoothConstants.connectionType.SENZEBAND)).mConnectionState = BluetoothProfile.STATE_CONNECTING;
                BluetoothGatt gatt = bluetoothDevice.connectGatt(this, false, mSenzeBandGattCallBack, BluetoothDevice.TRANSPORT_LE);

                if (gatt == null) {
                    MainActivity.LogInfo("NSB_Log_Service", "No such Senzeband Address available.");
                    //Remove this address from the currently connecting list
                    currentlyConnecting.remove(address);
                    if (returnInUIThread) {
                        Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
                        intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", new String[] {address, "No such Senzeband Address available."});
                        sendBroadcast(intent);
                    } else {
                        connectCB.connectionFail(address, "No such Senzeband Address available.");
                    }
                    return;
                }
            }
        }
    }

    public boolean disconnectBT(String address) {
        MainActivity.LogInfo("NSB_Log_Service", "Trying to disconnect " + address);

        // A band still being set up is in the connecting list; if in neither, it is disconnecting or disconnected already
        boolean removed = currentlyConnected.remove(address) || currentlyConnecting.remove(address);
        if (!removed) {
            MainActivity.LogInfo("NSB_Log_Service", "The BT object related to this address is disconnected or disconnecting");
            return false;
        }

        if (mBluetoothAdapter == null) {
            MainActivity.LogInfo("NSB_Log_Service", "mBluetooth Adapter is null.");
            if (returnInUIThread) {
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_ERROR_LOG");
                intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", "Bluetooth Adapter is null.");
                sendBroadcast(intent);
            } else {
                connectCB.errorLog("Bluetooth Adapter is null.");
            }
            return false;
        }
        MainActivity.LogInfo("NSB_Log_Service", "Disconnecting Bluetooth " + address);

       // The slot is looked up by address, case-insensitively, SENZEBAND slots before MAGENE
       // slots.
       mGattClass tempGattClass = findGattFromList(address);
       // if there is no such connection the method can exit.
       if (tempGattClass == null || tempGattClass.mbluetoothGatt == null)  {
           MainActivity.LogWarning("NSB_Log_Service", "No such connection exists");
           if (returnInUIThread) {
            Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_ERROR_LOG");
            intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", "No such connection exists");
            sendBroadcast(intent);
            } else {
                connectCB.errorLog("No such connection exists");
            }
           return false;
       }

        // Only disconnect is called here. Closing the handle and freeing the slot happen later,
        // when the DISCONNECTED state arrives and the state-change thread calls resetGattFromList.
        tempGattClass.mbluetoothGatt.disconnect();
       
        if (returnInUIThread) {
            Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_BROKEN_STATUS");
            intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", address);
            sendBroadcast(intent);
        } else {
            // connectionBroken is reported at once, with the SENZEBAND type, whatever list the
            // slot came from.
            connectCB.connectionBroken(address, bluetoothConstants.connectionType.SENZEBAND.ordinal());
        } 
        
        return true;
    }

    public void removeCurrentlyConnecting(String address) {
        for (int i = 0; i < currentlyConnecting.size(); i++) {
            // Compares case-insensitively, unlike the Vector.remove(Object) calls elsewhere, which
            // need the exact same text.
            if (address.equalsIgnoreCase(currentlyConnecting.get(i))) {
                currentlyConnecting.remove(i);
            }
        }
        return;
    }

    /**
     * Sends the action with the address. For the four connect and disconnect actions, it also adds
     * the slot index under INDEX_TO_USE.
     */
    private void broadcastUpdate(String action, int gattIndex,String address) {
        Intent intent = new Intent(action);
        intent.putExtra("com.example.bluetooth.le.ADDRESS_TO_USE", address);
        if(action == "com.example.bluetooth.le.ACTION_NEW_SENZEBAND_CONNECTED")
            intent.putExtra("com.example.bluetooth.le.INDEX_TO_USE", gattIndex);
        else if(action == "com.example.bluetooth.le.ACTION_NEW_MAGENE_CONNECTED")
            intent.putExtra("com.example.bluetooth.le.INDEX_TO_USE", gattIndex);
        else if(action == "com.example.bluetooth.le.ACTION_SENZEBAND_DISCONNECTED")
            intent.putExtra("com.example.bluetooth.le.INDEX_TO_USE", gattIndex);
        else if(action == "com.example.bluetooth.le.ACTION_MAGENE_DISCONNECTED")
            intent.putExtra("com.example.bluetooth.le.INDEX_TO_USE", gattIndex);
        sendBroadcast(intent);
    }

    // Broadcast receiver to handle various BLE actions
    private final BroadcastReceiver servicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_SERVICE_ERROR_LOG".equals(action)) {
                connectCB.errorLog(intent.getStringExtra("com.example.bluetooth.le.SERVICES_DATA"));
            } else if ("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS".equals(action)) {
                // Expects a two-element string array: the address, then the reason text.
                String[] data = intent.getStringArrayExtra("com.example.bluetooth.le.SERVICES_DATA");
                connectCB.connectionFail(data[0], data[1]);
            } else if ("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_SUCCEED_STATUS".equals(action)) {
                connectCB.connectionSucceed(intent.getStringExtra("com.example.bluetooth.le.SERVICES_DATA"), bluetoothConstants.connectionType.SENZEBAND.ordinal());
            } else if ("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_BROKEN_STATUS".equals(action)) {
                connectCB.connectionBroken(intent.getStringExtra("com.example.bluetooth.le.SERVICES_DATA"), bluetoothConstants.connectionType.SENZEBAND.ordinal());
            } else if ("com.example.bluetooth.le.ACTION_SENZEBAND_START_SEND".equals(action)) {
                // Senzeband
                int index = intent.getIntExtra("com.example.bluetooth.le.INDEX_TO_USE", -1);
                MainActivity.LogInfo("NSB_Log_Service","action = ACTION_SENZEBAND_START_SEND index=" + index);
                if (index >= 0 && index < mBluetoothSenzeBandGatt.size()) {
                    mGattClass tempGattClass = mBluetoothSenzeBandGatt.get(index);
                    MainActivity.LogInfo("NSB_Log_Service","gattClass.version = " + tempGattClass.version);
                    if (tempGattClass.version == 2) {
                        sendTXCommand(tempGattClass, sendCommand);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_SENZEBAND_STOP_SEND".equals(action)) {
                // Senzeband
                int index = intent.getIntExtra("com.example.bluetooth.le.INDEX_TO_USE", -1);
                if (index >= 0 && index < mBluetoothSenzeBandGatt.size()) {
                    mGattClass tempGattClass = mBluetoothSenzeBandGatt.get(index);
                    if (tempGattClass.version == 2) {
                        sendTXCommand(tempGattClass, stopCommand);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_SENZEBAND_COMMAND_SEND".equals(action)) {
                // Senzeband
                int index = intent.getIntExtra("com.example.bluetooth.le.INDEX_TO_USE", -1);
                String command = intent.getStringExtra("com.example.bluetooth.le.COMMAND_TO_SEND");
                MainActivity.LogInfo("NSB_Log_Service", "ACTION_SENZEBAND_COMMAND_SEND index=" + index + " command = " + command);
                if (index >= 0 && index < mBluetoothSenzeBandGatt.size()) {
                    mGattClass tempGattClass = mBluetoothSenzeBandGatt.get(index);
                    if (tempGattClass.version == 2) {
                        sendTXCommand(tempGattClass, command);
                    }
                }
            }
        }
    };

    /**
     * Walks the services in order and returns 1 or 2 for the first characteristic found in
     * TXListV1 or TXListV2, or -1 when neither list matches. The V1 test runs first for each
     * characteristic.
     */
    private int getZenretixDeviceVersion(List<BluetoothGattService> services) {
        MainActivity.LogInfo("NSB_Log_Service", "getZenretixDeviceVersion");
        for (int i = 0; i < services.size(); i++) {
            MainActivity.LogInfo("NSB_Log_Service", "getZenretixDeviceVersion service:" + i);
            List<BluetoothGattCharacteristic> characteristics = services.get(i).getCharacteristics();
            for (int j = 0; j < characteristics.size(); j++) {
                MainActivity.LogInfo("NSB_Log_Service", "getZenretixDeviceVersion characteristics:" + j);
                UUID tempUuid = characteristics.get(j).getUuid();
                MainActivity.LogInfo("NSB_Log_Service", "getZenretixDeviceVersion characteristics uuid:" + tempUuid);
                if (TXListV1.contains(tempUuid)) {
                    return 1;
                }
                if (TXListV2.contains(tempUuid)) {
                    return 2;
                }
            }
        }
        return -1;
    }

    private void connectedSenzeBandThread(BluetoothGatt gatt, int status, int newState) {
        int index;
        boolean freedUp;
        
        //check to see if gatt is connected or disconnected.
        index = getFirstEmptyGatt(bluetoothConstants.connectionType.SENZEBAND);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The version comes from DeviceScanActivity, looked up by address, before any service
            // is discovered. It decides the MTU and discovery order below and is overwritten by
            // setRxNotifications when a TX characteristic is found.
            int bciVersion = DeviceScanActivity.getInstance().getSenzeBandVersion(gatt.getDevice().getAddress());
            if (index < 0) {
                MainActivity.LogInfo("NSB_Log_Service", "connectedSenzeBandThread() : mBluetoothSenzeBandGatt is not freed up yet, so we free up the 1st element ");
                resetGattFromList(gatt, bluetoothConstants.connectionType.SENZEBAND);
                index = getFirstEmptyGatt(bluetoothConstants.connectionType.SENZEBAND);
                if (index < 0) {
                    MainActivity.LogInfo("NSB_Log_Service", "connectedSenzeBandThread() : Error freeing up mBluetoothSenzeBandGatt");
                    index = 0;
                } 
            }

            //Remove this address from the currently connecting list as the connection is successful and not place into the currently connected list
            currentlyConnecting.remove(mBluetoothSenzeBandGatt.get(index).address);
            mBluetoothSenzeBandGatt.get(index).address = gatt.getDevice().getAddress();
            mBluetoothSenzeBandGatt.get(index).version = bciVersion;
            MainActivity.LogInfo("NSB_Log_Service", "Android Version:" + Build.VERSION.SDK_INT + " mBluetoothSenzeBandGatt.get(index).version = " + mBluetoothSenzeBandGatt.get(index).version);
            if (bciVersion == 2) {
                // On SDK 34-35 the MTU is requested after service discovery instead
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || Build.VERSION.SDK_INT >= 36) { 
                    MainActivity.LogInfo("NSB_Log_Service", "ZENRETIX V2() gatt.requestMtu(512)");
                    // Asks for a 512-byte MTU. onMtuChanged then starts service discovery whether
                    // or not the request succeeds.
                    gatt.requestMtu(512);
                }
            }
            mBluetoothSenzeBandGatt.get(index).mbluetoothGatt = gatt;
            mBluetoothSenzeBandGatt.get(index).used = true;
            mBluetoothSenzeBandGatt.get(index).mConnectionState = BluetoothProfile.STATE_CONNECTED;
            MainActivity.LogInfo("NSB_Log_Service", "Connected to senzeband GATT server on index. " + index);
            MainActivity.LogInfo("NSB_Log_Service", "Attempting to start service discovery");
            // A V2 band outside SDK 34-35 discovers its services once its MTU has changed (onMtuChanged)
            boolean discoveryAfterMtu = bciVersion == 2 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || Build.VERSION.SDK_INT >= 36);
            // Short-circuit: when discovery waits for the MTU, discoverServices is not called
            // here. For example, a version-2 band on SDK 33 skips it, while a version-1 band on
            // any SDK, or a version-2 band on SDK 34, starts discovery now.
            if (!discoveryAfterMtu && !gatt.discoverServices()) {
                //Discover services has failed. Disconnects the gatt server on the Android side
                disconnectBT(gatt.getDevice().getAddress());
                if (returnInUIThread) {
                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
                    intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", new String[] {gatt.getDevice().getAddress(), "Discovering services has failed."});
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(gatt.getDevice().getAddress(), "Discovering services has failed.");
                }
            }

            // These two broadcasts carry the version, slot index and address. They are sent even
            // when discovery failed above.
            Intent intent = new Intent("com.example.bluetooth.le.ACTION_SENZEBAND_ADDRESS_DATA");
            intent.putExtra("com.example.bluetooth.le.SENZEBAND_VERSION",bciVersion);
            intent.putExtra("com.example.bluetooth.le.INDEX_TO_USE", index);
            intent.putExtra("com.example.bluetooth.le.ADDRESS_TO_USE", gatt.getDevice().getAddress());
            sendBroadcast(intent);

            Intent mcuIdIntent = new Intent("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA");
            mcuIdIntent.putExtra("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA", gatt.getDevice().getAddress());
            mcuIdIntent.putExtra("com.example.bluetooth.le.INDEX_TO_USE", index);
            sendBroadcast(mcuIdIntent);


        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Falls back to slot 0 for the state checks below when getFirstEmptyGatt found no
            // slot.
            if (index < 0) {
                index = 0;
            }
            currentlyConnected.remove(gatt.getDevice().getAddress());
            currentlyConnecting.remove(gatt.getDevice().getAddress());

            MainActivity.LogInfo("NSB_Log_Service", "Disconnected from senzeband GATT server.");
            // A write the dropped link never confirmed holds back no later command
            synchronized (this) {
                // Clearing the queue also drops commands queued for other SENZEBAND slots, because
                // there is one queue for all of them.
                isWriting = false;
                txQueue.clear();
            }
            // Since GATT doesn't give status on why connection is lost, just use mConnectionState
            if (mBluetoothSenzeBandGatt.get(index).mConnectionState == BluetoothProfile.STATE_CONNECTING) {
                MainActivity.LogInfo("NSB_Log_Service", "Connection failed");
                if (returnInUIThread) {
                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
                    intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", gatt.getDevice().getAddress());
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(gatt.getDevice().getAddress(), "Disconnected while connecting");
                }
            } else {
                MainActivity.LogInfo("NSB_Log_Service", "Connection broken");
                if (returnInUIThread) {
                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_BROKEN_STATUS");
                    intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", gatt.getDevice().getAddress());
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionBroken(gatt.getDevice().getAddress(), bluetoothConstants.connectionType.SENZEBAND.ordinal());
                }
            }
            mBluetoothSenzeBandGatt.get(index).mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            //reset the gatt
            freedUp = resetGattFromList(gatt, bluetoothConstants.connectionType.SENZEBAND);
            if(!freedUp) {
                MainActivity.LogInfo("NSB_Log_Service", "Manually close gatt");
                gatt.close();
            }

            Intent intent = new Intent("com.example.bluetooth.le.ACTION_SENZEBAND_DISCONNECTED");
            intent.putExtra("com.example.bluetooth.le.INDEX_TO_USE", index);
            sendBroadcast(intent);
            // When authentication is required, DeviceAuthenticationActivity is told about the
            // disconnect after the slot has been freed.
            if (DeviceAuthenticationActivity.AuthenticationRequired()) {
                DeviceAuthenticationActivity.instance.disconnectedFromSenzeBand();	
            }
        }

    }

    private void discoverSenzeBandServicesThread(BluetoothGatt gatt, int status) {
        // When status is not GATT_SUCCESS, the result is only logged. The address then stays in
        // currentlyConnecting until a disconnect removes it.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mGattClass tempGattClass = findGattFromList(gatt);
            // On SDK 34-35, V2 devices request the MTU here; setup continues in onMtuChanged
            if (tempGattClass.version == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && Build.VERSION.SDK_INT < 36) {
                MainActivity.LogInfo("NSB_Log_Service", "Requesting MTU after service discovery");
                // On SDK 34-35, the MTU request for version 2 is posted to the main looper 500 ms
                // later, and onMtuChanged then calls continueSetup.
                new Handler(Looper.getMainLooper()).postDelayed(() -> gatt.requestMtu(512), 500);
            } else {
                continueSetup(tempGattClass);
            }
        } else {
            MainActivity.LogWarning("NSB_Log_Service", "onServicesDiscovered received: " + status);
        }
    }

    private void continueSetup(mGattClass tempGattClass) {
        // When setRxNotifications has queued the expected descriptors and started the first write,
        // the rest of setup runs through the onDescriptorWrite callbacks. Otherwise the error is
        // reported and the device is disconnected.
        if (setRxNotifications(tempGattClass)) {
            MainActivity.LogInfo("NSB_Log_Service", " Opening RX channels");
        } else {
            // Failed to set Rx Notifications to true, disconnect from device
            MainActivity.LogWarning("NSB_Log_Service", " Failed to open all RX channels. Will now disconnect itself");
            if (returnInUIThread) {
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_ERROR_LOG");
                intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", "Failed to open all RX channels. Will now disconnect itself");
                sendBroadcast(intent);
            } else {
                connectCB.errorLog("Failed to open all RX channels. Will now disconnect itself");
            }
            disconnectBT(tempGattClass.address);
        }
    }

    private void descriptorWriteCheckThread(final BluetoothGatt gatt) {
        // Runs after every descriptor write and relies on the slot still holding this gatt;
        // findGattFromList returns null when the slot has been reset.
        final mGattClass tempGattClass = findGattFromList(gatt);
        MainActivity.LogInfo("NSB_Log_Service", "descriptorWriteCheckThread");
        MainActivity.LogInfo("NSB_Log_Service", "tempGattClass.gattDescriptors.size():" + tempGattClass.gattDescriptors.size());
        // Descriptors remain, so the next one is written and this method runs again on its
        // confirmation. Setup completes only when the list is empty.
        if (tempGattClass.gattDescriptors.size() > 0) {
            BluetoothGattDescriptor bgd = tempGattClass.gattDescriptors.pollFirst();
            tempGattClass.mbluetoothGatt.writeDescriptor(bgd);
        } else {
            MainActivity.LogInfo("NSB_Log_Service", "tempGattClass.version = " + tempGattClass.version);
            if (tempGattClass.version == 2) {
                // When setup completes, a version-2 device gets high connection priority and, 3000
                // ms later, sendCommand on a one-shot Timer thread that cancels itself after
                // running.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); //requesting high connection priority
                final Timer unavoidableNewThreadTimer = new Timer();
                TimerTask unavoidableNewThreadTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        sendTXCommand(tempGattClass, sendCommand);
                        unavoidableNewThreadTimer.cancel();
                    }
                };
                unavoidableNewThreadTimer.schedule(unavoidableNewThreadTimerTask, 3000);
                //Version 2 is put into send mode after a delay

            } else if (tempGattClass.version == 1) {
                // A version-1 device gets disableSleepCommand now; onCharacteristicChanged queues
                // sendCommand when the matching acknowledgement arrives. Any other version gets
                // neither command.
                sendTXCommand(tempGattClass, disableSleepCommand);
                //Version 1 gets the disable sleep command; send mode follows its ACK
            }
            // The address moves to the connected list before success is reported, so a listener
            // reacting to connectionSucceed already finds it there.
            currentlyConnecting.remove(gatt.getDevice().getAddress());
            currentlyConnected.add(gatt.getDevice().getAddress());
            if (returnInUIThread) {
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_SUCCEED_STATUS");
                intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", gatt.getDevice().getAddress());
                sendBroadcast(intent);
            } else {
                connectCB.connectionSucceed(gatt.getDevice().getAddress(), bluetoothConstants.connectionType.SENZEBAND.ordinal());
            }
        }
    }

    private void connectedMageneThread(BluetoothGatt gatt, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Takes the first free MAGENE slot, or the last one when all are taken, and overwrites
            // it with this connection.
            int index = getFirstEmptyGatt(bluetoothConstants.connectionType.MAGENE);

            mBluetoothMageneGatt.get(index).address = gatt.getDevice().getAddress();
            mBluetoothMageneGatt.get(index).mbluetoothGatt = gatt;
            mBluetoothMageneGatt.get(index).used = true;
            mBluetoothMageneGatt.get(index).mConnectionState = BluetoothProfile.STATE_CONNECTED;

            broadcastUpdate("com.example.bluetooth.le.ACTION_NEW_MAGENE_CONNECTED",index,mBluetoothMageneGatt.get(index).address);
            MainActivity.LogInfo("NSB_Log_Service", "Connected to Magene GATT server on index. " + index);

            // When discoverServices refuses to start, the device is disconnected and the failure
            // is reported. The log line below follows in both cases.
            if (!gatt.discoverServices()) {
                MainActivity.LogInfo("NSB_Log_Service", "gatt.discoverServices() has returned false");
                //Discover services has failed. Disconnects the gatt server on the Android side
                disconnectBT(gatt.getDevice().getAddress());
                if (returnInUIThread) {
                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS");
                    intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", new String[] {gatt.getDevice().getAddress(), "Discovering services has failed."});
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(gatt.getDevice().getAddress(), "Discovering services has failed");
                }
            }
            MainActivity.LogInfo("NSB_Log_Service", "Discovering services has succeeded");

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The index is read before resetGattFromList sets the slot's handle to null, because
            // getGattIndexFromList matches by handle and would then return -1.
            int index = getGattIndexFromList(gatt);
            String address = gatt.getDevice().getAddress();
            currentlyConnected.remove(gatt.getDevice().getAddress());
            currentlyConnecting.remove(gatt.getDevice().getAddress());
            boolean freedUp = resetGattFromList(gatt, bluetoothConstants.connectionType.MAGENE);
            if(!freedUp) {
                MainActivity.LogInfo("NSB_Log_Service", "Manually close gatt");
                gatt.close();
            }
            MainActivity.LogInfo("NSB_Log_Service", "Disconnected from Magene GATT server.");
            if (returnInUIThread) {
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_BROKEN_STATUS");
                intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", gatt.getDevice().getAddress());
                intent.putExtra("com.example.bluetooth.le.CONNECTION_TYPE", "MAGENE");
                sendBroadcast(intent);
            } else {
                connectCB.connectionBroken(gatt.getDevice().getAddress(), bluetoothConstants.connectionType.MAGENE.ordinal());
            }

            // ACTION_MAGENE_DISCONNECTED goes out twice here: once with only the index, and again
            // through broadcastUpdate with the address added.
            Intent intent = new Intent("com.example.bluetooth.le.ACTION_MAGENE_DISCONNECTED");
            intent.putExtra("com.example.bluetooth.le.INDEX_TO_USE", index);
            sendBroadcast(intent);

            broadcastUpdate("com.example.bluetooth.le.ACTION_MAGENE_DISCONNECTED",index,address);
        } else if (newState == STATE_TIMEOUT) {

            // STATE_TIMEOUT branch: both lists are cleared of the address before the slot is reset
            // at the end, so the index and address read here still match the slot.
            currentlyConnected.remove(gatt.getDevice().getAddress());
            currentlyConnecting.remove(gatt.getDevice().getAddress());
            int index = getGattIndexFromList(gatt);
            String address = gatt.getDevice().getAddress();

            if (returnInUIThread) {
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_BROKEN_STATUS");
                intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", gatt.getDevice().getAddress());
                intent.putExtra("com.example.bluetooth.le.CONNECTION_TYPE", "MAGENE");
                sendBroadcast(intent);

                broadcastUpdate("com.example.bluetooth.le.ACTION_MAGENE_DISCONNECTED",index,address);
            } else {
                connectCB.connectionBroken(gatt.getDevice().getAddress(), bluetoothConstants.connectionType.MAGENE.ordinal());
            }

            MainActivity.LogInfo("NSB_Log_Service", "Disconnected from magene GATT server Timeout.");
            if (returnInUIThread) {
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_ERROR_LOG");
                intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", "Disconnected from the magene GATT server Timeout");
                sendBroadcast(intent);
            } else {
                connectCB.errorLog("Disconnected from the magene GATT server Timeout");
            }

            broadcastUpdate("com.example.bluetooth.le.ACTION_MAGENE_DISCONNECTED",index,address);
            resetGattFromList(gatt, bluetoothConstants.connectionType.MAGENE);
        } else {
            // Any other state is treated as a broken connection: the lists are cleared, the slot
            // is reset, and the raw state number is included in the error text.
            currentlyConnected.remove(gatt.getDevice().getAddress());
            currentlyConnecting.remove(gatt.getDevice().getAddress());
            int index = getGattIndexFromList(gatt);
            if (returnInUIThread) {
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_BROKEN_STATUS");
                intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", gatt.getDevice().getAddress());
                intent.putExtra("com.example.bluetooth.le.CONNECTION_TYPE", "MAGENE");
                sendBroadcast(intent);
            } else {
                connectCB.connectionBroken(gatt.getDevice().getAddress(), bluetoothConstants.connectionType.MAGENE.ordinal());
            }
            resetGattFromList(gatt, bluetoothConstants.connectionType.MAGENE);

            String address = gatt.getDevice().getAddress();
            broadcastUpdate("com.example.bluetooth.le.ACTION_MAGENE_DISCONNECTED",index,address);
            MainActivity.LogInfo("NSB_Log_Service", "Disconnected from senzeband GATT server because of this status. " + newState);
            if (returnInUIThread) {
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_ERROR_LOG");
                intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", "Disconnected from senzeband GATT server because of this status: " + newState);
                sendBroadcast(intent);
            } else {
                connectCB.errorLog("Disconnected from senzeband GATT server because of this status: " + newState);
            }
        }
    }

    private void discoverMageneServicesThread(BluetoothGatt gatt, int status) {
        MainActivity.LogInfo("NSB_Log_Service", "discoverMageneServicesThread() " + status);

        // Only on GATT_SUCCESS are notifications enabled. Any other status is logged, and the
        // address stays in currentlyConnecting.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            MainActivity.LogInfo("NSB_Log_Service", " Opening RX channels");
            
            // The lookup is limited to MAGENE slots. setRxNotifyMagene returns true only when
            // exactly one descriptor was queued and its write has started.
            mGattClass tempGattClass = findGattFromList(gatt,bluetoothConstants.connectionType.MAGENE);
            if (!setRxNotifyMagene(tempGattClass)) {
                // Failed to set Rx Notifications to true, disconnect from device
                MainActivity.LogWarning("NSB_Log_Service", " Failed to open all RX channels. Will now disconnect itself");
                if (returnInUIThread) {
                    Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_ERROR_LOG");
                    intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", "Failed to open all RX channels. Will now disconnect itself");
                    sendBroadcast(intent);
                    broadcastUpdate("com.example.bluetooth.le.ACTION_MAGENE_DISCONNECTED",getGattIndexFromList(gatt),gatt.getDevice().getAddress());
                } else {
                    connectCB.errorLog("Failed to open all RX channels. Will now disconnect itself");
                }
                disconnectBT(gatt.getDevice().getAddress());
            }
        } else {
            MainActivity.LogWarning("NSB_Log_Service", "onServicesDiscovered received: " + status);
        }
    }

    private void descriptorWriteCheckThreadMagene(final BluetoothGatt gatt) {

        mGattClass tempGattClass = findGattFromList(gatt,bluetoothConstants.connectionType.MAGENE);

        //check to see if all descriptor have been written
        if (tempGattClass.gattDescriptors.size() > 0) {
            BluetoothGattDescriptor bgd = tempGattClass.gattDescriptors.pollFirst();
            tempGattClass.mbluetoothGatt.writeDescriptor(bgd);
        } else {
            // The last descriptor has been confirmed. High connection priority is requested, and
            // the address is moved to currentlyConnected before success is reported.
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); //requesting high connection priority
            currentlyConnecting.remove(gatt.getDevice().getAddress());
            currentlyConnected.add(gatt.getDevice().getAddress());
            // The identifier passed on is the device address, then _MAGENE_, then the device name.
            // A null name becomes the text null through string concatenation.
            String mageneId = gatt.getDevice().getAddress() + "_MAGENE_" + gatt.getDevice().getName();
            if (returnInUIThread) {
                Intent intent = new Intent("com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_SUCCEED_STATUS");
                intent.putExtra("com.example.bluetooth.le.SERVICES_DATA", mageneId);
                intent.putExtra("com.example.bluetooth.le.CONNECTION_TYPE", "MAGENE");
                sendBroadcast(intent);
            } else {
                connectCB.connectionSucceed(mageneId, bluetoothConstants.connectionType.MAGENE.ordinal());
            }
        }
    }

    private boolean setRxNotifications(mGattClass gattClass) {
        // Refreshes the slot's service list from the handle. sendTXCommandInternal searches this
        // stored list later, so command writes depend on this call having run.
        gattClass.gattServices = gattClass.mbluetoothGatt.getServices();
        
        MainActivity.LogInfo("NSB_Log_Service", "[DATAFLOW-SETUP] setRxNotifications starting. Services count: " + gattClass.gattServices.size());
        
        boolean TX_RX_SETUP_V1 = false;
        boolean TX_RX_SETUP_V2 = false;
        int notificationsSuccess = 0;
        int notificationsFailed = 0;
        int descriptorsNull = 0;
        
        for (int i = 0; i < gattClass.gattServices.size(); i++) {
            MainActivity.LogInfo("NSB_Log_Service", "service index: " + i);
            for (int j = 0; j < gattClass.gattServices.get(i).getCharacteristics().size(); j++) {
                MainActivity.LogInfo("NSB_Log_Service", "characteristics index: " + j);
                UUID tempUuid = gattClass.gattServices.get(i).getCharacteristics().get(j).getUuid();
                MainActivity.LogInfo("NSB_Log_Service", "uuid: " + tempUuid);
                
                // The flags accumulate over all characteristics: one match anywhere marks the
                // version, and later characteristics never clear it.
                TX_RX_SETUP_V1 |= TXListV1.contains(tempUuid);
                TX_RX_SETUP_V2 |= TXListV2.contains(tempUuid);
                if (TXListV1.contains(tempUuid) || TXListV2.contains(tempUuid)) {
                    MainActivity.LogInfo("NSB_Log_Service", "edited getServices " + gattClass.gattServices.get(i).getCharacteristics().get(j));
                    BluetoothGattCharacteristic currentCharacteristic = gattClass.gattServices.get(i).getCharacteristics().get(j);
                    boolean setCharacteristicSucceed = gattClass.mbluetoothGatt.setCharacteristicNotification(currentCharacteristic, true);
                    BluetoothGattDescriptor getClientDescriptor = currentCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

                    Log.i("NSB_Log_Service", "setCharacteristicSucceed = " + setCharacteristicSucceed);
                    Log.i("NSB_Log_Service", "getClientDescriptor = " + getClientDescriptor); 

                    // A failed setCharacteristicNotification and a missing descriptor are counted
                    // and logged separately. Only when both succeed is the descriptor queued, with
                    // ENABLE_NOTIFICATION_VALUE set.
                    if (!setCharacteristicSucceed) {
                        notificationsFailed++;
                        MainActivity.LogError("NSB_Log_Service", "[DATAFLOW-SETUP] CRITICAL: setCharacteristicNotification FAILED for: " + tempUuid + " Address: " + gattClass.address);
                        // Without returnInUIThread, the failure also goes straight to
                        // connectCB.errorLog; with it set, the failure is only logged.
                        if(!returnInUIThread) connectCB.errorLog("setCharacteristicNotification failed for: " + tempUuid);
                    }
                    if (getClientDescriptor == null) {
                        descriptorsNull++;
                        MainActivity.LogError("NSB_Log_Service", "[DATAFLOW-SETUP] CRITICAL: CCCD descriptor is NULL for: " + tempUuid + " Address: " + gattClass.address);
                        if(!returnInUIThread) connectCB.errorLog("CCCD descriptor is null for: " + tempUuid);
                    }
                    if (setCharacteristicSucceed && getClientDescriptor != null) {
                        notificationsSuccess++;
                        MainActivity.LogInfo("NSB_Log_Service", "[DATAFLOW-SETUP] BluetoothGattDescriptor found! getClientDescriptor.getUuid() = " + getClientDescriptor.getUuid());
                        getClientDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gattClass.gattDescriptors.addLast(getClientDescriptor);
                    }
                }
            }
        }

        MainActivity.LogInfo("NSB_Log_Service", "[DATAFLOW-SETUP] Notification setup summary - Success: " + notificationsSuccess + ", Failed: " + notificationsFailed + ", Null descriptors: " + descriptorsNull);
        MainActivity.LogInfo("NSB_Log_Service", "gattClass.gattDescriptors.size() = " + gattClass.gattDescriptors.size()); 
        MainActivity.LogInfo("NSB_Log_Service", "isV1 = " + TX_RX_SETUP_V1); 
        MainActivity.LogInfo("NSB_Log_Service", "isV2 = " + TX_RX_SETUP_V2); 

        // When both V1 and V2 characteristics are present, version 1 wins. When neither is
        // present, the version from DeviceScanActivity stays.
        if (TX_RX_SETUP_V1) {
            gattClass.version = 1;
        }
        else if (TX_RX_SETUP_V2) {
            gattClass.version = 2;
        }

        // The descriptor count must match the version exactly. For example, 7 queued V1
        // descriptors write the first and leave 6 for the onDescriptorWrite chain, while 6 queued
        // return false and continueSetup disconnects. A V2 device needs exactly 1.
        if ((TX_RX_SETUP_V1 && gattClass.gattDescriptors.size() == 7) || (TX_RX_SETUP_V2 && gattClass.gattDescriptors.size() == 1)) {
            //Write the first descriptor
            BluetoothGattDescriptor bgd = gattClass.gattDescriptors.pollFirst();
            gattClass.mbluetoothGatt.writeDescriptor(bgd);
            MainActivity.LogInfo("NSB_Log_Service", "gattClass.mbluetoothGatt.writeDescriptor(bgd) uuid=" + bgd.getUuid());
            return true;
        }

        return false;
    }

    /**
     * Adds the command to the shared queue and starts it at once only when no write is
     * outstanding. Otherwise onWriteComplete picks it up after the current write is reported.
     */
    public synchronized void sendTXCommand(final mGattClass gattClass, String command) {
        MainActivity.LogInfo("NSB_Log_Service", "Queueing TX command = " + command);
        txQueue.add(command);
        if (!isWriting) {
            processNext(gattClass);
        }
    }

    /**
     * Takes the oldest command and marks the queue busy. When the queue is empty, it only clears
     * the busy flag, so the next sendTXCommand starts immediately.
     */
    private synchronized void processNext(final mGattClass gattClass) {
        if (txQueue.isEmpty()) {
            isWriting = false;
            return;
        }
        isWriting = true;
        String command = txQueue.poll();
        sendTXCommandInternal(gattClass, command);
    }

    /**
     * Always runs under the service's lock, because it is reached only from synchronized
     * processNext. The write target is looked up again in gattServices on every command.
     */
    private void sendTXCommandInternal(final mGattClass gattClass, String command)  {
        MainActivity.LogInfo("NSB_Log_Service", "sendTXCommandInternal command = " + command);
        // Version 1 uses RXListV1. Any other value, including -1 for an unknown version, uses
        // RXListV2.
        List<UUID> RXList = gattClass.version == 1 ? RXListV1 : RXListV2;
        BluetoothGattCharacteristic mCharacteristic = null;

        // Loop through gatt server to find RX Characteristics
        for (int i = 0; i < gattClass.gattServices.size(); i++) {
            for (int j = 0; j < gattClass.gattServices.get(i).getCharacteristics().size(); j++) {
                BluetoothGattCharacteristic tempCharacteristic = gattClass.gattServices.get(i).getCharacteristics().get(j);
                if (RXList.contains(tempCharacteristic.getUuid())) {
                    mCharacteristic = tempCharacteristic;
                    // break leaves only the inner loop, so the search continues with later
                    // services, and a match found there replaces an earlier one.
                    break;
                }
            }
        }
        if (mCharacteristic == null) {
            MainActivity.LogError("NSB_Log_Service", "sendTXCommandInternal: No matching characteristic found.");
            // Without a target, the command is dropped and the queue moves on, so later commands
            // are not held back. Each such failure recurses through onWriteComplete and
            // processNext until a write starts or the queue is empty.
            onWriteComplete(gattClass);
            return;
        }
        mCharacteristic.setValue(hexStringToByteArray(command));
        // WRITE_TYPE_DEFAULT asks for a response, so onCharacteristicWrite fires and calls
        // onWriteComplete. That confirmation is what releases the next queued command.
        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean writeSucceed = gattClass.mbluetoothGatt.writeCharacteristic(mCharacteristic);
        MainActivity.LogInfo("NSB_Log_Service", "sendTXCommandInternal command = " + command + " write succeed " + writeSucceed);
        // A write that fails to start produces no callback, so the queue is advanced here instead.
        if(!writeSucceed) {
            onWriteComplete(gattClass);
        }
    }

    /**
     * Called from onCharacteristicWrite and from the failure paths above. It clears the busy flag,
     * then sends the next queued command, if any.
     */
    public synchronized void onWriteComplete(final mGattClass gattClass) {
        isWriting = false;
        processNext(gattClass);
    }

    private boolean setRxNotifyMagene(mGattClass gattClass) {
        MainActivity.LogInfo("NSB_Log_Service", "setRxNotifyMagene() "+gattClass.address);
        // Refreshes the slot's service list, then queues the descriptor of every characteristic
        // that matches CSC_MEASUREMENT_CHARACTERISTIC_UUID and whose notification could be
        // enabled.
        gattClass.gattServices = gattClass.mbluetoothGatt.getServices();

        for (int i = 0; i < gattClass.gattServices.size(); i++) {
            for (int j = 0; j < gattClass.gattServices.get(i).getCharacteristics().size(); j++) {
                UUID tempUuid = gattClass.gattServices.get(i).getCharacteristics().get(j).getUuid();
                if (CSC_MEASUREMENT_CHARACTERISTIC_UUID.equals(tempUuid)) {
                    MainActivity.LogInfo("NSB_Log_Service", "edited getServices " + gattClass.gattServices.get(i).getCharacteristics().get(j));
                    BluetoothGattCharacteristic currentCharacteristic = gattClass.gattServices.get(i).getCharacteristics().get(j);
                    boolean setCharacteristicSucceed = gattClass.mbluetoothGatt.setCharacteristicNotification(currentCharacteristic, true);
                    BluetoothGattDescriptor getClientDescriptor = currentCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    if (setCharacteristicSucceed && getClientDescriptor != null) {
                        MainActivity.LogInfo("NSB_Log_Service", "BluetoothGattDescriptor found!");
                        getClientDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gattClass.gattDescriptors.addLast(getClientDescriptor);

                    }
                }
            }
        }

        // Exactly one queued descriptor is required. Its write starts here, and
        // descriptorWriteCheckThreadMagene completes the connection when the write is confirmed.
        if (gattClass.gattDescriptors.size() == 1) {
            //Write the first descriptor
            BluetoothGattDescriptor bgd = gattClass.gattDescriptors.pollFirst();
            gattClass.mbluetoothGatt.writeDescriptor(bgd);
            return true;
        }

        return false;
    }

    /**
     * Refreshes the service list, then writes the string value A to every characteristic whose
     * UUID text matches the literal, case-insensitively, without waiting for a response.
     * setValue(String) stores the text as UTF-8 bytes.
     */
    private void sendTXMageneCommand(mGattClass gattClass) {
        gattClass.gattServices = gattClass.mbluetoothGatt.getServices();

        for (int i = 0; i < gattClass.gattServices.size(); i++) {
            for (int j = 0; j < gattClass.gattServices.get(i).getCharacteristics().size(); j++) {
                if (gattClass.gattServices.get(i).getCharacteristics().get(j).getUuid().toString().equalsIgnoreCase("0000ffe3-0000-1000-8000-00805f9b34fb")) {
                    gattClass.storedCharacteristic = gattClass.gattServices.get(i).getCharacteristics().get(j);
                    gattClass.storedCharacteristic.setValue("A");
                    gattClass.storedCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    boolean writeSucceed = gattClass.mbluetoothGatt.writeCharacteristic(gattClass.storedCharacteristic);
                    MainActivity.LogInfo("ContentValues", "MAGENE WRITE SUCCEED " + writeSucceed);
                }
            }
        }
    }

    /**
     * Finds the slot by handle identity, clears its address, services, descriptors and state,
     * closes the handle and sets it to null. Returns true on a match and false when no slot of
     * that type holds the handle, in which case callers close the gatt themselves.
     */
    private boolean resetGattFromList(BluetoothGatt gatt, bluetoothConstants.connectionType type) {
        int i;
        if (type == bluetoothConstants.connectionType.SENZEBAND) {
            // find the correct gatt
            for ( i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
                if (gatt == mBluetoothSenzeBandGatt.get(i).mbluetoothGatt) {
                    mBluetoothSenzeBandGatt.get(i).used = false;
                    mBluetoothSenzeBandGatt.get(i).address = "";
                    if (mBluetoothSenzeBandGatt.get(i).gattServices != null) mBluetoothSenzeBandGatt.get(i).gattServices.clear();
                    mBluetoothSenzeBandGatt.get(i).storedCharacteristic = null;
                    if (mBluetoothSenzeBandGatt.get(i).gattDescriptors != null) mBluetoothSenzeBandGatt.get(i).gattDescriptors.clear();
                    mBluetoothSenzeBandGatt.get(i).mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                    mBluetoothSenzeBandGatt.get(i).mbluetoothGatt.close();
                    mBluetoothSenzeBandGatt.get(i).mbluetoothGatt = null;
                    return true;
                }
            }
        }

        else if (type == bluetoothConstants.connectionType.MAGENE) {
            MainActivity.LogInfo("NSB_Log_Service", "Disconnect from Magene");
            for ( i = 0; i < mBluetoothMageneGatt.size(); i++) {
                if (gatt == mBluetoothMageneGatt.get(i).mbluetoothGatt) {
                    MainActivity.LogInfo("NSB_Log_Service", "Disconnect from mBOT inside");
                    mBluetoothMageneGatt.get(i).used = false;
                    mBluetoothMageneGatt.get(i).address = "";
                    mBluetoothMageneGatt.get(i).storedCharacteristic = null;
                    mBluetoothMageneGatt.get(i).mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                    if (mBluetoothMageneGatt.get(i).gattServices != null )mBluetoothMageneGatt.get(i).gattServices.clear();
                    if (mBluetoothMageneGatt.get(i).gattDescriptors != null) mBluetoothMageneGatt.get(i).gattDescriptors.clear();
                    if (mBluetoothMageneGatt.get(i).mbluetoothGatt != null) {
                        mBluetoothMageneGatt.get(i).mbluetoothGatt.close();
                        mBluetoothMageneGatt.get(i).mbluetoothGatt = null;
                    }
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Searches only the vector for the given type and matches by object identity, so it returns
     * null once a slot's handle has been reset to null.
     */
    private mGattClass findGattFromList(BluetoothGatt gatt, bluetoothConstants.connectionType type) {
        int i;
        if (type == bluetoothConstants.connectionType.SENZEBAND) {
            for ( i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
                if (gatt == mBluetoothSenzeBandGatt.get(i).mbluetoothGatt) {
                    return mBluetoothSenzeBandGatt.get(i);
                }
            }
        }

        else if (type == bluetoothConstants.connectionType.MAGENE) {
            for ( i = 0; i < mBluetoothMageneGatt.size(); i++) {
                if (gatt == mBluetoothMageneGatt.get(i).mbluetoothGatt) {
                    return mBluetoothMageneGatt.get(i);
                }
            }
        }
        MainActivity.LogInfo("NSB_Log_Service", " There is no relavant gatt inside the array ");
        return null;
    }

    //This function is used to find a used gatt from the whole list of avaliable gatt. 
    private mGattClass findGattFromList(BluetoothGatt gatt) {
        for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
            if (gatt == mBluetoothSenzeBandGatt.get(i).mbluetoothGatt ) { //means that this is the same
                return mBluetoothSenzeBandGatt.get(i);
            }
        }
        for (int j = 0; j < mBluetoothMageneGatt.size(); j++) {
            if (gatt == mBluetoothMageneGatt.get(j).mbluetoothGatt) { //means that this is the same
                return mBluetoothMageneGatt.get(j);
            }
        }
        MainActivity.LogInfo("NSB_Log_Service", " There is no relavant gatt inside the array ");
        return null;
    }

    /**
     * Matches addresses case-insensitively, SENZEBAND slots first. A reset slot holds an empty
     * address, so it never matches a real address.
     */
    private mGattClass findGattFromList(String address) {
        for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
            if (address.equalsIgnoreCase(mBluetoothSenzeBandGatt.get(i).address)) {
                MainActivity.LogInfo("NSB_Log_Service", "address is " + mBluetoothSenzeBandGatt.get(i).address);
                return mBluetoothSenzeBandGatt.get(i);
            }
        }
        for (int j = 0; j < mBluetoothMageneGatt.size(); j++) {
            if (address.equalsIgnoreCase(mBluetoothMageneGatt.get(j).address)) {
                MainActivity.LogInfo("NSB_Log_Service", "address is " + mBluetoothMageneGatt.get(j).address);
                return mBluetoothMageneGatt.get(j);
            }
        }
        MainActivity.LogInfo("NSB_Log_Service", "Could not find gatt inside the array "+address);
        return null;
    }

    /**
     * The returned index is a position within whichever vector matched, so the caller cannot tell
     * from it which list the device is in; 0 can mean either list's first slot.
     */
    public int getGattIndexFromList(String address) {
        for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
            if (address.equalsIgnoreCase(mBluetoothSenzeBandGatt.get(i).address)) {
                return i;
            }
        }

        for (int j = 0; j < mBluetoothMageneGatt.size(); j++) {
            if (address.equalsIgnoreCase(mBluetoothMageneGatt.get(j).address)) {
                return j;
            }
        }
        MainActivity.LogInfo("NSB_Log_Service", " There is no relavant gatt index inside the array "+address);
        return -1;
    }

    /**
     * Same search as findGattFromList(BluetoothGatt), but it returns the position, or -1 after
     * logging the address.
     */
    private int getGattIndexFromList(BluetoothGatt gatt) {
        for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
            if (gatt == mBluetoothSenzeBandGatt.get(i).mbluetoothGatt ) { //means that this is the same
                return i;
            }
        }
        for (int j = 0; j < mBluetoothMageneGatt.size(); j++) { 
            if (gatt == mBluetoothMageneGatt.get(j).mbluetoothGatt) {
                return j;
            }
        }
        MainActivity.LogInfo("NSB_Log_Service", " There is no relavant gatt index inside the array " + gatt.getDevice().getAddress());
        return -1;
    }

    /**
     * Returns the first slot whose used flag is false. When all are taken it returns the last
     * index instead of -1, so the caller reuses that slot. For example, one used slot gives 1 - 1
     * = 0; an empty vector gives -1.
     */
    private int getFirstEmptyGatt(bluetoothConstants.connectionType type) {
        if (type == bluetoothConstants.connectionType.SENZEBAND) {
            for(int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
                if (mBluetoothSenzeBandGatt.get(i).used == false) {
                    return i;
                }
            }
            return mBluetoothSenzeBandGatt.size() - 1;
        }
        else if (type == bluetoothConstants.connectionType.MAGENE) {
            for(int i = 0; i < mBluetoothMageneGatt.size(); i++) {
                if (mBluetoothMageneGatt.get(i).used == false) {
                    return i;
                }
            }
            return mBluetoothMageneGatt.size() - 1;
        }
        return -1;
    }

    //Iterate through mBluetoothSenzeBandGatt to see if this address has already been used
    private boolean checkAddressExists(String address) {
        for(int i = 0; i< mBluetoothSenzeBandGatt.size(); i++) {
            if (address == mBluetoothSenzeBandGatt.get(i).address) {
                return true;
            }
        }
        return false;
    }

    //Iterate through the currentlyConnecting Vector to see if the address is currently connecting
    private boolean checkCurrentlyConnecting(String address){
        // Case-insensitive check, unlike the Vector.contains test at the start of connectBT.
        for (int i = 0; i < currentlyConnecting.size(); i++) {
            if (address.equalsIgnoreCase(currentlyConnecting.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads two hex digits per byte, high digit first. For example, "0A1F" becomes the bytes 0x0A
     * and 0x1F. An odd-length string makes the last charAt(i + 1) throw
     * StringIndexOutOfBoundsException.
     */
    private byte[] hexStringToByteArray(String hex) {
        int length = hex.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Writes two upper-case digits per byte. %02X prints a negative byte as its unsigned value, so
     * (byte) -1 becomes FF, which keeps the output comparable with the upper-case constants.
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            builder.append(String.format("%02X", bytes[i]));
        }
        return builder.toString();
    }

    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, every SENZEBAND slot is emptied and its handle closed,
        // then the service stops itself. MAGENE slots and the static address lists keep their
        // entries.
        for(int i = 0; i< mBluetoothSenzeBandGatt.size(); i++) {
            mBluetoothSenzeBandGatt.get(i).used = false;
            mBluetoothSenzeBandGatt.get(i).address = "";
            if (mBluetoothSenzeBandGatt.get(i).gattServices != null) mBluetoothSenzeBandGatt.get(i).gattServices.clear();
            mBluetoothSenzeBandGatt.get(i).storedCharacteristic = null;
            if (mBluetoothSenzeBandGatt.get(i).gattDescriptors != null) mBluetoothSenzeBandGatt.get(i).gattDescriptors.clear();
            mBluetoothSenzeBandGatt.get(i).mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            if (mBluetoothSenzeBandGatt.get(i).mbluetoothGatt != null) {
                mBluetoothSenzeBandGatt.get(i).mbluetoothGatt.close();
            }
            mBluetoothSenzeBandGatt.get(i).mbluetoothGatt = null;
        }
        super.onTaskRemoved(rootIntent);
        this.stopSelf();
    }
}
