/*
 * Shows one plant's detail page: the plant name as the header and three captioned photos, each
 * caption built from a string resource formatted with that name. The name and the photo drawable
 * IDs are read from the fragment arguments under the two keys below. The header back button
 * returns to the plant list through the information placeholder singleton.
 */
package com.belmelio.app.sbapp.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.MVapUtility;

public class PlantInfoFragment extends NestedFragment {

    public static final String KEY_PLANT_PHOTOS = "belmelio.plant.photos";
    public static final String KEY_PLANT_NAME = "belmelio.plant.plant";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container or no arguments, no view is built, because both the name and the
        // photos come from the arguments.
        if (container == null || getArguments() == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_plant_information, container, false);

        String plantName = getArguments().getString(KEY_PLANT_NAME);
        // The array must hold at least three drawable IDs, because indexes 0 to 2 are read below
        // in the same order as the three captions.
        int photos[] = getArguments().getIntArray(KEY_PLANT_PHOTOS);
        TextView tv = view.findViewById(R.id.plant_information_header);
        tv.setText(plantName);

        tv = view.findViewById(R.id.plant_information_text1);
        tv.setText(getString(R.string.plant_macrophoto1_text, plantName));
        ImageView iv = view.findViewById(R.id.plant_information_image1);
        iv.setImageResource(photos[0]);
        
        tv = view.findViewById(R.id.plant_information_text2);
        tv.setText(getString(R.string.plant_macrophoto2_text, plantName));
        iv = view.findViewById(R.id.plant_information_image2);
        iv.setImageResource(photos[1]);

        tv = view.findViewById(R.id.plant_information_text3);
        tv.setText(getString(R.string.plant_macrophoto3_text, plantName));
        iv = view.findViewById(R.id.plant_information_image3);
        iv.setImageResource(photos[2]);


        // Runs last, once the header and all captions are in the view, to apply the default
        // typeface across it.
        MVapUtility.setTypefaceToTextViews(view, MVapUtility.createTypefaceDefault(getActivity()));

        return view;
    }

    @Override
    public void onHeaderBackPressed() {
        InformationPlaceholderFragment.getInstance().showPlantsFragment();
    }
}
