/*
 * Start screen that lets the user pick one of two device types, stores an optional auto-start
 * choice, and opens the matching main screen. onCreate moves old stored serial numbers to the new
 * layout, checks location services, and may show a first-run analytics dialog. It then wires the
 * click listeners and either runs a pending firmware reconnect or auto-starts from the stored
 * "autostart.type". Every route to a device screen goes through start, which requires GPS and fine
 * location permission, saves "current.type", launches the screen and finishes this one. The Crafty
 * toggle also mirrors its state into a separate "autoConnect" preferences file, which initialData
 * reads back on launch.
 */
package com.belmelio.app.sbapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belmelio.app.sbapp.ui.AnalyseFirstTimeDialog;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.utility.PermissionUtility;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends AppCompatActivity {

	/**
	 * Minimum gap in milliseconds between accepted taps. All six launch listeners share
	 * mLastClickTime, so a tap on any of them blocks all of them for one second.
	 */
	private static final int DOUBLE_CLICK_BOUNCE_TIME = 1000;

	private Context con;
    private ToggleButton swCrafty;

    private SharedPreferences prefs;

	/**
	 * Created by showLockLoadingScreen and reused while it is still showing.
	 */
	private Dialog lockLoadingDialog = null;

	private String url;

    /**
     * Assigned only when isGlobalLocationServicesEnabled finds GPS enabled. start runs that check
     * before hasRequiredPermissions, so pUtil is set by the time that method uses it.
     */
    PermissionUtility pUtil = null;
    private AlertDialog locPermissionAlert = null;
    /**
     * Static, so it is shared by every instance of this screen; onPause sets it and onResume
     * clears it.
     */
    private static boolean isActivityInBackground = false;
    /**
     * Starts at 0, so the first tap passes whenever the device has been up for more than one
     * second.
     */
    private long mLastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        convertForLegacySerialNumberStorage();

		// 0 means no auto start; any other value is passed to start as the device type.
		int autoStart = prefs.getInt("autostart.type", 0);

		// When set, the reconnect flag takes priority over autoStart at the end of onCreate.
		boolean reconnect = prefs.getBoolean("com.firmware.reconnect", false);

		url = getResources().getString(R.string.belmelio_url);

		// The result is ignored; the call is made for its effect of showing the GPS alert or
		// requesting location permission.
		isGlobalLocationServicesEnabled();

		SharedPreferences sharedPreferences = MVapUtility.getPrefs(this);
		// If the preferences are null, this counts as not the first time and the dialog is
		// skipped.
		boolean firstTime = sharedPreferences != null
				&& sharedPreferences.getBoolean("analytics.tracking.first_time", true);
		if (firstTime) {
			// The flag is cleared only when the dialog is dismissed, so it shows again on each
			// launch until then.
			AnalyseFirstTimeDialog.show(this).setOnDismissListener(dialogInterface -> {
				SharedPreferences prefs = MVapUtility.getPrefs(getApplicationContext());
				if (prefs != null) {
					prefs.edit().putBoolean("analytics.tracking.first_time", false).apply();
				}
			});
		}

		Button btnCrafty = (Button) findViewById(R.id.btnConCrafty);
		View btnVolcano = findViewById(R.id.btnConVolcano);
		View imgCrafty = findViewById(R.id.ivCraftyBild);
		View imgVolcano = findViewById(R.id.ivVolcanoBild);
		View clickCrafty = findViewById(R.id.ivClickCrafty);
		View clickVolcano = findViewById(R.id.ivClickVolcano);
		swCrafty = (ToggleButton) findViewById(R.id.swCrafty);
		ToggleButton swVolcano = (ToggleButton) findViewById(R.id.swVolcano);
		TextView textView = (TextView) findViewById(R.id.homeSlogan);
		Button headerLogo = findViewById(R.id.headerLogo);

        // Applies the saved autoConnect flag to the Crafty toggle from a background task through
        // runOnUiThread. That post runs only after onCreate returns, so the listener set below is
        // already attached. A saved true therefore also rewrites autostart.type to the Crafty
        // type.
        initialData();
		// set slogan typeface
		MVapUtility.setTypeface(textView, MVapUtility.boldFace(this));

		// Opens the configured URL through a chooser; any failure to launch is swallowed.
		headerLogo.setOnClickListener(view -> {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(Intent.createChooser(intent, null));
			} catch (Exception e) {
			}
		});

		final String NA = getResources().getString(R.string.not_available);

		// The two button paths reset the stored serial number for their type before starting. The
		// image and overlay paths below start without touching it.
		btnCrafty.setOnClickListener(view -> {
			// Example: after a tap accepted at 4500 ms, a tap at 5000 ms is ignored (500 < 1000),
			// while one at 5600 ms passes.
			if ((SystemClock.elapsedRealtime() - mLastClickTime) < DOUBLE_CLICK_BOUNCE_TIME) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();

			SharedPreferences prefs = MVapUtility.getPrefs(getApplicationContext());
			if (prefs != null) {
				prefs.edit().putString("serialNumber", NA).apply();
			}
			start(Konstanten.TYPE_CRAFTY1, false);
		});

		btnVolcano.setOnClickListener(view -> {
			if ((SystemClock.elapsedRealtime() - mLastClickTime) < DOUBLE_CLICK_BOUNCE_TIME) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();

			SharedPreferences prefs = MVapUtility.getPrefs(getApplicationContext());
			if (prefs != null) {
				prefs.edit().putString("volcano.serialNumber", NA).apply();
			}
			start(Konstanten.TYPE_VOLCANO_HY, false);
		});

		imgCrafty.setOnClickListener(view -> {
			if ((SystemClock.elapsedRealtime() - mLastClickTime) < DOUBLE_CLICK_BOUNCE_TIME) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			start(Konstanten.TYPE_CRAFTY1, false);
		});

		imgVolcano.setOnClickListener(view -> {
			if ((SystemClock.elapsedRealtime() - mLastClickTime) < DOUBLE_CLICK_BOUNCE_TIME) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			start(Konstanten.TYPE_VOLCANO_HY, false);
		});

		clickCrafty.setOnClickListener(view -> {
			if ((SystemClock.elapsedRealtime() - mLastClickTime) < DOUBLE_CLICK_BOUNCE_TIME) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			start(Konstanten.TYPE_CRAFTY1, false);
		});

		clickVolcano.setOnClickListener(view -> {
			if ((SystemClock.elapsedRealtime() - mLastClickTime) < DOUBLE_CLICK_BOUNCE_TIME) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			start(Konstanten.TYPE_VOLCANO_HY, false);
		});

		// Keeps at most one toggle on. Turning this one on unchecks the Volcano toggle, whose
		// listener then sees this one checked and leaves autostart.type alone.
		swCrafty.setOnCheckedChangeListener((compoundButton, b) -> {
			if (swVolcano.isChecked() && b)
				swVolcano.setChecked(false);

			if (b) {
				//Store the toggle switch position
				changeAutoSwitch(b);
				storeAutoConnectSwitch(b);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				if(prefs != null) {
					prefs.edit().putInt("autostart.type", Konstanten.TYPE_CRAFTY1).apply();
				}
			}
			else {
				//Store the toggle switch position
				storeAutoConnectSwitch(b);
				// autostart.type is reset to 0 only when neither toggle is on. Unchecking caused
				// by the other toggle turning on keeps that toggle's value.
				if(!swVolcano.isChecked()) {

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					if(prefs != null) {
						prefs.edit().putInt("autostart.type", 0).apply();
					}
				}
			}
		});

		// Unlike the Crafty toggle, this listener never writes the autoConnect file.
		swVolcano.setOnCheckedChangeListener((compoundButton, b) -> {
			if(swCrafty.isChecked() && b)
				swCrafty.setChecked(false);

			if (b) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				if(prefs != null) {
					prefs.edit().putInt("autostart.type", Konstanten.TYPE_VOLCANO_HY).apply();
				}
			}
			else {
				if(!swCrafty.isChecked()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					if(prefs != null) {
						prefs.edit().putInt("autostart.type", 0).apply();
					}
				}
			}
		});



		// A pending reconnect is cleared before it runs, so it fires once, and it always targets
		// the Volcano screen.
		if(reconnect && prefs != null) {
			prefs.edit().putBoolean("com.firmware.reconnect", false).apply();
			handleReconnectToVolcano();
		}
		else if(autoStart != 0) {
			// start can still stop here when GPS or permission is missing, which leaves this
			// screen open.
			start(autoStart, true);
		}
	}

	/**
	 * Splits the old combined set by prefix: "VH" entries go to knownVolcanos and "CY" entries to
	 * knownCraftys, and any other entries are dropped. For example, {VH1, CY2, XX3} becomes {VH1}
	 * and {CY2}, which overwrite any existing new sets. The old key is removed whether or not it
	 * held values.
	 */
	private void convertForLegacySerialNumberStorage() {
		SharedPreferences prefs = MVapUtility.getPrefs(this);
		if(prefs != null) {

			Set<String> serialNumbers = prefs.getStringSet("knownSerialNumbers", new HashSet<>());
			//check if this needs to e converted to the newer storage system
			if(serialNumbers.size() > 0) {
				Set<String> volcanos = new HashSet<>();
				Set<String> craftys = new HashSet<>();
				for (String sn : serialNumbers) {
					if(sn != null) {
						if (sn.startsWith("VH")) {
							volcanos.add(sn);
						} else if (sn.startsWith("CY")) {
							craftys.add(sn);
						}
					}
				}
				prefs.edit().putStringSet("knownVolcanos", volcanos).apply();
				prefs.edit().putStringSet("knownCraftys", craftys).apply();
			}

			//remove the old storage as we don't need this anymore
			prefs.edit().remove("knownSerialNumbers").apply();
		}
	}


	private  void handleReconnectToVolcano() {
		// The dialog is shown first so the user cannot interact with the screen during the delay.
		showLockLoadingScreen();
		// Waits 2000 ms behind the non-cancelable loading dialog before opening the Volcano
		// screen. TimerTask.run runs on the timer's own thread, so the start is posted to the UI
		// thread, and the timer ends once its task has run.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				timer.cancel();
				runOnUiThread(() -> {
					start(Konstanten.TYPE_VOLCANO_HY, true);
					stopLockLoadingScreen();
				});
			}
		}, 2000);
	}

	/**
	 * Can be called from any thread. The lifecycle is checked both before and after posting,
	 * because the activity may finish in between. If a dialog is already showing, it is only made
	 * non-cancelable again.
	 */
	public void showLockLoadingScreen() {
		if (!isFinishing() && !isDestroyed()) {
			runOnUiThread(() -> {
				if (!isFinishing() && !isDestroyed()) {
					if (lockLoadingDialog != null && lockLoadingDialog.isShowing()) {
						lockLoadingDialog.setCancelable(false);
						return;
					}

					lockLoadingDialog = new Dialog(StartActivity.this);
					lockLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					lockLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					lockLoadingDialog.setContentView(R.layout.popup_mvap_connecting);
					lockLoadingDialog.setCancelable(false);
					lockLoadingDialog.show();
					lockLoadingDialog.getWindow().setDimAmount(0.0f);
				}
			});
		}
	}

	/**
	 * Runs on the UI thread when called from handleReconnectToVolcano. Does nothing if no dialog
	 * was ever created.
	 */
	private void stopLockLoadingScreen(){
		if (lockLoadingDialog != null && !isDestroyed() && lockLoadingDialog.isShowing()){
			lockLoadingDialog.dismiss();
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isActivityInBackground)
                        return;

                }
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isActivityInBackground)
                        return;

                }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        isActivityInBackground = false;
    }

    @Override
    public void onPause(){
        super.onPause();
        isActivityInBackground = true;
    }

	/**
	 * Checks only fine location. If it is missing, pUtil requests it and false stops start, so the
	 * user has to tap again after granting.
	 */
	private boolean hasRequiredPermissions() {
        int fine_location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (fine_location != PackageManager.PERMISSION_GRANTED) {
            pUtil.checkLocationPermission(this);
            return false;
        }
        return true;
    }

    /**
     * Returns false and shows the alert when the GPS provider is off or the query throws.
     * Otherwise it creates a new PermissionUtility and requests location permission on every call,
     * then returns true.
     */
    private boolean isGlobalLocationServicesEnabled() {

        boolean gps_enabled = false;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //exceptions will be thrown if provider is not permitted.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}

        if (!gps_enabled)
        {
            locPermissionAlert = buildLocPermissionAlert(this);
            locPermissionAlert.show();
            return false;
        }
        else {
            pUtil = new PermissionUtility();
            pUtil.checkLocationPermission(this);
            return true;
        }
    }

    private AlertDialog buildLocPermissionAlert(Activity context){
        // The positive button has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.perm_header)
                .setMessage(R.string.bluetooth_perm)
                .setPositiveButton(R.string.popup_okay_button, null)
                .create();
    }

    /**
     * Runs both checks before choosing the screen. Any type other than the two known ones returns
     * without saving anything.
     */
    private void start(int switchPosition, boolean auto) {
		if(!isGlobalLocationServicesEnabled())
			return;

		if(!hasRequiredPermissions()) {
			return;
		}

		Intent i = null;
		if (switchPosition == Konstanten.TYPE_CRAFTY1) {
			i = new Intent(getApplicationContext(), MVapMainActivity.class);
		}
		else if (switchPosition == Konstanten.TYPE_VOLCANO_HY) {
			i = new Intent(getApplicationContext(), VolcanoMainActivity.class);
		}
		else {
			return;
		}

		saveCurrentChoice(switchPosition);
		startActivity(i);
		// Must follow startActivity so the custom animation applies to this transition.
		overridePendingTransition(R.anim.enter_in_right, R.anim.exit_out_left);
		// Finishing removes this screen, so Back does not return to it.
		finish();
	}

    private void saveCurrentChoice(int type){
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putInt("current.type", type).apply();
    }

    private void storeAutoConnectSwitch(Boolean b) {
        SharedPreferences settings = getSharedPreferences("autoConnect", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("autoConnect", b);
        // commit writes synchronously on the calling thread, unlike the apply calls used
        // elsewhere.
        editor.commit();
    }

    private Boolean getAutoConnectSwitch() {
        SharedPreferences settings = getSharedPreferences("autoConnect", Context.MODE_PRIVATE);
        return settings.getBoolean("autoConnect", false);
    }

    private void changeAutoSwitch(Boolean b) {
        // Posted to the UI thread because initialData calls this from a background task.
        runOnUiThread(() -> swCrafty.setChecked(b));
    }

    private void initialData() {
        Boolean value = getAutoConnectSwitch();
        // The flag is read on the UI thread, but it is applied from a background task through
        // changeAutoSwitch.
        AsyncTask.execute(() -> changeAutoSwitch(value));
    }
}
