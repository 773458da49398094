/*
 * Binds the library's BleService and, once it is bound, runs back-to-back device scans, reporting
 * progress as broadcasts under /sbbs/ sub-paths. startServiceAndScan binds the service.
 * mConnection's onServiceConnected then hands the device interface to the caller's callback,
 * watches Bluetooth state and starts the first search. Each scan starts the next one from
 * onScanFinished until stopScanForBLEDevices or stopService sets endSearching. Advertisements
 * whose name matches are keyed by a serial number read from the raw advertising data, and the
 * first device seen per serial is kept in validDevices for getDevice. One shared instance holds
 * all of this state.
 */
package com.belmelio.app.sbapp.ble;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.valsato.lib.ble.BleDeviceInterface;
import com.valsato.lib.ble.BleService;
import com.valsato.lib.ble.BleServiceBinder;
import com.valsato.lib.ble.callbacks.BleBluetoothCallback;
import com.valsato.lib.ble.callbacks.BleDevicesScanCallback;
import com.valsato.lib.ble.exceptions.GattScanException;
import com.valsato.lib.ble.objects.AdvertisingData;
import com.belmelio.app.sbapp.utility.MVapUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class BLEScanner {

    private static final String TAG = "BLEScanner";
    private static BLEScanner bleScanner;


    /**
     * Set by a stop request; onScanFinished checks it before starting another scan.
     */
    private boolean endSearching = false;
    /**
     * Limits the "nothing found" broadcast to one per started search.
     */
    private boolean didSendNotFound = false;
    /**
     * True between onScanStarted and onScanFinished; onStateTurnedOn checks it so it does not
     * start a second search.
     */
    private boolean isScanning = false;

    /**
     * valid devices found so far; cleared when a new scan is started
     */
    private final List<MVapBluetoothDevice> validDevices = new ArrayList<>();
    /**
     * Serial numbers seen during the current scan only; cleared at each scan start.
     */
    private final CopyOnWriteArraySet<String> validDevicesPerScan = new CopyOnWriteArraySet<>();
    /**
     * Name filter for found devices; null accepts any named device.
     */
    private String deviceName;
    private boolean isServiceConnected;

    private Context context;
    private ServiceConnectedCallback callback;

    private BLEScanner() {

    }

    /**
     * Creates the instance on first use; every call then replaces the stored context with the
     * application context.
     */
    public static BLEScanner getInstance(Context c) {
        if (bleScanner == null) {
            bleScanner = new BLEScanner();
        }
        bleScanner.setApplicationContext(c.getApplicationContext());
        return bleScanner;
    }

    private void setApplicationContext(Context c) {
        context = c;
    }

    private void broadcast(String sub) {
        broadcast(sub, null);
    }

    private void broadcast(String sub, String extra) {
        MVapUtility.broadcast(context, sub, extra, null);
    }

    /**
     * The device name is stored on every call, but binding happens only while not connected, so a
     * call on a bound service starts no new scan. The callback is stored only when binding.
     */
    public void startServiceAndScan(ServiceConnectedCallback b, String deviceName) {
        Log.d(TAG, "Start service");
        this.deviceName = deviceName;

        if (!isServiceConnected) {
            callback = b;

            Intent gattServiceIntent = new Intent(context, BleService.class);
            boolean res = context.getApplicationContext().bindService(gattServiceIntent, mConnection, Context.BIND_AUTO_CREATE);

            Log.d(TAG, "Bind service result: " + res);
        }
    }

    /**
     * The flag is reset here because Android does not call onServiceDisconnected for a normal
     * unbind. Exceptions from unbinding are ignored.
     */
    public void stopService(BleDeviceInterface bdi) {
        stopScanForBLEDevices(bdi);

        if (isServiceConnected) {
            try {
                context.getApplicationContext().unbindService(mConnection);
            } catch (Exception e) {
            }
        }

        isServiceConnected = false;
    }

    /**
     * Cancels the running scan; endSearching stops the restart that would follow when it finishes.
     */
    public void stopScanForBLEDevices(BleDeviceInterface bdi) {
        endSearching = true;

        if (bdi != null) {
            bdi.cancelBleDevicesScan();
        }
    }

    /**
     * Resets the per-search state so the not-found notice can be sent again and earlier devices
     * count as new.
     */
    public void startScanForBLEDevices(BleDeviceInterface bdi, String deviceName) {
        endSearching = false;
        didSendNotFound = false;
        validDevices.clear();

        scanForBleDevices(bdi, deviceName);
    }

    /**
     * Scans for devices and starts the next scan after each finished one until searching is stopped.
     */
    private void scanForBleDevices(final BleDeviceInterface bdi, final String deviceName) {
        // With Bluetooth off, no scan starts and /sbbs/btoff is broadcast. onStateTurnedOn
        // restarts the search later.
        if (MVapUtility.isBluetoothTurnedOn(context)) {

            if (bdi == null) {
                return;
            }

            bdi.scanForBleDevicesWithTimeout(new BleDevicesScanCallback() {

                @Override
                public void onScanStarted() {
                    isScanning = true;
                    validDevicesPerScan.clear();

                    broadcast("/sbbs/scanstart");
                }

                @Override
                public void onScanFinished() {
                    // Example: the first empty scan broadcasts scanfin false; later empty scans
                    // send nothing; once a device is kept, every finished scan broadcasts scanfin
                    // true until searching ends.
                    isScanning = false;

                    if (!didSendNotFound && validDevices.size() == 0) {
                        Intent i = MVapUtility.prepareBroadcast("/sbbs/scanfin", null, null);
                        i.putExtra("sub.extra.bool", false);
                        MVapUtility.broadcast(context, i);

                        didSendNotFound = true;
                    } else if (validDevices.size() > 0 && !endSearching) {
                        // devices found
                        Intent i = MVapUtility.prepareBroadcast("/sbbs/scanfin", null, null);
                        i.putExtra("sub.extra.bool", true);
                        MVapUtility.broadcast(context, i);
                    }

                    // Starts the next scan from inside this callback. A failed scan only
                    // broadcasts /sbbs/scanfail and does not start another.
                    if (!endSearching) {
                        scanForBleDevices(bdi, deviceName);
                    }
                }

                @Override
                public void onScanFailed(GattScanException bleScanException) {
                    Log.w(TAG, "Device scanning failed: " + bleScanException.getMessage());
                    broadcast("/sbbs/scanfail", "Device scanning failed: " + bleScanException.getMessage());
                }

                @Override
                public void onBleDeviceFound(BluetoothDevice bluetoothDevice, AdvertisingData advertisingData) {
                    boolean oldCrafty = false;

                    // An advertisement without a flags structure marks the device through the
                    // oldCrafty flag.
                    if (advertisingData.getAdvertisingStructureOfDataType(AdvertisingData.DATA_TYPE_FLAGS) == null) {
                        Log.d(TAG, "device without DATA_TYPE_FLAGS found.");
                        // advertising without flags: treat as an old Crafty
                        oldCrafty = true;
                    }

                    // Advertisements without a device name are ignored even when no name filter is
                    // set.
                    if (bluetoothDevice.getName() != null && (deviceName == null || deviceName.equals(bluetoothDevice.getName()))) {
                        MVapBluetoothDevice newDevice;

                        final int SN_DATA_OFFSET = 7;
                        String serialNumber = MVapUtility.getReadableSerialNumber(advertisingData.getRawAdvertisingMessage(), SN_DATA_OFFSET);
                        Log.d(TAG, serialNumber);

                        // Only the first sighting of a serial since the search started is kept.
                        // Repeats are still broadcast, with false.
                        boolean valid = !doesDevicesContainSerialNumber(serialNumber);

                        if (valid) {
                            newDevice = new MVapBluetoothDevice(bluetoothDevice, serialNumber, oldCrafty);

                            // valid gefunden so zur list hinzu
                            validDevices.add(newDevice);
                            validDevicesPerScan.add(serialNumber);
                        } else {
                            validDevicesPerScan.add(serialNumber);
                        }

                        Intent i = MVapUtility.prepareBroadcast("/sbbs/devfound", serialNumber, null);
                        i.putExtra("sub.extra.bool", valid);
                        MVapUtility.broadcast(context, i);
                    }
                }
            }, 3000L);
        } else {

            broadcast("/sbbs/btoff");
        }
    }

    /**
     * Linear search of validDevices by serial number.
     */
    public boolean doesDevicesContainSerialNumber(String serialNumber) {
        for (MVapBluetoothDevice device : validDevices) {
            if (device.getSerialNumber().equals(serialNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no kept device has this serial.
     */
    public MVapBluetoothDevice getDevice(String serialNumber) {
        return getDevice(serialNumber, validDevices);
    }

    private MVapBluetoothDevice getDevice(String serialNumber, List<MVapBluetoothDevice> list) {
        for (MVapBluetoothDevice device : list) {
            if (device.getSerialNumber().equals(serialNumber)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Code to manage Service lifecycle.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "Service disconnected");
            isServiceConnected = false;
            broadcast("/sbbs/sdiscon");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "Service connected");
            // The binder itself is the device interface used for scanning.
            final BleDeviceInterface bdi = ((BleServiceBinder) iBinder);
            isServiceConnected = true;

            if (callback != null) {
                callback.onServiceConnected(bdi);
                // Cleared so the caller is notified once per bind request.
                callback = null;
            }

            bdi.registerForBluetoothCallback(new BleBluetoothCallback() {
                @Override
                public void onStateTurningOn() {
                    Log.i(TAG, "Bluetooth - onStateTurningOn()");
                }

                @Override
                public void onStateTurningOff() {
                    Log.i(TAG, "Bluetooth - onStateTurningOff()");
                }

                @Override
                public void onStateTurnedOn() {
                    Log.i(TAG, "Bluetooth - onStateTurnedOn()");
                    if (!isScanning) {
                        startScanForBLEDevices(bdi, deviceName);
                    }
                }

                @Override
                public void onStateTurnedOff() {
                    Log.i(TAG, "Bluetooth - onStateTurnedOff()");
                    broadcast("/sbbs/btoff");
                }
            });

            // The first search uses the name stored by the last startServiceAndScan call.
            startScanForBLEDevices(bdi, deviceName);
        }
    };

    /**
     * Receives the service's device interface once binding completes.
     */
    public interface ServiceConnectedCallback {
        void onServiceConnected(BleDeviceInterface bleDeviceInterface);
    }
}
