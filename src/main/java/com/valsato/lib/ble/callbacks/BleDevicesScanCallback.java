package com.valsato.lib.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import com.valsato.lib.ble.exceptions.GattScanException;
import com.valsato.lib.ble.objects.AdvertisingData;

/**
 * Receives scan lifecycle events; onBleDeviceFound hands over each found device together with its
 * advertising data already parsed into structures.
 */
public interface BleDevicesScanCallback {

	/** Called when the scan was started */
	void onScanStarted();

	/** Called when the scan is finished */
	void onScanFinished();

	/** Called when the scan is failed by some error */
	void onScanFailed(GattScanException exception);

	/**
	 * Called when a new device is found during the scan
	 * 
	 * @param device 
	 * 			Found device
	 * @param advertisingData 
	 * 			The advertising data of the found device
	 */
	void onBleDeviceFound(BluetoothDevice device, AdvertisingData advertisingData);

}
