/*
 * Shows one workflow program as a list of elements, lets the user edit it (add and drag elements)
 * and starts or stops its execution in ProgramExecService. The program is looked up in WFUtilities
 * by the "SelectedProgramID" argument and saved again on stop, when editing is done, before a run
 * and on rename. Progress, completion, errors, renames and the current temperature arrive as local
 * broadcasts, which MessageReceiver dispatches by their "path" extra. setupFlowPanel matches the
 * screen to whatever program the service is already running.
 */
package com.belmelio.app.sbapp.volcano.workflow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.belmelio.app.sbapp.volcano.flow.AddWorkflowElementDialog;
import com.belmelio.app.sbapp.volcano.flow.FlowElementsListAdapter;
import com.belmelio.app.sbapp.volcano.flow.ItemTouchHelperCallback;
import com.belmelio.app.sbapp.volcano.flow.ProgramExecService;

public class WorkflowProgramFragment extends NestedFragment
{
    private static final String TAG = "WorkflowFrag";
    /**
     * Passed to the adapter as the active element to clear any highlight after a run ends or
     * fails.
     */
    private static final int ELEMENT_ID_NONE = -99;

    private Typeface typeface;

    private Button editButton;
    private Button addElementButton;
    private Button startStopButton;
    private View editHintsView;

    private RecyclerView programFlowRecycler;
    private FlowElementsListAdapter flowListAdapter;

    private boolean isFlowRunning = false;
    private boolean isEditing = false;
    private WFProgramData programData;
    private MessageReceiver messageReceiver;

    /**
     * Latest reading from the temperature broadcast; onPlayPressed sends it rounded to the service
     * as the start value.
     */
    private float currentTemperatureC;

    private ItemTouchHelperCallback touchHelperCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Without a container no view is built and no receiver is registered.
        if(container == null) return null;

        typeface = MVapUtility.createTypefaceDefault(getActivity());

        View v = inflater.inflate(R.layout.volcano_workflow_program, container, false);
        programFlowRecycler = v.findViewById(R.id.programFlowView);    // for workflow programs
        editHintsView = v.findViewById(R.id.editProgramHints);

        setupButtons(v);

        Bundle data = getArguments();
        if(data !=null)
        {
            // get the program data
            int passedId = data.getInt("SelectedProgramID", -1);

            // Only workflows are searched, so an iteration ID or the -1 default finds no program
            // here.
            programData = WFUtilities.getWorkflowByID(passedId);
            setupFlowPanel();
            MVapUtility.broadcast(getContext(), "/sbbs/navtabtitle", programData.name, Konstanten.Source.PROGRAM);
        }

        // Registered after the panel is built, so broadcasts reach an adapter that already exists.
        registerMessageReceiver();

        return v;
    }


    public void registerMessageReceiver()
    {
        // register to receive message
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        // Matches every local ACTION_SEND broadcast; each one is sorted by its "path" extra. With
        // no context the receiver is created but not registered.
        messageReceiver = new MessageReceiver();

        Context context = getContext();
        if(context != null)
            LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, messageFilter);
    }

    @Override
    public void onHeaderBackPressed()
    {
        super.onHeaderBackPressed();
    }

    @Override
    public void onStop()
    {
        // onStop comes before onDestroyView, so the program is saved before programData is
        // cleared; saveProgram ignores a null program.
        WFUtilities.saveProgram(programData, getContext());
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        if(messageReceiver != null)
        {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        programData = null;
        super.onDestroyView();
    }

    /**
     * Create all of the buttons and hook into their events
     */
    private void setupButtons(View parentView)
    {
        editButton = parentView.findViewById(R.id.editProgramButton);
        if(editButton != null) editButton.setOnClickListener((View v)-> onEditPressed());

        addElementButton = parentView.findViewById(R.id.addElementButton);
        if(addElementButton !=null) addElementButton.setOnClickListener((View v)-> onAddPressed());

        startStopButton = parentView.findViewById(R.id.startStopButton);
        if(startStopButton!=null) startStopButton.setOnClickListener((View v)-> onPlayPressed());
    }

    private void onEditPressed()
    {
        // Saves only when leaving edit mode, i.e. when "done" is pressed.
        if(isEditing) WFUtilities.saveProgram(programData, getContext());
        setIsEditing(!isEditing);
    }

    private void onAddPressed()
    {
        AddWorkflowElementDialog addDialog = new AddWorkflowElementDialog(VolcanoMainActivity.main);
        addDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addDialog.setContentView(getLayoutInflater().inflate(R.layout.volcano_dialog_add_to_workflow, null));

        final WindowManager.LayoutParams dlgParams = new WindowManager.LayoutParams();
        // Starts from the dialog window's own attributes; they are applied after show(), and give
        // a full-width dialog at the bottom of the screen.
        dlgParams.copyFrom(addDialog.getWindow().getAttributes());
        dlgParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dlgParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dlgParams.gravity = Gravity.BOTTOM;

        // handler for new data
        addDialog.setNavigationHandler((elementType,value)->flowListAdapter.addFlowDef(elementType, value));

        addDialog.show();
        addDialog.getWindow().setAttributes(dlgParams);
    }

    private void onPlayPressed()
    {
        Activity activity = getActivity();
        if(activity == null)
            return;
        Context context = activity.getApplicationContext();

        // Without a connection the error broadcast goes out, which the receiver here also handles
        // by resetting the running state.
        if( context == null || !BLEConnectorVolcano.getInstance(context).isConnectedAndInitialized() )
        {
            MVapUtility.broadcast(context, "/sub/flow/error", "Not Connected", Konstanten.Source.PROGRAM);
            return;
        }

        if(isFlowRunning)
        {
            AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementLabelProgramStop), Konstanten.TYPE_VOLCANO_HY);

            // Stopping is done by broadcasting completion; this fragment's receiver handles that
            // path too and resets the buttons.
            MVapUtility.broadcast(getContext(), "/subs/flow/complete", "", Konstanten.Source.PROGRAM);
        }
        else if(programData != null)
        {
            String[] programFlow = flowListAdapter.getFlowElements();

            // An empty program starts nothing; the running state is set before the service starts
            // so the button shows stop at once.
            if(programFlow != null && programFlow.length>0)
            {
                setIsRunning(true);

                // save the program at this point, so the service data is current, then create an
                // intent to pass this to the service
                WFUtilities.saveProgram(programData, getContext());

                Intent intent = new Intent(context, ProgramExecService.class);
                // The service gets a flag, the start temperature, the program ID under "sub.name"
                // and the element strings.
                intent.putExtra("sub.extra.bool", true);
                intent.putExtra("value", Math.round(currentTemperatureC));
                intent.putExtra("sub.name", programData.getProgramID());
                intent.putExtra("sub.flow", programFlow);

                // run as a foreground service on Android O and later
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    getActivity().startForegroundService(intent);
                else
                    getActivity().startService(intent);
            }

            AnalyticsTracker.getInstance().trackTouch(getString(R.string.analyticsTrackerUiElementLabelProgramPlay), Konstanten.TYPE_VOLCANO_HY);
        }
    }


    private void setIsRunning(boolean isRunning)
    {
        flowListAdapter.setIsRunning(isRunning);
        isFlowRunning = isRunning;
        startStopButton.setBackgroundResource( (isRunning) ? R.drawable.ic_stop : R.drawable.ic_play);
        // Hiding the edit button while running keeps edit mode from being entered during a run.
        editButton.setVisibility((isRunning) ? View.INVISIBLE : View.VISIBLE);
    }

    private void setIsEditing(boolean doEdits)
    {
        // Views change only on a real switch; in edit mode the add button and hints replace the
        // play button and dragging is enabled.
        if(isEditing != doEdits)
        {
            addElementButton.setVisibility((doEdits) ? View.VISIBLE : View.GONE);
            startStopButton.setVisibility((doEdits) ? View.GONE : View.VISIBLE);
            editHintsView.setVisibility((doEdits) ? View.VISIBLE : View.GONE);
            editButton.setText((doEdits) ? R.string.done_edits : R.string.edit);

            flowListAdapter.setIsEditing(doEdits);
            if (touchHelperCallback != null) touchHelperCallback.setPressDragEnabled(doEdits);

            MVapUtility.broadcastValue(getContext(), "/sbbs/navediticon", doEdits, Konstanten.Source.PROGRAM);
        }

        isEditing = doEdits;
    }

    private class MessageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String path = intent.getStringExtra("path");

            Konstanten.Source src = (Konstanten.Source)intent.getSerializableExtra("sub.src");

            if("/sub/flow/elemi".equals(path))
            {
                // The element ID from the service marks the element that is now executing.
                int elementID = intent.getIntExtra("value", 0);
                flowListAdapter.setActiveElementID(elementID);
            }
            else if ("/subs/flow/complete".equals(path))
            {
                handleFlowComplete();
            }
            else if("/sub-vap/auto-off-sec".equals(path))
            {
                int seconds_left = intent.getIntExtra("value", 0);
            }
            else if("/subs/flow/rename".equals(path))
            {
                Bundle extras = intent.getExtras();
                String sVal = extras.getString("message");

                // An empty or missing name is ignored; a valid one is stored at once.
                if(sVal != null && sVal.length() > 0)
                {
                    if (programData != null)
                    {
                        programData.name = sVal;
                        WFUtilities.saveProgram(programData, getContext());
                    }
                }
            }
            else if("/sub-vap/temperature/current".equals(path))
            {
                currentTemperatureC = intent.getFloatExtra("value", 0f);
            }
            else if("/sub/flow/error".equals(path))
            {
                setIsRunning(false);
                flowListAdapter.setActiveElementID(ELEMENT_ID_NONE); // no active element
            }

        }
    }

    private void handleFlowComplete()
    {
        flowListAdapter.setActiveElementID(ELEMENT_ID_NONE);
        setIsRunning(false);
    }

    private void setupFlowPanel ()
    {
        try
        {
            flowListAdapter = new FlowElementsListAdapter(programData);
            WFProgramData inExecProgram = ProgramExecService.getActiveProgram();

            // If the service runs this same program, tracking stays on and its last element is
            // highlighted. If another program runs, tracking is off; with nothing running it is
            // on.
            boolean matchesExecutingProgram = programData.doesMatchProgram(inExecProgram);
            if(matchesExecutingProgram)
            {
                flowListAdapter.setTrackFlow(true);
                flowListAdapter.setActiveElementID( ProgramExecService.getLastElementID());
            }
            else
                flowListAdapter.setTrackFlow(inExecProgram==null);

            // The stop state shows whenever any program is executing, not only this one, so
            // pressing the button then broadcasts completion.
            setIsRunning(inExecProgram != null);

            if(programFlowRecycler != null)
            {
                programFlowRecycler.setAdapter(flowListAdapter);
                programFlowRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            }

            // A program with no elements opens directly in edit mode.
            if(programData.flowParts.size()==0)
            {
                setIsEditing(true);
            }
        }
        catch (ClassCastException ignored) {onHeaderBackPressed();}

        // attach to RecyclerView
        touchHelperCallback = new ItemTouchHelperCallback(flowListAdapter);
        // Attached after the try block, so it runs even when the cast failure led back.
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchHelperCallback);
        touchHelper.attachToRecyclerView(programFlowRecycler);
    }

}
