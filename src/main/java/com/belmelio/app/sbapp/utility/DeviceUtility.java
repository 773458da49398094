/*
 * Decides from the static Build fields whether the app runs on an emulator: isEmulator compares
 * the fingerprint, model, hardware, manufacturer, product, brand and device against known emulator
 * markers and returns true on the first match.
 */
package com.belmelio.app.sbapp.utility;

import android.os.Build;

public class DeviceUtility {

    /**
     * True on the usual emulators (SDK emulator, Genymotion), told by their build fields. Under
     * Robolectric every field is "robolectric", so this is false.
     */
    public static boolean isEmulator() {
        // Each test is a prefix or substring check, and one match is enough; brand and device
        // count only when both start with generic.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("sdk_gphone")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }
}
