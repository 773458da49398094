/*
 * Replaces Toast.makeText so every text toast carries a TextView holding its text, letting app
 * code that styles the toast view run in tests.
 */
package com.belmelio.app.sbapp;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A text toast as Android makes it for an app targeting SDK 29: with a view, which the app colours
 * (VolcanoMainActivity.toastError). Robolectric's ShadowToast leaves the view null.
 */
@Implements(Toast.class)
public class TargetSdkToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The base shadow builds the toast first; the view is attached afterwards so getView
        // returns it.
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
