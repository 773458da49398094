/*
 * Stores one firmware string in a static field, so every instance shares the last value set.
 */
package com.belmelio.app.sbapp.utility;

/**
 * Keeps the last firmware version read from the device. Nothing reads it back.
 */
public class ISave {

    private static String firmware;

    public void setFW(String fw) {
        firmware = fw;
    }
}
