/*
 * Opens the connected Volcano screen, switches to the device tab, and checks both the information
 * rows and the temperature graph drawn onto a bitmap canvas. It borrows VolcanoMainActivityTest's
 * helpers for the phone's devices, the auto-connecting screen and main-looper time. Its teardown
 * destroys the screen so the static screen reference does not carry into the next test. Legacy
 * graphics mode makes the canvas shadow record every drawn path, so the test can read back the
 * paths' points and paints.
 */
package com.belmelio.app.sbapp.volcano;

import static com.belmelio.app.sbapp.volcano.BLECharacteristics.CurrentTemperatureUUID;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.host;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.idle;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.openConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.widget.TextView;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.standin.StandInVolcano;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DeviceTabFragmentTest {

    @After
    public void tearDown() {
        VolcanoMainActivityTest.close();
    }

    /**
     * Reads the current text of a view by id; the cast throws if that id names a view that is not
     * a TextView.
     */
    private static String text(VolcanoMainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheGraphOperatingTimeVersionsAndAddresses() throws Exception {
        // Index 0 is VH000001, the serial host() stores as last used, so openConnected links to
        // this device.
        StandInVolcano volcano = (StandInVolcano) host().get(0);
        VolcanoMainActivity a = openConnected();
        a.findViewById(R.id.navvolcanoiconpassive).performClick();
        AppLauncher.settle(500);
        ShadowDialog.getLatestDialog().dismiss(); // the cleaning reminder at 120 h
        // The operating time equals the 120 h at which the reminder above appeared.
        assertEquals("120h 0m", text(a, R.id.operationTimeText));
        assertEquals("VH000001", text(a, R.id.serialNumberText));
        assertEquals("V01.03", text(a, R.id.firmwareText));
        assertEquals("V01.00", text(a, R.id.firmwareBleText));
        assertEquals(volcano.device.getAddress(), text(a, R.id.bluetoothText));
        assertTrue(text(a, R.id.appVersionText).contains(" - "));

        // Ten simulated seconds with the heater on give the graph samples and a rising
        // temperature.
        volcano.setHeater(true);
        idle(Duration.ofSeconds(10));
        // The bitmap is 240 px tall, so a value of d degrees lands at y = 240 - d.
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 240, Bitmap.Config.ARGB_8888));
        a.findViewById(R.id.temperatureGraph).draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // One degree per pixel: the target line at 240 - 180, the samples ending at the current temperature.
        assertEquals(Color.BLACK, drawn.getDrawnPathPaint(0).getColor());
        // Path 0 is the black target line; its second point sits at y = 60, that is 240 minus a
        // 180° target.
        assertEquals(60f, points(drawn.getDrawnPath(0)).get(1).getY(), 0f);
        List<ShadowPath.Point> samples = points(drawn.getDrawnPath(1));
        // Readings are in tenths of a degree, so they are divided by 10; a reading of 500 gives y
        // = 240 - 50 = 190.
        assertEquals(240 - volcano.value(CurrentTemperatureUUID) / 10, samples.get(samples.size() - 1).getY(), 0f);
    }

    private static List<ShadowPath.Point> points(Path path) {
        return ((ShadowLegacyPath) Shadow.extract(path)).getPoints();
    }
}
