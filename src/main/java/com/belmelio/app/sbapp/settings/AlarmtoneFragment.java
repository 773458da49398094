/*
 * Lets the user pick the alarm tone by adding one table row per MVapAlarmtone value and
 * highlighting the row whose label matches the saved "alarmTone" display string. Tapping a row
 * stores the new choice in shared preferences and plays the alert. Row 0 is the custom row: it
 * opens the system file chooser, and onActivityResult previews the chosen file, resolves it to a
 * path, updates that row and saves the path under both "alarmToneCustom" and "alarmTone". The
 * highlighted row is tracked in lastChecked, and updateCustomEntry moves the highlight from it to
 * the new row.
 */
package com.belmelio.app.sbapp.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.MVapMainActivity;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.AlarmtoneHelper;
import com.belmelio.app.sbapp.utility.AlarmtoneHelper.MVapAlarmtone;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.utility.PermissionUtility;

import java.io.IOException;

public class AlarmtoneFragment extends NestedFragment {

    private static final String TAG = "AlarmtoneFragment";

    /**
     * Tag value set on the check image built by createCheckedView.
     */
    private static final Integer VIEWTAG_IMAGE = 1338;

    /**
     * Index of the custom entry in both the MVapAlarmtone values and the table's child list;
     * onActivityResult relies on the two matching.
     */
    private static final int CUSTOM_POS = 0;
    /**
     * Request code matched in onActivityResult to recognise the file chooser result.
     */
    private static final int REQUEST_CODE_FILE_SELECTION = 0;

    /**
     * Set to the latest instance in onCreateView; it is null until a view has been created.
     */
    private static AlarmtoneFragment mInstance;
    public static AlarmtoneFragment getInstance() {
        return mInstance;
    }

    // checked element
    private View lastChecked;
    public static boolean isOnScreen = false;

    private TextView tvAlarm;

    private PermissionUtility pUtility;

    // ----------------- Activity Functions ------------------------------------------------------//

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancestate) {
        Log.d(TAG, "AlarmToneFragment - onCreateView");

        if (container == null)
            return null;

        // Must be stored before checkStoragePermission, which reaches the activity through
        // mInstance.
        mInstance = this;

        View view = inflater.inflate(R.layout.fragment_alarmtone, container, false);
        tvAlarm = view.findViewById(R.id.tvAlarm);
        Typeface f = MVapUtility.lightFace(view.getContext());
        MVapUtility.setTypeface(tvAlarm, f);

        pUtility = new PermissionUtility();
        pUtility.checkStoragePermission(mInstance.getActivity());

        isOnScreen = true;
        MVapMainActivity.setCurrentShownFragment(this);

        // Rows go into the tableView of the layout just inflated, before that layout is returned.
        fillTableWithEntries(view);
        return view;
    }

    @Override
    public void onHeaderBackPressed() {
        // This is the only place the flag is cleared; going back shows the settings main screen
        // through the placeholder singleton.
        isOnScreen = false;
        SettingsPlaceholderFragment.getInstance().showMainFragment();
    }
    // --------------------------- Custom functions ----------------------------------------------//

    private int getPadding() {
        // Converts the table padding dimension to pixels; the fragment must be attached, since the
        // call goes through getActivity().
        return getActivity().getResources().getDimensionPixelSize(R.dimen.dynamical_table_padding);
    }

    /**
     * Builds one row per tone in enum order and appends each to tableView. The selection is found
     * by comparing each row's localized label with the saved tone's display string.
     */
    private void fillTableWithEntries(View root) {
        MVapAlarmtone[] alarmtones = MVapAlarmtone.values();

        String currentToneString = AlarmtoneHelper.getAlarmtoneDisplayString(getContext(), "alarmTone");
        for (int i = 0; i < alarmtones.length; i++) {
            // Only the first tone gets the custom layout, with a file name line and a button that
            // opens the chooser.
            final boolean isCustom = (i == CUSTOM_POS);

            View tableEntry;
            if (isCustom) {
                tableEntry = getActivity().getLayoutInflater().inflate(R.layout.alarmtone_entry_custom, null);

                View btnOpenFileDialog = tableEntry.findViewById(R.id.alarmtone_entry_custom_imagev);
                if (btnOpenFileDialog != null) {
                    btnOpenFileDialog.setOnClickListener(v -> openFileChooser());
                }

                TextView textTV = tableEntry.findViewById(R.id.alarmtone_entry_custom_textv);
                textTV.setTextColor(getResources().getColor(R.color.DefaultTextColor));

                // Name of the stored custom file, or null if none is stored or it cannot be
                // resolved; with null, the name line and check image are hidden.
                String fileName = getCustomFilename();
                textTV.setText(fileName);

                View checkedIV = tableEntry.findViewById(R.id.alarmtone_entry_imagev);
                if (fileName == null) {
                    textTV.setVisibility(View.GONE);
                    checkedIV.setVisibility(View.GONE);
                } else {
                    textTV.setVisibility(View.VISIBLE);
                    checkedIV.setVisibility(View.VISIBLE);
                }
            } else {
                tableEntry = getActivity().getLayoutInflater().inflate(R.layout.alarmtone_entry, null);
            }

            TextView textView = tableEntry.findViewById(R.id.alarmtone_entry_textv);
            textView.setText(getActivity().getResources().getString(alarmtones[i].getID()));
            textView.setTextColor(getResources().getColor(R.color.DefaultTextColor));
            Typeface typeface = MVapUtility.createTypefaceDefault(getActivity());
            MVapUtility.setTypeface(textView, typeface);

            ImageView checkedIV = tableEntry.findViewById(R.id.alarmtone_entry_imagev);
            // Overrides the visibility set for the custom row above, so a check shows only on the
            // row that matches the saved tone.
            checkedIV.setVisibility(View.INVISIBLE);

            // When the saved preference resolves to this tone's resource text, this row becomes
            // lastChecked and turns orange; on the custom row, the file name line is coloured
            // instead of the tone label.
            if (getActivity().getResources().getString(alarmtones[i].getID()).equals(currentToneString)) {
                lastChecked = tableEntry;

                int highlightColor = getResources().getColor(R.color.Orange);
                if (isCustom) {
                    ((TextView)tableEntry.findViewById(R.id.alarmtone_entry_custom_textv)).setTextColor(highlightColor);
                } else {
                    textView.setTextColor(highlightColor);
                }

                checkedIV.setVisibility(View.VISIBLE);
            }

            tableEntry.setOnClickListener(v -> {
                TextView customTv = v.findViewById(R.id.alarmtone_entry_custom_textv);
                // An empty file name line means no custom file is stored yet, so the tap goes
                // straight to the chooser and nothing is saved.
                if (customTv != null && customTv.getText().toString().isEmpty()) {
                    openFileChooser();
                    return;
                }

                String label = ((TextView) v.findViewById(R.id.alarmtone_entry_textv)).getText().toString();
                // Maps the tapped row's label back to its enum value; the analytics call below
                // allows null, but saveAlarmToneChange needs a non-null tone.
                MVapAlarmtone newTone = AlarmtoneHelper.findAlarmtoneForString(getContext(), label);

                if (customTv != null) {
                    // custom tone
                    String customLabel = getString(R.string.analyticsTrackerUiElementLabelAlarmtoneCustomSelect);
                    AnalyticsTracker.getInstance().trackTouch(customLabel, Konstanten.TYPE_CRAFTY1);
                } else {
                    // predefined tone
                    String predefinedLabel = getString(R.string.analyticsTrackerUiElementLabelAlarmtonePredefinedSelect);
                    AnalyticsTracker.getInstance().trackTouchAlarmtone(predefinedLabel, newTone == null ? "unknown" : newTone.getFilename(), Konstanten.TYPE_CRAFTY1);
                }

                // Re-reads the stored custom file name so the custom row shows it again when
                // selected; predefined rows ignore the name.
                updateCustomEntry(v, getCustomFilename());
                saveAlarmToneChange(newTone);
                MVapMainActivity.playAlert(getActivity());
            });

            View separator = tableEntry.findViewById(R.id.alarmtone_entry_separator);
            // The last row hides its separator so no line is drawn below the end of the table.
            if (i == alarmtones.length - 1) {
                separator.setVisibility(View.INVISIBLE);
            } else {
                separator.setVisibility(View.VISIBLE);
            }

            // The table comes from root, the view inflated in onCreateView, because getView() is
            // not yet set while onCreateView runs.
            TableLayout mainTable = root.findViewById(R.id.tableView);
            mainTable.addView(tableEntry);
        }

    }

    /**
     * Returns the raw stored custom value (a path or URI string), or null if nothing is stored or
     * the fragment has no activity.
     */
    private String getCustomPref() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        SharedPreferences prefs = MVapUtility.getPrefs(activity);

        return prefs.getString("alarmToneCustom", null);
    }

    /**
     * Wraps the path-based overload so that any exception from resolving the stored value gives
     * null instead of failing the table build or a click.
     */
    private String getCustomFilename() {
        String pref = getCustomPref();
        try {
            return getCustomFilename(pref);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns a stored path or URI into its file name, which is the text after the last slash.
     * Example: "/storage/music/bell.mp3" gives cut 15 and returns "bell.mp3"; a value with no
     * slash gives cut 0 and returns null.
     */
    private String getCustomFilename(String path) {
        if (path == null) {
            return null;
        }
        // resolve content and file URIs to a path or name first
        if (path.startsWith("content:")) {
            try {
                Uri uri = Uri.parse(path);
                if (MVapUtility.isMediaDocument(uri)) {
                    String mediaPath = MVapUtility.getPath(getContext(), uri);
                    if (mediaPath != null) {
                        path = mediaPath;
                    }
                } else {
                    path = uri.getLastPathSegment();
                    if (path == null) {
                        return null;
                    }
                }
            } catch (Exception ignored) { }
        } else if (path.startsWith("file:")) {
            // A file: URI is reduced to its path part before the cut.
            path = Uri.parse(path).getPath();
        }

        String result = path;
        int cut = result.lastIndexOf("/") + 1;
        if (cut < 1) return null;

        return result.substring(cut);
    }

    /**
     * Moves the selection highlight: the previous row loses its check and orange text, then v gets
     * both. fileName is written into v only when v is the custom row, which is told apart by
     * having the custom text view.
     */
    private void updateCustomEntry(View v, String fileName) {
        if (lastChecked != null) {
            // hide its check image
            View checked = lastChecked.findViewById(R.id.alarmtone_entry_imagev);
            if (checked != null) {
                checked.setVisibility(View.INVISIBLE);
            }

            TextView customTv = lastChecked.findViewById(R.id.alarmtone_entry_custom_textv);
            // Predefined rows have no custom text view, so their main label is the one that was
            // coloured.
            if (customTv == null) {
                customTv = lastChecked.findViewById(R.id.alarmtone_entry_textv);
            }

            customTv.setTextColor(getResources().getColor(R.color.DefaultTextColor));
        }

        lastChecked = v;

        TextView customTv = v.findViewById(R.id.alarmtone_entry_custom_textv);
        if (customTv == null) {
            // predefined entry: highlight its regular label
            customTv = v.findViewById(R.id.alarmtone_entry_textv);
        } else {
            customTv.setText(fileName);
            customTv.setVisibility(View.VISIBLE);
        }
        customTv.setTextColor(getResources().getColor(R.color.Orange));

        // and now show the check for this one
        View checked = v.findViewById(R.id.alarmtone_entry_imagev);
        checked.setVisibility(View.VISIBLE);
    }

    /**
     * Asks any app that can return an openable audio item; the result arrives in onActivityResult
     * with REQUEST_CODE_FILE_SELECTION.
     */
    private void openFileChooser() {
        // Allows the user to choose a specific file (sound bite)
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);

        chooseFile.setType("audio/*");
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                    Intent.createChooser(chooseFile, getActivity().getString(R.string.title_ringtone)), REQUEST_CODE_FILE_SELECTION);

            AnalyticsTracker.getInstance().trackScreen(getActivity(), R.string.analyticsTrackerScreenNameAlarmtoneChooser, Konstanten.TYPE_CRAFTY1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * handle file selection from file chooser
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file selection request is handled; a cancelled choice or null data changes
        // nothing.
        switch (requestCode) {
            case REQUEST_CODE_FILE_SELECTION:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri selectedFileURI = data.getData();

                    // play chosen tone briefly to test
                    final MediaPlayer mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        mediaPlayer.setDataSource(getActivity(), selectedFileURI);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException e) {
                        mediaPlayer.release();
                        Toast.makeText(getActivity(), "Sorry, could not play selected file", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // save uri path
                    String filePath;
                    try {
                        // The resolved path is stored, not the URI; if the path cannot be
                        // resolved, the preview player is released and nothing is saved.
                        filePath = MVapUtility.getPath(getActivity(), selectedFileURI);
                    } catch (Exception e) {
                        filePath = null;
                    }

                    if (filePath == null) {
                        mediaPlayer.release();
                        Toast.makeText(getActivity(), "Sorry, could not save file path - did you select via audio files menu?", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // update UI + persist selection
                    View customEntry = ((ViewGroup) getView().findViewById(R.id.tableView)).getChildAt(CUSTOM_POS);
                    updateCustomEntry(customEntry, getCustomFilename(filePath));
                    // Writes the path under both keys, so the custom file becomes the active tone
                    // at once.
                    saveAlarmToneCustomSelection(filePath);

                    // stop the preview playback after a short time
                    new CountDownTimer(10000L, 5000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // ignore
                        }

                        @Override
                        public void onFinish() {
                            // Any exception from the state check, stop or release is dropped so
                            // the timer callback cannot crash the screen.
                            try {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                }
                                mediaPlayer.release();
                            } catch (Exception ignored) {
                            }
                        }
                    }.start();
                }
        }

    }

    /**
     * Builds a check-mark image aligned to the right edge and centred vertically in a
     * RelativeLayout row, padded on its right by the table padding and tagged with VIEWTAG_IMAGE.
     */
    private ImageView createCheckedView() {
        int paddingMin = getPadding();

        ImageView checked = new ImageView(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        checked.setTag(VIEWTAG_IMAGE);

        checked.setLayoutParams(layoutParams);
        checked.setPadding(0, 0, paddingMin, 0);
        checked.setImageResource(R.drawable.ic_check);

        return checked;
    }

    /**
     * A predefined tone stores its filename under "alarmTone". A tone with a null or empty
     * filename is the custom case and stores the raw custom preference instead, which may be null.
     * newTone must not be null.
     */
    private void saveAlarmToneChange(MVapAlarmtone newTone) {
        SharedPreferences prefs = MVapUtility.getPrefs(getActivity());

        String newToneFileName = newTone.getFilename();

        // handle custom tone selection case
        if (newToneFileName == null || newToneFileName.isEmpty()) {
            newToneFileName = getCustomPref();
        }

        prefs.edit().putString("alarmTone", newToneFileName).apply();
    }

    /**
     * The custom path is written to both keys in two separate apply() calls.
     */
    private void saveAlarmToneCustomSelection(String filePath) {
        SharedPreferences prefs = MVapUtility.getPrefs(getActivity());

        // save selected custom file path and use it directly
        prefs.edit().putString("alarmToneCustom", filePath).apply();
        prefs.edit().putString("alarmTone", filePath).apply();
    }
}
