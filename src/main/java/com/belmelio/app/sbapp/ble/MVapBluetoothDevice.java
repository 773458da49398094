/*
 * Pairs a platform BluetoothDevice with the serial number read from its advertisement and the
 * oldCrafty flag. Equality and hash use only the serial number, so two sightings with the same
 * serial compare equal.
 */
package com.belmelio.app.sbapp.ble;

import android.bluetooth.BluetoothDevice;

public class MVapBluetoothDevice {

	private BluetoothDevice device;
	private String serialNumber;
	private boolean isOldCraftyDevice;

	public MVapBluetoothDevice(BluetoothDevice btdevice, String serialNumber, boolean oldCrafty){
		this.device = btdevice;
		this.serialNumber = serialNumber;
		isOldCraftyDevice = oldCrafty;
	}

	public BluetoothDevice getDevice(){
		return this.device;
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	public boolean isOldCraftyDevice() {
		return isOldCraftyDevice;
	}

	public void setOldCraftyDevice(boolean oldCrafty) {
		this.isOldCraftyDevice = oldCrafty;
	}

	@Override
	public boolean equals(Object o){
		// Any null serial on either side makes instances unequal, except the same instance
		// compared with itself.
		if(o == null){
			return false;
		}

		if(this == o){
			return true;
		}

		String sn = this.getSerialNumber();

		if(sn == null){
			return false;
		}

		if(!(o instanceof MVapBluetoothDevice)){
			return false;
		}

		String osn = ((MVapBluetoothDevice)o).getSerialNumber();

		if(osn == null){
			return false;
		}

		return sn.equals(osn);
	}

	@Override
	public int hashCode(){
		// Uses only the serial number, matching equals.
		return getSerialNumber().hashCode();
	}
}
