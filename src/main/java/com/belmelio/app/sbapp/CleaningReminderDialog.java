/*
 * Builds and immediately shows a dialog with no title that the user cannot cancel. Its message
 * names a device, and it can show an extra line with a clickable link. The OK button is the only
 * way to close it.
 */
package com.belmelio.app.sbapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belmelio.app.sbapp.utility.MVapUtility;

public class CleaningReminderDialog extends Dialog implements View.OnClickListener {
	
	
	/**
	 * The constructor is private so callers use show(). It calls show() itself, so the dialog is
	 * already visible when the constructor returns.
	 */
	private CleaningReminderDialog(Context c, String deviceName, int reminderLinkTextResource) {
		super(c);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(R.layout.dialog_cleaning_reminder);
		findViewById(R.id.cleaningDialogOkButton).setOnClickListener(this);
		
		Typeface tf = MVapUtility.createTypefaceDefault(c);
		TextView text = (TextView) findViewById(R.id.cleaningDialogText);
		MVapUtility.setTypeface(text, tf);
		text.setText(c.getString(R.string.dialog_cleaning_reminder_text, deviceName));
		
		TextView link = (TextView) findViewById(R.id.cleaningDialogLink);
		// A value of 0 means no link. GONE hides the view and also removes the space it would take
		// in the layout.
		if (reminderLinkTextResource == 0) {
			link.setVisibility(View.GONE);
		} else {
			link.setVisibility(View.VISIBLE);
			link.setText(reminderLinkTextResource);
			MVapUtility.setTypeface(link, tf);
			// LinkMovementMethod makes the link spans in this text react to taps.
			link.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		show();
	}
	
	public static CleaningReminderDialog show(Context c, String deviceName, int reminderLinkTextResource) {
		return new CleaningReminderDialog(c, deviceName, reminderLinkTextResource);
	}
	
	@Override
	public void onClick(View v) {
		dismiss();
	}

}
