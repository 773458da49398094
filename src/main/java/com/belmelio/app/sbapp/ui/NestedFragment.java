package com.belmelio.app.sbapp.ui;

import androidx.fragment.app.Fragment;

/**
 * A fragment which can be nested inside a MultiView Fragment
 */
public class NestedFragment extends Fragment{

    private HeaderButtonListener headerListener;

    public interface HeaderButtonListener {

        /**
         * Der Zurück-Button wurde gedrückt
         */
        void onBack(Fragment f);
    }

    public void setHeaderListener(HeaderButtonListener headerListener) {
        this.headerListener = headerListener;
    }

    /**
     * Forwards the header back press to the listener set by MultiViewFragment. Without a listener,
     * the press is ignored.
     */
    public void onHeaderBackPressed(){
        if(headerListener != null){
            headerListener.onBack(this);
        }
    }

}
