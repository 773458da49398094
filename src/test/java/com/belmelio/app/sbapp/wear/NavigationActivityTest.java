/*
 * Robolectric tests of the watch's drawer screen for both device kinds. Each test opens the screen
 * through MainActivityTest.openWatch, so a phone screen and a device sit behind it. A tap first
 * changes the watch's own display, and await then waits until the device's characteristic holds
 * the new value. Temperatures are kept on the device in tenths of a degree, so 181°C is written as
 * 1810. The shared phone, device and await come from MainActivityTest, and its leave runs after
 * every test.
 */
package com.belmelio.app.sbapp.wear;

import static com.belmelio.app.sbapp.wear.MainActivityTest.await;
import static com.belmelio.app.sbapp.wear.MainActivityTest.device;
import static com.belmelio.app.sbapp.wear.MainActivityTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ble.BLECharacteristics;
import com.belmelio.app.sbapp.wear.helper.WearHelper;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    @After
    public void tearDown() throws Exception {
        MainActivityTest.leave();
    }

    private static ViewGroup drawerRow(NavigationActivity nav) {
        // The drawer's first child is a row with one clickable view per screen, in drawer order.
        return (ViewGroup) ((ViewGroup) nav.findViewById(R.id.navigation_drawer)).getChildAt(0);
    }

    static Fragment select(NavigationActivity nav, int pos) throws Exception {
        // Clicking an entry swaps the fragment in content_layout; the settle lets that change run
        // before the fragment is looked up.
        drawerRow(nav).getChildAt(pos).performClick();
        AppLauncher.settle(300);
        return nav.getFragmentManager().findFragmentById(R.id.content_layout);
    }

    private static String text(NavigationActivity nav, int id) {
        return ((TextView) nav.findViewById(id)).getText().toString();
    }

    private static void tap(NavigationActivity nav, int id) throws Exception {
        nav.findViewById(id).performClick();
        AppLauncher.settle(100);
    }

    private static int volcanoRegister() {
        // Written out in full because the imported BLECharacteristics is the other package's
        // class. This one belongs to the volcano package.
        return device.value(com.belmelio.app.sbapp.volcano.BLECharacteristics.ProjectStatusRegisterUUID);
    }

    @Test
    public void drawerOffersTheCraftyScreens() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(false);
        ViewGroup row = drawerRow(nav);
        assertEquals(3, row.getChildCount());
        assertEquals("Temperature", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Booster Temperature", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("Settings", ((TextView) row.getChildAt(2)).getText().toString());
        // TemperatureFragment is shown before any entry is selected.
        assertTrue(nav.getFragmentManager().findFragmentById(R.id.content_layout) instanceof TemperatureFragment);

        assertTrue(select(nav, 1) instanceof BoosterTemperatureFragment);
        assertTrue(select(nav, 2) instanceof SettingsFragment);
        assertTrue(select(nav, 0) instanceof TemperatureFragment);
    }

    @Test
    public void temperatureScreenChangesTheCraftyTarget() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(false);
        assertEquals("20°C", text(nav, R.id.temp_current));
        assertEquals("180°C", text(nav, R.id.temp_target));
        ImageView battery = nav.findViewById(R.id.temp_batteryStatus);
        // The battery value 80 from the handshake shows as img_battery5.
        assertEquals(R.drawable.img_battery5, shadowOf(battery.getDrawable()).getCreatedFromResId());

        tap(nav, R.id.temp_increaseButton);
        // The watch shows the new target before the device has it. The device then holds 181°C as
        // 1810.
        assertEquals("181°C", text(nav, R.id.temp_target));
        await(() -> device.value(BLECharacteristics.TargetTemperatureUUID) == 1810);
        assertEquals(1810, device.value(BLECharacteristics.TargetTemperatureUUID));
        tap(nav, R.id.temp_decreaseButton);
        tap(nav, R.id.temp_decreaseButton);
        // Two taps down from 181 give 179, held as 1790.
        await(() -> device.value(BLECharacteristics.TargetTemperatureUUID) == 1790);
        assertEquals(1790, device.value(BLECharacteristics.TargetTemperatureUUID));

        // No phone: the failure overlay, and the target shown before the tap again.
        Wearable.setLinkUp(false);
        tap(nav, R.id.temp_increaseButton);
        // Type 1 is FAILURE_ANIMATION; split takes the message line below the sign.
        assertEquals("No connected handheld detected!", MainActivityTest.overlay(nav, 1).split("\n")[1]);
        // The target display rolls back to 179°C, and the device keeps 1790 because nothing
        // reached it.
        assertEquals("179°C", text(nav, R.id.temp_target));
        assertEquals(1790, device.value(BLECharacteristics.TargetTemperatureUUID));

        // The unit switch also stores the unit in the default preferences. 20°C shows as 68°F, and
        // 179°C as 354°F (179 × 1.8 + 32 = 354.2).
        tap(nav, R.id.temp_heating_indicator);
        assertEquals("68°F", text(nav, R.id.temp_current));
        assertEquals("354°F", text(nav, R.id.temp_target));
        assertEquals("°F", PreferenceManager.getDefaultSharedPreferences(nav).getString("temperatureUnitType", null));

        // The device heats up to the target: from then on its standby countdown is on the watch.
        Wearable.setLinkUp(true);
        View countdown = nav.findViewById(R.id.temp_countdownLayout);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        device.setHeater(true);
        AppLauncher.settle(35000);
        await(() -> countdown.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // Minutes and seconds below two minutes: 00:xx or 01:xx.
        assertTrue(text(nav, R.id.temp_countdownTime).matches("0[01]:\\d\\d"));
        device.setHeater(false);
        // With the heater off, the countdown is hidden again.
        await(() -> countdown.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
    }

    @Test
    public void boosterScreenChangesTheCraftyBooster() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(false);
        select(nav, 1);
        assertEquals("+10°C", text(nav, R.id.booster_temp));

        tap(nav, R.id.booster_increaseButton);
        // The device holds +11°C as 110.
        assertEquals("+11°C", text(nav, R.id.booster_temp));
        await(() -> device.value(BLECharacteristics.BoosterTemperatureUUID) == 110);
        assertEquals(110, device.value(BLECharacteristics.BoosterTemperatureUUID));

        tap(nav, R.id.booster_temp_background);
        // The booster is a difference, so it converts without the +32 offset: 11 × 1.8 = 19.8,
        // shown as +20°F.
        assertEquals("+20°F", text(nav, R.id.booster_temp));
    }

    @Test
    public void settingsScreenChangesTheCraftySettings() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(false);
        select(nav, 2);
        assertEquals("Charge indicator lamp", text(nav, R.id.labelToggleIndicatorLamp));
        ImageView vibration = nav.findViewById(R.id.toggleVibrationDevice);
        // The toggle keeps its state in the view's tag, "on" or "off".
        assertEquals("on", vibration.getTag());

        tap(nav, R.id.toggleVibrationDevice);
        assertEquals("off", vibration.getTag());
        // Masking with 3 keeps only the vibration and lamp bits; 1 means vibration is off and the
        // lamp is still on.
        await(() -> (device.value(BLECharacteristics.ProjectStatusRegister2UUID) & 3) == 1);
        // Register bit 0x1 set means vibration off, 0x2 lamp off.
        assertEquals(1, device.value(BLECharacteristics.ProjectStatusRegister2UUID) & 3);
        tap(nav, R.id.toggleIndicatorLamp);
        // With the lamp off too, both bits are set, giving 3.
        await(() -> (device.value(BLECharacteristics.ProjectStatusRegister2UUID) & 3) == 3);
        assertEquals(3, device.value(BLECharacteristics.ProjectStatusRegister2UUID) & 3);

        tap(nav, R.id.buttonLedDecrease);
        // One tap leaves the LED setting at 90. The device gets 90 as is, without tenths.
        assertEquals(90, ((ProgressBar) nav.findViewById(R.id.settingLed)).getProgress());
        await(() -> device.value(BLECharacteristics.LEDBrightnessUUID) == 90);
        assertEquals(90, device.value(BLECharacteristics.LEDBrightnessUUID));

        // The phone's settings tab shows the watch's changes.
        AppLauncher.settle(300);
        assertFalse(((ToggleButton) phone.findViewById(R.id.toggleVibrationCrafty)).isChecked());
        assertFalse(((ToggleButton) phone.findViewById(R.id.toggleIndicatorLamp)).isChecked());
        assertEquals(90, ((SeekBar) phone.findViewById(R.id.seekBarBrightness)).getProgress());
    }

    @Test
    public void heatAndAirScreenSwitchesTheVolcano() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(true);
        // The volcano's drawer has Heat & Air where the other kind has Booster Temperature.
        assertEquals("Heat & Air", ((TextView) drawerRow(nav).getChildAt(1)).getText().toString());
        assertTrue(select(nav, 1) instanceof HeatAirFragment);
        ImageView heat = nav.findViewById(R.id.toggleHeat);
        assertEquals("off", heat.getTag());

        tap(nav, R.id.toggleHeat);
        tap(nav, R.id.toggleAir);
        // The phone's echo of the heat tap (air still off) may land after the air tap and flip the
        // toggle back until the echo of the air tap arrives: wait for that one to be shown.
        await(() -> "true".equals(WearHelper.values.get("/sub-vap/air"))
                && "on".equals(nav.findViewById(R.id.toggleAir).getTag()));
        assertEquals("on", heat.getTag());
        assertEquals("on", nav.findViewById(R.id.toggleAir).getTag());
        // Register 1: heat 0x0002, air 0x1000.
        await(() -> (volcanoRegister() & 0x1002) == 0x1002);
        // Masking with 0x1002 keeps just the heat and air bits, and both are set after the two
        // taps.
        assertEquals(0x1002, volcanoRegister() & 0x1002);

        assertTrue(select(nav, 2) instanceof SettingsFragment);
        // The same SettingsFragment serves both kinds, with a different lamp label for this one.
        assertEquals("Display on cooling", text(nav, R.id.labelToggleIndicatorLamp));
    }
}
