/*
 * Builds and refreshes a table of device diagnostics, one row per Diagnostic constant, with the
 * label on the left and the current value on the right. onCreateView builds the rows, keeps each
 * value TextView in a static map keyed by the constant's name, and publishes the fragment through
 * the static instance that getInstance returns. Values are read by position from
 * BLECharacteristics.DiagnosticUUIDs, so the enum order and that array must line up. Every text
 * change goes through setTextToView, which posts onto the UI thread. The RSSI row is filled by a
 * separate read that answers in onReadRemoteRssi.
 */
package com.belmelio.app.sbapp.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belmelio.app.sbapp.MVapMainActivity;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ble.BLECharacteristics;
import com.belmelio.app.sbapp.ble.BLEConnectorCrafty;
import com.belmelio.app.sbapp.utility.MVapUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment which contains the diagnostic data from the device
 */
public class DiagnosticFragment extends Fragment implements MVapUtility.RssiCallback{
    private static final String TAG = "DiagnosticFragment";
    /**
     * Remembers the created fragment, so that it only has to update its TextViews
     * instead of being inflated again.
     */
    private static DiagnosticFragment mInstance;
    /**
     * Maps each enum constant's name(), not its display label, to the value TextView of its row.
     * It is created anew in onCreateView, so a text update needs a created view first.
     */
    private static Map<String, TextView> textViewContainer;
    private TableLayout mTable;
    /**
     * With the 36 constants below this is 35, the position of DiagnosticRSSI, so RSSI must stay
     * the last constant.
     */
    private final int RSSI_DIAGNOSTIC_INDEX = Diagnostic.values().length-1;
    /**
     * Scan timeout in milliseconds (three minutes).
     */
    private static final int SCAN_PERIOD = 3 *60000;
    /**
     * An empty filter list handed to startScan on API 23 and up; results are matched to the
     * connected device by address in isConnectedDevice instead.
     */
    private static List<ScanFilter> SCAN_FILTER  = new ArrayList<ScanFilter>();

    /**
     * Set to true in onCreateView once the table has been built.
     */
    public static boolean isOnScreen;

    /**
     * Declaration order sets both the row order and the index into
     * BLECharacteristics.DiagnosticUUIDs, so adding or moving a constant shifts which value lands
     * in which row.
     */
    public enum Diagnostic {
        DiagnosticDeviceField("Device info"),
        DiagnosticPowerOnTime("Power-on time device"),
        DiagnosticOperatingTimeAccu("Operating time accu"),
        DiagnosticFirmwareVersion("Firmware version"),
        DiagnosticBleFirmwareVersion("BLE firmware version"),
        DiagnosticHardwareID("Hardware ID"),
        DiagnosticPCBVersion("PCB version"),
        DiagnosticBluetooth("Bluetooth address"),
        DiagnosticSerialNumberDevice("SN device"),
        DiagnosticSerialNumberHardware("SN hardware"),
        DiagnosticAccuStatusRegister("Accu status register"),
        DiagnosticAccuStatusRegister2("Accu status register 2"),
        DiagnosticSystemStatusRegister("System status register"),
        DiagnosticProjectStatusRegister("Project status register"),
        DiagnosticProjectStatusRegister2("Project status register 2"),
        DiagnosticChargerStatusRegister("Charger status register"),
        DiagnosticVoltageAccu("Voltage accu"),
        DiagnosticVoltageMains("Voltage mains"),
        DiagnosticVoltageHeating("Voltage heating"),
        DiagnosticCurrentAccu("Current accu"),
        DiagnosticBaseTemperature("Base temperature"),
        DiagnosticBoosterTemperature("Booster temperature"),
        DiagnosticTemperaturePT1000("Current temperature PT1000"),
        DiagnosticTemperaturePT1000Controlled("Adjusted current temperature PT1000"),
        DiagnosticTemperatureNTC("Accu temperature"),
        DiagnosticTemperatureNTCMin("Accu temperature min"),
        DiagnosticTemperatureNTCMax("Accu temperature max"),
        DiagnosticFullChargeCapacity("Full charge capacity accu"),
        DiagnosticRemainChargeCapacity("Remain capacity accu"),
        DiagnosticDischargeCycles("Discharge cycles"),
        DiagnosticChargeCycles("Charge cycles"),
        DiagnosticDesignCapacityAccu("Design capacity accu"),
        DiagnosticRelativeRestCapacity("Relative rest capacity"),
        DiagnosticCurrentTemperature("Temperature"),
        DiagnosticLEDBrightness("Brightness"),
        DiagnosticRSSI("RSSI");

        /**
         * Display label returned by toString; the enum's own name() still gives the constant
         * identifier, which is what the TextView map uses as key.
         */
        private String name;

        Diagnostic(String name){
            this.name = name;
        }

        @Override
        public String toString(){
            return name;
        }
    }

    /**
     * Null until onCreateView has run with a non-null container, and again once that fragment is
     * detached.
     */
    public static DiagnosticFragment getInstance() {
        return mInstance;
    }

    /**
     * Builds a fresh table each time it runs, so the value TextViews and their map always belong
     * to the newest view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "DiagnosticFragment - onCreateView");
        // With no container, no view is built and the static instance and map are left as they
        // were.
        if (container == null) {
            return null;
        }

        mInstance = this;
        // A new map replaces the one holding the previous view's TextViews, so later updates reach
        // only this view.
        textViewContainer = new HashMap<>();
        ScrollView diagnosticView = (ScrollView) inflater.inflate(R.layout.fragment_diagnostic, container, false);
        MVapMainActivity.refreshButton.setVisibility(View.VISIBLE);
        mTable = (TableLayout) diagnosticView.findViewById(R.id.diagnosticTableView);

        // Runs before the fragment is marked as shown, so all value TextViews exist in the map by
        // the time other code can update them.
        fillTableWithEntries();

        isOnScreen = true;
        MVapMainActivity.setCurrentShownFragment(this);
        return diagnosticView;
    }

    /**
     * This method fills the table with entries
     */
    private void fillTableWithEntries() {

        final Diagnostic[] tableElements = Diagnostic.values();
        if (tableElements != null) {

            int table_padding = getActivity().getResources().getDimensionPixelSize(R.dimen.dynamical_table_padding);
            int table_separator_height = getActivity().getResources().getDimensionPixelSize(R.dimen.separator_height);

            // Each pass adds one row and one separator, so the table ends up with 72 children for
            // the 36 constants.
            for (int i = 0; i < tableElements.length; i++) {
                RelativeLayout row = new RelativeLayout(getActivity());
                RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(rowParams);
                TextView left = new TextView(getActivity());
                RelativeLayout.LayoutParams	leftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
                left.setLayoutParams(leftParams);
                left.setPadding(table_padding,table_padding,table_padding,table_padding);
                left.setText(tableElements[i].toString());
                left.setTextColor(getActivity().getResources().getColor(R.color.Black));
                TextView right = new TextView(getActivity());
                RelativeLayout.LayoutParams	rightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
                right.setLayoutParams(rightParams);
                // No left padding on the value text, since it sits against the right edge and the
                // label supplies the spacing on the left.
                right.setPadding(0, table_padding, table_padding, table_padding);
                right.setTextColor(getActivity().getResources().getColor(R.color.Black));
                Typeface textType = MVapUtility.createTypefaceDefault(getActivity());
                MVapUtility.setTypeface(left, textType);
                MVapUtility.setTypeface(right, textType);

                Diagnostic tableElement = tableElements[i];
                // Registered before setTextToView runs, because the posted update looks the
                // TextView up in this map.
                textViewContainer.put(tableElement.name(), right);
                // Uses the loop index as the characteristic index, e.g. i = 3 is
                // DiagnosticFirmwareVersion and reads DiagnosticUUIDs[3].
                String diagnosticValue = BLECharacteristics.DiagnosticUUIDs[i].getCurrentValue();
                setTextToView(diagnosticValue, tableElement);

                // The stored value for the RSSI row is replaced by the not-available text, and a
                // live read is started whose result overwrites it.
                if (tableElement == Diagnostic.DiagnosticRSSI) {
                    setTextToView(getString(R.string.not_available), Diagnostic.DiagnosticRSSI);
                    readRssi();
                }

                row.addView(left);
                row.addView(right);
                mTable.addView(row);
                // A full-width black line of separator_height pixels follows every row, including
                // the last.
                View separator = new View ( getActivity());
                separator.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,table_separator_height));
                separator.setBackgroundColor(Color.BLACK);
                mTable.addView(separator);
            }
        }
    }

    /**
     * Hands this fragment to MVapUtility as the RssiCallback, so the reading arrives through
     * onReadRemoteRssi.
     */
    private void readRssi() {
        MVapUtility.readRssi(getActivity(), this);
    }

    /**
     * Writes the reading as plain decimal text, e.g. -67 shows as "-67".
     */
    @Override
    public void onReadRemoteRssi(int rssi) {
        setTextToView(String.valueOf(rssi), Diagnostic.DiagnosticRSSI);
    }

    /**
     * Finds the RSSI by scanning for advertisements from the connected device instead of reading
     * it over the connection, and stops at the first match or after SCAN_PERIOD.
     */
    private void scanRssi()  {

        // first, RSSI is not available
        setTextToView(getString(R.string.not_available), Diagnostic.DiagnosticRSSI);

        // Crafty ?
        if (BLEConnectorCrafty.craftyDevice != null && BLEConnectorCrafty.craftyDevice.getDevice() != null && BLEConnectorCrafty.craftyDevice.getDevice().getAddress() != null) {
            final BluetoothManager btManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter btAdapter = btManager.getAdapter();

            // API 21 and up use BluetoothLeScanner; older versions use the adapter's startLeScan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                final ScanCallback scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // device found ?
                            if (isConnectedDevice(result.getDevice())) {
                                // Only a result whose address equals the connected device's
                                // changes the row; other advertisers are ignored.
                                setRssiText(result.getRssi());
                                // The scan ends on the first match, so the row shows a single
                                // reading rather than a live value.
                                btAdapter.getBluetoothLeScanner().stopScan(this);
                            }
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        // A failed scan shows the platform's error code in the RSSI row, e.g. "?
                        // (Error 2)".
                        setTextToView("? (Error " + errorCode + ")", Diagnostic.DiagnosticRSSI);
                    }
                };

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Balanced scan mode with aggressive matching and every match reported, so the
                    // connected device's advertisement is delivered as soon as it is heard.
                    ScanSettings mScanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                            .build();

                    btAdapter.getBluetoothLeScanner().startScan(SCAN_FILTER, mScanSettings, scanCallback);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // API 21 and 22 start the scan without filters or settings.
                    btAdapter.getBluetoothLeScanner().startScan(scanCallback);
                }

                // Stops the scan after three minutes, even if no advertisement from the device was
                // heard.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            btAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        }
                    }
                }, SCAN_PERIOD);
            } else {

                // Same matching as the newer callback: the row changes and the scan stops only for
                // the connected device.
                final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        if (isConnectedDevice(device)) {
                            // device found
                            setRssiText(rssi);
                            btAdapter.stopLeScan(this);
                        }
                    }
                };

                btAdapter.startLeScan(scanCallback);

                // The same three-minute limit as on newer versions.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btAdapter.stopLeScan(scanCallback);
                    }
                }, SCAN_PERIOD);
            }
        }
    }

    /**
     * Compares Bluetooth addresses as strings; returns false when there is no connected device or
     * its address is null.
     */
    private boolean isConnectedDevice(BluetoothDevice device) {
        if (BLEConnectorCrafty.craftyDevice != null && BLEConnectorCrafty.craftyDevice.getDevice().getAddress() != null) {
            return BLEConnectorCrafty.craftyDevice.getDevice().getAddress().equals(device.getAddress());
        }
        return false;
    }

    private void setRssiText(final int rssi) {
        setTextToView(String.valueOf(rssi), Diagnostic.DiagnosticRSSI);
    }

    /**
     * Only clears the static reference if it still points here, so a newer fragment that replaced
     * it stays reachable.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // A detached fragment takes no more values; the next created view is the instance again.
        if (mInstance == this) mInstance = null;
    }

    /**
     * This function sets the text of the textViews inside the table with the values arrived from the device.
     *
     */
    public void setTextToView(String value, int index) {

        // Indexes outside 0 to 35 are dropped without any change to the table.
        if ((index >= 0) && (index < Diagnostic.values().length)) {
            setTextToView(value, Diagnostic.values()[index]);

            // For the RSSI index the value just set is replaced by the not-available text and a
            // live read is started, the same as when the table is built.
            if (index == RSSI_DIAGNOSTIC_INDEX) {
                setTextToView(getString(R.string.not_available), Diagnostic.DiagnosticRSSI);
                readRssi();
            }
        }
    }

    /**
     * Posts onto the UI thread, so callers on a Bluetooth thread may use it; with no attached
     * activity the value is dropped.
     */
    private void setTextToView(final String value, final Diagnostic key) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The lookup uses the constant's name(), matching the keys stored in
                    // fillTableWithEntries.
                    TextView textView = textViewContainer.get(key.name());
                    textView.setText(value);
                }
            });
        }
    }

    /**
     * Update values of currently shown fragment
     */
    public void updateTextViews() {

        final Diagnostic[] tableElements = Diagnostic.values();

        FragmentActivity activity = getActivity();
        // Skips the whole refresh while the activity is closing or destroyed, so no updates are
        // posted to it.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            for (int i = 0; i < tableElements.length; i++) {
                // Reads by position as in fillTableWithEntries, and the last index also sets off a
                // fresh RSSI read through setTextToView.
                String value = BLECharacteristics.DiagnosticUUIDs[i].getCurrentValue();
                setTextToView(value, i);
            }
        }
    }
}
