/*
 * Hosts the nested fragments of the Volcano information tab, and picks the root check, back
 * navigation and home-icon broadcast from the type of the active child. While its view exists, it
 * listens for local broadcasts and turns the firmware opmode signal into the update navigation of
 * its handler.
 */
package com.belmelio.app.sbapp.volcano.information;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.information.InformationPlaceholderFragment;
import com.belmelio.app.sbapp.information.PlantInfoFragment;
import com.belmelio.app.sbapp.ui.ITabFragment;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;

public class VInformationPlaceholderFragment extends InformationPlaceholderFragment implements ITabFragment {

	private static final String TAG = "VInformationPlaceHolder";

	/**
	 * Created anew each time a view is created, and cleared when the view is destroyed.
	 */
	protected  MessageReceiver messageReceiver;

	@Override
	protected View getInflatedView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_volcano_placeholder_information, container, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The receiver is registered before super builds the view; if there is no context, the
		// receiver is created but never registered.
		registerMessageReceiver();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Registered anew with each view, so it is unregistered with each view.
		if (messageReceiver != null && getContext() != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
			messageReceiver = null;
		}
		super.onDestroyView();
	}

	@Override
	public boolean isOnRootFragment() {
		return active instanceof VInformationTabFragment;
	}

	@Override
	protected void broadcastHomeNavStatus() {
		MVapUtility.broadcastValue(getContext(), "/sbbs/navhomeicon", active instanceof VInformationTabFragment, Konstanten.Source.PROGRAM);
	}

	/**
	 * From the root, the handler broadcasts a tab navigation with value 0, and plant details
	 * return to the plant list. The firmware screen cannot be left while an update runs. If an
	 * update is required, it broadcasts -1 instead of showing the main fragment.
	 */
	@Override
	public void onBackPressed() {
		if(active instanceof VInformationTabFragment) {
			MVapUtility.broadcastValue(getActivity(), "/sbbs/navtotab", 0, Konstanten.Source.HANDHELD_BUTTON);
		} else if(active instanceof PlantInfoFragment) {
			showPlantsFragment();
		} else if(active instanceof FWUpdateFragment) {
			if(((FWUpdateFragment)active).isUpdateRunning()) {
				return;
			}
			if(VolcanoMainActivity.isFWUpdateRequired()) {
				MVapUtility.broadcastValue(getActivity(), "/sbbs/navtotab", -1, Konstanten.Source.HANDHELD_BUTTON);
			} else {
				showMainFragment();
			}
		} else {
			showMainFragment();
		}
	}

	@Override
	public void showMainFragment() {
		// Each call builds a fresh tab fragment, passing on this fragment's arguments and
		// navigation handler.
		VInformationTabFragment fragment = new VInformationTabFragment();
		fragment.setArguments(getArguments());
		fragment.setNavigationHandler(navHandler);
		transitionToNewFragment(fragment);
	}

	@Override
	public void onLostFocus() {

	}

	protected void registerMessageReceiver() {
		// Same action string as the filter in FWUpdateFragment, so both receivers get the same
		// local broadcasts.
		IntentFilter filter = new IntentFilter("android.intent.action.SEND");
		messageReceiver = new VInformationPlaceholderFragment.MessageReceiver();
		Context context = this.getContext();
		if(context != null) {
			LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, filter);
		}
	}

	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// a device switching into its firmware operation mode triggers the update navigation
			if("/sbbs/fw/opmode".equals(intent.getStringExtra("path")) && intent.getBooleanExtra("value", false)
					&& navHandler != null) {
				navHandler.onFWUpdate();
			}
		}
	}
}
