/*
 * Checked exception whose no-argument form uses the class name as its message.
 */
package com.valsato.lib.ble.exceptions;

public class GattRetrieveException extends Exception {
	
	private static final long serialVersionUID = -8847126391479601820L;

	public GattRetrieveException() {
		this("GattRetrieveException");
	}

	public GattRetrieveException(String msg) {
		super(msg);
	}
	
}
