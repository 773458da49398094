/*
 * Lists the error kinds passed to the library's failure callbacks, each with a fixed message and a
 * status code, where -1 means no code. getMessage appends the code only when one is set.
 */
package com.valsato.lib.ble.objects;

import android.bluetooth.BluetoothGatt;

public enum BleError {

	/* ATTRIBUTE ERRORS */
	REQUESTED_UUID_NOT_SUPPORTED("The requested UUID is not supported.", BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED), 
	NOT_READABLE("The requested attribute is not readable.", BluetoothGatt.GATT_READ_NOT_PERMITTED), 
	NOT_WRITABLE("The requested attribute is not writable.", BluetoothGatt.GATT_WRITE_NOT_PERMITTED), 
	NOT_NOTIFIABLE("The requested attribute is not notifiable."),
	INVALID_ATTRIBUTE_LENGTH("The length of the attribute is exceeds the maximum length.", BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH),
	INVALID_OFFSET("The read / write operation has an invalid offset.", BluetoothGatt.GATT_INVALID_OFFSET),
	INSUFFICIENT_ENCRYPTION("The encryption for the operation is insufficient.", BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION),
	INSUFFICIENT_AUTHENTICATION("Authentication insufficient to perform the operation.", BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION),
	
	/* GATT CLIENT ERROR */
	GATT_FAILURE("A GATT operation failed.", BluetoothGatt.GATT_FAILURE),
	
	/* OTHER ERROR */
	READ_REQUEST_FAILED("The initiation of the read request failed."),
	WRITE_REQUEST_FAILED("The initiation of the write request failed."),
	NOTIFICATION_REQUEST_FAILED("The initiation of the notification request failed."), 
	GATT_RETRIEVE_FAILED("Couldn't find GATT service for the given device"),
	OTHER_FAILURE("An unknown problem occurred while processing the request.");
	
	private String message;
	private int statusCode;
	
	BleError(String message, int statusCode) {
		this.message = message;
		this.statusCode = statusCode;
	}

	BleError(String message) {
		this.message = message;
		this.statusCode = -1;
	}
	
	/**
	 * Enum constants are single shared instances, so a code set here is seen by every holder of
	 * that constant and stays until set again.
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	/**
	 * Example: after setStatusCode(5) on NOT_NOTIFIABLE this returns "The requested attribute is
	 * not notifiable. [Status code: 5]"; setting -1 again drops the suffix.
	 */
	public String getMessage() {
		return (statusCode != -1)
				? message + " [Status code: " + this.statusCode +"]"
				: message;
	}
	
}
