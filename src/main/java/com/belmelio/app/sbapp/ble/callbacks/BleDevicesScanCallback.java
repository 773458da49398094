/*
 * Receives the events of a Bluetooth LE scan: start, finish, failure with a GattScanException, and
 * each device found with its RSSI and advertising data.
 */
package com.belmelio.app.sbapp.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import com.valsato.lib.ble.exceptions.GattScanException;
import com.valsato.lib.ble.objects.AdvertisingData;

public interface BleDevicesScanCallback {

	void onScanStarted();

	void onScanFinished();

	void onScanFailed(GattScanException exception);

	void onBleDeviceFound(BluetoothDevice device, int rssi, AdvertisingData advertisingData);
}
