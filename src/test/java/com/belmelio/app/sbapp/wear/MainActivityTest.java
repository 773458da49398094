package com.belmelio.app.sbapp.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.MVapUtility;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppLauncher.setUpHost();
        WearHelper.values.clear();
    }

    @After
    public void tearDown() {
        Wearable.setLinkUp(true);
        Wearable.setPhoneAppInstalled(true);
        ConnectionHelper.getInstance().disconnect();
    }

    /** The phone's device screen (known serial, so it connects), then the watch part's start. */
    static MainActivity startWatch(int phoneView) throws Exception {
        MVapUtility.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("serialNumber", "CY000001").putString("volcano.serialNumber", "VH000001").commit();
        AppLauncher.openFromStart(phoneView);
        AppLauncher.settle(3000);
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLauncher.settle(1000);
        return watch;
    }

    /** The watch part as it opens once the handshake is done: its drawer screen. */
    static NavigationActivity openWatch(int phoneView) throws Exception {
        Intent next = shadowOf(startWatch(phoneView)).getNextStartedActivity();
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        AppLauncher.settle(500);
        return nav;
    }

    /** The message of the confirmation overlay on screen with that type, or null. */
    static String overlay(Activity activity, int type) {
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
        MainActivity watch = startWatch(R.id.ivCraftyBild);

        Intent next = shadowOf(watch).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(watch.isFinishing());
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
        AppLauncher.settle(500);
        assertEquals("/sub-vap/init-data", WearHelper.values.keySet().iterator().next());
        AppLauncher.settle(10000);
        assertEquals("Could not receive initial data!", text(watch, R.id.text));
        assertEquals("Try again", button.getText().toString());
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
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belmelio.app.m_vap", store.getDataString());
        assertEquals("\u2713", overlay(watch, 0));
    }
}
