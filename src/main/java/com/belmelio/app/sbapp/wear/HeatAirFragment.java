/*
 * Shows two on/off switches, for heat and air, and sends the user's changes to the device. Each
 * switch's ImageView keeps its state in its tag, either "on" or "off". A tap flips the image and
 * the tag at once, then sends the path with the old and new states as "true" or "false" through
 * ConnectionHelper.checkNodes. If the send fails, onResult shows the error and re-applies the old
 * state from args[1]. Starting states come from the cached WearHelper.values and later ones from
 * local broadcasts; the receiver and listener are added in onCreateView and removed in
 * onDestroyView.
 */
package com.belmelio.app.sbapp.wear;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.wear.helper.ConnectionHelper;
import com.belmelio.app.sbapp.wear.helper.WearHelper;

public class HeatAirFragment extends Fragment
        implements ConnectionHelper.ConnectionResultListener {
    private View rootView;

    private MessageReceiver messageReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (WearHelper.isDisplayShapeRound) {
            rootView = inflater.inflate(R.layout.round_frag_heat_air, container, false);
        } else {
            rootView = inflater.inflate(R.layout.rect_frag_heat_air, container, false);
        }

        ImageView toggle = (ImageView) rootView.findViewById(R.id.toggleHeat);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle((ImageView) v);
            }
        });

        toggle = (ImageView) rootView.findViewById(R.id.toggleAir);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle((ImageView) v);
            }
        });

        String heat = WearHelper.values.get("/sub-vap/heat");
        String air = WearHelper.values.get("/sub-vap/air");
        updateHeat(rootView, heat);
        updateAir(rootView, air);

        final IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, messageFilter);

        ConnectionHelper.getInstance().addListener(getActivity(), this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        ConnectionHelper.getInstance().removeListener(this);

        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * Finds the path by comparing the tapped view with the two switches by identity. A switch
     * showing on sends, for example, "/sub-vap/heat", "true", "false".
     */
    private void toggle(ImageView view) {
        String path = "";
        if (view == rootView.findViewById(R.id.toggleHeat))
            path = "/sub-vap/heat";
        else if (view == rootView.findViewById(R.id.toggleAir))
            path = "/sub-vap/air";

        // Any tag other than "on", including a null tag, counts as off.
        boolean wasOn = "on".equals(view.getTag());
        String oldValue = String.valueOf(wasOn);
        String newToggle = String.valueOf(!wasOn);

        // The image changes before the device confirms; a failed send reverts it through onResult.
        updateToggleImageAndTag(!wasOn, view);
        ConnectionHelper.getInstance().checkNodes(this.getActivity().getApplicationContext(), new String[]{
                path, oldValue,
                newToggle
        });
    }

    /**
     * Sets the tag together with the image so that the state read by toggle always matches what is
     * shown.
     */
    private void updateToggleImageAndTag(boolean on, ImageView toggle) {
        if (on) {
            boolean isHeat = toggle == rootView.findViewById(R.id.toggleHeat);
            toggle.setTag("on");

            if (isHeat)
                toggle.setImageResource(R.drawable.switch_on);
            else
                toggle.setImageResource(R.drawable.switch_on);
        } else {
            toggle.setTag("off");
            toggle.setImageResource(R.drawable.switch_off);
        }
    }

    /**
     * A null message means off. Boolean.valueOf gives true only for "true" in any letter case, so
     * any other text also shows off.
     */
    private void updateToggleButton(ImageView toggle, String msg) {
        boolean value = false;
        if (msg != null)
            value = Boolean.valueOf(msg);

        updateToggleImageAndTag(value, toggle);
    }

    /**
     * Posts the switch update to the UI thread. It is skipped when the fragment has no view or no
     * activity.
     */
    private void updateHeat(final View rootView, final String msg) {
        if (rootView == null)
            return;

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView toggle = (ImageView) rootView.findViewById(R.id.toggleHeat);
                    updateToggleButton(toggle, msg);
                }
            });
        }
    }

    private void updateAir(final View rootView, final String msg) {
        if (rootView == null)
            return;

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView toggle = (ImageView) rootView.findViewById(R.id.toggleAir);
                    updateToggleButton(toggle, msg);
                }
            });
        }
    }

    /**
     * Only errors are handled. args[1] holds the state from before the tap, so re-applying it
     * undoes the optimistic switch change.
     */
    @Override
    public void onResult(String[] args, String error) {
        if (error != null) {
            failure(error);

            if (args != null) {
                if ("/sub-vap/heat".equals(args[0])) {
                    updateHeat(rootView, args[1]);
                } else if ("/sub-vap/air".equals(args[0])) {
                    updateAir(rootView, args[1]);
                }
            }
        }
    }

    private void failure(String message) {
        WearHelper.failure(getActivity(), message);
    }

    /**
     * Routes broadcasts by their "path" extra to the heat or air switch, or to the error display,
     * and ignores anything else.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            View view = rootView;
            if (view == null)
                return;

            String path = intent.getStringExtra("path");
            String message = intent.getStringExtra("message");
            if ("/sub-vap/heat".equals(path)) {

                updateHeat(rootView, message);

            } else if ("/sub-vap/air".equals(path)) {

                updateAir(rootView, message);

            } else if ("/sub-vap/error".equals(path)) {

                failure(message);
            }
        }
    }
}
