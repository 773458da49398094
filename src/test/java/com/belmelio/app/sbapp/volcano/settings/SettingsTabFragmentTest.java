package com.belmelio.app.sbapp.volcano.settings;

import static com.belmelio.app.sbapp.volcano.BLECharacteristics.AutoOffTimeSettingUUID;
import static com.belmelio.app.sbapp.volcano.BLECharacteristics.LEDBrightnessUUID;
import static com.belmelio.app.sbapp.volcano.BLECharacteristics.ProjectStatusRegister2UUID;
import static com.belmelio.app.sbapp.volcano.BLECharacteristics.ProjectStatusRegister3UUID;
import static com.belmelio.app.sbapp.volcano.BLECharacteristics.TargetTemperatureUUID;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.host;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.idle;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.openConnected;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.phoneVibration;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.press;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabFragmentTest {

    @After
    public void tearDown() {
        VolcanoMainActivityTest.close();
    }

    /**
     * Opens a connected activity and clicks the settings icon; the 500 ms settle lets the tab's
     * views be built before callers look them up by ID.
     */
    private static VolcanoMainActivity openSettings() throws Exception {
        VolcanoMainActivity a = openConnected();
        a.findViewById(R.id.navsetticonpassive).performClick();
        AppLauncher.settle(500);
        return a;
    }

    @Test
    public void deviceTogglesBrightnessAndAutoOffAreWritten() throws Exception {
        StandInVolcano volcano = (StandInVolcano) host().get(0);
        VolcanoMainActivity a = openSettings();
        ToggleButton vibration = a.findViewById(R.id.toggleVibrationVap);
        ToggleButton displayCool = a.findViewById(R.id.toggleDisplayWhileCooling);
        // Both device toggles start checked.
        assertTrue(vibration.isChecked() && displayCool.isChecked());
        vibration.performClick();
        displayCool.performClick();
        AppLauncher.settle(500);
        // Unchecking a toggle sets its bit rather than clearing it: bit 0x0400 of register 3 for
        // vibration, and bit 0x1000 of register 2 for the display while cooling.
        assertEquals(0x0400, volcano.value(ProjectStatusRegister3UUID) & 0x0400);
        assertEquals(0x1000, volcano.value(ProjectStatusRegister2UUID) & 0x1000);
        assertFalse(vibration.isChecked() || displayCool.isChecked());

        SeekBar brightness = a.findViewById(R.id.seekBarBrightness);
        assertEquals(70, brightness.getProgress());
        // Drives the bar through its own listener as a finger drag would: start, move to 40, then
        // stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(brightness).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(brightness);
        brightness.setProgress(40);
        drag.onStopTrackingTouch(brightness);
        // The write lags the release: at 900 ms the device still holds 70, and 200 ms later it
        // holds 40, so a shorter settle would fail the second check.
        AppLauncher.settle(900);
        assertEquals(70, volcano.value(LEDBrightnessUUID));
        AppLauncher.settle(200);
        assertEquals(40, volcano.value(LEDBrightnessUUID));

        // Auto-off is set through its dialog, and 1 hour 15 minutes is written as seconds: 3600 +
        // 900 = 4500.
        a.findViewById(R.id.buttonAutoOffTime).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AutoOffTimeDialog);
        ((NumberPicker) dialog.findViewById(R.id.autoOffHours)).setValue(1);
        ((NumberPicker) dialog.findViewById(R.id.autoOffMinutes)).setValue(15);
        dialog.findViewById(R.id.popupDialogOkButton).performClick();
        AppLauncher.settle(500);
        assertEquals(4500, volcano.value(AutoOffTimeSettingUUID));
    }

    @Test
    public void phoneVibrationDrivesTheCountdownAndTheAlarmAcrossTabRebuilds() throws Exception {
        StandInVolcano volcano = (StandInVolcano) host().get(0);
        VolcanoMainActivity a = openSettings();
        // The shadowed vibrator records the length of the latest vibration; ShadowVibrator.reset
        // clears it between checks.
        ShadowVibrator vibrator = shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE));
        ToggleButton phone = a.findViewById(R.id.toggleVibrationPhone);
        assertFalse(phone.isChecked());
        // Phone vibration and a 5 minute auto-off are set here, and then the tab is left, so the
        // later vibrations must come from state that outlives the settings view.
        phone.performClick();
        a.findViewById(R.id.buttonAutoOffTime).performClick();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.autoOffMinutes)).setValue(5);
        ShadowDialog.getLatestDialog().findViewById(R.id.popupDialogOkButton).performClick();
        // Leaving the tab builds a new settings view.
        a.findViewById(R.id.navtempiconactive).performClick();
        AppLauncher.settle(500);

        // With the heater on, one 250 ms vibration has run by 40 s. Nothing more runs up to 285 s
        // (40 + 245), and a 100 ms vibration runs between 285 s and 295 s, inside the last 15 s of
        // the 300 s auto-off.
        volcano.setHeater(true);
        idle(Duration.ofSeconds(40));
        assertEquals(250, vibrator.getMilliseconds());
        ShadowVibrator.reset();
        idle(Duration.ofSeconds(300 - 40 - 15));
        assertEquals(0, vibrator.getMilliseconds());
        idle(Duration.ofSeconds(10));
        assertEquals(100, vibrator.getMilliseconds());
    }

    @Test
    public void alarmToneChooserPreviewsAndStoresBuiltInAndCustomTones() throws Exception {
        // The player shadows are hooked before the activity opens, so every media player created
        // is captured in order, each reporting a 60 s length.
        host();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        VolcanoMainActivity a = openSettings();
        a.findViewById(R.id.rootViewAlarmtone).performClick();
        AppLauncher.settle(500);
        TableLayout tones = a.findViewById(R.id.tableView);
        // The tone screen is the settings tab's own.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("2").getChildFragmentManager()
                .findFragmentById(R.id.settingsFragmentPlaceholder) instanceof AlarmtoneFragment);
        // Row 2 is the built-in Note.mp3: tapping it stores that name and starts the first preview
        // player.
        tones.getChildAt(2).performClick();
        assertEquals("Note.mp3", prefs().getString("volcano.alarmTone", null));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        tones.getChildAt(0).findViewById(R.id.alarmtone_entry_custom_imagev).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Music/tone.mp3")));
        assertEquals("/sdcard/Music/tone.mp3", prefs().getString("volcano.alarmTone", null));
        assertEquals("/sdcard/Music/tone.mp3", prefs().getString("volcano.alarmToneCustom", null));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // By 11 s the preview has ended although the reported length is 60 s, so the preview stops
        // on its own before the file does.
        idle(Duration.ofSeconds(11));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

        // A file whose path cannot be found is not stored, and its preview ends at once.
        tones.getChildAt(0).findViewById(R.id.alarmtone_entry_custom_imagev).performClick();
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The third captured player is the one made for the rejected content URI.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/audio/media/5")));
        assertEquals("/sdcard/Music/tone.mp3", prefs().getString("volcano.alarmTone", null));
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
    }

    @Test
    public void resetRestoresTheDefaultsRereadsAndReportsIt() throws Exception {
        StandInVolcano volcano = (StandInVolcano) host().get(0);
        // The tone and phone vibration are stored away from their defaults before the activity
        // opens, so the reset has something to undo.
        prefs().edit().putString("volcano.alarmTone", "Note.mp3").commit();
        phoneVibration().edit().putBoolean("vibrationPhone", true).commit();
        VolcanoMainActivity a = openConnected();
        // A 100 ms press on increase raises the target by one degree, from 1800 to 1810 in tenths;
        // the 1500 ms settle lets the write reach the device.
        press(a.findViewById(R.id.increaseButton), 100);
        AppLauncher.settle(1500);
        assertEquals(1810, volcano.value(TargetTemperatureUUID));
        a.findViewById(R.id.navsetticonpassive).performClick();
        AppLauncher.settle(500);

        // Reset asks for a confirm first. Afterwards the shown dialogs are searched for the one
        // still showing with a text view, which carries the reset notice.
        a.findViewById(R.id.buttonReset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popupDialogOkButton).performClick();
        AppLauncher.settle(1000);
        Dialog done = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.popupDialogText) != null)
                .findFirst().get();
        assertEquals(a.getString(R.string.setting_reset_text), ((TextView) done.findViewById(R.id.popupDialogText)).getText().toString());
        // Reset brings the device target back to 1800 and the temperature text to 180°C, and moves
        // the brightness bar to the device's value. It also sets the tone to None and phone
        // vibration to off, both in storage and on screen.
        assertEquals(1800, volcano.value(TargetTemperatureUUID));
        assertEquals("180°C", ((TextView) a.findViewById(R.id.temperatureTwoText)).getText().toString());
        assertEquals(volcano.value(LEDBrightnessUUID), ((SeekBar) a.findViewById(R.id.seekBarBrightness)).getProgress());
        assertEquals("None", prefs().getString("volcano.alarmTone", null));
        assertEquals(a.getString(R.string.alarmtone_none), ((TextView) a.findViewById(R.id.alarmToneName)).getText().toString());
        assertFalse(phoneVibration().getBoolean("vibrationPhone", true));
        assertFalse(((ToggleButton) a.findViewById(R.id.toggleVibrationPhone)).isChecked());
    }
}
