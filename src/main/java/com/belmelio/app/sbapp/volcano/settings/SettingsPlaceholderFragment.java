/*
 * Hosts the device settings screen as a container that swaps one child fragment in a placeholder
 * frame: either the settings tab or the alarm-tone picker. The tab fragment gets a navigation
 * handler whose alarm callback opens the picker. Before that switch, the tab's current values are
 * captured into a bundle, which becomes the arguments of the next tab fragment so its toggles and
 * bar are restored. Back and focus loss lead to a fresh tab fragment, and each switch broadcasts
 * whether the tab is showing.
 */
package com.belmelio.app.sbapp.volcano.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.ITabFragment;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;

/**
 * Hier werden Elemente für die Einstellungen des Gerätes dargestellt.
 * Es wird eine Trennung zwischen dem Tab Element des Gerätes und Unterelementen, wie die
 * Klingeltoneinstellung gemacht.
 */
public class SettingsPlaceholderFragment extends Fragment implements ITabFragment {
    private static final String TAG = "SettingsPlaceholderFragment";

    public interface NavigationHandler {
        void onAlarm();
    }

    /**
     * Child fragment last handed to transitionToNewFragment. It is set right after commit, so it
     * reflects the request even before the asynchronous transaction has run; isOnRootFragment and
     * onBackPressed read it.
     */
    private Fragment active = null;

    /**
     * Bundle handed as arguments to each new tab fragment. It is updated only when leaving the tab
     * for the alarm picker or through setSavedInstanceState, so onLostFocus restores the last
     * captured values.
     */
    private Bundle savedInstanceState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        FrameLayout rootView = (FrameLayout)inflater.inflate(R.layout.fragment_placeholder_settings, container, false);


        showMainFragment();

        return rootView;
    }

    @Override
    public boolean isOnRootFragment() {
        return active instanceof SettingsTabFragment;
    }

    @Override
    public void onBackPressed() {
        // On the tab, back leaves settings by broadcasting navigation to tab 0. In any child, back
        // returns to a new tab fragment instead.
        if(active instanceof SettingsTabFragment) {
            MVapUtility.broadcastValue(getActivity(), "/sbbs/navtotab", 0, Konstanten.Source.HANDHELD_BUTTON);
        } else {
            showMainFragment();
        }
    }

    @Override
    public void onLostFocus(){
        showMainFragment();
    }

    private NavigationHandler navHandler = new NavigationHandler() {
        @Override
        public void onAlarm() {
            showAlarmtoneFragment();

            AnalyticsTracker.getInstance().trackScreen(getActivity(), R.string.analyticsTrackerScreenNameAlarmtone, Konstanten.TYPE_VOLCANO_HY);
        }
    };

    private void showMainFragment() {
        SettingsTabFragment fragment = new SettingsTabFragment();
        fragment.setArguments(savedInstanceState);
        fragment.setNavigationHandler(navHandler);

        transitionToNewFragment(fragment);
    }

    private void showAlarmtoneFragment() {
        if(active instanceof SettingsTabFragment) {
            SettingsTabFragment settingsTab = (SettingsTabFragment) this.active;
            savedInstanceState = settingsTab.getInstanceState();
        }

        AlarmtoneFragment fragment = new AlarmtoneFragment();

        // Lets the picker's header back button act like the back key, which returns to the tab.
        fragment.setHeaderListener(new NestedFragment.HeaderButtonListener() {
            @Override
            public void onBack(Fragment fragment) {
                SettingsPlaceholderFragment.this.onBackPressed();
            }
        });

        fragment.setAlarmTonePrefKeys("volcano.alarmTone", "volcano.alarmToneCustom");
        transitionToNewFragment(fragment);
    }

    private void transitionToNewFragment(Fragment fragment) {
        if(fragment == null) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.replace(R.id.settingsFragmentPlaceholder, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        active = fragment;

        MVapUtility.broadcastValue(getContext(), "/sbbs/navhomeicon", active instanceof  SettingsTabFragment, Konstanten.Source.PROGRAM);
    }

    public void setSavedInstanceState(Bundle savedInstanceState)
    {
        this.savedInstanceState = savedInstanceState;
    }
}
