/*
 * Binds a BLE service, scans in back-to-back 2.5-second rounds, connects to the device chosen by
 * serial number, then reads and subscribes to GATT characteristics and pushes the values into the
 * temperature, settings, device and diagnostic fragments. The last values sent to a wearable are
 * mirrored in wearValues; changes go out as SendMessageThread messages, and onReceive applies
 * wearable requests back to the device. Most state is static (activity, service binder, selected
 * device, connection flags), so all instances share it. Calls follow a fixed order: startService
 * binds, onServiceConnected sets bleInterface and starts scanning, setCraftyDevice picks a device,
 * connectToGattAndGetData connects, and onGattServicesDiscovered starts the reads. Most read,
 * write and notification methods check isConnectedWithGatt first and do nothing or return false
 * without it.
 */
package com.belmelio.app.sbapp.ble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.valsato.lib.ble.BleDeviceInterface;
import com.valsato.lib.ble.BleService;
import com.valsato.lib.ble.BleServiceBinder;
import com.valsato.lib.ble.callbacks.BleBluetoothCallback;
import com.valsato.lib.ble.callbacks.BleDevicesScanCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicChangeCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicReadCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicWriteCallback;
import com.valsato.lib.ble.callbacks.BleGattConnectionCallback;
import com.valsato.lib.ble.exceptions.GattScanException;
import com.valsato.lib.ble.objects.AdvertisingData;
import com.valsato.lib.ble.objects.BleError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.MVapMainActivity;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.device.DevicePlaceholderFragment;
import com.belmelio.app.sbapp.device.DeviceTabFragment;
import com.belmelio.app.sbapp.device.DiagnosticFragment;
import com.belmelio.app.sbapp.settings.SettingsPlaceholderFragment;
import com.belmelio.app.sbapp.settings.SettingsTabFragment;
import com.belmelio.app.sbapp.temperature.TemperatureTabFragment;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.ISave;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.wear.CountdownThread;
import com.belmelio.app.sbapp.wear.SendMessageThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class BLEConnectorCrafty {

	private static final String TAG = "BLEConnectorCrafty";

	private ISave isave = new ISave();
	/**
	 * Static but assigned by every constructor call, so the most recently constructed connector's
	 * activity is the one used by all static methods such as onReceive and getDeviceName.
	 */
	private static MVapMainActivity mActivity;

	/**
	 * Static bundles filled by the read callbacks and handed to the placeholder fragments once the
	 * settings register read finishes. Their Firmware and BLE_Firmware entries also gate the
	 * firmware-version checks in the change callback. Entries persist across connections until a
	 * failed read removes them.
	 */
	public static Bundle deviceInstanceState = new Bundle();
	public static Bundle settingsInstanceState = new Bundle();


	// Bluetooth
	boolean endSearching = false;
	/**
	 * Guards the not-found report so lookForCraftyResult(false) fires once per
	 * startScanForBLEDevices call, however many empty rounds follow; endSearching, set by
	 * stopScanForBLEDevices, ends the rescan loop.
	 */
	boolean didSendNotFound;
	/**
	 * True between onScanStarted and onScanFinished; the Bluetooth-on callback checks it so a
	 * second scan loop isn't started on top of a running one.
	 */
	boolean isScanning = false;
	// Bluetooth low energy specific
	private static BleDeviceInterface bleInterface;// Interface for BLE operations that are commonly done
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, stopService or
	 * resetConnectionAttributes(true); startService binds only while it is false.
	 */
	private static boolean isServiceConnected;// Indicator if service is connected
	/**
	 * Set in onStateConnected, before service discovery starts the reads, and cleared by
	 * resetConnectionAttributes or disconnectBLE; onReceive and the read, write and notification
	 * methods check it before touching craftyDevice.
	 */
	private static boolean isConnectedWithGatt;// Indicator if we are connected with gatt profile

	private static GoogleApiClient googleApiClient;
	public static final String CRAFTY_PREFIX = "";
	public static final String CRAFTY_PLUS_PREFIX = "";
	// project status register bits
	private static final int REGISTER_HEATER_ON = 16;
	/**
	 * Masks used with isSet on the project status register: 16, 32 and 64 are bits 4, 5 and 6, so
	 * a register value of 0x0030 has both the heater and the booster bits set.
	 */
	private static final int REGISTER_BOOSTER_ON = 32;
	private static final int REGISTER_SUPER_BOOSTER_ON = 64;
	// scanning info properties
	private static final List<MVapBluetoothDevice> craftyDevices = new ArrayList<>();// a list of all filtered devices in the range
	/**
	 * Serials seen in the current round only; cleared in onScanStarted, whereas craftyDevices
	 * keeps every device since the last startScanForBLEDevices. Being a set, a device that
	 * advertises several times in one round is held once.
	 */
	private final CopyOnWriteArraySet<String> craftyDevicesPerScan = new CopyOnWriteArraySet<>();
	// property of the current selected device
	public static MVapBluetoothDevice craftyDevice = null;// set as soon as a device is selected by serial number
	/**
	 * Set 1.5 s after the second-to-last diagnostic entry is read; from then on track() sends
	 * nothing while the selected serial equals it ("?" when no device is selected), so hardware
	 * values for one device go to analytics only until a different device is selected.
	 */
	private static String trackedSerialNo = null;//set after first set of diagnostic values is retrieved
	/**
	 * First two characters of the selected serial, set by setCraftyDevice; isCraftyPlus compares
	 * it.
	 */
	private static String serialPrefix = null;

	/**
	 * Created during class initialization with the no-argument constructor, so it posts to the
	 * looper of whichever thread first loads this class; the battery timer and the trackedSerialNo
	 * update run there.
	 */
	private static final Handler delayer = new Handler();

	/**
	 * Last value per wearable message path. resetWearValues fills four defaults, read callbacks
	 * and updateWear keep it current, sendWearInitData replays the whole map, and updateWear
	 * compares against it to suppress repeats.
	 */
	private static final ConcurrentMap<String, String> wearValues = new ConcurrentHashMap(11);
	static {
		// Fill the defaults when the class loads, so isWearCountdownRunning finds "0" before any
		// connection exists.
		resetWearValues();
	}

	/**
	 * Passed to getReadableSerialNumber together with the raw advertising bytes in
	 * onBleDeviceFound.
	 */
	private static final int SN_DATA_OFFSET = 15;//start of gap separated serial number

	/**
	 * Holds the most recent error dialog from a DeviceError notification; the OK button dismisses
	 * whatever dialog this field holds at click time.
	 */
	private AlertDialog alertError;

	/**
	 * Only stores the activity in the static field; binding and scanning start later through
	 * startService.
	 */
	public BLEConnectorCrafty(MVapMainActivity activity) {
		mActivity = activity;
	}


	/**
	 * Every wearable message reads this static client when it is created, so until this is called,
	 * messages are created with a null client.
	 */
	public static void setGoogleApiClient(GoogleApiClient client) {
		googleApiClient = client;
	}

	/**
	 * Clears every key before writing four defaults, so temperatures and settings from a previous
	 * device are dropped and a following sendWearInitData replays only these four.
	 */
	private static void resetWearValues() {
		wearValues.clear();
		wearValues.put("/sub-vap/device/type", String.valueOf(Konstanten.TYPE_CRAFTY1));
		wearValues.put("/sub-vap/off-time-left", "0");
		wearValues.put("/sub-vap/battery", "0");
		wearValues.put("/sub-vap/boost-mode", String.valueOf(false));
	}

	/**
	 * Applies a request from the wearable, where event is the message path and value its payload.
	 * Each setting is written to the device first; only when the write call returns true is
	 * wearValues updated and the phone UI (tab fragment arguments, switch or seek bar, and
	 * placeholder) changed to match. Any path not handled here counts as no user interaction and
	 * sends nothing back.
	 */
	public static void onReceive(String event, String value) {
		// An empty or missing payload is dropped silently, even for init-data, which would ignore
		// it anyway.
		if (value == null || value.isEmpty()) return;
		// Without both a bound service and a GATT link the request can't be applied, so the
		// wearable gets an error message instead.
		if (!isServiceConnected || !isConnectedWithGatt) {
			new SendMessageThread("/sub-vap/error", getDeviceName() + " is not connected.", googleApiClient, null).start();
			return;
		}
		boolean error = false;
		boolean isUserInteraction = true;
		if ("/sub-vap/init-data".equals(event)) {
			// Replays every stored value so the wearable can rebuild its screen.
			sendWearInitData(googleApiClient);
		} else if ("/sub-vap/setting/vibration".equals(event)) {
			boolean vibration = Boolean.valueOf(value);
			// Mask 1 is the vibration bit; writeValueForRegister clears it for true and sets it
			// for false, the same inverted encoding that readAllBLEDataForSettingsView decodes.
			if (writeValueForRegister(BLECharacteristics.ProjectStatusRegister2UUID, 1, vibration)) {
				wearValues.put(event, value);
				if (SettingsTabFragment.getInstance() != null) {
					Bundle b = SettingsTabFragment.getInstance().getArguments();
					if (b != null) b.putBoolean("VibrationCrafty", vibration);
					SettingsTabFragment.getInstance().changeCraftyVibrationSwitch(vibration);
				}
				SettingsPlaceholderFragment.update("VibrationCrafty", vibration);
			} else error = true;
		} else if ("/sub-vap/setting/charge-indicator-lamp".equals(event)) {
			boolean chargeIndicatorLamp = Boolean.valueOf(value);
			// Mask 2 is the charge indicator lamp bit, with the same inverted encoding as
			// vibration.
			if (writeValueForRegister(BLECharacteristics.ProjectStatusRegister2UUID, 2, chargeIndicatorLamp)) {
				wearValues.put(event, value);
				if (SettingsTabFragment.getInstance() != null) {
					Bundle b = SettingsTabFragment.getInstance().getArguments();
					if (b != null) b.putBoolean("IndicatorLamp", chargeIndicatorLamp);
					SettingsTabFragment.getInstance().changeIndicatorLampSwitch(chargeIndicatorLamp);
				}
				SettingsPlaceholderFragment.update("IndicatorLamp", chargeIndicatorLamp);
			} else error = true;
		} else if ("/sub-vap/setting/brightness".equals(event)) {
			// Short.parseShort throws NumberFormatException on a non-numeric payload, and nothing
			// here catches it.
			short brightness = Short.parseShort(value);
			if (writeValueForUUID(BLECharacteristics.LEDBrightnessUUID, MVapUtility.shortToBytes(brightness))) {
				wearValues.put(event, value);
				if (SettingsTabFragment.getInstance() != null) {
					Bundle b = SettingsTabFragment.getInstance().getArguments();
					if (b != null) b.putInt("Brightness", brightness);
					SettingsTabFragment.getInstance().changeSeekBarBrightness((int) brightness);
				}
				SettingsPlaceholderFragment.update("Brightness", (int) brightness);
			} else error = true;
		} else if ("/sub-vap/temperature/target".equals(event)) {
			short temperature = Short.parseShort(value);
			// The device stores tenths of a degree: "185" is written as 1850. The product is cast
			// to short, so inputs above 3276 wrap, e.g. 3277 gives 32770, written as -32766.
			if(writeValueForUUID(BLECharacteristics.TargetTemperatureUUID, MVapUtility.shortToBytes((short)(temperature * 10)))) {
				TemperatureTabFragment.getInstance().setTargetTemperature(temperature);
				wearValues.put(event, value);
			} else error = true;
		} else if ("/sub-vap/temperature/booster".equals(event)) {
			short temperature = Short.parseShort(value);
			// Same tenths scaling and short cast as the target temperature.
			if(writeValueForUUID(BLECharacteristics.BoosterTemperatureUUID, MVapUtility.shortToBytes((short)(temperature * 10)))) {
				TemperatureTabFragment.getInstance().setBoosterTemperature(temperature);
				wearValues.put(event, value);
			} else error = true;
		} else isUserInteraction = false;

		// Handled settings paths and init-data count as interaction and postpone the delayed
		// disconnect that runs while the app is in the background.
		if (isUserInteraction) MVapMainActivity.resetDelayedDisconnectIfBackground();
		// error is set only when a write call returned false, not when the device later rejects
		// the write, which is only logged.
		if (error) new SendMessageThread("/sub-vap/error", "could not change settings of " + getDeviceName(), googleApiClient, null).start();
	}
	/**
	 * Falls back to a fixed label so the error messages sent by the static onReceive still have a
	 * name when no activity has been stored.
	 */
	private static String getDeviceName() {
		return mActivity != null ? mActivity.getString(R.string.device_name_crafty) : "Vaporizer";
	}


	public MVapMainActivity getActivity() {
		return mActivity;
	}

	/**
	 * Start the service to bind it with activity
	 */
	public void startService(int type) {
		Log.d(TAG, "Start service");
		// Only type 1 binds, and only while no service is connected, so repeated calls don't stack
		// bindings; the rest happens in mConnection.onServiceConnected.
		if(type==1 && !isServiceConnected) {
			Intent gattServiceIntent = new Intent(mActivity, BleService.class);
			// BIND_AUTO_CREATE creates the service if it isn't running; the result only says
			// whether binding was started and is just logged.
			boolean serviceConnectionSuccess = mActivity.bindService(gattServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
			Log.d(TAG, "Bind service result: " + serviceConnectionSuccess);
		}
	}

	/**
	 * Unbind the service from activity
	 */
	public void stopService() {
		// Disconnects the device first so the GATT disconnect request goes through the binder
		// before the binding is released.
		disconnectBLE();
		if (isServiceConnected) {
			try {
				// unbindService throws IllegalArgumentException when the connection is no longer
				// registered; any exception is ignored and the flag is cleared regardless.
				mActivity.unbindService(mConnection);
			} catch (Exception e) {
				// Exception ignored
			}
		}
		isServiceConnected = false;
	}

	/**
	 * scan for devices - 
	 * - parameter 1 = search for devices, otherwise don t
	 */
	public void startScanForBLEDevices(int type) {
		// Resets the round state and forgets every found device before starting the loop; a type
		// other than 1 resets the state but starts no scan.
		endSearching=false;
		didSendNotFound=false;
		craftyDevices.clear();

		scanForBleDevices(type);
	}

	/**
	 * stop the scanning for devices
	 */
	public void stopScanForBLEDevices(){
		// endSearching stops the rescan in onScanFinished; cancelling only the running round would
		// otherwise be followed by a new one.
		endSearching = true;
		if(bleInterface != null){
			bleInterface.cancelBleDevicesScan();
		}
	}

	/**
	 * Scan for devices for 2.5 sec
	 */
	private void scanForBleDevices(int type){
		// Each round runs 2500 ms and onScanFinished calls this method again until endSearching is
		// set, so scanning continues in back-to-back rounds. bleInterface must already have been
		// set by onServiceConnected.
		if(type==1) {
			// With Bluetooth off the alert is shown and no further round is scheduled, so the loop
			// ends until the Bluetooth-on callback restarts it.
			if (MVapUtility.isBluetoothTurnedOn(mActivity)) {
				bleInterface.scanForBleDevicesWithTimeout(new BleDevicesScanCallback() {
					@Override
					public void onScanStarted() {
						isScanning = true;
						// The per-round set is cleared here, so after a round it holds exactly the
						// serials seen in that round.
						craftyDevicesPerScan.clear();
						mActivity.scanStarted();
					}

					@Override
					public void onScanFinished() {
						isScanning = false;
						// The not-found result goes out once per startScanForBLEDevices; the found
						// result goes out after every round that ends with at least one known
						// device while still searching. Example: rounds ending with 0, 0 and 1
						// devices report false once, then true.
						if(!didSendNotFound && craftyDevices.size()==0){
							mActivity.lookForCraftyResult(false);
							didSendNotFound = true;
						} else if(craftyDevices.size()>0 && !endSearching) {
							mActivity.lookForCraftyResult(true);
						}
						// Start the next round unless stopScanForBLEDevices was called in the
						// meantime.
						if(!endSearching) scanForBleDevices(type);
					}

					@Override
					public void onScanFailed(GattScanException e) {
						Log.w(TAG, "Device scanning failed: " + e.getMessage());
						// A failed scan ends the loop and broadcasts a disconnect so the rest of
						// the app treats the session as over.
						mActivity.error(1, "scan failed: " + e.getLocalizedMessage());
						stopScanForBLEDevices();
						MVapUtility.broadcast(getActivity().getApplicationContext(), "/sbbs/disconnect", "",
								Konstanten.Source.PROGRAM);
					}

					@Override
					public void onBleDeviceFound(BluetoothDevice bluetoothDevice,
												 AdvertisingData advertisingData) {

						// An advertisement without a flags structure marks the device as old;
						// connectToGattAndGetData later uses the auto-disconnect connect for such
						// a device.
						boolean oldCrafty = advertisingData.getAdvertisingStructureOfDataType(AdvertisingData.DATA_TYPE_FLAGS) == null;
						// Unnamed devices are ignored; any device with a name is accepted,
						// whatever the name is.
						if (bluetoothDevice.getName() != null) {
							String serialNumber = MVapUtility.getReadableSerialNumber(advertisingData.getRawAdvertisingMessage(), SN_DATA_OFFSET);
							Log.d(TAG, "Found BLE device: " + bluetoothDevice.getName() + " " + serialNumber);
							// doesDevicesContainSerialNumber matches substrings, so a serial
							// contained in a known one counts as known and isn't added a second
							// time.
							if (!doesDevicesContainSerialNumber(serialNumber)) {
								MVapBluetoothDevice device = new MVapBluetoothDevice(bluetoothDevice, serialNumber, oldCrafty);
								craftyDevices.add(device);
								craftyDevicesPerScan.add(serialNumber);
								mActivity.newDeviceFound(serialNumber);
							} else {
								// Exact lookup used only for the log line; a serial known only by
								// substring match gives null here.
								if (getDevice(serialNumber, craftyDevices) == null) Log.w("", "Device by serial number is null");
								craftyDevicesPerScan.add(serialNumber);
								mActivity.knownDeviceFound(serialNumber);
							}
						}
					}
				}, 2500L);
			} else {
				mActivity.showNoConnectionAlert();
			}
		}
	}

	/**
	 * Exact equals match; returns the first device with that serial, or null when none has it.
	 */
	private MVapBluetoothDevice getDevice(String serialNumber, List<MVapBluetoothDevice> listOfDevices) {
			for (MVapBluetoothDevice device : listOfDevices) {
				if (device.getSerialNumber().equals(serialNumber))
					return device;
			}
			return null;
		}

	/**
	 * Exact match against the current round only, so a device seen in an earlier round but not in
	 * this one returns false.
	 */
	public boolean doesDevicesPerScanContainSerialNumber(String aSerialNumber) {
		for (String serialNumberToCompare : craftyDevicesPerScan) {
			if (serialNumberToCompare.equals(aSerialNumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses contains rather than equals, so "123" matches a stored "A123B".
	 */
	public boolean doesDevicesContainSerialNumber(String aSerialNumber) {
		for (MVapBluetoothDevice device : craftyDevices) {
			if (device.getSerialNumber().contains(aSerialNumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Set the current set device in the list of all craftyDevices
	 * by given serial number
	 */
	public void setCraftyDevice(String serialNumber) {
		// Exact serial match in craftyDevices; without a match the previous selection and prefix
		// stay. A matching serial must have at least two characters, or the prefix substring
		// throws.
		for (MVapBluetoothDevice device : craftyDevices) {
			if (device.getSerialNumber().equals(serialNumber)) {
				String prefix = serialNumber.substring(0, 2);
				setSerialPrefix(prefix);
				craftyDevice = device;
				break;
			}
		}
	}

	public MVapBluetoothDevice getCraftyDevice() {
		return craftyDevice;
	}

	private void setSerialPrefix(String prefix) {
		serialPrefix = prefix;
	}

	public static String getSerialPrefix() {
		return serialPrefix;
	}

	public static boolean isCraftyPlus() {
		// Returns false until setCraftyDevice has stored a prefix; the stored prefix is
		// lower-cased before the comparison.
		return serialPrefix != null && serialPrefix.toLowerCase().equals(CRAFTY_PLUS_PREFIX);
	}

	/**
	 * Connect to BLE device and get the data from gatt profile
	 */
	public void connectToGattAndGetData() {
		Log.d(TAG, "connectToGattAndGetData");
		// Does nothing without a selected device. Scanning stops first so no new round runs during
		// the connection, and the loading screen stays until the second project status register
		// read in readAllBLEDataForSettingsView succeeds.
		if(craftyDevice!=null) {
			stopScanForBLEDevices();
			mActivity.showLockLoadingScreen();
			// Old devices, flagged from their advertising data in onBleDeviceFound, use the
			// auto-disconnect connect.
			if (craftyDevice.isOldCraftyDevice()) {
				bleInterface.connectToGattServerWithAutoDisconnect(craftyDevice.getDevice(), gattConnectionCallback);
			} else {
				bleInterface.connectToGattServer(craftyDevice.getDevice(), gattConnectionCallback);
			}
		}
	}

	/**
	 * Overwrites the defaults with fixed display values for the state without a device and sends
	 * the whole map to the wearable.
	 */
	private void sendWearNoDeviceData() {
		resetWearValues();
		wearValues.put("/sub-vap/temperature/current", "888");
		wearValues.put("/sub-vap/temperature/target", "888");
		wearValues.put("/sub-vap/off-time-left", "0");
		wearValues.put("/sub-vap/temperature/booster", "88");
		wearValues.put("/sub-vap/setting/vibration", Boolean.toString(false));
		wearValues.put("/sub-vap/setting/charge-indicator-lamp", Boolean.toString(false));
		wearValues.put("/sub-vap/setting/brightness", "100");
		sendWearInitData(googleApiClient);
	}

	/**
	 * Returns true if the last known countdown value sent to the wearable is not 0.
	 */
	public static boolean isWearCountdownRunning() {
		// The stored value is the start value of the last countdown, not a live count; it returns
		// to "0" only when updateWearStandbyCountdown gets 0 or less, or when the map is reset.
		return !"0".equals(wearValues.get("/sub-vap/off-time-left"));
	}

	/**
	 * At most one CountdownThread runs, because each update stops the previous one before anything
	 * else.
	 */
	private static CountdownThread countdownThread;
	/**
	 * Negative seconds are clamped to 0. A positive value is stored and handed to a new
	 * CountdownThread; 0 goes through updateWear with "0" as ifdifferent, so the wearable hears 0
	 * only if it last heard something else. Example: 120 starts a thread, then 0 stops it and
	 * sends "0" because the map holds "120".
	 */
	public static void updateWearStandbyCountdown(int seconds) {
		if (seconds < 0) seconds = 0;
		String value = String.valueOf(seconds);
		if (countdownThread != null) countdownThread.stopCountdown();
		if (seconds > 0) {
			wearValues.put("/sub-vap/off-time-left", value);
			countdownThread = new CountdownThread(googleApiClient, seconds);
			countdownThread.start();
		} else updateWear("/sub-vap/off-time-left", value, "0");
	}
	private static void updateWearBatteryCapacity(int percent) {
		String percentage = String.valueOf(percent);
		// Passing the value as ifdifferent suppresses repeats: 80 after 80 sends nothing, 79 after
		// 80 sends.
		updateWear("/sub-vap/battery", percentage, percentage);
	}
	private void updateWearCurrentTemperature(float temperatureInC) {
		// Rounded to whole degrees before comparing, so 184.6 and then 185.4 both become "185" and
		// only the first is sent.
		String currentTemperature = String.valueOf(Math.round(temperatureInC));
		updateWear("/sub-vap/temperature/current", currentTemperature, currentTemperature);
	}
	public void updateWearTargetTemperature(float temperatureInC) {
		String targetTemperature = String.valueOf(Math.round(temperatureInC));
		// ifdifferent is null here and in the setting updates below, so these are sent every time,
		// even when unchanged.
		updateWear("/sub-vap/temperature/target", targetTemperature, null);
	}
	public void updateWearBoosterTemperature(float temperatureInC) {
		String boosterTemperature = String.valueOf(Math.round(temperatureInC));
		updateWear("/sub-vap/temperature/booster", boosterTemperature, null);
	}
	public void updateWearVibrationCraftyStatus(boolean state) {
		updateWear("/sub-vap/setting/vibration", String.valueOf(state), null);
	}
	public void updateWearIndicatorLampStatus(boolean state) {
		updateWear("/sub-vap/setting/charge-indicator-lamp", String.valueOf(state), null);
	}
	public void updateWearLEDBrightness(short brightness) {
		updateWear("/sub-vap/setting/brightness", String.valueOf(brightness), null);
	}
	private static void updateWear(String event, String value, String ifdifferent) {
		// Sends when ifdifferent is null or differs from the stored value for event, then stores
		// value either way. The comparison uses ifdifferent, not value, so each caller chooses
		// what counts as a repeat.
		if (ifdifferent == null || !ifdifferent.equals(wearValues.get(event))) {
			new SendMessageThread(event, value, googleApiClient, null).start();
		}
		wearValues.put(event, value);
	}

	private void startCyclicReadForBatteryCapacity() {
		// Removing any pending run first keeps at most one timer queued; the first read follows
		// 5000 ms later.
		delayer.removeCallbacks(batteryCapacityTimer);
		delayer.postDelayed(batteryCapacityTimer, 5000);
	}
	private void stopCyclicReadForBatteryCapacity() {
		delayer.removeCallbacks(batteryCapacityTimer);
	}
	/**
	 * Each successful read posts the next one 5000 ms later, so the cycle continues until
	 * stopCyclicReadForBatteryCapacity; a failed read posts nothing, which ends the cycle. It
	 * doesn't check isConnectedWithGatt and needs craftyDevice non-null when it runs.
	 */
	private static Runnable batteryCapacityTimer = new Runnable() {
		@Override
		public void run() {
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.BatteryCapacityUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						// Android decodes FORMAT_UINT16 little-endian, so bytes 0x50 0x00 give 80.
						int batteryCapa = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						TemperatureTabFragment.getInstance().updateBatteryCapacity(batteryCapa);
						updateWearBatteryCapacity(batteryCapa);
						delayer.postDelayed(batteryCapacityTimer, 5000);
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "BatteryCapacity - onCharacteristicReadFailed: " + bleError.getMessage());
					}
				});
		}
	};

	private String getCurrentSerialNo(String fallback) {
		// Falls back to the given value when no device is selected; the no-argument form passes
		// null.
		return craftyDevice != null ? craftyDevice.getSerialNumber() : fallback;
	}

	private String getCurrentSerialNo() {
		return getCurrentSerialNo(null);
	}

	public void getHeaterBLE() {
		// Reads the firmware string and spreads it to both bundles, MVapMainActivity.FWValue and a
		// new ISave; a failed read removes the bundle entries so firmware from an earlier device
		// isn't used by the version checks.
		if (isConnectedWithGatt) {
			Log.d(TAG, "getHeaterBLE");
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.FirmwareUUID,
					new BleGattCharacteristicReadCallback() {
						@Override
						public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
							String firmware = characteristic.getStringValue(0);
							deviceInstanceState.putString("Firmware", firmware);
							settingsInstanceState.putString("Firmware", firmware);
							MVapMainActivity.FWValue = firmware;
							new ISave().setFW(firmware);
							Log.d(TAG, "" + firmware);
						}
						@Override
						public void onCharacteristicReadFailed(BleError bleError) {
							Log.w(TAG, "Firmware - onCharacteristicReadFailed: " + bleError.getMessage());
							settingsInstanceState.remove("Firmware");
							deviceInstanceState.remove("Firmware");
						}
					});
		}
	}

	/**
	 * Read all BLE Data for temperature view
	 */
	public void readAllBLEDataForTemperatureView() {
		// Queues seven reads (firmware, BLE firmware, status register, target, booster, current
		// temperature and battery) and handles each result on its own. The temperature and battery
		// values are stored in wearValues without sending; the full replay at the end of
		// readAllBLEDataForSettingsView carries them to the wearable.
		Log.d(TAG, "readAllBLEDataForTemperatureView");
		if (isConnectedWithGatt) {
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.FirmwareUUID,
					new BleGattCharacteristicReadCallback() {
						@Override
						public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
							String firmware = characteristic.getStringValue(0);
							deviceInstanceState.putString("Firmware", firmware);
							settingsInstanceState.putString("Firmware", firmware);
						}
						@Override
						public void onCharacteristicReadFailed(BleError bleError) {
							Log.w(TAG, "Firmware - onCharacteristicReadFailed: " + bleError.getMessage());
							settingsInstanceState.remove("Firmware");
							deviceInstanceState.remove("Firmware");
						}
					});
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.BleFirmwareUUID,
					new BleGattCharacteristicReadCallback() {
						@Override
						public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
							// Kept as raw bytes because the version checks in the change callback
							// compare it with byte arrays such as {1, 0, 2}.
							byte[] bleFirmware = characteristic.getValue();
							deviceInstanceState.putByteArray("BLE_Firmware", bleFirmware);
							settingsInstanceState.putByteArray("BLE_Firmware", bleFirmware);
						}
						@Override
						public void onCharacteristicReadFailed(BleError bleError) {
							Log.w(TAG, "BLE Firmware - onCharacteristicReadFailed: " + bleError.getMessage());
							deviceInstanceState.remove("BLE_Firmware");
							settingsInstanceState.remove("BLE_Firmware");
						}
					});
			// read heater on/off state
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.ProjectStatusRegisterUUID,
					new BleGattCharacteristicReadCallback() {
						@Override
						public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
							int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
							// Mask 16 is the heater bit; e.g. register value 0x0030 gives HeaterOn
							// true.
							settingsInstanceState.putBoolean("HeaterOn", isSet(REGISTER_HEATER_ON, status));
							// Firmware and BLE_Firmware come from the bundle filled by the two
							// reads queued above; if those haven't succeeded yet, both arguments
							// are null.
							TemperatureTabFragment.getInstance().initHeaterSwitch(settingsInstanceState.getString("Firmware"), settingsInstanceState.getByteArray("BLE_Firmware"), settingsInstanceState.getBoolean("HeaterOn"));
						}
						@Override
						public void onCharacteristicReadFailed(BleError bleError) {
							Log.w(TAG, "characteristicProjectStatusRegisterUUID - onCharacteristicReadFailed: " + bleError.getMessage());
						}
					});
				// read and set target temperature
				bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.TargetTemperatureUUID,
						new BleGattCharacteristicReadCallback() {
							@Override
							public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
								// Signed 16-bit tenths of a degree: 1850 gives 185.0 and -50 gives
								// -5.0.
								float fTemperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0) / 10.0f;
								TemperatureTabFragment.getInstance().setTargetTemperature(fTemperature);
								AnalyticsTracker.getInstance().trackHwValueTargetTemperature(getCurrentSerialNo(), mActivity, Math.round(fTemperature), Konstanten.TYPE_CRAFTY1);
								// Stored without sending; the wearable gets it with the next full
								// replay.
								wearValues.put("/sub-vap/temperature/target", String.valueOf(Math.round(fTemperature)));
							}
							@Override
							public void onCharacteristicReadFailed(BleError bleError) {
								Log.w(TAG, "TargetTemperature - onCharacteristicReadFailed: " + bleError.getMessage());
							}
						});
				// read and set booster temperature
				bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.BoosterTemperatureUUID,
						new BleGattCharacteristicReadCallback() {
							@Override
							public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
								float fTemperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0) / 10.0f;
								TemperatureTabFragment.getInstance().setBoosterTemperature(fTemperature);
								track(R.string.diagnosticBoosterTemperature, Math.round(fTemperature));
								wearValues.put("/sub-vap/temperature/booster", String.valueOf(Math.round(fTemperature)));
							}
							@Override
							public void onCharacteristicReadFailed(BleError bleError) {
								Log.w(TAG, "BoosterTemperature - onCharacteristicReadFailed: " + bleError.getMessage());
							}
						});
			// read and set current device temperature
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.CurrentTemperatureUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						float currentTemperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0) / 10.0f;
						TemperatureTabFragment.getInstance().setCurrentTemperature(currentTemperature);
						wearValues.put("/sub-vap/temperature/current", String.valueOf(Math.round(currentTemperature)));
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "CurrentTemperature - onCharacteristicReadFailed: " + bleError.getMessage());
					}
				});
			// read and set current battery capacity
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.BatteryCapacityUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						int batteryCapa = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) ;
						TemperatureTabFragment.getInstance().updateBatteryCapacity(batteryCapa);
						wearValues.put("/sub-vap/battery", String.valueOf(batteryCapa));
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "BatteryCapacity - onCharacteristicReadFailed: " + bleError.getMessage());
					}
				});
		}
	}

	/**
	 * Read all BLE Data for diagnostic view
	 */
	public void readAllBLEDataForDiagnosticView() {
		if (isConnectedWithGatt) {
			// Starts the chain at index 0 with that entry's primary UUID.
			readAllBLEDataForDiagnosticView(BLECharacteristics.DiagnosticUUIDs[0], 0, null);
		}
	}

	/**
	 * Reads one diagnostic entry and, when usedUUID is null, chains to the entry's extra UUIDs and
	 * then to the next index; a non-null usedUUID marks an extra UUID of the same entry and ends
	 * that branch. The whole array is walked synchronously, one stack frame per entry, queueing
	 * every read at once; results arrive later and land in their row by index.
	 */
	public void readAllBLEDataForDiagnosticView(final MVapDiagnosticUUID diagnosticUUID, final int index, String usedUUID) {
		if (isConnectedWithGatt) {
			String uuidStr;
			if (usedUUID != null) {
				uuidStr = usedUUID;
			} else uuidStr = diagnosticUUID.getUuidString();
			// RSSI isn't read as a characteristic; its row is set to not_available directly.
			if (uuidStr.equals(BLECharacteristics.RSSIUUID.toString())) {
				setDiagnosticValue(index, mActivity.getResources().getString(R.string.not_available));
			} else {
				final String finUuidStr = uuidStr;
				bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), UUID.fromString(uuidStr),
					new BleGattCharacteristicReadCallback() {
						@Override
						public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
							// Stays not_available when the value can't be decoded for the entry's
							// type.
							String value = mActivity.getResources().getString(R.string.not_available);
							if (diagnosticUUID.getType() == MVapDiagnosticType.SINT) {
								// getIntValue returns null when the value is too short for the
								// format, which keeps not_available.
								Integer intVal = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
								if (intVal != null) {
									value = String.valueOf(intVal);
									if(diagnosticUUID.getUnitOfMeasurement().endsWith("")){
										// Scaled path for tenths: 1850 becomes "185.0", and the
										// booster entry gets a leading plus sign; the NTC minimum
										// and maximum are tracked as raw tenths.
										value = String.valueOf(intVal / 10f);
										if(finUuidStr.equals(BLECharacteristics.BoosterTemperatureUUID.toString())){
											value = "+"+value;
										} else if (finUuidStr.equals(BLECharacteristics.TemperatureNTCMinUUID.toString())) {
											track(R.string.diagnosticTemperatureNTCMin, intVal);
										} else if (finUuidStr.equals(BLECharacteristics.TemperatureNTCMaxUUID.toString())) {
											track(R.string.diagnosticTemperatureNTCMax, intVal);
										}
									}
									value += diagnosticUUID.getUnitOfMeasurement();
								}
							} else if (diagnosticUUID.getType() == MVapDiagnosticType.UINT) {
								if (diagnosticUUID.getUnitOfMeasurement().contains("hex")) {
									// Zero-padded to four lowercase hex digits: 0x1A becomes
									// "001a".
									String hexString = Integer.toHexString(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
									for (int i = hexString.length(); i < 4; i++) {
										hexString = 0 + hexString;
									}
									value = hexString;
								} else if (finUuidStr.equals(BLECharacteristics.PowerOnTimeUUID.toString())) {
									int operationTimeHours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
									// Hours and minutes are separate characteristics merged into
									// one text: the row's current text is the base and the part
									// not being updated is passed as null.
									value = MVapUtility.computeUpdatedOperationTimeText(mActivity, BLECharacteristics.DiagnosticUUIDs[index].getCurrentValue(), String.valueOf(operationTimeHours), null);
									AnalyticsTracker.getInstance().trackHwValueHeatingHours(getCurrentSerialNo(), mActivity, operationTimeHours, Konstanten.TYPE_CRAFTY1);
								} else if (finUuidStr.equals(BLECharacteristics.PowerOnTimeMinutesUUID.toString())) {
									int operationTimeMinutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
									value = MVapUtility.computeUpdatedOperationTimeText(mActivity, BLECharacteristics.DiagnosticUUIDs[index].getCurrentValue(), null, String.valueOf(operationTimeMinutes));
									track(R.string.diagnosticPowerOnMinutes, operationTimeMinutes);
								} else if (finUuidStr.equals(BLECharacteristics.OperatingTimeAccuUUID.toString())) {
									int operationTimeHours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
									value = MVapUtility.computeUpdatedOperationTimeText(mActivity, BLECharacteristics.DiagnosticUUIDs[index].getCurrentValue(), String.valueOf(operationTimeHours), null);
									// Hours are sent to analytics through the dedicated tracker
									// call, while the minutes go through track() and its
									// once-per-serial check.
									AnalyticsTracker.getInstance().trackHwValueAccuHours(getCurrentSerialNo(), mActivity, operationTimeHours, Konstanten.TYPE_CRAFTY1);
								} else if (finUuidStr.equals(BLECharacteristics.OperatingTimeAccuMinutesUUID.toString())) {
									int operationTimeMinutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
									value = MVapUtility.computeUpdatedOperationTimeText(mActivity, BLECharacteristics.DiagnosticUUIDs[index].getCurrentValue(), null, String.valueOf(operationTimeMinutes));
									track(R.string.diagnosticUsageMinutes, operationTimeMinutes);
								} else {
									Integer uiVal = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
									if (uiVal != null) {
										value = uiVal + diagnosticUUID.getUnitOfMeasurement();
										if (finUuidStr.equals(BLECharacteristics.FullChargeCapacityUUID.toString())) {
											track(R.string.diagnosticFullChargeCapacity, uiVal);
										} else if (finUuidStr.equals(BLECharacteristics.RemainChargeCapacityUUID.toString())) {
											track(R.string.diagnosticRemainChargeCapacity, uiVal);
										} else if (finUuidStr.equals(BLECharacteristics.DischargeCyclesUUID.toString())) {
											track(R.string.diagnosticDischargeCycles, uiVal);
										} else if (finUuidStr.equals(BLECharacteristics.ChargeCyclesUUID.toString())) {
											track(R.string.diagnosticChargeCycles, uiVal);
										} else if (finUuidStr.equals(BLECharacteristics.DesignCapacityAccuUUID.toString())) {
											track(R.string.diagnosticDesignCapacityAccu, uiVal);
										} else if (finUuidStr.equals(BLECharacteristics.BatteryCapacityUUID.toString())) {
											track(R.string.diagnosticBatteryCapacity, uiVal);
										}
									}
								}
							} else if (diagnosticUUID.getType() == MVapDiagnosticType.STRING) {
								if (finUuidStr.equals(BLECharacteristics.BluetoothUUID.toString())) {
									value = MVapUtility.bytesToReverseHexStr(characteristic.getValue());
								} else if (finUuidStr.equals(BLECharacteristics.SerialNumberUUID.toString())) {
									// The last two characters are dropped, then the rest is
									// grouped two, three and the remainder, e.g. "ABCDEFGHIJ"
									// gives "AB CDE FGHIJ"; a trimmed value shorter than five
									// characters makes substring throw.
									value = characteristic.getStringValue(0).substring(0, characteristic.getStringValue(0).length() - 2); // remove junk at the end
									value = value.substring(0, 2) + " " + value.substring(2, 5) + " " + value.substring(5, value.length());
								} else if (finUuidStr.equals(BLECharacteristics.BleFirmwareUUID.toString())) {
									String bleFirmware = MVapUtility.toStringBleFirmware(characteristic.getValue());
									if (bleFirmware != null) {
										AnalyticsTracker.getInstance().trackHwValueVersion(getCurrentSerialNo(), mActivity.getString(R.string.diagnosticFirmwareVersionBle), bleFirmware, Konstanten.TYPE_CRAFTY1);
										value = bleFirmware;
									}
								} else {
									// Any other string entry is trimmed and gets its unit
									// appended.
									value = (characteristic.getStringValue(0).trim()) + diagnosticUUID.getUnitOfMeasurement();
								}
							}

							setDiagnosticValue(index, value);
							// After the second-to-last entry, trackedSerialNo is set 1.5 s later;
							// from then on track() skips values for this serial.
							if (index == BLECharacteristics.DiagnosticUUIDs.length - 2) delayer.postDelayed(new Runnable() {
								@Override
								public void run() {
									trackedSerialNo = getCurrentSerialNo("?");
								}
							}, 1500);
						}

						@Override
						public void onCharacteristicReadFailed(BleError bleError) {
							Log.w(TAG, diagnosticUUID.toString() + " - onCharacteristicReadFailed: " + bleError.getMessage());
						}
					});
			}
		}
		// Runs even when not connected, so the chain still walks every index without reading
		// anything.
		if (usedUUID == null) {
			String[] uuids = diagnosticUUID.getUuids();
			// Extra UUIDs from position 1 on are read into the same row index as the entry.
			for (int i = 1; i < uuids.length; i++) readAllBLEDataForDiagnosticView(BLECharacteristics.DiagnosticUUIDs[index], index, uuids[i]);
			if (index + 1 < BLECharacteristics.DiagnosticUUIDs.length) readAllBLEDataForDiagnosticView(BLECharacteristics.DiagnosticUUIDs[index + 1], index + 1, null);
		}
	}

	private void track(int resId, long value) {
		track(resId, value, true);
	}
	private void track(int resId, long value, boolean mandatory) {
		// mandatory chooses whether the current serial, possibly null, is sent as the device id;
		// without an activity the key is null and nothing is tracked.
		track(mActivity != null ? mActivity.getString(resId) : null, value, mandatory ? getCurrentSerialNo() : null);
	}
	private void track(String key, long value, String mandatorySerialNumber) {
		final String id = getCurrentSerialNo("?");
		// && binds tighter than ||, so this returns when the key is null, or when trackedSerialNo
		// is set and equals the current serial ("?" without a device).
		if (key == null || trackedSerialNo != null && trackedSerialNo.equals(id)) return;
		AnalyticsTracker.getInstance().trackHwValue(mandatorySerialNumber, key, value, Konstanten.TYPE_CRAFTY1);
	}
	private void setDiagnosticValue(int index, String value) {
		// Stored in the shared array as well as the view, so a DiagnosticFragment created later
		// can show it and the operation-time rows can build on the previous text.
		if (DiagnosticFragment.getInstance() != null) DiagnosticFragment.getInstance().setTextToView(value, index);
		BLECharacteristics.DiagnosticUUIDs[index].setCurrentValue(value);
	}
	private void updateOperationTimeTextDevice(String hours, String minutes) {
		// Hours and minutes arrive separately: one argument is null, and
		// computeUpdatedOperationTimeText merges the other into the last text.
		// DeviceTabFragment.getInstance() must be non-null.
		String lastSavedOpTimeText = DeviceTabFragment.getInstance().getOperationTimeText();
		String opTimetext = MVapUtility.computeUpdatedOperationTimeText(mActivity, lastSavedOpTimeText, hours, minutes);
		DeviceTabFragment.getInstance().setOperationTimeText(opTimetext);
		deviceInstanceState.putString("OperationTime", opTimetext);
	}
	public void readAllBLEDataForDeviceView() {
		// Queues seven reads for the device tab (hours, minutes, model, firmware, BLE firmware,
		// Bluetooth and serial) and fills deviceInstanceState, plus settingsInstanceState for
		// firmware and serial.
		Log.d(TAG, "readAllBLEDataForDeviceView");
		if (isConnectedWithGatt) {
			// read hours - OperationTime
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.PowerOnTimeUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						int operationTimeHours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						updateOperationTimeTextDevice(String.valueOf(operationTimeHours), null);
						// The hour count from this read also goes to checkCleaning; minutes don't.
						mActivity.checkCleaning(operationTimeHours);
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "PowerOnTime hours - onCharacteristicReadFailed: " + bleError.getMessage());
					}
				});
			// read minutes - OperationTime
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.PowerOnTimeMinutesUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						int operationTimeMinutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						updateOperationTimeTextDevice(null, String.valueOf(operationTimeMinutes));
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "PowerOnTime minutes - onCharacteristicReadFailed: " + bleError.getMessage());
					}

				});
			// read Model
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.ModellUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "Model - onCharacteristicReadFailed: " + bleError.getMessage());
					}
				});
			// read and set current device Firmware
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.FirmwareUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						String firmware = characteristic.getStringValue(0);
						DeviceTabFragment.getInstance().setFirmwareText(firmware);
						deviceInstanceState.putString("Firmware", firmware);
						settingsInstanceState.putString("Firmware", firmware);
						AnalyticsTracker.getInstance().trackHwValueVersion(getCurrentSerialNo(), mActivity.getString(R.string.diagnosticFirmware), firmware, Konstanten.TYPE_CRAFTY1);
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "Firmware - onCharacteristicReadFailed: " + bleError.getMessage());
						settingsInstanceState.remove("Firmware");
						deviceInstanceState.remove("Firmware");
					}
				});
			// read and set current device BLE Firmware
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.BleFirmwareUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						byte[] bleFirmware = characteristic.getValue();
						String bleFirmwareString = MVapUtility.toStringBleFirmware(bleFirmware);
						DeviceTabFragment.getInstance().setBleFirmwareText(bleFirmwareString);
						deviceInstanceState.putByteArray("BLE_Firmware", bleFirmware);
						settingsInstanceState.putByteArray("BLE_Firmware", bleFirmware);
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "BLE Firmware - onCharacteristicReadFailed: " + bleError.getMessage());
						deviceInstanceState.remove("BLE_Firmware");
						settingsInstanceState.remove("BLE_Firmware");
						DeviceTabFragment.getInstance().setBleFirmwareText(mActivity.getString(R.string.not_available));
					}
				});
			// read and set Bluetooth String
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.BluetoothUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						// The Bluetooth value is shown as hex with its byte order reversed by
						// bytesToReverseHexStr.
						String bluetoothString = MVapUtility.bytesToReverseHexStr(characteristic.getValue());
						DeviceTabFragment.getInstance().setBluetoothText(bluetoothString);
						deviceInstanceState.putString("Bluetooth", bluetoothString);
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "Bluetooth - onCharacteristicReadFailed: " + bleError.getMessage());
					}
				});
			// read and set serial number String
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.SerialNumberUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						String rawSerialNumber = characteristic.getStringValue(0);
						// The displayed serial drops the last two characters, while the logo
						// prefix is taken from the first two characters of the raw value.
						String serialNumber = rawSerialNumber.substring(0, rawSerialNumber.length() - 2);
						DeviceTabFragment.getInstance().setSerialNumberContent(serialNumber);
						String prefix = rawSerialNumber.substring(0, 2);
						if (prefix.toLowerCase().equals(CRAFTY_PLUS_PREFIX)) {
							TemperatureTabFragment.getInstance().setHeaterLogoResources(R.drawable.crafty_plus_logo_on, R.drawable.crafty_plus_logo_off);
						} else {
							TemperatureTabFragment.getInstance().setHeaterLogoResources(R.drawable.crafty_logo_on_transparent, R.drawable.crafty_logo_off_transparent);
						}
						deviceInstanceState.putString("SerialNumber", serialNumber);
						settingsInstanceState.putString("SerialNumber", serialNumber);
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "SerialNumber - onCharacteristicReadFailed: " + bleError.getMessage());
					}
				});
		}
	}
	// maps the auto off time (60..300 s) to a 0..100 progress value
	private int getAutoShutOffProgressBarVal(int sec){
		// Worked values: 180 s gives 50, 300 s gives 100, and 360 s, outside the range, gives 125,
		// which isn't clamped here.
		return Math.round((sec - 60.0f) / 240.0f * 100.0f);
	}
	public void readAllBLEDataForSettingsView() {
		// Queues four reads. The last one, the second project status register, finishes the
		// connection setup: it ends the loading screen, initialises the heater switch, hands both
		// bundles to the placeholder fragments and replays wearValues. On failure it still hands
		// over the bundles but leaves the loading screen up.
		Log.d(TAG, "readAllBLEDataForSettingsView");
		if (isConnectedWithGatt) {
			// read and set battery charging state
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.AccuStatusRegisterUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						int ioStatus = status & 0xC0;
						// Bit 6 takes priority and means not loading; otherwise bits 6 and 7
						// masked equal to 0x80 means loading. Examples: 0xC0 gives false, 0x80
						// gives true, 0x00 gives false.
						if ((status & (1 << 6)) == (1 << 6)) {
							TemperatureTabFragment.getInstance().setBatteryLoading(false);
						} else if (ioStatus == 0x80) {
							TemperatureTabFragment.getInstance().setBatteryLoading(true);
						} else if (ioStatus != 0x80) {
							TemperatureTabFragment.getInstance().setBatteryLoading(false);
						}
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "AccuStatusRegister - onCharacteristicReadFailed: " + bleError.getMessage());
					}
				});
			// read and set current brightness
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.LEDBrightnessUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						SettingsTabFragment.getInstance().changeSeekBarBrightness(value);
						// The brightness also primes wearValues, which the final replay sends.
						track(R.string.diagnosticLEDBrightness, value);
						wearValues.put("/sub-vap/setting/brightness", String.valueOf(value));
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "LEDBrightness - onCharacteristicReadFailed: " + bleError.getMessage());
					}
				});
			// read and set current auto shut off time seekbar
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.AutoOffTimeUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						int autoOffTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						int progressBarVal = getAutoShutOffProgressBarVal(autoOffTime);
						SettingsTabFragment.getInstance().changeAutoShutOffBar(progressBarVal);
						track(R.string.diagnosticAutoOffTime, autoOffTime);
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "Auto off time - onCharacteristicReadFailed: " + bleError.getMessage());
					}
				});
			// read and set current crafty project status register switch states
			bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.ProjectStatusRegister2UUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						// A set bit means the feature is off, so vibration is true when bit 0 is
						// clear: status 0x0002 gives vibration on and lamp off. Bit 12 is read
						// with the opposite sense for the Bluetooth switch.
						boolean vibration = (status & 0x0001) != 0x0001;
						SettingsTabFragment.getInstance().changeCraftyVibrationSwitch(vibration);
						wearValues.put("/sub-vap/setting/vibration", String.valueOf(vibration));
						boolean indicatorLamp = (status & 0x0002) != 0x0002;
						SettingsTabFragment.getInstance().changeIndicatorLampSwitch(indicatorLamp);
						wearValues.put("/sub-vap/setting/charge-indicator-lamp", String.valueOf(indicatorLamp));
						boolean bluetooth = (status & (1 << 12)) == (1 << 12);
						SettingsTabFragment.getInstance().changeBluetoothSwitch(bluetooth);
						// This read is the last step of the connection setup, so the loading
						// screen shown by connectToGattAndGetData ends here.
						mActivity.stopLockLoadingScreen();
						mActivity.checkCleaning(-1);
						Log.d("readGatt", "");

						// Uses the firmware values and HeaterOn stored by the temperature-view
						// reads; missing entries give null or false.
						if(TemperatureTabFragment.getInstance()!=null)
							TemperatureTabFragment.getInstance().initHeaterSwitch(settingsInstanceState.getString("Firmware"),
								settingsInstanceState.getByteArray("BLE_Firmware"), settingsInstanceState.getBoolean("HeaterOn"));
						if (DevicePlaceholderFragment.getInstance() != null) {
							DevicePlaceholderFragment.getInstance().setSavedInstanceState(deviceInstanceState);
						}
						if (SettingsPlaceholderFragment.getInstance() != null) {
							SettingsPlaceholderFragment.getInstance().setSavedInstanceState(settingsInstanceState);
						}

						// Sends the whole map, including the values the earlier reads only stored.
						sendWearInitData(googleApiClient);
					}

					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, "ProjectStatusRegister2 - onCharacteristicReadFailed: " + bleError.getMessage());
						// Error code 2 is passed for this failure; scan failures use 1 and
						// unexpected state changes 3.
						mActivity.error(2, "could not read project status register (2): " + bleError.getMessage());
						if (DevicePlaceholderFragment.getInstance() != null) {
							DevicePlaceholderFragment.getInstance().setSavedInstanceState(deviceInstanceState);
						}
						if (SettingsPlaceholderFragment.getInstance() != null) {
							SettingsPlaceholderFragment.getInstance().setSavedInstanceState(settingsInstanceState);
						}
					}
				});
		}
	}
	/* Service connection callback */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Clears only the service flag and tells the wearable there is no device;
		// isConnectedWithGatt, craftyDevice and bleInterface stay as they were.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "Service disconnected");
			isServiceConnected = false;
			resetWearValues();
			sendWearNoDeviceData();
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "Service connected");
			bleInterface = (BleServiceBinder) service;
			isServiceConnected = true;
			bleInterface.registerForBluetoothCallback(new BleBluetoothCallback() {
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
					// restart scanning
					if (!isScanning) startScanForBLEDevices(1);
				}
				@Override
				public void onStateTurnedOff() {
					Log.i(TAG, "Bluetooth - onStateTurnedOff()");
					mActivity.showNoConnectionAlert();
				}
			});

			startScanForBLEDevices(1);
		}
	};
	/**
	 * Used for connections made by connectToGattAndGetData; disconnectBLE passes its own callback
	 * for the disconnect request.
	 */
	private BleGattConnectionCallback gattConnectionCallback = new BleGattConnectionCallback() {
		@Override
		public void onStateDisconnectionFailed(BleError bleError) {
			Log.d(TAG, "onStateDisconnectionFailed: " + bleError.getMessage());
		}
		@Override
		public void onStateDisconnecting() {
			Log.d(TAG, "onStateDisconnecting");
		}
		@Override
		public void onStateDisconnected() {
			// Handles a disconnect reported on the connect callback: clears the selection and GATT
			// flag but keeps the service flag, tells the wearable there's no device, and
			// broadcasts the disconnect to the app.
			Log.d(TAG, "onStateDisconnected");
			stopScanForBLEDevices();
			resetConnectionAttributes(false);
			sendWearNoDeviceData();
			MVapUtility.broadcast(getActivity(), "/sbbs/disconnect", "", Konstanten.Source.PROGRAM);
		}
		@Override
		public void onStateConnectionFailed(BleError bleError) {
			Log.d(TAG, "onStateConnectionFailed: " + bleError.getMessage());
		}
		@Override
		public void onStateConnecting() {
			Log.d(TAG, "onStateConnecting");
		}
		@Override
		public void onStateConnected() {
			Log.d(TAG, "onStateConnected");
			// Set before service discovery reports, because the read methods called from
			// onGattServicesDiscovered check this flag.
			isConnectedWithGatt = true;
			TemperatureTabFragment temperatureTabFragment = TemperatureTabFragment.getInstance();
			if (temperatureTabFragment != null) {
				temperatureTabFragment.setZeroTemperatureTexts();
				// Picks the logo pair by isCraftyPlus, which depends on the prefix stored by
				// setCraftyDevice; the serial read in readAllBLEDataForDeviceView picks the logo
				// again from the device's own value.
				if (isCraftyPlus())	temperatureTabFragment.setHeaterLogoResources(R.drawable.crafty_plus_logo_on, R.drawable.crafty_plus_logo_off);
				else temperatureTabFragment.setHeaterLogoResources(R.drawable.crafty_logo_on_transparent, R.drawable.crafty_logo_off_transparent);
				mActivity.adjustNavForPlus();
			}
		}
		@Override
		public void onGattServicesDiscoveryFailed(BleError bleError) {
			Log.d(TAG, "onGattServicesDiscoveryFailed: " + bleError.getMessage());
		}
		@Override
		public void onGattServicesDiscovered(BluetoothGatt gatt) {
			// Dispatches per discovered service; reads and notifications start only for the four
			// service UUIDs compared below. The settings view is read for the temperature service
			// only when its fragment exists, and again for the diagnostic service.
			Log.d(TAG, "onGattServicesDiscovered - amount: " + gatt.getServices().size());
			for (BluetoothGattService bluetoothGattService : gatt.getServices()) {
				//Bind services relevant for temperature tab
				if (bluetoothGattService.getUuid().toString().equals(BLECharacteristics.ServiceTemperatureAndBatteryControlUUID.toString())) {
					// read all info
					getHeaterBLE();
					readAllBLEDataForTemperatureView();

					// read all info for settings if needed
					if (SettingsTabFragment.getInstance() != null)
						readAllBLEDataForSettingsView();

					// notifications
					Log.d(TAG, "Notification CurrentTemperature result: " + startNotificationForUUID(BLECharacteristics.CurrentTemperatureUUID));
					Log.d(TAG, "Notification StandbyCountdown result: " + startNotificationForUUID(BLECharacteristics.StandbyCountdownUUID));
					startNotificationForUUID(BLECharacteristics.BatteryCapacityUUID);
					Log.d(TAG, "Notification ProjectStatusRegister2 result: " + startNotificationForUUID(BLECharacteristics.ProjectStatusRegister2UUID));
					Log.d(TAG, "Notification ProjectStatusRegister result: " + startNotificationForUUID(BLECharacteristics.ProjectStatusRegisterUUID));

					// read all info from characteristics in device information service if available
				} else if (bluetoothGattService.getUuid().toString().equals(BLECharacteristics.ServiceDeviceInfosUUID.toString())) {
					readAllBLEDataForDeviceView();
					// Operation-time notifications feed updateOperationTimeTextDevice through
					// characteristicChangeCallback.
					startNotificationForUUID(BLECharacteristics.PowerOnTimeUUID);
					startNotificationForUUID(BLECharacteristics.PowerOnTimeMinutesUUID);
				} else if (bluetoothGattService.getUuid().toString().equals(BLECharacteristics.ServiceDiagnosticUUID.toString())) {
					Log.d(TAG, "Notification AccuStatusRegister result: " + startNotificationForUUID(BLECharacteristics.AccuStatusRegisterUUID));
					readAllBLEDataForSettingsView();
					readAllBLEDataForDiagnosticView();
				} else if (bluetoothGattService.getUuid().toString().equals(BLECharacteristics.ServiceErrorHandlingUUID.toString())) {
					Log.d(TAG, "Notification DeviceError result: " + startNotificationForUUID(BLECharacteristics.DeviceErrorUUID));
				}
			}
		}
		@Override
		public void onUnexpectedStateChange(BleError bleError) {
			Log.d(TAG, "onUnexpectedStateChange: " + bleError.getMessage());
			// Reports the error, shows the no-connection alert and broadcasts a disconnect, but
			// leaves isConnectedWithGatt and craftyDevice as they are.
			mActivity.error(3, "unexpected state change: " + bleError.getMessage());
			mActivity.showNoConnectionAlert();
			MVapUtility.broadcast(getActivity(), "/sbbs/disconnect", "", Konstanten.Source.PROGRAM);
		}
	};

	/**
	 * The single listener that startNotificationForUUID registers for every notification; it
	 * dispatches on the characteristic's UUID string.
	 */
	BleGattCharacteristicChangeCallback characteristicChangeCallback = new BleGattCharacteristicChangeCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			String uuidStr = characteristic.getUuid().toString();
			if (uuidStr.equals(BLECharacteristics.CurrentTemperatureUUID.toString())) {
				float temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0) / 10.0f;
				TemperatureTabFragment.getInstance().setCurrentTemperature(temperature);
				updateWearCurrentTemperature(temperature);
			} else if (uuidStr.equals(BLECharacteristics.StandbyCountdownUUID.toString())) {
				int standbyCountdown = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				// The raw countdown value goes to the activity; updateStandbyCountdown(-1) and (0)
				// are also used by the register branches and onReset.
				mActivity.updateStandbyCountdown(standbyCountdown);
			} else if (uuidStr.equals(BLECharacteristics.BatteryCapacityUUID.toString())) {
				int batteryCapa = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				TemperatureTabFragment.getInstance().updateBatteryCapacity(batteryCapa);
				updateWearBatteryCapacity(batteryCapa);
			} else if (uuidStr.equals(BLECharacteristics.PowerOnTimeUUID.toString())) {
				int operationTimeHours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				updateOperationTimeTextDevice(String.valueOf(operationTimeHours), null);
			} else if (uuidStr.equals(BLECharacteristics.PowerOnTimeMinutesUUID.toString())) {
				int operationTimeMinutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				updateOperationTimeTextDevice(null, String.valueOf(operationTimeMinutes));
			} else if (uuidStr.equals(BLECharacteristics.ProjectStatusRegisterUUID.toString())) {
				// Heater, booster and super booster are masks 16, 32 and 64; e.g. 0x0050 means
				// heater and super booster. Super booster is passed on only when isCraftyPlus is
				// true, and boost-mode is always sent to the wearable.
				int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				mActivity.updateHeaterOnOff(isSet(REGISTER_HEATER_ON, status));
				boolean booster = isSet(REGISTER_BOOSTER_ON, status);
				mActivity.updateBoosterOnOff(booster);
				boolean superBooster = isSet(REGISTER_SUPER_BOOSTER_ON, status);
				if(isCraftyPlus()) mActivity.updateSuperBoosterOnOff(superBooster);
				updateWear("/sub-vap/boost-mode", String.valueOf(booster), null);				
			} else if (uuidStr.equals(BLECharacteristics.ProjectStatusRegister2UUID.toString())) {
				int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				// Bits are tested in order and the first match wins: mask 4 raises the alarm,
				// 0x100 rereads via onReset, the heater bit calls findDeviceTimeout, and only with
				// bit 3 (mask 8) clear is foundDevice considered. Example: 0x0014 (4 and 16) runs
				// only the alarm branch.
				if((status & 4) == 4) {
					String firmware = settingsInstanceState.getString("Firmware");
					byte[] bleFirmware = settingsInstanceState.getByteArray("BLE_Firmware");
					// Countdown -1 is sent only when firmware is at least 2.11 and BLE firmware at
					// least 1.0.2; the alarm itself runs for any version.
					if (MVapUtility.isGreaterOrEqual(firmware, "2.11") &&
						MVapUtility.isGreaterOrEqual(bleFirmware, new byte[] { 1, 0, 2 })) {
						mActivity.updateStandbyCountdown(-1);
					}
					MVapMainActivity.alarm(mActivity);
				} else if ((status & 0x100) == 0x100) {
					onReset(true);
				} else if (isSet(REGISTER_HEATER_ON, status)) {
					mActivity.findDeviceTimeout();
				} else if (!isSet(8, status)) {
					// Same version thresholds, here read from deviceInstanceState rather than
					// settingsInstanceState; both bundles are filled by the same firmware reads.
					String firmware = deviceInstanceState.getString("Firmware");
					byte[] bleFirmware = deviceInstanceState.getByteArray("BLE_Firmware");
					if (MVapUtility.isGreaterOrEqual(firmware, "2.11") &&
						MVapUtility.isGreaterOrEqual(bleFirmware, new byte[] { 1, 0, 2 })) {
						mActivity.foundDevice();
					}
				}
			} else if (uuidStr.equals(BLECharacteristics.AccuStatusRegisterUUID.toString())) {
				int accuStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				int charging = accuStatus & 0x80;
				// Same rule as the settings read but masking only bit 7: 0x80 gives loading, while
				// 0xC0 gives not loading because bit 6 is tested first.
				if ((accuStatus & (1 << 6)) == (1 << 6)) {
					TemperatureTabFragment.getInstance().setBatteryLoading(false);
				} else if (charging == 0x80) {
					TemperatureTabFragment.getInstance().setBatteryLoading(true);
				} else if (charging != 0x80) {
					TemperatureTabFragment.getInstance().setBatteryLoading(false);
				}
			} else if (uuidStr.equals(BLECharacteristics.DeviceErrorUUID.toString())) {
				// One byte of error flags; 0 shows no dialog.
				int errorStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				// One builder per notification, shared by the branches and the nested read
				// callbacks that set its title and message; the dialog can't be cancelled and has
				// a single OK button.
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertError.dismiss();
					}
				});
				// Bit 0 needs more data: only when the accu status has bit 8 or bit 14 set does
				// the NTC temperature choose the message, and the dialog is then shown from that
				// nested callback.
				if ((errorStatus & 1) == 1) {
					bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.AccuStatusRegisterUUID,
							new BleGattCharacteristicReadCallback() {
								@Override
								public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
									int accuStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
									boolean chargingActive = ((accuStatus & (1 << 8)) == (1 << 8));
									boolean cycleTestActive = ((accuStatus & (1 << 14)) == (1 << 14));
									if (chargingActive == true || cycleTestActive == true) {
										bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), BLECharacteristics.TemperatureNTCUUID,
												new BleGattCharacteristicReadCallback() {
													@Override
													public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
														float temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0) / 10.0f;
														// Tenths again: a raw 250 gives 25.0 and the
														// high-temperature text, 249 gives 24.9 and the low
														// one.
														if (temperature >= 25) {
															builder.setTitle(mActivity.getResources().getString(R.string.alert_error_accu_temperature_high_title));
															builder.setMessage(mActivity.getResources().getString(R.string.alert_error_accu_temperature_high));
														} else if (temperature < 25) {
															builder.setTitle(mActivity.getResources().getString(R.string.alert_error_accu_temperature_low_title));
															builder.setMessage(mActivity.getResources().getString(R.string.alert_error_accu_temperature_low));
														}
														mActivity.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																alertError = builder.create();
																alertError.show();
															}
														});
													}

													@Override
													public void onCharacteristicReadFailed(BleError bleError) {
														Log.w(TAG, "TemperatureNTC - onCharacteristicReadFailed: " + bleError.getMessage());
													}
												});
									}
								}

								@Override
								public void onCharacteristicReadFailed(BleError bleError) {
									Log.w(TAG, "AccuStatusRegister - onCharacteristicReadFailed: " + bleError.getMessage());
								}
							});
				} else if ((errorStatus & (1 << 1)) != (1 << 1)) {
					// Reached only with bits 0 and 1 clear; bits 2, 3 and 4 are checked in that
					// order, so 0x0C shows the cable message. Any other nonzero status, e.g. 0x20,
					// falls to the no-Bluetooth text.
					if ((errorStatus & (1 << 2)) == (1 << 2)) {
						builder.setTitle(mActivity.getResources().getString(R.string.alert_error_bad_charging_cable_title));
						builder.setMessage(mActivity.getResources().getString(R.string.alert_error_bad_charging_cable));
					} else if ((errorStatus & (1 << 3)) == (1 << 3)) {
						builder.setTitle(mActivity.getResources().getString(R.string.alert_error_device_title));
						builder.setMessage(mActivity.getResources().getString(R.string.alert_error_device));
					} else if ((errorStatus & (1 << 4)) == (1 << 4)) {
						builder.setTitle(mActivity.getResources().getString(R.string.alert_error_communication_failure_title));
						builder.setMessage(mActivity.getResources().getString(R.string.alert_error_communication_failure));
					} else {
						builder.setTitle(mActivity.getResources().getString(R.string.alert_no_bt_title));
						builder.setMessage(mActivity.getResources().getString(R.string.alert_no_bt_text));
					}
				}
				if (errorStatus != 0) {
					// The dialog is shown here only for a nonzero status without bits 0 and 1: bit
					// 0 shows its own dialog after the reads, and bit 1 alone shows nothing.
					// runOnUiThread is needed because Android dialogs must be created and shown on
					// the main thread.
					if ((errorStatus & (1)) != (1) && (errorStatus & (1 << 1)) != (1 << 1)) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								alertError = builder.create();
								alertError.show();
							}
						});
					}
				}
			}
		}
		@Override
		public void onCharacteristicChangedFailed(BleError bleError) {
			Log.w(TAG, "characteristicChangeCallbackFailed(): " + bleError.getMessage());
		}
	};

	/**
	 * Start a notification for a UUID
	 */
	public boolean startNotificationForUUID(UUID uuid) {
		// Returns true as soon as the request is issued; the library's own outcome isn't returned,
		// and later values arrive in characteristicChangeCallback.
		if (isConnectedWithGatt) {
			bleInterface.enableNotificationsForCharacteristicWithUUID(craftyDevice.getDevice(), uuid, characteristicChangeCallback);
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Write a value for UUID to gatt profile
	 */
	public static boolean writeValueForUUID(final UUID uuid, byte[] value){
		Log.d(TAG, "writeValueForUUID");
		// Returns whatever the library call returns; the outcome of the write itself is only
		// logged in the callback, so onReceive's success check rests on this return value.
		if(isConnectedWithGatt) {
			return bleInterface.writeValueOfGattCharacteristicWithUuid(craftyDevice.getDevice(), uuid, value,
				new BleGattCharacteristicWriteCallback() {
					@Override
					public void onCharacteristicWriteSucceed(BluetoothGattCharacteristic characteristic) {
						Log.d(TAG, "Writing on characteristic with UUID:" + characteristic.getUuid().toString() + " - Successfull");
					}
					@Override
					public void onCharacteristicWriteFailed(BleError bleError) {
						Log.w(TAG, uuid.toString() + " - onCharacteristicWriteFailed: " + bleError.getMessage());
					}
				});
		} else {
			return false;
		}
	}
	/**
	 * Write a value for UUID to a UUID that is secured with secret code
	 */
	public boolean writeValueForSecuredCharacteristic(final UUID uuid, final byte[] value, byte[] securityBytes) {
		if(isConnectedWithGatt) {
			// Two-step write: securityBytes go to SecurityCodeUUID first, and only in that write's
			// success callback is value written to uuid.
			return bleInterface.writeValueOfGattCharacteristicWithUuid(craftyDevice.getDevice(), BLECharacteristics.SecurityCodeUUID, securityBytes,
				new BleGattCharacteristicWriteCallback() {
					@Override
					public void onCharacteristicWriteSucceed(BluetoothGattCharacteristic characteristic) {
						Log.d(TAG, "Writing on characteristic SecurityCode - Successfull");
						bleInterface.writeValueOfGattCharacteristicWithUuid(craftyDevice.getDevice(), uuid, value,
							new BleGattCharacteristicWriteCallback() {
								@Override
								public void onCharacteristicWriteSucceed(BluetoothGattCharacteristic characteristic) {
									Log.d(TAG, "Writing on secured characteristic with UUID:" + characteristic.getUuid().toString() + " - Successfull");
								}
								@Override
								public void onCharacteristicWriteFailed(BleError bleError) {
									Log.w(TAG, uuid.toString() + " secured - onCharacteristicWriteFailed: " + bleError.getMessage());
								}
							});
					}
					@Override
					public void onCharacteristicWriteFailed(BleError bleError) {
						Log.d(TAG, "writing security code : " + securityBytes + " failed with error: " + bleError);
					}
				});
		}
		return false;
	}
	/**
	 * Write a value to register for UUID to gatt profile
	 */
	public static boolean writeValueForRegister(final UUID registerUUID, final int registerPosition, final boolean value){
		Log.d(TAG, "writeValueForRegister");
		// Read-modify-write of a 16-bit register: the current value is read, registerPosition is
		// applied as a bit mask rather than a bit index, and the result is written back. false
		// sets the bits and true clears them: status 0x0003 with mask 2 and true gives 0x0001. The
		// return value is the read call's, known before the write runs.
		if(isConnectedWithGatt) {
			return bleInterface.readGattCharacteristicWithUUID(craftyDevice.getDevice(), registerUUID,
				new BleGattCharacteristicReadCallback() {
					@Override
					public void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic) {
						int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						int result = status;
						if(!value) {
							result = status | registerPosition;
						} else {
							result = status & ~registerPosition;
						}
						byte[] newValue = MVapUtility.shortToBytes((short)result);
						bleInterface.writeValueOfGattCharacteristicWithUuid(craftyDevice.getDevice(), registerUUID, newValue,
							new BleGattCharacteristicWriteCallback() {
								@Override
								public void onCharacteristicWriteSucceed(BluetoothGattCharacteristic characteristic) {
									Log.d(TAG, "Writing on characteristic with UUID:" + characteristic.getUuid().toString() + " - Successfull");
								}
								@Override
								public void onCharacteristicWriteFailed(BleError bleError) {
									Log.w(TAG, registerUUID.toString() + " - onCharacteristicWriteFailed: " + bleError.getMessage());
								}
							});
					}
					@Override
					public void onCharacteristicReadFailed(BleError bleError) {
						Log.w(TAG, registerUUID.toString() + " - onCharacteristicReadFailed: " + bleError.getMessage());
					}
				});
		} else {
			return false;
		}
	}
	private void onReset(boolean resetCountdown) {
		// Rereads temperature and settings after a device reset; the countdown is set to 0 only
		// when asked and an activity exists.
		if(resetCountdown && mActivity!=null) mActivity.updateStandbyCountdown(0);
		readAllBLEDataForTemperatureView();
		readAllBLEDataForSettingsView();
	}

	public boolean resetWorkSettings() {
		Log.d(TAG, "resetWorkSettings");
		// Writes the code to SecurityCodeUUID, then 0x01 to ResetToDefaultValuesUUID; once that
		// succeeds it rereads at once and, 7000 ms later on a Timer thread, dismisses the settings
		// spinner and shows the success dialog. The return value is that of the first write call.
		if (isConnectedWithGatt) {
			return bleInterface.writeValueOfGattCharacteristicWithUuid(craftyDevice.getDevice(), BLECharacteristics.SecurityCodeUUID, MVapUtility.shortToBytes((short) 1000),
				new BleGattCharacteristicWriteCallback() {
					@Override
					public void onCharacteristicWriteSucceed(BluetoothGattCharacteristic characteristic) {
						Log.d(TAG, "Writing on characteristic SecurityCode - Successfull");
						byte[] resetToDefaultValueBytes = new byte[]{0x01};
						bleInterface.writeValueOfGattCharacteristicWithUuid(craftyDevice.getDevice(), BLECharacteristics.ResetToDefaultValuesUUID, resetToDefaultValueBytes,
							new BleGattCharacteristicWriteCallback() {
								@Override
								public void onCharacteristicWriteSucceed(BluetoothGattCharacteristic characteristic) {
									Log.d(TAG, "Writing on characteristic ResetToDefaultValues - Successfull");
									// wait 7 sec
									Timer t = new Timer();
									t.schedule(new TimerTask() {
										@Override
										public void run() {
											SettingsTabFragment instance = SettingsTabFragment.getInstance();
											// Without a settings tab there is no spinner to
											// dismiss, so the timer is cancelled and its thread
											// ends.
											if (instance == null) {
												t.cancel();
												return;
											}
											instance.spinningIndicatorDialog.dismiss();
											getActivity().runOnUiThread(() -> {
												MVapMainActivity.showInfoDialog(getActivity(), "Settings have been successfully reset", false);
											});
											t.cancel();//terminate the timer thread
										}
									}, 7000);
									// read all info
									onReset(false);
								}
								@Override
								public void onCharacteristicWriteFailed(BleError bleError) {
									Log.w(TAG, "ResetToDefaultValues - onCharacteristicWriteFailed: " + bleError.getMessage());
								}
							});
					}
					@Override
					public void onCharacteristicWriteFailed(BleError bleError) {
						Log.w(TAG, "SecurityCode - onCharacteristicWriteFailed: " + bleError.getMessage());
					}
				});
		} else {
			return false;
		}
	}
	public void resetConnectionAttributes(boolean serviceReset){
		// Clears the selection and GATT flag; the service flag only when serviceReset is true,
		// since the binding itself is still in place otherwise.
		craftyDevice = null;
		isConnectedWithGatt = false;
		if(serviceReset) {
			isServiceConnected = false;
		}
	}

	/**
	 * Disconnect from device
	 */
	public boolean disconnectBLE() {
		Log.d(TAG, "disconnectBLE");
		// Tells the wearable there's no device before anything else, whatever the Bluetooth state.
		// With Bluetooth off nothing else changes and false is returned; true comes only from an
		// accepted disconnect request for a connected device.
		boolean disconnectResult = false;
		resetWearValues();
		sendWearNoDeviceData();
		if (MVapUtility.isBluetoothTurnedOn(mActivity)) {
			stopScanForBLEDevices();
			if (craftyDevice != null) {
				if (isConnectedWithGatt) {
					// Uses its own callback, so gattConnectionCallback's onStateDisconnected, with
					// its broadcast, doesn't run for this request.
					disconnectResult = bleInterface.disconnectFromGattServer(craftyDevice.getDevice(), new BleGattConnectionCallback() {
						@Override
						public void onStateDisconnectionFailed(BleError bleError) {
							Log.d(TAG, "disconnectBLE - onStateDisconnectionFailed: " + bleError.getMessage());
							// The link is already gone (lost): the same reset as a completed disconnect.
							onStateDisconnected();
						}
						@Override
						public void onStateDisconnecting() {
							Log.d(TAG, "disconnectBLE - onStateDisconnecting");
						}
						@Override
						public void onStateDisconnected() {
							Log.d(TAG, "disconnectBLE - onStateDisconnected");
							// Clears the diagnostic rows, stops the battery timer and drops the
							// selection, keeping the service flag.
							resetDiagnosticValues();
							stopCyclicReadForBatteryCapacity();
							resetConnectionAttributes(false);
						}
						@Override
						public void onStateConnectionFailed(BleError bleError) {
							Log.d(TAG, "disconnectBLE - onStateConnectionFailed: " + bleError.getMessage());
						}
						@Override
						public void onStateConnecting() {
							Log.d(TAG, "disconnectBLE - onStateConnecting");
						}
						@Override
						public void onStateConnected() {
							Log.d(TAG, "disconnectBLE - onStateConnected");
						}
						@Override
						public void onGattServicesDiscoveryFailed(BleError bleError) {
							Log.d(TAG, "disconnectBLE - onGattServicesDiscoveryFailed: " + bleError.getMessage());
						}
						@Override
						public void onGattServicesDiscovered(BluetoothGatt gatt) {
							Log.d(TAG, "disconnectBLE - onGattServicesDiscovered");
						}
						@Override
						public void onUnexpectedStateChange(BleError bleError) {
							Log.d(TAG, "onUnexpectedStateChange: " + bleError.getMessage());
							MVapUtility.broadcast(getActivity(), "/sbbs/disconnect", "", Konstanten.Source.PROGRAM);
						}
					});
				}
			} else {
				// No device selected: clear the diagnostic rows and the GATT flag directly.
				resetDiagnosticValues();
				isConnectedWithGatt = false;
			}
		}
		return disconnectResult;
	}
	/**
	 * Getter to check if connected with gatt
	 */
	public boolean isConnected() {
		return isConnectedWithGatt;
	}
	private void resetDiagnosticValues(){
		// Sets every row to not_available and refreshes the fragment if it exists, so a new device
		// doesn't show the previous device's values.
		for (MVapDiagnosticUUID diagnosticCharacteristic : BLECharacteristics.DiagnosticUUIDs) {
			diagnosticCharacteristic.setCurrentValue(mActivity.getResources().getString(R.string.not_available));
		}
		if(DiagnosticFragment.getInstance()!=null) DiagnosticFragment.getInstance().updateTextViews();
	}
	// check if the check flags are set within the register value
	private boolean isSet(int checkFlags, int registerValue) {
		// All bits of checkFlags must be set: isSet(16, 0x30) is true, isSet(48, 0x10) is false.
		return (registerValue & checkFlags) == checkFlags;
	}

	public static void sendWearInitData(GoogleApiClient gac) {
		// Sends each stored entry as its own message on its own thread, so no order between them
		// is guaranteed; gac is used here, while updateWear and onReceive use the static client.
		for (Map.Entry<String, String> entry : wearValues.entrySet()) {
			new SendMessageThread(entry.getKey(), entry.getValue(), gac, null).start();
		}
	}
}
