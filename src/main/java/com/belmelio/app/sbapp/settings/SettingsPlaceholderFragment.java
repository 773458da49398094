/*
 * Hosts the settings screens in one placeholder and switches between the settings tab and the
 * alarm tone picker. A Bundle field carries the tab's state across the switch:
 * showRingtoneFragment takes it from the tab before leaving, and showMainFragment passes it back
 * as the new tab's arguments. The static update method lets other code change Boolean or Integer
 * entries in that Bundle. Back, header back and loss of focus all return to the tab.
 */
package com.belmelio.app.sbapp.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.ITabFragment;
import com.belmelio.app.sbapp.ui.MultiViewFragment;
import com.belmelio.app.sbapp.ui.NestedFragment;

public class SettingsPlaceholderFragment extends MultiViewFragment implements ITabFragment {

    private static final String TAG = "SettingsPlaceholder";

    /**
     * Latest instance whose view was created; it is null before that, which is why update checks
     * it.
     */
    private static SettingsPlaceholderFragment mInstance;

    public static SettingsPlaceholderFragment getInstance() {
        return mInstance;
    }

    /**
     * Does nothing if no instance exists yet or no state Bundle is held; values other than Boolean
     * or Integer are dropped.
     */
    public static void update(String name, Object value) {
        if (mInstance != null) {
            mInstance.updateSavedInstanceState(name, value);
        }
    }

    /**
     * Separate from the onCreateView parameter of the same name, which shadows this field there
     * and is not used.
     */
    private Bundle savedInstanceState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null)
            return null;

        mInstance = this;
        // Set before showMainFragment performs the first transition.
        fragPlaceholderID = R.id.settingsFragmentPlaceholder;

        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_placeholder_settings, container, false);

        // Each time the view is created, the settings tab is shown first.
        showMainFragment();

        return view;
    }

    @Override
    public boolean isOnRootFragment() {
        return active instanceof SettingsTabFragment;
    }

    @Override
    public void onLostFocus() {
        showMainFragment();
    }

    @Override
    public void onBackPressed() {
        showMainFragment();
    }

    public void showMainFragment() {
        SettingsTabFragment fragment = new SettingsTabFragment();
        fragment.setArguments(savedInstanceState);
        transitionToNewFragment(fragment, navHandler);
    }

    /**
     * Passed with both child fragments, so a header back from either runs onBackPressed and
     * returns to the settings tab.
     */
    protected NestedFragment.HeaderButtonListener navHandler = new NestedFragment.HeaderButtonListener() {

        @Override
        public void onBack(Fragment nestedFragment) {
            SettingsPlaceholderFragment.this.onBackPressed();
        };
    };

    public void showRingtoneFragment() {
        // Snapshot taken from the tab before it is replaced; SettingsTabFragment.getInstance()
        // must be non-null here.
        savedInstanceState = SettingsTabFragment.getInstance().getInstanceState();

        AlarmtoneFragment fragment = new AlarmtoneFragment();
        fragment.setArguments(savedInstanceState);
        transitionToNewFragment(fragment, navHandler);
    }

    /**
     * Clears the held Bundle so the next showMainFragment passes null arguments, then resets the
     * current tab view.
     */
    public void resetSavedInstanceState() {
        savedInstanceState = null;
        SettingsTabFragment.getInstance().resetView();
    }

    private void updateSavedInstanceState(String name, Object value) {
        if (savedInstanceState != null) {
            if (value instanceof Boolean) {
                savedInstanceState.putBoolean(name, (Boolean) value);
            } else if (value instanceof Integer) {
                savedInstanceState.putInt(name, (Integer) value);
            }
        }
    }

    public void setSavedInstanceState(Bundle instanceState) {
        this.savedInstanceState = instanceState;

        if (SettingsTabFragment.getInstance() != null) {
            // Reaches the tab only if one exists; instanceState must be non-null, since its
            // firmware entries are read directly.
            SettingsTabFragment.getInstance().onVersionsRead(instanceState.getString("Firmware"), instanceState.getByteArray("BLE_Firmware"));
        }
    }
}
