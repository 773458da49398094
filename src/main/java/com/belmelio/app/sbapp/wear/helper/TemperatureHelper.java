/*
 * Converts and formats target and booster temperatures between Celsius and Fahrenheit, checks them
 * against fixed limits, stores the chosen unit in the default shared preferences, and drives
 * repeat-on-hold buttons. Target values use the full conversion formula, while booster values use
 * only the factor 1.8. The validity checks read the current target or booster from
 * WearHelper.values, so those entries must hold numeric strings. The repeat logic shares one
 * static Handler and one interval, so createChanger must run before postChanger or
 * removeChangerCallback.
 */
package com.belmelio.app.sbapp.wear.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

public class TemperatureHelper {

    public static final int MAX_BOOST_C = 99;
    public static final int MAX_BOOST_F = 99;
    private static final int MIN_BOOST_C = 0;
    /**
     * These are derived from the Celsius limits when the class loads: with the formulas below,
     * MIN_BOOST_F is 0, MIN_T_F is 104 and MAX_T_F is 410.
     */
    private static final int MIN_BOOST_F = TemperatureHelper.convertBoosterCelsiusToFahrenheit(MIN_BOOST_C);
    private static final int MAX_T_CELSIUS = 210;
    private static final int MIN_T_CELSIUS = 40;
    private static final int MIN_T_F = TemperatureHelper.convertCelsiusToFahrenheit(MIN_T_CELSIUS);
    private static final int MAX_T_F = TemperatureHelper.convertCelsiusToFahrenheit(MAX_T_CELSIUS);
    public static final int NO_VALUE_BOOSTER_T = 88;
    public static final int NO_VALUE_T = 888;
    private static final float C2F_FACTOR = 1.8f;
    private static final int LONGCLICK_CHANGE_INTERVAL_MAX = 375;
    private static Handler handler;
    private static int longClickChangeInterval = LONGCLICK_CHANGE_INTERVAL_MAX;

    public static int convertCelsiusToFahrenheit(float celsius) {
        return Math.round((celsius * C2F_FACTOR) + 32);
    }

    public static int convertFahrenheitToCelsius(float fahrenheit) {
        return Math.round((fahrenheit - 32) / C2F_FACTOR);
    }

    /**
     * tUnit names the unit to convert into. With "°C" the input is treated as Fahrenheit, so 104
     * gives round(72 / 1.8) = 40; any other unit converts Celsius to Fahrenheit.
     */
    public static int convertTemperature(int fahrenheitOrCelsius, String tUnit) {
        if (tUnit.equals("°C")) {
            return convertFahrenheitToCelsius(fahrenheitOrCelsius);
        } else {
            return convertCelsiusToFahrenheit(fahrenheitOrCelsius);
        }
    }

    public static int convertBoosterTemperature(int boostFahrenheitOrCelsius, String tUnit) {
        if (tUnit.equals("°C")) {
            return convertBoosterFahrenheitToCelsius(boostFahrenheitOrCelsius);
        } else {
            return convertBoosterCelsiusToFahrenheit(boostFahrenheitOrCelsius);
        }
    }

    // celsius-Fahrenheit convert for booster with factor 1.8, rounded and no offset 32
    public static int convertBoosterCelsiusToFahrenheit(float celsius) {
        return Math.round(celsius * C2F_FACTOR);
    }

    public static int convertBoosterFahrenheitToCelsius(float fahrenheit) {
        return Math.round(fahrenheit / C2F_FACTOR);
    }

    /**
     * The value arrives as a Celsius string, is rounded, and is converted only when the stored
     * unit is "°F". For example, "180.4" becomes 180 and is shown as 356°F.
     */
    public static void setTemperatureTextWithCelsiusValue(Context ctx, TextView textView, String celsiusStr) {
        String tUnit = TemperatureHelper.getTUnit(ctx);
        int celsius = Math.round(Float.parseFloat(celsiusStr));
        int tDisplay = celsius;
        if (tUnit.equals("°F")) {
            tDisplay = TemperatureHelper.convertCelsiusToFahrenheit(celsius);
        }
        setTemperatureText(textView, tDisplay, false, tUnit);
    }

    /**
     * NO_VALUE_BOOSTER_T passes through unconverted. Other Fahrenheit boosters are capped at
     * MAX_BOOST_F, so 60 °C converts to 108 and is shown as +99°F.
     */
    public static void setBoosterTemperatureTextWithCelsiusValue(Context ctx, TextView textView, String celsiusStr) {
        String tUnit = TemperatureHelper.getTUnit(ctx);
        int celsius = Math.round(Float.parseFloat(celsiusStr));
        int tDisplay = celsius;
        if (tUnit.equals("°F")) {
            if (celsius == NO_VALUE_BOOSTER_T) {
                tDisplay = celsius;
            } else {
                tDisplay = Math.min(TemperatureHelper.convertBoosterCelsiusToFahrenheit(celsius), MAX_BOOST_F);
            }
        }
        setTemperatureText(textView, tDisplay, true, tUnit);
    }

    public static void setTemperatureText(TextView textView, int tempDisplay, boolean plus, String tUnit) {
        String text;
        // Any larger value is clamped to NO_VALUE_T, so 1000 shows as 888.
        if (tempDisplay > NO_VALUE_T) {
            tempDisplay = NO_VALUE_T;
        }
        text = String.valueOf(tempDisplay);
        setTemperatureText(textView, text, plus, tUnit);
    }

    public static void setTemperatureText(TextView textView, String tempDisplay, boolean plus, String tUnit) {
        // Produces, for example, "+20°C" for a booster, or "180°C" with no sign for a target.
        String text = String.format("%s%s%s", plus ? "+" : "", tempDisplay, tUnit);
        textView.setText(text);
    }

    public static String getTUnit(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "°C" when no unit has been stored.
        return defaultSharedPreferences.getString("temperatureUnitType", "°C");
    }


    /**
     * Limits the sum of the target and the current booster. In Celsius, 180 plus a booster of 20
     * gives 200 and passes, while 195 plus 20 gives 215 and fails. In Fahrenheit the stored
     * Celsius booster is first scaled, so 20 becomes 36, and 380 plus 36 is 416, which is above
     * 410.
     */
    public static boolean isValid(int temperature, String tUnit) {
        // convert booster to F can avoid over max_tF
        int booster = Math.round(Float.parseFloat(WearHelper.values.get("/sub-vap/temperature/booster")));
        if (tUnit.equals("°C")) {
            return (temperature >= MIN_T_CELSIUS) && (temperature + booster <= MAX_T_CELSIUS);
        } else {
            int boosterF = TemperatureHelper.convertBoosterCelsiusToFahrenheit(booster);
            return (temperature >= MIN_T_F) && (temperature + boosterF <= MAX_T_F);
        }
    }

    /**
     * Mirrors isValid: the stored Celsius target is converted with the full formula for
     * Fahrenheit, and the booster must also stay between 0 and 99 in either unit.
     */
    public static boolean isValidBooster(int boostTemperature, String tUnit) {
        int temperature = Math.round(Float.parseFloat(WearHelper.values.get("/sub-vap/temperature/target")));
        if (tUnit.equals("°C")) {
            return (boostTemperature >= MIN_BOOST_C) && (boostTemperature <= MAX_BOOST_C) &&
                    (boostTemperature + temperature <= MAX_T_CELSIUS);
        } else {
            int temperatureF = TemperatureHelper.convertCelsiusToFahrenheit(temperature);
            return (boostTemperature >= MIN_BOOST_F) && (boostTemperature <= MAX_BOOST_F) &&
                    (boostTemperature + temperatureF <= MAX_T_F);
        }
    }

    /**
     * Any stored value other than "°C" flips to "°C". The new unit is saved asynchronously with
     * apply and then returned.
     */
    public static String toggleUnit(Context ctx) {
        String tUnit = getTUnit(ctx);
        if ("°C".equals(tUnit)) {
            tUnit = "°F";
        } else {
            tUnit = "°C";
        }
        storeUnit(ctx, tUnit);
        return tUnit;
    }

    public static String storeUnit(Context ctx, boolean isCelsius) {
        String tUnit;
        if (isCelsius) {
            tUnit = "°C";
        } else {
            tUnit = "°F";
        }
        storeUnit(ctx, tUnit);
        return tUnit;
    }

    private static void storeUnit(Context ctx, String tUnit) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString("temperatureUnitType", tUnit).apply();
    }

    /**
     * new Handler() binds to the looper of the calling thread, so the first createChanger call
     * decides which thread runs every changer.
     */
    private static void initHandler() {
        if (handler == null) {
            handler = new Handler();
        }
    }

    /**
     * Each call resets the shared interval to 375 ms. While the button stays pressed, the runnable
     * applies diff and reposts itself, with delays of 375, 350 and so on down to 50, where the
     * interval then stays. Releasing the button ends the chain at its next run.
     */
    public static Runnable createChanger(final View button, final ChangeListener listener, final int diff) {
        initHandler();
        resetLongClickIntervall();
        return new Runnable() {
            @Override
            public void run() {
                if (button.isPressed()) {
                    listener.runChange(diff);
                    handler.postDelayed(this, longClickChangeInterval);
                    // shorten the repeat interval by 25 ms per step while the button stays pressed
                    if (longClickChangeInterval > 50) {
                        longClickChangeInterval = longClickChangeInterval - 25;
                    }
                } else {
                    handler.removeCallbacks(this);
                }
            }
        };
    }

    public static void removeChangerCallback(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public static void resetLongClickIntervall() {
        longClickChangeInterval = LONGCLICK_CHANGE_INTERVAL_MAX;
    }

    /**
     * Runs the changer on the handler's thread right away, and needs createChanger to have created
     * the handler first.
     */
    public static boolean postChanger(Runnable changer) {
        return handler.post(changer);
    }

    public static interface ChangeListener {
        public void runChange(final int diff);
    }
}
