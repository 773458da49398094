/*
 * Robolectric tests from the phone's side of the link. Changes made on the device or on the
 * phone's screens must reach WearHelper.values and the watch's drawer screen, and a command from
 * the watch must reach the device. Each test opens the watch through MainActivityTest.openWatch
 * and uses the shared phone and device it set. leave runs after each test.
 */
package com.belmelio.app.sbapp.wear;

import static com.belmelio.app.sbapp.wear.MainActivityTest.await;
import static com.belmelio.app.sbapp.wear.MainActivityTest.device;
import static com.belmelio.app.sbapp.wear.MainActivityTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.CraftyScreen;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.volcano.BLECharacteristics;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest;
import com.belmelio.app.sbapp.wear.helper.ConnectionHelper;
import com.belmelio.app.sbapp.wear.helper.WearHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone side: device values reach the watch as they change, watch commands reach the device. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSideTest {

    @After
    public void tearDown() throws Exception {
        MainActivityTest.leave();
    }

    private static String text(NavigationActivity nav, int id) {
        return ((TextView) nav.findViewById(id)).getText().toString();
    }

    @Test
    public void craftyValuesReachTheWatch() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(false);

        device.setHeater(true);
        AppLauncher.settle(2000);
        // 20°C is where the device starts, so any other text means a new reading reached the
        // watch.
        await(() -> !text(nav, R.id.temp_current).equals("20°C"));
        assertTrue(Integer.parseInt(WearHelper.values.get("/sub-vap/temperature/current")) > 20);

        // One press of the phone's increase button moves the target from 180°C to 181°C, and the
        // watch must follow.
        VolcanoMainActivityTest.press(phone.findViewById(R.id.increaseButton), 1);
        AppLauncher.settle(1500);
        await(() -> text(nav, R.id.temp_target).equals("181°C"));
        assertEquals("181°C", text(nav, R.id.temp_target));

        // A minute of heating takes a percent of the battery.
        AppLauncher.settle(60000);
        // From 80 at the start down to 79.
        await(() -> "79".equals(WearHelper.values.get("/sub-vap/battery")));
        assertEquals("79", WearHelper.values.get("/sub-vap/battery"));

        CraftyScreen.tab(R.id.nav_set);
        phone.findViewById(R.id.toggleVibrationCrafty).performClick();
        // The phone publishes the setting as the string "false". Only after that is the watch's
        // settings screen opened to read it.
        await(() -> "false".equals(WearHelper.values.get("/sub-vap/setting/vibration")));
        NavigationActivityTest.select(nav, 2);
        assertEquals("off", nav.findViewById(R.id.toggleVibrationDevice).getTag());

        // The device gone: the watch's command gets the phone's error.
        device.setHeater(false);
        // With the link dropped, the watch's LED command comes back as a failure overlay carrying
        // the phone's message below the sign.
        device.dropLink();
        AppLauncher.settle(100);
        nav.findViewById(R.id.buttonLedDecrease).performClick();
        await(() -> MainActivityTest.overlay(nav, 1) != null);
        assertEquals("\u2717\nCrafty is not connected.", MainActivityTest.overlay(nav, 1));
    }

    @Test
    public void volcanoValuesReachTheWatch() throws Exception {
        NavigationActivity nav = MainActivityTest.openWatch(true);

        device.setHeater(true);
        AppLauncher.settle(2000);
        await(() -> nav.findViewById(R.id.temp_countdownLayout).getVisibility() == View.VISIBLE);
        assertEquals("true", WearHelper.values.get("/sub-vap/heat"));
        // The volcano's current temperature arrives as a decimal string, hence parseFloat where
        // the other test uses parseInt.
        assertTrue(Float.parseFloat(WearHelper.values.get("/sub-vap/temperature/current")) > 20);

        // The unit switched on the phone is the watch's too.
        phone.findViewById(R.id.temperatureTwoText).performClick();
        await(() -> text(nav, R.id.temp_target).endsWith("°F"));
        // 180°C × 1.8 + 32 = 356°F.
        assertEquals("356°F", text(nav, R.id.temp_target));
        device.setHeater(false);
    }

    @Test
    public void boosterFromTheWatchReachesTheVolcano() throws Exception {
        MainActivityTest.openWatch(true);
        // Calls checkNodes directly with a path and two values, the form a watch command takes.
        // The volcano then holds 15 as 150.
        ConnectionHelper.getInstance().checkNodes(RuntimeEnvironment.getApplication(),
                new String[]{"/sub-vap/temperature/booster", "0", "15"});
        await(() -> device.value(BLECharacteristics.BoosterTemperatureUUID) == 150);
        assertEquals(150, device.value(BLECharacteristics.BoosterTemperatureUUID));
    }
}
