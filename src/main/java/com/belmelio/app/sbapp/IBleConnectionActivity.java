/*
 * A one-method contract for activities that can be asked to start scanning.
 */
package com.belmelio.app.sbapp;

public interface IBleConnectionActivity {

    public void startScan(boolean enableIfBtOff);
}
