/*
 * Builds the information tab: it inflates the layout, shows the device name from the arguments,
 * and wires each table row so a tap calls the matching method of the optional navigation handler
 * and then records an analytics screen view. The PDF rows first use callPDF to copy a bundled
 * asset into a cache folder, unless it is already there, and pass the resulting File to the
 * handler. A static field keeps the fragment whose view was created last. A local broadcast
 * receiver is registered while the view exists and unregistered in onDestroyView. Disconnecting
 * goes through a confirm dialog and then through static calls on MVapMainActivity and
 * DeviceTabFragment.
 */
package com.belmelio.app.sbapp.information;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.IBleConnectionActivity;
import com.belmelio.app.sbapp.MVapMainActivity;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ble.BLEConnectorCrafty;
import com.belmelio.app.sbapp.device.DeviceTabFragment;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class InformationTabFragment extends Fragment implements IBleConnectionActivity
{
	@SuppressWarnings("unused")
	private static final String TAG = "InformationTabFragment";

	/**
	 * Set in setupMessageReceiver each time a view is created, and cleared in onDestroyView after
	 * it is unregistered.
	 */
	private MessageReceiver messageReceiver;

	/**
	 * Static reference to the instance whose onCreateView ran last; getInstance returns null until
	 * a view has been created, and onDestroyView does not clear it.
	 */
	static private InformationTabFragment mInstance = null;

	/**
	 * Optional; while it is null, row taps still record their analytics screen but navigate
	 * nowhere.
	 */
	protected @Nullable InformationPlaceholderFragment.NavigationHandler navHandler;
	
	public static InformationTabFragment getInstance() {
		return mInstance;
	}
	
	public InformationTabFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nowhere to attach the view, so nothing is built, and
		// mInstance and the receiver stay untouched.
		if (container == null) {
			return null;
		}

		mInstance = this;
		View rootView = inflater.inflate(R.layout.fragment_tab_information, container, false);
		Bundle args = getArguments();
		// Arguments are optional; without them the device name keeps its layout text and
		// setupTableRows gets null, so the quick start row falls back to its default file name.
		if (args != null) {
			TextView tv = rootView.findViewById(R.id.tvInfoDeviceName);
			tv.setText(args.getString("DeviceName"));
		}
		setupTableRows(rootView, args);
		
		Typeface tf = MVapUtility.createTypefaceDefault(getActivity());
		MVapUtility.setTypefaceToTextViews(rootView, tf);

		// Registered only after the view is fully built; onDestroyView undoes this.
		setupMessageReceiver();

		return rootView;
	}

	public void setNavigationHandler(@Nullable InformationPlaceholderFragment.NavigationHandler handler) {
		navHandler = handler;
	}
	
	@Override
	public void onDestroyView() {
		// Pairs with the registration in setupMessageReceiver, so the LocalBroadcastManager stops
		// delivering to the receiver of a destroyed view; nulling the field makes a second call do
		// nothing.
		if (messageReceiver != null) {
			Context ctx = getContext();
			if (ctx != null) {
				LocalBroadcastManager.getInstance(ctx).unregisterReceiver(messageReceiver);
			}
			messageReceiver = null;
		}
		
		// The receiver is released before the base class tears down the view.
		super.onDestroyView();
	}
	
	/**
	 * Records a screen view for the given screen-name resource id, always tagged with the
	 * TYPE_CRAFTY1 device type.
	 */
	private void trackScreen(int resId) {
		AnalyticsTracker analytics = AnalyticsTracker.getInstance();
		analytics.trackScreen(getActivity(), resId, Konstanten.TYPE_CRAFTY1);
	}

	/**
	 * Required by IBleConnectionActivity; this fragment takes no action when asked to scan.
	 */
	@Override
	public void startScan(boolean scanIsActivatedInSettings)
	{

	}

	/**
	 * Receiver for local broadcasts matching the ACTION_SEND filter built in setupMessageReceiver,
	 * alive from onCreateView to onDestroyView.
	 */
	private class MessageReceiver extends BroadcastReceiver {
		public MessageReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String path = intent.getStringExtra("path");
			String message = intent.getStringExtra("message");
		}
	}
	
	
	/**
	 * Connection state comes from the static flag in MVapMainActivity, not from this fragment.
	 */
	private boolean isConnected() {

		return MVapMainActivity.isConnectedWithDevice();
	}
	
	
	/**
	 * With a connection it asks for confirmation before disconnecting; without one it starts a
	 * scan instead, passing true. It returns at once if the fragment has no activity.
	 */
	private void disconnectDevice() {
		final FragmentActivity currentActivity = getActivity();
		if (currentActivity == null) {
			return;
		}
		
		
		if (isConnected()) {
			final Dialog dialog = new Dialog(currentActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.confirm_dialog);

			TextView titleText = dialog.findViewById(R.id.popupDialogText);
			// The prompt is the confirm string with the device name string inserted as its format
			// argument.
			titleText.setText(getString(R.string.popup_disconnect_confirm, getString(R.string.device_name_crafty)));

			Typeface tf = MVapUtility.createTypefaceDefault(currentActivity);
			MVapUtility.setTypeface(titleText, tf);

			Button okButton = dialog.findViewById(R.id.popupDialogOkButton);
			// OK dismisses and then disconnects; the No button only dismisses.
			okButton.setOnClickListener(view -> {
				dialog.dismiss();
				doDisconnectDevice();
			});
			Button dismissButton = dialog.findViewById(R.id.popupDialogNoButton);
			dismissButton.setOnClickListener(view -> dialog.dismiss());
			
			dialog.show();
		}
		else {
			MVapMainActivity.startScan(currentActivity, true);
		}
	}
	
	/**
	 * Steps run in order: drop the BLE link, reset the stored serial number to the not-available
	 * text, show a success dialog, then reset the device tab view.
	 */
	private void doDisconnectDevice() {
		MVapMainActivity.disconnectForConnectingToOtherBLEDevice();
		MVapMainActivity.setSerialNumber(getResources().getString(R.string.not_available));
		MVapMainActivity.showInfoDialog(getActivity(), getString(R.string.setting_disconnect_succesfully, getString(R.string.device_name_crafty)), true);
		DeviceTabFragment.getInstance().resetView();
	}

	private void openWebLink(int urlResId) {
		String url = getResources().getString(urlResId);
		Intent iWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Activity activity = getActivity();
		if (activity != null) {
			// The chooser, which has no title, makes the user pick an app each time instead of the
			// link opening silently in a default handler.
			activity.startActivity(Intent.createChooser(iWeb, null));
		}
	}
	
	// Copies the PDF from the assets into a cache folder (if not there yet) and returns the copied file
	private File callPDF(String fileName, String directory) {
		Activity activity = getActivity();
		if (activity == null) {
			Log.w(TAG, "Activity is null, cannot call PDF.");
			return null;
		}
		
		AssetManager assetManager = activity.getAssets();
		InputStream in = null;
		OutputStream out = null;
		File file = null;
		try {
			String SDCardSavePath = "";

			// Up to API 23 (M) the base is the external storage root, and on later versions it is
			// the app's data directory; either way the file lands under
			// /Android/data/<package>/cache/, e.g. .../cache/quickStartManual.pdf.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				SDCardSavePath = Environment.getExternalStorageDirectory().getPath();
			} else {
				SDCardSavePath = getContext().getDataDir().getPath();
			}
			String newFileAbsolutePath = SDCardSavePath + "/Android/data/" + getActivity().getPackageName() + "/cache/";
			file = new File(newFileAbsolutePath, fileName);
			File fileDir = file.getParentFile();
			// An existing file is reused as it is; the asset is copied only when the file is
			// missing, read from directory + fileName, e.g. pdfs/ + quickStartManual.pdf.
			if (!file.exists()) {
				fileDir.mkdirs();
				in = assetManager.open(directory + fileName);
				out = new FileOutputStream(newFileAbsolutePath + fileName);
				MVapUtility.copyFile(in, out);
				// Streams are closed and nulled on success, so the finally block has nothing left
				// to close; after an exception they are still set and get closed there.
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			}

			return file;
		} catch (IOException e) {
			// On an I/O failure the user sees a short toast and the method falls through to return
			// null, which the row handlers check before navigating.
			Toast.makeText(activity, "Sorry, could not open pdf!", Toast.LENGTH_SHORT).show();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
		}

		return null;
	}
	
	/**
	 * Does the same copy-to-cache step as callPDF, but always under the external storage root
	 * whatever the API level, and then hands the file to an external viewer instead of returning
	 * it.
	 */
	private void openPDF(String fileName, String directory) {
		Activity activity = getActivity();
		if (activity == null) {
			Log.w(TAG, "Activity is null, cannot read PDF file.");
			return;
		}
		
		AssetManager assetManager = activity.getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			String newFileAbsolutePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getActivity().getPackageName() + "/cache/";
			File file = new File(newFileAbsolutePath, fileName);
			File fileDir = file.getParentFile();
			if (!file.exists()) {
				fileDir.mkdirs();
				in = assetManager.open(directory + fileName);
				out = new FileOutputStream(newFileAbsolutePath + fileName);
				MVapUtility.copyFile(in, out);
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			}
			
			Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
			pdfIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
			PackageManager pm = activity.getPackageManager();
			List<ResolveInfo> appsList = pm.queryIntentActivities(pdfIntent, 0);
			// The intent is started only when at least one installed activity can view a PDF;
			// otherwise a long toast asks for a reader, so startActivity never runs without a
			// handler.
			if (appsList.size() > 0) {
				startActivity(pdfIntent);
			} else {
				Toast.makeText(activity, "Please install any pdf-reader app!", Toast.LENGTH_LONG).show();
			}

		} catch (IOException e) {
			Toast.makeText(activity, "Sorry, could not open pdf!", Toast.LENGTH_SHORT).show();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Creates the fragment with msg in its arguments under the key "msg"; arguments set this way
	 * survive recreation by the system, unlike constructor parameters.
	 */
	public static InformationTabFragment newInstance(String msg) {
		InformationTabFragment fragment = new InformationTabFragment();
		Bundle args = new Bundle();
		args.putString("msg", msg);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Each row handler calls the navigation handler when one is set and then tracks its screen,
	 * whether or not any navigation happened.
	 */
	protected void setupTableRows(View rootView, Bundle args) {
		View separatorV = rootView.findViewById(R.id.viewLeer);

		// The separator matches the parent's width, and its height is the width_crafty dimension
		// in pixels rounded to an int, e.g. 12.6 px becomes 13.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(getResources().getDimension(R.dimen.width_crafty)));
		final View plantsTableRow = rootView.findViewById(R.id.tableRowPlantsTable);
		final View quickStartTableRow = rootView.findViewById(R.id.tableRowQuickStart);
		final View instructionTableRow = rootView.findViewById(R.id.tableRowInstruction);
		final View shopTableRow = rootView.findViewById(R.id.tableRowShop);
		final View generalTermsTableRow = rootView.findViewById(R.id.tableRowGeneralTerms);
		final View contactTableRow = rootView.findViewById(R.id.tableRowContact);
		final View analyticsTableRow = rootView.findViewById(R.id.tableRowAnalytics);
		final View fwUpdateTableRow = rootView.findViewById(R.id.tableRowFWUpdate);

		plantsTableRow.setOnClickListener(v -> {
			if (navHandler != null) {
				navHandler.onPlants();
			}
			trackScreen(R.string.analyticsTrackerScreenNamePlantsOverview);
		});

		quickStartTableRow.setOnClickListener(v -> {
			// The default name is used when there are no arguments or they lack the key.
			String pdfName = (args != null) ? args.getString("QuickStartFilename", "quickStartManual.pdf") : "quickStartManual.pdf";
			// The quick start PDF comes from the pdfs/ asset folder; the handler gets the file
			// only when the copy succeeded.
			File file = callPDF(pdfName, "pdfs/");
			
			if (navHandler != null && file != null) {
				navHandler.onPDF(file);
			}
			trackScreen(R.string.analyticsTrackerScreenNameQuickStartManual);
		});

		instructionTableRow.setOnClickListener(v -> {
			// The manual's file name is picked by BLEConnectorCrafty.isCraftyPlus(), and the file
			// is read from the pdfs/manual/ asset folder.
			String pdfName = getString(BLEConnectorCrafty.isCraftyPlus() ? R.string.manual_for_plus : R.string.manual);
			File file = callPDF(pdfName, "pdfs/manual/");
			
			if (navHandler != null && file != null) {
				navHandler.onPDF(file);
			}
			trackScreen(R.string.analyticsTrackerScreenNameInstructionsOfUse);
		});

		shopTableRow.setOnClickListener(v -> {
			if (navHandler != null) {
				navHandler.onWeb(String.valueOf(R.string.belmelio_shop_url));
			}
			trackScreen(R.string.analyticsTrackerScreenNameShop);
		});

		generalTermsTableRow.setOnClickListener(v -> {
			if (navHandler != null) {
				navHandler.onLegalInformation();
			}
			trackScreen(R.string.analyticsTrackerScreenNameLegalInformation);
		});
		contactTableRow.setOnClickListener(v -> {
			if (navHandler != null) {
				navHandler.onWebContact(String.valueOf(R.string.belmelio_support_url));
			}
			trackScreen(R.string.analyticsTrackerScreenNameSupport);
		});
		analyticsTableRow.setOnClickListener(v -> {
			if (navHandler != null) {
				navHandler.onAnalytics();
			}
			trackScreen(R.string.analyticsTrackerScreenNameAnalytics);
		});
		
		// This row may be absent from the layout, so it is wired only when found; the other rows
		// are assumed present.
		if (fwUpdateTableRow != null) {
			fwUpdateTableRow.setOnClickListener(v -> {
				if (navHandler != null) {
					navHandler.onFWUpdate();
				}
				trackScreen(R.string.analyticsTrackerScreenNameFWUpdate);
			});
		}

		  separatorV.setLayoutParams(lp); 
	}

	/**
	 * The receiver object is created even without a context but is registered only with one;
	 * onDestroyView likewise unregisters only when a context is available.
	 */
	protected void setupMessageReceiver() {
		Context ctx = getContext();
		IntentFilter filter;
		filter = new IntentFilter(Intent.ACTION_SEND);
		messageReceiver = new MessageReceiver();

		if (ctx != null) {
			LocalBroadcastManager.getInstance(ctx).registerReceiver(messageReceiver, filter);
		}
	}
}
