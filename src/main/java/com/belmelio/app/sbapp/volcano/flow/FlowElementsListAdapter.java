package com.belmelio.app.sbapp.volcano.flow;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;
import com.belmelio.app.sbapp.volcano.workflow.WFProgramData;
import com.belmelio.app.sbapp.volcano.workflow.WFProgramElement;
import com.belmelio.app.sbapp.volcano.workflow.WFUtilities;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides the views for the {@link RecyclerView} of the set flow program
 */
public class FlowElementsListAdapter extends RecyclerView.Adapter<FlowElementsListAdapter.ViewHolder> implements ItemTouchHelperAdapter{

    /**
     * The adapter edits the given program's flowParts list in place. A null program counts as an
     * empty list, but the editing methods expect a program to be set.
     */
    public FlowElementsListAdapter(WFProgramData pd){
        this.programData = pd;
    }

    private static final String TAG = "FlowListAdapter"; //!< Used for logging
    private WFProgramData programData; //!< Flow parts data
    private String temperatureUnit; //!< temperature unit
    private boolean changed = false; //!< True if program has been changed since being set
    private boolean isEditing = false; //!< True if in edit mode
    private boolean isTracking = false; //True if tracking active (deciding if activeElementID should be taken into account)
    private AtomicBoolean isRunning = new AtomicBoolean(false); //!< True if currently running
    /**
     * -1 means no element is active. The value is only updated while tracking is on.
     */
    private AtomicInteger activeElementID = new AtomicInteger(-1); //!< Running element ID
    
    /**
     * Sets tracking mode on or off
     * <p>
     * Use to enable or disable taking the activeElementID into account. (Mainly used when device
     * is running)
     * @param trackActiveFlow - new track mode
     */
    public void setTrackFlow(boolean trackActiveFlow){ isTracking = trackActiveFlow; }

    /**
     * Sets whether the view is in edit mode or not
     * @param newVal - new value. true for edit mode
     */
    public void setIsEditing(boolean newVal){
        // A full rebind is skipped when the mode is unchanged; otherwise every visible row must
        // refresh its edit and delete icons.
        if(isEditing != newVal){
            isEditing = newVal;
            notifyDataSetChanged();
        }
    }

    /**
     * Getter for the elements as a string array
     * @return string array with the flow elements data or null if no program data exists
     */
    public String[] getFlowElements(){
        return programData != null ? programData.getPartsAsArray() : null;
    }

    /**
     * Returns the WFProgramElement at a specified index in the list of elements
     * @param index - wanted elements index
     * @return wanted WFProgramElement or null (If the given index is out of bounds or invalid)
     */
    private WFProgramElement getPartAt(int index){
        // Positions outside the list, such as -1 from a detached holder, return null instead of
        // throwing.
        if(index > -1 && index < programData.flowParts.size()){
            return programData.flowParts.get(index);
        }
        return null;
    }

    /**
     * Sets the WFProgramElement at a specified index in the list of elements
     * @param index - index to set at
     * @param part - new flow part at the position
     */
    private void setPartAt(int index, WFProgramElement part){
        // Negative indexes are ignored. Any index at or past the end appends, so index 7 on a
        // 3-element list adds the part at position 3.
        if(index > -1){
            if (index >= programData.flowParts.size()) {
                programData.flowParts.add(part);
            }else{
                programData.flowParts.set(index, part);
            }
        }
    }

    /**
     * Inserts before an existing element. Indexes at or past the end fall through to setPartAt,
     * which appends, and negative ones are dropped.
     */
    private void insertPartAt(int index, WFProgramElement part){
        if(index < programData.flowParts.size() && index >= 0){
            programData.flowParts.add(index, part);
        }else{
            setPartAt(index, part);
        }
    }

    /**
     * Swaps 2 flow parts in the flow elements list
     * @param fromIndex - index of the element part that should be swapped with the element part at the toIndex
     * @param toIndex - index of the element part that should be swapped with the element part at the fromIndex
     * @return True if elements were swapped
     */
    private boolean swapValues(int fromIndex, int toIndex){
        // Equal positions count as no swap, so the caller neither marks the program changed nor
        // notifies a move.
        if(fromIndex == toIndex){
            return false;
        }
        // Holds the from-element before its slot is overwritten.
        WFProgramElement temp = getPartAt(fromIndex);
        setPartAt(fromIndex, getPartAt(toIndex));
        setPartAt(toIndex, temp);
        return true;
    }

    /**
     * Sets the flow program name
     * @param newName - new flow program name
     */
    public void setName(String newName){
        // Null or empty names are ignored and leave the changed flag untouched.
        if(newName != null && newName.length() > 0){
            programData.name = newName;
            changed = true;
        }
    }

    /**
     * Getter for the flow program name
     * @return - flow program name or empty string if no name exists
     */
    public String getName(){
        return programData == null ? "" : programData.name;
    }

    /**
     * Sets the active element id and updates the list if the view is currently tracking the flow
     * @param newID - active element id
     */
    public void setActiveElementID(int newID){
        // Outside tracking mode the new ID is dropped rather than stored, so the last ID set while
        // tracking (or -1) stays in place.
        if(isTracking) {
            activeElementID.set(newID);
            notifyDataSetChanged();
        }
    }

    /**
     * Sets running status
     * <p>
     * Used to declare whether the flow runs on the device or not
     * @param isRunning - running status
     */
    public void setIsRunning(boolean isRunning){ this.isRunning.set(isRunning);}

    /**
     * Inserts a flow element at an offset relative to the end of the flow elements
     * @param offset - offset added to the current element count
     * @param flowElementType - type of the new flow element
     * @param value - initial value of the new flow element
     */
    public void addFlowDefOffset(int offset, int flowElementType, int value){
        // Edits are refused while the flow runs on the device.
        if(isRunning.get()){return;}

        WFProgramElement createdFlowElement;
        // Heat elements are built from a temperature string; other types store the raw int.
        if(flowElementType == WFProgramElement.ElementType.HEAT.ordinal() || flowElementType == WFProgramElement.ElementType.INCREASE_HEAT.ordinal()) {
            createdFlowElement = new WFProgramElement(flowElementType, createFlowHeatValueString(flowElementType, value));
        }else{
            createdFlowElement = new WFProgramElement(flowElementType, value);
        }

        // The offset is relative to the element count, e.g. offset -1 on 4 elements inserts at
        // index 3, before the last element.
        insertPartAt(getItemCount()+offset,createdFlowElement);
        notifyDataSetChanged();
        changed = true;
    }


    /**
     * Adds a flow element to the flow elements
     * @param flowElementType - type of the new flow element
     * @param defaultValue - initial value of the new flow element
     */
    public void addFlowDef(int flowElementType, int defaultValue){
        if(isRunning.get()){return;}

        WFProgramElement createdFlowElement;
        if(flowElementType == WFProgramElement.ElementType.HEAT.ordinal() || flowElementType == WFProgramElement.ElementType.INCREASE_HEAT.ordinal()) {
            createdFlowElement = new WFProgramElement(flowElementType, createFlowHeatValueString(flowElementType, defaultValue));
        }else{
            createdFlowElement = new WFProgramElement(flowElementType, defaultValue);
        }

        // An index equal to the count always appends.
        setPartAt(getItemCount(),createdFlowElement);
        notifyDataSetChanged();
        changed = true;
    }

    /**
     * Stored as the number picker stores it, e.g. 185 °C becomes "1850" and an increase of +9 °F
     * becomes "50".
     */
    private String createFlowHeatValueString(int type, int defaultValue){
        if(type == WFProgramElement.ElementType.INCREASE_HEAT.ordinal()){
            return String.valueOf(WFUtilities.getStoreValueTemperatureIncrease(defaultValue, VolcanoMainActivity.main));
        }
        return String.valueOf(WFUtilities.getStoreValueTemperature(defaultValue, VolcanoMainActivity.main));
    }

    /**
     * Removes a flow element from the flow elements
     * @param index - index of the flow element that should be removed
     */
    private void removeFlowDef(int index){
        if(isRunning.get()){return;}

        // Out-of-range indexes, including -1 from a detached holder, are ignored.
        if(index >= 0 && index < getItemCount()){
            programData.flowParts.remove(index);
            // Only this row is announced as removed, so rows whose separators or delete icons
            // depend on position still need a rebind.
            notifyItemRemoved(index);
            changed = true;
        }
    }

    /**
     * Class for view holding the actual views on each element list
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView typeText;
        public ImageView typeIcon;
        public TextView valueText;
        public View processingView;
        public View topSeparator;
        public View bottomSeparator;
        public ImageView deleteIcon;
        public ImageView editIcon;
        public View loopBottom;
        public View loopMiddle;
        public View loopTop;

        public ViewHolder(View v){
            super(v);

            container = v.findViewById(R.id.flowElementContainer);
            typeText = (TextView) v.findViewById(R.id.flowElementTypeText);
            typeIcon = (ImageView) v.findViewById(R.id.flowElementTypeIcon);
            valueText = (TextView) v.findViewById(R.id.flowElementValueText);
            processingView = v.findViewById(R.id.activeHighlight);
            topSeparator = v.findViewById(R.id.flowElementSepTop);
            bottomSeparator = v.findViewById(R.id.flowElementSepBottom);
            deleteIcon = v.findViewById(R.id.deleteFlowElement);
            editIcon = v.findViewById(R.id.editFlowElement);

            // These connectors are drawn only for Iteration programs; see
            // updateIterationConnections.
            loopBottom = v.findViewById(R.id.flowBottomConnector);
            loopMiddle = v.findViewById(R.id.flowMiddleConnector);
            loopTop = v.findViewById(R.id.flowTopConnector);
        }
    }

    /**
     * Updates the edit buttons visibility
     * @param holder - ViewHolder that should use the edit buttons
     * @param flowPart - elements flow part type
     */
    private void updateEditButtons(final ViewHolder holder, WFProgramElement flowPart){
        // Workflow rows can be deleted whenever edit mode is on. In other program types, HEAT and
        // REPEAT rows can never be deleted, and other rows only while more than three elements
        // remain.
        holder.editIcon.setVisibility(isEditing ? View.VISIBLE : View.INVISIBLE);
        View.OnClickListener deleteListener = view -> {
            // The position is read at click time, not bind time, because rows shift after moves
            // and deletes.
            removeFlowDef(holder.getAdapterPosition());
            // A full rebind follows so the remaining rows refresh their separators and delete
            // icons.
            notifyDataSetChanged();
        };
        if(programData.type == WFProgramData.ProgramType.Workflow) {
            holder.deleteIcon.setVisibility(!isEditing ? View.INVISIBLE : View.VISIBLE);
            holder.deleteIcon.setOnClickListener(deleteListener);
        }else if(flowPart.getType() == WFProgramElement.ElementType.HEAT.ordinal() || flowPart.getType() == WFProgramElement.ElementType.REPEAT.ordinal()){
            holder.deleteIcon.setVisibility(View.INVISIBLE);
        }else{
            holder.deleteIcon.setVisibility(!isEditing || programData.flowParts.size() <= 3 ? View.INVISIBLE : View.VISIBLE);
            holder.deleteIcon.setOnClickListener(deleteListener);
        }
    }

    private void updateBottomImage(ViewHolder holder){
        int curPos = holder.getAdapterPosition();
        // The last row hides its bottom separator.
        holder.bottomSeparator.setVisibility(curPos == getItemCount() -1  ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.flow_element, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Log.d(TAG,"Binding View Holder: "+ position);
        if(position < 0 || position > getItemCount() -1){
            return;
        }
       
        final WFProgramElement flowPart = getPartAt(position);
        // Elements with data shorter than three characters are not bound, so the row keeps its
        // previous content.
        if (flowPart == null || flowPart.data.length() < 3) {
            return;
        }

        final View view = holder.itemView;
        
        //set overlay to process hint
        if(isRunning.get() && activeElementID.get() == flowPart.getID()){
            holder.processingView.setVisibility(View.VISIBLE);
        }else{
            holder.processingView.setVisibility(View.INVISIBLE);
        }

        updateEditButtons(holder, flowPart);
        updateBottomImage(holder);

        if(programData.type == WFProgramData.ProgramType.Iteration){
            updateIterationConnections(holder, position);
        }

        //set correct Icons & labels & bounds depending on element type
        final int min;
        int max;
        final String unit;
        int type = flowPart.getType();
        if(type == WFProgramElement.ElementType.HEAT.ordinal()) {
            holder.typeIcon.setImageResource(R.drawable.ic_flow_heat_on);
            holder.typeText.setText(R.string.flow_heat);
            // The unit is read from the context once and then cached.
            if(temperatureUnit == null) {
                temperatureUnit = MVapUtility.getTemperatureUnit(view.getContext());
            }
            // The Fahrenheit bounds are the Celsius ones converted: 40°C = 104°F and 230°C =
            // 446°F.
            if(MVapUtility.isTemperatureUnitCelsius(temperatureUnit)) {
                min = Konstanten.T_MIN_CELSIUS;
                max = Konstanten.T_MAX_CELSIUS_VOLCANO;
            }
            else{
                min = Konstanten.T_MIN_FAHRENHEIT;
                max = Konstanten.T_MAX_FAHRENHEIT_VOLCANO;
            }
            unit = temperatureUnit;
        }
        else if(type == WFProgramElement.ElementType.AIR.ordinal()){
            holder.typeIcon.setImageResource(R.drawable.ic_flow_air_on);
            holder.typeText.setText(R.string.flow_pump);
            min = 1;
            max = Konstanten.FLOW_MAX_AIR_HOLD_SECS;
            unit = "sec";
        }
        else if(type == WFProgramElement.ElementType.WAIT.ordinal()){
            holder.typeIcon.setImageResource(R.drawable.ic_flow_wait_on);
            holder.typeText.setText(R.string.flow_hold);
            min = 1;
            max = Konstanten.FLOW_MAX_AIR_HOLD_SECS;
            unit = "sec";
        }
        else if(type == WFProgramElement.ElementType.INCREASE_HEAT.ordinal()){
            holder.typeIcon.setImageResource(R.drawable.ic_flow_heat_inc_on);
            holder.typeText.setText(R.string.flow_heat);
            if(temperatureUnit == null) {
                temperatureUnit = MVapUtility.getTemperatureUnit(view.getContext());
            }
            // An increase is a difference of degrees: 1 to 10 °C is about 2 to 18 °F.
            if(MVapUtility.isTemperatureUnitCelsius(temperatureUnit)) {
                min = Konstanten.FLOW_MIN_HEAT_INCREMENT_C;
                max = Konstanten.FLOW_MAX_HEAT_INCREMENT_C;
            }
            else{
                min = Konstanten.FLOW_MIN_HEAT_INCREMENT_F;
                max = Konstanten.FLOW_MAX_HEAT_INCREMENT_F;
            }
            unit = temperatureUnit;
        }
        else if(type == WFProgramElement.ElementType.REPEAT.ordinal()){
            holder.typeIcon.setImageResource(R.drawable.ic_iteration_program);
            holder.typeText.setText(R.string.flow_repeat);
            max = Konstanten.FLOW_MAX_ITERATION_MINS;
            unit = "min";
            min = 1;
        }
        else{
            // Unknown types get a 0–0 range and an empty unit.
            min = 0;
            max = 0;
            unit = "";
        }

        //set displayed value
        int flowValue = flowPart.getValue();
        if(type == WFProgramElement.ElementType.HEAT.ordinal()){
            flowValue = Math.max(flowValue, 400);
            flowValue = MVapUtility.getDisplayTemperature(unit, flowValue);
        }
        else if(type == WFProgramElement.ElementType.INCREASE_HEAT.ordinal()){
            flowValue = Math.max(flowValue, 10);
            // A difference of degrees: the unit's zero point is taken off again.
            flowValue = MVapUtility.getDisplayTemperature(unit, flowValue) - MVapUtility.getDisplayTemperature(unit, 0);
        }
        if(type == WFProgramElement.ElementType.INCREASE_HEAT.ordinal()){
            // Increments are shown with a leading plus, e.g. "+5" followed by the unit.
            holder.valueText.setText(String.format(Locale.getDefault(),"+%d %s", flowValue, unit));
        }else {
            holder.valueText.setText(String.format(Locale.getDefault(),"%d %s", flowValue, unit));
        }
        // These keys must match the ARG_KEY constants of NumberPickerFragment.
        final Bundle optionsBundle = new Bundle(4);
        optionsBundle.putInt("min",min);
        optionsBundle.putInt("max",max);
        optionsBundle.putInt("type",type);
        optionsBundle.putString("unit",unit);

        holder.container.setOnClickListener(v -> {
            if(isRunning.get()){return;}
            String oldValString = holder.valueText.getText().toString();
            if(oldValString.length() > 0) {
                // The picker starts from the number shown before the first space; Integer.valueOf
                // accepts the "+" of increment rows.
                String valString = oldValString.split(" ")[0];
                optionsBundle.putInt("value", Integer.valueOf(valString));
            }else{
                // Empty text falls back to the minimum.
                optionsBundle.putInt("value", optionsBundle.getInt("min"));
            }
            NumberPickerFragment npFrag = new NumberPickerFragment();
            npFrag.setArguments(optionsBundle);
            npFrag.setListener((i) -> {
                // The program may have been emptied while the dialog was open.
                if(programData == null || programData.flowParts.size() == 0){return;}
                String[] currValString = holder.valueText.getText().toString().split(" ");
                String unitString = currValString.length == 2 ? currValString[1] : "";
                String valString = String.valueOf(i);
                // The picked value is shown at once. The unit is kept only if the old text split
                // into exactly two parts.
                holder.valueText.setText(String.format("%s %s", valString, unitString));
                int index = holder.getAdapterPosition();
                // A holder detached since binding reports -1, so the bind-time position is used
                // instead.
                if(index == -1){
                    index = position;
                }
                if(index < programData.flowParts.size()) {
                    if(type == WFProgramElement.ElementType.HEAT.ordinal()){
                        // Temperatures are converted to their stored form through WFUtilities,
                        // using the context's unit.
                        setPartAt(index, new WFProgramElement(type, WFUtilities.getStoreValueTemperature(i,view.getContext())));
                    }else if(type == WFProgramElement.ElementType.INCREASE_HEAT.ordinal()){
                        setPartAt(index, new WFProgramElement(type, WFUtilities.getStoreValueTemperatureIncrease(i,view.getContext())));
                    }else {
                        setPartAt(index, new WFProgramElement(type, i));
                    }
                }
                changed = true;
            });
            npFrag.show(VolcanoMainActivity.main.getFragmentManager(), "flow.val");

        });
    }

    /**
     * First and last rows are fixed. Row 1 gets the top connector, the second-to-last row the
     * bottom one, and rows in between the middle one. With 5 elements: row 1 top, row 2 middle,
     * row 3 bottom; with 3 or fewer, no connectors are drawn.
     */
    protected void updateIterationConnections(ViewHolder holder, int position){
        holder.loopTop.setVisibility(View.INVISIBLE);
        holder.loopBottom.setVisibility(View.INVISIBLE);
        holder.loopMiddle.setVisibility(View.INVISIBLE);

        // The bottom separator is shown only above count-2, and the top separator is hidden on the
        // last row.
        holder.bottomSeparator.setVisibility(position < getItemCount() - 2? View.VISIBLE : View.INVISIBLE);
        holder.topSeparator.setVisibility(position != getItemCount() - 1? View.VISIBLE : View.INVISIBLE);

        if(getItemCount() > 3) {
            if (position == 1) {
                holder.loopTop.setVisibility(View.VISIBLE);
            } else if (position == getItemCount() - 2) {
                holder.loopBottom.setVisibility(View.VISIBLE);
            } else if (position > 0 && position < getItemCount() - 1) {
                holder.loopMiddle.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return programData == null ? 0 : programData.flowParts.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition, RecyclerView.ViewHolder source, RecyclerView.ViewHolder related) {
        // Moves are refused while running, with a single element, or when either end is a locked
        // position.
        if(isRunning.get() || getItemCount() == 1 || isPositionLocked(fromPosition) || isPositionLocked(toPosition)){return;}
        if(swapValues(fromPosition, toPosition)) {
            changed = true;
            // Only the two swapped rows are announced, so position-dependent decorations are
            // redrawn below.
            notifyItemMoved(fromPosition, toPosition);

            if(programData.type == WFProgramData.ProgramType.Workflow) {
                //reset bottom image of first / last list element on change in order
                if (fromPosition == 0 || fromPosition == getItemCount() - 1 || toPosition == 0 || toPosition == getItemCount() - 1) {
                    updateBottomImage((ViewHolder) source);
                    updateBottomImage((ViewHolder) related);
                }
            }else{
                updateIterationConnections((ViewHolder) source, toPosition);
                updateIterationConnections((ViewHolder) related, fromPosition);
            }
        }
    }

    @Override
    public void onItemDismiss(int position) {
        removeFlowDef(position);
    }

    /**
     * In Iteration programs the first and last elements stay in place; other types lock nothing.
     */
    private boolean isPositionLocked(int position){
        if(programData.type == WFProgramData.ProgramType.Iteration){
            return position == 0 || position == getItemCount()-1;
        }
        return false;
    }
}
