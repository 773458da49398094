/*
 * Tests the start screen: each test seeds the app preferences from MVapUtility.getPrefs and the
 * default shared preferences, then launches StartActivity. It then checks views, dialogs,
 * preference migration and which activity starts next. setUp clears the first-start analytics
 * flag, enables GPS and grants fine location so that launches begin plain. Single tests undo one
 * of these to reach the consent, location-off or permission paths. Device types are stored as
 * integers in the default preferences: 1 for Crafty, 2 for Volcano and 0 for none.
 */
package com.belmelio.app.sbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import org.robolectric.RuntimeEnvironment;

import com.belmelio.app.sbapp.ui.AnalyseFirstTimeDialog;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private Application app;
    /**
     * prefs holds serials and the known-device sets, while defaults holds current.type,
     * autostart.type and the firmware reconnect flag.
     */
    private SharedPreferences prefs;
    private SharedPreferences defaults;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = MVapUtility.getPrefs(app);
        defaults = PreferenceManager.getDefaultSharedPreferences(app);
        // Without this the consent dialog opens on every launch and would be the latest dialog in
        // tests that inspect other dialogs.
        prefs.edit().putBoolean("analytics.tracking.first_time", false).commit();
        setGps(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The start screen reads this GPS provider state to decide whether to show its location alert.
     */
    private void setGps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private StartActivity launch() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The autoConnect switch is restored from a background task; taps count after 1 s.
        try {
            // 200 ms of real time lets the background task finish; the 1100 ms of looper time then
            // passes the one-second guard so test taps are accepted.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return activity;
    }

    /**
     * Each call removes the returned intent, so a null on a second call means only one activity
     * was started.
     */
    private Intent nextActivity(StartActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void opensWithItsLayout() {
        StartActivity a = launch();
        for (int id : new int[]{R.id.btnConCrafty, R.id.btnConVolcano, R.id.ivCraftyBild, R.id.ivVolcanoBild,
                R.id.swCrafty, R.id.swVolcano, R.id.homeSlogan, R.id.headerLogo}) {
            assertTrue(a.findViewById(id).isShown());
        }
        assertFalse(a.isFinishing());
    }

    @Test
    public void legacySerialsAreSplitByPrefix() {
        // Legacy serials are sorted by prefix: CY into knownCraftys and VH into knownVolcanos,
        // XX000000 lands in neither, and the legacy key is removed.
        prefs.edit().putStringSet("knownSerialNumbers",
                new HashSet<>(Arrays.asList("CY123456", "VH654321", "XX000000"))).commit();
        launch();
        assertEquals(new HashSet<>(Arrays.asList("CY123456")), prefs.getStringSet("knownCraftys", null));
        assertEquals(new HashSet<>(Arrays.asList("VH654321")), prefs.getStringSet("knownVolcanos", null));
        assertFalse(prefs.contains("knownSerialNumbers"));
    }

    @Test
    public void firstStartConsentDialogAgreeStoresTracking() {
        prefs.edit().putBoolean("analytics.tracking.first_time", true).commit();
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AnalyseFirstTimeDialog && dialog.isShowing());
        // Opt-out is set first so that its cleared state afterwards can only come from the agree
        // tap.
        GoogleAnalytics.getInstance(app).setAppOptOut(true);
        dialog.findViewById(R.id.agree_analyse_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("analytics.tracking", false));
        assertFalse(GoogleAnalytics.getInstance(app).getAppOptOut());
        assertFalse(prefs.getBoolean("analytics.tracking.first_time", true));
    }

    @Test
    public void consentDialogCloseOnlyClearsFirstTime() {
        prefs.edit().putBoolean("analytics.tracking.first_time", true).commit();
        launch();
        // Closing instead of agreeing leaves tracking off but still clears the first-time flag.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_analyse_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("analytics.tracking", false));
        assertFalse(prefs.getBoolean("analytics.tracking.first_time", true));
    }

    @Test
    public void locationOffShowsAlertAndNothingStarts() {
        setGps(false);
        StartActivity a = launch();
        // With GPS off, an alert shows at launch and the connect button starts nothing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        a.findViewById(R.id.btnConCrafty).performClick();
        assertNull(nextActivity(a));
    }

    @Test
    public void locationOnAsksForThePermission() {
        // GPS is on but the permission is denied, so the alert's positive button must request
        // ACCESS_FINE_LOCATION.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity a = launch();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void buttonsResetSerialPicturesKeepItAndDoubleTapsAreIgnored() {
        prefs.edit().putString("serialNumber", "CY123456").putString("volcano.serialNumber", "VH654321").commit();
        StartActivity a = launch();
        // The picture keeps the stored Crafty serial, sets current.type to 1 and finishes the
        // screen.
        a.findViewById(R.id.ivCraftyBild).performClick();
        assertEquals(MVapMainActivity.class.getName(), nextActivity(a).getComponent().getClassName());
        assertEquals("CY123456", prefs.getString("serialNumber", null));
        assertEquals(1, defaults.getInt("current.type", 0));
        assertTrue(a.isFinishing());

        a = launch();
        // Of two quick taps only the first, Volcano, starts an activity. That button resets
        // volcano.serialNumber to not_available, keeps the Crafty serial and sets current.type to
        // 2.
        a.findViewById(R.id.btnConVolcano).performClick();
        a.findViewById(R.id.btnConCrafty).performClick();
        assertEquals(VolcanoMainActivity.class.getName(), nextActivity(a).getComponent().getClassName());
        assertNull(nextActivity(a));
        assertEquals(app.getString(R.string.not_available), prefs.getString("volcano.serialNumber", null));
        assertEquals("CY123456", prefs.getString("serialNumber", null));
        assertEquals(2, defaults.getInt("current.type", 0));
    }

    @Test
    public void autostartSwitchesExcludeEachOtherAndSurviveRestart() {
        StartActivity a = launch();
        ToggleButton crafty = a.findViewById(R.id.swCrafty);
        ToggleButton volcano = a.findViewById(R.id.swVolcano);
        // Checking one switch unchecks the other, and autostart.type follows: 1 for Crafty, 2 for
        // Volcano, 0 when unchecked. The -1 default proves a 0 was stored rather than missing.
        crafty.setChecked(true);
        assertEquals(1, defaults.getInt("autostart.type", 0));
        volcano.setChecked(true);
        assertFalse(crafty.isChecked());
        assertEquals(2, defaults.getInt("autostart.type", 0));
        volcano.setChecked(false);
        assertEquals(0, defaults.getInt("autostart.type", -1));

        // After a relaunch with Volcano stored, the screen restores the switches and starts
        // VolcanoMainActivity by itself.
        volcano.setChecked(true);
        a = launch();
        assertFalse(((ToggleButton) a.findViewById(R.id.swCrafty)).isChecked());
        assertEquals(2, defaults.getInt("autostart.type", 0));
        assertEquals(VolcanoMainActivity.class.getName(), nextActivity(a).getComponent().getClassName());
    }

    @Test
    public void firmwareReconnectOpensVolcanoAfterTwoSeconds() throws Exception {
        // The flag is consumed at launch and a loading dialog shows. The loop polls for up to 50 ×
        // 100 ms = 5 s of real time, because the two-second delay needs real time as well as
        // looper idles.
        defaults.edit().putBoolean("com.firmware.reconnect", true).commit();
        StartActivity a = launch();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertFalse(defaults.getBoolean("com.firmware.reconnect", true));
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = nextActivity(a);
        }
        assertNotNull(next);
        assertEquals(VolcanoMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firmwareReconnectWithLocationOffShowsTheLocationAlert() throws Exception {
        setGps(false);
        defaults.edit().putBoolean("com.firmware.reconnect", true).commit();
        StartActivity a = launch();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog has up to 30 × 100 ms = 3 s to close; then the location alert titled
        // perm_header replaces it and nothing starts.
        for (int i = 0; i < 30 && loading.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(loading.isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.perm_header), shadowOf(alert).getTitle().toString());
        assertNull(nextActivity(a));
    }

    @Test
    public void headerLogoOpensTheUrlInAChooser() {
        StartActivity a = launch();
        // The logo starts an ACTION_CHOOSER whose EXTRA_INTENT carries belmelio_url as its data
        // string.
        a.findViewById(R.id.headerLogo).performClick();
        Intent chooser = nextActivity(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.belmelio_url), view.getDataString());
    }
}
