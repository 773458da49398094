package com.valsato.lib.ble.callbacks;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valsato.lib.ble.objects.BleError;

/**
 * Receives the outcome of one characteristic read: the characteristic holding the read value, or a
 * BleError on failure.
 */
public interface BleGattCharacteristicReadCallback {

	/**
	 * Called if a {@link BluetoothGattCharacteristic} read request for a
	 * {@link BluetoothDevice} successfully finished. The read data is returned
	 * to the caller
	 * 
	 * @param characteristic
	 *            The characteristics that is read from the
	 *            {@link BluetoothDevice}
	 */
	void onCharacteristicReadSucceed(BluetoothGattCharacteristic characteristic);

	/** Called if the read request fails */
	void onCharacteristicReadFailed(BleError bleError);

}
