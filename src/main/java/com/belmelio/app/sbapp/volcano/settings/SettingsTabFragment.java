/*
 * Shows and edits the vaporizer's settings: vibration, display while cooling, LED brightness and
 * auto-off time, plus a phone-side vibration flag and the alarm tone. Each value lives in its own
 * SharedPreferences file named after its key, and these are read and pushed to the widgets when
 * the view is created. User changes go out as write broadcasts on "/w" paths, while a local
 * receiver applies, stores and mirrors values reported on the plain paths. The container calls
 * getInstanceState before swapping this fragment out and passes the bundle back as arguments.
 */
package com.belmelio.app.sbapp.volcano.settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.AlarmtoneHelper;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;

public class SettingsTabFragment extends Fragment implements AutoOffTimeDialog.AutoOffTimeSelectionListener {
    private static final String TAG = "SettingsTabFragment";
    /**
     * Delay in milliseconds between releasing the brightness bar and sending the value. Any
     * progress change within that time cancels the send.
     */
    private static final int WAITING_TIME_TILL_WRITE_DATA = 1000;
    private ToggleButton toggleVibrationVap;
    private ToggleButton toggleVibrationPhone;
    private ToggleButton toggleDisplayWhileCooling;
    private TextView alarmToneView;
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
    private SeekBar seekBarBrightness;
    private Button autoOffTimeButton;
    private MessageReceiver messageReceiver;
    private SettingsPlaceholderFragment.NavigationHandler navHandler = null;
    /**
     * Last instance whose view was created. It stays null until then and is not cleared in
     * onDestroyView.
     */
    private static SettingsTabFragment mInstance;
    private Button connectButton;

    /**
     * Mirrors the connection state; the auto-off dialog opens only while it is true.
     */
    private boolean isConnected = false;
    /**
     * Static so useVibration() answers without an instance. It follows the phone-vibration toggle
     * and its stored pref.
     */
    private static boolean useVibration;
    private Handler delayer = new Handler();
    /**
     * Sends the bar's progress at run time, not the value it had at release, as the new
     * brightness.
     */
    private Runnable changeBrightness = new Runnable() {
        @Override
        public void run() {
            Intent intent = MVapUtility.createSendIntent("/sub-vap/setting/brightness/w", Konstanten.Source.HANDHELD_BUTTON);
            intent.putExtra("value", seekBarBrightness.getProgress());
            MVapUtility.broadcast(getContext(), intent);


        }
    };

    public static boolean useVibration() {
        return useVibration;
    }

    public static SettingsTabFragment getInstance() { return mInstance; }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.volcano_tab_settings, container, false);
        if(rootView == null) {
            return null;
        }

        // Without an activity no prefs can be read, so the bare layout is returned without any
        // binding.
        FragmentActivity activity = getActivity();
        if(activity == null){
            return rootView;
        }

        // Saved Instance of the last settings
        Bundle savedInstance = getArguments();
        SharedPreferences prefs = MVapUtility.getPrefs(activity);
        Typeface typeface = MVapUtility.createTypefaceDefault(activity);
        mInstance = this;

        initialData();
        setupToggleButtons(rootView);
        setupAutoOffButton(rootView);
        setupSeekBarBrightness(rootView);

        // Arguments come from the container's captured tab state, and the keys match
        // getInstanceState. setAutoOffTimeText also writes the value back to its pref.
        if(savedInstance != null) {
            toggleVibrationVap.setChecked(savedInstance.getBoolean("VibrationVap"));
            toggleDisplayWhileCooling.setChecked(savedInstance.getBoolean("DisplayWhileCooling"));
            setAutoOffTimeText(savedInstance.getInt("AutoOffTime"));
            seekBarBrightness.setProgress(savedInstance.getInt("Brightness"));
        }

        String alarmtoneDisplay = AlarmtoneHelper.getAlarmtoneDisplayString(
                getContext(),
                "volcano.alarmTone");

        alarmToneView = rootView.findViewById(R.id.alarmToneName);
        if (alarmToneView != null) {
            alarmToneView.setText(alarmtoneDisplay);
        }

        // Keeps the alarm tone label current while the view lives, for example after the picker
        // stores a new tone; other keys are ignored.
        prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (alarmToneView == null) {
                    return;
                }

                if ("volcano.alarmTone".equals(key)) {
                    alarmToneView.setText(AlarmtoneHelper.getAlarmtoneDisplayString(getContext(), key));
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);


        // Read here as well as in initialData so useVibration is correct as soon as the view
        // exists.
        toggleVibrationPhone.setChecked(getToggleSwitch("vibrationPhone"));
        useVibration = toggleVibrationPhone.isChecked();

        setAlarmToneListener(rootView);

        setupResetButton(rootView, activity, typeface);
        // Takes the connection state at creation; later changes arrive through the "/sbbs/conn"
        // broadcast.
        updateConnectedStatus(VolcanoMainActivity.isConnectedWithDevice());



        MVapUtility.setTypefaceToTextViews(rootView, typeface);

        registerMessageReceiver();

        return rootView;
    }

    public void setNavigationHandler(SettingsPlaceholderFragment.NavigationHandler navHandler) {
        this.navHandler = navHandler;
    }

    @Override
    public void onDestroyView(){
        if (messageReceiver != null) {
            // Registered per view in onCreateView, so it is unregistered here; nulling it prevents
            // a second unregister.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

        if (prefChangeListener != null) {
            MVapUtility.getPrefs(getContext()).unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        }

        super.onDestroyView();
    }

    private void setAlarmToneListener(View rootView) {
        View alarmRoot = rootView.findViewById(R.id.rootViewAlarmtone);
        if (alarmRoot != null) {
            // Taps do nothing until the container has set a handler.
            alarmRoot.setOnClickListener((v) -> {
                if (navHandler != null) {
                    navHandler.onAlarm();
                }
            });
        }
    }

    private void setupToggleButtons(View rootView) {
        toggleVibrationVap = (ToggleButton) rootView.findViewById(R.id.toggleVibrationVap);
        toggleDisplayWhileCooling = (ToggleButton) rootView.findViewById(R.id.toggleDisplayWhileCooling);
        toggleVibrationPhone = rootView.findViewById(R.id.toggleVibrationPhone);
        if(toggleVibrationPhone != null) {
            // Phone vibration stays on the phone: a tap updates the static flag and its pref but
            // sends nothing to the device.
            toggleVibrationPhone.setOnClickListener((v)->{
                useVibration = toggleVibrationPhone.isChecked();
                changePhoneVibrationSwitch(useVibration);
                AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelVibrationPhone), useVibration, Konstanten.TYPE_VOLCANO_HY);
            });
        }

        // Device-side toggles only send a write request. Their stored pref changes only when a
        // matching path reaches MessageReceiver.
        toggleVibrationVap.setOnClickListener((v) -> {
            boolean isChecked = toggleVibrationVap.isChecked();
            MVapUtility.broadcastValue(getContext(), "/sub-vap/setting/vibration/w", isChecked, Konstanten.Source.HANDHELD_BUTTON);

            AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelVibrationVaporizer), isChecked, Konstanten.TYPE_VOLCANO_HY);
        });

        toggleDisplayWhileCooling.setOnClickListener((v) -> {
            boolean isChecked = toggleDisplayWhileCooling.isChecked();
            MVapUtility.broadcastValue(getContext(), "/sub-vap/display-cool/w", isChecked, Konstanten.Source.HANDHELD_BUTTON);

            AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelDisplay), isChecked, Konstanten.TYPE_VOLCANO_HY);
        });
    }

    private void setupAutoOffButton(View rootView) {
        autoOffTimeButton = (Button)rootView.findViewById(R.id.buttonAutoOffTime);
        if(autoOffTimeButton != null) {
            autoOffTimeButton.setOnClickListener((v)-> {
                if(isConnected)
                    editAutoOffTime();
            });
        }
    }

    private void setupSeekBarBrightness(View rootView) {
        seekBarBrightness = (SeekBar)rootView.findViewById(R.id.seekBarBrightness);
        if(seekBarBrightness != null) {
            // Nur versenden wenn STOPP angegeben wurde
            seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    delayer.removeCallbacks(changeBrightness);
                    changeDisplayBrightnessBar((progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    delayer.removeCallbacks(changeBrightness);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Schedules the send, then sets the bar to the stored value, which
                    // onProgressChanged has just set to the current progress.
                    delayer.postDelayed(changeBrightness, WAITING_TIME_TILL_WRITE_DATA);
                    changeDisplayBrightnessBar(getProgressBarValue("Brightness"));

                    AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelLEDBrightness), seekBar.getProgress(), Konstanten.TYPE_VOLCANO_HY);
                }
            });
        }
    }

    /**
     * Called from the receiver and from initialData's background task, so the view change is
     * posted to the UI thread while the pref is written on the caller's thread.
     */
    public void changeVolcanoVibrationSwitch (Boolean state) {
        getActivity().runOnUiThread(() -> toggleVibrationVap.setChecked(state));
        storeToggleSwitch(state, "VibrationVap");
    }

    public void changeDisplayOnCoolingSwitch (Boolean state) {
        getActivity().runOnUiThread(() -> toggleDisplayWhileCooling.setChecked(state));
        storeToggleSwitch(state, "DisplayWhileCooling");
    }

    public void changeDisplayBrightnessBar (Integer state) {
        getActivity().runOnUiThread(() -> seekBarBrightness.setProgress(state));
        storeProgressBarValue(state, "Brightness");
    }

    private void changePhoneVibrationSwitch (Boolean state) {
        // The static flag follows the toggle, so callers of useVibration() see the same state.
        useVibration = state;
        getActivity().runOnUiThread(() -> toggleVibrationPhone.setChecked(state));
        storeToggleSwitch(state, "vibrationPhone");
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    public void storeProgressBarValue (Integer myValue, String parameter) {
        // Each parameter gets its own preferences file named after it, holding a single key of the
        // same name.
        SharedPreferences prefs = getActivity().getSharedPreferences(parameter, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(parameter, myValue);
        editor.commit();
    }

    private Integer getProgressBarValue (String parameter) {
        SharedPreferences prefs = getActivity().getSharedPreferences(parameter, Context.MODE_PRIVATE);
        if(prefs == null) {
            return 0;
        } else {
            // Defaults to 80 when nothing is stored, the same value doReset sends.
            return prefs.getInt(parameter, 80);
        }
    }

    private void storeToggleSwitch (Boolean myValue, String parameter) {
        SharedPreferences prefs = getActivity().getSharedPreferences(parameter, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(parameter, myValue);
        editor.commit();
    }

    private Boolean getToggleSwitch (String parameter) {
        SharedPreferences prefs = getActivity().getSharedPreferences(parameter, Context.MODE_PRIVATE);
        if(prefs == null) {
            return false;
        } else {
            return prefs.getBoolean(parameter, false);
        }
    }

    private void storeAutoOffTime (int autoOffTime, String parameter) {
        SharedPreferences prefs = getActivity().getSharedPreferences(parameter, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(parameter, autoOffTime);
        editor.commit();
    }

    private Integer getAutoOffTimeValue (String parameter) {
        SharedPreferences prefs = getActivity().getSharedPreferences(parameter, Context.MODE_PRIVATE);
        if(prefs == null) {
            return 0;
        } else {
            // A result of 0 means no time is stored, and it shows as not available.
            return prefs.getInt(parameter, 0);
        }
    }

    /**
     * Values are read on the calling thread. Applying them happens in a background task whose view
     * updates are posted to the UI thread, so they run after onCreateView returns and end up on
     * the widgets after the argument bundle. Each change call also writes its value back to the
     * pref.
     */
    private void initialData () {
        Boolean myVibVap = getToggleSwitch("VibrationVap");
        Boolean myDisplayCool = getToggleSwitch("DisplayWhileCooling");
        Integer myBrightness = getProgressBarValue("Brightness");
        Integer myAutoOffTime = getAutoOffTimeValue("AutoOffTime");
        Boolean myPhoneVibration = getToggleSwitch("vibrationPhone");

        AsyncTask.execute(() -> {
            changeVolcanoVibrationSwitch(myVibVap);
            changeDisplayOnCoolingSwitch(myDisplayCool);
            changeDisplayBrightnessBar(myBrightness);
            setAutoOffTimeText(myAutoOffTime);
            changePhoneVibrationSwitch(myPhoneVibration);
        });
    }

    private void setupResetButton(View rootView, FragmentActivity activity, Typeface typeface) {
        if (activity == null || rootView == null) {
            return;
        }

        Button resetButton = (Button) rootView.findViewById(R.id.buttonReset);
        if (resetButton != null) {
            resetButton.setOnClickListener((v) -> {
                // Confirmation Dialog abrufen
                final Dialog confirmDialog = new Dialog(activity);
                confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                confirmDialog.setContentView(R.layout.confirm_dialog);
                TextView popupText = confirmDialog.findViewById(R.id.popupDialogText);
                popupText.setText(getString(R.string.settings_reset_confirmation_text));
                MVapUtility.setTypeface(popupText, typeface);

                // OK-Button
                Button okButton = (Button) confirmDialog.findViewById(R.id.popupDialogOkButton);
                // Dismisses the dialog before the reset runs; the other button only closes it.
                okButton.setOnClickListener((view) -> {
                    confirmDialog.dismiss();
                    doReset();
                });

                Button noButton = confirmDialog.findViewById(R.id.popupDialogNoButton);
                noButton.setOnClickListener((view) -> {
                    confirmDialog.dismiss();
                });

                confirmDialog.show();
            });

            resetButton.setTypeface(typeface, Typeface.BOLD);
        }
    }

    /**
     * Resets only when connected and the activity's work-settings reset succeeds. In that case it
     * sends brightness 80 and auto-off 30*60 = 1800 s, turns phone vibration off and sets the
     * alarm tone pref to the none tone. The analytics touch is tracked either way, unless prefs
     * are null.
     */
    private void doReset() {
        SharedPreferences prefs = MVapUtility.getPrefs(getActivity());
        String defaultTone = AlarmtoneHelper.MVapAlarmtone.AlarmtoneNone.getFilename();

        if (prefs == null) {
            return;
        }

        if (VolcanoMainActivity.isConnectedWithDevice() == true) {
            if( VolcanoMainActivity.resetWorkSettings())
            {
                sendSettingValue("/sub-vap/setting/brightness/w", 80);
                sendSettingValue("/sub-vap/auto-off-sec/w", 30*60);
                changePhoneVibrationSwitch(false);
                // apply writes asynchronously, and the change listener registered on these prefs
                // refreshes the alarm tone label.
                prefs.edit().putString("volcano.alarmTone", defaultTone).apply();
            }
        }

        AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementLabelResetToDefaults), Konstanten.TYPE_VOLCANO_HY);
    }

    private void sendSettingValue(String path, Integer value) {
        Intent intent = MVapUtility.createSendIntent(path, Konstanten.Source.HANDHELD_BUTTON);
        intent.putExtra("value", value);
        MVapUtility.broadcast(getContext(), intent);
    }

    /**
     * isConnected is stored before the early return, so the auto-off tap gate follows the state
     * even when no label can be updated.
     */
    private void updateConnectedStatus(boolean connected) {
        final FragmentActivity act = getActivity();
        isConnected = connected;
        if (act == null || connectButton == null) {
            return;
        }

        act.runOnUiThread(() -> {
            String text = isConnected
                    ? act.getString(R.string.device_disconnect)
                    : act.getString(R.string.device_connect);

            connectButton.setText(text);
        });
    }

    private void registerMessageReceiver() {
        // Listens for local ACTION_SEND broadcasts; the "path" extra selects the setting.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();

        Context context = getContext();
        if(context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, filter);
        }
    }

    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("path");
            Konstanten.Source src = (Konstanten.Source) intent.getSerializableExtra("sub.src");
            // Tells updateWear whether the message came from the wearable; it is passed with each
            // mirrored value.
            boolean isWear = Konstanten.Source.WEARABLE == src;

            if("/sub-vap/setting/vibration".equals(path)){
                boolean state = intent.getBooleanExtra("value", false);
                changeVolcanoVibrationSwitch(state);
                MVapUtility.updateWear(getActivity(), path, String.valueOf(state), isWear);
            } else if("/sub-vap/setting/brightness".equals(path)) {
                int value = intent.getIntExtra("value", 0);
                changeDisplayBrightnessBar(value);
                MVapUtility.updateWear(getActivity(), path, String.valueOf(value), isWear);
            } else if("/sub-vap/display-cool".equals(path) ) {
                boolean value = intent.getBooleanExtra("value", false);
                changeDisplayOnCoolingSwitch(value);
                // Mirrored to the wearable under a different path than the one received.
                MVapUtility.updateWear(getActivity(), "/sub-vap/setting/charge-indicator-lamp", String.valueOf(value), isWear);
            } else if("/sub-vap/auto-off-sec".equals(path)) {
                int value = intent.getIntExtra("value", 0);
                // Auto-off time and connection state are applied locally only and are not
                // mirrored.
                setAutoOffTimeText(value);
            } else if("/sbbs/conn".equals(path)) {
                updateConnectedStatus(intent.getBooleanExtra("value", false));
            }
        }
    }

    /**
     * Seeds the dialog from the button text, and not available gives 0 h 0 min. Any time under 5
     * min with 0 h is raised to 5 min, so 0 h 3 min opens as 0 h 5 min, while 1 h 3 min stays.
     */
    private void editAutoOffTime() {

        String autoOffTime = autoOffTimeButton.getText().toString();
        int hours = 0;
        int minutes = 0;
        boolean isNotAvailable = autoOffTime.equals(getResources().getString(R.string.not_available));

        if (!isNotAvailable) {
            hours = MVapUtility.getHours(autoOffTime);
            minutes = MVapUtility.getMinutes(autoOffTime);
        }

        if (hours == 0 && minutes*60 < 300) {
            minutes = 5;
        }

        final AutoOffTimeDialog dialog = new AutoOffTimeDialog(getContext(), hours, minutes, this);
        dialog.show();
    }

    @Override
    public void onTimeSelected(int hours, int minutes) {
        // For example, 1 h 30 min gives 3600 + 1800 = 5400 s.
        int seconds = 60 * 60 * hours + 60 * minutes;

        Intent intent = MVapUtility.createSendIntent("/sub-vap/auto-off-sec/w", Konstanten.Source.HANDHELD_BUTTON);
        intent.putExtra("value", seconds);
        MVapUtility.broadcast(getContext(), intent);

        // Anzeige in Display
        setAutoOffTimeText(seconds);
        storeAutoOffTime(seconds, "AutoOffTime");

        AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelAutoOffTime), seconds, Konstanten.TYPE_VOLCANO_HY);
    }

    /**
     * The text is posted to the UI thread, but the seconds are stored right away on the caller's
     * thread, so showing a time always persists it.
     */
    public void setAutoOffTimeText(int seconds) {
        getActivity().runOnUiThread(() -> {
            String timeText = formatAutoOffTimeValue(seconds);
            autoOffTimeButton.setText(timeText);
        });
        storeAutoOffTime(seconds, "AutoOffTime");
    }

    private String formatAutoOffTimeValue(int seconds) {
        // Zero or negative seconds show the not-available text, which getAutoOffTime maps back to
        // 0.
        if(seconds <= 0) {
            return getResources().getString(R.string.not_available);
        } else {
            return MVapUtility.getTimeTextHMin(seconds);
        }
    }

    private int getAutoOffTime() {
        // Parses the button label rather than a stored field, so it returns whatever time was last
        // shown.
        String timeText = autoOffTimeButton.getText().toString();
        if(timeText.equals(getResources().getString(R.string.not_available))) {
            return 0;
        } else {
            return MVapUtility.getSecondsOfHMin(timeText);
        }
    }

    /**
     * Snapshot of the widgets under the keys onCreateView reads from its arguments. The container
     * takes it before leaving for the alarm picker.
     */
    public Bundle getInstanceState() {
        Bundle state = new Bundle();
        state.putBoolean("VibrationVap", toggleVibrationVap.isChecked());
        state.putBoolean("DisplayWhileCooling", toggleDisplayWhileCooling.isChecked());
        state.putInt("AutoOffTime", getAutoOffTime());
        state.putInt("Brightness", seekBarBrightness.getProgress());

        return  state;
    }

    /**
     * Runs on the UI thread. A changed bar value goes through onProgressChanged, which stores 0 as
     * brightness, and setAutoOffTimeText stores 300 s. setChecked fires no click listener, so the
     * toggles change without sending or touching their prefs.
     */
    public void resetView() {
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            updateConnectedStatus(false);
            setAutoOffTimeText(300);
            seekBarBrightness.setProgress(0);
            toggleVibrationVap.setChecked(false);
            toggleDisplayWhileCooling.setChecked(false);
        });
    }
}
