/*
 * Receives the RSSI read from a connected GATT peer, or the failure status.
 */
package com.belmelio.app.sbapp.ble.callbacks;

import android.bluetooth.BluetoothGatt;

public interface BleGattReadRemoteRssiCallback {

	void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi);

	void onReadRemoteRssiFailed(BluetoothGatt bluetoothGatt, int status);
}
