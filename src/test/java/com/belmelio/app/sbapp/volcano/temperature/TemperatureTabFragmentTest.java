package com.belmelio.app.sbapp.volcano.temperature;

import static com.belmelio.app.sbapp.volcano.BLECharacteristics.BoosterTemperatureUUID;
import static com.belmelio.app.sbapp.volcano.BLECharacteristics.ProjectStatusRegister2UUID;
import static com.belmelio.app.sbapp.volcano.BLECharacteristics.ProjectStatusRegisterUUID;
import static com.belmelio.app.sbapp.volcano.BLECharacteristics.StandbyCountdownUUID;
import static com.belmelio.app.sbapp.volcano.BLECharacteristics.TargetTemperatureUUID;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.host;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.openConnected;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.press;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.standin.StandInVolcano;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TemperatureTabFragmentTest {

    @After
    public void tearDown() {
        VolcanoMainActivityTest.close();
    }

    /**
     * Returns the resource ID the image view's drawable was created from, so the pressed look of
     * heat and air can be compared with R.drawable IDs.
     */
    private static int image(VolcanoMainActivity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void targetUnitHeatAirAndCountdownFollowTheDevice() throws Exception {
        StandInVolcano volcano = (StandInVolcano) host().get(0);
        VolcanoMainActivity a = openConnected();
        TextView target = a.findViewById(R.id.temperatureTwoText);

        // The text moves at once on a 100 ms press, from 180 to 181°C. The device still has 1800
        // at 900 ms and has 1810 by 1100 ms; device values are tenths of a degree.
        press(a.findViewById(R.id.increaseButton), 100);
        assertEquals("181°C", target.getText().toString());
        AppLauncher.settle(900);
        assertEquals(1800, volcano.value(TargetTemperatureUUID));
        AppLauncher.settle(200);
        assertEquals(1810, volcano.value(TargetTemperatureUUID));
        // A 12 s hold runs down to the 40°C floor and no further, and 40°C is written as 400.
        press(a.findViewById(R.id.decreaseButton), 12000);
        AppLauncher.settle(1100);
        assertEquals("40°C", target.getText().toString());
        assertEquals(400, volcano.value(TargetTemperatureUUID));

        // Tapping the target text switches the unit: 40°C shows as 104°F, bit 0x0200 of register 2
        // is set, and the choice is stored in preferences.
        target.performClick();
        AppLauncher.settle(200);
        assertEquals("104°F", target.getText().toString());
        assertEquals(0x0200, volcano.value(ProjectStatusRegister2UUID) & 0x0200);
        assertEquals("Fahrenheit", prefs().getString("temperatureUnitType", null));

        // Heat needs a confirm in a dialog and air does not. Bit 0x0002 is heat, since turning
        // heat off clears it, so the remaining 0x1000 of the 0x1002 mask is air.
        a.findViewById(R.id.heatButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popupDialogOkButton).performClick();
        a.findViewById(R.id.airButton).performClick();
        AppLauncher.settle(3000);
        assertEquals(0x1002, volcano.value(ProjectStatusRegisterUUID) & 0x1002);
        assertEquals(R.drawable.vh_heat_pressed, image(a, R.id.heatButton));
        assertEquals(R.drawable.vh_air_pressed, image(a, R.id.airButton));
        // The shutdown bar has a maximum of 1800 and mirrors the device's standby countdown, which
        // has already dropped below that maximum.
        ProgressBar countdown = a.findViewById(R.id.autoShutdownProgressLeft);
        assertEquals(View.VISIBLE, a.findViewById(R.id.autoShutdownLayout).getVisibility());
        assertEquals(1800, countdown.getMax());
        assertEquals(volcano.value(StandbyCountdownUUID), countdown.getProgress());
        assertTrue(countdown.getProgress() < 1800);

        a.findViewById(R.id.heatButton).performClick();
        AppLauncher.settle(1000);
        assertEquals(0, volcano.value(ProjectStatusRegisterUUID) & 0x0002);
        assertEquals(View.GONE, a.findViewById(R.id.autoShutdownLayout).getVisibility());

        // The link is lost as the air and the unit are tapped: both writes fail.
        volcano.dropLink();
        // With the link down, the air icon stays pressed and the failed unit write is reported in
        // a toast.
        a.findViewById(R.id.airButton).performClick();
        target.performClick();
        AppLauncher.settle(500);
        assertEquals(R.drawable.vh_air_pressed, image(a, R.id.airButton));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("temperature unit"));
    }

    @Test
    public void theBoosterIsConvertedOnceIntoFahrenheitAndBack() throws Exception {
        StandInVolcano volcano = (StandInVolcano) host().get(0);
        VolcanoMainActivity a = openConnected();
        TextView target = a.findViewById(R.id.temperatureTwoText);
        // Five taps from Celsius end in Fahrenheit, so 180°C shows as 356°F, and a booster of 0
        // stays 0 on the device.
        for (int i = 0; i < 5; i++) {
            target.performClick();
            AppLauncher.settle(200);
        }
        assertEquals("356°F", target.getText().toString());
        AppLauncher.settle(1200);
        assertEquals(0, volcano.value(BoosterTemperatureUUID));
        target.performClick();
        AppLauncher.settle(200);
        // Back in Celsius the static booster is still exactly 0, so no rounding crept in on the
        // round trip.
        assertEquals(0f, TemperatureTabFragment.boosterTemperatureC, 0.01f);

        // A booster of 50 °C is 122 °F, above the cap: the capped 99 is written.
        TemperatureTabFragment.boosterTemperatureC = 50;
        // The tap to Fahrenheit converts the booster once; the device holds tenths, so the capped
        // 99 is read back as 990.
        target.performClick();
        AppLauncher.settle(1200);
        assertEquals(990, volcano.value(BoosterTemperatureUUID));
    }
}
