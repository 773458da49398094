package com.belmelio.app.sbapp.volcano;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valsato.lib.ble.BleDeviceInterface;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicChangeCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicReadCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicWriteCallback;
import com.valsato.lib.ble.callbacks.BleGattConnectionCallback;
import com.valsato.lib.ble.objects.BleError;
import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ble.BLEScanner;
import com.belmelio.app.sbapp.ble.MVapBluetoothDevice;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.BLEFSMUtility;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.settings.SettingsTabFragment;

import java.util.UUID;

public class BLEConnectorVolcano implements BLEScanner.ServiceConnectedCallback {


    private static final String TAG = "BLEConnectorVolcano";
    /**
     * 600000 ms = 10 minutes.
     */
    public static final int TIME_TILL_DISCONNECT_MS = 600000;
    private static BLEConnectorVolcano bleConnector;
    /**
     * This is static, so it is shared across the single instance. Only onStateConnected sets it,
     * and only disconnectAndNotify clears it.
     */
    private static boolean isConnectedWithGatt;
    /**
     * This is a mask tested against byte 1 of register 2, not a bit index. Mask 0x02 in byte 1 is
     * the same bit as register position 9 (BIT_FAHRENHEIT), which writeTemperatureUnit writes.
     */
    private final static byte MASK_FAHRENHEIT = 2;
    private static final byte BIT_FAHRENHEIT = 9;
    /**
     * Mask 0x04 tested against byte 1 of register 3. It is the same bit as register position 10,
     * which writeVibrationStatus writes.
     */
    private final static byte MASK_VIBRATION_OFF = 4;

    private BleDeviceInterface bleDeviceInterface;
    private int lastChangedBoosterTemperature;
    private int lastChangedTargetTemperature;
    /**
     * Integer is used so that null can mean "no value seen yet". Any first value then counts as a
     * change.
     */
    private Integer lastChangedProjectStatusRegister;
    private Integer lastChangedProjectStatusRegister2;
    private Integer lastChangedProjectStatusRegister3;
    private Integer lastChangedProjectStatusRegister4;
    private BLEScanner bleScanner;
    private MVapBluetoothDevice bluetoothDevice = null;
    private Context appContext;
    /**
     * Handler() binds to the Looper of the thread that first calls getInstance, so that thread
     * must have a Looper. disconnectRun runs on it.
     */
    private Handler disconnectDelayer = new Handler();
    private boolean isTargetingBootMode = false;

    private BLEConnectorVolcano(Context context) {
        this.bleScanner = BLEScanner.getInstance(context);
    }

    private Runnable disconnectRun = new Runnable() {
        @Override
        public void run() {

            disconnectQueued = false;
            // The timer itself does not disconnect. It only broadcasts "/sbbs/conclose" for
            // listeners to act on.
            MVapUtility.broadcastValue(appContext, "/sbbs/conclose", true, null);
        }
    };

    private boolean disconnectQueued = false;

    public boolean getIsTargetingBootMode(){
        return isTargetingBootMode;
    }

    /**
     * Either initialises a new single instance of [BLEConnectorVolcano] or returns the existing instance, updating its app context.
     *
     * @param c - the context.
     * @return the connector
     */
    public static BLEConnectorVolcano getInstance(Context c) {

        // One instance is kept for the whole process. Every call replaces the context that is used
        // for broadcasts.
        if (bleConnector == null) {

            bleConnector = new BLEConnectorVolcano(c);
        }

        bleConnector.setContext(c);

        return bleConnector;
    }

    /**
     * Set the app context for sending intents etc.
     *
     * @param c - the context.
     */
    public void setContext(Context c) {

        this.appContext = c;
    }

    /**
     * Starts the BleScanner and sets the serial number of the device to scan.
     *
     * @param serialNumber - account serial number.
     */
    public void startService(String serialNumber) {

        // A pending delayed disconnect is cancelled first, so an earlier timer cannot close a
        // freshly started service.
        removeDelayedDisconnect();
        bleScanner.startServiceAndScan(this, serialNumber);
    }

    /**
     * Stops the BleScanner and disconnects if existing.
     *
     * @param reconnect - bool to indicate if a reconnect is wanted or not.
     */
    public void stopService(boolean reconnect) {
        // The timer is cancelled before disconnecting, so it cannot fire after the service has
        // stopped.
        removeDelayedDisconnect();
        disconnectBLE(reconnect);
        bleScanner.stopService(bleDeviceInterface);
    }

    /**
     * Initiate disconnect after 10mins.
     */
    public void disconnectFromBLEDeviceAndService() {

        disconnectFromBLEDeviceAndService(TIME_TILL_DISCONNECT_MS);
    }

    /**
     * Initiate delayed disconnect.
     *
     * @param delay - time in ms when to disconnect.
     */
    private void disconnectFromBLEDeviceAndService(int delay) {
        // The runnable is posted without removing an earlier one first, so two calls queue two
        // runs. removeDelayedDisconnect cancels all of them at once.
        disconnectDelayer.postDelayed(disconnectRun, delay);
        disconnectQueued = true;
    }

    /**
     * Removes a previously set delayed disconnect.
     */
    private void removeDelayedDisconnect() {

        disconnectQueued = false;
        disconnectDelayer.removeCallbacks(disconnectRun);
    }

    /**
     * Will force the current delayed disconnect to reset like on user interaction.
     */
    public void resetDelayedDisconnect() {

        removeDelayedDisconnect();
        disconnectFromBLEDeviceAndService(TIME_TILL_DISCONNECT_MS);
    }

    /**
     * Only resets the disconnect if one was queued.
     */
    public void resetDelayedDisconnectIfQueued() {

        // This only extends an existing countdown and never starts a new one.
        if (disconnectQueued)
            resetDelayedDisconnect();
    }

    /**
     * Disconnects the BLE connection.
     *
     * @param reconnect - indicates if reconnect is desired.
     * @return true if BLE Device was disconnected, else false.
     */
    public boolean disconnectBLE(final boolean reconnect) {

        Log.d(TAG, "DisconnectBLE called, Reconnect? = " + reconnect);

        // With Bluetooth off, nothing is reset: the device reference, the connection flag and the
        // caches all keep their values.
        if (!MVapUtility.isBluetoothTurnedOn(this.appContext)) {

            return false;
        }

        this.stopScanForBLEDevices();
        this.reInitLastChangedValues();

        if (this.bluetoothDevice != null) {

            if (isConnectedWithGatt && this.bleDeviceInterface != null) {

                // When a GATT link exists, the method returns the library's result. Local state is
                // then reset only when onStateDisconnected (or, for a link already lost,
                // onStateDisconnectionFailed) arrives, so it stays "connected" while the
                // disconnect is pending.
                return this.bleDeviceInterface.disconnectFromGattServer(this.bluetoothDevice.getDevice(), new BleGattConnectionCallback() {
                    @Override
                    public void onStateDisconnectionFailed(BleError bleError) {
                        Log.d(TAG, "DisconnectBLE: " + "onStateDisconnectionFailed: " + bleError.getMessage());
                        // The link is already gone (lost): reset and notify as on a completed disconnect.
                        disconnectAndNotify(reconnect);
                    }

                    @Override
                    public void onStateDisconnecting() {
                        Log.d(TAG, "DisconnectBLE: " + "onStateDisconnecting");
                    }

                    @Override
                    public void onStateDisconnected() {
                        Log.d(TAG, "DisconnectBLE: " + "onStateDisconnected");
                        disconnectAndNotify(reconnect);
                    }

                    @Override
                    public void onStateConnectionFailed(BleError bleError) {
                        Log.d(TAG, "DisconnectBLE: " + "onStateConnectionFailed: " + bleError.getMessage());
                    }

                    @Override
                    public void onStateConnecting() {
                        Log.d(TAG, "DisconnectBLE: " + "onStateConnecting");
                    }

                    @Override
                    public void onStateConnected() {
                        Log.d(TAG, "DisconnectBLE: " + "onStateConnected");
                    }

                    @Override
                    public void onGattServicesDiscoveryFailed(BleError bleError) {
                        Log.d(TAG, "DisconnectBLE: " + "onGattServicesDiscoveryFailed: " + bleError.getMessage());
                    }

                    @Override
                    public void onGattServicesDiscovered(BluetoothGatt bluetoothGatt) {
                        Log.d(TAG, "DisconnectBLE: " + "onGattServicesDiscovered");
                    }

                    @Override
                    public void onUnexpectedStateChange(BleError bleError) {
                        Log.d(TAG, "DisconnectBLE: " + "onUnexpectedStateChange: " + bleError.getMessage());
                    }
                });
            }

            // Reached only when there is a device but no GATT link or no interface. State is reset
            // at once and false is returned.
            disconnectAndNotify(reconnect);

        } else {

            disconnectAndNotify(reconnect);
        }

        return false;
    }

    /**
     * Sends broadcast that a DISCONNECT happened and {@code reconnect} indicates if the process should allow a reconnect at a later point.
     */
    private void disconnectAndNotify(boolean reconnect) {
        Intent disconnect = MVapUtility.createSendIntent("/sbbs/conn", Konstanten.Source.VAP_DEVICE);
        disconnect.putExtra("value", false);
        // reconnect is passed to listeners as "sub.extra.bool". This class does not reconnect on
        // its own.
        disconnect.putExtra("sub.extra.bool", reconnect);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(disconnect);

        // The device reference and the connection flag are cleared after the broadcast, so
        // listeners still see the old state while the broadcast is being sent.
        this.bluetoothDevice = null;
        isConnectedWithGatt = false;
    }

    /**
     * Broadcasts connection lost.
     */
    private void sendConnectionLost() {
        Intent connLost = MVapUtility.createSendIntent("/sbbs/connectlost", Konstanten.Source.VAP_DEVICE);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(connLost);

        // Drops the device reference and resets the local connection state.
        this.disconnectBLE(false);
    }

    /**
     * Returns {@code true} if device is connected to gatt, else {@code false}
     *
     * @return isConnectedWithGatt
     */
    public boolean isConnected() {
        return isConnectedWithGatt;
    }

    public boolean isConnectedAndInitialized() {

        // Unlike isConnected, this also requires the service interface and the device reference.
        return this.bleDeviceInterface != null && isConnectedWithGatt && this.bluetoothDevice != null;
    }

    /**
     * Stops the BLE scan for devices.
     */
    public void stopScanForBLEDevices() {
        bleScanner.stopScanForBLEDevices(bleDeviceInterface);
    }

    public void startScanForBLEDevices(String serialNumber) {

        bleScanner.startScanForBLEDevices(bleDeviceInterface, serialNumber);
    }


    public boolean doesDevicesContainSerialNumber(String serialNumber) {

        return bleScanner.doesDevicesContainSerialNumber(serialNumber);
    }

    /**
     * -1 and null are sentinels for "nothing seen yet", which makes the next notification count as
     * a change.
     */
    private void reInitLastChangedValues() {
        this.lastChangedTargetTemperature = -1;
        this.lastChangedBoosterTemperature = -1;
        this.lastChangedProjectStatusRegister = null;
        this.lastChangedProjectStatusRegister2 = null;
        this.lastChangedProjectStatusRegister3 = null;
        this.lastChangedProjectStatusRegister4 = null;
    }

    /**
     * Set a device after scanning, based on device name.
     */
    public void setBluetoothDevice(String deviceName) {

        // This replaces any current device with whatever the scanner returns for the name.
        this.bluetoothDevice = this.bleScanner.getDevice(deviceName);
    }

    /**
     * Connects a bluetoothdevice to Gatt, gets all necessary data and then starts broadcasting events if value changes.
     */
    public boolean connectToGattAndGetData() {

        return connectToGattAndGetData(this.bluetoothDevice);
    }

    private boolean connectToGattAndGetData(final MVapBluetoothDevice bleDevice) {
        // A new connection attempt always leaves boot-mode targeting.
        this.isTargetingBootMode = false;

        Log.d(TAG, "connectToGattAndGetData " + bleDevice);

        if (bleDevice != null) {

            stopScanForBLEDevices();
            this.bluetoothDevice = bleDevice;

            // The device is stored even if the service is not yet bound, in which case false is
            // returned. bleDeviceInterface is set only in onServiceConnected.
            if (bleDeviceInterface != null)
                return bleDeviceInterface.connectToGattServer(bleDevice.getDevice(), gattConnectionCallback);

        }

        return false;
    }


    /**
     * Handles broadcasts based on their project status register.
     *
     * @param buffer   - the buffer
     * @param registerNr - the register nr.
     */
    private void broadcastProjectStatusRegister(byte[] buffer, int registerNr) {

        // Every register case reads buffer[1], so anything shorter than two bytes is dropped
        // without broadcasting.
        if (buffer == null || buffer.length <= 1) {
            return;
        }

        switch (registerNr) {

            case 1:

                boolean isHeating = isSet(2, buffer[0]);
                MVapUtility.broadcastValue(appContext, "/sub-vap/heat", isHeating, Konstanten.Source.VAP_DEVICE);

                boolean isBoostMode = isSet(64, buffer[0]);
                MVapUtility.broadcastValue(appContext, "/sub-vap/boost-mode", isBoostMode, Konstanten.Source.VAP_DEVICE);

                boolean isAir = isSet(16, buffer[1]);
                MVapUtility.broadcastValue(appContext, "/sub-vap/air", isAir, Konstanten.Source.VAP_DEVICE);
                break;

            case 2:

                boolean isFahrenheit = isSet(MASK_FAHRENHEIT, buffer[1]);
                MVapUtility.broadcastValue(appContext, "/sub-vap/t/unit-c", !isFahrenheit, Konstanten.Source.VAP_DEVICE);

                boolean isDisplayCool = isSet(0x10, buffer[1]);
                MVapUtility.broadcastValue(appContext, "/sub-vap/display-cool", !isDisplayCool, Konstanten.Source.VAP_DEVICE);

                break;

            case 3:

                // Broadcast the current vibration on setting
                boolean isVibrationOn = !isSet(MASK_VIBRATION_OFF, buffer[1]);
                MVapUtility.broadcastValue(appContext, "/sub-vap/setting/vibration", isVibrationOn, Konstanten.Source.VAP_DEVICE);

                // The signal bit to read depends on whether vibration is on
                boolean isSignalOn;
                if(isVibrationOn) {
                    isSignalOn = isSet(0x08, buffer[1]);
                } else {
                    isSignalOn = isSet(0x10, buffer[1]);
                }

                MVapUtility.broadcastValue(appContext, "/sbbs/signal", isSignalOn, Konstanten.Source.VAP_DEVICE);

                break;

            case 4:

                // Any of the low four bits of byte 1 triggers a full re-read of temperature,
                // settings and device data, and also broadcasts "/sbbs/reset".
                if (isSet(0x01, buffer[1]) || isSet(0x02, buffer[1]) || isSet(0x04, buffer[1]) || isSet(8, buffer[1])) {
                    onReset(true);
                }

                break;
        }
    }

    /**
     * A little helper method for broadcast with msg, value, and source params.
     *
     * @param msg    - the message / path
     * @param value  - a float type value
     * @param source - a Konstanten.Source type e.g. VAP_DEVICE or VAP_APP.
     */
    private void broadcastValue(String msg, float value, Konstanten.Source source) {

        Intent intent = MVapUtility.createSendIntent(msg, source);
        intent.putExtra("value", value);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * A little helper method for broadcast with msg, value, and VAP_DEVICE source param.
     *
     * @param msg   - the message / path
     * @param value - the value
     */
    private void broadcastIntValue(String msg, int value) {
        Intent i = MVapUtility.createSendIntent(msg, Konstanten.Source.VAP_DEVICE);
        i.putExtra("value", value);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);

    }


    /********************************************************************************************************************
     *Request data via BLE***
     ********************************************************************************************************************/


    /**
     * Initialize notifications for a bluetooth device characteristic.
     *
     * @param uuid - uuid of characteristic to notify.
     */
    public void startInternalNotification(UUID uuid) {

        if (isConnectedWithGatt && this.bluetoothDevice != null && this.bleDeviceInterface != null) {

            this.bleDeviceInterface.enableNotificationsForCharacteristicWithUUID(this.bluetoothDevice.getDevice(), uuid, characteristicChangeCallback);
        }
    }
    /**
     * Initialize notifications for a bluetooth device characteristic.
     *
     * @param uuid - uuid of characteristic to notify.
     */
    public void startNotification(UUID uuid, BleGattCharacteristicChangeCallback callback) {

        if (isConnectedWithGatt && this.bluetoothDevice != null && this.bleDeviceInterface != null) {

            this.bleDeviceInterface.enableNotificationsForCharacteristicWithUUID(this.bluetoothDevice.getDevice(), uuid, callback);
        }
        else{
            Log.d(TAG, "Could not start notifications for: " + uuid);
        }
    }

    /**
     * Requests a read of the given project status register.
     *
     * @param registerLfdNr - register number.
     * @return {@code true} if request was successfull, else {@code false}.
     */
    private boolean requestRegister(final int registerLfdNr) {
        final UUID uuid;
        switch (registerLfdNr) {
            case 1:
                uuid = BLECharacteristics.ProjectStatusRegisterUUID;
                break;

            case 2:
                uuid = BLECharacteristics.ProjectStatusRegister2UUID;
                break;

            case 3:
                uuid = BLECharacteristics.ProjectStatusRegister3UUID;
                break;

            case 4:
                uuid = BLECharacteristics.ProjectStatusRegister4UUID;
                break;


            default:
                throw new IllegalArgumentException("requesting register with invalid register number " + registerLfdNr);
        }

        return request(uuid, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                broadcastProjectStatusRegister(characteristic.getValue(), registerLfdNr);
            }

            @Override
            public void onCharacteristicReadFailed(BleError bleError) {
                warnReadFailed("project status register " + registerLfdNr, bleError);
            }
        });
    }

    /**
     * Request to read the current temperature
     *
     * @return {@code true} if request was successfull, else {@code false}.
     */
    public boolean requestCurrentTemperature() {
        return request(BLECharacteristics.CurrentTemperatureUUID, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                // Raw values are tenths of a degree, for example 1857 → 185.7.
                float temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0) / 10f;
                broadcast("/sub-vap/temperature/current", temperature);
            }

            @Override
            public void onCharacteristicReadFailed(BleError bleError) {
                warnReadFailed("current temperature", bleError);
            }
        });
    }

    /**
     * Base method to send out BLE request within the BluetoothDevice instance.
     *
     * @param uuid             - the UUID of the characteristic or BluetoothGattService.
     * @param readCallback - the callback
     * @return true if the read was issued, else false.
     */
    private boolean request(UUID uuid, BleGattCharacteristicReadCallback readCallback) {
        // true only means the read was handed to the library. The value arrives later in
        // readCallback.
        if (isConnectedWithGatt && this.bluetoothDevice != null && this.bleDeviceInterface != null) {
            this.bleDeviceInterface.readGattCharacteristicWithUUID(this.bluetoothDevice.getDevice(), uuid, readCallback);
            return true;
        }

        return false;
    }

    /**
     * In case BLE request failed, log a warning.
     **/
    private void warnReadFailed(String msg, BleError bleError) {
        Log.w(TAG, msg + " - onCharacteristicReadFailed"
                + (bleError != null ? ": " + bleError.getMessage() : ""));
    }

    /**
     * A little helper method for broadcast with VAP_DEVICE source param preset.
     *
     * @param msg   - the message / path
     * @param value - the value
     */
    private void broadcast(String msg, float value) {
        broadcastValue(msg, value, Konstanten.Source.VAP_DEVICE);
    }

    /**
     * Request to read the target temperature
     *
     * @return {@code true} if request was successfull, else {@code false}.
     */
    public boolean requestTargetTemperature() {
        return request(BLECharacteristics.TargetTemperatureUUID, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                if (characteristic == null) {
                   Log.e(TAG, "BluetoothGattCharacteristic null on reading target temperature");
                } else if (characteristic.getValue() == null || characteristic.getValue().length == 0 ) {
                    Log.e(TAG, "value null on reading target temperature");
                }

                float temperature = 0.0f;
                try {
                    // If parsing throws, the raw bytes are logged for diagnosis and nothing is
                    // broadcast or tracked.
                    temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0) / 10f;
                } catch( Exception e){
                    Log.e(TAG,"exception reading target temperature " + e.getLocalizedMessage());
                    byte[] bytes = characteristic.getValue();
                    if(bytes != null){
                        for(byte b : bytes){
                            Log.d(TAG, String.valueOf(b));
                        }
                    }
                    return;
                }
                broadcast("/sub-vap/temperature/target", temperature);

                // Analytics receives the rounded value, for example 185.7 → 186.
                AnalyticsTracker.getInstance().trackHwValueTargetTemperature(getSerialNumber(), appContext, Math.round(temperature), Konstanten.TYPE_VOLCANO_HY);
            }

            @Override
            public void onCharacteristicReadFailed(BleError bleError) {
                warnReadFailed("target temperature", bleError);
            }
        });
    }

    public boolean requestBoosterTemperature(){
        return request(BLECharacteristics.BoosterTemperatureUUID, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {

                if (characteristic == null) {
                    Log.e(TAG, "BluetoothGattCharacteristic null on reading booster temperature");
                } else if (characteristic.getValue() == null || characteristic.getValue().length == 0 ) {
                    Log.e(TAG, "value null on reading booster temperature");
                }

                boolean isValid = true;
                try {
                    // This call only probes for an exception so the raw bytes can be logged. The
                    // value is read again below, unless the probe failed.
                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0).intValue();

                } catch( Exception e){
                    Log.e(TAG,"exception reading booster temperature " + e.getLocalizedMessage());
                    isValid = false;
                }
                byte[] bytes = characteristic.getValue();
                if(bytes != null){
                    for(byte b : bytes){
                        Log.d(TAG, "Booster: " + String.valueOf(b));
                    }
                }
                if (!isValid) {
                    return;
                }
                float temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0) / 10f;

                broadcast("/sub-vap/temperature/booster", temperature);
            }

            @Override
            public void onCharacteristicReadFailed(BleError bleError) {
                warnReadFailed("booster temperature", bleError);
            }
        });

    }

    /**
     * Request to read the display brightness
     *
     * @return {@code true} if request was successfull, else {@code false}.
     */
    public boolean requestDisplayBrightness() {
        return request(BLECharacteristics.LEDBrightnessUUID, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                int brightness = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                broadcastIntValue("/sub-vap/setting/brightness", brightness);
                AnalyticsTracker.getInstance().trackHwValue(getSerialNumber(), appContext.getString(R.string.diagnosticLEDBrightness), brightness, Konstanten.TYPE_VOLCANO_HY);
            }

            @Override
            public void onCharacteristicReadFailed(BleError bleError) {
                warnReadFailed("display brightness", bleError);
            }
        });
    }

    /**
     * Request to read the automatic shut off time (turned off after {value} seconds)
     *
     * @return {@code true} if request was successfull, else {@code false}.
     */
    public boolean requestAutomaticShutoffTime() {
        return request(BLECharacteristics.AutoOffTimeSettingUUID, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                int autoOffTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                broadcastIntValue("/sub-vap/auto-off-sec", autoOffTime);
                AnalyticsTracker.getInstance().trackHwValue(getSerialNumber(), appContext.getString(R.string.diagnosticAutoOffTime), autoOffTime, Konstanten.TYPE_VOLCANO_HY);
            }

            @Override
            public void onCharacteristicReadFailed(BleError bleError) {
                warnReadFailed("auto shutoff time", bleError);
            }
        });
    }

    /**
     * Request to read the operation hours and minutes
     *
     * @return {@code true} if both requests were successfull, else {@code false}.
     */
    public boolean requestOperationTimeHeater() {
        // Both reads are issued even if the first one is refused. The method returns true only
        // when both were issued.
        boolean resultHours = request(BLECharacteristics.PowerOnTimeUUID, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                // UINT32 is read into a Java int, so values above Integer.MAX_VALUE come back as
                // negative numbers.
                int data = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                broadcastIntValue("/sbbs/heat/op-h", data);
                AnalyticsTracker.getInstance().trackHwValueHeatingHours(getSerialNumber(), appContext, data, Konstanten.TYPE_VOLCANO_HY);
            }

            @Override
            public void onCharacteristicReadFailed(BleError bleError) {
                warnReadFailed("power on hours", bleError);
            }
        });
        boolean resultMinutes = request(BLECharacteristics.PowerOnTimeMinutesUUID, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                int data = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                broadcastIntValue("/sbbs/heat/op-min", data);
            }

            @Override
            public void onCharacteristicReadFailed(BleError bleError) {
                warnReadFailed("power on minutes", bleError);
            }
        });
        return resultHours && resultMinutes;
    }

    /**
     * Request to read the Volcano serial number
     *
     * @return {@code true} if request was successfull, else {@code false}.
     */
    private boolean requestSerialNumber() {

        // No BLE read is made here. The serial number comes from the scanned device object.
        if (this.bluetoothDevice != null) {

            MVapUtility.broadcast(appContext, "/sbbs/serialno", this.bluetoothDevice.getSerialNumber(), Konstanten.Source.VAP_DEVICE);
            return true;
        }

        return false;
    }

    public String getSerialNumber(){
        if(this.bluetoothDevice != null) {
            return this.bluetoothDevice.getSerialNumber();
        }
        else{
            // An empty string stands in for "no device" in analytics calls.
            return "";
        }
    }


    private boolean requestBleFirmwareVersion() {
        return request(BLECharacteristics.BLEFirmwareUUID, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                String firmware = characteristic.getStringValue(0);
                MVapUtility.broadcast(appContext, "/sbbs/firmware-ble", firmware, Konstanten.Source.VAP_DEVICE);
                AnalyticsTracker.getInstance().trackHwValueVersion(getSerialNumber(), appContext.getString(R.string.diagnosticFirmwareVersionBle), firmware, Konstanten.TYPE_VOLCANO_HY);
            }
            @Override
            public void onCharacteristicReadFailed(BleError bleError) {
                warnReadFailed("ble firmware version", bleError);
            }
        });
    }

    private boolean requestBluetoothAddress() {
        // The address comes from the cached Android device, not from a characteristic.
        if (this.bluetoothDevice != null) {
            if(this.bluetoothDevice.getDevice() != null) {
                MVapUtility.broadcast(appContext, "/sbbs/ble-adr", this.bluetoothDevice.getDevice().getAddress(), Konstanten.Source.VAP_DEVICE);
                return true;
            }
        }
        return false;
    }

    /**
     * Request to read the volcano firmware version
     *
     * @return {@code true} if request was successfull, else {@code false}.
     */
    public boolean requestFirmwareVersion() {
        Log.d(TAG, "Requesting the firmware version");
        return request(BLECharacteristics.FirmwareUUID, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                String firmware = characteristic.getStringValue(0);
                MVapUtility.broadcast(appContext, "/sbbs/firmware", firmware, Konstanten.Source.VAP_DEVICE);
                AnalyticsTracker.getInstance().trackHwValueVersion(getSerialNumber(), appContext.getString(R.string.diagnosticFirmware), firmware, Konstanten.TYPE_VOLCANO_HY);

            }
            @Override
            public void onCharacteristicReadFailed(BleError bleError) {
                warnReadFailed("firmware version", bleError);
            }
        });
    }

    /**
     * Will call all relevant methods to refresh all data on all views.
     */
    public void requestDataForAllViews() {
        this.requestDataForDeviceView();
        this.requestDataForTemperatureView();
        this.requestDisplayBrightness();
        // Register 3 (vibration and signal) is read only as part of the full refresh.
        this.requestRegister(3);
    }

    /**
     * Will call all relevant methods to refresh data on temperature view
     */
    public void requestDataForTemperatureView() {
        this.requestCurrentTemperature();
        this.requestTargetTemperature();
        this.requestRegister(1);
        this.requestRegister(2);
        this.requestAutomaticShutoffTime();
    }

    /**
     * Will call all relevant methods to refresh data on settings view
     */
    public void requestDataForSettingsView() {
        this.requestDisplayBrightness();
        this.requestAutomaticShutoffTime();
        this.requestRegister(2);
    }

    /**
     * Will call all relevant methods to refresh data on device view
     */
    public void requestDataForDeviceView() {
        this.requestOperationTimeHeater();
        this.requestSerialNumber();
        this.requestFirmwareVersion();
        this.requestBleFirmwareVersion();
        this.requestBluetoothAddress();
    }
    /**
     * Read failures are ignored, because these values feed analytics only.
     */
    private void requestDataForAnalyticsOnly(){
        request(BLECharacteristics.PumpCyclesUUID, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                AnalyticsTracker.getInstance().trackHwValue(getSerialNumber(), appContext.getString(R.string.diagnosticPumpCycles), value, Konstanten.TYPE_VOLCANO_HY);
            }

            @Override
            public void onCharacteristicReadFailed(BleError bleError) {

            }
        });

        request(BLECharacteristics.PumpPowerOnHoursUUID, new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                AnalyticsTracker.getInstance().trackHwValue(getSerialNumber(), appContext.getString(R.string.diagnosticPumpPowerOnHours), value, Konstanten.TYPE_VOLCANO_HY);
            }

            @Override
            public void onCharacteristicReadFailed(BleError bleError) {

            }
        });

    }

    /********************************************************************************************************************
     * Write data via BLE***
     ********************************************************************************************************************/


    /**
     * Base method to send out BLE write value for characteristic
     *
     * @param uuid - the UUID of the characteristic or BluetoothGattService.
     * @param bits - the value
     * @return - true if succcess else false.
     */
    private boolean writeValueForUUID(UUID uuid, byte[] bits) {
        // Returns false without queuing anything unless a GATT link and a device exist. Otherwise
        // it returns the library's result.
        if (this.bleDeviceInterface == null || !isConnectedWithGatt || this.bluetoothDevice == null) {
            return false;
        }

        return this.bleDeviceInterface.writeValueOfGattCharacteristicWithUuid(this.bluetoothDevice.getDevice(), uuid, bits, new BleGattCharacteristicWriteCallback() {
            @Override
            public void onCharacteristicWriteSucceed(BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void onCharacteristicWriteFailed(BleError bleError) {
                Log.w(TAG, uuid.toString() + " - onCharacteristicWriteFailed: " + bleError.getMessage());
            }
        });
    }

    private boolean writeValueForUUIDWithCallback(UUID uuid, byte[] bits, BleGattCharacteristicWriteCallback writeCallback) {
        if (this.bleDeviceInterface == null || !isConnectedWithGatt || this.bluetoothDevice == null) {
            return false;
        }

        return this.bleDeviceInterface.writeValueOfGattCharacteristicWithUuid(this.bluetoothDevice.getDevice(), uuid, bits, writeCallback);
    }

    /**
     * Write a booster temperature to the volcano.
     *
     * @param booster - the booster temperature.
     * @param source  - the source of the change, e.g. Konstanten.Source.VAP_APP or Konstanten.Source.VAP_DEVICE
     * @return - returns true if write before was successfull else false.
     */
    public boolean writeBoosterT(short booster, Konstanten.Source source) {
        // The device stores tenths of a degree, so booster 15 becomes 150. The multiplication is
        // done in int and then cast to short, so results above 32767 wrap.
        byte[] bytes = MVapUtility.shortTo4Bytes((short) (booster*10));
        boolean result = writeValueForUUID(BLECharacteristics.BoosterTemperatureUUID, bytes);
        if (result) {
            // The broadcast value is in whole units, as given, and not in tenths.
            broadcastValue("/sub-vap/temperature/booster", booster, source);
        }
        return result;
    }

    /**
     * Write a boost status to the volcano.
     *
     * @param booleanValue - the boolean indicating if boost is on.
     * @param source       - the source of the change, e.g. Konstanten.Source.VAP_APP or Konstanten.Source.VAP_DEVICE
     * @return - returns true if write before was successfull else false.
     */
    public boolean writeBoosterMode(boolean booleanValue, Konstanten.Source source) {
        boolean result;
        byte[] bits = new byte[]{0x01};

        if (booleanValue)
            result = writeValueForUUID(BLECharacteristics.BoostOnUUID, bits);
        else
            result = writeValueForUUID(BLECharacteristics.BoostOffUUID, bits);

        if (result) {
            MVapUtility.broadcastValue(appContext, "/sub-vap/boost-mode", booleanValue, source);
        }
        return result;
    }


    /**
     * Write a temperature unit status to the volcano.
     *
     * @param booleanValue - the boolean indicating if temperature unit should be Celsius.
     * @param source       - the source of the change, e.g. Konstanten.Source.VAP_APP or Konstanten.Source.VAP_DEVICE
     * @return - returns true if write before was successfull else false.
     */
    public boolean writeTemperatureUnit(boolean booleanValue, Konstanten.Source source) {
        // Callers pass true for Celsius, but register bit 9 set means Fahrenheit, so the value is
        // inverted.
        boolean result = writeRegister(BLECharacteristics.ProjectStatusRegister2UUID, !booleanValue, BIT_FAHRENHEIT);
        if (result) {
            MVapUtility.broadcastValue(appContext, "/sub-vap/t/unit-c", booleanValue, source);
        }
        return result;
    }

    /**
     * Write a target temperature to the volcano.
     *
     * @param targetT - the float value.
     * @param source  - the source of the change, e.g. Konstanten.Source.VAP_APP or Konstanten.Source.VAP_DEVICE
     * @return - returns true if write before was successfull else false.
     */
    public boolean writeTargetT(float targetT, Konstanten.Source source) {
        // The value is truncated, not rounded: 185.7f × 10 gives 1857, and 185.75f gives 1857 as
        // well. Values above 3276.7 overflow the short.
        byte[] bytes = MVapUtility.shortTo4Bytes((short) (targetT * 10.0f));

        boolean result = writeValueForUUID(BLECharacteristics.TargetTemperatureUUID, bytes);
        if (result) {
            broadcastValue("/sub-vap/temperature/target", targetT, source);
        }

        return result;
    }



    /**
     * Deactivate Heater and Air without broadcasting.
     */
    public void turnHeatAirOffWithoutBroadcast() {

        // Both writes are attempted independently, and their results are ignored.
        byte[] bits = new byte[]{0x01};
        writeValueForUUID(BLECharacteristics.HeaterOffUUID, bits);
        writeValueForUUID(BLECharacteristics.AirOffUUID, bits);
    }

    /**
     * Set the current heater status of the volcano.
     *
     * @param booleanValue - the boolean indicating if heater is on.
     * @param source       - the source of the change, e.g. Konstanten.Source.VAP_APP or Konstanten.Source.VAP_DEVICE
     * @return - returns true if write before was successfull else false.
     */
    public boolean writeHeaterStatus(boolean booleanValue, Konstanten.Source source) {
        boolean result;
        // On and off are separate characteristics. Writing 0x01 to one of them issues the command.
        byte[] bits = new byte[]{0x01};
        if (booleanValue) {
            result = writeValueForUUID(BLECharacteristics.HeaterOnUUID, bits);
        } else {
            result = writeValueForUUID(BLECharacteristics.HeaterOffUUID, bits);
        }
        if (result) {
            MVapUtility.broadcastValue(appContext, "/sub-vap/heat", booleanValue, source);
        }
        return result;
    }

    /**
     * Set the current air status of the volcano.
     *
     * @param booleanValue - the boolean indicating if air is on.
     * @param source       - the source of the change, e.g. Konstanten.Source.VAP_APP or Konstanten.Source.VAP_DEVICE
     * @return - returns true if write before was successfull else false.
     */
    public boolean writeAirStatus(boolean booleanValue, Konstanten.Source source) {
        boolean result;
        byte[] bits = new byte[]{0x01};
        if (booleanValue) {
            result = writeValueForUUID(BLECharacteristics.AirOnUUID, bits);
        } else {
            result = writeValueForUUID(BLECharacteristics.AirOffUUID, bits);
        }
        if (result) {
            MVapUtility.broadcastValue(appContext, "/sub-vap/air", booleanValue, source);
        }
        return result;
    }

    /**
     * Writes a bit at a specific position to a kind of register.
     *
     * @param uuid        - the characteristics UUID.
     * @param enableBit   - true if bit is supposed to be set to 1.
     * @param positionBit - where within byte[4] to apply the bit.
     * @return - returns true if write before was successfull else false.
     */
    private boolean writeRegister(UUID uuid, boolean enableBit, byte positionBit) {

        // Register write layout: byte 0 or byte 1 holds a one-bit mask, byte 2 says set (0x01) or
        // clear (0x00), and byte 3 stays 0. Only the masked bit is addressed, so the other bits of
        // the register are not sent.
        byte[] bits = new byte[4];

        bits[2] = enableBit ? (byte) 0x01 : 0x00;
        byte bit = 0x00;
        switch (positionBit) {
            case (byte) 0:
            case (byte) 8:
                bit = 0x01;
                break;

            case (byte) 1:
            case (byte) 9:
                bit = 0x02;
                break;

            case (byte) 2:
            case (byte) 10:
                bit = 0x04;
                break;

            case (byte) 3:
            case (byte) 11:
                bit = 0x08;
                break;

            case (byte) 4:
            case (byte) 12:
                bit = 0x10;
                break;

            case (byte) 5:
            case (byte) 13:
                bit = 0x20;
                break;

            case (byte) 6:
            case (byte) 14:
                bit = 0x40;
                break;

            case (byte) 7:
            case (byte) 15:
                bit = (byte) 0x80;
                break;
        }

        // Positions 0..7 put the mask in byte 0 and 8..15 in byte 1. For example, position 9 with
        // enableBit true sends {0x00, 0x02, 0x01, 0x00}. Positions outside 0..15 match no case, so
        // the mask byte stays 0.
        bits[positionBit <= 7 ? 0 : 1] = bit;

        return writeValueForUUID(uuid, bits);
    }

    /**
     * Sets a bit within specific register of the volcano.
     *
     * @param booleanValue - the boolean indicating if vibration is on.
     * @param source       - the source of the change, e.g. Konstanten.Source.VAP_APP or Konstanten.Source.VAP_DEVICE
     * @return - returns true if write before was successfull else false.
     */
    public boolean writeVibrationStatus(boolean booleanValue, Konstanten.Source source) {
        // A set bit 10 in register 3 means vibration off, so the value is inverted. The fragment
        // is updated only after the write was issued.
        boolean result = writeRegister(BLECharacteristics.ProjectStatusRegister3UUID, !booleanValue, (byte) 10);
        if (result) {
            MVapUtility.broadcastValue(appContext, "/sub-vap/setting/vibration", booleanValue, source);
            SettingsTabFragment.getInstance().changeVolcanoVibrationSwitch(booleanValue);
        }
        return result;
    }

    /**
     * Writes the display brightness of the volcano.
     *
     * @param brightness - the brightness value.
     * @param source     - the source of the change, e.g. Konstanten.Source.VAP_APP or Konstanten.Source.VAP_DEVICE
     * @return - returns true if write before was successfull else false.
     */
    public boolean writeBrightness(int brightness, Konstanten.Source source) {
        boolean result;

        byte[] bytes = MVapUtility.shortToBytes((short) brightness);
        result = writeValueForUUID(BLECharacteristics.LEDBrightnessUUID, bytes);

        if (result) {
            MVapUtility.broadcastValue(appContext, "/sub-vap/setting/brightness", brightness, source);
            // The settings fragment is updated only after a successful write, like the vibration
            // and display-cool switches.
            SettingsTabFragment.getInstance().changeDisplayBrightnessBar(brightness);
        }
        return result;
    }

    /**
     * Sets a bit within specific register of the volcano.
     *
     * @param booleanValue - the boolean indicating if display on cool is on.
     * @param source       - the source of the change, e.g. Konstanten.Source.VAP_APP or Konstanten.Source.VAP_DEVICE
     * @return - returns true if write before was successfull else false.
     */
    public boolean writeDisplayWhileCoolingStatus(boolean booleanValue, Konstanten.Source source) {
        // Bit 12 sits in byte 1 with mask 0x10, which is the bit broadcastProjectStatusRegister
        // reads for display-cool. The value is inverted the same way.
        boolean result = writeRegister(BLECharacteristics.ProjectStatusRegister2UUID, !booleanValue, (byte) 12);
        if (result) {
            MVapUtility.broadcastValue(appContext, "/sub-vap/display-cool", booleanValue, source);
            SettingsTabFragment.getInstance().changeDisplayOnCoolingSwitch(booleanValue);
        }
        return result;
    }

    /**
     * Writes the automatic shut off time of the volcano.
     *
     * @param autoOffTime - the time after which volcano will auto shut off.
     * @param source      - the source of the change (not used).
     * @return - returns true if write before was successfull else false.
     */
    public boolean writeAutoOffTime(int autoOffTime, Konstanten.Source source) {
        // Unlike the other writers, nothing is broadcast, and source is ignored. The cast to short
        // keeps only the low 16 bits of autoOffTime.
        byte[] bytes = MVapUtility.shortToBytes((short) autoOffTime);

        return writeValueForUUID(BLECharacteristics.AutoOffTimeSettingUUID, bytes);
    }

    /**
     * Will write to necessary characteristcs to reset the work settings of a volcano.
     *
     * @return true if write to start reset was successfull else false.
     */
    public boolean resetWorkSettings() {

        // This is a two-step reset. An operation-mode code is written first, and the
        // reset-to-defaults write is sent only after that write succeeds. The return value
        // reflects only whether the first write was issued.
        if (isConnectedWithGatt && this.bleDeviceInterface != null && this.bluetoothDevice != null) {

            return this.bleDeviceInterface.writeValueOfGattCharacteristicWithUuid(this.bluetoothDevice.getDevice(), BLECharacteristics.SetOperationMode, MVapUtility.shortToBytes((short) 1000), new BleGattCharacteristicWriteCallback() {
                @Override
                public void onCharacteristicWriteSucceed(BluetoothGattCharacteristic characteristic) {
                    // The connection is checked again because this callback arrives after the
                    // first write. If the link dropped in between, the reset write is skipped and
                    // no "/sbbs/reset-success" is broadcast.
                    if (isConnectedWithGatt && bleDeviceInterface != null && bluetoothDevice != null) {

                        byte[] bits = new byte[]{0x01};
                        bleDeviceInterface.writeValueOfGattCharacteristicWithUuid(bluetoothDevice.getDevice(), BLECharacteristics.ResetToDefaultValuesUUID, bits, new BleGattCharacteristicWriteCallback() {
                            @Override
                            public void onCharacteristicWriteSucceed(BluetoothGattCharacteristic characteristic) {
                                // onReset(false) re-reads all values without broadcasting
                                // "/sbbs/reset". The success broadcast follows afterwards.
                                onReset(false);
                                MVapUtility.broadcastValue(appContext, "/sbbs/reset-success", true, Konstanten.Source.VAP_DEVICE);
                            }

                            @Override
                            public void onCharacteristicWriteFailed(BleError bleError) {
                                Log.w(TAG, "could not write reset: " + bleError.getMessage());
                                MVapUtility.broadcastValue(appContext, "/sbbs/reset-success", false, Konstanten.Source.VAP_DEVICE);
                            }
                        });
                    }
                }

                @Override
                public void onCharacteristicWriteFailed(BleError bleError) {
                    Log.w(TAG, "could not write code for reset "+ bleError.getMessage());
                    MVapUtility.broadcastValue(appContext, "/sbbs/reset-success", false, Konstanten.Source.VAP_DEVICE);
                }
            });
        }

        return false;
    }

    public void sendEnterBootMode() {
        // The flag is set before the write and stays set even if the write is refused. Only
        // connectToGattAndGetData clears it.
        isTargetingBootMode = true;
        writeValueForUUID(BLECharacteristics.SetOperationMode, MVapUtility.shortToBytes((short) 4711));
    }
    public boolean sendFSMCommand(byte[] command) {
        return writeValueForUUID(BLECharacteristics.FSMCommand, command);
    }
    public boolean sendFSMCommandWithResponse(byte[] command, BleGattCharacteristicWriteCallback writeCallback) {
        return writeValueForUUIDWithCallback(BLECharacteristics.FSMCommand, command, writeCallback);
    }

    public boolean requestDeviceOpMode(BleGattCharacteristicReadCallback readCallback) {
        return request(BLECharacteristics.OperationModeUUID, readCallback);
    }

    public void pollBootMode() {

        requestDeviceOpMode(new BleGattCharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
                // Listeners receive true only when the reported operation mode is Bootloader.
                BLEFSMUtility.OperationMode mode = BLEFSMUtility.DetermineModeFromBLEResponse(characteristic.getValue());
                MVapUtility.broadcastValue(appContext,
                        "/sbbs/fw/opmode",
                        mode == BLEFSMUtility.OperationMode.Bootloader, Konstanten.Source.VAP_DEVICE);
            }

            @Override
            public void onCharacteristicReadFailed(BleError bleError) {
                Log.w(TAG, "Device Mode Error: "+bleError);
            }
        });
    }

    /**
     * Requests data after reset. If {@code broadcastReset} is true, also broadcasts ("/sbbs/reset", true, src) to indicate the source is a Reset.
     */
    private void onReset(boolean broadcastReset) {
        requestDataForTemperatureView();
        requestDataForSettingsView();
        // All three views are re-read because a reset can change every setting.
        requestDataForDeviceView();

        if (broadcastReset)
            MVapUtility.broadcastValue(appContext, "/sbbs/reset", true, Konstanten.Source.VAP_DEVICE);
    }

    /**
     * Checks if bit at given position is set.
     *
     * @param mask  - the bits to test in value.
     * @param value - contains the bit is set info.
     * @return - returns true if bit is set else false.
     */
    private boolean isSet(int mask, int value) {
        // True only when every bit in the mask is set. Byte values are sign-extended to int, which
        // does not affect masks below 0x80.
        return ((value & mask) == mask);
    }

    /**********************************************************************************************************************
     * BLESCANNER CALLBACK ***
     **********************************************************************************************************************/

    @Override
    public void onServiceConnected(BleDeviceInterface bleDeviceInterface) {
        // Until this callback runs, bleDeviceInterface is null, and every connect, read and write
        // returns false.
        this.bleDeviceInterface = bleDeviceInterface;
    }

    /**
     * ********************************************************************************************************************
     * BleGattConnectionCallback ***
     * *******************************************************************************************************************
     */
    private BleGattConnectionCallback gattConnectionCallback = new BleGattConnectionCallback() {
        @Override
        public void onStateDisconnectionFailed(BleError bleError) {
            Log.d(TAG, "Connection: " + "onStateDisconnectionFailed: " + bleError.getMessage());
        }

        @Override
        public void onStateDisconnecting() {
            Log.d(TAG, "Connection: " + "onStateDisconnecting");
        }

        @Override
        public void onStateDisconnected() {
            // A regular disconnect always reports reconnect=false.
            Log.d(TAG, "Connection: " + "onStateDisconnected");
            stopScanForBLEDevices();
            reInitLastChangedValues();
            disconnectAndNotify(false);
        }

        @Override
        public void onStateConnectionFailed(BleError bleError) {
            Log.d(TAG, "Connection: " + "onStateConnectionFailed: " + bleError.getMessage());
            MVapUtility.broadcast(appContext, "/sbbs/confail", "connection failed", Konstanten.Source.VAP_DEVICE);
        }

        @Override
        public void onStateConnecting() {
            Log.d(TAG, "Connection: " + "onStateConnecting");

        }

        @Override
        public void onStateConnected() {
            Log.d(TAG, "Connection: " + "onStateConnected");
            // Every read, write and notification request checks this flag. Data is only requested
            // later, in onGattServicesDiscovered, once the services are known.
            isConnectedWithGatt = true;
            MVapUtility.broadcastValue(appContext, "/sbbs/conn", true, Konstanten.Source.VAP_DEVICE);
        }

        @Override
        public void onGattServicesDiscoveryFailed(BleError bleError) {
            Log.d(TAG, "Connection: " + "onGattServicesDiscoveryFailed: " + bleError.getMessage());
            MVapUtility.broadcast(appContext, "/sbbs/confail", "Service Discovery Failed", Konstanten.Source.VAP_DEVICE);
        }

        @Override
        public void onUnexpectedStateChange(BleError bleError) {
            // Listeners first receive "/sbbs/confail" and then "/sbbs/connectlost", followed by a
            // "/sbbs/conn" false broadcast from the disconnect path.
            MVapUtility.broadcast(appContext, "/sbbs/confail", "Device Connection Lost", Konstanten.Source.VAP_DEVICE);
            stopScanForBLEDevices();
            reInitLastChangedValues();
            sendConnectionLost();
        }

        @Override
        public void onGattServicesDiscovered(BluetoothGatt bluetoothGatt) {
            Log.d(TAG, "Connection: " + "onGattServicesDiscovered - amount: " + bluetoothGatt.getServices().size());
            // The deduplication caches are cleared before notifications are enabled, so the first
            // notification for each value reaches listeners even if it equals the last value seen
            // on a previous connection.
            reInitLastChangedValues();
            requestDataForAllViews();

            // Notifications
            startInternalNotification(BLECharacteristics.CurrentTemperatureUUID);
            startInternalNotification(BLECharacteristics.TargetTemperatureUUID);
            startInternalNotification(BLECharacteristics.BoosterTemperatureUUID);
            startInternalNotification(BLECharacteristics.StandbyCountdownUUID);
            startInternalNotification(BLECharacteristics.ProjectStatusRegisterUUID);
            startInternalNotification(BLECharacteristics.ProjectStatusRegister2UUID);
            startInternalNotification(BLECharacteristics.ProjectStatusRegister3UUID);
            startInternalNotification(BLECharacteristics.ProjectStatusRegister4UUID);
            startInternalNotification(BLECharacteristics.PowerOnTimeUUID);
            startInternalNotification(BLECharacteristics.PowerOnTimeMinutesUUID);
            requestDataForAnalyticsOnly();
        }
    };


    /********************************************************************************************************************
     * BleGattCharacteristicChangeCallback ***
     *******************************************************************************************************************/

    private BleGattCharacteristicChangeCallback characteristicChangeCallback = new BleGattCharacteristicChangeCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic) {

            // Characteristics are matched by case-insensitive UUID string.
            String uuid = bluetoothGattCharacteristic.getUuid().toString();
            String path = null;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra("sub.src", Konstanten.Source.VAP_DEVICE);

            Log.d(TAG, "Received char notification [" + uuid+"], sending message to listeners.");
            if (uuid.equalsIgnoreCase(BLECharacteristics.CurrentTemperatureUUID.toString())) {
                float currentTemperature = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0) / 10f;
                intent.putExtra("value", currentTemperature);
                path = "/sub-vap/temperature/current";
            } else if (uuid.equalsIgnoreCase(BLECharacteristics.StandbyCountdownUUID.toString())) {
                // The remaining standby time is an unsigned 16-bit value.
                int offTime = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                intent.putExtra("value", offTime);
                path = "/sub-vap/off-time-left";
            } else if (uuid.equalsIgnoreCase(BLECharacteristics.TargetTemperatureUUID.toString())) {
                int targetTemp = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0);

                // Repeated notifications with an unchanged raw value are swallowed, because path
                // stays null. reInitLastChangedValues sets this to -1 on connect and disconnect,
                // so the first value after either one is always sent.
                if (lastChangedTargetTemperature != targetTemp) {
                    lastChangedTargetTemperature = targetTemp;
                    // The raw value is cached, but the broadcast is in degrees, for example 1857 →
                    // 185.7f.
                    intent.putExtra("value", targetTemp / 10f);
                    path = "/sub-vap/temperature/target";
                }
            } else if (uuid.equalsIgnoreCase(BLECharacteristics.ProjectStatusRegisterUUID.toString())) {
                int projectRegister = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                // The null check runs first, so the Integer is never unboxed while null. The int
                // on the right forces a value comparison, not a reference comparison. Only the
                // first two bytes are compared, which are the same two bytes
                // broadcastProjectStatusRegister reads.
                if (lastChangedProjectStatusRegister == null || lastChangedProjectStatusRegister != projectRegister) {
                    lastChangedProjectStatusRegister = projectRegister;
                    byte[] buffer = bluetoothGattCharacteristic.getValue();
                    broadcastProjectStatusRegister(buffer, 1);
                }

            } else if (uuid.equalsIgnoreCase(BLECharacteristics.ProjectStatusRegister2UUID.toString())) {

                int projectRegister2 = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                if (lastChangedProjectStatusRegister2 == null || lastChangedProjectStatusRegister2 != projectRegister2) {
                    lastChangedProjectStatusRegister2 = projectRegister2;
                    byte[] buffer = bluetoothGattCharacteristic.getValue();
                    broadcastProjectStatusRegister(buffer, 2);
                }

            } else if (uuid.equalsIgnoreCase(BLECharacteristics.ProjectStatusRegister3UUID.toString())) {

                int projectRegister3 = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                if (lastChangedProjectStatusRegister3 == null || lastChangedProjectStatusRegister3 != projectRegister3) {

                    lastChangedProjectStatusRegister3 = projectRegister3;
                    byte[] buffer = bluetoothGattCharacteristic.getValue();
                    broadcastProjectStatusRegister(buffer, 3);
                }

            } else if (uuid.equalsIgnoreCase(BLECharacteristics.ProjectStatusRegister4UUID.toString())) {

                int projectRegister4 = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                if (lastChangedProjectStatusRegister4 == null || lastChangedProjectStatusRegister4 != projectRegister4) {
                    lastChangedProjectStatusRegister4 = projectRegister4;
                    byte[] buffer = bluetoothGattCharacteristic.getValue();
                    broadcastProjectStatusRegister(buffer, 4);
                }
            } else if (uuid.equalsIgnoreCase(BLECharacteristics.PowerOnTimeUUID.toString())) {
                int opHours = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                intent.putExtra("value", opHours);
                path = "/sbbs/heat/op-h";
            } else if (uuid.equalsIgnoreCase(BLECharacteristics.PowerOnTimeMinutesUUID.toString())) {
                int opMin = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                intent.putExtra("value", opMin);
                path = "/sbbs/heat/op-min";
            } else {
                Log.d(TAG,"Received Unknown BLE Notification");
            }

            // The path stays null for deduplicated values, for unknown UUIDs and for all four
            // status registers. Register changes are broadcast inside
            // broadcastProjectStatusRegister instead of through this intent.
            if (path != null) {
                intent.putExtra("path", path);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicChangedFailed(BleError bleError) {

            Log.w(TAG, "characteristicChangeCallbackFailed(): " + bleError.getMessage());
        }
    };
}
