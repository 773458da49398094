/*
 * Drives a heater's temperature tab: it shows the measured, target and booster temperatures, lets
 * plus and minus buttons step the target and booster, and shows the battery level and a standby
 * countdown. The fields hold temperatures in Celsius and convert them only for display when
 * Fahrenheit is chosen. A button step changes the field, redraws the title, sends the value to
 * connected wearables through SendToDataLayerThread, and one second later writes it in tenths of a
 * degree through MVapMainActivity. Other code pushes device state in through the public setters
 * and update methods, which post their view changes to the UI thread. Background threads drive the
 * booster blink and the countdown.
 */
package com.belmelio.app.sbapp.temperature;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TemperatureTabFragment extends Fragment {

    /**
     * Limits per unit. The stepping methods work on Celsius fields, so they check the Celsius
     * maximum of 210 and minimum of 40, while maxFahrenheit only caps the displayed Fahrenheit sum
     * in setTargetTemperatureTitle.
     */
    private final static int maxBoosterFahrenheit = 210;
    private final static int maxCelsius = 210;
    private final static int maxBoosterCelsius = 99;
    private final static int minCelsius = 40;
    private final static int minBoosterCelsius = 0;
    private final static int maxFahrenheit = 410;
    private final static int minFahrenheit = 104;
    private final static int minBoosterFahrenheit = 0;
    /**
     * Celsius offset added to the displayed target, on top of the booster, while isSuperBoosterOn
     * is set; e.g. target 180 plus booster 15 plus 15 gives 210 °C.
     */
    private final static float SUPERBOOST_TEMPERATURE = 15f;
    private static final String TAG = "TemperatureTabFragment";
    /**
     * Bundle key from which onCreateView restores isBoosterOn.
     */
    private static final String KEY_SAVED_BOOSTER_ON = "temperature.booster.on";
    /**
     * Delay in milliseconds between a change and its write to the device, posted on timerHandler.
     */
    private final int waitingTimeTillWriteData = 1000;
    /**
     * Repeat period in milliseconds of the hold-to-repeat runnables, a little under six steps per
     * second.
     */
    private final int holdIncreasePressIntervalMax = 175;
    private final int holdDecreasePressIntervalMax = 175;
    /**
     * Static, so every instance and SendToDataLayerThread share it; while it is null no wearable
     * message is sent.
     */
    private static GoogleApiClient googleApiClient;
    private static float superBoosterTemperature;
    private TextView currentTemperatureTextView, boosterTemperatureTextView;
    public TextView targetTemperatureTextView;
    private ImageView increaseButton, decreaseButton;
    private ImageView decreaseBoosterButton, increaseBoosterButton;
    private TextView temperatureCountdownTextView;
    private ProgressBar shutdownProgressRight;
    private ProgressBar shutdownProgressLeft;
    /**
     * Celsius values as floats: the titles convert them for display, and device writes round them
     * to tenths.
     */
    private float currentTemperature = 0;
    private float targetTemperature = 0;
    private float boosterTemperature = 0;
    private MVapUtility.TemperatureUnitType temperatureUnitType;
    private TextView temperatureBoosterTitleTextView;
    /**
     * Phase toggle for the charging animation: batteryStateRunnable flips it to alternate between
     * the next-lower and the current battery image.
     */
    boolean isFirstBatteryState = true;
    private ImageView logoView, batteryState;
    private View temperatureCountdownLayout;
    private AlertDialog alertLowBattery;
    /**
     * Seconds left on the standby countdown; atomic because the countdown thread reads it while
     * the UI thread decrements it.
     */
    private AtomicInteger countDownValue = new AtomicInteger(0);
    /**
     * Read by the blink thread started in updateBoosterOnOff and by setTargetTemperatureTitle on
     * the UI thread, hence atomic.
     */
    private AtomicBoolean isBoosterOn = new AtomicBoolean(false);
    private AtomicBoolean isSuperBoosterOn = new AtomicBoolean(false);
    private int currentBatteryCapacity = 0;
    private int logoOnID = R.drawable.crafty_logo_on_transparent;
    private int logoOffID = R.drawable.crafty_logo_off_transparent;
    /**
     * Private and static, and set only in showBatteryLowCapacityAlert, so the low-battery alert
     * appears at most once per process rather than once per fragment.
     */
    private static boolean isBatteryAlertAlreadyShown;
    /**
     * Set while a button is held; each hold runnable repeats only while its flag stays true, and
     * ACTION_UP or ACTION_CANCEL clears it.
     */
    private boolean increasePressed = false;
    private boolean decreasePressed = false;
    private boolean increaseBoosterPressed = false;
    private boolean decreaseBoosterPressed = false;
    private boolean switchedIncrease = false;
    private boolean switchedDecrease = false;
    private boolean buttonsEnabled = false;
    private boolean boosterChanged = false;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the fragment; the write, battery and hold runnables all run there.
     */
    private Handler timerHandler = new Handler();
    /**
     * Writes the target in tenths of a degree, e.g. 185.46 °C becomes Math.round(1854.6) = 1855,
     * and also writes the booster when boosterChanged is set.
     */
    private Runnable writeTargetTemperature = new Runnable() {
        @Override
        public void run() {
            MVapMainActivity.writeTargetTemperature((short) Math.round(targetTemperature * 10));
            if (boosterChanged) {
                MVapMainActivity.writeBoosterTemperature((short) Math.round(boosterTemperature * 10));
                boosterChanged = false;
            }
        }
    };
    /**
     * Writes only the booster, in tenths: 12.5 °C becomes 125.
     */
    private Runnable writeBoosterTemperature = new Runnable() {
        @Override
        public void run() {
            MVapMainActivity.writeBoosterTemperature((short) Math.round(boosterTemperature * 10));
        }
    };
    /**
     * Normal colour of the target text, captured from the layout in onCreateView; the booster
     * blink alternates between it and white.
     */
    private int temperatureTextColor;
    /**
     * Guards temperatureCountdownTextViewHeightChange so that the font-scale resize is applied
     * once per created view.
     */
    private boolean countdownHeightScaled = false;
    private boolean batteryLoading = false;
    /**
     * Mirrors temperatureUnitType; onCreateView and switchTemperature keep the two in step, and
     * the title methods test this flag.
     */
    private boolean unitIsFahrenheit = false;
    /**
     * The two images the charging blink alternates between, set by updateBatteryCapacity.
     */
    private int currentBatteryStatusImage;
    private int nextBatteryStatusImage;
    /**
     * Local view of the heater state; it decides whether a logo tap turns the heater off directly
     * or asks for confirmation first.
     */
    private boolean isHeaterOn = true;

    /**
     * Flips the flag and the enum together, stores the enum name under the preference that
     * onCreateView reads, and redraws all three titles. The measured value goes through
     * setCurrentTemperature, so a unit switch also resends it to wearables.
     */
    private void switchTemperature() {
        unitIsFahrenheit = !unitIsFahrenheit;
        if (temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius) {
            temperatureUnitType = MVapUtility.TemperatureUnitType.Fahrenheit;
        } else {
            temperatureUnitType = MVapUtility.TemperatureUnitType.Celsius;
        }
        MVapUtility.getPrefs(getActivity()).edit().putString("temperatureUnitType", temperatureUnitType.name()).apply();
        setTargetTemperatureTitle();
        setBoosterTemperatureTitle();
        setCurrentTemperature(currentTemperature);
    }

    /**
     * Battery levels in order of increasing charge, as bucketed by getBatteryState.
     */
    private enum BatteryCapacityState {
        NoCharge, OneBar, TwoBars, ThreeBars, FourBars, FiveBars, SixBars, FullCharge
    }

    /**
     * Charging animation: every 500 ms it swaps between the image one bar below the current level
     * and the current image, re-posting itself until checkBatteryLoadingState removes it.
     */
    private Runnable batteryStateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFirstBatteryState) {
                batteryState.setImageResource(nextBatteryStatusImage);
                isFirstBatteryState = false;
            } else {
                batteryState.setImageResource(currentBatteryStatusImage);
                isFirstBatteryState = true;
            }
            timerHandler.postDelayed(this, 500);
        }
    };
    private int holdIncreasePressInterval = holdIncreasePressIntervalMax;
    /**
     * Repeats a target increase every holdIncreasePressInterval ms while increasePressed is true;
     * once the flag is cleared, the next run does nothing and does not re-post, which ends the
     * chain.
     */
    private Runnable holdIncreasePressedRunnable = new Runnable() {
        @Override
        public void run() {
            if (increasePressed) {
                didSelectIncrease();
                timerHandler.postDelayed(this, holdIncreasePressInterval);
            }
        }
    };
    private int holdDecreasePressInterval = holdDecreasePressIntervalMax;
    /**
     * Same repeating chain for target decreases, ended by decreasePressed turning false.
     */
    private Runnable holdDecreasePressedRunnable = new Runnable() {
        @Override
        public void run() {
            if (decreasePressed) {
                didSelectDecrease();
                timerHandler.postDelayed(this, holdDecreasePressInterval);
            }
        }
    };
    /**
     * Latest fragment whose view was created, set in onCreateView; getInstance returns null until
     * then.
     */
    private static TemperatureTabFragment mInstance;

    public static TemperatureTabFragment getInstance() {
        return mInstance;
    }

    private int holdBoosterIncreasePressInterval = holdIncreasePressIntervalMax;
    /**
     * Repeating chain for booster increases while increaseBoosterPressed stays true.
     */
    private Runnable holdBoosterIncreasePressRunnable = new Runnable() {
        @Override
        public void run() {
            if (increaseBoosterPressed) {
                didSelectIncreaseBooster();
                timerHandler.postDelayed(this, holdBoosterIncreasePressInterval);
            }
        }
    };
    private int holdBoosterDecreasePressInterval = holdDecreasePressIntervalMax;
    /**
     * Repeating chain for booster decreases while decreaseBoosterPressed stays true.
     */
    private Runnable holdBoosterDecreasePressRunnable = new Runnable() {
        @Override
        public void run() {
            if (decreaseBoosterPressed) {
                didSelectDecreaseBooster();
                timerHandler.postDelayed(this, holdBoosterDecreasePressInterval);
            }
        }
    };

    public TemperatureTabFragment() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SEND);
        // With no container the fragment gets no view, and nothing below, mInstance included, is
        // set.
        if (container == null) {
            return null;
        }
        // Restores the booster flag so that setTargetTemperatureTitle shows the boosted sum after
        // the fragment is recreated.
        if (savedInstanceState != null) {
            isBoosterOn.set(savedInstanceState.getBoolean(KEY_SAVED_BOOSTER_ON, false));
        }
        mInstance = this;
        View view = inflater.inflate(R.layout.fragment_tab_temperature, container, false);

        temperatureCountdownTextView = (TextView) view.findViewById(R.id.autoShutdownTime);
        temperatureCountdownLayout = view.findViewById(R.id.autoShutdownLayout);
        countdownHeightScaled = false;
        shutdownProgressLeft = (ProgressBar) view.findViewById(R.id.autoShutdownProgressLeft);
        shutdownProgressRight = (ProgressBar) view.findViewById(R.id.autoShutdownProgressRight);
        temperatureCountdownLayout.setVisibility(View.INVISIBLE);
        batteryState = (ImageView) view.findViewById(R.id.batteryStatus);
        decreaseButton = (ImageView) view.findViewById(R.id.decreaseButton);
        increaseButton = (ImageView) view.findViewById(R.id.increaseButton);
        currentTemperatureTextView = (TextView) view.findViewById(R.id.temperatureOneText);
        targetTemperatureTextView = (TextView) view.findViewById(R.id.temperatureTwoText);
        decreaseBoosterButton = (ImageView) view.findViewById(R.id.decreaseButtonBooster);
        increaseBoosterButton = (ImageView) view.findViewById(R.id.increaseButtonBooster);
        temperatureBoosterTitleTextView = (TextView) view.findViewById(R.id.temperatureBoosterTitleText);
        temperatureBoosterTitleTextView.setText(getString(R.string.booster_temperature).toUpperCase());
        boosterTemperatureTextView = (TextView) view.findViewById(R.id.temperatureBoosterText);

        // The unit is kept as an enum name in preferences, Celsius by default; any other stored
        // value selects Fahrenheit.
        String temperatureString = MVapUtility.getPrefs(getActivity()).getString("temperatureUnitType", MVapUtility.TemperatureUnitType.Celsius.name());

        // Captured before any blink can change it, so it stays the layout's own colour.
        temperatureTextColor = targetTemperatureTextView.getCurrentTextColor();
        if (temperatureString != null && temperatureString.equals(MVapUtility.TemperatureUnitType.Celsius.name())) {
            temperatureUnitType = MVapUtility.TemperatureUnitType.Celsius;
            // Placeholder texts stay until the device sends values.
            currentTemperatureTextView.setText(R.string.default_temperature);
            targetTemperatureTextView.setText(R.string.default_temperature);
            boosterTemperatureTextView.setText(R.string.default_booster_temperature);
            currentTemperature = 0;
            // The start is the 40 °C minimum with no booster.
            targetTemperature = minCelsius;
            boosterTemperature = minBoosterCelsius;
            unitIsFahrenheit = false;
        } else {
            temperatureUnitType = MVapUtility.TemperatureUnitType.Fahrenheit;
            currentTemperatureTextView.setText(R.string.default_temperature_fahrenheit);
            targetTemperatureTextView.setText(R.string.default_temperature_fahrenheit);
            boosterTemperatureTextView.setText(R.string.default_booster_temperature_fahrenheit);
            currentTemperature = 0;
            // Choosing Fahrenheit only changes what is shown; the fields still start from the
            // Celsius minimum.
            targetTemperature = minCelsius;
            boosterTemperature = minBoosterCelsius;
            unitIsFahrenheit = true;
        }

        // tapping any temperature switches between Celsius and Fahrenheit
        currentTemperatureTextView.setOnClickListener(v -> {
            switchTemperature();
        });

        targetTemperatureTextView.setOnClickListener(v -> {
            switchTemperature();
        });

        boosterTemperatureTextView.setOnClickListener(v -> {
            switchTemperature();
        });

        // Button listeners and fonts need the views found above, so these calls come after the
        // lookups.
        setUpTemperatureButtons();
        changeTextViewFonts();

        // The logo starts non-clickable; enableHeaterSwitch turns taps on once initHeaterSwitch
        // finds the hardware and firmware new enough.
        logoView = (ImageView) view.findViewById(R.id.temperatureLogo);
        logoView.setClickable(false);

        return view;
    }

    /**
     * Static setter: the client is shared by all instances and used by SendToDataLayerThread.
     */
    public static void setGoogleApiClient(GoogleApiClient client){
        googleApiClient = client;
    }

    /**
     * Stores a target sent from a wearable; Float.parseFloat throws NumberFormatException on a
     * malformed string. The device write follows one second later, and the value is not sent back
     * to wearables.
     */
    public void targetFromWatch(String targetString){
        targetTemperature = Float.parseFloat(targetString);
        timerHandler.postDelayed(writeTargetTemperature, waitingTimeTillWriteData);
        setTargetTemperatureTitle();
    }

    /**
     * Booster counterpart of targetFromWatch, writing only the booster one second later.
     */
    public void boosterFromWatch(String boosterString) {
        boosterTemperature = Float.parseFloat(boosterString);
        timerHandler.postDelayed(writeBoosterTemperature, waitingTimeTillWriteData);
        setBoosterTemperatureTitle();
    }

    /**
     * Sends one message to every connected wearable node. Both calls use await, which blocks, so
     * the work has to run on its own thread, which start() gives it. The message text is sent as
     * bytes in the platform default charset.
     */
    public class SendToDataLayerThread extends Thread {
        String path = "";
        String message = "";

        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            // Without a client set through setGoogleApiClient, the thread ends at once.
            if (googleApiClient == null) return;
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
            for (Node node : nodes.getNodes()) {
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), path, message.getBytes()).await();
            }
        }
    }

    /**
     * May be called from any thread; the view work runs on the UI thread. Turning the heater off
     * also hides the standby countdown through showStandbyCountdown(0).
     */
    public void updateHeaterOnOffSwitch(boolean on) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            isHeaterOn = on;
            if (on) {
                logoView.setImageResource(logoOnID);
            } else {
                logoView.setImageResource(logoOffID);
                showStandbyCountdown(0);
            }
        });
    }

    /**
     * Called with each new measured value; besides redrawing, it forwards the value to wearables
     * on a new thread for each call.
     */
    public void setCurrentTemperature(float temperature) {
        currentTemperature = temperature;
        setCurrentTemperatureTitle();
        new SendToDataLayerThread( "/sub-vap/currentTemp_changed",Float.toString(currentTemperature)).start();
    }

    /**
     * Stores a target from elsewhere without a device write or wearable message, unlike the button
     * and watch paths.
     */
    public void setTargetTemperature(float temperature) {
        targetTemperature = temperature;
        setTargetTemperatureTitle();
    }

    public void setBoosterTemperature(float temperature) {
        boosterTemperature = temperature;
        setBoosterTemperatureTitle();
    }



    /**
     * Starts at most one blink thread, because the flag is tested before it is set. A second "on"
     * call while already on does nothing. Once a second the thread has the UI thread swap the
     * target text between white and its normal colour. It exits at most a second after
     * isBoosterOn is cleared.
     */
    public void updateBoosterOnOff(boolean on) {
        if (on) {
            if (!isBoosterOn.get()) {
                isBoosterOn.set(true);
                // The thread only posts colour swaps to timerHandler, so the view itself is
                // touched on that handler's thread.
                Thread thread = new Thread(() -> {
                    while (isBoosterOn.get()) {
                        timerHandler.post(() -> {
                            if (targetTemperatureTextView.getCurrentTextColor() == temperatureTextColor) {
                                targetTemperatureTextView.setTextColor(Color.WHITE);
                            } else {
                                targetTemperatureTextView.setTextColor(temperatureTextColor);
                            }
                        });
                        try {
                            //noinspection BusyWait
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // On interrupt the flag is cleared, which ends the loop after this
                            // pass, and the normal colour is posted back.
                            isBoosterOn.set(false);
                            setTargetTemperatureTitle();
                            timerHandler.post(() -> targetTemperatureTextView.setTextColor(temperatureTextColor));
                        }
                    }
                });
                thread.start();
            }
        } else {
            isBoosterOn.set(false);
        }
        // Runs in both branches, so the title switches between the plain target and the boosted
        // sum.
        setTargetTemperatureTitle();
    }

    /**
     * Unlike updateBoosterOnOff it starts no blink thread; it only sets the flag and redraws,
     * which adds SUPERBOOST_TEMPERATURE to the shown sum.
     */
    public void updateSuperBoosterOnOff(boolean on) {
        if (on) {
            if (!isSuperBoosterOn.get()) {
                isSuperBoosterOn.set(true);
            }
        } else {
            isSuperBoosterOn.set(false);
        }
        setTargetTemperatureTitle();
    }

    /**
     * Fields are reset at once on the calling thread, and view resets are posted to the UI thread.
     * Capacity −1 maps to NoCharge and, being below 0, does not trigger the low-battery alert in
     * setBatteryLoading.
     */
    public void resetTemperatureFragment() {
        FragmentActivity activity = getActivity();
        currentTemperature = 0;
        targetTemperature = minCelsius;
        boosterTemperature = 0;
        updateBatteryCapacity(-1);
        setBatteryLoading(false);
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Cleared here and set again by setZeroTemperatureTexts.
                buttonsEnabled = false;
                temperatureCountdownLayout.setVisibility(View.INVISIBLE);
                countDownValue.set(0);
                if (temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius) {
                    currentTemperatureTextView.setText(R.string.default_temperature);
                    targetTemperatureTextView.setText(R.string.default_temperature);
                    boosterTemperatureTextView.setText(R.string.default_booster_temperature);
                } else {
                    currentTemperatureTextView.setText(R.string.default_temperature_fahrenheit);
                    targetTemperatureTextView.setText(R.string.default_temperature_fahrenheit);
                    boosterTemperatureTextView.setText(R.string.default_booster_temperature_fahrenheit);
                }
            });
        }
    }

    /**
     * Loads two fonts from assets. If either load throws, the catch zeroes the margins of the
     * current text and centres the booster buttons instead. The casts expect the current text to
     * sit in a LinearLayout and the booster buttons in a RelativeLayout.
     */
    private void changeTextViewFonts(){
        try {
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoMedium.ttf");
            temperatureBoosterTitleTextView.setTypeface(font);

            Typeface fontDigit = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GTdigit.ttf");
            currentTemperatureTextView.setTypeface(fontDigit);
            boosterTemperatureTextView.setTypeface(fontDigit);
            targetTemperatureTextView.setTypeface(fontDigit);
        } catch (Exception e) {
            LinearLayout.LayoutParams currentTempTextViewLayout = (LinearLayout.LayoutParams) currentTemperatureTextView.getLayoutParams();
            currentTempTextViewLayout.setMargins(0, 0, 0, 0);
            currentTemperatureTextView.setLayoutParams(currentTempTextViewLayout);

            RelativeLayout.LayoutParams decreaseBoosterButtonLayout = (RelativeLayout.LayoutParams) decreaseBoosterButton.getLayoutParams();
            decreaseBoosterButtonLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            decreaseBoosterButton.setLayoutParams(decreaseBoosterButtonLayout);

            RelativeLayout.LayoutParams increaseBoosterButtonLayout = (RelativeLayout.LayoutParams) increaseBoosterButton.getLayoutParams();
            increaseBoosterButtonLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            increaseBoosterButton.setLayoutParams(increaseBoosterButtonLayout);
        }
    }

    /**
     * False before onCreateView has found the layout.
     */
    public boolean isStandbyCountdownShowing() {
        return temperatureCountdownLayout != null && temperatureCountdownLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when the view's layout params carry no margins.
     */
    public void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Scales the countdown layout and text heights by the system font scale, once per created
     * view. It also sets margins of fontScale × 4 px, e.g. 1.3 gives 5. At the default scale of
     * 1.0 nothing changes.
     */
    public void temperatureCountdownTextViewHeightChange(Activity activity, View view) {
        // All three values are computed before the guard. The guard stops repeated shows from
        // compounding the scaling: a scale of 1.3 applied twice would give 1.69.
        float fontScale = activity.getResources().getConfiguration().fontScale;
        float layoutHeightCountdown = temperatureCountdownLayout.getLayoutParams().height * fontScale;
        float textHeightCountdown = view.getLayoutParams().height * fontScale;

        if (fontScale != 1.0f && !countdownHeightScaled) {
            countdownHeightScaled = true;
            int newMargin = (int) (fontScale * 4);
            setMargins(view, newMargin, newMargin, newMargin, newMargin);

            view.getLayoutParams().height = (int) textHeightCountdown;

            temperatureCountdownLayout.getLayoutParams().height = (int) layoutHeightCountdown;
        }
    }

    /**
     * Starts or restarts the countdown from the given seconds, and zero or less hides it and
     * empties the bars. If the layout is already visible, only the value and the bar maximum are
     * reset, and the running thread keeps ticking from the new value. A new thread starts only
     * when the layout turns from hidden to visible.
     */
    public void showStandbyCountdown(int seconds) {
        Activity activity = getActivity();
        // Returns when the fragment is detached or its view has not been created.
        if (activity == null || temperatureCountdownTextView == null || temperatureCountdownLayout == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (seconds <= 0) {
                shutdownProgressRight.setProgress(0);
                shutdownProgressLeft.setProgress(0);
                countDownValue.set(0);
                temperatureCountdownLayout.setVisibility(View.INVISIBLE);
                return;
            }
            countDownValue.set(seconds);
            resetProgressBars(seconds);
            if (temperatureCountdownLayout.getVisibility() != View.VISIBLE) {
                temperatureCountdownLayout.setVisibility(View.VISIBLE);
                // Runs only on the hidden-to-visible transition, together with starting the
                // countdown thread.
                temperatureCountdownTextViewHeightChange(getActivity(), temperatureCountdownTextView);
                countDown();
            }
        });
    }

    /**
     * Each tick sets the progress to the seconds left, so the maximum must be the starting
     * seconds: starting at 30, the bars run from nearly full at 29 down to 0. Until the first tick
     * they stay at 0.
     */
    private void resetProgressBars(int maxSeconds) {
        if (shutdownProgressLeft != null) {
            shutdownProgressLeft.setMax(maxSeconds);
            shutdownProgressLeft.setProgress(0);
        }
        if (shutdownProgressRight != null) {
            shutdownProgressRight.setMax(maxSeconds);
            shutdownProgressRight.setProgress(0);
        }
    }

    /**
     * Builds the target title on the UI thread. With either booster flag set, it shows target plus
     * booster, plus SUPERBOOST_TEMPERATURE under super boost, capped at 210 °C or 410 °F. E.g.
     * target 180 °C with booster 20 °C shows 200 °C; with super boost the sum 215 is capped to
     * 210.
     */
    public void setTargetTemperatureTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                int targetTemperatureSum;
                // Super boost takes precedence, and its sum still includes the booster value.
                if (isSuperBoosterOn.get() || isBoosterOn.get()) {
                    if (isSuperBoosterOn.get()) {
                        if (!unitIsFahrenheit) {
                            targetTemperatureSum = Math.round(targetTemperature) + Math.round(boosterTemperature) + (int) SUPERBOOST_TEMPERATURE;
                            if (targetTemperatureSum > maxCelsius) targetTemperatureSum = maxCelsius;
                        } else {
                            // In Fahrenheit only the target is an absolute temperature; the
                            // booster and super-boost offsets are converted with 32 subtracted, so
                            // they add as differences.
                            targetTemperatureSum = Math.round(MVapUtility.convertCelsiusToFahrenheit(targetTemperature)) + Math.round(MVapUtility.convertCelsiusToFahrenheit(boosterTemperature) - 32) + Math.round(MVapUtility.convertCelsiusToFahrenheit(SUPERBOOST_TEMPERATURE) - 32);
                            if (targetTemperatureSum > maxFahrenheit) targetTemperatureSum = maxFahrenheit;
                        }
                    } else {
                        if (isBoosterOn.get()) {
                            if (!unitIsFahrenheit) {
                                targetTemperatureSum = Math.round(targetTemperature) + Math.round(boosterTemperature);
                                if (targetTemperatureSum > maxCelsius) targetTemperatureSum = maxCelsius;
                            } else {
                                targetTemperatureSum = Math.round(MVapUtility.convertCelsiusToFahrenheit(targetTemperature)) + Math.round(MVapUtility.convertCelsiusToFahrenheit(boosterTemperature) - 32);
                                if (targetTemperatureSum > maxFahrenheit) targetTemperatureSum = maxFahrenheit;
                            }
                        } else {
                            targetTemperatureSum = 0; //just to initialize it..
                        }
                    }
                } else {
                    // Without a booster only the Celsius value is clamped to 40..210, and the
                    // Fahrenheit value is shown as converted. Resetting the colour below clears
                    // any blink colour left once the booster is off.
                    if (!unitIsFahrenheit) {
                        targetTemperatureSum = Math.round(targetTemperature);
                        if (targetTemperatureSum < minCelsius) targetTemperatureSum = minCelsius;
                        else if (targetTemperatureSum > maxCelsius) targetTemperatureSum = maxCelsius;

                    } else {
                        targetTemperatureSum = Math.round(MVapUtility.convertCelsiusToFahrenheit(targetTemperature));
                    }
                    targetTemperatureTextView.setTextColor(temperatureTextColor);
                }

                String targetTempString;
                if (unitIsFahrenheit) {
                    targetTempString = (targetTemperatureSum) + "\u00B0" + "F";
                } else {
                    targetTempString = (targetTemperatureSum) + "\u00B0" + "C";
                }
                targetTemperatureTextView.setText(targetTempString);
            });
        }
    }

    /**
     * Rounded to whole degrees; Fahrenheit is converted from the stored Celsius value.
     */
    public void setCurrentTemperatureTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                String displayedTemperatureString;
                if (unitIsFahrenheit) {
                    displayedTemperatureString = Math.round(MVapUtility.convertCelsiusToFahrenheit(currentTemperature)) + "\u00B0" + "F";
                } else {
                    displayedTemperatureString = Math.round(currentTemperature) + "\u00B0" + "C";
                }
                currentTemperatureTextView.setText(displayedTemperatureString);
            });
        }
    }

    /**
     * The booster is a difference, so in Fahrenheit 32 is subtracted after conversion, matching
     * the offset added in the target title.
     */
    public void setBoosterTemperatureTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                String boosterString;
                if (unitIsFahrenheit) {
                    boosterString = Math.round(MVapUtility.convertCelsiusToFahrenheit(boosterTemperature) - 32) + "\u00B0" + "F";
                } else {
                    boosterString = Math.round(boosterTemperature) + "\u00B0" + "C";
                }
                boosterTemperatureTextView.setText(boosterString);
            });
        }
    }

    /**
     * Countdown worker. About once a second it posts a decrement and bar update to the UI thread.
     * When the vibrationPhone preference is on, it vibrates at 10, 5, 2 and 1 seconds left, with a
     * second buzz half a second after 1. It stops when the value reaches 0 or the layout is
     * hidden. It never hides the layout itself; showStandbyCountdown(0) or
     * resetTemperatureFragment do that.
     */
    private void countDown() {
        Thread thread = new Thread(() -> {
            Activity activity = getActivity();
            if (activity == null) return;
            boolean vibrationMode = activity.getSharedPreferences("vibrationPhone", Context.MODE_PRIVATE).getBoolean("vibrationPhone", false);
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            while (countDownValue.get() > 0 && temperatureCountdownLayout != null && temperatureCountdownLayout.getVisibility() == View.VISIBLE) {
                Activity currentActivity = getActivity();
                if (currentActivity != null) {
                    currentActivity.runOnUiThread(() -> {
                        int currentValue = countDownValue.decrementAndGet();
                        String msg = currentValue + "s";
                        temperatureCountdownTextView.setText(msg);
                        shutdownProgressLeft.setProgress(currentValue);
                        shutdownProgressRight.setProgress(currentValue);
                    });
                    int countDownCurrentValue = countDownValue.get();
                    if (vibrationMode) {
                        if (countDownCurrentValue == 10 || countDownCurrentValue == 5 ||
                                countDownCurrentValue == 2 || countDownCurrentValue == 1) {
                            vibrator.vibrate(100);
                            if (countDownCurrentValue == 1) {
                                timerHandler.postDelayed(() -> vibrator.vibrate(100), 500);
                            }
                        }
                    }
                } else {
                    // Once the fragment is detached, the value is zeroed so the loop condition
                    // ends the thread.
                    shutdownProgressLeft.setProgress(0);
                    shutdownProgressRight.setProgress(0);
                    countDownValue.set(0);
                }
                try {
                    //noinspection BusyWait
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    shutdownProgressLeft.setProgress(0);
                    shutdownProgressRight.setProgress(0);
                    countDownValue.set(0);
                }
            }
        });
        thread.start();
    }

    /**
     * Applies one step after 50 ms on a Handler of the calling thread. It stops at 210 °C, steps 1
     * °C, or uses increaseCelsiusByFahrenheitUnit in Fahrenheit mode, then lowers the booster once
     * if the sum passes 210. E.g. target 200 and booster 10 give target 201; 211 is over 210, so
     * the booster drops to 9. Each call posts its own delayed device write.
     */
    public void didSelectIncrease() {
        // the change is applied after a short delay
        new Handler().postDelayed(() -> {
            if (Math.round(targetTemperature) >= maxCelsius) return;
            if (temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius) {
                targetTemperature++;
            } else {
                targetTemperature = MVapUtility.increaseCelsiusByFahrenheitUnit(targetTemperature, 1);
            }
            if (targetTemperature + boosterTemperature > maxCelsius) {
                didSelectDecreaseBooster();
            }
            setTargetTemperatureTitle();
            new SendToDataLayerThread( "/sub-vap/targetTemp_changed",Float.toString(targetTemperature)).start();
            timerHandler.postDelayed(writeTargetTemperature, waitingTimeTillWriteData);
        }, 50);
    }

    /**
     * Refuses once the target is at or below 40 °C, with the check made before the step. The
     * booster is left alone, since lowering the target cannot push the sum over the maximum.
     */
    public void didSelectDecrease() {
        new Handler().postDelayed(() -> {
            if (targetTemperature <= minCelsius) return;
            if (temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius) {
                targetTemperature--;
            } else {
                targetTemperature = MVapUtility.increaseCelsiusByFahrenheitUnit(targetTemperature, -1);
            }
            setTargetTemperatureTitle();
            new SendToDataLayerThread( "/sub-vap/targetTemp_changed",Float.toString(targetTemperature)).start();
            timerHandler.postDelayed(writeTargetTemperature, waitingTimeTillWriteData);
        }, 50);
    }

    /**
     * Refuses when the rounded target plus the rounded booster plus one would pass 210. E.g.
     * target 200 with booster 10 gives 211, so nothing changes; at booster 9 the sum 210 passes
     * and the booster becomes 10. The check adds a whole degree even in Fahrenheit mode.
     */
    public void didSelectIncreaseBooster() {
        new Handler().postDelayed(() -> {
            int currentTargetTemp = Math.round(targetTemperature);
            int currentPlusBoosterTemp = Math.round(boosterTemperature) + 1;
            if (currentTargetTemp + currentPlusBoosterTemp > maxCelsius) return;
            if (temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius) {
                boosterTemperature++;
            } else {
                boosterTemperature = MVapUtility.increaseCelsiusByFahrenheitUnit(boosterTemperature, 1);
            }
            setBoosterTemperatureTitle();
            new SendToDataLayerThread( "/sub-vap/boosterTemp_changed",Float.toString(boosterTemperature)).start();
            timerHandler.postDelayed(writeBoosterTemperature, waitingTimeTillWriteData);
        }, 50);
    }

    /**
     * Refuses only when ceil(booster) − 1 is negative, that is, a booster of exactly 0 or below. A
     * fractional booster such as 0.3 passes (ceil gives 1), steps below zero and is clamped back
     * to 0.
     */
    public void didSelectDecreaseBooster() {
        new Handler().postDelayed(() -> {
            if (Math.ceil(boosterTemperature) - 1 < 0) return;
            if (temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius) {
                boosterTemperature--;
            } else {
                boosterTemperature = MVapUtility.increaseCelsiusByFahrenheitUnit(boosterTemperature, -1);
            }
            if (boosterTemperature < 0) boosterTemperature = 0;
            setBoosterTemperatureTitle();
            new SendToDataLayerThread( "/sub-vap/boosterTemp_changed",Float.toString(boosterTemperature)).start();
            timerHandler.postDelayed(writeBoosterTemperature, waitingTimeTillWriteData);
        }, 50);
    }

    /**
     * Sets the enable flag and shows the zero texts for the current unit; the temperature fields
     * are not touched.
     */
    public void setZeroTemperatureTexts() {
        buttonsEnabled = true;
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (temperatureUnitType == MVapUtility.TemperatureUnitType.Celsius) {
                    currentTemperatureTextView.setText(R.string.zero_temperature_current);
                    targetTemperatureTextView.setText(R.string.zero_temperature_target);
                    boosterTemperatureTextView.setText(R.string.zero_booster_temperature);
                } else {
                    currentTemperatureTextView.setText(R.string.zero_temperature_current_fahrenheit);
                    targetTemperatureTextView.setText(R.string.zero_temperature_target_fahrenheit);
                    boosterTemperatureTextView.setText(R.string.zero_booster_temperature_fahrenheit);
                }
            });
        }
    }

    /**
     * Only later logo updates use the new IDs; the image already shown is not redrawn.
     */
    public void setHeaterLogoResources(int logoOnID, int logoOffID) {
        this.logoOnID = logoOnID;
        this.logoOffID = logoOffID;
    }

    /**
     * Maps a percentage to an image and records the current and next-lower images for the charging
     * blink, then restarts or stops that blink. getBatteryState also sends the percentage to
     * wearables on each call.
     */
    public void updateBatteryCapacity(int capacity) {
        currentBatteryCapacity = capacity;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                switch (getBatteryState(capacity)) {
                    case NoCharge:
                        batteryState.setImageResource(R.drawable.img_battery0);
                        currentBatteryStatusImage = R.drawable.img_battery0;
                        nextBatteryStatusImage = R.drawable.img_battery_none;
                        break;
                    case OneBar:
                        batteryState.setImageResource(R.drawable.img_battery1);
                        currentBatteryStatusImage = R.drawable.img_battery1;
                        nextBatteryStatusImage = R.drawable.img_battery0;
                        break;
                    case TwoBars:
                        batteryState.setImageResource(R.drawable.img_battery2);
                        currentBatteryStatusImage = R.drawable.img_battery2;
                        nextBatteryStatusImage = R.drawable.img_battery1;
                        break;
                    case ThreeBars:
                        batteryState.setImageResource(R.drawable.img_battery3);
                        currentBatteryStatusImage = R.drawable.img_battery3;
                        nextBatteryStatusImage = R.drawable.img_battery2;
                        break;
                    case FourBars:
                        batteryState.setImageResource(R.drawable.img_battery4);
                        currentBatteryStatusImage = R.drawable.img_battery4;
                        nextBatteryStatusImage = R.drawable.img_battery3;
                        break;
                    case FiveBars:
                        batteryState.setImageResource(R.drawable.img_battery5);
                        currentBatteryStatusImage = R.drawable.img_battery5;
                        nextBatteryStatusImage = R.drawable.img_battery4;
                        break;
                    case SixBars:
                        batteryState.setImageResource(R.drawable.img_battery6);
                        currentBatteryStatusImage = R.drawable.img_battery6;
                        nextBatteryStatusImage = R.drawable.img_battery5;
                        break;
                    case FullCharge:
                        batteryState.setImageResource(R.drawable.img_battery6);
                        currentBatteryStatusImage = R.drawable.img_battery6;
                        nextBatteryStatusImage = R.drawable.img_battery6;
                        break;
                    default:
                }
                checkBatteryLoadingState();
            });
        }
    }

    /**
     * Buckets by strict thresholds: above 99 is full, then six bars above 80, five above 64, four
     * above 48, three above 32, two above 16, and one above 1. E.g. 17 gives TwoBars, 16 gives
     * OneBar, and 1, 0 or −1 give NoCharge.
     */
    private BatteryCapacityState getBatteryState(int percentLevel) {
        new SendToDataLayerThread( "/sub-vap/batteryCapacity",Integer.toString(percentLevel)).start();
        if (percentLevel > 99) {
            Log.v(TAG, "Battery capacity > 99");
            return BatteryCapacityState.FullCharge;
        } else if (percentLevel > 80) {
            Log.v(TAG, "Battery capacity > 80");
            return BatteryCapacityState.SixBars;
        } else if (percentLevel > 64) {
            Log.v(TAG, "Battery capacity > 64");
            return BatteryCapacityState.FiveBars;
        } else if (percentLevel > 48) {
            Log.v(TAG, "Battery capacity > 48");
            return BatteryCapacityState.FourBars;
        } else if (percentLevel > 32) {
            Log.v(TAG, "Battery capacity > 32");
            return BatteryCapacityState.ThreeBars;
        } else if (percentLevel > 16) {
            Log.v(TAG, "Battery capacity > 16");
            return BatteryCapacityState.TwoBars;
        } else if (percentLevel > 1) {
            Log.v(TAG, "Battery capacity > 1");
            return BatteryCapacityState.OneBar;
        } else {
            Log.v(TAG, "Battery capacity < 1");
            return BatteryCapacityState.NoCharge;
        }
    }

    /**
     * At 100% or more the charging flag is forced off, which also stops the blink. The one-time
     * alert fires when not charging with capacity 0 to 16; the −1 set by resetTemperatureFragment
     * is outside that range.
     */
    public void setBatteryLoading(boolean loading) {
        if (currentBatteryCapacity < 100) {
            batteryLoading = loading;
        } else {
            batteryLoading = false;
        }
        if (!isBatteryLoading() && !isBatteryAlertAlreadyShown && (currentBatteryCapacity >= 0 && currentBatteryCapacity <= 16)) {
            showBatteryLowCapacityAlert();
        }
        checkBatteryLoadingState();
    }

    /**
     * Removing before posting keeps a single blink chain alive however often this is called. The
     * other branch restores the steady current image on the UI thread.
     */
    public void checkBatteryLoadingState() {
        if (isBatteryLoading()) {
            timerHandler.removeCallbacks(batteryStateRunnable);
            timerHandler.postDelayed(batteryStateRunnable, 500);
        } else {
            // stop charging animation
            timerHandler.removeCallbacks(batteryStateRunnable);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> batteryState.setImageResource(currentBatteryStatusImage));
            }
        }
    }

    public boolean isBatteryLoading() {
        return batteryLoading;
    }

    /**
     * Requires an attached fragment, since getActivity() is used directly. The static flag is set
     * right after posting, before the dialog exists, so later checks in setBatteryLoading already
     * see it set.
     */
    private void showBatteryLowCapacityAlert() {
        getActivity().runOnUiThread(() -> {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(getActivity().getResources().getString(R.string.alert_low_battery_title));
            // The OK handler dismisses through the field, which holds the dialog created just
            // below before it can be shown.
            alertBuilder.setMessage(getActivity().getResources().getString(R.string.alert_low_battery_text)).setCancelable(false).setNeutralButton("OK", (dialog, which) -> alertLowBattery.dismiss());
            alertLowBattery = alertBuilder.create();
            alertLowBattery.show();
        });
        isBatteryAlertAlreadyShown = true;
    }

    /**
     * Each plus and minus button gets a touch listener that swaps the press image and makes one
     * step on ACTION_DOWN, and a long-click listener that starts the matching hold runnable. Touch
     * listeners return false so that the view still detects the long click. The listeners are
     * attached from an AsyncTask executor thread, and their callbacks arrive on the UI thread.
     */
    private void setUpTemperatureButtons() {
        AsyncTask.execute(() -> {
            increaseButton.setOnTouchListener((view, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        increasePressed = true;
                        increaseButton.setImageResource(R.drawable.crafty_temp_plus_pressed);
                        increaseButton.invalidate();

                        // First step on press; holding longer adds the repeating steps from the
                        // long-click listener.
                        didSelectIncrease();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        increasePressed = false;
                        increaseButton.setImageResource(R.drawable.crafty_temp_plus_shadow);
                        increaseButton.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        increasePressed = false;
                        increaseButton.setImageResource(R.drawable.crafty_temp_plus_shadow);
                        // Removing the pending run ends the chain at once; without it, the cleared
                        // flag ends the chain at its next run.
                        timerHandler.removeCallbacks(holdIncreasePressedRunnable);
                        increaseButton.invalidate();
                        break;
                }
                return false;
            });
            // Fires after the long-press timeout while the button is still down, starting steps
            // every 175 ms.
            increaseButton.setOnLongClickListener(view -> {
                increasePressed = true;
                timerHandler.post(holdIncreasePressedRunnable);
                return false;
            });

            decreaseButton.setOnTouchListener((view, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        decreasePressed = true;
                        decreaseButton.setImageResource(R.drawable.crafty_temp_minus_pressed);
                        decreaseButton.invalidate();

                        didSelectDecrease();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        decreasePressed = false;
                        decreaseButton.setImageResource(R.drawable.crafty_temp_minus_shadow);
                        decreaseButton.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        decreasePressed = false;
                        decreaseButton.setImageResource(R.drawable.crafty_temp_minus_shadow);
                        decreaseButton.invalidate();
                        break;
                }
                return false;
            });
            decreaseButton.setOnLongClickListener(view -> {
                decreasePressed = true;
                timerHandler.post(holdDecreasePressedRunnable);
                return false;
            });

            increaseBoosterButton.setOnTouchListener((view, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        didSelectIncreaseBooster();
                        increaseBoosterPressed = true;
                        increaseBoosterButton.setImageResource(R.drawable.crafty_booster_plus_pressed);
                        increaseBoosterButton.invalidate();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        increaseBoosterPressed = false;
                        increaseBoosterButton.setImageResource(R.drawable.crafty_booster_plus);
                        increaseBoosterButton.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        increaseBoosterPressed = false;
                        increaseBoosterButton.setImageResource(R.drawable.crafty_booster_plus);
                        increaseBoosterButton.invalidate();
                        break;
                }
                return false;
            });
            increaseBoosterButton.setOnLongClickListener(view -> {
                increaseBoosterPressed = true;
                timerHandler.post(holdBoosterIncreasePressRunnable);
                return false;
            });

            decreaseBoosterButton.setOnTouchListener((view, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        didSelectDecreaseBooster();
                        decreaseBoosterPressed = true;
                        decreaseBoosterButton.setImageResource(R.drawable.crafty_booster_minus_pressed);
                        decreaseBoosterButton.invalidate();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        decreaseBoosterPressed = false;
                        decreaseBoosterButton.setImageResource(R.drawable.crafty_booster_minus);
                        decreaseBoosterButton.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        decreaseBoosterPressed = false;
                        decreaseBoosterButton.setImageResource(R.drawable.crafty_booster_minus);
                        decreaseBoosterButton.invalidate();
                        break;
                }
                return false;
            });
            decreaseBoosterButton.setOnLongClickListener(view -> {
                decreaseBoosterPressed = true;
                timerHandler.post(holdBoosterDecreasePressRunnable);
                return false;
            });
        });
    }

    /**
     * The logo switch is enabled only when the hardware revision is at least 2.11 and the firmware
     * at least 1.0.2, both compared by MVapUtility.isGreaterOrEqual.
     */
    public void initHeaterSwitch(String hardwareRevision, byte[] firmwareRevision, boolean isOn) {
        isHeaterOn = isOn;
        final byte[] requiredFirmwareRevision = {1, 0, 2};
        boolean shouldEnable = MVapUtility.isGreaterOrEqual(hardwareRevision, "2.11")
                && MVapUtility.isGreaterOrEqual(firmwareRevision, requiredFirmwareRevision);
        enableHeaterSwitch(shouldEnable);
    }

    /**
     * When enabled, tapping the logo while the heater is on writes off at once and swaps the image
     * only if the write reports success; turning it on goes through the confirm dialog. When
     * disabled, isHeaterOn is forced true so the state matches the fixed on image.
     */
    private void enableHeaterSwitch(boolean enable) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (enable) {
            activity.runOnUiThread(() -> {
                logoView.setClickable(true);
                logoView.setOnClickListener(view -> {
                    if (isHeaterOn) {
                        if (MVapMainActivity.writeHeaterStatus(false)) {
                            isHeaterOn = false;
                            logoView.setImageResource(logoOffID);
                        }
                    } else {
                        showHeaterOnConfirmDialog(getContext());
                    }
                });
                if (isHeaterOn) {
                    logoView.setImageResource(logoOnID);
                } else {
                    logoView.setImageResource(logoOffID);
                }
            });
        } else {
            getActivity().runOnUiThread(() -> {
                logoView.setClickable(false);
                logoView.setOnClickListener(null);
                logoView.setImageResource(logoOnID);
                isHeaterOn = true;
            });
        }
    }

    /**
     * Turning the heater on needs confirmation. OK writes the on state and, if the write succeeds,
     * updates the logo and records the touch. The dialog closes either way, and No simply closes
     * it.
     */
    private void showHeaterOnConfirmDialog(Context mainActivityContext) {
        final Dialog dialog = new Dialog(mainActivityContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);
        TextView description = (TextView) dialog.findViewById(R.id.popupDialogText);
        // The safety note text takes the device name as its format argument.
        description.setText(getString(R.string.dialog_safety_note_text, getString(R.string.device_name_crafty)));
        Typeface typeface = MVapUtility.createTypefaceDefault(mainActivityContext);
        MVapUtility.setTypeface(description, typeface);
        Button okButton = (Button) dialog.findViewById(R.id.popupDialogOkButton);
        okButton.setOnClickListener(v -> {
            if (MVapMainActivity.writeHeaterStatus(true)) {
                updateHeaterOnOffSwitch(true);
                AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementLabelHeatingOn), Konstanten.TYPE_CRAFTY1);
            }
            dialog.dismiss();
        });
        Button noButton = (Button) dialog.findViewById(R.id.popupDialogNoButton);
        noButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
