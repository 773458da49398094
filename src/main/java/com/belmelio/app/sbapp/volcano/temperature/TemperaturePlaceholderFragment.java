/*
 * Hosts the temperature tab's nested screens inside a child fragment container, swapping among the
 * root temperature screen, a program list, and single workflow or iteration program screens. Every
 * switch goes through transitionToNewFragment, which replaces the placeholder view, records the
 * new fragment in active, and broadcasts whether the root is showing so the home icon can follow.
 * Back presses are routed by the runtime type of active: program screens return to their list,
 * other non-root screens return to the root, and the root asks for focus on the tab bar. The root
 * reports list requests through navHandler, and the list reports picks through
 * programSelectionHandler.
 */
package com.belmelio.app.sbapp.volcano.temperature;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.ITabFragment;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.workflow.IterationProgramFragment;
import com.belmelio.app.sbapp.volcano.workflow.ProgramsListFragment;
import com.belmelio.app.sbapp.volcano.workflow.WorkflowProgramFragment;

/**
 *
 * A non-root container for the temperature tab
 */
public class TemperaturePlaceholderFragment extends Fragment implements ITabFragment {

	private static final String TAG = "TempPlaceholderFrag";
	private Bundle savedInstanceState;
	/**
	 * The fragment last passed to transitionToNewFragment; back handling and isOnRootFragment
	 * decide by its type. Null until the first view is created.
	 */
	private NestedFragment active = null;

	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState){

		// With no parent container there is nothing to attach to, so no view is built and no child
		// screen is shown.
		if(container == null){
			return null;
		}

		FrameLayout result = (FrameLayout) inflater.inflate(R.layout.fragment_volcano_placeholder_temperature,
				container, false);

		// The root screen is pushed on every view creation, so re-creating the view resets the tab
		// to its root instead of restoring a nested screen.
		showMainFragment();

		return result;
	}

	public boolean isOnRootFragment(){
		return active instanceof TemperatureTabFragment;
	}

	public void onBackPressed(){
		if(active instanceof TemperatureTabFragment){
			// already on the root temperature fragment, so put focus on the tab element
			MVapUtility.broadcastValue(getActivity(), "/sbbs/navtotab", -1, Konstanten.Source.HANDHELD_BUTTON);
		}
		else if(active instanceof WorkflowProgramFragment){
			// From a single workflow program, back returns to the program list in its workflow
			// mode.
			showWorkflowListFragment();
		}
		else if(active instanceof IterationProgramFragment){
			showIterationListFragment();
		}
		else{
			// Any other non-root screen, such as a program list, leads back to the root.
			showMainFragment();
			// Back from a list to the root restores the tab's title.
			MVapUtility.broadcastValue(getContext(),"/sbbs/navtabtitle",R.string.title_temperature, Konstanten.Source.PROGRAM);
		}
	}

    @Override
    public void onLostFocus() {
        // Leaving the tab resets it to the root screen.
        showMainFragment();
    }
	private void showMainFragment(){
		TemperatureTabFragment newFrag = new TemperatureTabFragment();
		// The bundle given to setSavedInstanceState becomes the root's arguments; it stays null
		// until that setter is called.
		newFrag.setArguments(savedInstanceState);
		newFrag.setNavigationHandler(navHandler);
		transitionToNewFragment(newFrag);
	}

	private void showWorkflowListFragment(){
		// A list already on screen is switched in place instead of pushing a new list fragment.
		if(active instanceof ProgramsListFragment){
			((ProgramsListFragment) active).switchToWorkflows();
		}
		else {
			showProgramListFor("workflow");
		}
	}

	private void showIterationListFragment(){
		if(active instanceof ProgramsListFragment){
			((ProgramsListFragment) active).switchToIterations();
		}
		else {
			showProgramListFor("iteration");
		}
	}

	private void showProgramListFor(String listName){
		ProgramsListFragment newFrag = new ProgramsListFragment();
		Bundle b = new Bundle(1);
		// The list type travels as a string argument, "workflow" or "iteration" from the two
		// callers.
		b.putString("DesiredProgramList", listName);
		newFrag.setArguments(b);
		newFrag.setNavigationHandler(programSelectionHandler);
		transitionToNewFragment(newFrag);
	}

	private void showSelectedWorkflow(int programID){
		Bundle args = new Bundle(2);
		// The program screen reads this ID from its arguments; IterationProgramFragment falls back
		// to -1 when it is absent.
		args.putInt("SelectedProgramID", programID);
		WorkflowProgramFragment newFrag = new WorkflowProgramFragment();
		newFrag.setArguments(args);
		transitionToNewFragment(newFrag);
	}

	private void showSelectedIteration(int programID){
		Bundle args = new Bundle(2);
		args.putInt("SelectedProgramID", programID);
		IterationProgramFragment newFrag = new IterationProgramFragment();
		newFrag.setArguments(args);
		transitionToNewFragment(newFrag);
	}

	private void transitionToNewFragment(NestedFragment newFrag){
		if(newFrag == null){
			return;
		}
		FragmentTransaction trans = getChildFragmentManager().beginTransaction();
		trans.replace(R.id.vTemperatureFragPlaceholder, newFrag);
		// Back navigation in onBackPressed is decided by active and performs a new replace rather
		// than popping this stack.
		trans.addToBackStack(null);
		trans.commit();
		// commit() runs asynchronously, so active names the new fragment before it is attached.
		active = newFrag;
		// Sends true only when the root temperature screen is now shown.
		MVapUtility.broadcastValue(getContext(), "/sbbs/navhomeicon",
                active instanceof TemperatureTabFragment, Konstanten.Source.PROGRAM);
	}

	/**
	 * Callbacks from the root temperature screen asking to open a program list.
	 */
	public interface NavigationHandler{
		void onWorkflows();
		void onIterations();
	}

	private NavigationHandler navHandler = new NavigationHandler() {
		@Override
		public void onWorkflows() {
			showWorkflowListFragment();
			AnalyticsTracker.getInstance().trackScreen(getActivity(), R.string.analyticsTrackerScreenNameFlow, Konstanten.TYPE_VOLCANO_HY);
		}
		@Override
		public void onIterations() {
			showIterationListFragment();
			AnalyticsTracker.getInstance().trackScreen(getActivity(), R.string.analyticsTrackerScreenNameFlow, Konstanten.TYPE_VOLCANO_HY);
		}
	};

	private ProgramsListFragment.ProgramSelectionHandler programSelectionHandler = new ProgramsListFragment.ProgramSelectionHandler() {
		@Override
		public void onWorkflowSelected(int programID) {
			showSelectedWorkflow(programID);
		}
		@Override
		public void onIterationSelected(int programID) {
			showSelectedIteration(programID);
		}
	};

	public void setSavedInstanceState(Bundle b){
	    this.savedInstanceState = b;
    }
}
