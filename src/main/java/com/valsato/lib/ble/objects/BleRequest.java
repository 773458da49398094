package com.valsato.lib.ble.objects;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.valsato.lib.ble.callbacks.BleGattCharacteristicChangeCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicReadCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicWriteCallback;

/**
 * One pending characteristic operation: target device, characteristic, request type and the
 * callback matching that type. Only the callback for the type is set by a constructor; the other
 * two are null.
 */
public class BleRequest {

	/*****************************************
	 *********** REQUEST TYPE ENUM ***********
	 *****************************************/

	public enum BleRequestType {
		/**
		 * Each constructor fixes the type by the static type of its callback argument.
		 */
		READ, WRITE, NOTIFICATION
	}

	/*****************************************
	 ************** CLASS MEMBERS ************
	 *****************************************/

	private BleRequestType type;

	private BluetoothDevice device;

	private BluetoothGattCharacteristic characteristic;

	private BleGattCharacteristicReadCallback readCallback;
	private BleGattCharacteristicWriteCallback writeCallback;
	private BleGattCharacteristicChangeCallback changeCallback;

	/**
	 * Null unless one of the data constructors is used; the array is stored as given, not copied.
	 */
	private byte[] data;

	/*****************************************
	 ************* CONSTRUCTORS **************
	 *****************************************/

	/**
	 * Creates a request that uses the read callback
	 * {@link BleGattCharacteristicReadCallback}
	 * 
	 * @param device
	 * @param characteristic
	 * @param callback
	 */
	public BleRequest(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
			BleGattCharacteristicReadCallback callback) {
		// A bare null callback matches all three overloads and does not compile, so it must be
		// cast to the wanted callback type.
		this.type = BleRequestType.READ;

		this.device = device;
		this.characteristic = characteristic;

		this.readCallback = callback;
		this.writeCallback = null;
		this.changeCallback = null;

		this.data = null;
	}

	/**
	 * Creates a request that uses the write callback
	 * {@link BleGattCharacteristicWriteCallback}
	 * 
	 * @param device
	 * @param characteristic
	 * @param callback
	 */
	public BleRequest(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
			BleGattCharacteristicWriteCallback callback) {
		this.type = BleRequestType.WRITE;

		this.device = device;
		this.characteristic = characteristic;

		this.readCallback = null;
		this.writeCallback = callback;
		this.changeCallback = null;

		this.data = null;
	}

	/**
	 * Creates a request that uses the characteristic change callback
	 * {@link BleGattCharacteristicChangeCallback}
	 * 
	 * @param device
	 * @param characteristic
	 * @param callback
	 */
	public BleRequest(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
			BleGattCharacteristicChangeCallback callback) {
		this.type = BleRequestType.NOTIFICATION;

		this.device = device;
		this.characteristic = characteristic;

		this.readCallback = null;
		this.writeCallback = null;
		this.changeCallback = callback;

		this.data = null;
	}

	/**
	 * Creates a request that uses the read callback
	 * {@link BleGattCharacteristicReadCallback}.
	 * The given byte array is stored as request data.
	 * 
	 * @param device
	 * @param characteristic
	 * @param callback
	 * @param data
	 */
	public BleRequest(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
			BleGattCharacteristicReadCallback callback, byte[] data) {
		this.type = BleRequestType.READ;

		this.device = device;
		this.characteristic = characteristic;

		this.readCallback = callback;
		this.writeCallback = null;
		this.changeCallback = null;

		this.data = data;
	}

	/**
	 * Creates a request that uses the write callback
	 * {@link BleGattCharacteristicWriteCallback}.
	 * The given byte array is stored as request data.
	 * 
	 * @param device
	 * @param characteristic
	 * @param callback
	 * @param data
	 */
	public BleRequest(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
			BleGattCharacteristicWriteCallback callback, byte[] data) {
		this.type = BleRequestType.WRITE;

		this.device = device;
		this.characteristic = characteristic;

		this.readCallback = null;
		this.writeCallback = callback;
		this.changeCallback = null;

		this.data = data;
	}

	/**
	 * Creates a request that uses the characteristic change callback
	 * {@link BleGattCharacteristicChangeCallback}. The given byte
	 * array is stored as request data.
	 * 
	 * @param device
	 * @param characteristic
	 * @param callback
	 * @param data
	 */
	public BleRequest(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
			BleGattCharacteristicChangeCallback callback, byte[] data) {
		this.type = BleRequestType.NOTIFICATION;

		this.device = device;
		this.characteristic = characteristic;

		this.readCallback = null;
		this.writeCallback = null;
		this.changeCallback = callback;

		this.data = data;
	}

	/*****************************************
	 ********** GETTERS AND SETTERS **********
	 *****************************************/

	public BleRequestType getType() {
		return type;
	}

	/**
	 * Setters do not keep type and callbacks in step: changing the type leaves the callback fields
	 * as they are.
	 */
	public void setType(BleRequestType type) {
		this.type = type;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

	public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
		this.characteristic = characteristic;
	}

	public BleGattCharacteristicReadCallback getReadCallback() {
		return readCallback;
	}

	public void setReadCallback(BleGattCharacteristicReadCallback readCallback) {
		this.readCallback = readCallback;
	}

	public BleGattCharacteristicWriteCallback getWriteCallback() {
		return writeCallback;
	}

	public void setWriteCallback(BleGattCharacteristicWriteCallback writeCallback) {
		this.writeCallback = writeCallback;
	}

	public BleGattCharacteristicChangeCallback getChangeCallback() {
		return changeCallback;
	}

	public void setChangeCallback(BleGattCharacteristicChangeCallback changeCallback) {
		this.changeCallback = changeCallback;
	}

	/**
	 * Returns the stored array itself, so changes by the caller affect this request.
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
