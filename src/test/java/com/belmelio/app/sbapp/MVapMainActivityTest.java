/*
 * Drives the Crafty main screen under Robolectric, from connecting and the connect popup to the
 * ways the screen is left. Each test builds its start through CraftyScreen: host returns the
 * preferences it seeded, open taps a start-screen view, and connected yields an already connected
 * screen. The test then acts on popups, the back keys, lifecycle callbacks or the crafty device
 * object. It checks the dialogs shown, stored preferences, the static connection flag and the next
 * started activity. Time passes either through AppLauncher.settle or by idling the main looper for
 * a set duration, so the 90-second and ten-minute timeouts run at once.
 */
package com.belmelio.app.sbapp;

import static com.belmelio.app.sbapp.CraftyScreen.connected;
import static com.belmelio.app.sbapp.CraftyScreen.crafty;
import static com.belmelio.app.sbapp.CraftyScreen.host;
import static com.belmelio.app.sbapp.CraftyScreen.open;
import static com.belmelio.app.sbapp.CraftyScreen.shown;
import static com.belmelio.app.sbapp.CraftyScreen.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belmelio.app.sbapp.standin.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** Connecting and leaving the Crafty screen (jobs 1 and 6 of its issue). */
@RunWith(RobolectricTestRunner.class)
public class MVapMainActivityTest {

    /**
     * Runs after every test, including failed ones, so the static connection state of
     * MVapMainActivity never carries into the next test.
     */
    @After
    public void leave() throws Exception {
        CraftyScreen.leave();
    }

    /**
     * Scans the rows of the known-devices list for the connect button whose text equals the
     * serial; null means no such row, which is how a deleted entry is detected.
     */
    private static Button knownDevice(Dialog popup, String serial) {
        LinearLayout list = popup.findViewById(R.id.popupKnownDevicesLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = list.getChildAt(i).findViewById(R.id.popupConnectDevice);
            if (button.getText().toString().equals(serial)) return button;
        }
        return null;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call only sees later
     * starts; the back tests rely on this to prove StartActivity was started exactly once.
     */
    private static String startedNext(MVapMainActivity screen) {
        android.content.Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void connectPopupTakesSeenSerialsFlashesUnknownOnesAndListsKnownDevices() throws Exception {
        // Both serials are stored as known Craftys, but only CY000001 turns out to be seen by the
        // scan, which the tag and colour checks below tell apart.
        SharedPreferences prefs = host("CY999999");
        prefs.edit().putStringSet("knownCraftys", new HashSet<>(Arrays.asList("CY000001", "CY999999"))).commit();
        MVapMainActivity screen = open(R.id.ivCraftyBild);
        // The stored serial is not around: as the code handles it, no alert, the popup stays.
        AppLauncher.settle(3000);
        Dialog popup = shown(string(R.string.popup_connect_to_known_device, string(R.string.device_name_crafty)));
        assertFalse(MVapMainActivity.isConnectedWithDevice());
        Button seen = knownDevice(popup, "CY000001"), gone = knownDevice(popup, "CY999999");
        // A seen device is marked by the tag "device.available" and orange text, while one not
        // seen keeps a null tag.
        assertEquals("device.available", seen.getTag());
        assertEquals(screen.getColor(R.color.Orange), seen.getCurrentTextColor());
        assertNull(gone.getTag());

        // A long press plus OK in the delete confirmation removes both the popup row and the
        // serial from the stored knownCraftys set.
        gone.performLongClick();
        shown(string(R.string.delete_confirm)).findViewById(R.id.popupDialogOkButton).performClick();
        assertNull(knownDevice(popup, "CY999999"));
        assertFalse(prefs.getStringSet("knownCraftys", null).contains("CY999999"));

        EditText serial = popup.findViewById(R.id.snEditText);
        // Input is uppercased as typed; an unknown but well-formed serial turns red, goes back to
        // black after about 3.5 seconds, and leaves the popup open.
        serial.setText("cy12345a");
        assertEquals("CY12345A", serial.getText().toString());
        assertEquals(screen.getColor(android.R.color.holo_red_dark), serial.getCurrentTextColor());
        AppLauncher.settle(3500);
        assertEquals(Color.BLACK, serial.getCurrentTextColor());
        assertTrue(popup.isShowing());

        // Typing a serial that was seen closes the popup at once and opens a non-cancelable
        // connecting dialog; after connecting, the serial becomes serialNumber and stays in
        // knownCraftys.
        serial.setText("CY000001");
        assertFalse(popup.isShowing());
        Dialog locked = shown("Connecting…");
        assertFalse(shadowOf(locked).isCancelable());
        AppLauncher.settle(3000);
        assertFalse(locked.isShowing());
        assertTrue(MVapMainActivity.isConnectedWithDevice());
        assertEquals("CY000001", prefs.getString("serialNumber", null));
        assertTrue(prefs.getStringSet("knownCraftys", null).contains("CY000001"));
    }

    @Test
    public void cancelReturnsToTheStartScreen() throws Exception {
        // With not_available as the stored value, the connect button brings the new-device popup
        // rather than the known-device one.
        host(string(R.string.not_available));
        MVapMainActivity screen = open(R.id.btnConCrafty);
        shown(string(R.string.popup_connect_to_new_device, string(R.string.device_name_crafty)))
                .findViewById(R.id.popupButtonCancel).performClick();
        // A short settle lets the finish and the start of StartActivity that Cancel triggers take
        // effect.
        AppLauncher.settle(200);
        assertTrue(screen.isFinishing());
        assertEquals(StartActivity.class.getName(), startedNext(screen));
    }

    @Test
    public void aSilentDeviceEndsTheLockedDialogWithTheTimeoutAlertAfter90Seconds() throws Exception {
        host("CY000001");
        // The interceptor answers no GATT connection, so the screen can only end its wait through
        // the timeout.
        ShadowBluetoothDevice device = Shadow.extract(crafty.device);
        device.setGattConnectionInterceptor(gatt -> { });
        open(R.id.ivCraftyBild);
        Dialog locked = shown("Connecting…");
        // Idling 85 s and then 5 s brackets the 90-second limit: the locked dialog is still up at
        // 85 s and replaced by the timeout alert at 90 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(85));
        assertTrue(locked.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(locked.isShowing());
        assertNotNull(shown(string(R.string.alert_connection_timeout_text, string(R.string.device_name_crafty))));
    }

    @Test
    public void backAndHeaderBackReturnToStartOnceAndADoubleBackLeaves() throws Exception {
        MVapMainActivity screen = connected();
        // The header back button finishes the screen and starts StartActivity; after 500 ms
        // nothing further has started and the link is down.
        screen.findViewById(R.id.btnBackV).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(StartActivity.class.getName(), startedNext(screen));
        AppLauncher.settle(500);
        assertNull(startedNext(screen));
        assertFalse(MVapMainActivity.isConnectedWithDevice());
        // The screen closes without a crash (its fragments detach).
        CraftyScreen.leave();

        screen = connected();
        // The system back key on its own behaves like the header button.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(StartActivity.class.getName(), startedNext(screen));
        CraftyScreen.leave();

        screen = connected();
        // Clearing the started intents between the two presses makes the final null check cover
        // only the second press, which finishes the screen without another start.
        screen.onBackPressed();
        shadowOf(screen).clearNextStartedActivities();
        screen.onBackPressed();
        AppLauncher.settle(500);
        assertTrue(screen.isFinishing());
        assertNull(startedNext(screen));
        assertFalse(MVapMainActivity.isConnectedWithDevice());
    }

    @Test
    public void tenMinutesInTheBackgroundDisconnect() throws Exception {
        MVapMainActivity screen = connected();
        // Only onPause is called; the link survives nine minutes of looper time and is gone once
        // the tenth minute has passed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(MVapMainActivity.isConnectedWithDevice());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AppLauncher.settle(500);
        assertFalse(MVapMainActivity.isConnectedWithDevice());
    }

    @Test
    public void aLostLinkShowsItsAlertAndBluetoothOffItsDialog() throws Exception {
        MVapMainActivity screen = connected();
        // An unexpected link loss shows the no-Bluetooth alert, finishes the screen and clears the
        // connection flag.
        crafty.dropLink();
        AppLauncher.settle(200);
        assertNotNull(shown(string(R.string.alert_no_bt_text)));
        assertTrue(screen.isFinishing());
        assertFalse(MVapMainActivity.isConnectedWithDevice());
        CraftyScreen.leave();

        host(string(R.string.not_available));
        screen = open(R.id.btnConCrafty);
        // Switching Bluetooth off while the new-device popup is up brings the deactivated dialog,
        // whose No button finishes the screen and returns to StartActivity.
        StandInDevice.setBluetoothEnabled(false);
        AppLauncher.settle(200);
        shown(string(R.string.dialog_bluetooth_deactivated)).findViewById(R.id.popupDialogNoButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(StartActivity.class.getName(), startedNext(screen));
        // Switches Bluetooth back on for the tests that follow.
        StandInDevice.setBluetoothEnabled(true);
    }
}
