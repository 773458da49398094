package com.belmelio.app.sbapp.volcano.flow;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Fragment for holding a {@link NumberPickerDialog}
 */
public class NumberPickerFragment extends DialogFragment {

	/**
	 * FlowElementsListAdapter writes these same literal keys into the arguments bundle.
	 */
	public static final String ARG_KEY_TYPE = "type";//!< Key for the type argument
	public static final String ARG_KEY_VALUE = "value";//!< Key for the value argument
	public static final String ARG_KEY_MIN = "min";//!< Key for the min value argument
	public static final String ARG_KEY_MAX = "max";//!< Key for the max value argument
	public static final String ARG_KEY_UNIT = "unit";//!< Key for the unit argument

	/**
	 * Set listener to react on the fragments success
	 * @param listener - listener
	 */
	public void setListener(NumberPickerListener listener) {
		this.listener = listener;
	}

	/**
	 * Listener used to communicate the selected value
	 */
	public interface NumberPickerListener {
		/**
		 * A usable value has been selected
		 * @param value - new value
		 */
		void onClick(int value);
	}

    private NumberPickerListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Missing ints read as 0 and a missing unit as null; the arguments bundle itself must be
		// set.
		int type = this.getArguments().getInt(ARG_KEY_TYPE);
		int value = this.getArguments().getInt(ARG_KEY_VALUE);
		int min = this.getArguments().getInt(ARG_KEY_MIN);
		int max = this.getArguments().getInt(ARG_KEY_MAX);
		String unit = this.getArguments().getString(ARG_KEY_UNIT);
        // The listener lives only in this field, not in the arguments; while it is null, a
        // selected value is not passed on.
        return new NumberPickerDialog(getActivity(), type, value, min, max, unit, (i) -> {
			if (listener != null) {
				listener.onClick(i);
			}
		});
    }
}
