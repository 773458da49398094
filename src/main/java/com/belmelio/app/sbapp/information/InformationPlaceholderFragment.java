/*
 * Hosts the information screens and swaps a new child fragment into R.id.infoFragmentPlaceholder
 * for every navigation step through MultiViewFragment's transitionToNewFragment. A
 * NavigationHandler built in onCreateView maps each event from the main tab to a show method, and
 * AllPlantsFragment gets showPlantInfoFragment as its handler. Every show method creates a fresh
 * fragment; by default the header back button returns to the main tab, while back from plant
 * details returns to the plant list. The last instance that created its view is kept in a static
 * field, so child screens can reach it.
 */
package com.belmelio.app.sbapp.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.ITabFragment;
import com.belmelio.app.sbapp.ui.MultiViewFragment;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.volcano.information.FWUpdateFragment;

import java.io.File;

public class InformationPlaceholderFragment extends MultiViewFragment implements ITabFragment {
    private static final String TAG = "InfoPlaceholderFrag";
    /**
     * Set only in onCreateView, so it is null until a view has been created and afterwards points
     * to the most recent one.
     */
    private static InformationPlaceholderFragment mInstance;

    /**
     * Implemented by showPlantInfoFragment through a method reference in showPlantsFragment.
     */
    public interface PlantNavigationHandler {
        void onPlantsInformation(String plant, int[] resIDs);
    }

    public interface NavigationHandler {
        void onPlants();
        void onLegalInformation();
        void onWeb(String mes);
        void onWebContact(String mes);
        void onPDF(File file);
        void onAnalytics();
        void onFWUpdate();
    }

    protected NavigationHandler navHandler;
    /**
     * The default back action for child screens, used by the one-argument transitionToNewFragment,
     * always returns to the main tab.
     */
    protected NestedFragment.HeaderButtonListener headerListener =
            fragment -> showMainFragment();

    public static InformationPlaceholderFragment getInstance() {
        return mInstance;
    }

    protected View getInflatedView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_placeholder_information, container, false);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no container nothing is set, so mInstance and navHandler keep their old values.
        if (container == null) {
            return null;
        }

        mInstance = this;
        View view = getInflatedView(inflater, container);
        // The placeholder id and navHandler are set before the first showMainFragment call, which
        // hands navHandler to the new tab fragment.
        fragPlaceholderID = R.id.infoFragmentPlaceholder;
        createNavHandler();
        showMainFragment();

        return view;
    }

    @Override
    public boolean isOnRootFragment() {
        // Only the main tab counts as root; any child screen, including the plant list, does not.
        return active instanceof InformationTabFragment;
    }

    @Override
    public void onBackPressed() {
        // Back is delegated only to NestedFragment children; for any other active fragment it does
        // nothing.
        if(active instanceof NestedFragment) {
            ((NestedFragment) active).onHeaderBackPressed();
        }
    }

    @Override
    public void onLostFocus() {
        //Do nothing
    }

    /**
     * Each callback forwards straight to the matching show method of this fragment.
     */
    protected void createNavHandler() {
        navHandler = new NavigationHandler() {
            @Override
            public void onPlants() {
                showPlantsFragment();
            }

            @Override
            public void onLegalInformation() {
                showLegalInformationFragment();
            }

            @Override
            public void onWeb(String mes) {
                showWebFragment(mes);
            }

            @Override
            public void onWebContact(String mes) {
                showWebFragmentContact(mes);
            }

            @Override
            public void onPDF(File file) {
                showPDFFragment(file);
            }

            @Override
            public void onAnalytics() {
                showAnalyticFragment();
            }

            @Override
            public void onFWUpdate() {
                showFWUpdateFragment();
            }
        };
    }

    public void showMainFragment() {
        Fragment fragment = new InformationTabFragment();
        // The tab fragment receives this fragment's own arguments, passed on unchanged.
        fragment.setArguments(getArguments());

        ((InformationTabFragment)fragment).setNavigationHandler(navHandler);
        transitionToNewFragment(fragment);
    }

    /**
     * Only "DeviceType" is passed on. Missing arguments give the Crafty type; arguments without the key give 0,
     * which is Bundle.getInt's default.
     */
    protected void showPlantsFragment() {
        Fragment fragment = new AllPlantsFragment();
        Bundle bundle = getArguments();
        // Sized for the single "DeviceType" entry that AllPlantsFragment reads.
        Bundle bundleToSet = new Bundle(1);
        if(bundle != null) {
            bundleToSet.putInt("DeviceType", bundle.getInt("DeviceType"));
        } else {
            bundleToSet.putInt("DeviceType", Konstanten.TYPE_CRAFTY1);
        }
        fragment.setArguments(bundleToSet);

        ((AllPlantsFragment)fragment).setNavigationHandler(this::showPlantInfoFragment);
        transitionToNewFragment(fragment);
    }

    /**
     * The plant name and drawable ids are passed as arguments, and the custom back listener
     * returns to a freshly built plant list rather than to the main tab.
     */
    public void showPlantInfoFragment(final String plant, final int[] resIDs) {
        Fragment fragment = new PlantInfoFragment();
        Bundle args = new Bundle();
        args.putString("belmelio.plant.plant", plant);
        args.putIntArray("belmelio.plant.photos", resIDs);
        fragment.setArguments(args);

        NestedFragment.HeaderButtonListener listener = new NestedFragment.HeaderButtonListener() {
            @Override
            public void onBack(Fragment fragment) {
                showPlantsFragment();
            }
        };
        transitionToNewFragment(fragment, listener);
    }

    public void showLegalInformationFragment() {
        Fragment fragment = new LegalInformationFragment();
        transitionToNewFragment(fragment);
    }

    public void showWebFragment(String mes) {
        Fragment fragment = new WebFragmentShop();
        transitionToNewFragment(fragment);
    }

    public void showWebFragmentPrice() {
        Fragment fragment = new WebFragmentPrice();
        transitionToNewFragment(fragment);
    }

    public void showWebFragmentContact(String mes) {
        Fragment fragment = new WebFragmentContact();
        transitionToNewFragment(fragment);
    }

    /**
     * The file is handed to PdfFragment through its static setLink before the transition, not
     * through arguments.
     */
    public void showPDFFragment(File file) {
        Fragment fragment = new PdfFragment();
        PdfFragment.setLink(file);
        transitionToNewFragment(fragment);
    }

    public void showAnalyticFragment() {
        Fragment fragment = new AnalyticFragment();
        transitionToNewFragment(fragment);
    }

    public void showFWUpdateFragment() {
        Fragment fragment = new FWUpdateFragment();
        transitionToNewFragment(fragment);
    }

    /**
     * Stores only "msg", so a fragment made here has arguments without "DeviceType", and
     * showPlantsFragment then passes 0 on.
     */
    public static InformationPlaceholderFragment newInstance(String msg) {
        InformationPlaceholderFragment frag = new InformationPlaceholderFragment();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Every screen opened through this overload goes back to the main tab on header back.
     */
    protected void transitionToNewFragment(Fragment newFragment) {
        transitionToNewFragment(newFragment, headerListener);
    }
}
