package com.belmelio.app.sbapp.utility;

/**
 * Provides the possible record types used by our current firmware updater.
 *
 * Does not account for all possible recordtypes defined in the HEX File specifications, and is NOT meant to be
 * used anywhere outside our implementation.
 */

class RecordType {
    public static final int DATA = 0;
    public static final int EOF = 1;
    public static final int EXT_SEG_ADDR = 2;
    public static final int START_SEG_ADDR = 3;
    public static final int EXT_LIN_ADDR = 4;
    public static final int START_LIN_ADDR = 5;

    /**
     * Accepts the six Intel HEX record types from 0 to 5. The parser skips any other type with a
     * warning.
     */
    public static boolean IsValid (int id) {
        return id >= 0 && id <= 5;
    }
}
