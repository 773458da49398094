package com.valsato.lib.ble.objects;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Maps device addresses to the UUID strings seen for them; each UUID appears at most once per
 * device.
 */
public class BleDevicesToUUIDs {

	/*****************************************
	 ************** CONSTANTS ****************
	 *****************************************/

	private static final String TAG = AdvertisingData.class.getSimpleName();

	/*****************************************
	 ************ CLASS MEMBERS **************
	 *****************************************/

	private HashMap<String, ArrayList<String>> list;

	/*****************************************
	 ************** CONSTRUCTOR **************
	 *****************************************/

	public BleDevicesToUUIDs() {
		list = new HashMap<String, ArrayList<String>>();
	}

	/*****************************************
	 ************ CLASS METHODS **************
	 *****************************************/

	public String getDeviceForUUID(String uuid) {
		// Linear search over all devices. If several share the UUID, HashMap order decides which
		// is returned; null if none has it.
		ArrayList<String> tmp;
		Set<String> allDevices = list.keySet();

		for (String device : allDevices) {
			tmp = list.get(device);
			for (String s : tmp) {
				if (s.equals(uuid))
					return device;
			}
		}

		return null;
	}

	public String[] getUUIDsForDeviceAddress(String address) {
		ArrayList<String> tmp = list.get(address);
		return arrayListToStringArray(tmp);
	}

	/**
	 * An unknown address gives a null list and so an empty array, logged as a warning.
	 */
	private String[] arrayListToStringArray(ArrayList<String> list) {
		String[] result;

		if (list != null) {
			result = new String[list.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = list.get(i);
			}
		} else {
			result = new String[] {};
			Log.w(TAG, "Empty array list. Couldn't convert to String array!");
		}

		return result;
	}

	public void addUUIDToDevice(String address, String uuid) {
		// Reuse the device's UUID list if there is one, otherwise create a
		// new one. The UUID is only added if it is not listed yet.
		ArrayList<String> tmp = list.get(address);
		boolean isAvailable = false;
		if (tmp != null) {
			for (String s : tmp) {
				if (s.equals(uuid)) {
					isAvailable = true;
				}
			}
		} else {
			tmp = new ArrayList<String>();
		}
		if (!isAvailable) {
			tmp.add(uuid);
			list.put(address, tmp);
		}
	}

	public void removeDevice(String address) {
		list.remove(address);
	}

	public int size() {
		return list.size();
	}

}
