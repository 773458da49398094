package com.belmelio.app.sbapp.ui;

/**
 * This interface provides the ability to hand back to pressed back
 */
public interface ITabFragment {

    /**
     * Returns true if the current Fragment is not nested.
     *
     * @return True if the fragment is on Root existence, false otherwise
     */
    boolean isOnRootFragment();

    /**
     * Manages back button pressed
     */
    void onBackPressed();

    /**
     * This is called when the tab loses focus
     */
    void onLostFocus();
}
