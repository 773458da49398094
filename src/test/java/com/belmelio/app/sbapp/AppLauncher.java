/*
 * Robolectric harness that boots a launcher activity on a prepared host and records what it shows.
 * setUpHost enables location, grants every requested permission and installs StandInDevice
 * instances; launch and openFromStart then build activities and run settle, so posted work and
 * background threads can proceed. launch draws the decor view and every showing dialog into one
 * bitmap and lists all visible texts, leaving a picture and a text dump per screen. Other tests
 * reuse setUpHost, openFromStart and settle.
 */
package com.belmelio.app.sbapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmelio.app.sbapp.standin.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app's launchers the way a phone does (README): not part of the test suite, run with
 * -Dtest=AppLauncher#phone or #watch. Writes target/launch/NAME.png and NAME.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void phone() throws Exception {
        launch(StartActivity.class, "phone");
    }

    @Test
    public void watch() throws Exception {
        launch(com.belmelio.app.sbapp.wear.MainActivity.class, "watch");
    }

    /**
     * A phone in use: Bluetooth and location on, the app's permissions granted, the stand-in devices
     * (serials in -Ddevices, VH... a Volcano, else a Crafty) advertising.
     */
    public static List<StandInDevice> setUpHost() throws Exception {
        // Without the property, serials CY000001 and VH000001 give one device of each kind.
        return setUpHost(System.getProperty("devices", "CY000001,VH000001"));
    }

    /** The same phone with the stand-in devices of these serials. */
    public static List<StandInDevice> setUpHost(String serials) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Enables the GPS provider on the shadow LocationManager, so checks whether location is on
        // return true.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every permission the manifest requests, read back through GET_PERMISSIONS.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        return StandInDevice.install(serials);
    }

    /**
     * The app's own way into a device screen: StartActivity, a tap on the view (R.id.btnConCrafty,
     * ivCraftyBild, btnConVolcano, ivVolcanoBild...), then the screen it starts, set up and idled.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openFromStart(int viewId) throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        settle(1500);
        // The click only records the started Intent; Robolectric does not start the next activity,
        // so it is built here from that Intent.
        start.findViewById(viewId).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        // The class comes from the Intent's component, so a wrong T fails only with a
        // ClassCastException at the caller.
        Class<T> screen = (Class<T>) Class.forName(next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        settle(3000);
        return activity;
    }

    /** Runs the main looper for that much simulated time, letting background threads post. */
    public static void settle(long millis) throws InterruptedException {
        // settle(3000) runs 30 steps, each sleeping 5 ms of real time so background threads can
        // post, then advancing the paused main looper by 100 ms; settle(150) runs two steps and
        // settle(50) one.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void launch(Class<? extends Activity> launcher, String name) throws Exception {
        setUpHost();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .setClass(app, launcher);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        settle(3000);
        File dir = new File("target/launch");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        // At least 1x1, because createBitmap rejects zero sizes when the view has not been laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (PrintWriter texts = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            texts.println("[" + activity.getClass().getSimpleName() + "]");
            collectTexts(root, texts);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The list keeps dialogs shown at any time, so dismissed ones are skipped.
                if (!dialog.isShowing()) continue;
                View view = dialog.getWindow().getDecorView();
                canvas.save();
                // Centers the dialog over the activity: a 1080x1920 root and an 800x600 dialog
                // give an offset of (140, 660).
                canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
                texts.println("[dialog]");
                collectTexts(view, texts);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, PrintWriter out) {
        // isShown checks the view and all its ancestors, so a hidden subtree is skipped at its
        // root.
        if (!view.isShown()) return;
        // Texts are written in depth-first order, and empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
