/*
 * Shows a connected device's operation time, firmware versions, Bluetooth info and serial number
 * in a tab. Values first come from the arguments Bundle in onCreateView and are later updated
 * through public setters that post to the UI thread. When both firmware versions meet their
 * minimums, a find button and a signal-strength image appear, and a background thread polls RSSI
 * once a second through MVapUtility. A second worker thread animates a 72-frame device image from
 * assets, steered by the volatile imageRotation state that taps on the image change. Five quick
 * taps on the serial row open a password dialog whose hashed input gates the diagnostic screen.
 */
package com.belmelio.app.sbapp.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.MVapMainActivity;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ble.BLEConnectorCrafty;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also acts as the RSSI callback target: MVapUtility.readRssi receives this fragment and reports
 * readings through onReadRemoteRssi.
 */
public class DeviceTabFragment extends NestedFragment implements MVapUtility.RssiCallback {
    private static final String TAG = "DeviceTabFragment";
    public AtomicBoolean isOnScreen = new AtomicBoolean(false);
    /**
     * Asset path prefixes; rotateDeviceImage appends the frame number and ".png", e.g. prefix + 12
     * + ".png".
     */
    private static final String CRAFTY_IMAGE_PATH = "renders/crafty/cy-img-";
    private static final String CRAFTY_PLUS_IMAGE_PATH = "renders/craftyplus/cp-img-";
    private TextView deviceTypeText;
    private TextView operationTimeText;
    private TextView firmwareText;
    private TextView bleFirmwareText;
    private TextView bluetoothText;
    private TextView serialNumberText;
    private ImageView deviceFindImage;
    private Button deviceFindButton;
    private EditText dialogInputText;
    private AlertDialog alertWrongPassword;
    /**
     * Taps counted toward the five needed for the diagnostic dialog; resetRunnable zeroes it 2 s
     * after the last tap.
     */
    private int amountOfClicks = 0;
    private Handler resetClicksHandler;
    private Runnable resetRunnable;

    /**
     * RIGHT and LEFT mean spinning; the NONE_NEXT_* values mean stopped and record which way the
     * next tap restarts. Volatile because the UI thread writes it while the spin thread polls it.
     */
    private volatile ImageRotation imageRotation = ImageRotation.RIGHT;
    /**
     * Frame number of the device image, kept in 1..72 by increaseImageIndex and
     * decreaseImageIndex.
     */
    private volatile int deviceImageIndex = 1;
    /**
     * The most recently started spin thread; older threads see they are no longer this one and
     * exit.
     */
    private volatile Thread spinThread;
    private static final String KEY_FIND_DEVICE_RUNNING = "device.find.running";
    private volatile boolean isFindRunning = false;
    /**
     * True while an RSSI polling thread should run; only a false-to-true change starts a new
     * poller.
     */
    private AtomicBoolean showRssi = new AtomicBoolean(false);
    private String firmware;
    private byte[] firmwareBLE;

    /**
     * Chosen by setSerialNumberContent from the serial prefix and read by the spin thread.
     */
    private String imagePath = CRAFTY_IMAGE_PATH;

    /**
     * Set by onCreateView only after the null-container check passes.
     */
    private static DeviceTabFragment mInstance;
    public static DeviceTabFragment getInstance(){return mInstance;}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "DeviceTabFragment - onCreateView");

        // With no container no view is built, so every view field stays null.
        if (container == null) {
            return null;
        }

        mInstance = this;
        amountOfClicks = 0;
        resetClicksHandler = new Handler();
        resetRunnable = () -> amountOfClicks = 0;

        View view = inflater.inflate(R.layout.fragment_tab_device, container,false);

        View serialNumberRow = view.findViewById(R.id.serialNumberRow);
        operationTimeText = view.findViewById(R.id.operationTimeText);
        firmwareText = view.findViewById(R.id.firmwareText);
        bleFirmwareText = view.findViewById(R.id.firmwareBleText);
        bluetoothText = view.findViewById(R.id.bluetoothText);
        serialNumberText = view.findViewById(R.id.serialNumberText);
        deviceTypeText = view.findViewById(R.id.deviceTypeText);
        deviceFindImage = view.findViewById(R.id.deviceFindImage);
        deviceFindButton = view.findViewById(R.id.deviceFind);
        // Hidden until setViewVisibility finds both firmware versions new enough.
        deviceFindImage.setVisibility(View.GONE);
        deviceFindButton.setVisibility(View.GONE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            operationTimeText.setText(bundle.getString("OperationTime"));
            this.firmware = bundle.getString("Firmware");
            this.firmwareBLE = bundle.getByteArray("BLE_Firmware");
            firmwareText.setText(this.firmware);
            bleFirmwareText.setText(MVapUtility.toStringBleFirmware(this.firmwareBLE));
            // Already on the UI thread here, so visibility is set directly instead of posted.
            setViewVisibility(this.firmware, this.firmwareBLE);
            bluetoothText.setText(bundle.getString("Bluetooth"));
            serialNumberText.setText(bundle.getString("SerialNumber"));
            // Bundle.getBoolean returns false when the key is absent, so a fresh fragment starts
            // with find mode off.
            isFindRunning = bundle.getBoolean(KEY_FIND_DEVICE_RUNNING);
        }

        MVapUtility.setTypefaceToTextViews(view, MVapUtility.createTypefaceDefault(getActivity()));

        // Toggles find mode; the new state flips the button styling in setFindDeviceRunning.
        deviceFindButton.setOnClickListener((clickEvent) -> {
            setFindDeviceRunning(!isFindRunning);
            AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementLabelFindMyCrafty), Konstanten.TYPE_CRAFTY1);
        });

        // five taps on the serial number row within the reset delay open the diagnostic password dialog
        serialNumberRow.setOnClickListener(v -> {
            // Cancelling the pending reset restarts the window on each tap: taps 1 s apart keep
            // counting, while a gap over 2 s lets the count drop to zero.
            if (resetClicksHandler!=null) resetClicksHandler.removeCallbacks(resetRunnable);
            amountOfClicks++;

            if(amountOfClicks >= 5) {
                amountOfClicks = 0;
                showAlertDialog(
                        getActivity().getResources().getString(R.string.device_dialog_title),
                        getActivity().getResources().getString(R.string.device_dialog_text),
                        getActivity().getResources().getString(R.string.device_dialog_positive_button),
                        getActivity().getResources().getString(R.string.device_dialog_negative_button)
                );
            }else {
                resetClicksHandler.postDelayed(resetRunnable, 2000);
            }
        });

        View deviceImageFrame = view.findViewById(R.id.deviceImage);
        // Taps cycle the state RIGHT -> NONE_NEXT_LEFT -> LEFT -> NONE_NEXT_RIGHT -> RIGHT, so
        // every second tap stops the spin and the next restarts it the other way, each restart
        // starting a fresh spin thread.
        deviceImageFrame.setOnClickListener(v ->{
                if (imageRotation == ImageRotation.NONE_NEXT_RIGHT) {
                    imageRotation = ImageRotation.RIGHT;
                    rotateDeviceImage();
                }
                else if (imageRotation == ImageRotation.NONE_NEXT_LEFT) {
                    imageRotation = ImageRotation.LEFT;
                    rotateDeviceImage();
                }
                else if (imageRotation == ImageRotation.RIGHT) {
                    imageRotation = ImageRotation.NONE_NEXT_LEFT;
                }
                else {
                    imageRotation = ImageRotation.NONE_NEXT_RIGHT;
                }
        });

        {
            // Defaults to 1000 KiB so that if the memory query throws, the value stays under the
            // 3000 KiB threshold and no spin starts.
            long totalFreeMemory = 1000L;
            try{
                Runtime rt = Runtime.getRuntime();
                long maxMemory = rt.maxMemory();
                long allocatedMemory = rt.totalMemory();
                long freeMemory = rt.freeMemory();
                // Used heap in KiB; free is the heap limit in KiB minus that. Example: a 262144
                // KiB limit with 200000 KiB used gives 62144 KiB, above 3000, so the spin starts.
                long totalUsedMemory = (allocatedMemory - freeMemory) / 1024L;
                totalFreeMemory = (maxMemory / 1024L) - totalUsedMemory;
            }catch (Exception ignored){}

            if (totalFreeMemory > 3000L) {
                if (imageRotation == ImageRotation.RIGHT ||
                        imageRotation == ImageRotation.LEFT) {
                    // Posted: the spin thread needs getView(), which is set once this method returns.
                    view.post(this::rotateDeviceImage);
                }
            }
            else {
                // Too little memory: the image stays still and the first tap starts a right spin.
                imageRotation = ImageRotation.NONE_NEXT_RIGHT;
            }
        }

        return view;
    }
    /**
     * Ends find mode once the device has been located.
     */
    public void foundDevice() {
        setFindDeviceRunning(false);
    }

    /**
     * Acts only while find mode is on: it clears the mode, then shows the scan-timeout popup if
     * the activity is neither finishing nor destroyed.
     */
    public void error(int errorCode) {
        if(!isFindRunning) return;
        setFindDeviceRunning(false);

        final Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            Dialog myDialog = new Dialog(activity);
            myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            myDialog.setContentView(R.layout.popup_mvap_dialog);

            TextView popupText = myDialog.findViewById(R.id.popupDialogText);
            popupText.setText(activity.getString(R.string.dialog_find_crafty_scan_timeout_text));
            MVapUtility.setTypeface(popupText, MVapUtility.createTypefaceDefault(activity));
            Button okButton = myDialog.findViewById(R.id.popupDialogOkButton);
            okButton.setOnClickListener(v1 -> myDialog.dismiss());

            myDialog.show();
        });
    }

    /**
     * Same flow as error, with the find-timeout text and without the finishing check.
     */
    public void findDeviceTimeout() {
        if(!isFindRunning) return;
        setFindDeviceRunning(false);

        final Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            Dialog myDialog = new Dialog(activity);
            myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            myDialog.setContentView(R.layout.popup_mvap_dialog);

            TextView popupText = myDialog.findViewById(R.id.popupDialogText);
            popupText.setText(activity.getString(R.string.dialog_find_crafty_timeout_text));
            MVapUtility.setTypeface(popupText, MVapUtility.createTypefaceDefault(activity));
            Button okButton = myDialog.findViewById(R.id.popupDialogOkButton);
            okButton.setOnClickListener(v1 -> myDialog.dismiss());

            myDialog.show();
        });
    }

    /**
     * The state and MVapMainActivity are updated on the calling thread, while the button styling
     * is posted to the UI thread, and skipped when the fragment is detached.
     */
    private void setFindDeviceRunning(boolean value) {
        isFindRunning = value;

        MVapMainActivity.activateFindMode(isFindRunning);

        final Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            // Uses the captured value, not isFindRunning, so the styling matches this call's
            // argument even if the field changes before the post runs.
            deviceFindButton.setBackground(
                    getResources().getDrawable(value ?
                            R.drawable.button_background_solid_active : R.drawable.button_background_solid));
            deviceFindButton.setTextColor(
                    getResources().getColor(value ?
                            R.color.button_text_orange_white : R.color.button_text_white_orange));
        });
    }

    /**
     * The arguments hold only "msg", so onCreateView's lookups of the info keys return null and
     * the info views start empty until the setters run.
     */
    public static DeviceTabFragment newInstance(String content) {
        DeviceTabFragment mDeviceTabFragment = new DeviceTabFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString("msg", content);
        mDeviceTabFragment.setArguments(mBundle);
        return mDeviceTabFragment;
    }

    /**
     * True only for a stored serial that is non-null, non-empty and not the not_available text
     * that doDisconnectDevice writes.
     */
    private boolean hasLastSerialNumber(final Context context) {
        String lastSerialNumber = MVapUtility.getPrefs(context).getString("serialNumber", null);
        return lastSerialNumber != null && !lastSerialNumber.isEmpty() && !lastSerialNumber.equals(context.getString(R.string.not_available));
    }

    /**
     * Stores the versions, then passes runningOnUiThread as false so the view update is always
     * posted to the UI thread.
     */
    public void onVersionsRead(String firmware, byte[] bleFirmwareVersion) {
        this.firmware = firmware;
        this.firmwareBLE = bleFirmwareVersion;
        onVersionsRead(false, this.firmware, this.firmwareBLE);
    }

    /**
     * Skips the post when the caller is already on the UI thread; otherwise it is dropped if the
     * fragment is detached.
     */
    private void onVersionsRead(boolean runningOnUiThread, String firmware, byte[] bleFirmwareVersion) {
        if (runningOnUiThread) setViewVisibility(firmware, bleFirmwareVersion);
        else {
            final Activity activity = getActivity();

            if (activity != null) activity.runOnUiThread(() -> {
                setViewVisibility(firmware, bleFirmwareVersion);
            });
        }
    }

    private void setViewVisibility(String firmware, byte[] bleFirmwareVersion) {
        // Both the main firmware and the BLE firmware must pass MVapUtility.isGreaterOrEqual
        // against these minimums for the find controls to show.
        byte[] minFirmwareBLE = {1, 0, 2};
        final String minFirmwareNormal = "2.11";
        int visibility = View.GONE;
        if (MVapUtility.isGreaterOrEqual(firmware, minFirmwareNormal)
                && MVapUtility.isGreaterOrEqual(bleFirmwareVersion, minFirmwareBLE)) {
            visibility = View.VISIBLE;
            // Starting the poller only on the false-to-true change keeps repeated version reads
            // from starting extra threads.
            if (!showRssi.get()) {
                showRssi.set(true);
                showRssi();
            }
        }
        else showRssi.set(false);
        deviceFindImage.setVisibility(visibility);
        deviceFindButton.setVisibility(visibility);
    }

    private void showRssi() {
        // Reads RSSI about once a second; a failed read or an interrupt ends the loop, after which
        // the image is reset to the weakest level.
        new Thread(()->{
            while (showRssi.get()) {
                boolean success = MVapUtility.readRssi(getActivity(), this);
                if(success) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        showRssi.set(false);
                    }
                }
                else {
                    showRssi.set(false);
                    break;
                }
            }
            // -101 is below every threshold in getRssiImageResource, so this shows radar0.
            setRssiImage(getRssiImageResource(-101));
        }).start();
    }

    @Override
    public void onReadRemoteRssi(int rssi) {
        // Called with each reading that MVapUtility.readRssi delivers; the drawable swap is posted
        // to the UI thread.
        setRssiImage(getRssiImageResource(rssi));
    }

    private void setRssiImage(int resourceId) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            deviceFindImage.setImageResource(resourceId);
        });
    }

    /**
     * Stops RSSI polling, disconnects, and stores the not_available text as the serial in both
     * prefs and MVapMainActivity, so hasLastSerialNumber returns false afterwards.
     */
    private void doDisconnectDevice(boolean isUserAction) {
        showRssi.set(false);
        MVapMainActivity.disconnectForConnectingToOtherBLEDevice();
        MVapUtility.getPrefs(getActivity()).edit().putString("serialNumber", getResources().getString(R.string.not_available)).apply();
        MVapMainActivity.setSerialNumber(getResources().getString(R.string.not_available));
    }

    /**
     * Worker thread for the spin. It checks the rotation state before and after each 70 ms sleep.
     * Setting a NONE_* state from any thread stops it, and so does losing the view or activity or
     * a newer spin thread starting.
     */
    private void rotateDeviceImage() {
        (spinThread = new Thread(() -> {
            // The view can be gone by the time this thread runs, so it exits before touching the
            // layout.
            if(getView() == null) return;
            final ImageView image = getView().findViewById(R.id.deviceImage);

            while (true) {
                // During a spin the index is advanced past the frame on screen; on stop it is
                // stepped back once so the index names the displayed frame and a restart resumes
                // from it.
                if (imageRotation == ImageRotation.NONE_NEXT_LEFT) {
                    decreaseImageIndex();
                    break;
                } else if (imageRotation == ImageRotation.NONE_NEXT_RIGHT) {
                    increaseImageIndex();
                    break;
                }
                // Stops without adjusting the index once the view or activity is gone.
                if(getView() == null || getActivity() == null) return;

                try {
                    Thread.sleep(70);
                    // Checked again after the sleep so a stop that arrived during it takes effect
                    // before another frame is drawn.
                    if (imageRotation == ImageRotation.NONE_NEXT_LEFT) {
                        decreaseImageIndex();
                        break;
                    } else if (imageRotation == ImageRotation.NONE_NEXT_RIGHT) {
                        increaseImageIndex();
                        break;
                    }
                    // A newer spin thread replaces this one, so only one thread keeps drawing.
                    if(getView() == null || spinThread != Thread.currentThread()) return;
                    final Activity activity = getActivity();
                    if (activity == null) return;

                    final Drawable drawable;
                    // E.g. frame 12 opens imagePath + "12.png"; try-with-resources closes the
                    // asset stream even if decoding fails.
                    try (InputStream in = activity.getAssets().open(imagePath + deviceImageIndex + ".png")) {
                        drawable = Drawable.createFromStream(in, null);
                    }
                    // The decoded drawable is handed to the UI thread because views may only be
                    // changed there.
                    activity.runOnUiThread(() -> image.setImageDrawable(drawable));

                    // A stop that lands after the check above still advances in the spin's own
                    // direction, so the step-back at the next loop top undoes exactly one step.
                    if (imageRotation == ImageRotation.RIGHT ||
                            imageRotation == ImageRotation.NONE_NEXT_LEFT) {
                        increaseImageIndex();
                    }
                    else if (imageRotation == ImageRotation.LEFT ||
                            imageRotation == ImageRotation.NONE_NEXT_RIGHT) {
                        decreaseImageIndex();
                    }

                } catch (Exception e) {
                    final Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        imageRotation = ImageRotation.NONE_NEXT_RIGHT;
                        deviceImageIndex = 1;
                        image.setImageResource(R.drawable.device_img1);
                    });
                    break;
                }
            }
        })).start();
    }

    private void increaseImageIndex() {
        // Wraps forward: 72 -> 1, otherwise +1.
        deviceImageIndex = (deviceImageIndex == 72) ? 1 : deviceImageIndex + 1;
    }

    private void decreaseImageIndex() {
        // Wraps backward: 1 -> 72, otherwise -1.
        deviceImageIndex = (deviceImageIndex == 1) ? 72 : deviceImageIndex - 1;
    }

    public void onStop() {
        // Stops any spin thread at its next state check; the first tap after returning spins
        // right.
        imageRotation = ImageRotation.NONE_NEXT_RIGHT;
        super.onStop();
    }


    /**
     * Hashes the typed text with MVapUtility.SHA256 and compares it via authenticate; a match
     * opens the diagnostic screen through DevicePlaceholderFragment, otherwise a non-cancelable
     * failure dialog appears.
     */
    private final class OkOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            if (authenticate(MVapUtility.SHA256(dialogInputText.getText().toString()))) {
                DevicePlaceholderFragment.getInstance().showDiagnosticFragment();
                AnalyticsTracker.getInstance().trackScreen(getActivity(), R.string.analyticsTrackerScreenNameDiagnostic, Konstanten.TYPE_CRAFTY1);
            } else {
                AlertDialog.Builder alertFailedBuilder = new AlertDialog.Builder(getActivity());
                alertFailedBuilder.setTitle(getResources().getString(R.string.device_dialog_failed_title));
                alertFailedBuilder.setMessage(getResources().getString(R.string.device_dialog_failed_text))
                        .setCancelable(false)
                        .setNeutralButton("OK", (dialog, which) -> alertWrongPassword.dismiss());
                alertWrongPassword = alertFailedBuilder.create();
                alertWrongPassword.show();
            }
        }
    }

    /**
     * Does nothing; the dialog closes by its default handling of the negative button.
     */
    private final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    private void showAlertDialog(String title, String message, String positiveButtonText, String negativeButtonText) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);

        // A new input field per dialog, stored in dialogInputText so OkOnClickListener reads the
        // one currently shown.
        dialogInputText = new EditText(getActivity());
        dialogInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialogBuilder.setView(dialogInputText);

        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(positiveButtonText, new OkOnClickListener());
        dialogBuilder.setNegativeButton(negativeButtonText, new CancelOnClickListener());

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * NONE_* values mean the image is still; their suffix gives the direction the next tap spins.
     */
    private enum ImageRotation {
        NONE_NEXT_RIGHT,
        NONE_NEXT_LEFT,
        RIGHT,
        LEFT
    }

    /**
     * Exact, case-sensitive match of the hashed input against a fixed hex digest, so the hash text
     * must use the same format.
     */
    private boolean authenticate(String inputCode) {
        return inputCode.equals("26a498bcb4bad709f7fca4364ace2404db90eecc5ec1dd43c4f9af61c0598d76");
    }

    /**
     * Posted to the UI thread so callers on any thread can update the text.
     */
    public void setOperationTimeText(final String text){
        getActivity().runOnUiThread(() -> operationTimeText.setText(text));
    }

    /**
     * Reads the text currently shown, not a separately stored value.
     */
    public String getOperationTimeText(){
        return operationTimeText.getText().toString();
    }

    public void setFirmwareText(final String text){
        getActivity().runOnUiThread(() -> firmwareText.setText(text));
    }

    public void setBleFirmwareText(final String text) {
        getActivity().runOnUiThread(() -> bleFirmwareText.setText(text));
    }

    public void setBluetoothText(final String text){
        getActivity().runOnUiThread(() -> bluetoothText.setText(text));
    }

    /**
     * Example: "CP0123" gives prefix "cp", which selects the second image path; a serial shorter
     * than two characters keeps the default.
     */
    public void setSerialNumberContent(String serialNumber) {
        final boolean isCraftyPlus;
        // Reset first, so a non-matching serial after a matching one switches back to the default
        // images.
        imagePath = CRAFTY_IMAGE_PATH;

        if (serialNumber.length() >= 2) {
            String serialPrefix = serialNumber.substring(0, 2);
            isCraftyPlus = serialPrefix.toLowerCase().equals("cp");
        } else {
            isCraftyPlus = false;
        }

        if (isCraftyPlus) imagePath = CRAFTY_PLUS_IMAGE_PATH;

        getActivity().runOnUiThread(() -> {
            serialNumberText.setText(serialNumber);
        });

        // The type label and button text follow the BLE connector's flag, not the serial prefix
        // checked above.
        updateCraftyTypeVisuals();
    }

    public void updateCraftyTypeVisuals() {
        getActivity().runOnUiThread(() -> {
            if (BLEConnectorCrafty.isCraftyPlus()){
                deviceTypeText.setText(R.string.device_name_crafty_plus);
                deviceFindButton.setText(R.string.find_my_crafty_plus);
            }
            else{
                deviceTypeText.setText(R.string.device_name_crafty);
                deviceFindButton.setText(R.string.find_my_crafty);
            }
        });
    }

    /**
     * Uses the same keys onCreateView reads, so handing this Bundle back as arguments restores the
     * view; the BLE firmware is saved as raw bytes because its view shows formatted text.
     */
    public Bundle getInstanceState() {
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putString("OperationTime", operationTimeText.getText().toString());
        savedInstanceState.putString("Firmware", firmwareText.getText().toString());
        savedInstanceState.putByteArray("BLE_Firmware", this.firmwareBLE);
        savedInstanceState.putString("Bluetooth", bluetoothText.getText().toString());
        savedInstanceState.putString("SerialNumber", serialNumberText.getText().toString());
        savedInstanceState.putBoolean(KEY_FIND_DEVICE_RUNNING, isFindRunning);
        return savedInstanceState;
    }

    /**
     * Clears every field to not_available, stops RSSI polling, and resets the find flag and button
     * styling directly, so MVapMainActivity.activateFindMode is not called from here.
     */
    public void resetView(){
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity != null) fragmentActivity.runOnUiThread(() -> {
            String text = getActivity().getResources().getString(R.string.not_available);
            operationTimeText.setText(text);
            firmwareText.setText(text);
            bleFirmwareText.setText(text);
            bluetoothText.setText(text);
            serialNumberText.setText(text);
            showRssi.set(false);
            this.isFindRunning = false;
            deviceFindButton.setBackground(getResources().getDrawable(R.drawable.button_background_solid));
            deviceFindButton.setTextColor(getResources().getColor(R.color.button_text_white_orange));
            deviceFindImage.setVisibility(View.GONE);
            deviceFindButton.setVisibility(View.GONE);
        });
    }

    @Override
    public void onDestroy() {
        // Ends RSSI polling at its next loop check.
        showRssi.set(false);
        super.onDestroy();
    }

    /**
     * Example: -60 -> radar3, -80 -> radar2, -95 -> radar1, -101 -> radar0; each bound is
     * inclusive.
     */
    private int getRssiImageResource(int rssi) {
        if (rssi >= -70) {
            return R.drawable.radar3;
        } else if (rssi >= -85) {
            return R.drawable.radar2;
        } else if (rssi >= -100) {
            return R.drawable.radar1;
        }
        return R.drawable.radar0;
    }
}
