package com.belmelio.app.sbapp.volcano.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.NumberPicker;

import com.belmelio.app.sbapp.R;

/**
 * Time selection dialog to set up Auto Off parameters.
 */
class AutoOffTimeDialog extends Dialog
{
    //--------------------------------------------------------------------------
    
    interface AutoOffTimeSelectionListener
    {
        /**
         * Called only from OK, with hours 0–6 and minutes 5–59 at 0 hours, 0–59 at 1–5 hours and 0
         * at 6 hours.
         */
        void onTimeSelected(int iHours, int iMinutes);
    }

    /**
     * Creates a new instance of AutoOffTimeDialog.
     *
     * @param iContext    The context in which to create this dialog.
     * @param iHours      The initial selection of hours.
     * @param iMinutes    The initial selection of minutes.
     * @param iListener   Listener for being notified when a user selects a time period.
     */
    AutoOffTimeDialog(Context                       iContext,
                      int			                iHours,
                      int                           iMinutes,
                      AutoOffTimeSelectionListener  iListener)
    {
        super(iContext);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close the dialog; only Cancel and OK do.
        setCancelable(false);

        setContentView(R.layout.auto_off_time_dialog);

        // Set up hours picker
        final NumberPicker hoursPicker   = findViewById(R.id.autoOffHours);
        final NumberPicker minutesPicker = findViewById(R.id.autoOffMinutes);
        
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(6);
        hoursPicker.setValue(iHours);
        
        // Set up minute picker

        minutesPicker.setEnabled(true);
        minutesPicker.setMaxValue(59);
        
        // Zero hours require at least 5 minutes, so the total is never zero. Six hours is the cap,
        // so minutes are forced to 0 and locked.
        if (iHours > 0)
        {
            minutesPicker.setMinValue(0);
            
            // If time set hours = 6, set minutes = 0 and disable picker.
            if (iHours == 6)
            {
                minutesPicker.setValue(0);
                minutesPicker.setMaxValue(0);
                minutesPicker.setEnabled(false);
            }
        }
        else
        {
            minutesPicker.setMinValue(5);
        }
        
        /* Verify minutes and set value in picker.
           If the initial minutes are below the allowed lower border, the value is set to 5.
        */
        if (minutesPicker.isEnabled())
        {
            // Only the lower bound is checked here. NumberPicker clamps values above the maximum.
            // At 6 hours the picker is disabled and stays at 0.
            if (iMinutes < minutesPicker.getMinValue())
            {
                minutesPicker.setValue(5);
            }
            else
            {
                minutesPicker.setValue(iMinutes);
            }
        }
        
        
        // Set up listener for hours number picker
        hoursPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            
            // set state to default
            minutesPicker.setEnabled(true);
            minutesPicker.setMaxValue(59);

            // The same rules are applied on every hour change. NumberPicker clamps the current
            // minute into the new range, so 0 minutes becomes 5 when hours drop to 0.
            if (newVal == 0)
            {
                minutesPicker.setMinValue(5);
            }
            else
            {
                minutesPicker.setMinValue(0);
                
                if (newVal == 6)
                {
                    minutesPicker.setValue(0);
                    minutesPicker.setMaxValue(0);
                    minutesPicker.setEnabled(false);
                }
            }
                
        });
        
        
        // Set up listener for cancel button
        findViewById(R.id.popupDialogCancelButton).setOnClickListener(iView -> dismiss());
        
        // Set up listener for OK button
        findViewById(R.id.popupDialogOkButton).setOnClickListener(iView -> ok(iListener, hoursPicker.getValue(), minutesPicker.getValue()));
    }
    
    
    //--------------------------------------------------------------------------
    // Private Methods
    
    private void ok(AutoOffTimeSelectionListener iListener, int iHours, int iMinutes)
    {
        if (iListener != null)
        {
            iListener.onTimeSelected(iHours, iMinutes);
        }
        
        dismiss();
    }
}
