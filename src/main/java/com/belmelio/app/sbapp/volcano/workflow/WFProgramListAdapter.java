package com.belmelio.app.sbapp.volcano.workflow;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.flow.ProgramExecService;

import java.util.ArrayList;

/**
 * The adapter for the workflow list entries. Here the look of every flow entry gets defined.
 */
public class WFProgramListAdapter extends ArrayAdapter<WFProgramData> {

    /** The bold font used for the entry labels. */
    private Typeface boldFont;

    /** True if in edit mode aka the delete icons should be visible. Notify on change if not equal. */
    private boolean isInEditMode = false;

    /** The navigation handler that gets notified on program list item click. */
    protected ProgramNavHandler navHandler = null;

    /** The navigation handler that can track program deletion and program selection. */
    public interface ProgramNavHandler{
        void onProgramSelected(int programID);
        void onProgramDeleted(WFProgramData programToDelete);
    }

    /**
     * Resource ID 0 is fine because getView inflates its own row layout.
     */
    public WFProgramListAdapter(Context context, ArrayList<WFProgramData> data, ProgramNavHandler programNavHandler) {
        super(context, 0, data);

        this.boldFont = MVapUtility.boldFace(context);
        this.navHandler = programNavHandler;
    }

    /**
     * Rows are recycled, so every view property and listener set below must be set again for each
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WFProgramData p = getItem(position);

        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.volcano_flow_program_entry, parent, false);
        }

        TextView title = convertView.findViewById(R.id.workflowLabel);
        ImageView icon = convertView.findViewById(R.id.workflowIcon);
        ImageView nextArrow = convertView.findViewById(R.id.workflowNextArrow);
        Button deleteButton = convertView.findViewById(R.id.workflowDelete);

        // A null item returns the row unchanged, possibly still showing a previous item.
        if(p == null){
            return convertView;
        }

        // If the name exists and is not empty, show the name.
        // Else, show the type.
        if(p.name == null || p.name.length() < 1) title.setText(p.type == WFProgramData.ProgramType.Iteration ? R.string.volcano_iteration : R.string.volcano_workflow);
        else title.setText(p.name);
        title.setTypeface(boldFont);

        // Use the icon for the specific program type:
        icon.setImageResource(p.type == WFProgramData.ProgramType.Workflow ? R.drawable.ic_workflow_program : R.drawable.ic_iteration_program);

        // Hide the next-arrow when in edit mode:
        nextArrow.setVisibility(isInEditMode ? View.GONE : View.VISIBLE);

        //
        // Only show the delete icon while the entry is not active,
        // And while in edit mode
        //
        deleteButton.setVisibility(isInEditMode && !p.doesMatchProgram(ProgramExecService.getActiveProgram()) ? View.VISIBLE : View.GONE);



        // If in edit mode, the item can not be clicked.
        convertView.setEnabled(!isInEditMode);
        // If not in edit mode, the item will open the corresponding workflow.
        if(isInEditMode)
        {
            //
            // Add the delete button's handler
            // When clicked, request deletion of the program:
            //
            deleteButton.setOnClickListener(v -> {
                // Re-checked on click because a recycled row can keep a listener set while it was
                // in the other mode.
                if(navHandler != null && isInEditMode) {
                    // Pass the info about the to be deleted program:
                    navHandler.onProgramDeleted(p);
                }
            });
        }
        else
        {
            // The same re-check applies: a stale listener does nothing once edit mode is on.
            convertView.setOnClickListener(v -> {
                if(navHandler != null && !isInEditMode) {
                    // Pass the info about what program should be loaded
                    navHandler.onProgramSelected(p.getProgramID());
                }
            });
        }

        //
        // Highlight the active Workflow:
        //
        WFProgramData activeProgram = ProgramExecService.getActiveProgram();
        // The highlight is set on every row, and hidden while no program is running. The match
        // uses both the ID and the type, as in doesMatchProgram.
        boolean isActiveEntry = activeProgram != null && p.getProgramID() == activeProgram.getProgramID()
            && activeProgram.type == p.type;
        ImageView activeProgramIcon = convertView.findViewById(R.id.activeHighlight);
        activeProgramIcon.setVisibility(isActiveEntry ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    /**
     * Set the edit mode of the ListView to initiate the correct ListView value change.
     *
     * @param isInEditMode True when the user wants to edit the items, false otherwise.
     */
    public void setEditMode(boolean isInEditMode) {
        // Redraws the list only when the mode actually changes.
        if(isInEditMode == this.isInEditMode) { return; }
        this.isInEditMode = isInEditMode;
        notifyDataSetChanged();
    }

}
