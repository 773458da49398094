package com.belmelio.app.sbapp.volcano.workflow;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;

import java.util.Collections;

/**
 * The Fragment that contains the workflow and iteration lists.
 */
public class ProgramsListFragment extends NestedFragment {
    /**
     * Used as the log tag for this fragment.
     */
    private static final String TAG = "ProgramsListFrag";

    /**
     * Stays null until setNavigationHandler is called, and list selections are ignored until then.
     */
    private ProgramSelectionHandler navHandler = null;

    /** The button that allows users to show the workflow list. */
    private Button workflowsButton;

    /** The button that allows users to show the iteration list. */
    private Button iterationsButton;

    /** The button used to toggle program edit mode. */
    private Button editButton;

    /** The typeface for the list items */
    private Typeface typeface;

    /** The handler that can navigate from the programs to workflow details. */
    public interface ProgramSelectionHandler {
        void onWorkflowSelected(int programID);
        void onIterationSelected(int programID);
    }

    /** The ListView that contains the workflows or iterations. */
    private ListView programListView;

    /** The adapter for the displayed workflows. */
    private WFProgramListAdapter workflowAdapter = null;

    /** The adapter for the displayed iterations. */
    private WFProgramListAdapter iterationAdapter = null;

    /** Should the workflow list be shown? True if yes, false otherwise. */
    private boolean isShowingWorkflows = true;

    /** Is the list in edit mode? True if yes, false otherwise. */
    private boolean isEditingPrograms = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container the fragment is not being placed in a layout, so it builds no
        // view.
        if (container == null) return null;

        typeface = MVapUtility.createTypefaceDefault(getActivity());

        View vRoot = inflater.inflate(R.layout.volcano_flow_program_list, container, false);

        // Buttons, tabs and adapters must exist before the switch below, which enables the tab
        // buttons and sets the ListView adapter.
        this.setupButtons(vRoot);
        this.setupTabs(vRoot);
        this.setupProgramLists(vRoot);

        // Only the value "iteration" opens the iteration list. A missing bundle, a missing key or
        // any other value opens the workflows.
        Bundle args = getArguments();
        if(args != null) {
            String desiredProgramList = args.getString("DesiredProgramList", "workflow");
            if(desiredProgramList.equals("iteration")){
                switchToIterations();
            } else {
                switchToWorkflows();
            }
        } else {
            switchToWorkflows();
        }
        return vRoot;
    }

    /**
     * Add a ProgramSelectionHandler to let workflow/iteration selections navigate to the corresponding detail
     *
     * @param workflowSelectionHandler The handler that can navigate to workflow and iteration details.
     */
    public void setNavigationHandler(ProgramSelectionHandler workflowSelectionHandler){ this.navHandler = workflowSelectionHandler; }

    @Override
    public void onHeaderBackPressed() {
        super.onHeaderBackPressed();
    }

    /**
     * Creates the ListViews and adds its Touch handlers.
     *
     * @param vRoot The root view that gets inflated.
     */
    private void setupProgramLists(View vRoot){
        programListView = vRoot.findViewById(R.id.programListView);

        // Don't set the ListView's onItemClick listener, this will not work (due to
        // the weird nature of Android ListViews) if any of the row's child-views are
        // setClickable!
        //
        // Instead, the items get their onClick handlers by the adapter and not via
        // the View's onItemClick listener method, instead, as set with 'setOnItemClickListener'.

        workflowAdapter = new WFProgramListAdapter(getContext(), WFUtilities.workflows, new WFProgramListAdapter.ProgramNavHandler() {
            @Override
            public void onProgramSelected(int programID) {
                // The handler is read at click time, so it may be set after the view is created.
                if(navHandler != null) {
                    navHandler.onWorkflowSelected(programID);
                }
            }

            @Override
            public void onProgramDeleted(WFProgramData deletedProgram) {
                handleProgramDeleted(deletedProgram);
            }
        });
        // Both adapters wrap the shared WFUtilities lists directly. Changes made through
        // WFUtilities appear once notifyDataSetChanged is called on the matching adapter.
        iterationAdapter = new WFProgramListAdapter(getContext(), WFUtilities.iterations, new WFProgramListAdapter.ProgramNavHandler() {
            @Override
            public void onProgramSelected(int programID) {
                if(navHandler != null) {
                    navHandler.onIterationSelected(programID);
                }
            }

            @Override
            public void onProgramDeleted(WFProgramData deletedProgram) {
                handleProgramDeleted(deletedProgram);
            }
        });

    }

    /**
     * Sets the click handlers for the workflow and iteration add button.
     *
     * @param root The root view to set the buttons in.
     */
    private void setupButtons(View root){
        Button addButton = root.findViewById(R.id.addProgramButton);
        if(addButton != null){
            addButton.setOnClickListener(v -> onAddNewItem());
        }
        editButton = root.findViewById(R.id.editProgramsButton);
        if(editButton != null){
            editButton.setOnClickListener(v -> onEditPrograms());
        }
    }

    /**
     * Sets the click handlers for Buttons that switch between workflow and iteration lists.
     *
     * @param root The root view to add the Buttons to.
     */
    private void setupTabs(View root){
        // Fetch references to the buttons and set their click handlers:
        workflowsButton = root.findViewById(R.id.workflowButton);
        if(workflowsButton != null){
            workflowsButton.setOnClickListener(v -> switchToWorkflows());
        }
        iterationsButton = root.findViewById(R.id.iterationButton);
        if(iterationsButton != null){
            iterationsButton.setOnClickListener(v -> switchToIterations());
        }
    }

    /**
     * Creates an entry in the desired list with a default name.
     */
    private void onAddNewItem(){
        // The new entry goes into whichever list is currently shown.
        if(isShowingWorkflows){
            int newWorkflowID = WFUtilities.getValidWorkflowID();
            // A result of -1 means no free ID. Nothing is created and nothing is tracked.
            if(newWorkflowID == -1) { return; } // No valid workflow ID available
            WFUtilities.createNewProgram(newWorkflowID, WFUtilities.getValidName(getResources().getString(R.string.volcano_workflow), WFProgramData.ProgramType.Workflow), WFProgramData.ProgramType.Workflow, getContext());
            // The adapter holds the same list that createNewProgram changes, so a refresh is
            // enough.
            workflowAdapter.notifyDataSetChanged();
        }
        else{
            int newIterationID = WFUtilities.getValidIterationID();
            if(newIterationID == -1) { return; } // No valid iteration ID available
            WFUtilities.createNewProgram(newIterationID, WFUtilities.getValidName(getResources().getString(R.string.volcano_iteration), WFProgramData.ProgramType.Iteration), WFProgramData.ProgramType.Iteration, getContext());
            iterationAdapter.notifyDataSetChanged();
        }

        // Only reached when an entry was actually created.
        AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementNewProgram), Konstanten.TYPE_VOLCANO_HY);
    }

    /**
     * Switches the program-list into and out of edit mode, when appropriate the "edit"
     * button's text will be switched between "edit" and "done".
     */
    private void onEditPrograms(){
        // One flag drives both adapters, so edit mode is kept when switching between the lists.
        isEditingPrograms = !isEditingPrograms;

        editButton.setText(isEditingPrograms ? R.string.done_edits : R.string.edit);
        // The adapters are null only before setupProgramLists has run.
        if(workflowAdapter != null){
            workflowAdapter.setEditMode(isEditingPrograms);
        }
        if(iterationAdapter != null){
            iterationAdapter.setEditMode(isEditingPrograms);
        }

        if (isEditingPrograms) {
            AnalyticsTracker.getInstance().trackTouch(getResources().getString(R.string.analyticsTrackerUiElementEditProgram), Konstanten.TYPE_VOLCANO_HY);
        }
    }

    /**
     * Asks for confirmation, then removes the given program and refreshes the appropriate list.
     *
     * @param deletedProgram The program that is to be deleted.
     */
    private void handleProgramDeleted(WFProgramData deletedProgram){
        // A null program opens no dialog.
        if(deletedProgram == null) { return; }
        Context context = getContext();

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);

        TextView text = dialog.findViewById(R.id.popupDialogText);
        text.setText(context.getString(R.string.delete_confirm));
        MVapUtility.setTypeface(text, MVapUtility.createTypefaceDefault(context));

        Button dialogOkButton = dialog.findViewById(R.id.popupDialogOkButton);
        dialogOkButton.setOnClickListener(v -> {
            // The dialog is closed first, so it is gone even if the deletion or refresh fails.
            dialog.dismiss();
            // The type is read before deleting, so the refresh targets the list the program came
            // from.
            WFProgramData.ProgramType deletedProgramType = deletedProgram.type;
            WFUtilities.deleteProgram(deletedProgram, getContext());
            // Any type other than Iteration refreshes the workflow list.
            if(deletedProgramType == WFProgramData.ProgramType.Iteration){
                if(iterationAdapter != null) {
                    iterationAdapter.notifyDataSetChanged();
                }
            } else{
                if(workflowAdapter != null) {
                    workflowAdapter.notifyDataSetChanged();
                }
            }

            AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementDeleteProgram), Konstanten.TYPE_VOLCANO_HY);
        });

        Button dialogNoButton = dialog.findViewById(R.id.popupDialogNoButton);
        // Declining only closes the dialog and leaves the program in place.
        dialogNoButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Changes the ListView to show the current list of workflows.
     */
    public void switchToWorkflows() {
        // Read by onAddNewItem to choose which list gets a new entry.
        isShowingWorkflows = true;
        // Passing false disables the workflow tab while its own list is shown, so it cannot be
        // pressed again. The other tab is enabled.
        setWorkflowsButtonActive(false);
        setIterationsButtonActive(true);

        // This method is public and may run before onCreateView. In that case only the flag, the
        // tab buttons and the title broadcast are updated.
        if (programListView != null) {
            Collections.sort(WFUtilities.workflows, new WFProgramComparator());

            programListView.setAdapter(workflowAdapter);
        }
        // Sends the tab title for the shown list on the "/sbbs/navtabtitle" channel.
        MVapUtility.broadcastValue(getContext(), "/sbbs/navtabtitle", R.string.volcano_workflow_button, Konstanten.Source.PROGRAM);
    }

    /**
     * Changes the ListView to show the current list of iterations.
     */
    public void switchToIterations() {
        // New entries now go into the iteration list.
        isShowingWorkflows = false;
        setWorkflowsButtonActive(true);
        setIterationsButtonActive(false);

        // Same guard as in switchToWorkflows: without a view only the flag, buttons and title
        // change.
        if (programListView != null) {
            Collections.sort(WFUtilities.iterations, new WFProgramComparator());

            programListView.setAdapter(iterationAdapter);
        }
        MVapUtility.broadcastValue(getContext(), "/sbbs/navtabtitle", R.string.volcano_iteration_button, Konstanten.Source.PROGRAM);
    }


    /**
     * Updates the workflow button to indicate the active list.
     *
     * @param isActive True if the button can be pressed, that is, while the workflow list is not shown.
     */
    protected void setWorkflowsButtonActive(boolean isActive) {
        // The buttons are null before setupTabs has run, or when the layout lacks them.
        if (workflowsButton == null) return;

        // Enabled means the user can switch to this list. The colour follows the same flag.
        workflowsButton.setEnabled(isActive);
        workflowsButton.setTextColor(getResources().getColor(isActive ? R.color.OrangeTransparent : R.color.Orange));
    }

    /**
     * Updates the iteration button to indicate the active list.
     *
     * @param isActive True if the button can be pressed, that is, while the iteration list is not shown.
     */
    protected void setIterationsButtonActive(boolean isActive) {
        if (iterationsButton == null) return;

        iterationsButton.setEnabled(isActive);
        iterationsButton.setTextColor(getResources().getColor(isActive ? R.color.OrangeTransparent : R.color.Orange));
    }
}
