/*
 * Shows the booster temperature with its battery level and off-time countdown, and lets the user
 * change the temperature. onCreateView picks a round or rectangular layout and wires the minus and
 * plus buttons: a tap changes the value by one, and a long press starts a repeating changer from
 * TemperatureHelper. It also fills the views from the cached WearHelper.values. Each change is
 * sent through ConnectionHelper.checkNodes. A failed send comes back to onResult, which shows the
 * error and puts the old value back. Live values arrive as local ACTION_SEND broadcasts carrying
 * "path" and "message" extras. The receiver and the connection listener are added in onCreateView
 * and removed in onDestroyView.
 */
package com.belmelio.app.sbapp.wear;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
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

public class BoosterTemperatureFragment extends Fragment
        implements TemperatureHelper.ChangeListener, ConnectionHelper.ConnectionResultListener
{
    private View rootView;

    /**
     * Repeating changers for long presses, kept as fields so resetLongClick can cancel both of
     * them before a new one is started.
     */
    private Runnable decreaseT;
    private Runnable increaseT;

    private MessageReceiver messageReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (WearHelper.isDisplayShapeRound) {
            rootView = inflater.inflate(R.layout.round_frag_boostertemp, container, false);
        } else {
            rootView = inflater.inflate(R.layout.rect_frag_boostertemp, container, false);
        }

        // If the font asset cannot be loaded, the temperature keeps the default typeface and the
        // screen still works.
        try {
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GTdigit.ttf");
            ((TextView) rootView.findViewById(R.id.booster_temp)).setTypeface(typeface);
        } catch (Exception e) {
            // nah... do nothing
        }

        View decreaseButton = rootView.findViewById(R.id.booster_decreaseButton);
        // The changer gets this fragment as its listener and a step of -1, and TemperatureHelper
        // reports each step back through runChange.
        decreaseT = TemperatureHelper.createChanger(decreaseButton, this, -1);

        View increaseButton = rootView.findViewById(R.id.booster_increaseButton);
        increaseT = TemperatureHelper.createChanger(increaseButton, this, +1);

        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBoosterTemperature(-1);
            }
        });
        decreaseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Cancels any changer already queued by either button and resets the repeat
                // interval before this press's changer is posted.
                resetLongClick();
                TemperatureHelper.postChanger(decreaseT);
                return true;
            }
        });

        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBoosterTemperature(+1);
            }
        });
        increaseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                resetLongClick();
                TemperatureHelper.postChanger(increaseT);
                return true;
            }
        });

        rootView.findViewById(R.id.booster_temp_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTemperature();
            }
        });

        final IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();
        // This registration has to be undone in onDestroyView, which unregisters the receiver and
        // nulls the field.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, messageFilter);

        ImageView batteryStatus = (ImageView) rootView.findViewById(R.id.booster_batteryStatus);
        // the Volcano has no battery indicator
        if (WearHelper.getDeviceType() == Konstanten.TYPE_VOLCANO_HY) {
            batteryStatus.setVisibility(View.INVISIBLE);
        } else {
            batteryStatus.setVisibility(View.VISIBLE);
            // The cached value may be null or not a number; the String overload turns both into
            // -1.
            String battery = WearHelper.values.get("/sub-vap/battery");
            updateBatteryCapacity(rootView, battery);
        }

        String temp = WearHelper.values.get("/sub-vap/temperature/booster");
        String secondsLeft = WearHelper.values.get("/sub-vap/off-time-left");

        // With force false, the cached value goes through the Celsius-based setter rather than
        // being shown as is in the current unit.
        updateBoosterT(rootView, temp, false);
        updateCountdown(rootView, secondsLeft);

        ConnectionHelper.getInstance().addListener(getActivity(), this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches both the connection listener and the broadcast receiver, so later results and
        // messages are no longer delivered to this fragment.
        ConnectionHelper.getInstance().removeListener(this);

        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

        super.onDestroyView();
    }

    /**
     * Flips the stored unit and rewrites the shown number in the new unit without sending anything
     * to the device.
     */
    private void toggleTemperature() {
        final String targetUnit = TemperatureHelper.toggleUnit(getActivity());

        TextView temperature = (TextView) rootView.findViewById(R.id.booster_temp);
        String temp = temperature.getText().toString();

        // "88" is kept as is, any other value is converted to the new unit
        int value = TemperatureHelper.NO_VALUE_BOOSTER_T;
        if (!temp.contains(String.valueOf(TemperatureHelper.NO_VALUE_BOOSTER_T))) {
            value = Integer.parseInt(WearHelper.removeNonDigits(temp));
            value = TemperatureHelper.convertBoosterTemperature(value, targetUnit);
        }
        // Caps the converted value, so a conversion that gives 104 is shown as 99.
        if (value > 99)
        {
            value = 99;
        }
        TemperatureHelper.setTemperatureText(temperature, value, true, targetUnit);
    }

    private void resetLongClick() {
        TemperatureHelper.removeChangerCallback(decreaseT);
        TemperatureHelper.removeChangerCallback(increaseT);
        TemperatureHelper.resetLongClickIntervall();
    }

    /**
     * Reads the shown digits, adds the step, and checks the result against the current unit. Only
     * a valid value is displayed and sent. For example, shown 40 with step +1 becomes 41, and the
     * array sent is path, "40", "41". The shown text must hold digits, or parseInt throws;
     * updateBoosterT writes "0" instead of empty text to keep this true.
     */
    private void changeBoosterTemperature(int amount) {
        TextView temperatureView = (TextView) rootView.findViewById(R.id.booster_temp);
        String temperatureString = temperatureView.getText().toString();
        temperatureString = WearHelper.removeNonDigits(temperatureString);
        int temperature = Integer.parseInt(temperatureString);

        temperature += amount;
        String unit = TemperatureHelper.getTUnit(getActivity());
        if (TemperatureHelper.isValidBooster(temperature, unit)) {
            TemperatureHelper.setTemperatureText(temperatureView, temperature, true, unit);

            // The display stays in the chosen unit, but the value sent is converted to Celsius
            // when that unit is not °C.
            if (!unit.equals("\u00b0C"))
                temperature = TemperatureHelper.convertBoosterFahrenheitToCelsius(temperature);

            // The second element is the digits shown before the change; onResult uses it to
            // restore the display if the send fails.
            ConnectionHelper.getInstance().checkNodes(getActivity().getApplicationContext(), new String[] {
                    "/sub-vap/temperature/booster", temperatureString,
                    String.valueOf(temperature)
            });
        }
    }

    /**
     * Posts the image update to the UI thread so callers on any thread can use it. Nothing happens
     * once the fragment has no activity.
     */
    private void updateBatteryCapacity(final View rootView, final int batteryCapacity) {
        if (rootView == null)
            return;

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView view = (ImageView) rootView.findViewById(R.id.booster_batteryStatus);
                    BatteryCapacityHelper.setBatteryStateImage(view, batteryCapacity);
                }
            });
        }
    }

    /**
     * A null or non-numeric capacity becomes -1 before it is passed on.
     */
    private void updateBatteryCapacity(View rootView, String batteryCapacity) {
        int value = -1;
        try {
            value = Integer.parseInt(batteryCapacity);
        } catch (Exception nfe) {}
        updateBatteryCapacity(rootView, value);
    }

    private void updateCountdown(View rootView, String secondsLeft) {
        if (rootView != null) {
            WearHelper.updateCountdown(getActivity(),
                    rootView.findViewById(R.id.booster_countdownLayout),
                    R.id.booster_countdownTime, secondsLeft);
        }
    }

    /**
     * A null, empty or no-value temperature is shown as "0" so the text always parses later. With
     * force true, the value is written directly in the current unit; this is how onResult restores
     * the old shown digits. With force false, it goes through the Celsius-based setter.
     */
    private void updateBoosterT(final View rootView, final String boosterT, final boolean force) {
        if (rootView == null)
            return;

        final Activity activity = getActivity();
        if (activity != null) {
            String temp = boosterT;
            if (temp == null || temp.isEmpty()
                    || temp.equals(String.valueOf(TemperatureHelper.NO_VALUE_BOOSTER_T)))
                temp = "0";
            final String boosterTemperature = temp;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView view = (TextView) rootView.findViewById(R.id.booster_temp);
                    if (force) {
                        TemperatureHelper.setTemperatureText(view, boosterTemperature, true,
                                TemperatureHelper.getTUnit(activity));
                    } else {
                        TemperatureHelper.setBoosterTemperatureTextWithCelsiusValue(activity, view, boosterTemperature);
                    }
                }
            });
        }
    }

    @Override
    public void runChange(int amount) {
        changeBoosterTemperature(amount);
    }

    /**
     * Only errors are handled; a successful result leaves the already-updated display alone.
     */
    @Override
    public void onResult(String[] args, String error) {
        if (error != null) {
            failure(error);
            // For a booster send, args[1] is the value shown before the change, so it is written
            // back as is.
            if (args != null && "/sub-vap/temperature/booster".equals(args[0])) {
                updateBoosterT(rootView, args[1], true);
            }
        }
    }

    private void failure(String message) {
        WearHelper.failure(getActivity(), message);
    }

    /**
     * Routes each broadcast by its "path" extra to the matching view update and ignores any other
     * path. It does nothing until the view exists.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            View view = rootView;
            if (view == null)
                return;

            String path = intent.getStringExtra("path");
            String message = intent.getStringExtra("message");
            if ("/sub-vap/battery".equals(path)) {

                updateBatteryCapacity(rootView, message);

            } else if ("/sub-vap/temperature/booster".equals(path)) {

                updateBoosterT(rootView, message, false);

            } else if ("/sub-vap/off-time-left".equals(path)) {

                updateCountdown(rootView, message);

            } else if ("/sub-vap/error".equals(path)) {

                failure(message);
            }
        }
    }
}
