package com.valsato.lib.ble.callbacks;

import android.bluetooth.BluetoothGatt;

import com.valsato.lib.ble.objects.BleError;

/**
 * Receives connection and service discovery events of a GATT client. Connecting, connected,
 * disconnecting and disconnected report normal transitions, while an unexpected disconnect and a
 * failed connect, disconnect or discovery each come with a BleError. Only onGattServicesDiscovered
 * hands over the BluetoothGatt instance for the device.
 */
public interface BleGattConnectionCallback {
	
	/** Called if the {@link BluetoothGatt} client is trying to connect to the {@link BluetoothDevice} */
	void onStateConnecting();
	
	/**
	 * Called if the {@link BluetoothGatt} client is connected to a
	 * {@link BluetoothDevice} (Successfully finished connection request).
	 */
	void onStateConnected();

	/** Called if the {@link BluetoothGatt} client is trying to disconnect from the {@link BluetoothDevice} */
	void onStateDisconnecting();
	
	/** Called if the {@link BluetoothGatt} client is disconnected from the {@link BluetoothDevice} */
	void onStateDisconnected();
	
	/** Called if the {@link BluetoothGatt} client disconnects unexpectedly */
	void onUnexpectedStateChange(BleError bleError);
	
	/** Called if the {@link BluetoothGatt} client fails to connect to a {@link BluetoothDevice} */
	void onStateConnectionFailed(BleError bleError);
	
	/** Called if the {@link BluetoothGatt} client fails to disconnect from a {@link BluetoothDevice} */
	void onStateDisconnectionFailed(BleError bleError);
	
	/**
	 * Called if the {@link BluetoothGatt} client successfully finished to
	 * discover all {@link BluetoothGattService}s for a certain
	 * {@link BluetoothDevice}.<br>
	 * <br>
	 * An instance of {@link BluetoothGatt} for the given
	 * {@link BluetoothDevice} is passed to the caller.
	 * 
	 * @param gatt The {@link BluetoothGatt} instance for the {@link BluetoothDevice} 
	 */
	void onGattServicesDiscovered(BluetoothGatt gatt);
	
	/**
	 * Called if the {@link BluetoothGatt} client has failed while trying to
	 * discover all {@link BluetoothGattService}s for a certain
	 * {@link BluetoothDevice}
	 * 
	 * @param bleError
	 *            The basic {@link BleError} object
	 */
	void onGattServicesDiscoveryFailed(BleError bleError);
	
}
