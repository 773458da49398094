/*
 * Limits typed or pasted text to letters and digits by removing every other character from the
 * inserted range.
 */
package com.belmelio.app.sbapp.utility;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * InputFilter zur Filterung nicht erlaubter Zeichen
 */
public class AlphaNumericInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        StringBuilder builder = new StringBuilder();

        for (int i = start; i < end; i++) {
            char currentChar = source.charAt(i);
            if (Character.isLetterOrDigit(currentChar)) {
                builder.append(currentChar);
            }
        }

        // Returning null makes the framework accept the source unchanged. The rebuilt string is
        // returned only when something was dropped, so pasting "a-b 1" inserts "ab1". A deletion
        // has an empty range and therefore returns null and is allowed.
        boolean keepOriginal = true;
        for (int j = start; j < end; j++) {
            if(!Character.isLetterOrDigit(source.charAt(j)))
                keepOriginal = false;
        }

        if (keepOriginal)
            return null;
        else {
            return builder.toString();
        }
    }
}
