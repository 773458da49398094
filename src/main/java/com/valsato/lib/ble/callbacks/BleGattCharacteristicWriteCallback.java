package com.valsato.lib.ble.callbacks;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valsato.lib.ble.objects.BleError;

/**
 * Receives the outcome of one characteristic write: the written characteristic on success, or a
 * BleError on failure.
 */
public interface BleGattCharacteristicWriteCallback {

	/**
	 * Called if a {@link BluetoothGattCharacteristic} write request for a
	 * {@link BluetoothDevice} successfully finished.
	 * 
	 * @param characteristic
	 *            The characteristics that is written to the
	 *            {@link BluetoothDevice}
	 */
	void onCharacteristicWriteSucceed(BluetoothGattCharacteristic characteristic);

	/** Called if the write request fails */
	void onCharacteristicWriteFailed(BleError bleError);

}
