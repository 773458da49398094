/*
 * Shows device information in a tab. It inflates the layout, fills the text views from the
 * arguments bundle, and starts a timer that redraws the temperature graph about once a second. It
 * then registers a local broadcast receiver on ACTION_SEND that sends each message, chosen by its
 * "path" extra, to one text view or to the graph. onDestroyView unregisters the receiver and
 * cancels the timer, and resetView blanks the text views on the UI thread, so it can be called
 * from any thread.
 */
package com.belmelio.app.sbapp.volcano;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.ITabFragment;
import com.belmelio.app.sbapp.utility.MVapUtility;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * Tab fragment to display volatile data about the device. Not for user actions.
 *
 */


public class DeviceTabFragment extends Fragment implements ITabFragment {
    private static final String TAG = "DeviceTabFragment";

    /**
     * Axis labels beside the graph, set only by updateTemperatureUnit; the layout must contain
     * both, since that method does not null-check them.
     */
    private TextView graphMiddleYText, graphTopYText;
    private TemperatureGraph temperatureGraph;
    private TextView operationTimeText;
    private TextView firmwareText;
    private TextView bleFirmwareText;
    private TextView bluetoothText;
    private TextView serialNumberText;
    /**
     * Created in registerMessageReceiver and set back to null in onDestroyView.
     */
    private MessageReceiver messageReceiver;
    /**
     * Created by setupGraphTimer and cancelled in onDestroyView; it is never set back to null.
     */
    private Timer graphTimer;

    @Override
    public boolean isOnRootFragment(){
        return true;
    }

    @Override
    public void onLostFocus(){        // no functionality for this tab fragment
    }

    @Override
    public void onBackPressed(){
        // Rather than popping anything itself, a back press broadcasts value 0 on the navtotab
        // path, tagged as a handheld-button source.
        MVapUtility.broadcastValue(getActivity(), "/sbbs/navtotab", 0, Konstanten.Source.HANDHELD_BUTTON);
    }

    /**
     * OnCreateActions
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState saved instance state
     * @return rootView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment has no view; no timer or receiver is created, so
        // onDestroyView finds nothing to release.
        if(container == null)
            return null;
        View rootView = inflater.inflate(R.layout.volcano_tab_device, container, false);
        if(rootView == null) return null;
        FragmentActivity activity = getActivity();
        // Without an activity, the inflated view is returned as laid out: no references are set,
        // and neither the timer nor the receiver is started.
        if(activity == null)
            return rootView;

        Bundle arguments = getArguments();


        Typeface defaultTypeFace = MVapUtility.createTypefaceDefault(activity);

        // 1. Create references
        temperatureGraph = rootView.findViewById(R.id.temperatureGraph);
        operationTimeText = rootView.findViewById(R.id.operationTimeText);
        firmwareText = rootView.findViewById(R.id.firmwareText);
        bleFirmwareText = rootView.findViewById(R.id.firmwareBleText);
        bluetoothText = rootView.findViewById(R.id.bluetoothText);
        serialNumberText = rootView.findViewById(R.id.serialNumberText);
        graphMiddleYText = rootView.findViewById(R.id.tempGraphMiddleYText);
        graphTopYText = rootView.findViewById(R.id.tempGraphTopYText);

        // 2. Finish setup:
        setupGraphTimer();
        // References must be assigned before these calls, because updateTemperatureUnit uses
        // graphTopYText and graphMiddleYText directly.
        setupAppVersionText(rootView);
        updateTemperatureUnit();

        // 3. Get data from the Bundle
        updateTextFromInstance(arguments);
        // 4. Finally update the TextViews with the correct Typeface
        MVapUtility.setTypefaceToTextViews(rootView, defaultTypeFace);
        // The receiver is registered last, so any broadcast it handles finds the text view fields
        // already assigned.
        registerMessageReceiver();


        return rootView;
    }

    private void registerMessageReceiver() {
        // register to receive broadcasts
        IntentFilter dataLayerFilter = new IntentFilter(Intent.ACTION_SEND);
        // The receiver is an inner class, so it reads and writes this fragment's view fields
        // directly.
        messageReceiver = new DeviceTabFragment.MessageReceiver();

        Context context = getContext();
        if(context != null) {
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(messageReceiver, dataLayerFilter);
        }
    }

    /**
     * Setup the text containing the app version if available
     */
    private void setupAppVersionText(View rootView){
        TextView appVersionText = rootView.findViewById(R.id.appVersionText);
        if(appVersionText == null)
            return;
        // This placeholder stays visible if the package lookup throws.
        String versionText = "?";
        try {
            PackageInfo packageInfo = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(),0);
            // For example, versionName "1.2" with versionCode 34 gives "1.2 - 34".
            versionText = packageInfo.versionName + " - " + packageInfo.versionCode;
        } catch(Exception ex){}
        appVersionText.setText(versionText);
    }

    /**
     * Updates the textfields beside the temperature graph
     * with the correctly formated temperature (either °C or °F)
     */
    private void updateTemperatureUnit(){
        // The top label shows 230 degrees and the middle label 115, half of it;
        // createTemperatureString formats each value in the current unit.
        String graphTopYTextString = MVapUtility.createTemperatureString(getContext(), 230);
        String graphMiddleYTextString = MVapUtility.createTemperatureString(getContext(), 115);
        graphTopYText.setText(graphTopYTextString);
        graphMiddleYText.setText(graphMiddleYTextString);
    }

    /**
     * Setup a timer for redrawing the temperature graph.
     */
    private void setupGraphTimer() {
        if(temperatureGraph != null) {
            // The graph view is forced to a software layer before periodic redraws start.
            temperatureGraph.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            graphTimer = new Timer("graphTimer");
            TimerTask graphTimerTask = new TimerTask() {
                @Override
                public void run() {     // timer thread, redraw is posted to the UI thread
                    Activity activity = getActivity();
                    if(activity != null) {
                        // Runs on the timer thread, so invalidate is posted to the UI thread; once
                        // the fragment is detached, getActivity returns null and the tick is
                        // skipped.
                        activity.runOnUiThread(() -> temperatureGraph.invalidate());
                    }
                }
            };
            // The first redraw comes after 100 ms, then roughly every 1000 ms.
            graphTimer.schedule(graphTimerTask, 100, 1000);
        }
    }

    /**
     * Updates the UI using the values stored in the Bundle.
     *
     * @param state the arguments bundle holding the device values
     */
    private void updateTextFromInstance(Bundle state) {
        // With no arguments, the text views keep whatever the layout defines.
        if(state == null){
            Log.d(TAG, "Bundle is null.");
            return;
        }
        // Get values with keys
        if(operationTimeText != null) {
            operationTimeText.setText(state.getString("OperationTime"));
        }

        if(firmwareText != null) {
            firmwareText.setText(state.getString("Firmware"));
        }

        if(bleFirmwareText != null) {
            // The BLE firmware arrives as a byte array, unlike the other values, and is turned
            // into text by the utility.
            bleFirmwareText.setText(MVapUtility.toStringBleFirmware(state.getByteArray("BLE_Firmware")));
        }

        if(bluetoothText != null) {
            bluetoothText.setText(state.getString("Bluetooth"));
        }
        if(serialNumberText != null) {
            serialNumberText.setText(state.getString("SerialNumber"));
        }
    }

    /**
     * Unregister receivers.
     */
    @Override public void onDestroyView() {
        if (messageReceiver != null) {
            Context context = getContext();
            if(context != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
            }
            messageReceiver = null;
        }
        if(graphTimer != null) {
            // Cancelling stops further redraw ticks once the view is gone.
            graphTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Resets all items in DeviceTab to "not available"
     */
    public void resetView(){
        FragmentActivity activity = getActivity();
        if(activity == null)
            return;
        // All view changes are posted to the UI thread, so callers may be on a background thread.
        activity.runOnUiThread(() -> {
            String notAvailableText = activity.getResources().getString(R.string.not_available);

            if(operationTimeText != null)         operationTimeText.setText(notAvailableText);
            if(serialNumberText != null)          serialNumberText.setText(notAvailableText);
            if(firmwareText != null)              firmwareText.setText(notAvailableText);
            if(bleFirmwareText != null)           bleFirmwareText.setText(notAvailableText);
            if(bluetoothText != null)             bluetoothText.setText(notAvailableText);
        });
    }

    /**
     * MessageReceiver
     * used to receive input data from the remote device (the Volcano)
     */

    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The path extra selects the branch below; a path with no match changes nothing.
            String path = intent.getStringExtra("path");
            String valueString = "";
            try {
                // getStringExtra returns null when the extra is absent; the branches below either
                // null-check the value or pass it straight to setText.
                valueString = intent.getStringExtra("message");
            } catch (Exception ex)  {
                // already initialized, ignore
            }

            if("/sub-vap/temperature/current".equals(path)){
                if(temperatureGraph != null) {
                    // The float is truncated, so 185.7 becomes 185; a missing value defaults to
                    // -1, which addPoint drops because it keeps only values above zero.
                    temperatureGraph.addPoint((int) intent.getFloatExtra("value", -1));
                }
            } else if ("/sbbs/heat/op-h".equals(path)) { // operation time (hours)
                if(operationTimeText != null) {
                    // Hours are passed with null minutes, and the op-min branch passes minutes
                    // with null hours; both start from the text on screen, so the two messages
                    // build one combined string.
                    CharSequence result = MVapUtility.computeUpdatedOperationTimeText(getContext(),
                            operationTimeText.getText().toString(), String.valueOf(intent.getIntExtra("value", 0)), null);
                    operationTimeText.setText(result);
                }
            } else if ("/sbbs/heat/op-min".equals(path)) { // operation time (minutes)
                if(operationTimeText != null) {
                    CharSequence result = MVapUtility.computeUpdatedOperationTimeText(getContext(),
                            operationTimeText.getText().toString(), null, String.valueOf(intent.getIntExtra("value", 0)));
                    operationTimeText.setText(result);
                }
            } else if ("/sub-vap/temperature/target".equals(path)) { // target temperature (degrees)
                if(temperatureGraph != null) {
                    // The target lives in a static field of TemperatureGraph. A missing value
                    // gives 0, whose line falls at the bottom edge (y equals height), so onDraw
                    // skips it.
                    temperatureGraph.setTarget((int) intent.getFloatExtra("value", 0));
                }
            } else if ("/sbbs/op-time".equals(path)) { // operation time (String)
                if(operationTimeText != null) {
                    operationTimeText.setText(valueString);
                }
            } else if ("/sbbs/serialno".equals(path)) {     // serial number
                if(serialNumberText != null) {
                    serialNumberText.setText(valueString);
                }
            } else if ("/sbbs/firmware".equals(path)) {     // firmware version
                if(firmwareText != null) {
                    // Only the first six characters are kept, so "1.2.34-beta" shows as "1.2.34".
                    if(valueString != null && valueString.length() > 6)
                        valueString = valueString.substring(0, 6);
                    firmwareText.setText(valueString);
                }
            } else if ("/sbbs/firmware-ble".equals(path)) { // BLE chip firmware
                // This text changes only for values longer than six characters; shorter or null
                // values leave the previous text in place.
                if(bleFirmwareText != null && valueString != null && valueString.length() > 6) {
                    bleFirmwareText.setText(valueString.substring(0, 6));
                }
            } else if ("/sbbs/ble-adr".equals(path)) { // bluetooth address
                if(bluetoothText != null) {
                    bluetoothText.setText(valueString);
                }
            } else if ("/sub-vap/t/unit-c".equals(path)) { // Temperature unit (°C or °F)
                // The message content is not read; the axis labels are simply re-rendered in the
                // current unit.
                updateTemperatureUnit();
            }
        }
    }
}
