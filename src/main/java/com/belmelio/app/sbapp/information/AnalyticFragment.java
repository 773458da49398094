/*
 * Shows a static text screen with a light typeface and clickable links, and marks itself through a
 * static isOnScreen flag. On header back it clears the flag and asks the shared
 * InformationPlaceholderFragment instance to show the main screen.
 */
package com.belmelio.app.sbapp.information;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.MVapUtility;

public class AnalyticFragment extends NestedFragment {
    private static final String TAG = "AnalyticFrgmt";

    /**
     * Static and shared by all instances; it is set when a view is created and cleared on header
     * back.
     */
    public static boolean isOnScreen  = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // With no container nothing is inflated and isOnScreen stays unchanged.
        if (container == null) {
            return null;
        }

        FragmentActivity activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_analytic, container, false);
        TextView analyticText = view.findViewById(R.id.textView3);

        // The typeface is only applied while the fragment has an activity; the text is shown
        // either way.
        if (activity != null) {
            MVapUtility.setTypeface(analyticText, MVapUtility.lightFace(activity));
        }
        // Lets links inside the text react to taps.
        analyticText.setMovementMethod(LinkMovementMethod.getInstance());

        isOnScreen = true;

        return view;
    }

    @Override
    public void onHeaderBackPressed(){
        isOnScreen = false;
        // Needs InformationPlaceholderFragment.getInstance() to be non-null, which holds only
        // after a placeholder has created its view; super.onHeaderBackPressed is not called.
        InformationPlaceholderFragment.getInstance().showMainFragment();
    }
}
