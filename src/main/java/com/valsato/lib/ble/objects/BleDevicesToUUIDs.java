/*
 * Keeps a map from a device address to the list of UUID strings recorded for it, filled by
 * addUUIDToDevice and queried in both directions. Lookup by address copies the list into an array,
 * while lookup by UUID scans every device's list. All comparisons are exact string matches, so
 * UUIDs differing only in letter case count as different.
 */
package com.valsato.lib.ble.objects;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class BleDevicesToUUIDs {

	/*****************************************
	 ************** CONSTANTS ****************
	 *****************************************/

	private static final String TAG = AdvertisingData.class.getSimpleName();

	/*****************************************
	 ************ CLASS MEMBERS **************
	 *****************************************/

	private HashMap<String, ArrayList<String>> uuidsByDevice;

	/*****************************************
	 ************** CONSTRUCTOR **************
	 *****************************************/

	public BleDevicesToUUIDs() {
		uuidsByDevice = new HashMap<String, ArrayList<String>>();
	}

	/*****************************************
	 ************ CLASS METHODS **************
	 *****************************************/

	public String getDeviceForUUID(String uuid) {
		ArrayList<String> uuids;
		Set<String> allDevices = uuidsByDevice.keySet();

		// Returns the first device found holding the UUID; if several hold it, which one wins
		// depends on HashMap iteration order. Returns null when none match.
		for (String device : allDevices) {
			uuids = uuidsByDevice.get(device);
			for (String s : uuids) {
				if (s.equals(uuid))
					return device;
			}
		}

		return null;
	}

	public String[] getUUIDsForDeviceAddress(String address) {
		return arrayListToStringArray(uuidsByDevice.get(address));
	}

	private String[] arrayListToStringArray(ArrayList<String> list) {
		String[] result;

		if (list != null) {
			result = new String[list.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = list.get(i);
			}
		} else {
			// An unknown address yields an empty array rather than null, so callers can iterate
			// without a check.
			result = new String[] {};
			Log.w(TAG, "Empty array list. Couldn't convert to String array!");
		}

		return result;
	}

	public void addUUIDToDevice(String address, String uuid) {
		// Reuse the device's UUID list if there is one, otherwise create a
		// new one. The UUID is only added if it is not listed yet.
		ArrayList<String> uuids = uuidsByDevice.get(address);
		boolean isAvailable = false;
		if (uuids != null) {
			for (String s : uuids) {
				if (s.equals(uuid)) {
					isAvailable = true;
				}
			}
		} else {
			uuids = new ArrayList<String>();
		}
		if (!isAvailable) {
			// For a list already in the map the put stores the same list again; for a new list it
			// creates the entry.
			uuids.add(uuid);
			uuidsByDevice.put(address, uuids);
		}
	}

	public void removeDevice(String address) {
		uuidsByDevice.remove(address);
	}

	public int size() {
		return uuidsByDevice.size();
	}

}
