/*
 * Hosts the device tab area by swapping a DeviceTabFragment or a DiagnosticFragment into
 * R.id.deviceFragmentPlaceholder, adding each swap to the back stack. The last instance that built
 * its view is kept in a static field for other classes to reach. Before showing diagnostics it
 * takes the tab's state Bundle. The next DeviceTabFragment receives that Bundle as its arguments,
 * so the tab's state carries over.
 */
package com.belmelio.app.sbapp.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belmelio.app.sbapp.R;

public class DevicePlaceholderFragment extends Fragment {

	//region Instance

	private static DevicePlaceholderFragment mInstance;

	public static DevicePlaceholderFragment getInstance() {
		return mInstance;
	}

	//endregion

	//region Life Cycle

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built, and the static instance stays unchanged.
		if (container == null) return null;
		mInstance = this;

		FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_placeholder_device, container, false);
		// Passing false leaves the first tab's isOnScreen flag unset.
		showMainFragment(false);

		return layout;
	}

	//endregion

	//region View

	public void showMainFragment() {
		showMainFragment(true);
	}

	public void showMainFragment(boolean isOnScreen) {
		DeviceTabFragment oldDeviceFragment = DeviceTabFragment.getInstance();
		if (oldDeviceFragment != null) {
			// The outgoing tab is marked off screen before it is replaced.
			oldDeviceFragment.isOnScreen.set(false);
		}

		DeviceTabFragment fragment = new DeviceTabFragment();
		fragment.setArguments(savedInstanceState);
		if (isOnScreen) {
			fragment.isOnScreen.set(true);
		}

		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		transaction.replace(R.id.deviceFragmentPlaceholder, fragment);
		transaction.addToBackStack(null);

		transaction.commit();
	}

	public void showDiagnosticFragment() {
		// Needs a DeviceTabFragment instance to exist. The state taken here becomes the arguments
		// of the tab built by the next showMainFragment call.
		savedInstanceState = DeviceTabFragment.getInstance().getInstanceState();

		Fragment fragment = new DiagnosticFragment();

		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		transaction.replace(R.id.deviceFragmentPlaceholder, fragment);
		transaction.addToBackStack(null);

		transaction.commit();
	}

	public void resetSavedInstanceState() {
		// With this cleared, the next tab is created with null arguments.
		savedInstanceState = null;
		DeviceTabFragment.getInstance().resetView();
	}

	public void setSavedInstanceState(Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		// Expects a non-null Bundle, whose Firmware string and BLE_Firmware byte array are passed
		// on to the current tab.
		DeviceTabFragment.getInstance().onVersionsRead(savedInstanceState.getString("Firmware"), savedInstanceState.getByteArray("BLE_Firmware"));
	}

	//endregion

	//region Properties

	private Bundle savedInstanceState;

	//endregion

	//region Destroy

	//endregion
}
