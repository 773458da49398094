/*
 * Shows a fixed list of seven plants, each with a name, a plant part and a temperature, and lets
 * the user open a plant's details or send its temperature as a target. Tapping a name or part
 * passes the plant name and three drawable ids to the navigation handler, which must be set
 * through setNavigationHandler before the tap for anything to open. Tapping a temperature opens a
 * confirm dialog whose OK button sends a local ACTION_SEND broadcast carrying that temperature. A
 * local receiver, registered in onCreateView and unregistered in onDestroyView, refreshes the
 * cached temperature TextViews when a broadcast with the "/sub-vap/t/unit-c" path arrives. The
 * static isOnScreen flag is set when the view is created and cleared on header back.
 */
package com.belmelio.app.sbapp.information;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;

public class AllPlantsFragment extends NestedFragment {
    private static final String TAG = "AllPlantsFragment";

    /**
     * Static, so it is shared by every instance; it is set in onCreateView and cleared only in
     * onHeaderBackPressed, not when the view is destroyed.
     */
    public static boolean isOnScreen = false;
    private Typeface typeface;
    /**
     * Null until setNavigationHandler is called; showPlantInfo then skips navigation but still
     * tracks the analytics screen.
     */
    private InformationPlaceholderFragment.PlantNavigationHandler navHandler;
    /**
     * These seven views are cached so that updateTemperatureTextViews can rewrite them later
     * without the root view; they point into the most recently inflated layout.
     */
    private TextView eucalyptusTempText;
    private TextView hopsTempText;
    private TextView chamomileTempText;
    private TextView lavenderTempText;
    private TextView lemonBalmTempText;
    private TextView sageTempText;
    private TextView thymeTempText;

    /**
     * Each constant holds a string resource for the name, a raw temperature that is formatted only
     * through MVapUtility.createTemperatureString, and a string resource for the plant part.
     */
    private enum Plant {
        PlantEucalyptus(R.string.plants_eucalyptus, 130, R.string.plants_part_leaves),
        PlantHops(R.string.plants_hops, 154, R.string.plants_part_cones),
        PlantChamomile(R.string.plants_chamomile, 190, R.string.plants_part_blossoms),
        PlantLavender(R.string.plants_lavender, 130, R.string.plants_part_blossoms),
        PlantLemonBalm(R.string.plants_lemon_balm, 142, R.string.plants_part_leaves),
        PlantSage(R.string.plants_sage, 190, R.string.plants_part_leaves),
        PlantThyme(R.string.plants_thyme, 190, R.string.plants_part_herb);

        private int name;
        private int temperature;
        private int part;

        Plant(int name, int temperature, int part) {
            this.name = name;
            this.temperature = temperature;
            this.part = part;
        }

        public int plant() {
            return name;
        }

        public int temperature() {
            return temperature;
        }

        public int part() {
            return part;
        }
    }

    /**
     * Inner, not static, so onReceive can reach this fragment's cached TextViews through
     * updateTemperatureTextViews.
     */
    private class MessageReceiver extends BroadcastReceiver {
        public MessageReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("path");
            Konstanten.Source source = (Konstanten.Source) intent.getSerializableExtra("sub.src");
            // Putting the constant first makes a broadcast without a "path" extra fall through
            // instead of throwing; every other path, including the one setTemperature sends, is
            // ignored.
            if ("/sub-vap/t/unit-c".equals(path)) {
                //Update current temperature unit in text TextViews
                updateTemperatureTextViews();
            }
        }
    }

    private MessageReceiver messageReceiver;

    public void setNavigationHandler(InformationPlaceholderFragment.PlantNavigationHandler navigationHandler) {
        navHandler = navigationHandler;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "AllPlantsFragment - onCreateView");
        // With no container nothing below runs, so no views are cached, isOnScreen stays unchanged
        // and no receiver is registered.
        if (container == null) {
            return null;
        }

        // The typeface must be ready before changeTextViewFonts runs at the end of this method.
        typeface = MVapUtility.createTypefaceDefault(getActivity());
        View view = inflater.inflate(R.layout.fragment_plants, container, false);

        eucalyptusTempText = view.findViewById(R.id.plantTemperature1);
        hopsTempText = view.findViewById(R.id.plantTemperature2);
        chamomileTempText = view.findViewById(R.id.plantTemperature3);
        lavenderTempText = view.findViewById(R.id.plantTemperature4);
        lemonBalmTempText = view.findViewById(R.id.plantTemperature5);
        sageTempText = view.findViewById(R.id.plantTemperature6);
        thymeTempText = view.findViewById(R.id.plantTemperature7);

        // Each row's three ids share the same number and are wired to the same Plant, so row 1
        // shows eucalyptus name, part and temperature; a tap on name or part opens details, a tap
        // on the temperature opens the confirm dialog.
        initPlantTextView(view, R.id.plantTitle1, AllPlantsFragment.Plant.PlantEucalyptus);
        initPlantPartTextView(view, R.id.plantPart1, AllPlantsFragment.Plant.PlantEucalyptus);
        initTemperatureTextView(view, R.id.plantTemperature1, AllPlantsFragment.Plant.PlantEucalyptus);

        initPlantTextView(view, R.id.plantTitle2, AllPlantsFragment.Plant.PlantHops);
        initPlantPartTextView(view, R.id.plantPart2, AllPlantsFragment.Plant.PlantHops);
        initTemperatureTextView(view, R.id.plantTemperature2, AllPlantsFragment.Plant.PlantHops);

        initPlantTextView(view, R.id.plantTitle3, AllPlantsFragment.Plant.PlantChamomile);
        initPlantPartTextView(view, R.id.plantPart3, AllPlantsFragment.Plant.PlantChamomile);
        initTemperatureTextView(view, R.id.plantTemperature3, AllPlantsFragment.Plant.PlantChamomile);

        initPlantTextView(view, R.id.plantTitle4, AllPlantsFragment.Plant.PlantLavender);
        initPlantPartTextView(view, R.id.plantPart4, AllPlantsFragment.Plant.PlantLavender);
        initTemperatureTextView(view, R.id.plantTemperature4, AllPlantsFragment.Plant.PlantLavender);

        initPlantTextView(view, R.id.plantTitle5, AllPlantsFragment.Plant.PlantLemonBalm);
        initPlantPartTextView(view, R.id.plantPart5, AllPlantsFragment.Plant.PlantLemonBalm);
        initTemperatureTextView(view, R.id.plantTemperature5, AllPlantsFragment.Plant.PlantLemonBalm);

        initPlantTextView(view, R.id.plantTitle6, AllPlantsFragment.Plant.PlantSage);
        initPlantPartTextView(view, R.id.plantPart6, AllPlantsFragment.Plant.PlantSage);
        initTemperatureTextView(view, R.id.plantTemperature6, AllPlantsFragment.Plant.PlantSage);

        initPlantTextView(view, R.id.plantTitle7, AllPlantsFragment.Plant.PlantThyme);
        initPlantPartTextView(view, R.id.plantPart7, AllPlantsFragment.Plant.PlantThyme);
        initTemperatureTextView(view, R.id.plantTemperature7, AllPlantsFragment.Plant.PlantThyme);

        // Runs after all texts are set and walks the whole inflated tree, not only the plant rows.
        changeTextViewFonts(view);

        isOnScreen = true;

        //Register a message receiver to handle received sub-messages
        registerMessageReceiver();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the field afterwards makes a second call a no-op; without a context the
        // receiver is dropped without being unregistered.
        if(messageReceiver != null) {
            Context context = getContext();
            if(context != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
            }

            messageReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onHeaderBackPressed() {
        isOnScreen = false;
        super.onHeaderBackPressed();
    }

    /**
     * A new receiver is created and registered on every onCreateView; if there is no context, the
     * field is still set but nothing is registered.
     */
    private void registerMessageReceiver() {
        // This filter also matches the broadcasts sent by setTemperature. onReceive ignores their
        // "/sub-vap/temperature/target/plant" path.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();
        Context context = getContext();
        if(context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, filter);
        }
    }

    /**
     * Analytics tracking happens whether or not a navigation handler is set.
     */
    private void showPlantInfo(Plant plant) {
        if(navHandler != null) {
            navHandler.onPlantsInformation(getPlantName(plant), getResIdsDrawables(plant));
        }

        // The device type comes from the "DeviceType" argument, so the value set by the host
        // fragment decides what is reported.
        AnalyticsTracker.getInstance().trackScreen(getActivity(), R.string.analyticsTrackerScreenNamePlantPhotos, getDeviceType());
    }

    /**
     * Falls back to the Crafty type when there are no arguments or no "DeviceType" key.
     */
    private int getDeviceType() {
        int deviceType = Konstanten.TYPE_CRAFTY1;
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceType = bundle.getInt("DeviceType", Konstanten.TYPE_CRAFTY1);
        }
        return deviceType;
    }

    private int[] getResIdsDrawables(Plant plant) {

        // The all-zero array is only returned when plant matches none of the seven constants, for
        // example when it is null.
        int[] resIds = new int[] {0,0,0};

        if(Plant.PlantEucalyptus == plant) {
            resIds = new int[] {R.drawable.eucalyptus0, R.drawable.eucalyptus1, R.drawable.eucalyptus2};
        } else if(Plant.PlantHops == plant) {
            resIds = new int[] {R.drawable.hop0, R.drawable.hop1, R.drawable.hop2};
        } else if(Plant.PlantChamomile == plant) {
            resIds = new int[] {R.drawable.chamomile0, R.drawable.chamomile1, R.drawable.chamomile2};
        } else if(Plant.PlantLavender == plant) {
            resIds = new int[] {R.drawable.lavender0, R.drawable.lavender1, R.drawable.lavender2};
        } else if(Plant.PlantLemonBalm == plant) {
            resIds = new int[] {R.drawable.balm0, R.drawable.balm1, R.drawable.balm2};
        } else if(Plant.PlantSage == plant) {
            resIds = new int[] {R.drawable.sage0, R.drawable.sage1, R.drawable.sage2};
        } else if(Plant.PlantThyme == plant) {
            resIds = new int[] {R.drawable.thyme0, R.drawable.thyme1, R.drawable.thyme2};
        }

        return resIds;
    }

    private void initPlantTextView(View v, int id, final AllPlantsFragment.Plant plant)
    {
        TextView tv = v.findViewById(id);
        // The same click action is attached to the name and, in initPlantPartTextView, to the
        // part, so either opens the details.
        tv.setText(getPlantName(plant));
        tv.setOnClickListener(view -> showPlantInfo(plant));
    }

    private void initPlantPartTextView(View v, int id, final AllPlantsFragment.Plant plant) {
        TextView tv = v.findViewById(id);
        tv.setText(getPlantPart(plant));
        tv.setOnClickListener(view -> showPlantInfo(plant));
    }

    private String getPlantName(Plant plant) {
        // Needs the fragment to be attached, because getActivity() is dereferenced directly.
        return getActivity().getResources().getString(plant.plant());
    }

    private String getPlantPart(Plant plant) {
        return getActivity().getResources().getString(plant.part());
    }

    private void initTemperatureTextView(View v, int id, final AllPlantsFragment.Plant plant) {
        TextView tv = v.findViewById(id);
        // Captured once, so the dialog and the broadcast use the same value that the TextView
        // shows.
        final int temperature = plant.temperature();
        tv.setText(MVapUtility.createTemperatureString(getContext(), temperature));
        tv.setOnClickListener(view -> showConfirmDialog(temperature, plant));
    }

    private void updateTemperatureTextViews() {
        // getActivity() must be non-null when this is called; the context check inside then
        // returns silently if the fragment has been detached by the time the runnable runs.
        getActivity().runOnUiThread(() -> {
            Context context = getContext();
            if (context == null) {
                return;
            }
            // Every row is rebuilt from the enum value, so any change in the unit setting that
            // createTemperatureString reads is reflected in all seven texts.
            int temperature = AllPlantsFragment.Plant.PlantEucalyptus.temperature();
            eucalyptusTempText.setText(MVapUtility.createTemperatureString(context, temperature));

            temperature = AllPlantsFragment.Plant.PlantHops.temperature();
            hopsTempText.setText(MVapUtility.createTemperatureString(context, temperature));

            temperature = AllPlantsFragment.Plant.PlantChamomile.temperature();
            chamomileTempText.setText(MVapUtility.createTemperatureString(context, temperature));

            temperature = AllPlantsFragment.Plant.PlantLavender.temperature();
            lavenderTempText.setText(MVapUtility.createTemperatureString(context, temperature));

            temperature = AllPlantsFragment.Plant.PlantLemonBalm.temperature();
            lemonBalmTempText.setText(MVapUtility.createTemperatureString(context, temperature));

            temperature = AllPlantsFragment.Plant.PlantSage.temperature();
            sageTempText.setText(MVapUtility.createTemperatureString(context, temperature));

            temperature = AllPlantsFragment.Plant.PlantThyme.temperature();
            thymeTempText.setText(MVapUtility.createTemperatureString(context, temperature));
        });
    }

    /**
     * Sends the raw temperature under "message" with the handheld-button source; the receiver
     * registered here also gets it but ignores this path. getContext() must be non-null.
     */
    private void setTemperature(int temperature) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra("sub.src", Konstanten.Source.HANDHELD_BUTTON);
        intent.putExtra("path", "/sub-vap/temperature/target/plant");
        intent.putExtra("message", temperature);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Returns without showing anything if the fragment is no longer attached to an activity.
     */
    private void showConfirmDialog(final int temperature, final Plant plant) {

        FragmentActivity activity = getActivity();
        if(activity == null) return;

        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);

        TextView tv = dialog.findViewById(R.id.popupDialogText);
        // The prompt uses the same temperature formatting as the row that was tapped.
        tv.setText(getString(R.string.dialog_set_temperature_confirm, MVapUtility.createTemperatureString(getContext(), temperature)));
        Typeface tf = MVapUtility.createTypefaceDefault(activity);
        MVapUtility.setTypeface(tv, tf);

        Button buttonOK = dialog.findViewById(R.id.popupDialogOkButton);
        // The broadcast is sent before the dialog closes, and the tap is tracked with a per-plant
        // label only after OK, never for No.
        buttonOK.setOnClickListener(view -> {
            setTemperature(temperature);
            dialog.dismiss();

            AnalyticsTracker.getInstance().trackTouch(getAnalyticsPlantTempLabel(plant), getDeviceType());
        });

        Button buttonNo = dialog.findViewById(R.id.popupDialogNoButton);
        buttonNo.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * The literal fallback label is only reached when plant matches none of the constants, for
     * example when it is null.
     */
    private String getAnalyticsPlantTempLabel(final Plant plant) {
        if(Plant.PlantEucalyptus == plant) {
            return getString(R.string.analyticsTrackerUiElementLabelPlantEucalyptusTemperature);
        } else if(Plant.PlantHops == plant) {
            return getString(R.string.analyticsTrackerUiElementLabelPlantHopsTemperature);
        } else if(Plant.PlantChamomile == plant) {
            return getString(R.string.analyticsTrackerUiElementLabelPlantChamomileTemperature);
        } else if(Plant.PlantLavender == plant) {
            return getString(R.string.analyticsTrackerUiElementLabelPlantLavenderTemperature);
        } else if(Plant.PlantLemonBalm == plant) {
            return getString(R.string.analyticsTrackerUiElementLabelPlantLemonBalmTemperature);
        } else if(Plant.PlantSage == plant) {
            return getString(R.string.analyticsTrackerUiElementLabelPlantSageTemperature);
        } else if(Plant.PlantThyme == plant) {
            return getString(R.string.analyticsTrackerUiElementLabelPlantThymeTemperature);
        }

        return "Button Plant ? Temperature";
    }

    /**
     * Each exception is caught in the call where it occurs, so a failure in one child is logged
     * and its parent's loop carries on with the remaining siblings.
     */
    private void changeTextViewFonts(final View view) {
        try
        {
            if (view instanceof ViewGroup)
            {
                // recursive call
                for (int i=0; i<((ViewGroup)view).getChildCount(); i++)
                    changeTextViewFonts(((ViewGroup) view).getChildAt(i));
            }
            else if (view instanceof TextView)
            {
                // Title TextViews and every other TextView get the same typeface, so every
                // TextView in the tree ends up with it.
                if (view.getId() == R.id.plantTitle1
                        || view.getId() == R.id.plantTitle2
                        || view.getId() == R.id.plantTitle3
                        || view.getId() == R.id.plantTitle4
                        || view.getId() == R.id.plantTitle5
                        || view.getId() == R.id.plantTitle6
                        || view.getId() == R.id.plantTitle7) {
                    ((TextView) view).setTypeface(typeface);
                }
                else {
                    ((TextView) view).setTypeface(typeface);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Couldn't change custom font!");
        }
    }

    /**
     * Stores msg under "msg". getDeviceType reads "DeviceType", so a fragment made here reports the Crafty type.
     */
    public static AllPlantsFragment newInstance(String msg) {
        AllPlantsFragment frag = new AllPlantsFragment();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        frag.setArguments(args);
        return frag;
    }
}
