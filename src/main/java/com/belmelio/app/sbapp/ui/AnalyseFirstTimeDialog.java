/*
 * Shows a modal consent dialog for analytics tracking, with no title. The user leaves it either
 * through the close icon, which changes nothing, or through the agree text, which stores consent
 * and turns tracking on before closing.
 */
package com.belmelio.app.sbapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.MVapUtility;

/**
 * A dialog asking the user to agree to analytics tracking
 */
public class AnalyseFirstTimeDialog extends Dialog {

    private AnalyseFirstTimeDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do nothing, so one of the two views must be tapped.
        setCancelable(false);
        setContentView(R.layout.popup_analyse_first_time);

        findViewById(R.id.close_analyse_iv).setOnClickListener(v -> dismiss());

        Typeface typefaceDefault = MVapUtility.createTypefaceDefault(context);
        MVapUtility.setTypeface((TextView) findViewById(R.id.text_analyse_tv), typefaceDefault);

        TextView agreeText = findViewById(R.id.agree_analyse_tv);
        MVapUtility.setTypeface(agreeText, typefaceDefault);
        agreeText.setOnClickListener(v -> {
            // AnalyticsTracker reads this same key at construction and treats a missing value as
            // opted out. Clearing the opt-out here as well switches the running GoogleAnalytics
            // instance on immediately.
            MVapUtility.getPrefs(getContext()).edit().putBoolean("analytics.tracking", true).apply();
            GoogleAnalytics.getInstance(getContext()).setAppOptOut(false);
            dismiss();
        });

        // The constructor displays the dialog itself, so show(context) builds it, displays it and
        // returns the visible instance.
        show();
    }

    public static AnalyseFirstTimeDialog show(Context context) {
        return new AnalyseFirstTimeDialog(context);
    }

}
