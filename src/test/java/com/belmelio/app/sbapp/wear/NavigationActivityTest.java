package com.belmelio.app.sbapp.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ble.BLECharacteristics;
import com.belmelio.app.sbapp.standin.StandInDevice;
import com.belmelio.app.sbapp.wear.helper.ConnectionHelper;
import com.belmelio.app.sbapp.wear.helper.WearHelper;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    private StandInDevice crafty;
    private StandInDevice volcano;

    @Before
    public void setUp() throws Exception {
        List<StandInDevice> devices = AppLauncher.setUpHost();
        crafty = devices.get(0);
        volcano = devices.get(1);
        WearHelper.values.clear();
    }

    @After
    public void tearDown() {
        Wearable.setLinkUp(true);
        ConnectionHelper.getInstance().disconnect();
    }

    private static ViewGroup drawerRow(NavigationActivity nav) {
        return (ViewGroup) ((ViewGroup) nav.findViewById(R.id.navigation_drawer)).getChildAt(0);
    }

    private static Fragment select(NavigationActivity nav, int pos) throws Exception {
        drawerRow(nav).getChildAt(pos).performClick();
        AppLauncher.settle(300);
        return nav.getFragmentManager().findFragmentById(R.id.content_layout);
    }

    private static String text(NavigationActivity nav, int id) {
        return ((TextView) nav.findViewById(id)).getText().toString();
    }

    private static void tap(NavigationActivity nav, int id) throws Exception {
        nav.findViewById(id).performClick();
        AppLauncher.settle(1500);
    }

    @Test
    public void drawerOffersTheCraftyScreens() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(R.id.ivCraftyBild);
        ViewGroup row = drawerRow(nav);
        assertEquals(3, row.getChildCount());
        assertEquals("Temperature", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Booster Temperature", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("Settings", ((TextView) row.getChildAt(2)).getText().toString());
        assertTrue(nav.getFragmentManager().findFragmentById(R.id.content_layout) instanceof TemperatureFragment);

        assertTrue(select(nav, 1) instanceof BoosterTemperatureFragment);
        assertTrue(select(nav, 2) instanceof SettingsFragment);
        assertTrue(select(nav, 0) instanceof TemperatureFragment);
    }

    @Test
    public void temperatureScreenChangesTheCraftyTarget() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(R.id.ivCraftyBild);
        assertEquals("20°C", text(nav, R.id.temp_current));
        assertEquals("180°C", text(nav, R.id.temp_target));
        ImageView battery = nav.findViewById(R.id.temp_batteryStatus);
        assertEquals(R.drawable.img_battery5, shadowOf(battery.getDrawable()).getCreatedFromResId());

        tap(nav, R.id.temp_increaseButton);
        assertEquals("181°C", text(nav, R.id.temp_target));
        assertEquals(1810, crafty.value(BLECharacteristics.TargetTemperatureUUID));
        tap(nav, R.id.temp_decreaseButton);
        tap(nav, R.id.temp_decreaseButton);
        assertEquals(1790, crafty.value(BLECharacteristics.TargetTemperatureUUID));

        // No phone: the failure overlay, and the target shown before the tap again.
        Wearable.setLinkUp(false);
        tap(nav, R.id.temp_increaseButton);
        assertEquals("No connected handheld detected!", MainActivityTest.overlay(nav, 1).split("\n")[1]);
        assertEquals("179°C", text(nav, R.id.temp_target));
        assertEquals(1790, crafty.value(BLECharacteristics.TargetTemperatureUUID));

        tap(nav, R.id.temp_heating_indicator);
        assertEquals("68°F", text(nav, R.id.temp_current));
        assertEquals("354°F", text(nav, R.id.temp_target));
        assertEquals("°F", PreferenceManager.getDefaultSharedPreferences(nav).getString("temperatureUnitType", null));

        // The device heats up to the target: from then on its standby countdown is on the watch.
        Wearable.setLinkUp(true);
        View countdown = nav.findViewById(R.id.temp_countdownLayout);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        crafty.setHeater(true);
        AppLauncher.settle(35000);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(text(nav, R.id.temp_countdownTime).matches("0[01]:\\d\\d"));
        crafty.setHeater(false);
        AppLauncher.settle(1000);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
    }

    @Test
    public void boosterScreenChangesTheCraftyBooster() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(R.id.ivCraftyBild);
        select(nav, 1);
        assertEquals("+10°C", text(nav, R.id.booster_temp));

        tap(nav, R.id.booster_increaseButton);
        assertEquals("+11°C", text(nav, R.id.booster_temp));
        assertEquals(110, crafty.value(BLECharacteristics.BoosterTemperatureUUID));

        tap(nav, R.id.booster_temp_background);
        assertEquals("+20°F", text(nav, R.id.booster_temp));
    }

    @Test
    public void settingsScreenChangesTheCraftySettings() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(R.id.ivCraftyBild);
        select(nav, 2);
        assertEquals("Charge indicator lamp", text(nav, R.id.labelToggleIndicatorLamp));
        ImageView vibration = nav.findViewById(R.id.toggleVibrationDevice);
        assertEquals("on", vibration.getTag());

        tap(nav, R.id.toggleVibrationDevice);
        assertEquals("off", vibration.getTag());
        // Register bit 0x1 set means vibration off, 0x2 lamp off.
        assertEquals(1, crafty.value(BLECharacteristics.ProjectStatusRegister2UUID) & 3);
        tap(nav, R.id.toggleIndicatorLamp);
        assertEquals(3, crafty.value(BLECharacteristics.ProjectStatusRegister2UUID) & 3);

        tap(nav, R.id.buttonLedDecrease);
        assertEquals(90, ((ProgressBar) nav.findViewById(R.id.settingLed)).getProgress());
        assertEquals(90, crafty.value(BLECharacteristics.LEDBrightnessUUID));
    }

    @Test
    public void heatAndAirScreenSwitchesTheVolcano() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(R.id.ivVolcanoBild);
        assertEquals("Heat & Air", ((TextView) drawerRow(nav).getChildAt(1)).getText().toString());
        assertTrue(select(nav, 1) instanceof HeatAirFragment);
        ImageView heat = nav.findViewById(R.id.toggleHeat);
        assertEquals("off", heat.getTag());

        tap(nav, R.id.toggleHeat);
        tap(nav, R.id.toggleAir);
        assertEquals("on", heat.getTag());
        assertEquals("on", nav.findViewById(R.id.toggleAir).getTag());
        // Register 1: heat 0x0002, air 0x1000.
        assertEquals(0x1002, volcano.value(com.belmelio.app.sbapp.volcano.BLECharacteristics.ProjectStatusRegisterUUID) & 0x1002);

        assertTrue(select(nav, 2) instanceof SettingsFragment);
        assertEquals("Display on cooling", text(nav, R.id.labelToggleIndicatorLamp));
    }
}
