/*
 * Tests what notifications from the crafty device object cause on the main screen: the alarm
 * signal once heating reaches temperature, alerts for device error codes, and the cleaning
 * reminder tied to operating hours. Each test seeds state through CraftyScreen with host for
 * preferences and open or connected for the screen. It then changes device values on crafty and
 * lets time pass with AppLauncher.settle. The @After hook leaves the screen so every test starts
 * disconnected.
 */
package com.belmelio.app.sbapp.ble;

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

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.CraftyScreen;
import com.belmelio.app.sbapp.MVapMainActivity;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.MVapUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** What the Crafty's notifications raise: the alarm, device errors, the cleaning reminder (job 5). */
@RunWith(RobolectricTestRunner.class)
public class BLEConnectorCraftyTest {

    @After
    public void leave() throws Exception {
        CraftyScreen.leave();
    }

    @Test
    public void theSignalPlaysTheToneVibratesAndNotifiesInTheBackground() throws Exception {
        List<Object> played = new ArrayList<>();
        // Records every source handed to a MediaPlayer and reports it as a 1000 ms clip, so the
        // size of played counts how often the tone was prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        host("CY000001").edit().putString("alarmTone", "Note.mp3").commit();
        // The vibration switch lives in its own preference file; with it on, the signal vibrates
        // for 250 ms.
        RuntimeEnvironment.getApplication().getSharedPreferences("vibrationPhone", 0).edit().putBoolean("vibrationPhone", true).commit();
        MVapMainActivity screen = open(R.id.ivCraftyBild);
        AppLauncher.settle(2000);
        // Pausing before heating puts the screen in the background, which is when the signal also
        // posts a notification on a channel that exists.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        crafty.setHeater(true);
        // 20 to 180 °C at 5 °C a second, then the signal.
        AppLauncher.settle(33000);
        // The 33 s settle covers the 32 s climb from 20 to 180 °C plus a second, and the tone
        // plays exactly once in that time.
        assertEquals(1, played.size());
        assertEquals(250, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        String channel = shadowOf(notifications).getAllNotifications().get(0).getChannelId();
        assertNotNull(notifications.getNotificationChannel(channel));
    }

    @Test
    public void deviceErrorsShowAlertsThatClose() throws Exception {
        connected();
        // Error code 0x04 brings the bad charging cable alert and 0x08 the device error alert,
        // each closed by a visible neutral OK button.
        crafty.error(0x04);
        AppLauncher.settle(200);
        AlertDialog cable = (AlertDialog) shown(string(R.string.alert_error_bad_charging_cable));
        Button ok = cable.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        AppLauncher.settle(100);
        assertFalse(cable.isShowing());

        crafty.error(0x08);
        AppLauncher.settle(200);
        AlertDialog device = (AlertDialog) shown(string(R.string.alert_error_device));
        device.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppLauncher.settle(100);
        assertFalse(device.isShowing());
    }

    @Test
    public void theCleaningReminderShowsOnceForEachNewOperatingHour() throws Exception {
        String text = string(R.string.dialog_cleaning_reminder_text, string(R.string.device_name_crafty));
        // The last reminder was stored at hour 11; OK raises it to 12, the device's hours, which
        // is why the later connect shows nothing.
        host("CY000001").edit().putInt("CY000001lastHintOpHours", 11).commit();
        open(R.id.ivCraftyBild);
        AppLauncher.settle(2000);
        Dialog reminder = shown(text);
        reminder.findViewById(R.id.cleaningDialogOkButton).performClick();
        assertFalse(reminder.isShowing());
        assertEquals(12, MVapUtility.getPrefs(reminder.getContext()).getInt("CY000001lastHintOpHours", 0));
        CraftyScreen.leave();

        open(R.id.ivCraftyBild);
        AppLauncher.settle(2000);
        // The check runs after connecting, so the missing reminder is not just a connection that
        // came late.
        assertTrue(MVapMainActivity.isConnectedWithDevice());
        assertNull(shown(text));
    }
}
