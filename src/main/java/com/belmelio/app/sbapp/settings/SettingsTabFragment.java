/*
 * Settings tab for a connected device: seek bars and toggles mirror device settings. Each user
 * change goes three ways: it is written to the device through static MVapMainActivity calls, saved
 * in a preferences file of its own, and, for the lamp, device vibration and LED brightness, sent
 * to connected wearable nodes. Values coming back from a watch enter through the FromWatch methods
 * and take the same store-and-display path. Seek-bar device writes wait 1000 ms after a drag ends,
 * and a new touch cancels a pending one. The change methods post view updates to the main thread
 * but store on the caller's thread, so initialData can run them in the background. Firmware
 * versions decide whether the auto-off and permanent-Bluetooth rows show at all.
 */
package com.belmelio.app.sbapp.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.MVapMainActivity;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.AlarmtoneHelper;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;

import java.util.Locale;

/**
 * Keeps static state shared by every instance: the wearable API client, the last instance whose
 * view was created, and the phone-vibration flag that other code reads through useVibration().
 */
public class SettingsTabFragment extends Fragment {
    /**
     * Static, so it is set once through setGoogleApiClient and read by every
     * SendToDataLayerThread; while it is null, nothing is sent to any watch.
     */
    private static GoogleApiClient googleApiClient;

    /**
     * Created by the reset button's OK path and shown while the reset runs; it is not cancelable,
     * so the back key cannot close it.
     */
    public Dialog spinningIndicatorDialog;
    private MVapMainActivity mainActivity;

    /**
     * Set when the view is created and on each click of the phone-vibration toggle; read through
     * the static useVibration().
     */
    private static boolean useVibration;
    private String firmware;
    private byte[] firmwareBLE;

    private View autoOffView;
    private TextView tvAutoOff;
    private SeekBar mSeekBarAutoOffTime;

    private View toggleBtPermanentUpperSeparator;
    private View toggleBtPermanentView;

    private ToggleButton toggleVibrationPhone;
    private ToggleButton toggleBtPermanently;
    private ToggleButton toggleVibrationCrafty;
    private ToggleButton toggleIndicatorLamp;
    private SeekBar mSeekBarBrightness;
    /**
     * Delay in milliseconds between the end of a seek-bar drag and the device write; any new touch
     * or progress change before then removes the pending write.
     */
    private final int waitingTimeTillWriteData = 1000;
    /**
     * Holds the delayed changeBrightness and changeAutoOffTime runnables, so removeCallbacks can
     * cancel them before they run.
     */
    private Handler delayer = new Handler();
    private TextView alarmToneView;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; it is also
     * the reference onDestroyView needs to unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;

    public static void setGoogleApiClient(GoogleApiClient newGoogleApiClient) {
        googleApiClient = newGoogleApiClient;
    }

    /**
     * A separate thread is needed because both calls in run() block on await(). Each instance
     * sends its message once, and each user change starts a new thread.
     */
    public class SendToDataLayerThread extends Thread {
        String path;
        String message;

        // Constructor to send a message to the data layer
        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        @Override
        public void run() {
            // With no client set, the message is dropped without any error.
            if (googleApiClient == null) {
                return;
            }
            // Blocks until the list of connected nodes is known; with no nodes the loop below
            // sends nothing.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
            for (Node node : nodes.getNodes()) {
                // The message is sent to every connected node in turn as bytes in the platform
                // default charset. Each result is awaited but not checked, so a failed send is not
                // retried.
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), path, message.getBytes()).await();
            }
        }
    }

    /**
     * The "msg" argument is stored, but onCreateView reads other keys ("AutoOffTime", "Firmware"
     * and so on), so those keys come from a bundle such as getInstanceState() if the fragment is
     * later given one.
     */
    public static SettingsTabFragment newInstance(String msg) {
        SettingsTabFragment fragment = new SettingsTabFragment();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        fragment.setArguments(args);
        return fragment;
    }

    //- Variables ----------------------------------------------------------------------------------

    private static SettingsTabFragment mInstance;

    public SettingsTabFragment() {
    }

    /**
     * Returns the instance whose view was created last, or null before any onCreateView.
     */
    public static SettingsTabFragment getInstance() {
        return mInstance;
    }

    //- Handle Events ------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is built and no stored settings are applied.
        if (container == null) {
            return null;
        }

        // Runs before inflation, but it only posts view updates to the main thread, which is busy
        // in this method, so those updates run after the view fields below are set.
        initialData();

        // Published before the view exists, so getInstance() callers may see this instance while
        // it is still being set up.
        mInstance = this;
        mainActivity = new MVapMainActivity();

        View rootView = inflater.inflate(R.layout.fragment_tab_settings, container, false);

        mSeekBarBrightness = (SeekBar) rootView.findViewById(R.id.seekBarBrightness);
        mSeekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The device write happens only if no touch or progress change arrives within 1000
                // ms; dragging again cancels it in onStartTrackingTouch.
                delayer.postDelayed(changeBrightness, waitingTimeTillWriteData);
                // Re-applies the level that onProgressChanged already stored. It posts setProgress
                // with the same value, so the view stays as dragged.
                changeSeekBarBrightness(getProgressBarValue("ledBrightness"));

                // Register user interaction for analytics
                AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelLEDBrightness), seekBar.getProgress(), Konstanten.TYPE_CRAFTY1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                delayer.removeCallbacks(changeBrightness);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, user-made or not, stores the value and cancels a pending
                // write; only onStopTrackingTouch schedules a new one, so a programmatic
                // setProgress alone never writes to the device.
                delayer.removeCallbacks(changeBrightness);
                changeSeekBarBrightness(progress);
            }

        });

        autoOffView = rootView.findViewById(R.id.setting_auto_off_layout);

        toggleBtPermanentUpperSeparator = rootView.findViewById(R.id.toggleBluetoothPermanentUpperSeparator);
        toggleBtPermanentView = rootView.findViewById(R.id.toggleBluetoothPermanentLayout);

        tvAutoOff = (TextView)rootView.findViewById(R.id.setting_auto_off_value);
        mSeekBarAutoOffTime = (SeekBar) rootView.findViewById(R.id.seekBarAutoPowerOff);
        mSeekBarAutoOffTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same debounce as the brightness bar: the auto-off time is written to the device
                // 1000 ms after the drag ends unless another touch comes first.
                delayer.postDelayed(changeAutoOffTime, waitingTimeTillWriteData);
                changeAutoShutOffBar(getProgressBarValue("autoShutOff"));

                // Register user interaction for analytics
                AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelAutoOffTime), seekBar.getProgress(), Konstanten.TYPE_CRAFTY1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                delayer.removeCallbacks(changeAutoOffTime);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                delayer.removeCallbacks(changeAutoOffTime);
                // Stores the raw progress, not seconds, under "autoShutOff"; the text label is
                // refreshed inside changeAutoShutOffBar's posted update.
                changeAutoShutOffBar(mSeekBarAutoOffTime.getProgress());
                // For drags the label is also set right away from the just-stored progress, for
                // example progress 25 gives 60 + round(0.25 * 240) = 120 s.
                if (fromUser) {
                    setAutoOffTimeText(getAutoOffTime(getProgressBarValue("autoShutOff")));
                }
            }
        });

        toggleIndicatorLamp = (ToggleButton) rootView.findViewById(R.id.toggleIndicatorLamp);
        toggleVibrationCrafty = (ToggleButton) rootView.findViewById(R.id.toggleVibrationCrafty);
        toggleVibrationPhone = (ToggleButton) rootView.findViewById(R.id.toggleVibrationPhone);
        toggleBtPermanently = (ToggleButton) rootView.findViewById(R.id.toggleBluetoothPermanent);

        // Must follow the four findViewById calls, since the listeners read those toggle fields.
        setOnClickListenerToToggleButtons();

        // Alarmtone
        alarmToneView = (TextView) rootView.findViewById(R.id.alarmToneName);
        SharedPreferences prefs = MVapUtility.getPrefs(this.getActivity());

        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // A missing key gives 0, so the bar goes to (0 - 60) * 100 / 240 = -25, which the seek
            // bar clamps, and the label falls back to "60 s".
            int autoOffTime = arguments.getInt("AutoOffTime");
            setAutoOffTimeProgress(autoOffTime);
            setAutoOffTimeText(autoOffTime);
            firmware = arguments.getString("Firmware");
            firmwareBLE = arguments.getByteArray("BLE_Firmware");
            // Hides or shows the firmware-dependent rows from the versions in the bundle until
            // onVersionsRead supplies newer ones.
            setViewVisibility(firmware, firmwareBLE);
            mSeekBarBrightness.setProgress(arguments.getInt("Brightness"));
            // The three toggles come from their own preference files, not from the bundle's
            // boolean entries.
            toggleIndicatorLamp.setChecked(getSharedPref("IndicatorLamp"));
            toggleVibrationCrafty.setChecked(getSharedPref("VibrationCrafty"));
            toggleBtPermanently.setChecked(getSharedPref("bluetoothPermanent"));
        }

        // Preselect alarmtone
        String preselectTone = AlarmtoneHelper.getAlarmtoneDisplayString(getContext(), "alarmTone");
        alarmToneView.setText(preselectTone);

        // Monitor preference save
        prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // The listener may fire after the view is gone; the text view is checked first.
                if (alarmToneView == null) {
                    return;
                }
                // Only the alarm tone key changes the label; other preference keys are ignored.
                if ("alarmTone".equals(key)) {
                    alarmToneView.setText(AlarmtoneHelper.getAlarmtoneDisplayString(getContext(), key));
                }
            }
        };
        // Unregistered in onDestroyView with the same listener object.
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);

        // Reads the stored flag on the main thread; the default is false when nothing has been
        // stored.
        useVibration = getToggleSwitch("vibrationPhone");
        setTouchListenerToRows(rootView);

        Typeface typeface = MVapUtility.createTypefaceDefault(getActivity());

        Button resetButton = (Button) rootView.findViewById(R.id.buttonReset);
        resetButton.setOnClickListener(view -> {

            // With no device connected, the click does nothing and no dialog appears.
            if (!isConnected()) {
                return;
            }

            final Dialog dialog = new Dialog(getActivity());
            // Created for each click, before the user confirms, so the field always refers to the
            // dialog of the latest click.
            spinningIndicatorDialog = new Dialog(getActivity());

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.confirm_dialog);

            spinningIndicatorDialog.setContentView(R.layout.spinning_activity);
            spinningIndicatorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            spinningIndicatorDialog.setCancelable(false);

            TextView dialogText = (TextView)dialog.findViewById(R.id.popupDialogText);
            dialogText.setText(getString(R.string.settings_reset_confirmation_text));
            MVapUtility.setTypeface( dialogText, typeface);

            Button dialogButtonOk = (Button)dialog.findViewById(R.id.popupDialogOkButton);
            dialogButtonOk.setOnClickListener(view1 -> {
                dialog.dismiss();
                // The spinner is shown before doReset, which runs on the main thread.
                spinningIndicatorDialog.show();
                doReset();
            });
            Button dialogButtonNo = (Button)dialog.findViewById(R.id.popupDialogNoButton);
            dialogButtonNo.setOnClickListener(view2 -> dialog.dismiss());
            dialog.show();
        });

        // Without a custom typeface, the layout's own fonts stay in place.
        if (typeface != null) {
            resetButton.setTypeface(typeface, Typeface.BOLD);
            MVapUtility.setTypefaceToTextViews(rootView, typeface);
        }

        return rootView;
    }

    private Boolean getSharedPref(String name){
        // The name selects both the private preferences file and the boolean key inside
        // it. The default is false, and names are case-sensitive.
        return getActivity().getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(name, false);
    }

    public void vibrationSwitchFromWatch(String message) {
        // Any text other than "true" (ignoring case) gives false. The switch and its store are
        // set as the tab's own toggle sets them.
        boolean status = Boolean.parseBoolean(message);

        changeCraftyVibrationSwitch(status);
    }

    /**
     * Parses the watch message the same way as vibrationSwitchFromWatch: only "true", in any case,
     * turns the lamp switch on. Nothing is written to the device here.
     */
    public void indicationLampSwitchFromWatch(String message) {

        boolean status = Boolean.parseBoolean(message);

        changeIndicatorLampSwitch(status);
    }

    /**
     * Unlike the two switches, this also writes the level to the device. It sends nothing back to
     * the watch.
     */
    public void ledBrightnessFromWatch(String message) {
        // Throws NumberFormatException for text that is not a decimal integer, before any view,
        // store or device change happens.
        Integer ledBrightness = Integer.parseInt(message);
        changeSeekBarBrightness(ledBrightness);
        // shortValue keeps only the low 16 bits, so values outside the short range wrap.
        MVapMainActivity.writeLEDBrightness(ledBrightness.shortValue());
    }

    @Override
    public void onDestroyView() {
        // The listener is null only if onCreateView returned early with no container.
        if (prefChangeListener != null) {
            SharedPreferences prefs = MVapUtility.getPrefs(getContext());
            if (prefs != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
            }
        }
        super.onDestroyView();
    }

    /**
     * Called when version numbers were read successfully.
     * @param firmwareVersion the firmware version
     * @param bleFirmwareVersion the BLE firmware version
     */
    public void onVersionsRead(String firmwareVersion, byte[] bleFirmwareVersion) {
        // The versions are kept even when the fragment is detached, so getInstanceState can still
        // return them.
        this.firmware = firmwareVersion;
        this.firmwareBLE = bleFirmwareVersion;
        Activity activity = getActivity();
        // Called off the main thread as well, so the visibility change is posted to the UI thread.
        if (activity != null) {
            activity.runOnUiThread(() -> setViewVisibility(firmwareVersion, bleFirmwareVersion));
        }
    }

    private void setViewVisibility(String firmwareVersion, byte[] bleFirmwareVersion) {
        // The minimum BLE firmware version, compared as three parts, at or above which the rows
        // are shown.
        byte[] MIN_BLE_VERSION_FOR_DISCONNECT = new byte[] { 1, 0, 2 };

        final int visibility;
        // Rows show only when the main firmware is at least "2.11" as MVapUtility.isGreaterOrEqual
        // judges, and the BLE version is either unknown (null) or at least 1.0.2; a null BLE
        // version alone never hides them.
        if (!MVapUtility.isGreaterOrEqual(firmwareVersion, "2.11") || (bleFirmwareVersion != null && !MVapUtility.isGreaterOrEqual(bleFirmwareVersion, MIN_BLE_VERSION_FOR_DISCONNECT))) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        // The auto-off row and both parts of the permanent-Bluetooth row always share one
        // visibility.
        autoOffView.setVisibility(visibility);
        toggleBtPermanentUpperSeparator.setVisibility(visibility);
        toggleBtPermanentView.setVisibility(visibility);
    }

    private void setAutoOffTimeText(int time) {
        // Zero or negative seconds are shown as 60 s, the shortest time the slider maps to.
        if (time <= 0){
            time = 60;
        }
        // For example, 180 becomes "180 s"; the number is formatted with the device locale.
        String text = String.format(Locale.getDefault(), "%s s", time);
        tvAutoOff.setText(text);
    }

    /**
     * Restores defaults only while connected, and only in the view and stores if the device
     * reports that its own reset succeeded.
     */
    private void doReset()
    {
        SharedPreferences prefs = MVapUtility.getPrefs(getActivity());
        String defaultAlarmTone = AlarmtoneHelper.MVapAlarmtone.AlarmtoneNone.getFilename();
        // Without a preferences store nothing is reset and no analytics event is sent.
        if (prefs == null){
            return;
        }
        if (isConnected())
        {
            // On success: phone vibration off, device vibration on, lamp on, brightness 100,
            // auto-off progress 0 (60 s), permanent Bluetooth off and no alarm tone. The spinner
            // shown before this call is not dismissed here.
            if (MVapMainActivity.resetWorkSettings()){
                changePhoneVibrationSwitch(false);
                changeCraftyVibrationSwitch(true);
                changeIndicatorLampSwitch(true);
                changeSeekBarBrightness(100);
                changeAutoShutOffBar(0);
                changeBluetoothSwitch(false);

                // The alarm tone change reaches the label through prefChangeListener.
                prefs.edit().putString("alarmTone", defaultAlarmTone).apply();
            }

            // Register user interaction for analytics
            AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementLabelResetToDefaults), Konstanten.TYPE_CRAFTY1);
        }
    }

    private void setOnClickListenerToToggleButtons() {
        // Phone vibration is local to the phone: it is stored and mirrored in the static flag, but
        // never written to the device or sent to a watch.
        toggleVibrationPhone.setOnClickListener(view -> {
            useVibration = toggleVibrationPhone.isChecked();
            changePhoneVibrationSwitch(useVibration);

            // Register user interaction for analytics
            AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelVibrationPhone), useVibration, Konstanten.TYPE_CRAFTY1);
        });

        toggleIndicatorLamp.setOnClickListener( view -> {
            boolean status = toggleIndicatorLamp.isChecked();

            // The device write comes first, then the view and store, then the watch message and
            // analytics.
            MVapMainActivity.writeIndicatorLampStatus(status);
            changeIndicatorLampSwitch(status);
            String message = Boolean.toString(status);
            // The watch gets "true" or "false" as text on the lamp path; vibrationSwitchFromWatch
            // and indicationLampSwitchFromWatch parse the same format.
            new SendToDataLayerThread("/sub-vap/lampSwitch_changed", message).start();

            // Register user interaction for analytics
            AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelCharging), status, Konstanten.TYPE_CRAFTY1);
        });

        toggleVibrationCrafty.setOnClickListener(view -> {
            boolean status = toggleVibrationCrafty.isChecked();

            MVapMainActivity.writeVibrationCraftyStatus(status);
            changeCraftyVibrationSwitch(status);
            String message = Boolean.toString(status);
            new SendToDataLayerThread("/sub-vap/vibrationSwitch_changed", message).start();

            // Register user interaction for analytics
            AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelVibrationVaporizer), status, Konstanten.TYPE_CRAFTY1);
        });

        // Permanent Bluetooth is written to the device and stored, but not sent to a watch.
        toggleBtPermanently.setOnClickListener( view -> {
            boolean status = toggleBtPermanently.isChecked();

            MVapMainActivity.writeBluetoothPermanently(status);
            changeBluetoothSwitch(status);

            // Register user interaction for analytics
            AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelBluetoothPermanent), status, Konstanten.TYPE_CRAFTY1);
        });
    }

    /**
     * Run by the delayer 1000 ms after a brightness drag ends; it reads the bar at that moment,
     * not the value at drag end.
     */
    private Runnable changeBrightness = new Runnable() {
        @Override
        public void run() {
            int brightness = mSeekBarBrightness.getProgress();

            MVapMainActivity.writeLEDBrightness((short) brightness);
            String message = Integer.toString(brightness);
            new SendToDataLayerThread("/sub-vap/ledBrightness_changed", message).start();
        }
    };

    /**
     * Converts the current progress to seconds before writing, for example progress 50 gives 180,
     * and sends nothing to a watch.
     */
    private Runnable changeAutoOffTime = new Runnable() {
        @Override
        public void run() {
            MVapMainActivity.writeAutoOffTime((short) getAutoOffTime());
        }
    };

    /**
     * Each setting has its own preferences file named after it, holding a single key of the same
     * name.
     */
    public void storeProgressBarValue(Integer value, String settingName) {

        SharedPreferences settings = getActivity().getSharedPreferences(settingName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(settingName, value);
        // commit writes to disk on the calling thread, which is why initialData calls the change
        // methods from a background task.
        editor.commit();
    }

    public Integer getProgressBarValue(String settingName) {
        SharedPreferences settings = getActivity().getSharedPreferences(settingName, Context.MODE_PRIVATE);
        // Defaults to 50 when nothing is stored, for example on first start.
        return settings.getInt(settingName, 50);
    }

    public void storeToggleSwitch(Boolean value, String settingName) {

        SharedPreferences settings = getActivity().getSharedPreferences(settingName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(settingName, value);
        editor.commit();
    }

    public Boolean getToggleSwitch(String settingName) {
        SharedPreferences settings = getActivity().getSharedPreferences(settingName, Context.MODE_PRIVATE);
        return settings.getBoolean(settingName, false);
    }

    /**
     * Needs an attached activity, since getActivity() is dereferenced directly; the store below
     * happens at once, while the view update runs later on the main thread.
     */
    public void changePhoneVibrationSwitch(Boolean setOn) {
        // Changing UI element demands execution from main thread
        getActivity().runOnUiThread(() -> toggleVibrationPhone.setChecked(setOn));
        // The preference name is case-sensitive and must match getToggleSwitch("vibrationPhone")
        // in onCreateView and initialData.
        storeToggleSwitch(setOn, "vibrationPhone");
    }

    public void changeBluetoothSwitch(Boolean setOn) {
        // Changing UI element demands execution from main thread
        getActivity().runOnUiThread(() -> toggleBtPermanently.setChecked(setOn));
        storeToggleSwitch(setOn, "bluetoothPermanent");
    }

    public void changeCraftyVibrationSwitch(Boolean setOn) {
        // Changing UI element demands execution from main thread
        getActivity().runOnUiThread(() -> toggleVibrationCrafty.setChecked(setOn));
        storeToggleSwitch(setOn, "VibrationCrafty");
    }

    public void changeIndicatorLampSwitch(Boolean setOn) {
        // Changing UI element demands execution from main thread
        getActivity().runOnUiThread(() -> toggleIndicatorLamp.setChecked(setOn));
        storeToggleSwitch(setOn, "IndicatorLamp");
    }

    public void changeSeekBarBrightness(Integer newBrightnessLevel) {
        // Changing UI element demands execution from main thread
        getActivity().runOnUiThread(() -> mSeekBarBrightness.setProgress(newBrightnessLevel));
        storeProgressBarValue(newBrightnessLevel, "ledBrightness");
    }

    /**
     * Takes seek-bar progress, not seconds; the label is derived from it, for example progress 100
     * shows 300 s.
     */
    public void changeAutoShutOffBar(Integer newAutoOffTimeLevel) {
        // Changing UI element demands execution from main thread
        getActivity().runOnUiThread(() -> {
            mSeekBarAutoOffTime.setProgress(newAutoOffTimeLevel);
            setAutoOffTimeText(getAutoOffTime(newAutoOffTimeLevel));
        });
        storeProgressBarValue(newAutoOffTimeLevel, "autoShutOff");
    }

    private void initialData() {
        // Reads every stored value now, on the main thread, and then applies them in a background
        // task; each change call posts its view update back to the main thread and stores the
        // value again.
        Integer currentBrightnessLevel =  getProgressBarValue("ledBrightness");
        final Integer newAutoOffTimeLevel = getProgressBarValue("autoShutOff");
        final Boolean toggleDisconnect = getToggleSwitch("bluetoothPermanent");
        final Boolean toggleVibration = getToggleSwitch("VibrationCrafty");
        final Boolean toggleLight = getToggleSwitch("IndicatorLamp");
        final Boolean togglePhoneVibration = getToggleSwitch("vibrationPhone");

        // Apply the stored values in the background
        AsyncTask.execute(() -> {
            changeSeekBarBrightness(currentBrightnessLevel);
            changeAutoShutOffBar(newAutoOffTimeLevel);
            changeBluetoothSwitch(toggleDisconnect);
            changeCraftyVibrationSwitch(toggleVibration);
            changeIndicatorLampSwitch(toggleLight);
            changePhoneVibrationSwitch(togglePhoneVibration);
        });
    }

    private void setTouchListenerToRows(View view) {
        // Alarmtone
        view.findViewById(R.id.rootViewAlarmtone).setOnClickListener(view1 -> {
            // Relies on SettingsPlaceholderFragment.getInstance() having a live instance when the
            // row is tapped.
            SettingsPlaceholderFragment.getInstance().showRingtoneFragment();

            // Register UI interaction for analytics
            AnalyticsTracker.getInstance().trackScreen(getActivity(), R.string.analyticsTrackerScreenNameAlarmtone, Konstanten.TYPE_CRAFTY1);
        });
    }

    //- Helper -------------------------------------------------------------------------------------

    private boolean isConnected() {
        // Delegates to the static connection state kept by MVapMainActivity.
        return MVapMainActivity.isConnectedWithDevice();
    }

    /**
     * When connected, asks for confirmation before disconnecting; when not connected, starts a
     * device scan right away instead.
     */
    private void disconnectDevice() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (isConnected()) {

            final Dialog dialog = new Dialog(activity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.confirm_dialog);

            TextView dialogText = (TextView)dialog.findViewById(R.id.popupDialogText);
            dialogText.setText(getString(R.string.popup_disconnect_confirm, getString(R.string.device_name_crafty)));
            Typeface typeface = MVapUtility.createTypefaceDefault(activity);
            MVapUtility.setTypeface( dialogText, typeface);

            Button dialogButtonOk = (Button) dialog.findViewById(R.id.popupDialogOkButton);
            // The layout buttons are null-checked, so a layout without one of them still shows the
            // dialog with the other.
            if (dialogButtonOk != null) {
                dialogButtonOk.setOnClickListener(view -> {
                    dialog.dismiss();
                    doDisconnectDevice();
                });
            }

            Button dialogButtonNo = (Button) dialog.findViewById(R.id.popupDialogNoButton);
            if (dialogButtonNo != null) {
                dialogButtonNo.setOnClickListener(view -> dialog.dismiss());
            }
            dialog.show();

        } else {
            // Not connected: start scanning for a device instead
            MVapMainActivity.startScan(activity, true);
        }
    }

    private void doDisconnectDevice() {
        final FragmentActivity activity = getActivity();
        // setChecked does not fire the click listeners, so these toggles change only in the view,
        // with no device write, store or watch message.
        toggleVibrationCrafty.setChecked(false);
        toggleIndicatorLamp.setChecked(false);
        toggleBtPermanently.setChecked(false);
        MVapMainActivity.disconnectForConnectingToOtherBLEDevice();

        if (activity != null) {
            // Both the stored and the in-memory serial number are replaced by the "not available"
            // text.
            MVapUtility.getPrefs(getActivity()).edit().putString("serialNumber", getResources().getString(R.string.not_available)).apply();
        }
        MVapMainActivity.setSerialNumber(getResources().getString(R.string.not_available));
        MVapMainActivity.showInfoDialog(getActivity(), getString(R.string.setting_disconnect_succesfully, getString(R.string.device_name_crafty)), true);
    }

    //- Accessors ----------------------------------------------------------------------------------

    public static boolean useVibration() {
        return useVibration;
    }

    /**
     * Uses the same keys onCreateView reads back, except that the toggles are restored from their
     * preference files. Auto-off is saved in seconds and turned back into progress, for example
     * 180 s becomes progress 50.
     */
    public Bundle getInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putByteArray("BLE_Firmware", firmwareBLE);
        bundle.putString("Firmware", firmware);
        bundle.putInt("AutoOffTime", getAutoOffTime());
        bundle.putInt("Brightness", mSeekBarBrightness.getProgress());
        bundle.putBoolean("IndicatorLamp", toggleIndicatorLamp.isChecked());
        bundle.putBoolean("VibrationCrafty", toggleVibrationCrafty.isChecked());
        bundle.putBoolean("BluetoothPermanently", toggleBtPermanently.isChecked());
        return bundle;
    }

    /**
     * Puts the view into its disconnected look on the main thread; nothing happens if the fragment
     * is detached.
     */
    public void resetView() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Reset UI value
                setAutoOffTimeText(60);
                // 60 s maps to progress (60 - 60) * 100 / 240 = 0.
                setAutoOffTimeProgress(60);
                // A change here fires the brightness listener, which stores 0 as the level but
                // schedules no device write.
                mSeekBarBrightness.setProgress(0);

                // Reset Crafty firmware view elements
                autoOffView.setVisibility(View.GONE);
                toggleBtPermanentUpperSeparator.setVisibility(View.GONE);
                toggleBtPermanentView.setVisibility(View.GONE);

                // Reset toggle states
                toggleIndicatorLamp.setChecked(false);
                // As in doDisconnectDevice, setChecked bypasses the click listeners, so stored
                // values and the device stay as they were.
                toggleVibrationCrafty.setChecked(false);
                toggleBtPermanently.setChecked(false);
            });
        }
    }

    private int getAutoOffTime() {
        return getAutoOffTime(mSeekBarAutoOffTime.getProgress());
    }

    /**
     * Maps progress linearly to 60 to 300 seconds: 0 gives 60, 50 gives 180, and 100 gives 300
     * when the bar's maximum is 100.
     */
    private int getAutoOffTime(int autoOffTimeProgress) {
        return 60 + Math.round(autoOffTimeProgress * 0.01f * 240);
    }

    private void setAutoOffTimeProgress(int autoOffTime) {
        // Integer division truncates, so the inverse can fall short: 61 s gives 100 / 240 = 0,
        // which reads back as 60 s.
        mSeekBarAutoOffTime.setProgress((autoOffTime - 60) * 100 / 240);
    }

}
