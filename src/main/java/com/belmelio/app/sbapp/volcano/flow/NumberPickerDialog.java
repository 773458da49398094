package com.belmelio.app.sbapp.volcano.flow;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.volcano.workflow.WFProgramElement;

import java.util.Locale;

/**
 * Dialog that shows options for changing a flow parts values
 */
class NumberPickerDialog extends Dialog {




	/**
	 * Constructor
	 * @param c - context for the dialog
     * @param elementType - type of the flow element in int. Is converted to {@link WFProgramElement.ElementType}
     * @param initialValue - initial value of the flow element part
     * @param min - minimum value allowed
     * @param max - maximum value allowed
     * @param unit - unit string of the flow element part
     * @param listener - listener for a usable value selection
	 */
	NumberPickerDialog(Context c, int elementType, int initialValue, int min, int max, String unit, ElementValueSelectionListener listener) {
		super(c);

		//Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable: only the cancel and confirm buttons close the dialog.
        this.setCancelable(false);
		setContentView(R.layout.flow_element_value_dialog);

		NumberPicker picker = (NumberPicker) findViewById(R.id.editElementNumberPicker);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		//set formatter
		picker.setFormatter(i -> String.format(Locale.getDefault(),"%d %s", i, unit));
		// elementType indexes ElementType.values(), so it must be a valid ordinal or this throws.
		setupTypeVisuals(WFProgramElement.ElementType.values()[elementType]);


		View cancel = findViewById(R.id.editElementCancelButton);
		cancel.setOnClickListener(view -> dismiss());
		View confirm = findViewById(R.id.editElementConfirmButton);
		confirm.setOnClickListener(view -> {
		    // Clearing focus commits a value typed into the picker before getValue reads it.
		    picker.clearFocus();
		    ok(listener, picker.getValue());
		});
		// An out-of-range initial value leaves the picker at its minimum.
		if(min <= initialValue && initialValue <= max) {
			picker.setValue(initialValue);
			picker.getChildAt(0).setVisibility(View.INVISIBLE);
		}

		// The constructor shows the dialog itself.
		show();

	}

	@Override
    public void show() {
		// The current attributes are copied, then reapplied after super.show() so the dialog spans
		// the full width at the bottom of the screen.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(getWindow().getAttributes());
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.BOTTOM;
		super.show();
		getWindow().setAttributes(layoutParams);
	}

	/**
	 * Sets the title and icon corresponding to the element type
	 * @param type - element type
	 */
	private void setupTypeVisuals(WFProgramElement.ElementType type){
		TextView title = (TextView)findViewById(R.id.editElementTitleText);
		ImageView icon = (ImageView)findViewById(R.id.editElementTypeIcon);

		switch (type){
			case HEAT:
				title.setText(R.string.flow_edit_heat);
				icon.setImageResource(R.drawable.ic_flow_heat_off);
				break;
			case AIR:
				title.setText(R.string.flow_edit_pump);
				icon.setImageResource(R.drawable.ic_flow_air_off);
				break;
			case WAIT:
				title.setText(R.string.flow_edit_hold);
				icon.setImageResource(R.drawable.ic_flow_wait_off);
				break;
			case REPEAT:
				title.setText(R.string.flow_edit_repeat_duration);
				icon.setImageResource(R.drawable.ic_iteration_program_white);
				break;
			case INCREASE_HEAT:
				title.setText(R.string.flow_edit_heat_increment);
				icon.setImageResource(R.drawable.ic_flow_heat_inc_off);
				break;
		}
	}

	/**
	 * Notifies the listener and dismisses the dialog
	 * @param callback - listener, may be null
	 * @param value - newly selected value
	 */
	private void ok(ElementValueSelectionListener callback, int value) {
		if (callback != null) {
			callback.onValueSelected(value);
		}
		dismiss();
	}

	/**
	 * Listener used to communicate the selected value
	 */
	interface ElementValueSelectionListener {

		/**
		 * Called when a new valid value has been selected
		 * @param value - the selected value
		 */
		void onValueSelected(int value);

	}
}
