package com.valsato.lib.ble.callbacks;

/**
 * Receives state changes of the Bluetooth adapter; each method stands for one adapter state.
 */
public interface BleBluetoothCallback {

	/** Called when the bluetooth adapter got turned on */
	void onStateTurnedOn();

	/** Called when the bluetooth adapter is in the process to turn on */
	void onStateTurningOn();

	/** Called when the bluetooth adapter got turned off */
	void onStateTurnedOff();

	/** Called when the bluetooth adapter is in the process to turn off */
	void onStateTurningOff();

}
