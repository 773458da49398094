package com.valsato.lib.ble.callbacks;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valsato.lib.ble.objects.BleError;

/**
 * Receives value changes of a notified characteristic; a failed notification request is reported
 * through a BleError instead.
 */
public interface BleGattCharacteristicChangeCallback {

	/**
	 * Called if a GATT characteristics value is changed on the
	 * {@link BluetoothDevice}
	 * 
	 * @param characteristic
	 *            The characteristics that changed on the
	 *            {@link BluetoothDevice}
	 */
	void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

	/** Called if the notification request fails */
	void onCharacteristicChangedFailed(BleError bleError);

}
