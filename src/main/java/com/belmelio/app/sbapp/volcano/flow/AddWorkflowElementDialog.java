/*
 * Shows a dialog for choosing a heat, air or wait element and a number for it, and hands the pair
 * to a registered handler. onCreate looks up the two buttons, the three kind views and the number
 * picker, sends all their clicks to onClick, and starts with heat selected. setSelectedType is the
 * single path for a change of kind: it records the kind, marks only that view active and resets
 * the picker's range and value. Confirm reports the kind's ordinal and the picker value, then
 * closes; cancel only closes.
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

public class AddWorkflowElementDialog extends Dialog implements View.OnClickListener {

	public Activity activity;
	public Dialog dialog;
	public Button confirmButton;
	public Button cancelButton;
	public View heatTypeView;
	public View airTypeView;
	public View waitTypeView;
	public NumberPicker picker;
	/**
	 * Kind chosen last; onCreate sets it before any click can arrive, and confirm reads its
	 * ordinal.
	 */
	private WFProgramElement.ElementType currentType;
	
	/**
	 * The first argument is the ElementType ordinal, so the receiver's mapping depends on the
	 * order of the enum constants.
	 */
	public interface AddFlowNavigationHandler {
		public void onAddSelected(int elementType, int value);
	}
	
	/**
	 * Null until setNavigationHandler is called, in which case confirm reports nothing.
	 */
	protected AddFlowNavigationHandler navHandler;
	
	
	public AddWorkflowElementDialog(Activity activity){
		super(activity);
		this.activity = activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cancelButton = (Button) findViewById(R.id.popupAddFlowCancelButton);
		confirmButton = (Button) findViewById(R.id.popupAddFlowConfirmButton);
		heatTypeView = findViewById(R.id.addFlowElementHeat);
		airTypeView = findViewById(R.id.addFlowElementAir);
		waitTypeView = findViewById(R.id.addFlowElementWait);
		
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		heatTypeView.setOnClickListener(this);
		airTypeView.setOnClickListener(this);
		waitTypeView.setOnClickListener(this);
		
		picker = (NumberPicker) findViewById(R.id.addFlowNumberPicker);
		// Runs last because the restyling and picker setup need the views found above.
		setSelectedType(ElementType.HEAT);
	}
	
	public void setTypeface(Typeface type){
		View dialogView = findViewById(R.id.addFlowDialog);
		MVapUtility.setTypefaceToTextViews(dialogView, type);
    }
	
	public void setNavigationHandler(AddFlowNavigationHandler handler){
		navHandler = handler;
	}
	
	/**
	 * Every call resets the picker, so a number chosen before switching kinds is lost.
	 */
	protected void setSelectedType(ElementType selection){
		currentType = selection;
		setHeatViewActive(selection == ElementType.HEAT);
		setAirViewActive(selection == ElementType.AIR);
		setWaitViewActive(selection == ElementType.WAIT);
		
		setupNumberPickerFor(selection);
	}
	
	/**
	 * Active gives the container the active background and the icon its heat_off drawable;
	 * inactive gives the inactive background and the heat_on drawable.
	 */
	private void setHeatViewActive(boolean active){
		View iconContainer = heatTypeView.findViewById(R.id.addHeatIconContainer);
		if(active){
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_active);
			ImageView icon = (ImageView) heatTypeView.findViewById(R.id.addFlowElementHeatIcon);
			icon.setImageResource(R.drawable.ic_flow_heat_off);
		}else{
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_inactive);
			ImageView icon = (ImageView) heatTypeView.findViewById(R.id.addFlowElementHeatIcon);
			icon.setImageResource(R.drawable.ic_flow_heat_on);
		}
	}
	
	private void setAirViewActive(boolean active){
		View iconContainer = airTypeView.findViewById(R.id.addAirIconContainer);
		if(active){
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_active);
			ImageView icon = (ImageView) airTypeView.findViewById(R.id.addFlowElementAirIcon);
			icon.setImageResource(R.drawable.ic_flow_air_off);
		}else{
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_inactive);
			ImageView icon = (ImageView) airTypeView.findViewById(R.id.addFlowElementAirIcon);
			icon.setImageResource(R.drawable.ic_flow_air_on);
		}
	}
	
	private void setWaitViewActive(boolean active){
		View iconContainer = waitTypeView.findViewById(R.id.addWaitIconContainer);
		if(active){
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_active);
			ImageView icon = (ImageView) waitTypeView.findViewById(R.id.addFlowElementWaitIcon);
			icon.setImageResource(R.drawable.ic_flow_wait_off);
		}else{
			iconContainer.setBackgroundResource(R.drawable.vh_add_flow_inactive);
			ImageView icon = (ImageView) waitTypeView.findViewById(R.id.addFlowElementWaitIcon);
			icon.setImageResource(R.drawable.ic_flow_wait_on);
		}
	}
	
	/**
	 * Does nothing when the layout has no picker, so selection still restyles the views.
	 */
	private void setupNumberPickerFor(ElementType type){
		if(picker == null)
			return;
		
		// Air and wait use a range of 1 to 599 and start at 30.
		int min = 1;
		int max = 599;
		int value = 30;
		if(type == ElementType.HEAT){
			String unit = MVapUtility.getTemperatureUnit(this.getContext());
			if(MVapUtility.isTemperatureUnitCelsius(unit)){
				min = Konstanten.T_MIN_CELSIUS;
				max = Konstanten.T_MAX_CELSIUS_VOLCANO;
				// Heat starts at a fixed temperature rather than at the middle of its range.
				value = 180;
			}else{
				min = Konstanten.T_MIN_FAHRENHEIT;
				max = Konstanten.T_MAX_FAHRENHEIT_VOLCANO;
				// The same start converted to Fahrenheit: 180*9/5+32 = 324+32 = 356.
				value = 356;
			}
		}
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.popupAddFlowCancelButton:
			dismiss();
			break;
			
		case R.id.popupAddFlowConfirmButton:
			// The handler is called before dismiss; without one, confirm only closes the dialog.
			if(navHandler != null)
				navHandler.onAddSelected(this.currentType.ordinal(), picker.getValue());
			dismiss();
			break;
			
		case R.id.addFlowElementHeat:
			setSelectedType(ElementType.HEAT);
			break;
			
		case R.id.addFlowElementAir:
			setSelectedType(ElementType.AIR);
			break;
			
		case R.id.addFlowElementWait:
			setSelectedType(ElementType.WAIT);
			break;
		}
	}
};
