// Stand-in for Google Play services (play-services-analytics): GoogleAnalytics, one per application.
// Nothing is sent anywhere: hits of its trackers are kept in a short in-memory log (getSentHits),
// and none are kept while the app is opted out.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static final int MAX_HITS = 50;
    private static GoogleAnalytics instance;

    private final Context appContext;
    private final LinkedList<Map<String, String>> sentHits = new LinkedList<>();
    private volatile boolean appOptOut;

    private GoogleAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance, so each test application starts
        // with an empty log, while the library keeps one instance per process.
        if (instance == null || instance.appContext != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    void dispatch(Map<String, String> hit) {
        if (appOptOut) {
            return;
        }
        synchronized (sentHits) {
            sentHits.add(hit);
            if (sentHits.size() > MAX_HITS) {
                sentHits.removeFirst();
            }
        }
    }

    /** Stand-in only: the last hits sent by this app's trackers, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<>(sentHits);
        }
    }
}
