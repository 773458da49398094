/*
 * Tests the Crafty device tab and the diagnostics page on a connected screen. Views are found
 * through DevicePlaceholderFragment.getInstance and DiagnosticFragment.getInstance, so each test
 * reads the fragments of the current screen. The rendered image and the RSSI poll run on threads
 * of their own, so realTime alternates real sleeps with main looper idles. Find mode is read as
 * bit 0x8 of ProjectStatusRegister2 on the crafty object.
 */
package com.belmelio.app.sbapp.device;

import static com.belmelio.app.sbapp.CraftyScreen.connected;
import static com.belmelio.app.sbapp.CraftyScreen.crafty;
import static com.belmelio.app.sbapp.CraftyScreen.shown;
import static com.belmelio.app.sbapp.CraftyScreen.string;
import static com.belmelio.app.sbapp.CraftyScreen.tab;
import static com.belmelio.app.sbapp.ble.BLECharacteristics.ProjectStatusRegister2UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.CraftyScreen;
import com.belmelio.app.sbapp.MVapMainActivity;
import com.belmelio.app.sbapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The device tab and the diagnostics behind it, with the stand-in Crafty (job 4). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabFragmentTest {

    @After
    public void leave() throws Exception {
        CraftyScreen.leave();
    }

    /**
     * The generic return lets callers assign to ImageView or View without a cast.
     */
    private static <T extends View> T view(int id) {
        return DevicePlaceholderFragment.getInstance().getView().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Compares images by the resource id a drawable was created from, not by object.
     */
    private static int drawn(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Real time for the tab's own threads, the main looper running. */
    private static void realTime(long millis) throws InterruptedException {
        // Works in 50 ms steps: 300 ms gives six rounds of sleep then idle, 1100 gives 22, and a
        // value not divisible by 50 rounds up.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsTheDeviceSpinsItsRenderAndFindsTheDevice() throws Exception {
        connected();
        tab(R.id.nav_crafty);
        assertEquals(string(R.string.device_name_crafty), text(R.id.deviceTypeText));
        // 12 operating hours show as "12h 0m", and the Bluetooth field is the device address with
        // its colons removed.
        assertEquals("12h 0m", text(R.id.operationTimeText));
        assertEquals("V2.20", text(R.id.firmwareText));
        assertEquals("V01.00.02", text(R.id.firmwareBleText));
        assertEquals(crafty.device.getAddress().replace(":", ""), text(R.id.bluetoothText));
        assertEquals("CY000001", text(R.id.serialNumberText));

        ImageView render = view(R.id.deviceImage);
        Drawable frame = render.getDrawable();
        // The render changes frame within 300 ms; a tap stops it, so after a 200 ms pause the
        // frame stays the same for the next 300 ms.
        realTime(300);
        assertNotEquals(frame, render.getDrawable());
        render.performClick();
        realTime(200);
        frame = render.getDrawable();
        realTime(300);
        assertEquals(frame, render.getDrawable());

        // The radar follows the RSSI poll (-60 dBm).
        realTime(1100);
        assertEquals(R.drawable.radar3, drawn(((ImageView) view(R.id.deviceFindImage)).getDrawable()));
        View find = view(R.id.deviceFind);
        // Find sets bit 0x8 and shows the active background; a button press on the device ends
        // find mode and restores the plain background.
        find.performClick();
        AppLauncher.settle(300);
        assertEquals(0x8, crafty.value(ProjectStatusRegister2UUID) & 0x8);
        assertEquals(R.drawable.button_background_solid_active, drawn(find.getBackground()));
        crafty.pressButton();
        AppLauncher.settle(300);
        assertEquals(R.drawable.button_background_solid, drawn(find.getBackground()));

        // The second find mode ends through the device timeout instead, and OK in the timeout
        // dialog restores the background.
        find.performClick();
        AppLauncher.settle(300);
        crafty.findModeTimeout();
        AppLauncher.settle(300);
        shown(string(R.string.dialog_find_crafty_timeout_text)).findViewById(R.id.popupDialogOkButton).performClick();
        assertEquals(R.drawable.button_background_solid, drawn(find.getBackground()));
    }

    @Test
    public void aFindTimeoutAfterTheSystemDestroyedTheScreenEndsFindMode() throws Exception {
        MVapMainActivity screen = connected();
        tab(R.id.nav_crafty);
        realTime(1100);
        view(R.id.deviceFind).performClick();
        AppLauncher.settle(300);
        // In the background the link stays for a while (MVapMainActivity.onPause).
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy in this order copy the system ending the screen while find mode
        // is on; the timeout arriving afterwards must still clear bit 0x8.
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnDestroy(screen);
        crafty.findModeTimeout();
        AppLauncher.settle(300);
        assertEquals(0, crafty.value(ProjectStatusRegister2UUID) & 0x8);
    }

    /**
     * Matches the label in a row's first child and returns the text of its second; children that
     * are not ViewGroups are skipped, and null means no row has that label.
     */
    private static String row(String label) {
        TableLayout table = DiagnosticFragment.getInstance().getView().findViewById(R.id.diagnosticTableView);
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            if (row instanceof ViewGroup && ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(label)) {
                return ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void diagnosticsStayBehindTheirCheckListTheValuesAndReReadThemOnRefresh() throws Exception {
        connected();
        tab(R.id.nav_crafty);
        // Five taps on the serial row ask for a check word, and a wrong word brings the failed
        // dialog; the test then opens the diagnostics directly through showDiagnosticFragment.
        for (int i = 0; i < 5; i++) view(R.id.serialNumberRow).performClick();
        AlertDialog check = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(check).getView()).setText("guess");
        check.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.settle(100);
        assertNotNull(shown(string(R.string.device_dialog_failed_text)));

        DevicePlaceholderFragment.getInstance().showDiagnosticFragment();
        AppLauncher.settle(1500);
        // Each row comes with one further table child, so 72 children count as 36 rows.
        assertEquals(36, ((TableLayout) DiagnosticFragment.getInstance().getView().findViewById(R.id.diagnosticTableView)).getChildCount() / 2);
        assertEquals("V2.20", row("Firmware version"));
        // The serial is grouped as "CY 000 001", the voltage is given in mV, and the temperature
        // has one decimal and a degree sign.
        assertEquals("CY 000 001", row("SN device"));
        assertEquals("3900 mV", row("Voltage accu"));
        assertEquals("20.0 \u00B0C", row("Current temperature PT1000"));
        assertEquals("-60", row("RSSI"));
        assertEquals(View.VISIBLE, MVapMainActivity.refreshButton.getVisibility());

        // Heating changes the register value, but the table keeps 0000 until the refresh button
        // reads it again and shows 0010.
        crafty.setHeater(true);
        AppLauncher.settle(1000);
        assertEquals("0000", row("Project status register"));
        MVapMainActivity.refreshButton.performClick();
        AppLauncher.settle(500);
        assertEquals("0010", row("Project status register"));

        // The next connect after the screen was left goes on.
        CraftyScreen.leave();
        CraftyScreen.open(R.id.ivCraftyBild);
        AppLauncher.settle(2000);
        assertTrue(MVapMainActivity.isConnectedWithDevice());
    }
}
