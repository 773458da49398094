/*
 * A singleton that sends Google Analytics hits through three trackers: one for TYPE_CRAFTY1
 * interface events, one for TYPE_VOLCANO_HY interface events and one for hardware diagnostics.
 * init must run before getInstance, which returns null until then, and each call to init replaces
 * the instance. Interface methods choose a tracker by device ID and send nothing for other IDs.
 * Hardware methods always use the diagnostics tracker and put the device type into the event
 * category.
 */
package com.belmelio.app.sbapp.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;

/**
 * Klasse zur Analytics-Anbindung
 */
public class AnalyticsTracker {

    /**
     * SerialNumber Custom Dimension index
     */
    private static final int DIM_INDEX_SERIAL_NO = 1;

    // Die eigentliche Instanz
    private static AnalyticsTracker analyticsTracker;

    // TrackerIDs by GOOGLE
    private static final String VALUE_TRACKING_ID_CRAFTY = "UA-00000000-3";
    private static final String VALUE_TRACKING_ID_HW = "UA-00000000-9";
    private static final String VALUE_TRACKING_ID_VH = "UA-00000000-10";

    // Tracker
    private Tracker userInterfaceTrackerCrafty;
    private Tracker hwTracker;
    private Tracker uiTrackerVH;


    public static synchronized void init(Context context){
        analyticsTracker = new AnalyticsTracker(context);
    }

    public static AnalyticsTracker getInstance(){
        return analyticsTracker;
    }

    private AnalyticsTracker(Context context){
        SharedPreferences prefs = MVapUtility.getPrefs(context);
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        // Consent defaults to false, so tracking stays opted out until the consent dialog stores
        // true.
        ga.setAppOptOut(!prefs.getBoolean("analytics.tracking", false));

        // Tracker for crafty
        userInterfaceTrackerCrafty = ga.newTracker(VALUE_TRACKING_ID_CRAFTY);
        userInterfaceTrackerCrafty.setAnonymizeIp(true);

        // Tracker for hw stuff
        hwTracker = ga.newTracker(VALUE_TRACKING_ID_HW);
        hwTracker.setAnonymizeIp(true);
        // The diagnostics tracker gets a fixed screen name once, so every hardware hit reports
        // that screen.
        hwTracker.setScreenName(context.getString(R.string.analyticsTrackerScreenNameDiagnostic));

        // Tracker for volcano hybride
        uiTrackerVH = ga.newTracker(VALUE_TRACKING_ID_VH);
        uiTrackerVH.setAnonymizeIp(true);
    }

    /**
     * Screen tracking
     * @param context
     * @param id String Resource ID
     */
    public void trackScreen(Context context, int id, int deviceID){
        // Resolves the string resource and then routes it by device like the string overload.
        String screenname = context.getString(id);
        trackScreen(screenname, deviceID);
    }

    /**
     * Screen tracking for crafty
     * @param screenname
     */
    public void trackScreen(String screenname){
        // Without a device ID the screen is attributed to TYPE_CRAFTY1.
        trackScreen(screenname, Konstanten.TYPE_CRAFTY1);
    }

    /**
     * Screen tracking
     * @param screenname
     */
    public void trackScreen(String screenname, int deviceID){
        // The screen name stays set on the tracker, so later event hits from that tracker carry it
        // as well.
        if (Konstanten.TYPE_CRAFTY1 == deviceID) {
            userInterfaceTrackerCrafty.setScreenName(screenname);
            userInterfaceTrackerCrafty.send(new HitBuilders.ScreenViewBuilder().build());
        } else if (Konstanten.TYPE_VOLCANO_HY == deviceID) {
            uiTrackerVH.setScreenName(screenname);
            uiTrackerVH.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Track a touch event
     *
     * @param value
     */
    public void trackTouch(String value, int deviceID){

        // A touch is recorded as an interface event whose numeric value is 1.
        trackUiValue(value, 1, deviceID);

    }

    /**
     * Track some values
     * @param value
     */
    public void trackUiValue(String value, long valueNumeric, int deviceID)
    {
        HitBuilders.EventBuilder eventBuilder = setTrackUiValues(value, valueNumeric);
        // Device IDs other than the two known types build the event but send nothing.
        if (deviceID == Konstanten.TYPE_CRAFTY1) {
            userInterfaceTrackerCrafty.send(eventBuilder.build());
        }
        else if (deviceID == Konstanten.TYPE_VOLCANO_HY) {
            uiTrackerVH.send(eventBuilder.build());
        }
    }

    private HitBuilders.EventBuilder setTrackUiValues(String value, long valueNumeric){
        // Interface events use category "ui", action "touch" and the caller's value as the label.
        // For example, trackTouch("menu", TYPE_CRAFTY1) sends ui/touch/menu with value 1.
        return setTrackValues("ui", "touch", value, valueNumeric, null, 3);
    }

    /**
     * Track alarmtones
     *
     * @param value
     * @param alarmtoneName
     */
    public void trackTouchAlarmtone(String value, String alarmtoneName, int deviceID){
        HitBuilders.EventBuilder eventBuilder = setTrackUiValues(value, 1);

        // Custom dimension 2 is attached only for a non-empty tone name, so null or "" sends the
        // plain touch event.
        if ((null != alarmtoneName)
            && (!alarmtoneName.isEmpty())) {
            eventBuilder.setCustomDimension(2, alarmtoneName);
        }
        if (deviceID == Konstanten.TYPE_CRAFTY1)
            userInterfaceTrackerCrafty.send(eventBuilder.build());
        else if (deviceID == Konstanten.TYPE_VOLCANO_HY)
            uiTrackerVH.send(eventBuilder.build());
    }

    /**
     * Track some boolean values
     * @param value
     */
    public void trackUiValue(String value, boolean booleanValue, int deviceID)
    {
        // true is sent as 1 and false as 0.
        long numValue = 0;
        if (booleanValue)
            numValue = 1;
        trackUiValue(value, numValue, deviceID);
    }


    /**
     * Send some hw infos
     * @param hwSerial
     * @param action
     * @param value
     * @param deviceId
     */
    public void trackHwValue(String hwSerial, String action, long value, int deviceId){

        HitBuilders.EventBuilder eventBuilder = setTrackValuesHw(hwSerial, action, value, deviceId);
        hwTracker.send(eventBuilder.build());
    }

    private HitBuilders.EventBuilder setTrackValuesHw(String hwSerial, String action, long value, int deviceId){
        // Hardware events use "ble" as the action and the caller's action text as the label. The
        // category is "volcano-hy" or "crafty", taken from the device ID.
        return setTrackValues(getCategory(deviceId), "ble", action, value, hwSerial, 1);
    }

    public void trackHwValueTargetTemperature(String hwSerial, Context context, long value, int deviceId){
        String action = context.getString(R.string.diagnosticTargetTemperature);

        HitBuilders.EventBuilder builder = setTrackValuesHw(hwSerial, action, value, deviceId);
        // Custom metric 1 carries the temperature on the first hit.
        builder.setCustomMetric(1, value);
        hwTracker.send(builder.build());

        // A second hit puts the action text in the action field and the number as the label with
        // value 1. A reading of 185 gives the label "185".
        HitBuilders.EventBuilder builderDim = setTrackValues(getCategory(deviceId),
                action,
                String.valueOf(value),
                1,
                hwSerial,
                1);
        hwTracker.send(builderDim.build());
    }

    public void trackHwValueHeatingHours(String hwSerial, Context context, long value, int deviceId){
        String action = context.getString(R.string.diagnosticPowerOnHours);
        // Sends the hours as a normal hardware event first, then repeats them as a label under the
        // action itself, as in the target temperature method.
        trackHwValue(hwSerial,action,value, deviceId);

        HitBuilders.EventBuilder builderDim = setTrackValues(getCategory(deviceId),
                action,
                String.valueOf(value),
                1,
                hwSerial,
                1);
        hwTracker.send(builderDim.build());
    }

    public void trackHwValueAccuHours(String hwSerial, Context context, long value, int deviceId){
        String action = context.getString(R.string.diagnosticUsageHours);
        // After the hours event, a second hit under the usage-days action carries value / 24 as
        // its label. The division is on longs and truncates before Math.round, so 50 hours gives
        // "2".
        trackHwValue(hwSerial,action,value, deviceId);

        // calculate days
        HitBuilders.EventBuilder builderDim = setTrackValues(getCategory(deviceId),
                context.getString(R.string.diagnosticUsageDays),
                String.valueOf(Math.round(value / 24)),
                1,
                hwSerial,
                1);
        hwTracker.send(builderDim.build());
    }

    public void trackHwValueVersion(String hwSerial, String field, String version, int deviceId){

        // The version string becomes the label of an event whose action is the given field and
        // whose value is 1.
        HitBuilders.EventBuilder builderDim = setTrackValues(getCategory(deviceId),
                field,
                version,
                1,
                hwSerial,
                1);
        hwTracker.send(builderDim.build());
    }

    // Build a track value
    private HitBuilders.EventBuilder setTrackValues(String category, String action, String label,
                                                    long value, String serialNumber, int additionalDeviceId ) {

        // Each event hit is built from only category, action, label and value.
        return new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value);
    }

    private String getCategory(int deviceID) {
        // Any ID other than TYPE_VOLCANO_HY, including unknown ones, maps to "crafty".
        return (Konstanten.TYPE_VOLCANO_HY == deviceID) ? "volcano-hy" : "crafty";
    }

}
