/*
 * Shows a device's current and target temperature and lets the user step the target with
 * press-and-hold plus and minus buttons. It also switches the heater and air, switches between
 * Celsius and Fahrenheit, and shows an auto-shutdown countdown. Temperatures are kept in static
 * Celsius fields and converted to the display unit only when text is built or limits are checked.
 * Outgoing values go through MVapUtility.broadcastValue with a path string; incoming values arrive
 * as local broadcasts that MessageReceiver dispatches on their "path" extra. Target changes are
 * debounced on timerHandler: a button release schedules the write, and the next press cancels it.
 */
package com.belmelio.app.sbapp.volcano.temperature;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.BLEConnectorVolcano;
import com.belmelio.app.sbapp.wear.IWearValueManager;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TemperatureTabFragment extends NestedFragment  {

    private static final String TAG = "TemperatureTabFrag";
    private static final String FRAG_TAG_NUMBER_PICKER = "flow.val";
    /**
     * Bundle key under which onSaveInstanceState stores the booster flag and onCreateView restores
     * it.
     */
    private static final String KEY_SAVED_BOOSTER_ON = "temperature.booster.on";
    /**
     * Target temperature in Celsius. Being static, it is shared by every instance of this fragment
     * and outlives any one view. The start value 40 is the lowest target isTemperatureWithinLimits
     * accepts in Celsius. While booster mode is on, it holds the base target plus
     * boosterTemperatureC.
     */
    static float targetTemperatureC = 40;
    /**
     * After a switch to Fahrenheit this holds the Fahrenheit booster figure, until the switch back.
     */
    static float boosterTemperatureC = 0;
    /**
     * True while boosterTemperatureC holds the Fahrenheit figure.
     */
    private static boolean isBoosterFahrenheit = false;
    /**
     * The four booster bounds are read by isBoosterTemperatureWithinLimits, and
     * MAX_BOOSTER_FAHRENHEIT also caps the converted booster value in setTemperatureType.
     */
    private static final int MIN_BOOSTER_CELSIUS = 0;
    private static final int MIN_BOOSTER_FAHRENHEIT = 0;
    private static final int MAX_BOOSTER_CELSIUS = 99;
    private static final int MAX_BOOSTER_FAHRENHEIT = 99;
    /**
     * Last accepted current temperature in Celsius. Only setCurrentTemperature assigns it, after
     * its lower-bound check.
     */
    private static float currentTemperatureC;
    /**
     * Delay in milliseconds between a plus or minus release and the scheduled target write; the
     * capped booster write uses the same delay.
     */
    private final int waitingTimeTillWriteData = 1000;
    /**
     * Starting repeat delay in milliseconds for hold-to-repeat. Each repeat shortens it by 25
     * while it is above 50, so it bottoms out at 50. Example: 375 - 13 × 25 = 50, so from the
     * fourteenth repeat on, steps come every 50 ms.
     */
    private final int holdIncreasePressIntervalMax = 375;
    private final int holdDecreasePressIntervalMax = 375;

    /**
     * Heater and air flags mirror the state last shown on the buttons. The click handlers read
     * them to decide which value to write next.
     */
    private boolean isHeaterOn = false;
    private boolean isAirOn = false;
    /**
     * Last non-negative countdown value seen by updateStandbyCountdown. A negative input re-shows
     * this value instead.
     */
    private int lastCountdownValue = 0;
    /**
     * Set when a negative countdown arrives while lastCountdownValue is 0, and cleared by the next
     * non-negative value.
     */
    private AtomicBoolean isCountdownRestart = new AtomicBoolean(false);
    /**
     * Seconds most recently shown by showStandbyCountdown, or 0 once the countdown is hidden.
     */
    private AtomicInteger countDownValue = new AtomicInteger(0);
    /**
     * Atomic because the flashing thread in updateBoosterModeDisplay polls it from a background
     * thread; setting it to false is what ends that thread's loop.
     */
    private AtomicBoolean isBoosterOn = new AtomicBoolean(false); // also used as isInBoosterMode !
    private MessageReceiver messageReceiver;
    private SparseIntArray idButtonMap = new SparseIntArray(6);
    /**
     * Display unit for all temperature texts and limit checks. Unknown behaves like Celsius in
     * getCorrectedTemperature and isTemperatureWithinLimits, but fails both booster limit
     * branches.
     */
    MVapUtility.TemperatureUnitType temperatureUnitType = MVapUtility.TemperatureUnitType.Celsius;



    TextView targetTemperatureTextView;
    /**
     * True while the plus or minus button is held. Each hold runnable repeats only while its own
     * flag is set, and each button's delayed first step checks the other button's flag.
     */
    boolean increasePressed = false;
    boolean decreasePressed = false;
    private boolean increaseBoosterPressed = false;
    private boolean decreaseBoosterPressed = false;
    /**
     * Both flags are set when one button goes down while the other is held. Each button's next
     * release then posts no write and clears only its own flag.
     */
    private boolean switchedIncrease = false;
    private boolean switchedDecrease = false;
    /**
     * When false, presses neither step the target nor schedule a write after release.
     */
    private boolean buttonsEnabled = true;
    /**
     * When true, the debounced target write also sends the booster value and then clears this
     * flag.
     */
    private boolean boosterChanged = false;

    private ProgressBar shutdownProgressLeft, shutdownProgressRight;
    /**
     * Set through setNavigationHandler and read at click time by the flow buttons; while it is
     * null, those clicks do nothing.
     */
    private TemperaturePlaceholderFragment.NavigationHandler navHandler;

    private ImageView devicePicture;
    private TextView autoShutdownText;
    private View autoShutdownView;
    private TextView currentTemperatureTextView;
    private ImageView decreaseButton;
    private ImageView increaseButton;
    private ImageView heatButton, airButton;

    /**
     * Handler() binds to the Looper of the thread that constructs the fragment. Hold repeats and
     * debounced writes are all posted here, so removeCallbacks on this handler is what cancels
     * them.
     */
    Handler timerHandler = new Handler();
    private Button workflowsButton;
    private Button iterationsButton;
    /**
     * Sends the given Celsius value as the target on "/sbbs/t/target/w", tagged as coming from a
     * handheld button.
     */
    private void writeTargetTemperature(float f) {
        MVapUtility.broadcastValue(getContext(), "/sbbs/t/target/w", f, Konstanten.Source.HANDHELD_BUTTON);
    }
    /**
     * Debounced target write. A button release posts it one second ahead, and every new press
     * removes it, so only the value standing one second after the last release is sent. In booster
     * mode the booster is subtracted, because updateBoosterModeDisplay added it to
     * targetTemperatureC for display. Example: base 200 with booster 15 shows 215 but writes 200.
     */
    private Runnable writeTargetTemperature = new Runnable() {

        public void run() {
            float targetTemp = targetTemperatureC;
            if (isBoosterOn.get()) {
                targetTemp -= boosterTemperatureC;
            }
            writeTargetTemperature(targetTemp);
            if (TemperatureTabFragment.this.boosterChanged) {
                // The booster figure is rounded to whole degrees for the short value, e.g. 12.6
                // becomes 13.
                writeBoosterTemperature((short) Math.round(boosterTemperatureC));
                TemperatureTabFragment.this.boosterChanged = false;
            }

        }
    };

    private void writeBoosterTemperature(short temp) {
        MVapUtility.broadcastValue(getContext(), "/sbbs/t/boost/w", temp, Konstanten.Source.HANDHELD_BUTTON);
    }

    /**
     * Sends true only for Celsius; both Fahrenheit and Unknown send false.
     */
    private void writeTemperatureUnit(MVapUtility.TemperatureUnitType unitType) {
        MVapUtility.broadcastValue(getContext(), "/sbbs/t/unit-c/w", unitType == MVapUtility.TemperatureUnitType.Celsius, Konstanten.Source.HANDHELD_BUTTON);
    }


    /**
     * Posted by setTemperatureType only when the converted Fahrenheit booster had to be capped, so
     * that the capped figure is also sent.
     */
    private Runnable writeBoosterTemperature = new Runnable() {

        public void run() {
            // boosterTemperatureC already holds the capped Fahrenheit figure.
            writeBoosterTemperature((short) Math.round(boosterTemperatureC));

        }
    };
    /**
     * Current repeat delay for the plus button. A release, or a run that finds the button no
     * longer held, resets it to the maximum.
     */
    int holdIncreasePressInterval = holdIncreasePressIntervalMax;
    /**
     * Each run while plus is held steps the target by +1 in display units, shows it, and
     * reschedules itself with the shortened delay. It also removes any pending target write, so
     * nothing is sent in the middle of a hold. Once the button is released, the run only resets
     * the delay and stops rescheduling.
     */
    Runnable holdIncreasePressedRunnable = new Runnable() {
        @Override
        public void run() {
            if (increasePressed) {
                if (holdIncreasePressInterval > 50)
                    holdIncreasePressInterval = holdIncreasePressInterval - 25;
                changeTargetTemperature(1);
                targetTemperatureTextView.setText(getTargetTemperatureString());
                getCorrectedTemperature(targetTemperatureC + boosterTemperatureC);
                timerHandler.postDelayed(holdIncreasePressedRunnable, holdIncreasePressInterval);
                timerHandler.removeCallbacks(writeTargetTemperature);
            } else {
                holdIncreasePressInterval = holdIncreasePressIntervalMax;

            }
        }
    };
    int holdDecreasePressInterval = holdDecreasePressIntervalMax;
    /**
     * Mirror of the plus runnable for the minus button. It steps by -1 and stops once
     * decreasePressed is false.
     */
    Runnable holdDecreasePressedRunnable = new Runnable() {
        @Override
        public void run() {
            if (decreasePressed) {
                if (holdDecreasePressInterval > 50)
                    holdDecreasePressInterval = holdDecreasePressInterval - 25;
                changeTargetTemperature(-1);
                targetTemperatureTextView.setText(getTargetTemperatureString());
                timerHandler.postDelayed(holdDecreasePressedRunnable, holdDecreasePressInterval);
                timerHandler.removeCallbacks(writeTargetTemperature);
            } else {
                holdDecreasePressInterval = holdDecreasePressIntervalMax;

            }
        }
    };


    /**
     * Without a parent container there is no view to build, so null is returned. The booster flag
     * is restored before any listener or broadcast can read it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        if (savedInstanceState != null) {
            this.isBoosterOn.set(savedInstanceState.getBoolean(KEY_SAVED_BOOSTER_ON, false));

        }

        View view = inflater.inflate(R.layout.volcano_tab_temperature, container, false);

        if (view == null) {
            return null;
        }
        autoShutdownView = view.findViewById(R.id.autoShutdownLayout);
        shutdownProgressLeft = view.findViewById(R.id.autoShutdownProgressLeft);
        shutdownProgressRight = view.findViewById(R.id.autoShutdownProgressRight);
        autoShutdownText = view.findViewById(R.id.autoShutdownTime);
        devicePicture = view.findViewById(R.id.ivDevicePic);


        decreaseButton = view.findViewById(R.id.decreaseButton);
        increaseButton = view.findViewById(R.id.increaseButton);
        currentTemperatureTextView = view.findViewById(R.id.temperatureOneText);
        targetTemperatureTextView = view.findViewById(R.id.temperatureTwoText);
        heatButton = view.findViewById(R.id.heatButton);
        airButton = view.findViewById(R.id.airButton);

        workflowsButton = view.findViewById(R.id.workflowButton);
        iterationsButton = view.findViewById(R.id.iterationButton);

        // The countdown area stays hidden until showStandbyCountdown receives a positive number of
        // seconds.
        autoShutdownView.setVisibility(View.GONE);
        // A tap on the target text switches the unit and also writes the new unit to the device.
        targetTemperatureTextView.setOnClickListener(v -> {
            toggleTemperatureType(true);
        });

        setupDecreaseButton();
        setupIncreaseButton();
        setupFlowButtons();
        setupHeatAndAirButtons();
        initTemperatureDisplay();
        changeTextViewFonts();
        registerMessageReceiver();

        // The receiver is registered one line above, so it is already listening when the data this
        // request triggers comes back as local broadcasts. Without a connection, nothing is
        // requested.
        if (BLEConnectorVolcano.getInstance(getContext()).isConnected()){
            BLEConnectorVolcano.getInstance(getContext()).requestDataForTemperatureView();
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Unknown differs from both real units, so the next setTemperatureType call passes its
        // change check and redraws the texts. This happens whether that call comes from a unit
        // broadcast or a tap, and the tap path leads to Celsius. This runs after onCreateView, so
        // it replaces the unit read from prefs in initTemperatureDisplay.
        temperatureUnitType = MVapUtility.TemperatureUnitType.Unknown;
    }

    @Override
    public void onStop() {
        super.onStop();

    }
    /**
     * Navigation target for the workflow and iteration buttons, read on each click.
     */
    public void setNavigationHandler(TemperaturePlaceholderFragment.NavigationHandler handler) {
        navHandler = handler;
    }

    /**
     * Every message type arrives with the ACTION_SEND action and is told apart by its "path" extra
     * inside MessageReceiver. When there is no context, nothing is registered.
     */
    private void registerMessageReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, intentFilter);
        }
    }

    /**
     * Init the temperature values on initialization of view
     */
    public void initTemperatureDisplay() {
        // Reads the stored unit from prefs and fills both texts from the static Celsius values.
        // The values are cut to whole numbers by the int cast, so 24.9 is passed as 24.
        Context context = getContext();

        temperatureUnitType = MVapUtility.getTemperatureUnitType(context);

        currentTemperatureTextView.setText(MVapUtility.createTemperatureString(context, (int)(currentTemperatureC)));

        targetTemperatureTextView.setText(MVapUtility.createTemperatureString(context, (int)(targetTemperatureC)));
    }

    /**
     * Unregisters the message receiver when the view is destroyed
     */
    @Override
    public void onDestroyView() {
        // Balances registerMessageReceiver. Nulling the field keeps a second call from
        // unregistering again.
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the booster flag across recreation; onCreateView reads it back under the same key.
        outState.putBoolean(KEY_SAVED_BOOSTER_ON, this.isBoosterOn.get());
        super.onSaveInstanceState(outState);
    }


    public void resetTemperatureFragment()
    {
    }

    /**
     * Updates the heater button to the given state
     * @param status Heater new status
     */
    public void updateHeaterOnOff(boolean status) {
        // Can be reached from the broadcast receiver, so the flag and image are changed on the UI
        // thread. Nothing happens once the fragment is detached.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        getActivity().runOnUiThread(()->
        {
            this.isHeaterOn = status;
            if (status) {
                heatButton.setImageResource(R.drawable.vh_heat_pressed);
            } else {
                heatButton.setImageResource(R.drawable.vh_heat_shadow);
            }
        });
    }

    /**
     * Shows a dialogue if the user presses the heater-button, check for safety
     * @param context Context of current Activity
     */
    private void showHeaterOnConfirmDialog(Context context){
        // The heater is switched on only through this dialog's OK button. OK writes the on state,
        // updates the button at once without waiting for the device to report back, and logs the
        // touch. No only closes the dialog.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);
        TextView popupText = dialog.findViewById(R.id.popupDialogText);
        popupText.setText(getString(R.string.dialog_safety_note_text, getString(R.string.device_name_volcano)));
        Typeface font = MVapUtility.createTypefaceDefault(context);
        MVapUtility.setTypeface(popupText, font);
        Button okButton=dialog.findViewById(R.id.popupDialogOkButton);
        okButton.setOnClickListener(v -> {
            writeHeaterStatus(true);
            updateHeaterOnOff(true);
            AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementLabelHeatingOn), Konstanten.TYPE_VOLCANO_HY);
            dialog.dismiss();
        });

        Button noButton=dialog.findViewById(R.id.popupDialogNoButton);
        noButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }
    /**
     * Heater and air writes send the boolean on their own path with the handheld-button source.
     */
    private void writeHeaterStatus(boolean on) {
        MVapUtility.broadcastValue(getContext(), "/sbbs/heat/w", on, Konstanten.Source.HANDHELD_BUTTON);
    }
    private void writeAirStatus(boolean on) {
        MVapUtility.broadcastValue(getContext(), "/sbbs/air/w", on, Konstanten.Source.HANDHELD_BUTTON);
    }

    /**
     * Update the UI with on/off Fan Status
     * @param status new state of fan
     */
    public void updateAirOnOff(boolean status) {
        // Like updateHeaterOnOff, the flag and image are set on the UI thread; without an activity
        // the call is dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(()->
            {
                this.isAirOn = status;

                if (status) {
                    airButton.setImageResource(R.drawable.vh_air_pressed);
                } else {
                    airButton.setImageResource(R.drawable.vh_air_shadow);
                }
            });
        }
    }

    /**
     * Applies a booster mode change to the shown target. It adds the booster when the mode turned
     * on and subtracts it when it turned off, so it must run exactly once per change;
     * updateBoosterOnOff guarantees that. Example: target 200 with booster 15 becomes 215, then
     * 200 again. It then starts a thread that flashes the target text while the mode stays on.
     */
    private void updateBoosterModeDisplay() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() ->
            {
                // adapt target temperature
                if (isBoosterOn.get()) {
                    // Example: with the mode now on, a target of 200 and a booster of 15 gives 215
                    // on screen.
                    targetTemperatureC += boosterTemperatureC;
                } else {
                    targetTemperatureC -= boosterTemperatureC;
                }
                targetTemperatureTextView.setText(getTargetTemperatureString());
            });
        }
        // A thread to flash the targetTemperature
        new Thread(() -> {
            // Captured once when the thread starts, so the color restored at the end is the one
            // shown before the flashing began.
            final int targetTemperatureColor = targetTemperatureTextView.getCurrentTextColor();
            Activity flashingActivity = getActivity();
            // The text alternates between white and its original color once per second. The loop
            // ends when the flag is cleared by updateBoosterOnOff(false), onDestroy or an
            // interrupt.
            while (isBoosterOn.get()) {
                // The activity is taken once when the thread starts; if there was none, the thread
                // ends without changing any color.
                if (flashingActivity == null) return;
                flashingActivity.runOnUiThread(()-> {
                    if (targetTemperatureTextView.getCurrentTextColor() == targetTemperatureColor) {
                        targetTemperatureTextView.setTextColor(Color.WHITE);
                    } else {
                        targetTemperatureTextView.setTextColor(targetTemperatureColor);
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt clears the booster flag, which ends the loop at its next check.
                    isBoosterOn.set(false);
                }
            }
            Activity currentActivity = getActivity();
            if (currentActivity != null) {
                currentActivity.runOnUiThread(() -> targetTemperatureTextView.setTextColor(targetTemperatureColor));
            }
        }).start();

    }

    /**
     * Toggle the BoosterMode
     * @param status New Status of Boostermode to update or change from last status
     */
    public void updateBoosterOnOff(boolean status) {
        // Acts only on a real change. A repeated call with the same status would otherwise add or
        // subtract the booster from the target a second time.
        if ((status && !isBoosterOn.get()) || (!status && isBoosterOn.get())) {
            isBoosterOn.set(status);
            updateBoosterModeDisplay();
        }
    }



    /**
     * Checks whether the current temperature text shows the default value.
     */
    private boolean hasCurrentTemperatureDefaultValue() {
        // True when the current temperature text still shows a default placeholder, which
        // setTemperatureType keeps as a placeholder instead of converting.
        return hasDefaultValue3Digits(currentTemperatureTextView);
    }
    /**
     * Matches the text against both the Celsius and Fahrenheit default strings, so a placeholder
     * is recognized in either unit. It returns false while detached.
     */
    private boolean hasDefaultValue3Digits(TextView tv) {
        Activity activity = getActivity();
        if (activity == null) return false;
        
        return (tv.getText().toString()).equals(activity.getResources().getString(R.string.default_temperature)) ||
                ((tv.getText().toString()).equals(activity.getResources().getString(R.string.default_temperature_fahrenheit)));
    }

    private boolean hasBoosterTemperatureDefaultValue() {
        return false;
    }

    private boolean hasTargetTemperatureDefaultValue() {
        return hasDefaultValue3Digits(this.targetTemperatureTextView);
    }

    /**
     * The value must already be in the display unit. The bounds 104 to 446 °F are the Celsius
     * bounds 40 to 230 expressed in Fahrenheit; Unknown uses the Celsius range.
     */
    private boolean isTemperatureWithinLimits(float temperature)
    {
        if (this.temperatureUnitType == MVapUtility.TemperatureUnitType.Fahrenheit)
        {
            return (temperature >= 104 && temperature <= 446);
        }
        else
        {
            return (temperature >= 40 && temperature <= 230);
        }
    }

    /**
     * Only a lower bound is checked: 0 °C or 32 °F. For example, -3 °C is rejected.
     */
    private boolean isCurrentTemperatureWithinLimits(float temperature)
    {
        if (this.temperatureUnitType == MVapUtility.TemperatureUnitType.Fahrenheit)
        {
            return temperature >= 32;
        }
        else
        {
            return temperature >= 0;
        }
    }

    /**
     * Checks whether @param temperature is within the limits defined by the current temperature unit type.
     *
     * @param temperature to be checked
     */
    private boolean isBoosterTemperatureWithinLimits(float temperature)
    {
        if (this.temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius)
        {
            return (temperature >= MIN_BOOSTER_CELSIUS && temperature <= MAX_BOOSTER_CELSIUS && ((temperature + targetTemperatureC) <= 230));
        }
        else if (this.temperatureUnitType == MVapUtility.TemperatureUnitType.Fahrenheit)
        {
            return (temperature >= MIN_BOOSTER_FAHRENHEIT && temperature <= MAX_BOOSTER_FAHRENHEIT && ((temperature + targetTemperatureC) <= 446));
        }
        else
        {
            return false;
        }
    }


    private void setStandbyProgressMax() {
    }

    /**
     * @return String of current temperature
     */
    private String getTemperatureString()
    {
        // Converts to the display unit, rounds to a whole number and appends the unit's toString
        // text.
        return Math.round(getCorrectedTemperature(currentTemperatureC)) + this.temperatureUnitType.toString();
    }

    /**
     * Same as getTemperatureString but for the target, which includes the booster while booster
     * mode is on.
     */
    public String getTargetTemperatureString()
    {
        return Math.round(getCorrectedTemperature(targetTemperatureC)) + this.temperatureUnitType.toString();
    }

    /**
     * The argument is a step in display units. It is added to the rounded displayed target,
     * checked against that unit's limits, and stored back in Celsius. Rounding first keeps
     * Fahrenheit steps on whole displayed degrees. Example in Fahrenheit with 104 shown: a step of
     * -1 gives 103, which is out of range, so the method returns false and nothing changes. A step
     * of +1 gives 105, which is converted and stored.
     */
    public boolean changeTargetTemperature(float temperature)
    {
        temperature += Math.round(getCorrectedTemperature(targetTemperatureC));

        if (this.isTemperatureWithinLimits(temperature))
        {
            if (this.temperatureUnitType == MVapUtility.TemperatureUnitType.Fahrenheit)
            {
                targetTemperatureC = MVapUtility.convertFahrenheitToCelsius(temperature);
            }
            else
            {
                targetTemperatureC = temperature;
            }

            return true;
        }
        else
        {
            return false;
        }
    }


    @Override
    public void onDestroy() {
        this.isBoosterOn.set(false); // stops a possibly running thread
        super.onDestroy();
    }

    /**
     * Sets the default typeface to the timer and temperature text fields
     */
    private void changeTextViewFonts()
    {
        // Applies the digit font from assets to both temperature texts and, when present, the
        // countdown text. If loading fails, the current temperature text's margins are zeroed and
        // a warning is logged, so the default font is used.
        Typeface fontTf;

        Activity activity = getActivity();
        AssetManager assets = null;

        if (activity != null)
            assets = activity.getAssets();

        if (assets != null) {
            try {
                Typeface.createFromAsset(assets, "fonts/RobotoMedium.ttf");
                fontTf = Typeface.createFromAsset(assets, "fonts/GTdigit.ttf");
                currentTemperatureTextView.setTypeface(fontTf);
                targetTemperatureTextView.setTypeface(fontTf);
                if (autoShutdownText != null) {
                    autoShutdownText.setTypeface(fontTf);
                }
            }catch (Exception e){
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currentTemperatureTextView.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                currentTemperatureTextView.setLayoutParams(params);
                Log.w(TAG, "Couldn't load custom font! " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Converts the given Celsius temperature to Fahrenheit if the unit is set to Fahrenheit.
     * @param temperatureC temperature in Celsius
     *
     */
    private float getCorrectedTemperature(float temperatureC)
    {
        // Celsius and Unknown both return the input unchanged.
        if (this.temperatureUnitType == MVapUtility.TemperatureUnitType.Fahrenheit) {
            return MVapUtility.convertCelsiusToFahrenheit(temperatureC);
        } else {
            return temperatureC;
        }
    }

    /**
     * Sets the target temperature
     * @param targetTemperatureC updated target temperature in Celsius
     */
    public void setTargetTemperature(final float targetTemperatureC)
    {


        // The parameter hides the static field, so the class-qualified assignment is what stores
        // it. The value is checked in the display unit. An out-of-range value is dropped and the
        // previous target stays. The field is set on the calling thread, while the text is set on
        // the UI thread.
        Activity activity = getActivity();
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            if (this.isTemperatureWithinLimits(getCorrectedTemperature(targetTemperatureC))) {
                TemperatureTabFragment.targetTemperatureC = targetTemperatureC;
                activity.runOnUiThread(() -> {
                    if (this.targetTemperatureTextView != null) {
                        this.targetTemperatureTextView.setText(getTargetTemperatureString());
                    }
                });
            }
        }
    }

    /**
     * Same flow as setTargetTemperature, but only the lower bound of
     * isCurrentTemperatureWithinLimits applies. For example, -5 °C is dropped and the last value
     * stays.
     */
    public void setCurrentTemperature(final float currentTemperatureC)
    {

        Activity activity = getActivity();
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            if (this.isCurrentTemperatureWithinLimits(getCorrectedTemperature(currentTemperatureC))) {
                TemperatureTabFragment.currentTemperatureC = currentTemperatureC;
                activity.runOnUiThread(() -> {
                    if (this.currentTemperatureTextView != null) {
                        this.currentTemperatureTextView.setText(getTemperatureString());
                    }
                });
            }
        }
    }

    /**
     * Zero or negative seconds hide the countdown and clear both bars. A positive value shows it,
     * sets both bars and the text, and passes the value to updateWearCountdown. When the phone
     * vibration preference is on, it buzzes at 10, 5, 2 and 1 seconds left, with a second buzz 500
     * ms later at 1. Without an activity or countdown view, only the bars and counter are reset.
     */
    public void showStandbyCountdown(final int seconds) {
        final Activity activity = getActivity();
        if (activity == null || autoShutdownView == null) {
            shutdownProgressRight.setProgress(0);
            shutdownProgressLeft.setProgress(0);
            countDownValue.set(0);
            updateWearCountdown(0);
            return;
        }

        activity.runOnUiThread(() -> {
            if (seconds <= 0) {
                shutdownProgressRight.setProgress(0);
                shutdownProgressLeft.setProgress(0);
                countDownValue.set(0);
                autoShutdownView.setVisibility(View.GONE);
                updateWearCountdown(0);
            } else {
                countDownValue.set(seconds);
                autoShutdownView.setVisibility(View.VISIBLE);
                shutdownProgressRight.setProgress(seconds);
                shutdownProgressLeft.setProgress(seconds);

                // Vibration is off unless the "vibrationPhone" preference is set to true.
                SharedPreferences sharedPrefs = activity.getSharedPreferences("vibrationPhone", Context.MODE_PRIVATE);
                boolean isVibrationEnabled       = sharedPrefs.getBoolean("vibrationPhone", false);
                Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);


                int countdownValue= countDownValue.get();
                String timeStr = getCountdownTimeText(countdownValue);
                if (autoShutdownText != null)
                {
                    autoShutdownText.setText(timeStr);
                }
                updateWearCountdown(countdownValue);
                if (isVibrationEnabled) {
                    if ((countdownValue) == 10 || (countdownValue) == 5 || (countdownValue) == 2|| (countdownValue) == 1) {
                        v.vibrate(100);
                        if ((countdownValue) == 1) {
                            timerHandler.postDelayed(() -> v.vibrate(100), 500);
                        }
                    }
                }
            }
        });
    }

    /**
     * Up to 60 seconds the text is in seconds; above that it is in rounded minutes. Examples: 60
     * gives "60 s", 61 gives "1 min", 150 gives "3 min", and 0 or less gives "0 s".
     */
    private String getCountdownTimeText(int t) {
        String timeStr;
        if (t <= 0) {
            timeStr = "0 s";
        } else if (t <= 60) {
            timeStr = t + " s";
        } else {
            BigDecimal s = new BigDecimal(t);
            BigDecimal m = new BigDecimal(60);
            // The result keeps scale 0, so minutes are
            // rounded rather than truncated. Example: 80 s gives "1 min", 90 s gives "2 min".
            BigDecimal mi = s.divide(m, BigDecimal.ROUND_HALF_UP);
            int minutes = mi.intValue();
            timeStr = minutes + " min";
        }
        return timeStr;
    }

    private void updateWearCountdown(int countdownValue) {
    }

    /**
     * Called when the device reports a connection. It resets both texts to the zero placeholder
     * strings; any unit other than Celsius, Unknown included, gets the Fahrenheit strings.
     */
    public void setTemperatureTexts(){
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius) {
                    currentTemperatureTextView.setText(R.string.zero_temperature_current);
                    targetTemperatureTextView.setText(R.string.zero_temperature_target);
                } else {
                    currentTemperatureTextView.setText(R.string.zero_temperature_current_fahrenheit);
                    targetTemperatureTextView.setText(R.string.zero_temperature_target_fahrenheit);
                }
            });
        }
    }

    /**
     * Toggle temperature unit from C to F and vice versa
     * @param writeToBle Write to BLE if true
     */
    private void toggleTemperatureType(boolean writeToBle)
    {
        // From Celsius the unit goes to Fahrenheit; from Fahrenheit or Unknown it goes to Celsius.
        if (this.temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius)
        {
            this.setTemperatureType(MVapUtility.TemperatureUnitType.Fahrenheit, writeToBle);
        }
        else
        {
            this.setTemperatureType(MVapUtility.TemperatureUnitType.Celsius, writeToBle);
        }
    }

    /**
     * Update the temperature unit on broadcast received
     * @param unitTypeC Change the temperature Unit of View
     */
    private void updateTemperatureUnit(boolean unitTypeC){
            // The unit came from the device, so it is not written back.
            this.setTemperatureType(unitTypeC ? MVapUtility.TemperatureUnitType.Celsius : MVapUtility.TemperatureUnitType.Fahrenheit, false);
    }
    /**
     * Sets the temperature type to @param temperatureUnitType and updates all temperatures accordingly.
     *
     * @param temperatureUnitType  to be set
     * @param writeToBle Write to BLE if true
     */
    private void setTemperatureType(MVapUtility.TemperatureUnitType temperatureUnitType, boolean writeToBle)
    {

        // Does nothing when detached or when the unit is already set. Otherwise it works on the UI
        // thread: it sets the unit, converts the booster value and redraws both texts. It then
        // stores the unit's enum name in the app prefs under "temperatureUnitType" and writes it
        // to the device only when writeToBle is set. The Celsius temperatures are not changed,
        // only how they are shown.
        Activity activity = getActivity();

        final Resources resources = (activity != null ? activity.getResources() : null);

        if (activity != null &&
                this.temperatureUnitType != temperatureUnitType) {
            activity.runOnUiThread(() -> {

                this.temperatureUnitType = temperatureUnitType;
                float oldStoredBoosterTemp = boosterTemperatureC;

                // The switch to Fahrenheit converts a Celsius booster value once. From then on
                // boosterTemperatureC holds the Fahrenheit figure, until the switch to Celsius
                // converts it back.
                if (this.temperatureUnitType == MVapUtility.TemperatureUnitType.Fahrenheit && !isBoosterFahrenheit) {
                    isBoosterFahrenheit = true;
                    float newBoosterTempF = MVapUtility.convertBoosterCelsiusToFahrenheit(boosterTemperatureC);
                    // If the converted booster exceeds 99 it is capped at 99, and a write of 99 is
                    // scheduled one second later so the device holds the same figure.
                    if (newBoosterTempF <= MAX_BOOSTER_FAHRENHEIT) {
                        boosterTemperatureC = newBoosterTempF;
                    } else {
                        boosterTemperatureC = MAX_BOOSTER_FAHRENHEIT;
                        timerHandler.postDelayed(writeBoosterTemperature, waitingTimeTillWriteData);
                    }
                } else if (this.temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius && isBoosterFahrenheit) {
                    isBoosterFahrenheit = false;
                    boosterTemperatureC = MVapUtility.convertBoosterFahrenheitToCelsius(boosterTemperatureC);
                }

                // A placeholder means no reading has been shown yet, so the placeholder for the
                // new unit is shown rather than a converted value.
                if (hasCurrentTemperatureDefaultValue() && resources != null) {
                    if (this.temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius) {
                        currentTemperatureTextView.setText(resources.getString(R.string.default_temperature));
                    } else {
                        currentTemperatureTextView.setText(resources.getString(R.string.default_temperature_fahrenheit));
                    }
                } else {
                    currentTemperatureTextView.setText(getTemperatureString());
                }

                if (hasTargetTemperatureDefaultValue() && resources != null) {
                    if (this.temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius) {
                        targetTemperatureTextView.setText(resources.getString(R.string.default_temperature));
                    } else {
                        targetTemperatureTextView.setText(resources.getString(R.string.default_temperature_fahrenheit));
                    }
                } else {
                    targetTemperatureTextView.setText(getTargetTemperatureString());
                }

                // apply() saves the preference without blocking the UI thread.
                SharedPreferences.Editor editor = MVapUtility.getPrefs(activity).edit();
                editor.putString("temperatureUnitType", this.temperatureUnitType.name()).apply();
                if (writeToBle) {
                    writeTemperatureUnit(this.temperatureUnitType);
                }

            });
        }
    }

    /**
     * Forgets the last countdown value, so a following negative input can set the restart flag.
     */
    public void resetStandbyCountdown() {
        lastCountdownValue = 0;
    }

    /**
     * Updates the standby countdown value to the progress bar
     * @param seconds Time remaining in seconds until device automatically switches off
     */
    public void updateStandbyCountdown(int seconds) {
        // A non-negative value is stored and shown. A negative value re-shows the last stored
        // value, and when that was 0 it also sets the restart flag, which the next non-negative
        // value clears. Example: 30 shows 30, then -1 still shows 30. The shown value is also
        // passed on when the activity implements IWearValueManager.
        boolean isLocalCountdownRunning = true;
        Activity activity = getActivity();
        if (activity instanceof IWearValueManager) {
            isLocalCountdownRunning = ((IWearValueManager)activity).isWearCountdownRunning();
        }
        int previousOldValue = lastCountdownValue;
        if (seconds >= 0) {
            lastCountdownValue = seconds;
        } else if (lastCountdownValue == 0) {
            isCountdownRestart.set(true);
        }
        boolean reset = isCountdownRestart.get() && seconds >= 0;
        if (reset) {
            isCountdownRestart.set(false);
        }
        showStandbyCountdown(lastCountdownValue);

        if (activity instanceof IWearValueManager) {
            ((IWearValueManager)activity).updateWearStandbyCountdown(lastCountdownValue);

        }
    }

    /**
     * Called with the auto-off time from the device, so each bar's progress equals the seconds
     * left.
     */
    private void setProgressBarMax(int maxTimeSeconds) {
        if (shutdownProgressLeft != null) {
            shutdownProgressLeft.setMax(maxTimeSeconds);
        }
        if (shutdownProgressRight != null) {
            shutdownProgressRight.setMax(maxTimeSeconds);
        }
    }

    /**
     * The handler is read when the button is clicked, so one set after the view was created still
     * receives the clicks.
     */
    private void setupFlowButtons() {
        if (workflowsButton != null) {
            workflowsButton.setOnClickListener(v -> {
                TemperaturePlaceholderFragment.NavigationHandler h = navHandler;
                if (h != null) {
                    h.onWorkflows();
                }
            });
        }

        if (iterationsButton != null) {
            iterationsButton.setOnClickListener(v -> {
                TemperaturePlaceholderFragment.NavigationHandler h = navHandler;
                if (h != null) {
                    h.onIterations();
                }
            });
        }
    }

    /**
     * On down, a first -1 step follows after 50 ms unless plus is held by then, and after it the
     * hold runnable repeats. If plus is already held, no step is taken and both switched flags are
     * set. Up or cancel stops repeating, resets the delay and schedules the target write one
     * second later, unless this button was switched. Returning true consumes every event, so the
     * up event reaches this listener.
     */
    private void setupDecreaseButton()
    {
        if (decreaseButton == null) return;
        decreaseButton.setOnTouchListener((v, event) -> {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    decreasePressed = true;
                    decreaseButton.setImageResource(R.drawable.vh_temp_minus_pressed);
                    decreaseButton.invalidate();
                    //Workaround for the Push Down/ PlusPress simultaneously
                    if(increasePressed){
                        switchedIncrease = true;
                        switchedDecrease = true;
                    } else if (buttonsEnabled) {
                        // This delayed first step is not removed on release; a tap released within
                        // 50 ms still takes one step. The hold runnable posted after it then sees
                        // the button released and stops.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!increasePressed) {
                                    changeTargetTemperature(-1);
                                    targetTemperatureTextView.setText(getTargetTemperatureString());
                                    timerHandler.postDelayed(holdDecreasePressedRunnable, holdDecreasePressInterval);
                                }
                            }
                        }, 50);
                    }
                    // Cancels a write still pending from an earlier release, so the device gets
                    // only the final value of this adjustment.
                    timerHandler.removeCallbacks(writeTargetTemperature);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    decreasePressed = false;
                    timerHandler.removeCallbacks(holdDecreasePressedRunnable);
                    holdDecreasePressInterval = holdDecreasePressIntervalMax;
                    decreaseButton.setImageResource(R.drawable.vh_temp_minus_shadow);
                    decreaseButton.invalidate();
                    if(!switchedDecrease) {

                        if (buttonsEnabled) {
                            timerHandler.postDelayed(writeTargetTemperature, waitingTimeTillWriteData);
                        }
                    }
                    else{
                        switchedDecrease = false;
                    }
                    break;
                }
            }
            return true;
        });


    }

    /**
     * Mirror of setupDecreaseButton for the plus button, stepping by +1 and checking
     * decreasePressed in place of increasePressed.
     */
    private void setupIncreaseButton() {
        if (increaseButton == null) return;
        increaseButton.setOnTouchListener((v, event) -> {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    increasePressed = true;
                    increaseButton.setImageResource(R.drawable.vh_temp_plus_pressed);
                    increaseButton.invalidate();
                    if(decreasePressed){
                        switchedIncrease = true;
                        switchedDecrease = true;
                    } else if (buttonsEnabled) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!decreasePressed) {
                                    changeTargetTemperature(1);
                                    targetTemperatureTextView.setText(getTargetTemperatureString());

                                    if (temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius) {
                                        if (targetTemperatureC > 230 && targetTemperatureC <= 230 && boosterTemperatureC > 0) {
                                            // the booster temperature is left unchanged
                                        }
                                    } else if (temperatureUnitType == MVapUtility.TemperatureUnitType.Fahrenheit) {
                                        if (targetTemperatureC > 446 && targetTemperatureC <= 446) {
                                            // the booster temperature is left unchanged
                                        }
                                    }
                                    timerHandler.postDelayed(holdIncreasePressedRunnable, holdIncreasePressInterval);
                                }
                            }
                        }, 50);
                    }
                    timerHandler.removeCallbacks(writeTargetTemperature);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    increasePressed = false;
                    timerHandler.removeCallbacks(holdIncreasePressedRunnable);
                    holdIncreasePressInterval = holdIncreasePressIntervalMax;
                    increaseButton.setImageResource(R.drawable.vh_temp_plus_shadow);
                    increaseButton.invalidate();
                    if(!switchedIncrease) {
                        if (buttonsEnabled) {
                            timerHandler.postDelayed(writeTargetTemperature, waitingTimeTillWriteData);
                        }
                    }
                    else{
                        switchedIncrease = false;
                    }
                    break;
                }
            }
            return true;
        });
    }

    /**
     * Switching the heater off is written at once, while switching it on goes through the
     * confirmation dialog. The air click writes the opposite of the current state and updates the
     * button.
     */
    private void setupHeatAndAirButtons() {
        if (heatButton != null) {
            heatButton.setOnClickListener(v -> {
                if (isHeaterOn) {
                    writeHeaterStatus(false);
                    updateHeaterOnOff(false);
                    AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementLabelHeatingOff), Konstanten.TYPE_VOLCANO_HY);
                } else {
                    showHeaterOnConfirmDialog(getContext());
                }
            });
        }
        if (airButton != null) {
            airButton.setOnClickListener(v -> {
                writeAirStatus(!isAirOn);
                updateAirOnOff(!isAirOn);
                String trackerLabel;
                // Click listeners run on the UI thread, where runOnUiThread runs its action at
                // once, so isAirOn already holds the new state and the label matches it.
                if (isAirOn) {
                    trackerLabel = getString(R.string.analyticsTrackerUiElementLabelAirOn);
                } else {
                    trackerLabel = getString(R.string.analyticsTrackerUiElementLabelAirOff);
                }
                AnalyticsTracker.getInstance().trackTouch(trackerLabel, Konstanten.TYPE_VOLCANO_HY);
            });
        }
    }


    /**
     * Handles the app-internal broadcasts
     */
    private class MessageReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the "path" extra; unknown paths are ignored. A "sub.src" of WEARABLE marks
         * the update as coming from the watch for updateWear. Booster temperature and booster mode
         * paths are received but ignored. A true reset or reset-success hides the countdown
         * through a value of 0. A true connection message resets the texts to their zero
         * placeholders.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentActivity activity = getActivity();
            String path = intent.getStringExtra("path");
            // A missing source extra gives null, which counts as not from the watch.
            Konstanten.Source src = (Konstanten.Source) intent.getSerializableExtra("sub.src");
            boolean isWear = (src == Konstanten.Source.WEARABLE);

            if ("/sub-vap/off-time-left".equals(path)) {
                final int newVal = intent.getIntExtra("value", 0);
                updateStandbyCountdown(newVal);
            } else if ("/sub-vap/temperature/current".equals(path)) {
                // A missing value reads as 0 and then passes through the range check in
                // setCurrentTemperature; the target path below is handled the same way with
                // setTargetTemperature.
                final float temperature = intent.getFloatExtra("value", 0);
                setCurrentTemperature(temperature);
                MVapUtility.updateWear(activity, path, String.valueOf(temperature), isWear);
            } else if ("/sub-vap/temperature/target".equals(path)) {
                final float temperature = intent.getFloatExtra("value", 0);
                setTargetTemperature(temperature);
                MVapUtility.updateWear(activity, path, String.valueOf(temperature), isWear);
            } else if ("/sub-vap/temperature/booster".equals(path)) {
                // booster temperature updates are ignored here
            } else if ("/sub-vap/heat".equals(path)) {
                final boolean isOn = intent.getBooleanExtra("value", false);
                updateHeaterOnOff(isOn);
                if (isOn)
                    setStandbyProgressMax();
                MVapUtility.updateWear(activity, path, String.valueOf(isOn), isWear);
            } else if ("/sub-vap/air".equals(path)) {
                final boolean isOn = intent.getBooleanExtra("value", false);
                updateAirOnOff(isOn);
                MVapUtility.updateWear(activity, path, String.valueOf(isOn), isWear);
            } else if("/sub-vap/t/unit-c".equals(path)) {
                // A missing value defaults to Celsius.
                final boolean celsius = intent.getBooleanExtra("value", true);
                updateTemperatureUnit(celsius); // no need to check if it's changed; it's compared in this function!
                MVapUtility.updateWear(activity, path, String.valueOf(celsius), isWear);
            } else if ("/sub-vap/boost-mode".equals(path)) {
                // booster mode updates are ignored here
            } else if ("/sbbs/reset".equals(path)) {
                final boolean isOn = intent.getBooleanExtra("value", false);
                if (isOn) {
                    updateStandbyCountdown(0);
                }
            } else if ("/sbbs/reset-success".equals(path)) {
                final boolean isOn = intent.getBooleanExtra("value", false);
                if (isOn) {
                    updateStandbyCountdown(0);
                }
            } else if ("/sbbs/conn".equals(path)) {
                final boolean isConnected = intent.getBooleanExtra("value", false);
                if (isConnected) {
                    setTemperatureTexts();
                }
            } else if ("/sub-vap/auto-off-sec".equals(path)) {
                final int seconds = intent.getIntExtra("value", 0);
                // The auto-off time sets the progress bars' maximum, so later countdown values
                // fill them in proportion.
                setProgressBarMax(seconds);
            }
        }
    }
}
