/*
 * Shows device settings on the watch: a vibration toggle, a second toggle whose label depends on
 * the device type, and an LED brightness bar that moves in steps of ten. Initial states come from
 * the shared WearHelper.values map. Each user change is shown in the view first and then sent
 * through ConnectionHelper.checkNodes as a {path, old, new} triple. Local ACTION_SEND broadcasts
 * with "path" and "message" extras update the matching control, and onResult puts a control back
 * from args[1] when a send reports an error. The receiver and the ConnectionHelper listener are
 * added in onCreateView and removed in onDestroyView, so the two must stay paired.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.wear.helper.ConnectionHelper;
import com.belmelio.app.sbapp.wear.helper.WearHelper;

public class SettingsFragment extends Fragment implements ConnectionHelper.ConnectionResultListener {

    /**
     * The inflated layout; toggle, onResult and MessageReceiver all look controls up through it,
     * and a null value makes the update methods do nothing.
     */
    private View rootView;
    /**
     * Set to null after unregistering so onDestroyView unregisters it only once.
     */
    private MessageReceiver messageReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (WearHelper.isDisplayShapeRound) {
            rootView = inflater.inflate(R.layout.round_frag_settings, container, false);
        } else {
            rootView = inflater.inflate(R.layout.rect_frag_settings, container, false);
        }

        TextView labelToggleIndicatorLamp = (TextView)rootView.findViewById(R.id.labelToggleIndicatorLamp);
        // Only the label text depends on the device type; the toggle still uses the
        // charge-indicator-lamp path in toggle() and in the receiver.
        if(WearHelper.getDeviceType() == Konstanten.TYPE_VOLCANO_HY) {
            // The Volcano uses this toggle for the display on cooling:
            labelToggleIndicatorLamp.setText("Display on cooling");
        }
        else {
            labelToggleIndicatorLamp.setText("Charge indicator lamp");
        }

        ImageView toggleVibration = (ImageView) rootView.findViewById(R.id.toggleVibrationDevice);
        toggleVibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle((ImageView) view);
            }
        });

        ImageView toggleIndicatorLamp = (ImageView) rootView.findViewById(R.id.toggleIndicatorLamp);
        toggleIndicatorLamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle((ImageView) view);
            }
        });

        // A missing key gives null, which updateToggleButton shows as off.
        String value = WearHelper.values.get("/sub-vap/setting/vibration");
        updateVibration(rootView, value);
        value = WearHelper.values.get("/sub-vap/setting/charge-indicator-lamp");
        updateChargeIndLamp(rootView, value);

        value = WearHelper.values.get("/sub-vap/setting/brightness");
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.settingLed);
        // Defaults to 100 when no brightness is stored; a stored value that is not a decimal
        // integer makes new Integer throw.
        int iValue = 100;
        if (value != null) {
            iValue = new Integer(value);
        }
        progress.setProgress(iValue);

        View v = rootView.findViewById(R.id.buttonLedDecrease);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the bar's current progress, so the old value sent is whatever is on
                // screen, including values set by earlier broadcasts.
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.settingLed);
                int oldValue = progress.getProgress();
                // Clamped at 0, so a bar at 5 goes to 0 and sends "5" and "0".
                int newValue = Math.max(oldValue - 10, 0);
                progress.setProgress(newValue);

                String[] updateMsg = new String[] {
                        "/sub-vap/setting/brightness",
                        String.valueOf(oldValue),
                        String.valueOf(newValue)
                };
                // The old value travels with the message so that an error result can put the bar
                // back to it through onResult.
                ConnectionHelper.getInstance().checkNodes(getActivity().getApplicationContext(), updateMsg);
            }
        });

        v = rootView.findViewById(R.id.buttonLedIncrease);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.settingLed);
                int oldValue = progress.getProgress();
                // Clamped at 100, so a bar at 95 goes to 100 and sends "95" and "100".
                int newValue = Math.min(oldValue + 10, 100);
                progress.setProgress(newValue);
                String[] updateMsg = new String[] {
                        "/sub-vap/setting/brightness",
                        String.valueOf(oldValue),
                        String.valueOf(newValue)
                };
                ConnectionHelper.getInstance().checkNodes(getActivity().getApplicationContext(), updateMsg);
            }
        });

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach the receiver.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, intentFilter);

        // Registers this fragment for the onResult callbacks of checkNodes.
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
     * Finds which toggle was tapped by comparing view identity with the two layout ids, then flips
     * the state held in the view's tag. Example: tag "on" sends old "true" and new "false", and
     * shows switch_off.
     */
    private void toggle(ImageView toggle) {

        String path = "";
        if (toggle == rootView.findViewById(R.id.toggleVibrationDevice)) {
            path = "/sub-vap/setting/vibration";
        } else if (toggle == rootView.findViewById(R.id.toggleIndicatorLamp)) {
            path = "/sub-vap/setting/charge-indicator-lamp";
        }

        // Any tag other than "on", including null, counts as off.
        boolean isOn = "on".equals(toggle.getTag());

        String oldValue = String.valueOf(isOn);
        String newValue = String.valueOf(!isOn);

        if (isOn) {
            toggle.setTag("off");
            toggle.setImageResource(R.drawable.switch_off);
        } else {
            toggle.setTag("on");
            toggle.setImageResource(R.drawable.switch_on);
        }

        String[] updateMsg = new String[]{
                path,
                oldValue,
                newValue
        };
        ConnectionHelper.getInstance().checkNodes(getActivity().getApplicationContext(), updateMsg);
    }

    /**
     * Boolean.valueOf treats only "true" (ignoring case) as on, so null or any other text shows
     * off. The tag is kept in step with the image because toggle() reads the state from the tag.
     */
    private void updateToggleButton(final ImageView toggle, final String msg) {

        boolean isOn = false;
        if (msg != null) {
            isOn = Boolean.valueOf(msg);
        }

        if (isOn) {
            toggle.setTag("on");
            toggle.setImageResource(R.drawable.switch_on);
        } else {
            toggle.setTag("off");
            toggle.setImageResource(R.drawable.switch_off);
        }
    }

    /**
     * Posts the change to the UI thread so it can be called from broadcast or connection
     * callbacks. It does nothing when the fragment has no activity.
     */
    private void updateVibration(final View rootView, final String msg) {
        if (rootView == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView toggle = (ImageView) rootView.findViewById(R.id.toggleVibrationDevice);
                    updateToggleButton(toggle, msg);
                }
            });
        }
    }

    private void updateChargeIndLamp(final View rootView, final String msg) {
        if (rootView == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView toggle = (ImageView) rootView.findViewById(R.id.toggleIndicatorLamp);
                    updateToggleButton(toggle, msg);
                }
            });
        }
    }

    /**
     * Works like updateVibration, but msg must be a decimal integer string, because no default is
     * applied here.
     */
    private void updateBrightness(final View rootView, final String msg) {
        if (rootView == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.settingLed);
                    progress.setProgress(new Integer(msg));
                }
            });
        }
    }

    /**
     * Acts only on errors; on success the view already shows the new value. args[0] picks the
     * control, and args[1], the old value in the triples built here, is shown again.
     */
    @Override
    public void onResult(String[] args, final String error) {
        if (error != null) {
            failure(error);
            if (args != null) {
                if ("/sub-vap/setting/vibration".equals(args[0])) {
                    updateVibration(rootView, args[1]);
                } else if ("/sub-vap/setting/charge-indicator-lamp".equals(args[0])) {
                    updateChargeIndLamp(rootView, args[1]);
                } else if ("/sub-vap/setting/brightness".equals(args[0])) {
                    updateBrightness(rootView, args[1]);
                }
            }
        }
    }

    private void failure(String error) {
        WearHelper.failure(getActivity(), error);
    }

    /**
     * Routes broadcasts by their "path" extra to the matching update method; unknown paths are
     * ignored.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (rootView == null) {
                return;
            }
            String path = intent.getStringExtra("path");
            String msg = intent.getStringExtra("message");

            if ("/sub-vap/setting/vibration".equals(path)) {
                updateVibration(rootView, msg);
            } else if ("/sub-vap/setting/charge-indicator-lamp".equals(path)) {
                updateChargeIndLamp(rootView, msg);
            } else if ("/sub-vap/setting/brightness".equals(path)) {
                updateBrightness(rootView, msg);
            } else if ("/sub-vap/error".equals(path)) {
                failure(msg);
            }
        }
    }
}
