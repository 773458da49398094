/*
 * Shows one iteration program as a list of flow elements, lets the user edit it, and starts or
 * stops its run in a background service. onCreateView loads the program by the ID in its
 * arguments, builds the adapter and touch helper in setupFlowPanel, and registers a local
 * broadcast receiver that onDestroyView unregisters. Run progress arrives as broadcasts: element
 * IDs move the highlight, completion and error end running mode, and temperature readings are kept
 * so the next start can pass one to the service. The program is saved when leaving edit mode,
 * before each run, on rename and in onStop. Edit mode hides the start button and running hides the
 * edit button.
 */
package com.belmelio.app.sbapp.volcano.workflow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.BLEConnectorVolcano;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;
import com.belmelio.app.sbapp.volcano.flow.AddIterationElementDialog;
import com.belmelio.app.sbapp.volcano.flow.FlowElementsListAdapter;
import com.belmelio.app.sbapp.volcano.flow.ItemTouchHelperCallback;
import com.belmelio.app.sbapp.volcano.flow.ProgramExecService;

/**
 * Subfragment for creating, editing, and executing Iteration programs
 */
public class IterationProgramFragment extends NestedFragment {

    private static final String TAG = "WorkflowFrag";

    private RecyclerView programFlowRecycler;
    private Button editButton;
    private Button startStopButton;
    private Button addElementButton;
    private View editHintsView;

    private MessageReceiver messageReceiver;
    private FlowElementsListAdapter flowListAdapter;
    private ItemTouchHelperCallback touchHelperCallback;
    private WFProgramData programData;
    /**
     * Latest reading from "/sub-vap/temperature/current", 0 until one arrives; rounded to an int
     * when a run starts.
     */
    private float currentTemperatureC;

    private boolean isFlowRunning = false;
    private boolean isEditing = false;
    /**
     * Sentinel for "no element highlighted"; it lies outside the range of element IDs.
     */
    private static final int ELEMENT_ID_NONE = -99;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container == null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.volcano_iteration_program, container, false);
        programFlowRecycler = rootView.findViewById(R.id.programFlowView);
        editHintsView = rootView.findViewById(R.id.editProgramHints);
        setupButtons(rootView);

        Bundle args = getArguments();
        if(args != null) {
            // A missing ID falls back to -1 before the lookup.
            int idArg = args.getInt("SelectedProgramID", -1);
            programData = WFUtilities.getIterationByID(idArg);
            setupFlowPanel();
            // The program name is broadcast as the tab title.
            MVapUtility.broadcast(getContext(),"/sbbs/navtabtitle",programData.name, Konstanten.Source.PROGRAM);
        }
        // Registered whether or not arguments were given.
        registerMessageReceiver();
        return rootView;
    }

    public void registerMessageReceiver() {
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();
        Context ctx = getContext();
        if (ctx != null) {
            LocalBroadcastManager.getInstance(ctx).registerReceiver(messageReceiver, messageFilter);
        }
    }

    @Override
    public void onHeaderBackPressed(){
        super.onHeaderBackPressed();
    }

    @Override
    public void onStop(){
        // Saving here keeps edits when the screen is left without pressing done.
        WFUtilities.saveProgram(programData, getContext());
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if(messageReceiver != null){
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        programData = null;
        super.onDestroyView();
    }

    private void setupButtons(View rootView){
        editButton = rootView.findViewById(R.id.editProgramButton);
        if(editButton != null) {
            editButton.setOnClickListener((View v) -> {
                onEditPressed();
            });
        }
        addElementButton = rootView.findViewById(R.id.addElementButton);
        if(addElementButton != null) {
            addElementButton.setOnClickListener((View v) -> {
                onAddPressed();
            });
        }
        startStopButton = rootView.findViewById(R.id.startStopButton);
        if(startStopButton != null){
            startStopButton.setOnClickListener((View v) -> {
                onPlayPressed();
            });
        }
    }

    private void onEditPressed(){
        // Only leaving edit mode saves; entering it does not.
        if(isEditing) {
            WFUtilities.saveProgram(programData, getContext());
        }
        setIsEditing(!isEditing);
    }

    private void onAddPressed(){
        AddIterationElementDialog d = new AddIterationElementDialog(VolcanoMainActivity.main);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(getLayoutInflater().inflate(R.layout.volcano_dialog_add_to_iteration, null));
        // set layout width to match parent
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Starts from the dialog's current window attributes so only size and gravity change: full
        // width, content height, pinned to the bottom.
        params.copyFrom(d.getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        d.setNavigationHandler((int elementType, int value) -> {
            // The chosen element type and value go straight into the adapter at offset -1, so the
            // list shows it at once.
            flowListAdapter.addFlowDefOffset(-1, elementType, value);
        });
        d.show();
        d.getWindow().setAttributes(params);
    }

    private void onPlayPressed(){
        Activity a = getActivity();
        if(a == null){
            return;
        }
        Context ctx = a.getApplicationContext();
        // Both start and stop need a connected, initialized device; otherwise the error path at
        // the end resets running mode through the receiver.
        if(ctx != null && BLEConnectorVolcano.getInstance(ctx).isConnectedAndInitialized()) {
            if (isFlowRunning) {
                AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementLabelProgramStop), Konstanten.TYPE_VOLCANO_HY);
                // Stopping broadcasts the same path this fragment's receiver maps to
                // handleFlowComplete, which clears the highlight and restores the play button.
                MVapUtility.broadcast(getContext(), "/subs/flow/complete", "", Konstanten.Source.PROGRAM);
            } else if (programData != null) {
                String[] flowElements = flowListAdapter.getFlowElements();
                // Tracking is turned on even when the flow is empty and nothing starts.
                flowListAdapter.setTrackFlow(true);
                // Only a non-empty flow starts the service, and the program is saved first so the
                // stored copy matches what runs.
                if (flowElements != null && flowElements.length > 0) {
                    setIsRunning(true);
                    WFUtilities.saveProgram(programData, getContext());
                    Intent serviceIntent = new Intent(ctx, ProgramExecService.class);
                    serviceIntent.putExtra("sub.extra.bool", false);
                    // For example a reading of 185.6 is sent as 186.
                    serviceIntent.putExtra("value", Math.round(currentTemperatureC));
                    serviceIntent.putExtra("sub.name", programData.getProgramID());
                    serviceIntent.putExtra("sub.flow", flowElements);
                    // From API 26 a service started from the app must be started as a foreground
                    // service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getActivity().startForegroundService(serviceIntent);
                    } else {
                        getActivity().startService(serviceIntent);
                    }
                }
                // Play is tracked even when an empty flow starts nothing.
                AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementLabelProgramPlay), Konstanten.TYPE_VOLCANO_HY);
            }
        }
        else{
            MVapUtility.broadcast(ctx, "/sub/flow/error", "Not Connected", Konstanten.Source.PROGRAM);
        }
    }

    /**
     *
     * @param newState whether a program is currently executing
     */
    private void setIsRunning(boolean newState){
        // The icon toggles between stop and play; INVISIBLE keeps the edit button's layout space
        // so the row does not shift.
        flowListAdapter.setIsRunning(newState);
        isFlowRunning = newState;
        startStopButton.setBackgroundResource(newState ? R.drawable.ic_stop : R.drawable.ic_play);
        editButton.setVisibility(newState ? View.INVISIBLE : View.VISIBLE);
    }

    private void setIsEditing(boolean newState){
        // Views change only on a real state change, so the initial call with false does nothing,
        // but the field is always assigned.
        if(isEditing != newState) {
            // Edit mode hides start and shows the hints and add button; leaving it reverses each.
            startStopButton.setVisibility(newState ? View.GONE : View.VISIBLE);
            editHintsView.setVisibility(newState ? View.VISIBLE : View.GONE);
            addElementButton.setVisibility(newState? View.VISIBLE : View.GONE);
            editButton.setText(newState ? R.string.done_edits : R.string.edit);
            // not yet created while the flow panel is being set up
            if (touchHelperCallback != null) {
                touchHelperCallback.setPressDragEnabled(newState);
            }
            flowListAdapter.setIsEditing(newState);
            MVapUtility.broadcastValue(getContext(), "/sbbs/navediticon", newState, Konstanten.Source.PROGRAM);
        }
        isEditing = newState;
    }

    private void handleFlowComplete(){
        // The sentinel clears the highlight in the list.
        flowListAdapter.setActiveElementID(ELEMENT_ID_NONE);
        setIsRunning(false);
    }

    private void setupFlowPanel(){
        Context c = getContext();
        try {
            // The service keeps the running program and its last element ID as static state read
            // here.
            WFProgramData executingProgram = ProgramExecService.getActiveProgram();
            flowListAdapter = new FlowElementsListAdapter(programData);
            // When this program is the one running, tracking resumes at the service's last
            // reported element.
            if(programData.doesMatchProgram(executingProgram)){
                flowListAdapter.setTrackFlow(true);
                flowListAdapter.setActiveElementID(ProgramExecService.getLastElementID());
            }
            else{
                // Tracking stays on only when nothing runs, so another program's run does not
                // highlight elements here.
                flowListAdapter.setTrackFlow(executingProgram == null);
            }
            // if a program is currently executing, set appropriate widget states
            setIsRunning(executingProgram != null);
            if (programFlowRecycler != null) {
                programFlowRecycler.setAdapter(flowListAdapter);
                programFlowRecycler.setLayoutManager(new LinearLayoutManager(c));
            }
            // An empty program opens straight into edit mode.
            if(programData.flowParts.size() == 0){
                setIsEditing(true);
            }
        }
        catch(ClassCastException ex){
            // pretend we pressed the back button
            onHeaderBackPressed();
        }
        // Runs even after a ClassCastException was caught, using whatever adapter was built.
        touchHelperCallback = new ItemTouchHelperCallback(flowListAdapter);
        ItemTouchHelper callbackHelper = new ItemTouchHelper(touchHelperCallback);
        callbackHelper.attachToRecyclerView(programFlowRecycler);
    }

    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each message is dispatched by its "path" extra.
            String path = intent.getStringExtra("path");
            if ("/sub/flow/elemi".equals(path)) {
                int value = intent.getIntExtra("value", 0);
                // The value is the element ID now executing, defaulting to 0.
                IterationProgramFragment.this.flowListAdapter.setActiveElementID(value);
            }
            else if("/subs/flow/complete".equals(path)){
                handleFlowComplete();
            }
            else if("/sub-vap/auto-off-sec".equals(path)){
                intent.getIntExtra("value", 0);
            }
            else if("/subs/flow/rename".equals(path)){
                // Only a non-empty name is applied, and it is saved at once.
                String message = intent.getExtras().getString("message");
                if(message != null && message.length() > 0 && programData != null) {
                    programData.name = message;
                    WFUtilities.saveProgram(programData, getContext());
                }
            }
            else if("/sub-vap/temperature/current".equals(path)){
                // Stored for the next start, where it is rounded and passed to the service.
                currentTemperatureC = intent.getFloatExtra("value", 0.0f);
            }
            else if("/sub/flow/error".equals(path)){
                // On error the highlight is cleared and the screen leaves running mode.
                setIsRunning(false);
                flowListAdapter.setActiveElementID(ELEMENT_ID_NONE);
            }
        }
    }
}
