/*
 * Runs a firmware update of the connected device from a screen fragment. When the view is created,
 * the fragment starts listening for local broadcasts and asks the connector for the device's
 * firmware version. The "/sbbs/firmware" reply is compared with the bundled version to show either
 * an install button or an up-to-date status, unless the device is already in boot mode, in which
 * case the update starts at once. Pressing install asks for confirmation, stores a preference flag
 * and sends the device into boot mode; a later opmode or connection broadcast then calls
 * startFirmwareUpdate, which reads the bundled hex asset and hands it to BLEFSMUtility, whose
 * progress callbacks drive the progress visuals. The isUpdating flag blocks the update entry
 * points from starting a second run and is broadcast each time it changes.
 */
package com.belmelio.app.sbapp.volcano.information;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.BLEFSMUtility;
import com.belmelio.app.sbapp.utility.FirmwareImage;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.BLEConnectorVolcano;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FWUpdateFragment extends NestedFragment {

    private static final String TAG = "FWUpdateFrag";

    private TextView statusText;
    private View progressView;
    private ProgressBar progressBar;
    private TextView progressText;
    private ProgressBar awaitVersionSpinner;
    private BLEConnectorVolcano connector;
    private Dialog confirmStartDialog;
    private Button startUpdateButton;

    private Button backButton;

    private MessageReceiver messageReceiver;
    /**
     * Changed only through setUpdateMode; it becomes true when boot mode is requested or an update
     * starts, and false on the completion callback, on a failed start, or through resetView.
     */
    private boolean isUpdating = false;

    /**
     * Total page count of the running update, used as the denominator of the progress text; it
     * holds 1 while the device is being sent into boot mode.
     */
    private int updatePages = 1;

    /**
     * Read by the parent placeholder to refuse back navigation while an update runs.
     */
    public boolean isUpdateRunning() {
        return isUpdating;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Without a container no view is built, so no receiver is registered and no version
        // request is sent.
        if(container == null) {
            return null;
        }
        View newView = inflater.inflate(R.layout.fragment_volcano_fw_update, container, false);
        Context context = this.getContext();
        if(context != null) {
            // The receiver is registered before the version request is sent, so the
            // "/sbbs/firmware" reply has a listener; onDestroyView unregisters it.
            messageReceiver = new MessageReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, filter);
            connector = BLEConnectorVolcano.getInstance(context);
            if(connector != null) {
                connector.requestFirmwareVersion();
            }
        }
        TextView availVersion = newView.findViewById(R.id.avail_fw_version);
        startUpdateButton = newView.findViewById(R.id.install_fw_button);
        if(availVersion != null) {
            // Same version literal as the one compareFirmwareVersion checks against and the one in
            // the hex asset name.
            availVersion.setText("V01.03.00.00");
        }

        if(startUpdateButton != null) {
            // Stays disabled until compareFirmwareVersion finds the device older and
            // changeToCanStartVisuals enables it.
            startUpdateButton.setEnabled(false);
            startUpdateButton.setOnClickListener(view -> handleStartUpdateButton());
        }

        statusText = newView.findViewById(R.id.update_status_text);
        progressView = newView.findViewById(R.id.update_progress_view);
        progressBar = newView.findViewById(R.id.update_progress_bar);
        progressText = newView.findViewById(R.id.update_progress_text);
        awaitVersionSpinner = newView.findViewById(R.id.fw_version_progress);
        return newView;
    }

    @Override
    public void onDestroyView() {
        if(messageReceiver != null) {
            Context context = this.getContext();
            if (context != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
            }
            // Clearing the field lets the next onCreateView register a fresh receiver without a
            // double unregister here.
            messageReceiver = null;
        }
        super.onDestroyView();
    }

    private void compareFirmwareVersion(String currentFWVersion) {
        // Version replies that arrive during an update are ignored, so the progress visuals are
        // not replaced mid-update.
        if(isUpdating) {
            return;
        }
        if(currentFWVersion == null) {
            // A null reply is replaced by a zero version string so that the comparison never
            // receives null.
            currentFWVersion = "V00.00.00.00";
        }
        boolean isDeviceFWOlder = MVapUtility.isDeviceVersionOlder(currentFWVersion, "V01.03.00.00");
        Activity activity = getActivity();
        if(activity != null && awaitVersionSpinner != null){
            activity.runOnUiThread(() -> awaitVersionSpinner.setVisibility(View.GONE));
        }
        // Boot mode takes precedence over the version result: a device already in its bootloader
        // is updated immediately, whatever version it reports.
        if(VolcanoMainActivity.isDeviceInBoot()) {
            startFirmwareUpdate();
        } else if(isDeviceFWOlder) {
            changeToCanStartVisuals();
        } else {
            changeToUpToDateVisuals();
        }
    }

    /**
     * Shown after a failed update. It relabels the button to continue and shows the failure text;
     * re-enabling the button is left to setUpdateMode(false), which onComplete runs first.
     */
    private void changeToContinueVisuals() {
        Activity activity = getActivity();
        if(activity != null) {
            if(startUpdateButton != null) {
                activity.runOnUiThread(() -> {
                    if (startUpdateButton != null) {
                        startUpdateButton.setVisibility(View.VISIBLE);
                        startUpdateButton.setText(R.string.fw_update_continue_button);
                    }
                    if (statusText != null) {
                        statusText.setText(R.string.fw_update_failed);
                    }
                });
            }
        }
    }

    private void changeToCanStartVisuals() {
        Activity activity = getActivity();
        if(activity != null) {
            if(startUpdateButton != null) {
                activity.runOnUiThread(() -> {
                    if (startUpdateButton != null) {
                        startUpdateButton.setEnabled(true);
                        startUpdateButton.setVisibility(View.VISIBLE);
                        startUpdateButton.setText(getResources().getText(R.string.fw_update_install_button));
                    }
                    if (statusText != null) {
                        statusText.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Called by onStart with the real page count and by setDeviceToBootMode with 1. The bar counts
     * pages rather than percent: 120 pages give a maximum of 120, and page 30 fills a quarter of
     * it.
     */
    private void changeToUpdateStartVisuals(int totalPages) {
        Activity activity = getActivity();
        this.updatePages = totalPages;
        if(activity != null) {
            activity.runOnUiThread(() -> {
                if(startUpdateButton != null) {
                    startUpdateButton.setVisibility(View.INVISIBLE);
                }
                if(progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
                if(progressBar != null) {
                    progressBar.setMax(totalPages);
                    progressBar.setProgress(0);
                }
                if(progressText != null) {
                    progressText.setVisibility(View.VISIBLE);
                    progressText.setText(getResources().getString(R.string.fw_update_preparing));
                }
                if(statusText != null) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.fw_update_ongoing);
                }
            });
        }
    }

    /**
     * On success, hides the progress and re-enables the buttons; on failure, switches to the
     * continue visuals.
     */
    private void changeToCompletedVisuals(boolean success) {
        Activity activity = getActivity();
        if(success) {
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);
                    }
                    if (statusText != null) {
                        statusText.setText(R.string.fw_up_to_date);
                    }
                    setNavigationEnabled(true);
                });
            }
        } else {
            changeToContinueVisuals();
        }
    }

    private void changeToUpToDateVisuals() {
        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(() -> {
                if(statusText != null) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.fw_up_to_date);
                }
            });
        }
    }

    /**
     * Sets the bar to the raw page index. For page 30 of 120, the text is the format string filled
     * with 30 and 120; page 0 leaves the preparing text in place.
     */
    private void updateProgressPercent(int currentPage) {
        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(() -> {
                if(progressBar != null) {
                    progressBar.setProgress(currentPage);
                }
                if(progressText != null) {
                    if(progressText.getVisibility() != View.VISIBLE) {
                        progressText.setVisibility(View.VISIBLE);
                    }
                    if(currentPage > 0) {
                        progressText.setText(String.format(getResources().getString(R.string.fw_update_current_of_total), currentPage, updatePages));
                    }
                }
            });
        }
    }

    private void startFirmwareUpdate() {
        // Both the local flag and the activity-level permission must allow the update, so a second
        // trigger (version reply, opmode or connection broadcast) returns early while one is
        // running.
        if(isUpdating || !VolcanoMainActivity.isFWUpdateAllowed()) {
            return;
        }
        // Set before any work so that re-entrant triggers are blocked; every failure path below
        // clears it again.
        setUpdateMode(true);
        Activity activity = this.getActivity();
        // The connector is fetched again because onCreateView may have run without a context.
        connector = BLEConnectorVolcano.getInstance(getContext());
        if(activity == null || connector == null) {
            setUpdateMode(false);
            return;
        }
        AssetManager assetManager = activity.getAssets();
        BLEFSMUtility fsmUtility = null;
        // The whole hex asset is read into one string with newline-terminated lines before it is
        // passed to FirmwareImage; try-with-resources closes the reader and the stream.
        try (InputStream inputStream = assetManager.open("data/222_V01.03.00.00.hex");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line).append('\n');
                line = reader.readLine();
            }
            FirmwareImage image = new FirmwareImage(stringBuilder.toString());
            fsmUtility = new BLEFSMUtility(image, connector);
        } catch (Throwable ex) {
            Log.w(TAG, "Could not read file, " + ex.getMessage());
        }
        if(fsmUtility != null) {
            // Each visual helper posts its view changes through runOnUiThread, so these callbacks
            // may be invoked from any thread.
            fsmUtility.startFWUpdate(new BLEFSMUtility.ProgressHandler() {
                @Override
                public void onStart(int pageCount) {
                    changeToUpdateStartVisuals(pageCount);
                }

                @Override
                public void onProgressChange(int currentPage) {
                    updateProgressPercent(currentPage);
                }

                @Override
                public void onComplete(boolean success) {
                    // Update mode ends before the visuals change, so after a failure the start
                    // button is re-enabled and then relabelled to continue.
                    setUpdateMode(false);
                    changeToCompletedVisuals(success);
                }
            });
        } else {
            setUpdateMode(false);
        }
    }

    /**
     * Public way to clear update mode and hide the progress view; it does not stop a BLEFSMUtility
     * run that is already in progress.
     */
    public void resetView() {
        setUpdateMode(false);
        FragmentActivity context = getActivity();
        if(context != null) {
            context.runOnUiThread(() -> {
                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    private void handleStartUpdateButton() {
        // When updates are not allowed, nothing happens, not even the analytics touch.
        if(!VolcanoMainActivity.isFWUpdateAllowed()) {
            return;
        }
        // In boot mode the confirmation is skipped; otherwise the user confirms before the device
        // is sent into boot mode.
        if(VolcanoMainActivity.isDeviceInBoot()) {
            startFirmwareUpdate();
        } else if(!isUpdating) {
            showConfirmStartPopup();
        }
        AnalyticsTracker.getInstance().trackTouch(getResources().getString(R.string.analyticsTrackerUiElementStartFWUpdate), Konstanten.TYPE_VOLCANO_HY);
    }

    /**
     * Enters update mode and shows the preparing progress before the device leaves normal mode.
     * The actual update starts later, when an opmode or connection broadcast reports boot mode.
     */
    private void setDeviceToBootMode() {
        if(isUpdating) {
            return;
        }
        setUpdateMode(true);
        changeToUpdateStartVisuals(1);
        // A boolean preference is stored before the boot command is sent.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("com.firmware.reconnect", true).apply();
        connector.sendEnterBootMode();
    }

    private void showConfirmStartPopup() {
        Activity activity = this.getActivity();
        if(activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The dialog is built once and reused on later presses; its OK button dismisses it and
        // then requests boot mode.
        if (confirmStartDialog == null) {
            confirmStartDialog = new Dialog(activity);
            confirmStartDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmStartDialog.setContentView(R.layout.confirm_dialog);
            TextView text = confirmStartDialog.findViewById(R.id.popupDialogText);
            text.setText(activity.getString(R.string.fw_dialog_confirm_start));
            MVapUtility.setTypeface(text, MVapUtility.createTypefaceDefault(activity));
            Button start = confirmStartDialog.findViewById(R.id.popupDialogOkButton);
            start.setOnClickListener(view -> {
                confirmStartDialog.dismiss();
                setDeviceToBootMode();
            });
            Button cancel = confirmStartDialog.findViewById(R.id.popupDialogNoButton);
            cancel.setOnClickListener(view -> confirmStartDialog.dismiss());
        }
        confirmStartDialog.show();
    }

    /**
     * The flag changes synchronously, so guards take effect at once, while the view changes are
     * posted to the UI thread.
     */
    private void setUpdateMode(boolean isStartingUpdate) {
        isUpdating = isStartingUpdate;
        Activity activity = this.getActivity();
        if(activity != null) {
            activity.runOnUiThread (() -> {
                if(awaitVersionSpinner != null) {
                    awaitVersionSpinner.setVisibility(View.GONE);
                }
                if(backButton != null) {
                    backButton.setEnabled(!isStartingUpdate);
                }
                if(startUpdateButton != null) {
                    startUpdateButton.setEnabled(!isStartingUpdate);
                }
            });
        }
        // Publishes the new state on "/sbbs/fw/isupdating" so other listeners can follow the
        // update state.
        MVapUtility.broadcastValue(this.getContext(), "/sbbs/fw/isupdating", isUpdating, Konstanten.Source.PROGRAM);
    }

    private void setNavigationEnabled(boolean enabled) {
        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread (() -> {
                if(backButton != null) {
                    backButton.setEnabled(enabled);
                }
                if(startUpdateButton != null) {
                    startUpdateButton.setEnabled(enabled);
                }
            });
        }
    }

    /**
     * Dispatches local broadcasts by their "path" extra to the version check or to an update
     * start.
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("path");
            String message = intent.getStringExtra("message");
            if("/sbbs/firmware".equals(path)) {
                compareFirmwareVersion(message);
            } else if("/sbbs/fw/opmode".equals(path)) {
                // An opmode signal starts the update only if the connector itself is targeting
                // boot mode.
                if(intent.getBooleanExtra("value", false) && connector.getIsTargetingBootMode()) {
                    startFirmwareUpdate();
                }
            } else if("/sbbs/conn".equals(path)) {
                // On a reconnect, the update starts only if the device came back in boot mode.
                if(intent.getBooleanExtra("value", false)) {
                    if(VolcanoMainActivity.isDeviceInBoot()) {
                        startFirmwareUpdate();
                    }
                }
            }
        }
    }

}
