/*
 * Robolectric tests of the watch's start screen, MainActivity, plus helpers that the other watch
 * tests share through static imports. startWatch opens a connected phone screen for the device
 * kind chosen by the volcano flag. It then builds MainActivity and waits until MainActivity starts
 * the next screen, and openWatch builds NavigationActivity from that intent. The static phone and
 * device fields hold what the last startWatch opened. leave, run from each tearDown, closes the
 * phone screen and resets the link. await and overlay let tests wait on work done by sender
 * threads and read confirmation overlays.
 */
package com.belmelio.app.sbapp.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.CraftyScreen;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.standin.StandInDevice;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest;
import com.belmelio.app.sbapp.wear.helper.ConnectionHelper;
import com.belmelio.app.sbapp.wear.helper.WearHelper;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppLauncher.setUpHost();
        // Values left in the shared map by an earlier test would satisfy the waits below at once,
        // so every test starts with the map empty.
        WearHelper.values.clear();
    }

    @After
    public void tearDown() throws Exception {
        leave();
    }

    /** Ends the phone's device screen and the watch's connection, and links both nodes again. */
    static void leave() throws Exception {
        CraftyScreen.leave();
        VolcanoMainActivityTest.close();
        ConnectionHelper.getInstance().disconnect();
        // Tests that cut the link or mark the phone app missing rely on these two resets; without
        // them the next test would start unlinked or without the app.
        Wearable.setLinkUp(true);
        Wearable.setPhoneAppInstalled(true);
    }

    /** The phone's device screen and the stand-in device it is connected to. */
    static Activity phone;
    /**
     * Read by NavigationActivityTest and PhoneSideTest through static imports. Only startWatch
     * sets these, and leave does not reset them.
     */
    static StandInDevice device;

    /** The phone's device screen connected to its stand-in device, then the watch part's start. */
    static MainActivity startWatch(boolean volcano) throws Exception {
        if (volcano) {
            device = VolcanoMainActivityTest.host().get(0);
            phone = VolcanoMainActivityTest.openConnected();
        } else {
            phone = CraftyScreen.connected();
            device = CraftyScreen.crafty;
        }
        // Whatever opening the phone screen put in the map is dropped here, so the map holds only
        // traffic from this watch's start.
        WearHelper.values.clear();
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A started intent marks the end of the handshake. peekNextStartedActivity leaves it
        // queued, so openWatch's getNextStartedActivity can still take it.
        await(() -> shadowOf(watch).peekNextStartedActivity() != null);
        return watch;
    }

    /**
     * Runs the main looper in step with the clock until done holds, at most 5 s: messages go out
     * on sender threads.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s cap. Each round first sleeps in real time so the sender
        // threads can run, then moves the main looper's clock by the same 20 ms to deliver what
        // they posted. On timeout it returns without failing, and the caller's next assertion
        // reports the miss.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The watch part as it opens once the handshake is done: its drawer screen. */
    static NavigationActivity openWatch(boolean volcano) throws Exception {
        Intent next = shadowOf(startWatch(volcano)).getNextStartedActivity();
        // Built from MainActivity's own intent, so the drawer screen starts exactly as
        // MainActivity launched it.
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        AppLauncher.settle(500);
        return nav;
    }

    /** The message of the confirmation overlay on screen with that type, or null. */
    static String overlay(Activity activity, int type) {
        // Overlays are added as direct children of the content frame, and each carries its Integer
        // type as tag, so equals against the boxed type finds it. The first match wins. The
        // returned text is the whole overlay text: the sign, then a newline and the message if one
        // was set.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (Integer.valueOf(type).equals(child.getTag())) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void opensNavigationOnceAllInitialValuesArrived() throws Exception {
        MainActivity watch = startWatch(false);

        // This consumes the intent that startWatch only peeked at.
        Intent next = shadowOf(watch).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(watch.isFinishing());
        // All three initial values must already be in the map when the navigation screen is
        // started.
        assertEquals("1", WearHelper.values.get("/sub-vap/device/type"));
        assertEquals("180", WearHelper.values.get("/sub-vap/temperature/target"));
        assertEquals("80", WearHelper.values.get("/sub-vap/battery"));
    }

    @Test
    public void withoutPhoneNodeOffersTryAgain() throws Exception {
        Wearable.setLinkUp(false);
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLauncher.settle(500);
        assertEquals("No connected handheld!", text(watch, R.id.text));
        Button button = watch.findViewById(R.id.remote_button);
        assertEquals("Try again", button.getText().toString());

        // Linked again to a phone whose app shows no device screen: the request goes out, no
        // reply comes back.
        Wearable.setLinkUp(true);
        button.performClick();
        await(() -> WearHelper.values.containsKey("/sub-vap/init-data"));
        assertTrue(WearHelper.values.containsKey("/sub-vap/init-data"));
        // 10 s without a reply is the request's timeout, as the next test pins down.
        AppLauncher.settle(10000);
        assertEquals("Could not receive initial data!", text(watch, R.id.text));
        assertEquals("Try again", button.getText().toString());
    }

    @Test
    public void aRequestAfterPauseAndResumeReplacesTheOneStillWaiting() throws Exception {
        // The phone's app shows no device screen: no reply comes back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity watch = controller.get();
        AppLauncher.settle(5000);
        // Pause and resume 5 s after the first request send a second request while the first still
        // waits. Only one dialog may be showing afterwards.
        controller.pause().resume();
        AppLauncher.settle(500);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

        // 10 s after the first request the second one still waits, and times out 10 s after its own start.
        AppLauncher.settle(5000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppLauncher.settle(5000);
        assertEquals("Could not receive initial data!", text(watch, R.id.text));

        // A late error from the phone reaches no receiver any more.
        LocalBroadcastManager.getInstance(watch).sendBroadcast(new Intent(Intent.ACTION_SEND)
                .putExtra("path", "/sub-vap/error").putExtra("message", "late"));
        AppLauncher.settle(100);
        assertEquals("Could not receive initial data!", text(watch, R.id.text));
    }

    @Test
    public void phoneWithoutTheAppOffersInstall() throws Exception {
        Wearable.setPhoneAppInstalled(false);
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLauncher.settle(500);
        assertTrue(text(watch, R.id.text).startsWith("You are missing the required app"));
        Button button = watch.findViewById(R.id.remote_button);
        assertEquals("Install App", button.getText().toString());

        button.performClick();
        AppLauncher.settle(100);
        // The install button must start an ACTION_VIEW intent for the app's store page.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belmelio.app.m_vap", store.getDataString());
        // Type 0 is SUCCESS_ANIMATION; with no message set, the overlay text is the sign alone.
        assertEquals("\u2713", overlay(watch, 0));
    }
}
