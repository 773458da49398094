/*
 * Robolectric tests for the temperature tab of a connected Crafty. They press the plus and minus
 * buttons with raw touch events and read the shown texts, battery and logo images, and the device
 * values, which are stored in tenths of a degree. The sequences check the delay before writes, the
 * temperature limits, the unit switch, the heater switch with its safety dialog, the standby
 * countdown with its vibrations, the end of repeating on a cancelled long press, and the font
 * scaling of the countdown. Every test leaves through CraftyScreen.leave.
 */
package com.belmelio.app.sbapp.temperature;

import static com.belmelio.app.sbapp.CraftyScreen.connected;
import static com.belmelio.app.sbapp.CraftyScreen.crafty;
import static com.belmelio.app.sbapp.CraftyScreen.host;
import static com.belmelio.app.sbapp.CraftyScreen.open;
import static com.belmelio.app.sbapp.CraftyScreen.shown;
import static com.belmelio.app.sbapp.CraftyScreen.string;
import static com.belmelio.app.sbapp.CraftyScreen.tab;
import static com.belmelio.app.sbapp.ble.BLECharacteristics.BoosterTemperatureUUID;
import static com.belmelio.app.sbapp.ble.BLECharacteristics.ProjectStatusRegisterUUID;
import static com.belmelio.app.sbapp.ble.BLECharacteristics.TargetTemperatureUUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.CraftyScreen;
import com.belmelio.app.sbapp.MVapMainActivity;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.MVapUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The temperature tab with the stand-in Crafty (job 2 of the Crafty screen's issue). */
@RunWith(RobolectricTestRunner.class)
public class TemperatureTabFragmentTest {

    @After
    public void leave() throws Exception {
        CraftyScreen.leave();
    }

    /**
     * Sends a DOWN and an UP at the same instant for each press, a quick tap. A held press is what
     * holdThenCancel sends instead.
     */
    private static void press(View button, int times) {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    private static String text(MVapMainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the image's drawable was created from, so images are compared by
     * resource.
     */
    private static int image(MVapMainActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheDeviceValuesAndWritesTargetAndBoosterASecondAfterThePress() throws Exception {
        MVapMainActivity screen = connected();
        // The values the device starts with: 20°C now, a 180°C target and a 10°C booster, with a
        // full battery image.
        assertEquals("20°C", text(screen, R.id.temperatureOneText));
        assertEquals("180°C", text(screen, R.id.temperatureTwoText));
        assertEquals("10°C", text(screen, R.id.temperatureBoosterText));
        assertEquals(R.drawable.img_battery5, image(screen, R.id.batteryStatus));

        press(screen.findViewById(R.id.increaseButtonBooster), 1);
        AppLauncher.settle(100);
        // The shown booster value changes at once, but the device gets 110 (11.0°C) only after
        // about another second.
        assertEquals("11°C", text(screen, R.id.temperatureBoosterText));
        AppLauncher.settle(1000);
        assertEquals(110, crafty.value(BoosterTemperatureUUID));

        press(screen.findViewById(R.id.increaseButton), 1);
        AppLauncher.settle(500);
        assertEquals("181°C", text(screen, R.id.temperatureTwoText));
        // 500 ms after the press the device still holds 1800. By 1100 ms it holds 1810, so the
        // write waits about a second after the last press.
        assertEquals(1800, crafty.value(TargetTemperatureUUID));
        AppLauncher.settle(600);
        assertEquals(1810, crafty.value(TargetTemperatureUUID));
        // At most 210 °C together with the booster, which gives way.
        press(screen.findViewById(R.id.increaseButton), 40);
        AppLauncher.settle(1500);
        assertEquals("210°C", text(screen, R.id.temperatureTwoText));
        assertEquals("0°C", text(screen, R.id.temperatureBoosterText));
        assertEquals(2100, crafty.value(TargetTemperatureUUID));
        assertEquals(0, crafty.value(BoosterTemperatureUUID));
        // 200 presses cannot go below the lower limit, 400 (40.0°C).
        press(screen.findViewById(R.id.decreaseButton), 200);
        AppLauncher.settle(1500);
        assertEquals(400, crafty.value(TargetTemperatureUUID));

        screen.findViewById(R.id.temperatureOneText).performClick();
        AppLauncher.settle(100);
        // A tap on the current temperature switches to Fahrenheit: 20°C is 68°F and 40°C is 104°F.
        // The unit is saved in the preferences.
        assertEquals("68°F", text(screen, R.id.temperatureOneText));
        assertEquals("104°F", text(screen, R.id.temperatureTwoText));
        assertEquals("Fahrenheit", MVapUtility.getPrefs(screen).getString("temperatureUnitType", null));
        // A tap on the target text switches the unit back, so either text toggles it.
        screen.findViewById(R.id.temperatureTwoText).performClick();
        AppLauncher.settle(100);
        assertEquals("20°C", text(screen, R.id.temperatureOneText));

        // While charging, the battery image reads img_battery4 at 600 ms and img_battery5 at 1100
        // ms.
        crafty.charge(true);
        AppLauncher.settle(600);
        assertEquals(R.drawable.img_battery4, image(screen, R.id.batteryStatus));
        AppLauncher.settle(500);
        assertEquals(R.drawable.img_battery5, image(screen, R.id.batteryStatus));
    }

    @Test
    public void theLogoSwitchesTheHeaterAndTheCountdownShowsAndVibratesWhenTheTargetIsReached() throws Exception {
        MVapMainActivity screen = connected();
        // Phone vibration is turned on in the settings tab first, because the countdown vibrates
        // only when it is enabled.
        tab(R.id.nav_set);
        screen.findViewById(R.id.toggleVibrationPhone).performClick();
        tab(R.id.nav_temp);
        // A short auto-off time and a 40 °C target make the countdown start near 10 s.
        MVapMainActivity.writeAutoOffTime((short) 14);
        // 140 presses from 180°C reach the 40°C limit.
        press(screen.findViewById(R.id.decreaseButton), 140);
        AppLauncher.settle(1500);

        // The logo switches the heater only after the safety dialog's OK. Bit 0x10 of the status
        // register then reads as set.
        screen.findViewById(R.id.temperatureLogo).performClick();
        shown(string(R.string.dialog_safety_note_text, string(R.string.device_name_crafty)))
                .findViewById(R.id.popupDialogOkButton).performClick();
        AppLauncher.settle(300);
        assertEquals(0x10, crafty.value(ProjectStatusRegisterUUID) & 0x10);
        assertEquals(R.drawable.crafty_logo_on_transparent, image(screen, R.id.temperatureLogo));

        View countdown = screen.findViewById(R.id.autoShutdownLayout);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        AppLauncher.settle(4500);
        // After 4.5 s the current temperature shows the target, 40°C, and the countdown becomes
        // visible.
        assertEquals("40°C", text(screen, R.id.temperatureOneText));
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // The countdown runs on its own clock and vibrates at 10, 5, 2 and 1 s.
        Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
        // Polls for up to 70 × 100 ms of real time until the vibrator reports a 100 ms vibration,
        // idling the main looper each pass.
        for (int i = 0; i < 70 && shadowOf(vibrator).getMilliseconds() != 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertTrue(text(screen, R.id.autoShutdownTime).matches("\\d+s"));

        // A second logo tap turns the heater off right away, with no dialog, and hides the
        // countdown.
        screen.findViewById(R.id.temperatureLogo).performClick();
        AppLauncher.settle(300);
        assertEquals(0, crafty.value(ProjectStatusRegisterUUID) & 0x10);
        assertEquals(R.drawable.crafty_logo_off_transparent, image(screen, R.id.temperatureLogo));
        assertEquals(View.INVISIBLE, countdown.getVisibility());
    }

    /** Holds the button into a long press, then the parent takes the touch over (ACTION_CANCEL). */
    private static void holdThenCancel(View button) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppLauncher.settle(1000);
        // The cancel keeps the DOWN's down time but takes the current event time, as a real
        // gesture stream would.
        button.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 1, 1, 0));
        AppLauncher.settle(300);
    }

    @Test
    public void aCancelledLongPressStopsChangingTheTarget() throws Exception {
        MVapMainActivity screen = connected();
        holdThenCancel(screen.findViewById(R.id.increaseButton));
        // Reads the target right after the cancel. If repeating went on, the text would differ two
        // seconds later.
        String target = text(screen, R.id.temperatureTwoText);
        AppLauncher.settle(2000);
        assertEquals(target, text(screen, R.id.temperatureTwoText));

        holdThenCancel(screen.findViewById(R.id.decreaseButton));
        target = text(screen, R.id.temperatureTwoText);
        AppLauncher.settle(2000);
        assertEquals(target, text(screen, R.id.temperatureTwoText));
    }

    @Test
    public void withFahrenheitSavedPlusBeforeTheDeviceValuesStartsFromTheMinimum() throws Exception {
        // Only the Fahrenheit unit is stored, in the preferences of the host for CY999999. The
        // screen is then opened from its start image without waiting for the connection.
        host("CY999999").edit().putString("temperatureUnitType", "Fahrenheit").commit();
        MVapMainActivity screen = open(R.id.ivCraftyBild);
        press(screen.findViewById(R.id.increaseButton), 1);
        AppLauncher.settle(300);
        // With no device values yet, the first plus press starts from the minimum, 104°F, and
        // shows 105°F. The booster starts from 0 and shows 1°F.
        assertEquals("105°F", text(screen, R.id.temperatureTwoText));
        press(screen.findViewById(R.id.increaseButtonBooster), 1);
        AppLauncher.settle(300);
        assertEquals("1°F", text(screen, R.id.temperatureBoosterText));
    }

    @Test
    @Config(fontScale = 1.5f)
    public void theCountdownIsScaledByTheFontScaleOnce() throws Exception {
        MVapMainActivity screen = connected();
        View countdown = screen.findViewById(R.id.autoShutdownLayout);
        // The layout height before any scaling, used as the base for both checks.
        int height = countdown.getLayoutParams().height;
        TemperatureTabFragment.getInstance().showStandbyCountdown(30);
        AppLauncher.settle(100);
        // Showing the countdown scales its height by the 1.5 font scale, for example 100 px
        // becomes 150.
        assertEquals(Math.round(height * 1.5f), countdown.getLayoutParams().height);
        TemperatureTabFragment.getInstance().showStandbyCountdown(0);
        // Hiding with 0 and showing again must keep 1.5 times the height, not 2.25 times.
        TemperatureTabFragment.getInstance().showStandbyCountdown(30);
        AppLauncher.settle(100);
        assertEquals(Math.round(height * 1.5f), countdown.getLayoutParams().height);
        TemperatureTabFragment.getInstance().showStandbyCountdown(0);
    }
}
