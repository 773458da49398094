/*
 * Robolectric tests for the settings tab of a connected Crafty, built on the CraftyScreen helpers:
 * connected() opens the screen, tab() switches tabs, shown() finds a dialog by its text and crafty
 * holds the device values. settings() first records every media source the preview players are
 * given, then connects and opens the tab. Each test then changes sliders, switches and alarm
 * tones, and checks three places: the values written to the device, the boolean preference files,
 * and the page after it is rebuilt by going to the alarm-tone list and back. leave() closes the
 * screen after every test.
 */
package com.belmelio.app.sbapp.settings;

import static com.belmelio.app.sbapp.CraftyScreen.connected;
import static com.belmelio.app.sbapp.CraftyScreen.crafty;
import static com.belmelio.app.sbapp.CraftyScreen.shown;
import static com.belmelio.app.sbapp.CraftyScreen.string;
import static com.belmelio.app.sbapp.CraftyScreen.tab;
import static com.belmelio.app.sbapp.ble.BLECharacteristics.AutoOffTimeUUID;
import static com.belmelio.app.sbapp.ble.BLECharacteristics.LEDBrightnessUUID;
import static com.belmelio.app.sbapp.ble.BLECharacteristics.ProjectStatusRegister2UUID;
import static com.belmelio.app.sbapp.ble.BLECharacteristics.SecurityCodeUUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.CraftyScreen;
import com.belmelio.app.sbapp.MVapMainActivity;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.MVapUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The settings tab with the stand-in Crafty (job 3 of the Crafty screen's issue). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabFragmentTest {

    /**
     * Every media source passed to a player is added here, so the number of previews played can be
     * counted.
     */
    private final List<Object> played = new ArrayList<>();

    @After
    public void leave() throws Exception {
        CraftyScreen.leave();
    }

    /** A view of the settings tab on screen (the placeholder's page). */
    private static <T extends View> T view(int id) {
        // Looks views up only inside the settings placeholder's view, which is the page the tab
        // shows.
        return SettingsPlaceholderFragment.getInstance().getView().findViewById(id);
    }

    /**
     * Brackets setProgress with the start and stop tracking callbacks, as a finger drag would;
     * setProgress alone would reach only onProgressChanged.
     */
    private static void slide(int id, int progress) {
        SeekBar bar = view(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Each switch is stored as a boolean, under its own name, in a preferences file of the same
     * name. Mode 0 is MODE_PRIVATE, and a missing value reads as false.
     */
    private static boolean prefFile(String name) {
        return CraftyScreen.screen.getSharedPreferences(name, 0).getBoolean(name, false);
    }

    /**
     * The media info provider is installed before the screen connects, so every player created
     * afterwards is recorded. Each source gets a 1000 ms duration and no preparation delay.
     */
    private MVapMainActivity settings() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        MVapMainActivity screen = connected();
        tab(R.id.nav_set);
        return screen;
    }

    @Test
    public void brightnessAutoOffAndTheSwitchesGoToTheDevice() throws Exception {
        MVapMainActivity screen = settings();
        slide(R.id.seekBarBrightness, 40);
        // The brightness reaches the device only after a delay, so the test waits 1100 ms before
        // reading it.
        AppLauncher.settle(1100);
        assertEquals(40, crafty.value(LEDBrightnessUUID));

        slide(R.id.seekBarAutoPowerOff, 50);
        assertEquals("180 s", ((TextView) view(R.id.setting_auto_off_value)).getText().toString());
        AppLauncher.settle(1100);
        // Besides the auto-off time, the test expects the device's security-code value to be
        // 0x032F.
        assertEquals(0x032F, crafty.value(SecurityCodeUUID));
        assertEquals(180, crafty.value(AutoOffTimeUUID));

        view(R.id.toggleVibrationCrafty).performClick();
        AppLauncher.settle(300);
        view(R.id.toggleIndicatorLamp).performClick();
        AppLauncher.settle(300);
        // After the vibration and lamp toggles, the register reads 0x3.
        assertEquals(0x3, crafty.value(ProjectStatusRegister2UUID));
        view(R.id.toggleBluetoothPermanent).performClick();
        AppLauncher.settle(300);
        // Turning on permanent Bluetooth adds 0x1000 to the register value (0x3 becomes 0x1003).
        assertEquals(0x1003, crafty.value(ProjectStatusRegister2UUID));
        // The Crafty vibration switch was turned off, while permanent Bluetooth is now stored as
        // on.
        assertFalse(prefFile("VibrationCrafty"));
        assertTrue(prefFile("bluetoothPermanent"));

        // The phone vibration switch writes nothing to the device. It only sets the local
        // preference that useVibration reads.
        view(R.id.toggleVibrationPhone).performClick();
        assertTrue(prefFile("vibrationPhone"));
        assertTrue(SettingsTabFragment.useVibration());

        // The page is built again on the way back from the alarm tones, Bluetooth switch as stored.
        view(R.id.rootViewAlarmtone).performClick();
        AppLauncher.settle(300);
        screen.findViewById(R.id.btnBackV).performClick();
        // Runs the pending back transaction now, so the rebuilt page exists before its toggle is
        // read.
        screen.getSupportFragmentManager().executePendingTransactions();
        assertTrue(((ToggleButton) view(R.id.toggleBluetoothPermanent)).isChecked());
        AppLauncher.settle(300);
    }

    @Test
    public void alarmTonesPreviewAndTheCustomToneComesFromThePicker() throws Exception {
        MVapMainActivity screen = settings();
        view(R.id.rootViewAlarmtone).performClick();
        AppLauncher.settle(300);
        TableLayout tones = view(R.id.tableView);
        View note = null;
        // Finds the row whose label matches the note tone's string, rather than relying on a fixed
        // row position.
        for (int i = 0; i < tones.getChildCount(); i++) {
            TextView label = tones.getChildAt(i).findViewById(R.id.alarmtone_entry_textv);
            if (label.getText().toString().equals(string(R.string.alarmtone_note))) note = tones.getChildAt(i);
        }
        note.performClick();
        SharedPreferences prefs = MVapUtility.getPrefs(screen);
        // Picking a built-in tone stores its file name and plays one preview.
        assertEquals("Note.mp3", prefs.getString("alarmTone", null));
        assertEquals(1, played.size());

        // Row 0 is the custom tone, and clicking it starts a content picker for a result.
        tones.getChildAt(0).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The started intent wraps the ACTION_GET_CONTENT intent in its EXTRA_INTENT, so the
        // wrapped intent's action is checked.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/Music/tone.mp3")));
        // The path of the returned file URI is stored, and the row shows only its last segment.
        // The pick also plays a second preview.
        assertEquals("/sdcard/Music/tone.mp3", prefs.getString("alarmTone", null));
        assertEquals("tone.mp3", ((TextView) tones.getChildAt(0).findViewById(R.id.alarmtone_entry_custom_textv)).getText().toString());
        assertEquals(2, played.size());

        screen.findViewById(R.id.btnBackV).performClick();
        AppLauncher.settle(300);
        // Back on the settings page, the tone name shows the generic custom label instead of the
        // file name.
        assertEquals(string(R.string.alarmtone_custom), ((TextView) view(R.id.alarmToneName)).getText().toString());
    }

    @Test
    public void thePreviewPlayerOfAPickedFileIsReleased() throws Exception {
        MVapMainActivity screen = settings();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener records each player's shadow in creation order, so index 0 belongs
        // to the first pick.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        view(R.id.rootViewAlarmtone).performClick();
        AppLauncher.settle(300);
        TableLayout tones = view(R.id.tableView);
        for (String file : new String[]{"content://media/external/audio/media/5", "file:///sdcard/Music/tone.mp3"}) {
            tones.getChildAt(0).performClick();
            Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(file)));
        }
        // The first one's path cannot be read, so it is refused; the second plays for ten seconds.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // 10500 ms is just past the ten-second preview, after which the second player must have
        // reached END.
        AppLauncher.settle(10500);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        screen.findViewById(R.id.btnBackV).performClick();
        AppLauncher.settle(300);
    }

    @Test
    public void resetAsksThenWritesTheCodeAndResetsDeviceAndApp() throws Exception {
        MVapMainActivity screen = settings();
        // Puts a non-default value into every setting the reset should restore: alarm tone, phone
        // vibration, lamp and brightness.
        MVapUtility.getPrefs(screen).edit().putString("alarmTone", "Note.mp3").commit();
        view(R.id.toggleVibrationPhone).performClick();
        view(R.id.toggleIndicatorLamp).performClick();
        slide(R.id.seekBarBrightness, 10);
        AppLauncher.settle(1500);
        // After only the lamp toggle, the register reads 0x2.
        assertEquals(0x2, crafty.value(ProjectStatusRegister2UUID));

        view(R.id.buttonReset).performClick();
        // The reset runs only after the confirmation dialog's OK button is pressed.
        shown(string(R.string.settings_reset_confirmation_text)).findViewById(R.id.popupDialogOkButton).performClick();
        AppLauncher.settle(500);
        // After the reset the test expects 1000 as the security-code value, 0 in the register and
        // brightness back at 100. The page shows the lamp on and the slider at 100.
        assertEquals(1000, crafty.value(SecurityCodeUUID));
        assertEquals(0, crafty.value(ProjectStatusRegister2UUID));
        assertEquals(100, crafty.value(LEDBrightnessUUID));
        // The app side is reset too: the alarm tone becomes "None" and phone vibration is off.
        assertEquals("None", MVapUtility.getPrefs(screen).getString("alarmTone", null));
        assertFalse(prefFile("vibrationPhone"));
        assertTrue(((ToggleButton) view(R.id.toggleIndicatorLamp)).isChecked());
        assertEquals(100, ((SeekBar) view(R.id.seekBarBrightness)).getProgress());
        // The info dialog follows seven seconds later, on a timer of its own.
        for (int i = 0; i < 90 && shown("Settings have been successfully reset") == null; i++) {
            // Polls for up to 90 × 100 ms of real time, idling the main looper each pass so that
            // the dialog posted by that timer gets shown.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(shown("Settings have been successfully reset"));
    }

    @Test
    public void switchesChangedOnTheWatchAreKeptWhenThePageIsBuiltAgain() throws Exception {
        MVapMainActivity screen = settings();
        assertTrue(((ToggleButton) view(R.id.toggleVibrationCrafty)).isChecked());
        assertTrue(((ToggleButton) view(R.id.toggleIndicatorLamp)).isChecked());
        // A local ACTION_SEND broadcast carries the changed switches as the strings "false".
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(Intent.ACTION_SEND)
                .putExtra("vibrationChanged", "false").putExtra("lampChanged", "false"));
        AppLauncher.settle(500);

        // The page is rebuilt by going to the alarm tones and back. The switches must then show
        // the values from the broadcast, not the ones first read.
        view(R.id.rootViewAlarmtone).performClick();
        AppLauncher.settle(300);
        screen.findViewById(R.id.btnBackV).performClick();
        AppLauncher.settle(300);
        assertFalse(((ToggleButton) view(R.id.toggleVibrationCrafty)).isChecked());
        assertFalse(((ToggleButton) view(R.id.toggleIndicatorLamp)).isChecked());
    }
}
