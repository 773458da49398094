/*
 * Shows a dialog where the user picks one of three element kinds (increase-heat, air or wait) and
 * a number for it, then reports the pair to a registered handler. onCreate looks up the two
 * buttons, the three kind views and the number picker, sends all their clicks to onClick, and
 * starts with increase-heat selected. Each change of kind goes through setSelectedType, which
 * records the kind, restyles all three kind views so only the chosen one looks active, and resets
 * the picker's range and value for that kind. Confirm passes the kind's ordinal and the picker
 * value to the handler and then closes; cancel only closes.
 */
package com.belmelio.app.sbapp.volcano.flow;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.workflow.WFProgramElement;
import com.belmelio.app.sbapp.volcano.workflow.WFProgramElement.ElementType;

public class AddIterationElementDialog extends Dialog implements View.OnClickListener {

	public Activity activity;
	public Dialog dialog;
	public Button confirmButton;
	public Button cancelButton;
	public View heatIncTypeView;
	public View airTypeView;
	public View waitTypeView;
	public NumberPicker picker;
	/**
	 * Kind chosen last, read by onClick on confirm; onCreate sets it, so it is non-null once the
	 * dialog has been created.
	 */
	private WFProgramElement.ElementType currentType;
	
	/**
	 * Receives the chosen kind as an ElementType ordinal plus the picker value; because an ordinal
	 * is passed, reordering the ElementType constants changes what each number means.
	 */
	public interface AddFlowNavigationHandler {
		public void onAddSelected(int elementType, int value);
	}
	
	/**
	 * Stays null until setNavigationHandler is called; until then confirm only closes the dialog.
	 */
	protected AddFlowNavigationHandler navHandler;
	
	public AddIterationElementDialog(Activity activity){
		super(activity);
		this.activity = activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cancelButton = (Button) findViewById(R.id.popupAddIterCancelButton);
		confirmButton = (Button) findViewById(R.id.popupAddIterConfirmButton);
		heatIncTypeView = findViewById(R.id.addIterElementHeat);
		airTypeView = findViewById(R.id.addIterElementAir);
		waitTypeView = findViewById(R.id.addIterElementWait);
		
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		heatIncTypeView.setOnClickListener(this);
		airTypeView.setOnClickListener(this);
		waitTypeView.setOnClickListener(this);
		
		picker = (NumberPicker) findViewById(R.id.addFlowNumberPicker);
		// Must come after the lookups above, because the restyling dereferences the three kind
		// views; calling setSelectedType before onCreate has found them would throw.
		setSelectedType(ElementType.INCREASE_HEAT);
	}
	
	public void setTypeface(Typeface type){
		View dialogView = findViewById(R.id.addFlowDialog);
		MVapUtility.setTypefaceToTextViews(dialogView, type);
    }
	
	public void setNavigationHandler(AddFlowNavigationHandler handler){
		navHandler = handler;
	}
	
	/**
	 * Every call restyles all three views and resets the picker value, so switching kinds discards
	 * any number the user had already chosen.
	 */
	protected void setSelectedType(ElementType selection){
		currentType = selection;
		setIncHeatViewActive(selection == ElementType.INCREASE_HEAT);
		setAirViewActive(selection == ElementType.AIR);
		setWaitViewActive(selection == ElementType.WAIT);
		
		setupNumberPickerFor(selection);
	}
	
	/**
	 * Active gives the container the active background and the icon its heat_inc_off drawable;
	 * inactive gives the inactive background and the heat_inc_on drawable.
	 */
	private void setIncHeatViewActive(boolean active){
		View iconContainer = heatIncTypeView.findViewById(R.id.addHeatIconContainer);
		if(active){
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_active);
			ImageView icon = (ImageView) heatIncTypeView.findViewById(R.id.addIterElementHeatIcon);
			icon.setImageResource(R.drawable.ic_flow_heat_inc_off);
		}else{
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_inactive);
			ImageView icon = (ImageView) heatIncTypeView.findViewById(R.id.addIterElementHeatIcon);
			icon.setImageResource(R.drawable.ic_flow_heat_inc_on);
		}
	}
	
	private void setAirViewActive(boolean active){
		View iconContainer = airTypeView.findViewById(R.id.addAirIconContainer);
		if(active){
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_active);
			ImageView icon = (ImageView) airTypeView.findViewById(R.id.addIterElementAirIcon);
			icon.setImageResource(R.drawable.ic_flow_air_off);
		}else{
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_inactive);
			ImageView icon = (ImageView) airTypeView.findViewById(R.id.addIterElementAirIcon);
			icon.setImageResource(R.drawable.ic_flow_air_on);
		}
	}
	
	private void setWaitViewActive(boolean active){
		View iconContainer = waitTypeView.findViewById(R.id.addWaitIconContainer);
		if(active){
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_active);
			ImageView icon = (ImageView) waitTypeView.findViewById(R.id.addIterElementWaitIcon);
			icon.setImageResource(R.drawable.ic_flow_wait_off);
		}else{
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_inactive);
			ImageView icon = (ImageView) waitTypeView.findViewById(R.id.addIterElementWaitIcon);
			icon.setImageResource(R.drawable.ic_flow_wait_on);
		}
	}
	
	/**
	 * The null check lets a kind be selected and styled even when the layout has no picker.
	 */
	private void setupNumberPickerFor(ElementType type){
		if(picker == null)
			return;
		
		// Air and wait keep these defaults: a range of 5 to 599, starting at 30.
		int min = 5;
		int max = 599;
		int value = 30;
		if(type == ElementType.INCREASE_HEAT){
			String unit = MVapUtility.getTemperatureUnit(this.getContext());
			if(MVapUtility.isTemperatureUnitCelsius(unit)){
				min = Konstanten.FLOW_MIN_HEAT_INCREMENT_C;
				max = Konstanten.FLOW_MAX_HEAT_INCREMENT_C;
			}else{
				// A difference of 1 to 10 °C in °F is x*9/5, without the 32: about 2 to 18.
				min = Konstanten.FLOW_MIN_HEAT_INCREMENT_F;
				max = Konstanten.FLOW_MAX_HEAT_INCREMENT_F;
			}
			// Increase-heat starts in the middle of its range, using integer division. Celsius
			// gives (10-1)/2+1 = 5, and Fahrenheit gives (18-2)/2+2 = 10.
			value = (max-min)/2+min;
		}
		picker.setMaxValue(max);
		picker.setMinValue(min);
		picker.setValue(value);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.popupAddIterCancelButton:
			dismiss();
			break;
			
		case R.id.popupAddIterConfirmButton:
			// The handler runs before dismiss; with no handler set, confirm just closes the
			// dialog.
			if(navHandler != null)
				navHandler.onAddSelected(this.currentType.ordinal(), picker.getValue());
			dismiss();
			break;
			
		case R.id.addIterElementHeat:
			setSelectedType(ElementType.INCREASE_HEAT);
			break;
			
		case R.id.addIterElementAir:
			setSelectedType(ElementType.AIR);
			break;
			
		case R.id.addIterElementWait:
			setSelectedType(ElementType.WAIT);
			break;
		}
	}
};
