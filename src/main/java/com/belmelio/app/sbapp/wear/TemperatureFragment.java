/*
 * Shows the connected device's current and target temperature, countdown, battery level and boost
 * mode. The user can step the target by one with a tap, or repeatedly with a long press through
 * TemperatureHelper changers that call back runChange. Initial values come from WearHelper.values
 * and later ones from local ACTION_SEND broadcasts that MessageReceiver routes by path; each
 * update is posted to the UI thread. A target change is shown at once and sent as a {path, old,
 * new} triple with the new value in Celsius, and onResult restores the target text on error. Boost
 * mode starts a background thread that blinks the target text once per second until isBoosterOn is
 * cleared, which onDestroyView also does.
 */
package com.belmelio.app.sbapp.wear;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.wear.helper.BatteryCapacityHelper;
import com.belmelio.app.sbapp.wear.helper.ConnectionHelper;
import com.belmelio.app.sbapp.wear.helper.TemperatureHelper;
import com.belmelio.app.sbapp.wear.helper.WearHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class TemperatureFragment extends Fragment implements TemperatureHelper.ChangeListener, ConnectionHelper.ConnectionResultListener {

    private View rootView;
    /**
     * Shared between the UI thread and the blink thread: it is the loop condition of the thread
     * started in showBoosterOnMode.
     */
    private AtomicBoolean isBoosterOn = new AtomicBoolean(false);
    private MessageReceiver messageReceiver;
    /**
     * Repeating changers built by TemperatureHelper.createChanger; they are kept so resetLongClick
     * can cancel them before a new long press starts.
     */
    private Runnable decreaseTargetT;
    private Runnable increaseTargetT;
    /**
     * Kept as a field because the blink thread and its UI posts change this view after
     * onCreateView returns.
     */
    private TextView targetTemperatureTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (WearHelper.isDisplayShapeRound) {
            rootView = inflater.inflate(R.layout.round_frag_temp, container, false);
        } else {
            rootView = inflater.inflate(R.layout.rect_frag_temp, container, false);
        }

        // If the font asset cannot be loaded, the exception is ignored and both texts keep their
        // default typeface.
        try {
            Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GTdigit.ttf");
            ((TextView) rootView.findViewById(R.id.temp_current)).setTypeface(type);
            ((TextView) rootView.findViewById(R.id.temp_target)).setTypeface(type);
        } catch (Exception e) {
        }

        targetTemperatureTextView = (TextView) rootView.findViewById(R.id.temp_target);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, intentFilter);

        View decreaseTargetTButton = rootView.findViewById(R.id.temp_decreaseButton);
        View increaseTargetTButton = rootView.findViewById(R.id.temp_increaseButton);

        // The listener given is this fragment, whose runChange steps the target by -1 or +1.
        decreaseTargetT = TemperatureHelper.createChanger(decreaseTargetTButton, this, -1);
        increaseTargetT = TemperatureHelper.createChanger(increaseTargetTButton, this, 1);

        decreaseTargetTButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTargetTemperature(-1);
            }
        });
        decreaseTargetTButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Cancels pending changers of both buttons and resets the repeat interval, so only
                // the newly pressed button repeats.
                resetLongClick();
                TemperatureHelper.postChanger(decreaseTargetT);
                // Returning true consumes the long press, so the click listener does not also fire
                // when the finger lifts.
                return true;
            }
        });
        increaseTargetTButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                changeTargetTemperature(1);
            }
        });

        increaseTargetTButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                resetLongClick();
                TemperatureHelper.postChanger(increaseTargetT);
                return true;
            }
        });

        rootView.findViewById(R.id.temp_heating_indicator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // toggleUnit switches the stored unit and returns the new one, which
                // toggleTemperature uses to convert both shown values.
                String unit = TemperatureHelper.toggleUnit(getActivity());

                toggleTemperature(unit);
            }
        });

        final ImageView batteryStatusImage = (ImageView) rootView.findViewById(R.id.temp_batteryStatus);
        final View microphoneImage = rootView.findViewById(R.id.temp_microphone);

        // On this device type both the battery icon and the microphone are hidden. On other types
        // only the microphone is hidden and the battery level is shown from the stored value.
        if(WearHelper.getDeviceType() == Konstanten.TYPE_VOLCANO_HY) {
            // Hide battery status image:
            batteryStatusImage.setVisibility(View.GONE);

            // Hide speech recognizer:
            microphoneImage.setVisibility(View.GONE);
        }
        else {
            microphoneImage.setVisibility(View.GONE);
            microphoneImage.setOnClickListener(null);

            batteryStatusImage.setVisibility(View.VISIBLE);
            String value = WearHelper.values.get("/sub-vap/battery");
            updateBatteryCapacity(rootView, value);
        }

        String value = WearHelper.values.get("/sub-vap/temperature/current");
        updateCurrentT(rootView, value);

        value = WearHelper.values.get("/sub-vap/temperature/target");
        // false means the stored target is read as a Celsius value from the device, not as text in
        // the display unit.
        updateTargetT(rootView, value, false);

        value = WearHelper.values.get("/sub-vap/off-time-left");
        updateCountdown(rootView, value);

        value = WearHelper.values.get("/sub-vap/boost-mode");
        updateBoostMode(rootView, value);

        ConnectionHelper.getInstance().addListener(getActivity(), this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        ConnectionHelper.getInstance().removeListener(this);
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        // Clearing the flag ends the blink loop after its current sleep.
        isBoosterOn.set(false);
        super.onDestroyView();
    }

    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }

        try {
            getActivity().startActivityForResult(intent, 1001);
        } catch (Exception e) {
        }
    }

    /**
     * Starts blinking only on an off-to-on change, so repeated "true" messages do not start extra
     * threads. A "false" only clears the flag, and the running thread then ends and restores the
     * text. null or any text other than "true" counts as off.
     */
    private void updateBoostMode(final View rootView, String value) {
        boolean isOn = false;
        if (value != null) {
            isOn = Boolean.valueOf(value);
        }
        if (isOn && !isBoosterOn.get()) {
            isBoosterOn.set(true);
            showBoosterOnMode();
        }
        if (!isOn && isBoosterOn.get()) {
            isBoosterOn.set(false);
        }
    }

    private void showBoosterOnMode() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both stored keys must hold integer strings. The text shows their sum as
                    // Celsius; a target of 180 with a booster of 15 shows 195.
                    int targetT = Integer.valueOf(WearHelper.values.get("/sub-vap/temperature/target"));
                    int boostT = Integer.valueOf(WearHelper.values.get("/sub-vap/temperature/booster"));
                    TemperatureHelper.setTemperatureTextWithCelsiusValue(activity, targetTemperatureTextView, String.valueOf(targetT + boostT));
                }
            });
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The colour is captured before any blinking so it can be restored after the loop
                // ends.
                final int normalTextColor = targetTemperatureTextView.getCurrentTextColor();
                // Each pass swaps the text between white and the captured colour, then sleeps one
                // second, so one on/off cycle takes two seconds.
                while (isBoosterOn.get()) {

                    final Activity activity = getActivity();
                    // When the fragment is no longer attached, the thread ends without restoring
                    // the text.
                    if (activity == null) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int currentColor = targetTemperatureTextView.getCurrentTextColor();
                            if (currentColor == normalTextColor) {
                                targetTemperatureTextView.setTextColor(Color.WHITE);
                            } else {
                                targetTemperatureTextView.setTextColor(normalTextColor);
                            }
                        }
                    });

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt clears the flag, which ends the loop.
                        isBoosterOn.set(false);
                    }
                }

                // After the loop, the plain target value and the original colour are shown again.
                final Activity currentActivity = getActivity();
                if (currentActivity != null) {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int targetT = Integer.valueOf(WearHelper.values.get("/sub-vap/temperature/target"));
                            TemperatureHelper.setTemperatureTextWithCelsiusValue(currentActivity, targetTemperatureTextView, String.valueOf(targetT));
                            targetTemperatureTextView.setTextColor(normalTextColor);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads both shown texts, strips non-digits and converts the number into the new unit with
     * TemperatureHelper. Text that starts with the NO_VALUE_T marker stays NO_VALUE_T instead of
     * being converted.
     */
    private void toggleTemperature(String unit) {

        TextView currentTemp = (TextView) rootView.findViewById(R.id.temp_current);
        String temp = currentTemp.getText().toString();
        int convertedTemp;
        if (temp.startsWith(String.valueOf(TemperatureHelper.NO_VALUE_T))) {
            convertedTemp = TemperatureHelper.NO_VALUE_T;
        } else {
            convertedTemp = TemperatureHelper.convertTemperature(Integer.parseInt(WearHelper.removeNonDigits(temp)), unit);
        }
        TemperatureHelper.setTemperatureText(currentTemp, (convertedTemp > TemperatureHelper.NO_VALUE_T) ? TemperatureHelper.NO_VALUE_T : convertedTemp, false, unit);

        TextView targetTemp = (TextView) rootView.findViewById(R.id.temp_target);
        temp = targetTemp.getText().toString();
        if (temp.startsWith(String.valueOf(TemperatureHelper.NO_VALUE_T))) {
            convertedTemp = TemperatureHelper.NO_VALUE_T;
        } else {
            convertedTemp = TemperatureHelper.convertTemperature(Integer.parseInt(WearHelper.removeNonDigits(temp)), unit);
        }
        TemperatureHelper.setTemperatureText(targetTemp, (convertedTemp > TemperatureHelper.NO_VALUE_T) ? TemperatureHelper.NO_VALUE_T : convertedTemp, false, unit);
    }

    private void resetLongClick() {
        TemperatureHelper.removeChangerCallback(decreaseTargetT);
        TemperatureHelper.removeChangerCallback(increaseTargetT);
        TemperatureHelper.resetLongClickIntervall();
    }

    /**
     * Parses the digits of the shown target, adds the step and checks it against the range for the
     * current unit. The old value is sent as shown, in the display unit, while the new value is
     * converted to Celsius when the unit is not °C. Example in °C: 185 shown, +1 shows 186 and
     * sends "185" and "186".
     */
    private void changeTargetTemperature(int add) {
        TextView targetTempView = (TextView) rootView.findViewById(R.id.temp_target);
        String targetTempString = targetTempView.getText().toString();
        String oldValue = WearHelper.removeNonDigits(targetTempString);
        String tUnit = TemperatureHelper.getTUnit(getActivity());
        int finalTemperature = Integer.parseInt(oldValue) + add;
        // Values outside the valid range are neither shown nor sent.
        if (TemperatureHelper.isValid(finalTemperature, tUnit)) {
            TemperatureHelper.setTemperatureText(targetTempView, finalTemperature, false, tUnit);

            final String[] updateMsg = {
                    "/sub-vap/temperature/target",
                    oldValue,
                    String.valueOf(tUnit.equals("\u00b0C") ? finalTemperature : TemperatureHelper.convertFahrenheitToCelsius(finalTemperature))
            };
            ConnectionHelper.getInstance().checkNodes(getActivity().getApplicationContext(), updateMsg);
        }
    }

    /**
     * A null or empty value is shown as NO_VALUE_T. With isOldValue true the text is read as
     * already in the display unit, which fits the old values sent by changeTargetTemperature. With
     * false it is a Celsius value from the device.
     */
    private void updateTargetT(final View rootView, String targetT, final boolean isOldValue) {
        if (rootView == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final String tarT = targetT == null || targetT.isEmpty() ? String.valueOf(TemperatureHelper.NO_VALUE_T) : targetT;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textTarget = (TextView) rootView.findViewById(R.id.temp_target);
                if (isOldValue) {
                    TemperatureHelper.setTemperatureText(textTarget, tarT, false, TemperatureHelper.getTUnit(activity));
                } else {
                    TemperatureHelper.setTemperatureTextWithCelsiusValue(activity, textTarget, tarT);
                }
            }
        });
    }

    private void updateCurrentT(final View rootView, String currentT) {
        if (rootView == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final String curT = currentT == null || currentT.isEmpty() ? String.valueOf(TemperatureHelper.NO_VALUE_T) : currentT;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textCurrent = (TextView) rootView.findViewById(R.id.temp_current);
                TemperatureHelper.setTemperatureTextWithCelsiusValue(activity, textCurrent, curT);
            }
        });
    }

    /**
     * A null or non-numeric string becomes -1 before it is passed to BatteryCapacityHelper.
     */
    private void updateBatteryCapacity(final View rootView, String batteryCapacityString) {
        int batteryCapacity;
        try {
            batteryCapacity = Integer.parseInt(batteryCapacityString);
        } catch (Exception e) {
            batteryCapacity = -1;
        }
        updateBatteryCapacity(rootView, batteryCapacity);
    }

    private void updateBatteryCapacity(final View rootView, final int batteryCapacity) {
        if (rootView == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView icon = (ImageView) rootView.findViewById(R.id.temp_batteryStatus);
                BatteryCapacityHelper.setBatteryStateImage(icon, batteryCapacity);
            }
        });
    }

    /**
     * WearHelper.updateCountdown gets the formatted text together with the countdown layout and
     * the id of its time view.
     */
    private void updateCountdown(View rootView, String seconds) {
        if (rootView != null) {
            String timeText = getCountdownTimeText(seconds);
            WearHelper.updateCountdown(getActivity(), rootView.findViewById(R.id.temp_countdownLayout), R.id.temp_countdownTime, timeText);
        }
    }

    /**
     * Examples: 0 or less gives "0", 45 gives "45s", 60 gives "60s", 125 gives "02:05", 3600 gives
     * "60:00", 3601 gives "> 1 h". A null or non-numeric string gives an empty result.
     */
    private String getCountdownTimeText(String seconds) {
        try {
            int converted = Integer.parseInt(seconds);
            if (converted <= 0) {
                return "0";
            } else if (converted <= 60) {
                return converted + "s";
            } else if (converted <= 3600) {
                return getMinutesAndSeconds(converted);
            } else {
                return "> 1 h";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Both parts are zero-padded to two digits; 65 gives "01:05".
     */
    private String getMinutesAndSeconds(int timeInSeconds) {
        int seconds = timeInSeconds % 60;
        int minutes = timeInSeconds / 60;
        String secondsString = String.valueOf(seconds);
        String minutesString = String.valueOf(minutes);
        secondsString = seconds < 10 ? "0" + secondsString : secondsString;
        minutesString = minutes < 10 ? "0" + minutesString : minutesString;
        return minutesString + ":" + secondsString;
    }

    /**
     * Called by the long-press changers; it takes the same path as a single tap.
     */
    @Override
    public void runChange(int add) {
        changeTargetTemperature(add);
    }

    /**
     * Only a failed target change is rolled back; args[1] is the old value in the display unit,
     * hence isOldValue true.
     */
    @Override
    public void onResult(String[] args, String error) {
        if (error != null) {
            failure(error);
            if (args != null && "/sub-vap/temperature/target".equals(args[0])) {
                updateTargetT(rootView, args[1], true);
            }
        }
    }

    private void failure(String error) {
        WearHelper.failure(getActivity(), error);
    }

    /**
     * Routes broadcasts by their "path" extra; a unit-change message carries the new unit and
     * converts both shown temperatures.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (rootView == null) {
                return;
            }
            String path = intent.getStringExtra("path");
            String msg = intent.getStringExtra("message");

            if ("/sub-vap/battery".equals(path)) {
                updateBatteryCapacity(rootView, msg);
            } else if ("/sub-vap/temperature/current".equals(path)) {
                updateCurrentT(rootView, msg);
            } else if ("/sub-vap/temperature/target".equals(path)) {
                updateTargetT(rootView, msg, false);
            } else if ("/sub-vap/off-time-left".equals(path)) {
                updateCountdown(rootView, msg);
            } else if ("/sub-vap/boost-mode".equals(path)) {
                updateBoostMode(rootView, msg);
            } else if ("/sub-vap/error".equals(path)) {
                failure(msg);
            } else if ("/t/unit-changed".equals(path)) {
                toggleTemperature(msg);
            }
        }
    }


}
