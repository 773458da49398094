/*
 * Robolectric tests open a stored program from the temperature tab's lists and edit its steps
 * through the add, edit and delete dialogs and a drag. They also rename it, then check both the
 * rows on screen and the semicolon-separated string kept in preferences under the com.sub.flow.
 * keys. The edit button toggles edit mode; rows are added, deleted and dragged inside it, and the
 * stored string is checked after leaving it. The second test runs in Fahrenheit to show that an
 * increase is converted as a difference of degrees.
 */
package com.belmelio.app.sbapp.volcano.workflow;

import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.host;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.openConnected;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.prefs;
import static com.belmelio.app.sbapp.volcano.workflow.ProgramsListFragmentTest.labels;
import static com.belmelio.app.sbapp.volcano.workflow.ProgramsListFragmentTest.tap;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
public class ProgramEditingTest {

    @After
    public void tearDown() {
        VolcanoMainActivityTest.close();
    }

    /** The values of the program's steps on screen, top down. */
    private static List<String> steps(VolcanoMainActivity a) {
        RecyclerView r = a.findViewById(R.id.programFlowView);
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < r.getChildCount(); i++) {
            steps.add(((TextView) r.getChildAt(i).findViewById(R.id.flowElementValueText)).getText().toString());
        }
        return steps;
    }

    /**
     * The position is a child index, which matches the list position only while every row is laid
     * out.
     */
    private static View row(VolcanoMainActivity a, int position) {
        return ((RecyclerView) a.findViewById(R.id.programFlowView)).getChildAt(position);
    }

    /** Picks a value in the dialog on screen and confirms it. */
    private static void pick(int picker, int value, int confirm) throws InterruptedException {
        // Sets the picker in the latest dialog, clicks the given confirm button, and waits 300 ms
        // for the list to redraw.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(picker)).setValue(value);
        dialog.findViewById(confirm).performClick();
        AppLauncher.settle(300);
    }

    /** A long press on a row, then the finger moves it onto another row. */
    private static void drag(VolcanoMainActivity a, int from, int to) throws InterruptedException {
        // The touch starts at the middle of the row, and dy is the top-to-top distance to the
        // target row.
        RecyclerView r = a.findViewById(R.id.programFlowView);
        View row = r.getChildAt(from);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        float dy = r.getChildAt(to).getTop() - row.getTop();
        long down = SystemClock.uptimeMillis();
        r.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The 1 s wait after the down lets the hold count as a long press before any move.
        AppLauncher.settle(1000);
        // On until the row's bottom edge is past the other row's.
        for (int i = 1; i <= 6; i++) {
            // Each move adds dy/4, so the sixth move lands 1.5 × dy below the start, which is
            // where the up is sent.
            r.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
            AppLauncher.settle(100);
        }
        r.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy * 6 / 4, 0));
        AppLauncher.settle(500);
    }

    @Test
    public void editAWorkflowsStepsAndName() throws Exception {
        host();
        VolcanoMainActivity a = openConnected();
        // The first workflow opens with a 180 °C step and a 60 sec step.
        tap(a, R.id.workflowButton);
        ((ListView) a.findViewById(R.id.programListView)).getChildAt(0).performClick();
        AppLauncher.settle(300);
        assertEquals(Arrays.asList("180 °C", "60 sec"), steps(a));

        // Edit mode hides start/stop. Traced through: adding a 5 sec wait gives 180 °C, 60 sec, 5
        // sec; setting row 1 to 10 gives 180 °C, 10 sec, 5 sec; deleting row 0 leaves 10 sec, 5
        // sec; and the drag swaps the two.
        tap(a, R.id.editProgramButton);
        assertEquals(View.GONE, a.findViewById(R.id.startStopButton).getVisibility());
        tap(a, R.id.addElementButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.addFlowElementWait).performClick();
        pick(R.id.addFlowNumberPicker, 5, R.id.popupAddFlowConfirmButton);
        row(a, 1).findViewById(R.id.flowElementContainer).performClick();
        AppLauncher.settle(300);
        pick(R.id.editElementNumberPicker, 10, R.id.editElementConfirmButton);
        row(a, 0).findViewById(R.id.deleteFlowElement).performClick();
        AppLauncher.settle(300);
        drag(a, 0, 1);
        assertEquals(Arrays.asList("5 sec", "10 sec"), steps(a));

        // The name keeps its semicolon on screen but is stored with a comma, because ';' separates
        // the stored fields: ID, name, kind, then one type:value pair per step.
        tap(a, R.id.editTitleIcon);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.popupFlowNameInput)).setText("Ze;ta");
        rename.findViewById(R.id.popupFlowNameConfirm).performClick();
        tap(a, R.id.editProgramButton);
        assertEquals("1;Ze,ta;E;2:5;1:10", prefs().getString("com.sub.flow.E1", null));

        // Back on the list, the names are in order.
        tap(a, R.id.btnBackV);
        assertEquals(Arrays.asList("Workflow 2", "Workflow 3", "Ze;ta"), labels(a));
    }

    @Test
    public void addAnIterationStepInFahrenheit() throws Exception {
        host();
        VolcanoMainActivity a = openConnected();
        // Tapping the target text switches the app to Fahrenheit before the iteration list is
        // opened.
        tap(a, R.id.temperatureTwoText);
        assertEquals("Fahrenheit", prefs().getString("temperatureUnitType", null));
        tap(a, R.id.iterationButton);
        ((ListView) a.findViewById(R.id.programListView)).getChildAt(0).performClick();
        AppLauncher.settle(300);

        tap(a, R.id.editProgramButton);
        tap(a, R.id.addElementButton);
        // An increase is a difference of degrees: 2 to 18 °F, from 10 °F (5.6 °C); it goes in
        // before the repeat, beside the stored +5 °C (+9 °F).
        NumberPicker increase = ShadowDialog.getLatestDialog().findViewById(R.id.addFlowNumberPicker);
        // The list compares min, max and the current value, in that order.
        assertEquals(Arrays.asList(2, 18, 10), Arrays.asList(increase.getMinValue(), increase.getMaxValue(), increase.getValue()));
        ShadowDialog.getLatestDialog().findViewById(R.id.popupAddIterConfirmButton).performClick();
        AppLauncher.settle(300);
        tap(a, R.id.editProgramButton);
        // 1700 is 170 °C, shown as 338 °F. The stored 4:50 is +5.0 °C, shown as +9 °F, and the
        // added 4:56 is +5.6 °C, shown as +10 °F, placed before the 5:20 step shown as 20 min.
        assertEquals(Arrays.asList("338 °F", "60 sec", "+9 °F", "+10 °F", "20 min"), steps(a));
        assertEquals("1;Iteration 1;I;0:1700;2:60;4:50;4:56;5:20", prefs().getString("com.sub.flow.I1", null));

        // Out of edit mode the rows stay where they are.
        drag(a, 1, 2);
        assertEquals(Arrays.asList("338 °F", "60 sec", "+9 °F", "+10 °F", "20 min"), steps(a));

        // A step's picker has the same range; +18 °F is stored as +10 °C.
        row(a, 2).findViewById(R.id.flowElementContainer).performClick();
        AppLauncher.settle(300);
        NumberPicker edit = ShadowDialog.getLatestDialog().findViewById(R.id.editElementNumberPicker);
        assertEquals(Arrays.asList(2, 18, 9), Arrays.asList(edit.getMinValue(), edit.getMaxValue(), edit.getValue()));
        pick(R.id.editElementNumberPicker, 18, R.id.editElementConfirmButton);
        // Edit mode is entered and left once more before the stored string is read; 4:100 is +10.0
        // °C, from the picked 18 °F.
        tap(a, R.id.editProgramButton);
        tap(a, R.id.editProgramButton);
        assertEquals("1;Iteration 1;I;0:1700;2:60;4:100;4:56;5:20", prefs().getString("com.sub.flow.I1", null));
    }
}
