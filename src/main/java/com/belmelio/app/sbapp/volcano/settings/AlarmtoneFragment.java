/*
 * Shows a table with one row per alarm-tone enum constant, where the row at position 0 is the
 * custom entry. It marks the row matching the stored tone and saves the user's choice in shared
 * preferences under two keys supplied by the host. setAlarmTonePrefKeys must be called before the
 * view is created, or the keys must come from saved state; otherwise onCreateView throws. Tapping
 * a predefined row stores its file name. The custom row opens the system audio picker, and
 * onActivityResult previews the picked file for ten seconds, stores its resolved path under both
 * keys and relabels the row. lastChecked tracks which row shows the check mark and orange text.
 */
package com.belmelio.app.sbapp.volcano.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.AlarmtoneHelper;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.utility.PermissionUtility;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;

import java.io.IOException;

public class AlarmtoneFragment extends NestedFragment {
    private static final String TAG = "AlarmtoneFragment";
    
    /**
     * Bundle keys that carry the two preference key names across recreation, since the names
     * arrive through a method call rather than arguments.
     */
    private static final String SAVED_INSTANCE_KEY_ALARM_TONE        = "alarmtone";
    private static final String SAVED_INSTANCE_KEY_ALARM_TONE_CUSTOM = "alarmtone.custom";

    /**
     * Request code for the audio picker, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_FILE_SELECTION = 0;
    /**
     * Rows are added in enum order, so with CUSTOM_POS at 0 the custom row is the first one added
     * to tableView, and onActivityResult reads it back as child 0.
     */
    private static final int CUSTOM_POS = 0;
    private String prefKeyAlarmTone;
    private String prefKeyAlarmToneCustom;
    /**
     * The row that currently shows the check mark; set while the table is filled and replaced in
     * updateCustomEntry.
     */
    private View lastChecked;

    private PermissionUtility utility;

    /**
     * Static, so it is shared by all instances; onCreateView sets it to true.
     */
    public static boolean isOnScreen;

    public AlarmtoneFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater iInflater, ViewGroup iContainer, Bundle iSavedInstanceState)
    {
        Log.d(TAG, "AlarmToneFragment - onCreateView");
        // With no container, no table is built.
        if (iContainer == null){
            return null;
        }
        
        // Saved state takes precedence over the keys set with setAlarmTonePrefKeys; after
        // recreation the fields start out null and are filled only from here.
        if (iSavedInstanceState != null)
        {
            prefKeyAlarmTone        = iSavedInstanceState.getString(SAVED_INSTANCE_KEY_ALARM_TONE);
            prefKeyAlarmToneCustom  = iSavedInstanceState.getString(SAVED_INSTANCE_KEY_ALARM_TONE_CUSTOM);
        }
        
        // Thrown when neither setAlarmTonePrefKeys nor saved state supplied both key names.
        if (prefKeyAlarmTone == null || prefKeyAlarmToneCustom == null)
        {
            throw new IllegalArgumentException("missing preference keys for alarm tone (custom)");
        }

        // A storage permission check runs on every view creation, before the table is filled.
        utility = new PermissionUtility();
        utility.checkStoragePermission(getActivity());
        // Inflate the layout for this fragment
        View fragmentRootView = iInflater.inflate(R.layout.fragment_alarmtone, iContainer, false);
        isOnScreen = true;
        // The tone preference key is what fillTableWithEntries passes to AlarmtoneHelper to get
        // the label of the row to mark.
        fillTableWithEntries(fragmentRootView, prefKeyAlarmTone);

        return fragmentRootView;
    }
   

    @Override
    public void onSaveInstanceState(Bundle iOutState)
    {
        // Only the key names are saved here; the selection itself lives in shared preferences.
        iOutState.putString(SAVED_INSTANCE_KEY_ALARM_TONE,        prefKeyAlarmTone);
        iOutState.putString(SAVED_INSTANCE_KEY_ALARM_TONE_CUSTOM, prefKeyAlarmToneCustom);
        
        super.onSaveInstanceState(iOutState);
    }
    
    
    
    // -------------------------------------------------------------------------
    
    public void setAlarmTonePrefKeys(String iPrefKeyAlarmTone, String iPrefKeyAlarmToneCustom)
    {
        // Must run before the view is created; onSaveInstanceState then keeps the values across
        // recreation.
        prefKeyAlarmTone        = iPrefKeyAlarmTone;
        prefKeyAlarmToneCustom  = iPrefKeyAlarmToneCustom;
    }
    
    // -------------------------------------------------------------------------

    private void fillTableWithEntries(View iFragmentRootView, String iCurrentTone){
        // One row per enum constant, in declaration order; row i shows the label of constant i.
        final AlarmtoneHelper.MVapAlarmtone[] toneList   = AlarmtoneHelper.MVapAlarmtone.values();

        // A row is marked when its label equals this display string, so matching is done on
        // localized text.
        final String                          displayTone = AlarmtoneHelper.getAlarmtoneDisplayString(getContext(), iCurrentTone);
        
        for(int i=0; i < toneList.length; i++){
            View newAlarmtoneEntry;
            // Only this row gets the extra file-name label, and the click handler and
            // updateCustomEntry tell row kinds apart by whether that label exists.
            boolean isCustom = (i == CUSTOM_POS);
    
            // for the custom entry, use special layout 
            if (isCustom)
            {
                newAlarmtoneEntry = getActivity().getLayoutInflater().inflate(R.layout.alarmtone_entry_custom, null);
                // Custom Entry Click to open FileChooser.
                newAlarmtoneEntry.findViewById(R.id.alarmtone_entry_custom_imagev).setOnClickListener(v -> openFileChooser());

                // Custom label
                TextView customLabel = ((TextView)newAlarmtoneEntry.findViewById(R.id.alarmtone_entry_custom_textv));
                customLabel.setTextColor(getResources().getColor(R.color.DefaultTextColor));
                
                // Null when no custom value is stored or no name can be derived from it; the
                // file-name label is then hidden.
                String customStr = getCustomFilename();
                customLabel.setText(customStr);
                
                View checkIcon = newAlarmtoneEntry.findViewById(R.id.alarmtone_entry_imagev);
                if(customStr == null){
                    customLabel.setVisibility(View.GONE);
                    checkIcon.setVisibility(View.GONE);
                } else {
                    customLabel.setVisibility(View.VISIBLE);
                    checkIcon.setVisibility(View.VISIBLE);
                }
    
            }
            else
            {
                newAlarmtoneEntry = getActivity().getLayoutInflater().inflate(R.layout.alarmtone_entry, null);
            }
            
            // set typeface and text
            final TextView textView = (TextView)newAlarmtoneEntry.findViewById(R.id.alarmtone_entry_textv);
            textView.setText(getActivity().getResources().getString(toneList[i].getID()));
            textView.setTextColor(getResources().getColor(R.color.DefaultTextColor));
            MVapUtility.setTypeface(textView, MVapUtility.createTypefaceDefault(getActivity()));
            
            // check mark, only shown for the selected entry
            ImageView checkIcon = (ImageView) newAlarmtoneEntry.findViewById(R.id.alarmtone_entry_imagev);
            // Every row starts with its check icon hidden; only rows whose label matches the
            // stored tone show it.
            checkIcon.setVisibility(View.INVISIBLE);
    
            // If several labels matched, lastChecked would end up as the last matching row.
            if(getActivity().getResources().getString(toneList[i].getID()).equals(displayTone)) {
                lastChecked = newAlarmtoneEntry;
    
                int color = getResources().getColor(R.color.Orange);
    
                if (isCustom)
                {
                    ((TextView)newAlarmtoneEntry.findViewById(R.id.alarmtone_entry_custom_textv)).setTextColor(color);
                }
                else{
                    textView.setTextColor(color);
                }
                
                checkIcon.setVisibility(View.VISIBLE);
            }
    
            // A custom row with an empty name opens the picker. A custom row with a name selects
            // the stored custom file again, and any other row selects its predefined tone; both
            // then save the choice and call playAlert.
            newAlarmtoneEntry.setOnClickListener(v -> {
                    TextView customTextView = v.findViewById(R.id.alarmtone_entry_custom_textv);
                    // if its a custom entry, without previous selection open file explorer
                    if (customTextView != null && customTextView.getText().toString()
                                                                 .isEmpty())
                    {
                        openFileChooser();
                    }
                    else {
                        String title = ((TextView) v.findViewById(R.id.alarmtone_entry_textv)).getText().toString();
                        // The tone is found again from the row's label text; it can be null, which
                        // the analytics call records as "unknown".
                        AlarmtoneHelper.MVapAlarmtone tone = AlarmtoneHelper.findAlarmtoneForString(getContext(), title);
                        String analyticsId;
                        if (customTextView != null) {
                            analyticsId = getString(R.string.analyticsTrackerUiElementLabelAlarmtoneCustomSelect);
                            AnalyticsTracker.getInstance().trackTouch(analyticsId, Konstanten.TYPE_VOLCANO_HY);
                        } else {
                            analyticsId = getString(R.string.analyticsTrackerUiElementLabelAlarmtonePredefinedSelect);
                            AnalyticsTracker.getInstance().trackTouchAlarmtone(analyticsId, tone != null ? tone.getFilename() : "unknown", Konstanten.TYPE_VOLCANO_HY);
                        }
    
                        // For the custom row this also refreshes the shown file name from
                        // preferences; for other rows the name argument is not used.
                        updateCustomEntry(v, getCustomFilename());
    
                        saveAlarmToneChange(tone);
                        VolcanoMainActivity.playAlert(getActivity());
                    }
                }
            );
            
            View separator = newAlarmtoneEntry.findViewById(R.id.alarmtone_entry_separator);
            // The last row hides its separator so the table has no trailing line; INVISIBLE still
            // keeps the separator's space.
            if(i == toneList.length - 1 ) {
                separator.setVisibility(View.INVISIBLE);
            }
            else {
                separator.setVisibility(View.VISIBLE);
            }
            ((TableLayout)iFragmentRootView.findViewById(R.id.tableView)).addView(newAlarmtoneEntry);
        }
    }

    /**
     * Null when nothing is stored under the custom key.
     */
    private String getCustomPref() {
        return MVapUtility.getPrefs(getActivity()).getString(prefKeyAlarmToneCustom, null);
    }

    /**
     * Any exception while deriving the name becomes null, so the table shows no name instead of
     * failing.
     */
    private String getCustomFilename(){

        String customPref = getCustomPref();

        try {
            return getCustomFilename(customPref);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reduces a stored value to the text after its last slash. Media-document content URIs are
     * first resolved to a path, other content URIs use their last path segment, and file: URIs use
     * their path. For example, "file:/sdcard/Ringtones/beep.mp3" becomes
     * "/sdcard/Ringtones/beep.mp3" and then "beep.mp3".
     */
    private String getCustomFilename(String customPref) {

        String path;

        if (customPref == null) {
            return null;
        }

        if (customPref.startsWith("content:")) {
            // A failure while resolving is ignored, so customPref stays the raw URI text and the
            // slash search below runs on it.
            try {
                Uri uri = Uri.parse(customPref);
                if (MVapUtility.isMediaDocument(uri)) {
                    path = MVapUtility.getPath(getContext(), uri);
                    if (path != null) {
                        customPref = path;
                    }
                }
                else {
                    String lastPathSegment = uri.getLastPathSegment();
                    if (null==lastPathSegment) {
                        return null;
                    }
                    customPref = lastPathSegment;
                }
            } catch (Exception ignored) {
            }
        }
        else {
            if (customPref.startsWith("file:")) {
                customPref = Uri.parse(customPref)
                                .getPath();
            }
        }

        int lastSlashPos = customPref.lastIndexOf("/");

        ++lastSlashPos;

        // lastIndexOf gives -1 when there is no slash, which becomes 0 after the increment, so a
        // value without a slash gives null. "/a/b.mp3" has its last slash at index 2, so the
        // result starts at 3: "b.mp3".
        if (lastSlashPos < 1) {
            return null;
        }

        return customPref.substring(lastSlashPos);
    }

    //-------------------------------------------------------------------------
    /**
     * Marks an entry as selected and unmarks the previously selected one.
     * For the custom entry the shown file name is updated as well.
     *
     * @param iClickedEntry  The entry to update
     * @param iCustomTonePath The file name of the custom sound
     */
    private void updateCustomEntry(View iClickedEntry, String iCustomTonePath)
    {
        // The previous row is unmarked first, which keeps the marks to one row; lastChecked is
        // still null here when no row matched during the fill.
        if (lastChecked != null)
        {
            // hide the old check icon
            ImageView checkImage = (ImageView) lastChecked.findViewById(R.id.alarmtone_entry_imagev);
            if (checkImage != null)
            {
                checkImage.setVisibility(View.INVISIBLE);
            }

            // change the old label to normal text color
            TextView oldLabel = ((TextView) lastChecked.findViewById(R.id.alarmtone_entry_custom_textv));
            // Predefined rows have no custom label, so their main label is recolored instead.
            if (oldLabel == null)
            {
                oldLabel = ((TextView) lastChecked.findViewById(R.id.alarmtone_entry_textv));
            }
            oldLabel.setTextColor(getResources().getColor(R.color.DefaultTextColor));
            
        }

        lastChecked = iClickedEntry;

        // As in the click handler, whether the custom label exists decides which kind of row this
        // is.
        TextView entryLabel = ((TextView) iClickedEntry.findViewById(R.id.alarmtone_entry_custom_textv));
        TextView currentlySelectedText;

        if (entryLabel == null) // file entry
        {
            entryLabel = ((TextView) iClickedEntry.findViewById(R.id.alarmtone_entry_textv));
            currentlySelectedText = entryLabel;
        }
        else // custom entry
        {
            // update name and make filename visible
            entryLabel.setText(iCustomTonePath);
            // The name may be null, which shows empty text; the label is made visible even then,
            // and a later tap on the row opens the picker again.
            entryLabel.setVisibility(View.VISIBLE);
            currentlySelectedText = entryLabel;
        }
        
        currentlySelectedText.setTextColor(getResources().getColor(R.color.Orange));
        
        ImageView checkIcon = (ImageView) iClickedEntry.findViewById(R.id.alarmtone_entry_imagev);
        checkIcon.setVisibility(View.VISIBLE);
    }
    
    // -------------------------------------------------------------------------

    private void openFileChooser() {
        /*- This code opens the system default file chooser to choose sound files from storage.
         * If no chooser is available, the user is asked to install a file manager.
         */
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Limits the picker to audio MIME types; CATEGORY_OPENABLE asks only for items that
            // can be opened as a stream.
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            try{
                // The result arrives in onActivityResult under REQUEST_CODE_FILE_SELECTION; the
                // screen is recorded only if the launch did not throw.
                startActivityForResult(Intent.createChooser(intent, getActivity().getString(R.string.title_ringtone)), REQUEST_CODE_FILE_SELECTION);
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                tracker.trackScreen(getActivity(), R.string.analyticsTrackerScreenNameAlarmtoneChooser, Konstanten.TYPE_VOLCANO_HY);

            }catch(ActivityNotFoundException ex){
                Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
            }

    }

    // -------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled picks and other request codes leave the stored selection unchanged.
        if (requestCode == REQUEST_CODE_FILE_SELECTION) {
            if(resultCode == Activity.RESULT_OK) {

                if (data != null) {

                    final Uri uri = data.getData();
                    String path = null;

                    // The picked file plays at once as a preview; a file that cannot be prepared
                    // is rejected before anything is saved.
                    final MediaPlayer mp = new MediaPlayer();
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        mp.setDataSource(getActivity(), uri);
                        mp.prepare();
                        mp.start();
                    } catch (IOException e) {
                        mp.release();
                        Toast.makeText(getActivity(), "Sorry, could not play selected file", Toast.LENGTH_SHORT).show();
                        return ;
                    }
                    
                    try {
                        // A resolvable file path is stored, not the content URI; a failure is
                        // treated the same as a null path.
                        path = MVapUtility.getPath(getActivity(), uri);
                    } catch (Exception ignore) {
                    }

                    if (path == null) {
                        // Nothing is saved, so the preview is ended at once.
                        mp.release();
                        Toast.makeText(getActivity(), "Sorry, could not save file path - did you select via audio files menu?", Toast.LENGTH_SHORT).show();
                        return ;
                    }

                    // Child 0 of the table is the custom row, since it was added first; it is
                    // marked with the name derived from the new path.
                    updateCustomEntry(((ViewGroup)getView().findViewById(R.id.tableView)).getChildAt(0), getCustomFilename(path));
                    // The path is saved under both keys, so the picked file also becomes the
                    // active tone.
                    saveAlarmToneCustomSelection(path);

                    
                    // The preview is stopped and released after 10 seconds. The 5-second tick does
                    // nothing.
                    CountDownTimer timer = new CountDownTimer(10000, 5000) {
                        
                        @Override
                        public void onTick(long millisUntilFinished) {
                            
                        }
                        
                        @Override
                        public void onFinish() {
                            try {
                                if (mp.isPlaying()) {
                                    mp.stop();
                                }
                            }
                            catch (Exception ex) {
                                // wrong state - exception will be thrown, catch and do nothing here
                            }
                            // Release runs whether or not stop succeeded, which frees the player
                            // once the preview time is up.
                            mp.release();
                        }
                    };
                    timer.start();
                }
            }
        }
    }
    // -------------------------------------------------------------------------
    
    private void saveAlarmToneChange(AlarmtoneHelper.MVapAlarmtone iNewAlarmtone){
    
        // A predefined tone's file name becomes the stored active tone.
        String newAlarmtoneSrc = iNewAlarmtone.getFilename();
    
        // No predefined file, so this is the custom entry
        if (newAlarmtoneSrc == null || newAlarmtoneSrc.isEmpty())
        {
            // select the custom tone
            newAlarmtoneSrc = getCustomPref();
        }

        // Store new selection in preferences
        MVapUtility.getPrefs(getActivity())
               .edit()
               .putString(prefKeyAlarmTone, newAlarmtoneSrc)
               .apply();
        
    }
    
    /**
     * Saves the new selection of the alarmtone in preferences.
     * Additionally the path to the alarm tone file is stored in preferences.
     * This is important in order to be able to display the file name of the custom alarmtone the next time
     * when the table is loaded.
     *
     * @param iFilePath  The absolute path to the sound file
     */
    private void saveAlarmToneCustomSelection(final String iFilePath)
    {
        // Store new selection in preferences
        SharedPreferences prefs = MVapUtility.getPrefs(getActivity());
        prefs.edit()
        
             .putString(prefKeyAlarmToneCustom, iFilePath)
             .apply();

        // Writing the same path under the tone key makes the custom file the active selection
        // right away.
        prefs.edit()
             .putString(prefKeyAlarmTone, iFilePath)
             .apply();
    }
    
}
