/*
 * Counts down once per second on its own thread, starting a separate wearable send of the
 * remaining value on each tick, until the count passes zero or stopCountdown is called.
 */
package com.belmelio.app.sbapp.wear;

import com.google.android.gms.common.api.GoogleApiClient;

public class CountdownThread extends Thread {

    private volatile boolean mStopFlag = false;
    private int mValue;
    private GoogleApiClient mGoogleApiClient;

    public CountdownThread(GoogleApiClient mGoogleApiClient, int value) {
        this.mGoogleApiClient = mGoogleApiClient;
        this.mValue = value;
    }

    public void run() {
        // Starting at 3, it sends 3, 2, 1 and 0, which is four messages over about four seconds,
        // and a negative start sends nothing. Any exception, such as an interrupt during sleep,
        // ends the loop.
        while (!mStopFlag && mValue >= 0) {
            try {
                new SendMessageThread("/sub-vap/off-time-left", String.valueOf(mValue), mGoogleApiClient, null).start();
                mValue--;
                sleep(1000);
            } catch (Exception e) {
                mStopFlag = true;
            }
        }
    }

    public void stopCountdown() {
        mStopFlag = true;
    }
}
