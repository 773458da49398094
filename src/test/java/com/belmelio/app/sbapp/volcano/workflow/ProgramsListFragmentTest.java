/*
 * Robolectric tests cover the program lists inside the temperature tab. They check switching
 * between workflows and iterations, the header titles, and deleting and adding a workflow in edit
 * mode. They also check that the result survives closing and reopening the activity. labels and
 * tap are public so the editing tests can reuse them, and every tap waits 300 ms for the fragment
 * work it starts.
 */
package com.belmelio.app.sbapp.volcano.workflow;

import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.host;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.openConnected;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgramsListFragmentTest {

    @After
    public void tearDown() {
        VolcanoMainActivityTest.close();
    }

    /** The names in the program list on screen, top down. */
    public static List<String> labels(VolcanoMainActivity a) {
        ListView list = a.findViewById(R.id.programListView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.workflowLabel)).getText().toString());
        }
        return labels;
    }

    /** The header's title. */
    private static String title(VolcanoMainActivity a) {
        return ((TextView) a.findViewById(R.id.titleTextView)).getText().toString();
    }

    /**
     * Clicks the view and waits 300 ms, so lists, titles and dialogs opened by the click are in
     * place before the caller looks.
     */
    public static void tap(VolcanoMainActivity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        AppLauncher.settle(300);
    }

    @Test
    public void listsShowTheDefaultProgramsAndSwitch() throws Exception {
        host();
        VolcanoMainActivity a = openConnected();
        // Opening the workflow list disables its own button. Later the iteration list disables its
        // button and enables the workflow one again.
        tap(a, R.id.workflowButton);
        assertEquals(Arrays.asList("Workflow 1", "Workflow 2", "Workflow 3"), labels(a));
        assertEquals("WORKFLOWS", title(a));
        assertFalse(a.findViewById(R.id.workflowButton).isEnabled());
        // The list is the temperature tab's own.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("1").getChildFragmentManager()
                .findFragmentById(R.id.vTemperatureFragPlaceholder) instanceof ProgramsListFragment);

        tap(a, R.id.iterationButton);
        assertEquals(Arrays.asList("Iteration 1", "Iteration 2"), labels(a));
        assertEquals("ITERATIONS", title(a));
        assertTrue(a.findViewById(R.id.workflowButton).isEnabled());
        assertFalse(a.findViewById(R.id.iterationButton).isEnabled());

        // Back to the tab's root brings its title back; another tab shows its own.
        a.onBackPressed();
        AppLauncher.settle(300);
        assertEquals("TEMPERATURE", title(a));
        tap(a, R.id.navsetticonpassive);
        assertEquals("SETTINGS", title(a));
    }

    @Test
    public void deleteAndCreateAreStoredAcrossARestart() throws Exception {
        host();
        VolcanoMainActivity a = openConnected();
        tap(a, R.id.workflowButton);
        // In edit mode the button reads Done and rows hide their next arrow; deleting row 1,
        // Workflow 2, asks for a confirm first.
        tap(a, R.id.editProgramsButton);
        assertEquals("Done", ((Button) a.findViewById(R.id.editProgramsButton)).getText().toString());
        View second = ((ListView) a.findViewById(R.id.programListView)).getChildAt(1);
        assertEquals(View.GONE, second.findViewById(R.id.workflowNextArrow).getVisibility());
        second.findViewById(R.id.workflowDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popupDialogOkButton).performClick();
        tap(a, R.id.addProgramButton);
        tap(a, R.id.editProgramsButton);

        // The freed ID 2 is taken again, with the default steps.
        assertEquals(Arrays.asList("Workflow 1", "Workflow 3", "Workflow3"), labels(a));
        // The stored string holds ID 2, the new name without a space, kind E, and the default
        // steps 0:1800 and 1:30.
        assertEquals("2;Workflow3;E;0:1800;1:30", prefs().getString("com.sub.flow.E2", null));

        // After a close and a fresh openConnected, the same three names come back in the same
        // order.
        VolcanoMainActivityTest.close();
        a = openConnected();
        tap(a, R.id.workflowButton);
        assertEquals(Arrays.asList("Workflow 1", "Workflow 3", "Workflow3"), labels(a));
    }
}
