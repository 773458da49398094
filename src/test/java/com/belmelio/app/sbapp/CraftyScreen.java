/*
 * Shared helpers for Crafty screen tests, holding the device and the open screen in static fields.
 * A test calls host to prepare devices and prefs, then open or connected, drives and inspects the
 * screen with tab, shown and string, and ends with leave, which dismisses dialogs and destroys the
 * screen so the next test starts without a live connection.
 */
package com.belmelio.app.sbapp;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belmelio.app.sbapp.standin.StandInCrafty;
import com.belmelio.app.sbapp.utility.MVapUtility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Crafty screen for the tests: opened from the start screen with the stand-in Crafty CY000001. */
public class CraftyScreen {

    public static StandInCrafty crafty;
    public static MVapMainActivity screen;

    /**
     * The host with the stand-ins advertising and the app's prefs: a stored serial, no consent
     * dialog, the cleaning reminder already shown for the device's 12 hours.
     */
    public static SharedPreferences host(String serial) throws Exception {
        // Relies on the first installed device being the Crafty; the cast fails if -Ddevices lists
        // another kind first.
        crafty = (StandInCrafty) AppLauncher.setUpHost().get(0);
        SharedPreferences prefs = MVapUtility.getPrefs(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the screen built afterwards reads these values.
        prefs.edit().putBoolean("analytics.tracking.first_time", false).putString("serialNumber", serial)
                .putInt(crafty.serial + "lastHintOpHours", 12).commit();
        return prefs;
    }

    /** The screen from the start screen's view (ivCraftyBild keeps the stored serial). */
    public static MVapMainActivity open(int viewId) throws Exception {
        screen = AppLauncher.openFromStart(viewId);
        return screen;
    }

    /** Auto-reconnect to the stored serial, the device read. */
    public static MVapMainActivity connected() throws Exception {
        host("CY000001");
        open(R.id.ivCraftyBild);
        // Adds 2000 ms of simulated time to the 3000 ms of openFromStart for the reconnect and the
        // reads.
        AppLauncher.settle(2000);
        // Fails the test at once instead of letting later steps run on a disconnected screen.
        if (!MVapMainActivity.isConnectedWithDevice()) throw new AssertionError("not connected");
        return screen;
    }

    /**
     * Closes the dialogs left open and leaves the screen the app's way (double Back), so no link
     * outlives a test, and lets the system destroy it, which ends its threads.
     */
    public static void leave() throws Exception {
        AppLauncher.settle(300);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // A screen already finishing gets no further Back presses.
        if (screen != null && !screen.isFinishing()) {
            screen.onBackPressed();
            screen.onBackPressed();
        }
        // If Back did not destroy the screen, pause, stop and destroy are driven by hand through
        // Instrumentation.
        if (screen != null && !screen.isDestroyed()) {
            Instrumentation system = InstrumentationRegistry.getInstrumentation();
            system.callActivityOnPause(screen);
            system.callActivityOnStop(screen);
            system.callActivityOnDestroy(screen);
        }
        // Cleared so a later leave without open leaves this activity alone.
        screen = null;
        // Lets the work posted by the teardown run before the next test.
        AppLauncher.settle(500);
    }

    /** The showing dialog with that text. */
    public static Dialog shown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matches a substring of all texts joined by newlines, so part of a text is enough;
            // the first showing match wins.
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return dialog;
        }
        return null;
    }

    private static String texts(View view) {
        // Each TextView adds its text and a newline; other views add only their children's texts.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /**
     * Resolves a string resource with its format arguments, as the app would show it.
     */
    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** A tap on a bottom navigation item. */
    public static void tab(int itemId) throws InterruptedException {
        // The click is followed by 300 ms of settling so the selected tab's content is shown.
        screen.findViewById(itemId).performClick();
        AppLauncher.settle(300);
    }
}
