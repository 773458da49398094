/*
 * Converts alarm tones between three forms: the filename stored in preferences, the enum constant,
 * and the localized text from the constant's string resource. A stored preference is resolved to a
 * constant and then to text. Display text is matched back to a constant, or to its position, by
 * comparing it with each constant's resolved resource string.
 */
package com.belmelio.app.sbapp.utility;

import android.content.Context;

import com.belmelio.app.sbapp.R;

public class AlarmtoneHelper {

    public enum MVapAlarmtone {

        /**
         * getAlarmtoneIndex returns positions in this declaration order, so reordering the
         * constants changes the indexes callers receive.
         */
        AlarmtoneCustom(R.string.alarmtone_custom, ""),
        AlarmtoneNone(R.string.alarmtone_none, "None"),
        AlarmtoneNote(R.string.alarmtone_note, "Note.mp3"),
        AlarmtoneComplete(R.string.alarmtone_complete, "Complete.mp3"),
        AlarmtoneChord(R.string.alarmtone_chord, "Chord.mp3"),
        AlarmtoneAurora(R.string.alarmtone_aurora, "Aurora.mp3"),
        AlarmtoneBamboo(R.string.alarmtone_bamboo, "Bamboo.mp3"),
        AlarmtoneInput(R.string.alarmtone_input, "Input.mp3"),
        AlarmtoneHello(R.string.alarmtone_hello, "Hello.mp3"),
        AlarmtoneKeys(R.string.alarmtone_keys, "Keys.mp3"),
        AlarmtonePopcorn(R.string.alarmtone_popcorn, "Popcorn.mp3"),
        AlarmtoneCircles(R.string.alarmtone_circles, "Circles.mp3"),
        AlarmtoneSynth(R.string.alarmtone_synth, "Synth.mp3");

        private int id;
        private String filename;

        MVapAlarmtone(int id, String filename) {
            this.id = id;
            this.filename = filename;
        }

        public int getID() {
            return id;
        }

        public String getFilename() {
            return filename;
        }
    }

    /**
     * prefKey is a preference key whose stored value is a filename, defaulting to "None".
     * Unknown filenames fall back to AlarmtoneNone.
     */
    public static String getAlarmtoneDisplayString(Context context, String prefKey)
    {
        String alarmtoneName = MVapUtility.getPrefs(context).getString(prefKey, "None");
        MVapAlarmtone resultAlarmtone = MVapAlarmtone.AlarmtoneNone;
        // If the stored value counts as custom, the loop selects AlarmtoneCustom whatever its
        // filename. Otherwise it needs an exact, case-sensitive filename match: "Chord.mp3" gives
        // AlarmtoneChord, while "chord.mp3" stays AlarmtoneNone.
        boolean customTone = MVapUtility.isCustomAlarmtone(alarmtoneName);


        for (MVapAlarmtone alarmtone : MVapAlarmtone.values()) {
            if (customTone ? alarmtone == MVapAlarmtone.AlarmtoneCustom : alarmtone.getFilename().equals(alarmtoneName)) {
                resultAlarmtone = alarmtone;
                break;
            }
        }
        return getAlarmtoneDisplayString(context, resultAlarmtone);
    }

    public static String getAlarmtoneDisplayString(Context context, MVapAlarmtone alarmtone)
    {
        try {
            // If the resource lookup throws, the None text is returned instead.
            return context.getResources().getString(alarmtone.getID());
        } catch (Exception e) {
            return context.getString(R.string.alarmtone_none);
        }
    }

    public static MVapAlarmtone findAlarmtoneForString(Context context, String alarmtoneDisplayString) {
        for (MVapAlarmtone alarmtone : MVapAlarmtone.values()) {
            // Compares against the text in the current locale, so a display string saved under
            // another language finds no match and null is returned.
            if (context.getResources().getString(alarmtone.getID()).equals(alarmtoneDisplayString))
                return alarmtone;
        }
        return null;
    }

    public static int getAlarmtoneIndex(Context context, String alarmtoneName) {
        // Null or empty input returns -1 without touching resources. The input is compared with
        // display strings, not filenames: the text of alarmtone_note gives 2.
        if (alarmtoneName != null && !alarmtoneName.isEmpty()) {
            MVapAlarmtone[] allAlarmtones = MVapAlarmtone.values();
            for (int i=0; i<allAlarmtones.length; i++) {
                MVapAlarmtone alarmtone = allAlarmtones[i];
                if (context.getResources().getString(alarmtone.getID()).equals(alarmtoneName))
                    return i;
            }
        }
        return -1;
    }
}
