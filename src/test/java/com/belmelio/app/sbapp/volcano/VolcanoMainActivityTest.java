/*
 * Gives other tests a shared fixture for the Volcano screen, and checks that screen's connection,
 * alarm, leaving and dialog behaviour. host() sets up the phone with two devices and writes
 * preferences that the screen reads when it opens, so it must run before any screen is opened.
 * openConnected() uses the stored serial to link without a popup. idle() and press() move the
 * paused main looper's clock. close() destroys the screen held in the static
 * VolcanoMainActivity.main after every test. The tests drive a StandInVolcano from the outside,
 * for example by switching its heater, dropping its link or changing its firmware, and then read
 * the screen's views, dialogs, toasts and system service shadows.
 */
package com.belmelio.app.sbapp.volcano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.CleaningReminderDialog;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.StartActivity;
import com.belmelio.app.sbapp.standin.StandInDevice;
import com.belmelio.app.sbapp.standin.StandInVolcano;
import com.belmelio.app.sbapp.utility.MVapUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VolcanoMainActivityTest {

    /** The phone with the stand-in Volcanos VH000001 (the last one used) and VH000002. */
    public static List<StandInDevice> host() throws Exception {
        // The list follows the order of the serials, so get(0) is VH000001 and get(1) is VH000002.
        List<StandInDevice> volcanos = AppLauncher.setUpHost("VH000001,VH000002");
        // commit() writes synchronously, so a screen opened right after already sees the cleared
        // first-time flag and the stored last serial.
        prefs().edit().putBoolean("analytics.tracking.first_time", false).putString("volcano.serialNumber", "VH000001").commit();
        return volcanos;
    }

    public static SharedPreferences prefs() {
        return MVapUtility.getPrefs(RuntimeEnvironment.getApplication());
    }

    /** The settings tab keeps the phone vibration in a file of its own. */
    public static SharedPreferences phoneVibration() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("vibrationPhone", 0);
    }

    /** The screen opened from the Volcano picture, which keeps the last device: it connects on its own. */
    public static VolcanoMainActivity openConnected() throws Exception {
        VolcanoMainActivity a = AppLauncher.openFromStart(R.id.ivVolcanoBild);
        // Fails the calling test at once if the link did not come up during opening.
        assertTrue(VolcanoMainActivity.isConnectedWithDevice());
        return a;
    }

    /** A finger on the view for that long. */
    public static void press(View v, long millis) throws InterruptedException {
        // Both events sit at (0, 0) with times of 0. Only the settle between DOWN and UP sets how
        // long the press lasts, which is what a hold on a button such as increase needs.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppLauncher.settle(millis);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    public static void idle(Duration duration) {
        // Advances the paused main looper's clock by the given time and runs every task that falls
        // due within it. Worker threads do not move with it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The Volcano screen has finished and opened the start screen, once. */
    public static void assertLeftForStart(VolcanoMainActivity a) throws InterruptedException {
        assertTrue(a.isFinishing());
        // The intent must name StartActivity; getNextStartedActivity also removes it from the
        // shadow's queue.
        assertEquals(StartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        AppLauncher.settle(500);
        // With the first start taken from the queue, a null here proves that no second start
        // arrived within 500 ms.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Ends the screen as the system does after it finished, so it does not outlive the test. */
    public static void close() {
        // main is null when no screen is open, which makes close() a no-op after a test that never
        // opened one.
        if (VolcanoMainActivity.main != null) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(VolcanoMainActivity.main);
            // Runs whatever onDestroy posted to the main looper, so it does not run during the
            // next test.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        close();
    }

    @Test
    public void cancelLeavesAnUnknownSerialFlashesAndASilentDeviceTimesOut() throws Exception {
        ((StandInVolcano) host().get(1)).silent = true;
        // This button always opens the serial popup, unlike the picture entry, which reconnects on
        // its own.
        VolcanoMainActivity a = AppLauncher.openFromStart(R.id.btnConVolcano);
        ShadowDialog.getLatestDialog().findViewById(R.id.popupButtonCancel).performClick();
        assertLeftForStart(a);
        // The first screen is destroyed so the second opening starts from a fresh screen.
        close();

        a = AppLauncher.openFromStart(R.id.btnConVolcano);
        Dialog popup = ShadowDialog.getLatestDialog();
        EditText serial = popup.findViewById(R.id.snEditText);
        // An unknown serial turns the text red for a while, 3 s at most, and the popup stays open.
        serial.setText("VH000009");
        assertEquals(a.getResources().getColor(android.R.color.holo_red_dark), serial.getCurrentTextColor());
        AppLauncher.settle(3000);
        assertEquals(Color.BLACK, serial.getCurrentTextColor());
        assertTrue(popup.isShowing());

        // A known serial starts connecting as soon as it is typed, with no button press; the
        // loading dialog becomes the latest dialog.
        serial.setText("VH000002");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing() && loading != popup);
        // The timeout falls between 89 s and 91 s of simulated time; then the timeout alert shows
        // and the screen leaves.
        idle(Duration.ofSeconds(89));
        assertTrue(loading.isShowing());
        idle(Duration.ofSeconds(2));
        assertFalse(loading.isShowing());
        assertEquals(a.getString(R.string.alert_connection_timeout_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertLeftForStart(a);
    }

    @Test
    public void knownDevicesConnectByTapAndUnreachableOnesAreRemoved() throws Exception {
        host();
        // VH000077 is not one of the host's devices, so its row is the unreachable one.
        prefs().edit().putStringSet("knownVolcanos", new HashSet<>(Arrays.asList("VH000001", "VH000077"))).commit();
        VolcanoMainActivity a = AppLauncher.openFromStart(R.id.btnConVolcano);
        ViewGroup known = ShadowDialog.getLatestDialog().findViewById(R.id.popupKnownDevicesLayout);
        View reachable = null, unreachable = null;
        // Rows are matched by their text. Any row other than VH000001 counts as unreachable, so
        // the test expects exactly these two rows.
        for (int i = 0; i < known.getChildCount(); i++) {
            TextView button = known.getChildAt(i).findViewById(R.id.popupConnectDevice);
            if (button.getText().toString().equals("VH000001")) reachable = button; else unreachable = button;
        }
        // A long press asks for confirmation; OK removes both the row and the serial from the
        // stored set.
        unreachable.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popupDialogOkButton).performClick();
        assertEquals(1, known.getChildCount());
        assertEquals(new HashSet<>(Arrays.asList("VH000001")), prefs().getStringSet("knownVolcanos", null));

        reachable.performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The loading dialog closes within a second once the link is up, and the screen shows the
        // device's two temperatures.
        AppLauncher.settle(1000);
        assertFalse(loading.isShowing());
        assertEquals("20°C", ((TextView) a.findViewById(R.id.temperatureOneText)).getText().toString());
        assertEquals("180°C", ((TextView) a.findViewById(R.id.temperatureTwoText)).getText().toString());
        // Connecting by tap also records the device as the last one used.
        assertEquals("VH000001", prefs().getString("volcano.serialNumber", null));
    }

    @Test
    public void signalPlaysTheToneAndVibratesOrNotifiesInTheBackground() throws Exception {
        StandInVolcano volcano = (StandInVolcano) host().get(0);
        prefs().edit().putString("volcano.alarmTone", "Note.mp3").commit();
        phoneVibration().edit().putBoolean("vibrationPhone", true).commit();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 60 s length, so the tone can prepare and start. The
        // listener collects the shadow of each player created, so the test can count them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        VolcanoMainActivity a = openConnected();
        ShadowVibrator vibrator = shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE));

        volcano.setHeater(true);
        // Forty seconds of heating reach the target: the tone plays once in a started player, and
        // the phone vibrates for 250 ms.
        idle(Duration.ofSeconds(40));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(250, vibrator.getMilliseconds());

        prefs().edit().putString("volcano.alarmTone", "None").commit();
        ShadowVibrator.reset();
        // Holding increase raises the target, so the device signals again. With the tone set to
        // None no new player is created, but the vibration of 250 ms still happens.
        press(a.findViewById(R.id.increaseButton), 100);
        idle(Duration.ofSeconds(5));
        assertEquals(1, players.size());
        assertEquals(250, vibrator.getMilliseconds());

        // Once paused, the screen is in the background, and the next signal is posted as a
        // notification on the app's channel.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        press(a.findViewById(R.id.increaseButton), 100);
        idle(Duration.ofSeconds(5));
        NotificationManager notifications = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("S&B App", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void backHeaderBackLostLinkAndTenMinutesInTheBackgroundLeaveForTheStartScreen() throws Exception {
        StandInVolcano volcano = (StandInVolcano) host().get(0);
        VolcanoMainActivity a = openConnected();
        // Each of the four ways out below ends with one start of the start screen and a dropped
        // link.
        a.onBackPressed();
        AppLauncher.settle(500);
        assertLeftForStart(a);
        assertFalse(VolcanoMainActivity.isConnectedWithDevice());
        close();

        a = openConnected();
        a.findViewById(R.id.btnBackV).performClick();
        AppLauncher.settle(500);
        assertLeftForStart(a);
        assertFalse(VolcanoMainActivity.isConnectedWithDevice());
        close();

        a = openConnected();
        volcano.dropLink();
        AppLauncher.settle(500);
        assertLeftForStart(a);
        assertFalse(VolcanoMainActivity.isConnectedWithDevice());
        close();

        a = openConnected();
        // Eleven minutes in the foreground keep the link. The background limit only counts after
        // pause and lies between 9 and 10 minutes.
        idle(Duration.ofMinutes(11));
        assertTrue(VolcanoMainActivity.isConnectedWithDevice());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        idle(Duration.ofMinutes(9));
        assertTrue(VolcanoMainActivity.isConnectedWithDevice());
        idle(Duration.ofMinutes(1));
        assertLeftForStart(a);
        assertFalse(VolcanoMainActivity.isConnectedWithDevice());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() throws Exception {
        host();
        AppLauncher.openFromStart(R.id.btnConVolcano);
        // Bluetooth goes off after the popup is already open; the screen notices within 500 ms.
        StandInDevice.setBluetoothEnabled(false);
        AppLauncher.settle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_bluetooth_deactivated),
                ((TextView) dialog.findViewById(R.id.popupDialogText)).getText().toString());
        // OK switches the adapter back on.
        dialog.findViewById(R.id.popupDialogOkButton).performClick();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled());
    }

    @Test
    public void anOlderFirmwareOpensTheCriticalUpdateAlert() throws Exception {
        ((StandInVolcano) host().get(0)).setFirmware("V01.02.09.00");
        VolcanoMainActivity a = openConnected();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(a.getString(R.string.fw_popup_critical_title), shadowOf(alert).getTitle().toString());
        // The neutral button shows the fragment tagged "4" and disables the header logo.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppLauncher.settle(500);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("4").isVisible());
        assertFalse(a.findViewById(R.id.headerLogo).isEnabled());
    }

    @Test
    public void aShortFirmwareVersionOpensNoAlert() throws Exception {
        ((StandInVolcano) host().get(0)).setFirmware("V01.03");
        VolcanoMainActivity a = openConnected();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert == null || !alert.isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void theCleaningReminderShowsAtATenthOperatingHour() throws Exception {
        host();
        VolcanoMainActivity a = openConnected();
        a.findViewById(R.id.navvolcanoiconpassive).performClick();
        AppLauncher.settle(500);
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertTrue(reminder instanceof CleaningReminderDialog && reminder.isShowing());
        // The hour at which the reminder showed is stored under the serial followed by
        // lastHintOpHours.
        assertEquals(120, prefs().getInt("VH000001lastHintOpHours", 0));
    }

    @Test
    public void theWatchIsToldWhetherTheStandbyCountdownRuns() throws Exception {
        StandInVolcano volcano = (StandInVolcano) host().get(0);
        VolcanoMainActivity a = openConnected();
        assertFalse(a.isWearCountdownRunning());
        volcano.setHeater(true);
        // Two seconds after each heater change, the screen reports the new state of the countdown.
        AppLauncher.settle(2000);
        assertTrue(a.isWearCountdownRunning());
        volcano.setHeater(false);
        AppLauncher.settle(2000);
        assertFalse(a.isWearCountdownRunning());
    }

    @Test
    public void aShortBoosterValueIsDropped() throws Exception {
        StandInVolcano volcano = (StandInVolcano) host().get(0);
        VolcanoMainActivity a = openConnected();
        // The booster value is cut to a single byte. The request still goes out, and the short
        // reply must not break the link.
        volcano.setBoosterBytes((byte) 100);
        assertTrue(BLEConnectorVolcano.getInstance(a.getApplicationContext()).requestBoosterTemperature());
        AppLauncher.settle(500);
        assertTrue(VolcanoMainActivity.isConnectedWithDevice());
    }

    @Test
    public void aSpeechSynthesizerErrorIsToldOnTheMainThread() throws Exception {
        host();
        VolcanoMainActivity a = openConnected();
        a.promptSpeechInput(1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never initialises on its own, so the test reports success itself.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The synthesizer reports progress on a thread of its own.
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread synthesizer = new Thread(() -> shadowOf(tts).getUtteranceProgressListener().onError("sub.1"));
        // An exception on another thread would not fail the test, so the handler captures it for
        // the assert below.
        synthesizer.setUncaughtExceptionHandler((t, e) -> thrown.set(e));
        synthesizer.start();
        // join makes sure the callback has finished before anything is checked.
        synthesizer.join();
        assertNull(thrown.get());
        // The toast appears only after the main looper runs, which shows that the error was posted
        // to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sorry, some error occured in speech synthesizer.", ShadowToast.getTextOfLatestToast());
    }
}
