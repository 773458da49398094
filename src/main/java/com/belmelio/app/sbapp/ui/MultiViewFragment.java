package com.belmelio.app.sbapp.ui;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.utility.MVapUtility;

/**
 * Ein Fragment, welches andere Fragments unterstützt
 */
public class MultiViewFragment extends Fragment {

    /**
     * Container that nested fragments replace. Subclasses must set it before
     * transitionToNewFragment, because replace() rejects 0.
     */
    protected int fragPlaceholderID = 0;  // ID des Fragment Placeholder
    protected Fragment active = null;

    /**
     * Publishes whether the home nav icon should reflect root level, as decided by any override of
     * isOnRootFragment.
     */
    protected void broadcastHomeNavStatus(){
        MVapUtility.broadcastValue(getContext(), "/sbbs/navhomeicon", isOnRootFragment(), Konstanten.Source.PROGRAM);
    }

    /**
     * Nimmt ein neues Fragment auf und stellt es dar
     * @param newFragment Das neue fragment
     * @param listener  Ein callback listener, der bei Back-Button Aktivierung im neuen Fragment ausgelöst wird
     */
    protected void transitionToNewFragment(Fragment newFragment, NestedFragment.HeaderButtonListener listener) {

        // Does nothing without a fragment or an attached FragmentManager.
        if(newFragment != null && getFragmentManager() != null) {

            // Aktualisiere Listener falls doch NestedFragment
            try {
                // Only a NestedFragment receives the back listener. Other fragments are still
                // shown, and the failed cast is only logged.
                NestedFragment frag = (NestedFragment) newFragment;
                frag.setHeaderListener(listener);
            }catch (ClassCastException e)
            {
                Log.d(getClass().toString(), "Cannot cast "+newFragment.getClass().toString() + " to NestedFragment");
            }


            FragmentManager fm = getFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(fragPlaceholderID,newFragment);
            // The back stack entry lets system back restore the previous fragment in the
            // placeholder.
            ft.addToBackStack(null);
            ft.commit();

            // Set straight after commit(), which runs asynchronously, so active can lead the
            // visible state.
            active = newFragment;

            broadcastHomeNavStatus();

        }
    }

    /**
     * Returns true if the current Fragment is not nested.
     * Set root level true if there is a "home" view as root. Return false otherwise!
     * @return True if the fragment is on Root existence, false otherwise
     */
    public boolean isOnRootFragment(){
        // Subclasses that keep a home view as root override this.
        return true;
    }
}
