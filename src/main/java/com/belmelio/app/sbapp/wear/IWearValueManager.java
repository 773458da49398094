/*
 * Contract for pushing key/value updates and a standby countdown to a wearable.
 */
package com.belmelio.app.sbapp.wear;

public interface IWearValueManager {
    void updateWear(String key, String value, boolean inCaseOfConnection);

    void updateWearStandbyCountdown(int value);

    boolean isWearCountdownRunning();
}
