/*
 * Runs stored workflow and iteration programs through ProgramExecService against a StandInVolcano
 * and checks the flow screen, the list, the notification and the device registers. open() stores
 * the programs as preference pairs and selects the first one. play() presses start and builds the
 * started service as the system would. runToEnd() and the other polling helpers step time in 100
 * ms slices while they read the highlighted row and the status register. ended() decides whether
 * the service was stopped and then destroys it. The service field is set to null after
 * destruction, so teardown does not destroy it twice. The worker thread waits on the real clock,
 * so real sleeps sit next to the looper settles.
 */
package com.belmelio.app.sbapp.volcano.flow;

import static com.belmelio.app.sbapp.volcano.BLECharacteristics.CurrentTemperatureUUID;
import static com.belmelio.app.sbapp.volcano.BLECharacteristics.ProjectStatusRegisterUUID;
import static com.belmelio.app.sbapp.volcano.BLECharacteristics.TargetTemperatureUUID;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.host;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.openConnected;
import static com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest.prefs;
import static com.belmelio.app.sbapp.volcano.workflow.ProgramsListFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.standin.StandInVolcano;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProgramExecServiceTest {

    /** Register 1 bits of the heater (byte 0, 0x02) and the air pump (byte 1, 0x10). */
    private static final int HEAT = 0x0002, HEAT_AIR = 0x1002;

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInVolcano volcano;
    private VolcanoMainActivity a;
    private ServiceController<ProgramExecService> service;
    /**
     * Set by runToEnd() when any poll sees the air pump bit.
     */
    private boolean airSeen;
    /**
     * The device temperature at the moment the highlight first leaves row 0.
     */
    private int temperatureAfterHeat;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        VolcanoMainActivityTest.close();
    }

    /** The stored programs (key, value, ...), then the screen connected, on the list's first program. */
    private void open(int listButton, String... stored) throws Exception {
        volcano = (StandInVolcano) host().get(0);
        // Arguments are taken in key/value pairs; an odd count makes stored[i + 1] throw.
        for (int i = 0; i < stored.length; i += 2) {
            prefs().edit().putString(stored[i], stored[i + 1]).commit();
        }
        a = openConnected();
        tap(a, listButton);
        ((ListView) a.findViewById(R.id.programListView)).getChildAt(0).performClick();
        AppLauncher.settle(300);
    }

    /** Play, then the service the app started, run as the system runs it. */
    private void play() {
        a.findViewById(R.id.startStopButton).performClick();
        Intent intent;
        // Other started services are skipped. If the queue runs out first, the returned null makes
        // getComponent() throw.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!ProgramExecService.class.getName().equals(intent.getComponent().getClassName()));
        // Builds the service from the intent the app sent, with flags 0 and start id 1.
        service = Robolectric.buildService(ProgramExecService.class, intent).create().startCommand(0, 1);
    }

    /** Whether the app or the service itself stopped it; the system then ends it. */
    private boolean ended() throws InterruptedException {
        // The service counts as stopped if it stopped itself or if the app sent a stop for this
        // class. The loop empties the stopped-service queue, so an old stop is never counted by a
        // later call.
        boolean stopped = shadowOf(service.get()).isStoppedBySelf();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped |= ProgramExecService.class.getName().equals(i.getComponent().getClassName());
        }
        if (stopped) {
            service.destroy();
            // Cleared so that teardown and later calls do not destroy the same service again.
            service = null;
            // The worker thread leaves its 250 ms temperature wait.
            Thread.sleep(400);
            AppLauncher.settle(500);
        }
        return stopped;
    }

    private int highlighted() {
        RecyclerView r = a.findViewById(R.id.programFlowView);
        for (int i = 0; i < r.getChildCount(); i++) {
            // Returns the first laid-out row whose highlight is visible, or -1 when none is.
            if (r.getChildAt(i).findViewById(R.id.activeHighlight).getVisibility() == View.VISIBLE) return i;
        }
        return -1;
    }

    /** Runs until the service is stopped; returns the rows highlighted in turn. */
    private String runToEnd(long maxMillis) throws InterruptedException {
        // The "-" sentinel lets charAt read a last character before any row is added; substring(1)
        // drops it. Only a change of row is appended: 0,0,1,1,2 gives "012". A row can still
        // repeat later, as in "01212".
        StringBuilder rows = new StringBuilder("-");
        for (long t = 0; !ended(); t += 100) {
            // Fails once polling has gone on for maxMillis of settle time.
            assertTrue("still running", t < maxMillis);
            AppLauncher.settle(100);
            airSeen |= (volcano.value(ProjectStatusRegisterUUID) & 0x1000) != 0;
            int row = highlighted();
            if (row >= 0 && rows.charAt(rows.length() - 1) != '0' + row) {
                // Leaving row 0 records the temperature the first step ended at.
                if (rows.charAt(rows.length() - 1) == '0') temperatureAfterHeat = volcano.value(CurrentTemperatureUUID);
                rows.append(row);
            }
        }
        return rows.substring(1);
    }

    /** The run has switched the heater on and goes on. */
    private void heating() throws InterruptedException {
        // Polls until the heater bit is set, for at most 30 s, and then requires that the run is
        // still going.
        for (int t = 0; (volcano.value(ProjectStatusRegisterUUID) & HEAT) == 0; t += 100) {
            assertTrue("heating", t < 30000);
            AppLauncher.settle(100);
        }
        assertFalse(ended());
    }

    @Test
    public void aWorkflowHeatsBlowsAndWaitsToItsEnd() throws Exception {
        open(R.id.workflowButton, "com.sub.workflow.names", "1;", "com.sub.flow.E1", "1;Quick;E;0:500;1:1;2:1");
        play();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VolcanoMainActivity.class.getName(), opens.getComponent().getClassName());
        // The notification reopens the Volcano screen without FLAG_ACTIVITY_CLEAR_TASK.
        assertEquals(0, opens.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // All three rows are highlighted in order. After the end the heater and the air are off,
        // the target is unchanged and no row is highlighted.
        assertEquals("012", runToEnd(60000));
        assertTrue(temperatureAfterHeat >= 500);
        assertTrue(airSeen);
        assertEquals(500, volcano.value(TargetTemperatureUUID));
        assertEquals(0, volcano.value(ProjectStatusRegisterUUID) & HEAT_AIR);
        assertEquals(-1, highlighted());
    }

    @Test
    public void anIterationRepeatsForItsMinutes() throws Exception {
        open(R.id.iterationButton, "com.sub.iteration.names", "1;", "com.sub.flow.I1", "1;Loop;I;0:500;2:1;4:10;5:1");
        // The screen has been open a minute: the run's time counts from Play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        play();
        // Time is measured from Play; the run must take at least 60 s, not counting the minute
        // before.
        long start = SystemClock.elapsedRealtime();
        String rows = runToEnd(180000);
        assertTrue(SystemClock.elapsedRealtime() - start >= 60000);
        // Rows 1 and 2 repeat, and each pass raises the target, so it ends at 520 or more.
        assertTrue(rows, rows.startsWith("01212"));
        assertTrue(volcano.value(TargetTemperatureUUID) >= 520);
        assertEquals(0, volcano.value(ProjectStatusRegisterUUID) & HEAT_AIR);
    }

    /** The run has reached the given row. */
    private void atRow(int row) throws InterruptedException {
        // Polls for at most 30 s until the given row is highlighted.
        for (int t = 0; highlighted() != row; t += 100) {
            assertTrue("row " + row, t < 30000);
            AppLauncher.settle(100);
        }
    }

    /**
     * The run reaches row 1, then the heater is switched off on the device: the run stops with an
     * error, and the screen leaves running state (edit shows again).
     */
    private void failAtRow1() throws InterruptedException {
        play();
        heating();
        atRow(1);
        // Switching the heater off on the device makes the run fail.
        volcano.setHeater(false);
        AppLauncher.settle(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.editProgramButton).getVisibility());
    }

    @Test
    public void anErrorEndsAnIterationAndItsScreenAtOnce() throws Exception {
        open(R.id.iterationButton, "com.sub.iteration.names", "1;", "com.sub.flow.I1", "1;Loop;I;0:500;2:2;4:10;5:1");
        failAtRow1();
        // No further pass raises the target.
        Thread.sleep(5000);
        AppLauncher.settle(300);
        // The target is still the first pass's value, and the service has stopped.
        assertEquals(500, volcano.value(TargetTemperatureUUID));
        assertTrue(ended());
    }

    @Test
    public void anErrorEndsAWorkflowOnItsScreenAndList() throws Exception {
        open(R.id.workflowButton, "com.sub.workflow.names", "1;", "com.sub.flow.E1", "1;Hold;E;0:500;2:2");
        failAtRow1();
        // The list marks the program until the service has ended, then no more.
        tap(a, R.id.btnBackV);
        ListView list = a.findViewById(R.id.programListView);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.activeHighlight).getVisibility());
        // The highlight stays until ended() has destroyed the service; toggling edit then redraws
        // the list without it.
        assertTrue(ended());
        tap(a, R.id.editProgramsButton);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.activeHighlight).getVisibility());
        Thread.sleep(2000);
    }

    @Test
    public void aRunStartedAgainAfterAStopGoesOn() throws Exception {
        open(R.id.workflowButton, "com.sub.workflow.names", "1;", "com.sub.flow.E1", "1;Hold;E;0:500;2:3;2:6");
        play();
        heating();
        atRow(1);
        // A stop by the user; the second Play must run to its end despite the first run's wait.
        tap(a, R.id.startStopButton);
        assertTrue(ended());
        play();
        // The stopped run's wait ends meanwhile; the new run is still on its steps.
        Thread.sleep(4000);
        AppLauncher.settle(300);
        // Four seconds later the new run is still going, so the old run's ending did not end it.
        assertFalse(ended());
        runToEnd(200000);
    }

    @Test
    public void stopResetUnitChangeAndDisconnectEndARun() throws Exception {
        // Two programs are stored; the list marks only the running one and hides its delete
        // button.
        open(R.id.workflowButton, "com.sub.workflow.names", "1;2;",
                "com.sub.flow.E1", "1;Hot;E;0:2300", "com.sub.flow.E2", "2;Other;E;1:1");
        play();
        heating();
        // On the list the running program is marked and cannot be deleted.
        tap(a, R.id.btnBackV);
        ListView list = a.findViewById(R.id.programListView);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.activeHighlight).getVisibility());
        tap(a, R.id.editProgramsButton);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.workflowDelete).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.workflowDelete).getVisibility());
        tap(a, R.id.editProgramsButton);
        list.getChildAt(0).performClick();
        AppLauncher.settle(300);
        // Reopening the running program shows its current row.
        assertEquals(0, highlighted());
        tap(a, R.id.startStopButton);
        assertTrue(ended());
        assertEquals(0, volcano.value(ProjectStatusRegisterUUID) & HEAT_AIR);

        play();
        heating();
        // The static reset ends the run and switches the heater and the air off.
        VolcanoMainActivity.resetWorkSettings();
        AppLauncher.settle(1000);
        assertTrue(ended());
        assertEquals(0, volcano.value(ProjectStatusRegisterUUID) & HEAT_AIR);

        play();
        heating();
        // Two backs reach the main view; the tap on temperatureTwoText there ends the run.
        tap(a, R.id.btnBackV);
        tap(a, R.id.btnBackV);
        tap(a, R.id.temperatureTwoText);
        assertTrue(ended());
        assertEquals(0, volcano.value(ProjectStatusRegisterUUID) & HEAT_AIR);

        tap(a, R.id.workflowButton);
        ((ListView) a.findViewById(R.id.programListView)).getChildAt(0).performClick();
        AppLauncher.settle(300);
        play();
        heating();
        // The device goes out of range: the run ends with the screen.
        volcano.dropLink();
        AppLauncher.settle(100);
        assertTrue(ended());
        assertTrue(a.isFinishing());
    }
}
