/*
 * Checked exception whose no-argument constructor reuses its own class name as the message text.
 */
package com.valsato.lib.ble.exceptions;

public class GattScanException extends Exception {
	
	private static final long serialVersionUID = -4929922125552687384L;

	public GattScanException() {
		this("GattScanException");
	}

	public GattScanException(String msg) {
		super(msg);
	}
	
}
