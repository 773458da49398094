package com.belmelio.app.sbapp.volcano.flow;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.BLEConnectorVolcano;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;
import com.belmelio.app.sbapp.volcano.workflow.WFProgramData;
import com.belmelio.app.sbapp.volcano.workflow.WFProgramElement;
import com.belmelio.app.sbapp.volcano.workflow.WFUtilities;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service that executes a Workflow/Iteration on the Volcano.
 * */
public class ProgramExecService extends IntentService {

    //region Fields

    /** tag for logging */
    private static final String TAG = "FlowExecution";

    /** guaranteed state of not executing an program. */
    private static final int INDEX_EMPTY = -1;

    /** guaranteed state of not executing an program */
    private static final int INDEX_PROCESSED = -2;

    /** guaranteed state of not executing an program */
    private static final int INDEX_DESTROYED = -3;

    /** error state */
    private static final int INDEX_ERROR = -4;

    /** active program to be processed. */
    private static WFProgramData activeProgram;

    /** id of the last executed flow part. */
    private static int lastElementID = -1;

    /** id of the channel used by the volcano flow execution service */
    private String ChannelID = "S&B App";

    /** type of the current execution.<br>
     * {@code true} -> workflow<br>
     * {@code false} -> iteration */
    private boolean isTypeWorkflow;

    /** mirror of the last volcano target temperature since it first started */
    private AtomicInteger latestSetTargetTemperature;

    /** mirror of the last volcano air on/off change since it first started */
    private AtomicBoolean latestSetAirMode;

    /** mirror of the last volcano heat on/off change since it first started */
    private AtomicBoolean latestSetHeatMode;

    /** mirror of the last volcano current temperature since it first started */
    private AtomicInteger currentTemp;

    /** default sleep time for temperature handling */
    private static final int DEFAULT_SLEEP_TIME = 250;

    /** index of the currently handled workflow part. used to determine when the process was interrupted or processing is complete. */
    private AtomicInteger currentIndex;

    /** for receiving device reset, connectivity and disconnect messages */
    private MessageReceiver messageReceiver;

    //endregion

    public ProgramExecService() {
        super("ProgramExecService");

        currentIndex = new AtomicInteger(INDEX_EMPTY);
        currentTemp = new AtomicInteger(0);
        latestSetTargetTemperature = new AtomicInteger(0);
        latestSetAirMode = new AtomicBoolean(false);
        latestSetHeatMode = new AtomicBoolean(false);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        try {
            // A partial wake lock keeps the CPU running through the long sleeps. If it cannot be
            // acquired, the program still runs, and the finally block releases it only if it is
            // held.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.device_name_volcano));
            wakeLock.acquire();
        } catch (Throwable ignored) {}

        try {
            // start a workflow
            currentIndex.set(INDEX_EMPTY);

            latestSetTargetTemperature.set(0);
            latestSetAirMode.set(false);
            latestSetHeatMode.set(false);

            // The execution type defaults to workflow. A missing id becomes -1 and is passed to
            // the lookups as it is.
            isTypeWorkflow = intent.getBooleanExtra("sub.extra.bool", true);

            currentTemp.set(intent.getIntExtra("value", 0));

            if(isTypeWorkflow){
                activeProgram = WFUtilities.getWorkflowByID(intent.getIntExtra("sub.name", -1));
            }else {
                activeProgram = WFUtilities.getIterationByID(intent.getIntExtra("sub.name", -1));
            }

            // If the lookup fails, no part runs and no completion broadcast is sent.
            if(activeProgram != null){
                // handle flow / iteration
                if(isTypeWorkflow) {
                    handleTypeWorkflow();
                }
                else {
                    handleTypeIteration();
                }
            }
        }
        catch (Throwable t){
            // Any failure, including a null volcano instance, ends up in error(), which sets
            // INDEX_ERROR.
            error(t.getLocalizedMessage());
        }
        finally {
            if(wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /** @return {@link #activeProgram} */
    public static WFProgramData getActiveProgram() {
        return activeProgram;
    }

    /** @return {@link #lastElementID} */
    public static int getLastElementID() {
        return lastElementID;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();
        // This notification is shown under id 13, the same id error() posts under, so an error
        // replaces the started text.
        Notification notification = createNotificationBuilder(getText(R.string.title_program_long) +  " started").build();

        // Notification ID cannot be 0.
        startForeground(Konstanten.NOTIFICATION_ID_FLOW, notification);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();
        // All app messages arrive as ACTION_SEND local broadcasts and are told apart by their
        // "path" extra.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // no active program anymore. all prevention measures should stop working.
        activeProgram = null;
        lastElementID = -1;

        BLEConnectorVolcano volcano = BLEConnectorVolcano.getInstance(getApplicationContext());
        // Heat and air are turned off whenever the service ends, whether it finished, failed or
        // was stopped.
        if(volcano != null) {
            // turn heat and air off
            volcano.turnHeatAirOffWithoutBroadcast();
        }

        stopForeground(true);

        if(messageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

        // A negative index ends any temperature wait or step loop still running on the worker
        // thread.
        currentIndex.set(INDEX_DESTROYED);

        super.onDestroy();
    }

    /** starts processing of {@link #activeProgram}. */
    private void handleTypeWorkflow() {
        // With no parts the while loop is never entered, but completion is still broadcast.
        if(activeProgram.flowParts != null && activeProgram.flowParts.size() > 0){
            currentIndex.set(0);
        }
        else {
            currentIndex.set(INDEX_EMPTY);
        }

        while (currentIndex.get() >= 0) {
            // read all flow parts from current index
            for(int i = currentIndex.get(); i < activeProgram.flowParts.size() && currentIndex.get() >= 0; i = currentIndex.incrementAndGet()){
                WFProgramElement el = activeProgram.getPart(i);

                int type = el.getType();
                int value = el.getValue();

                if(type == WFProgramElement.ElementType.FLOW.ordinal()) {
                    continue;
                }
                // FLOW parts and parts with a negative value are skipped, and they do not update
                // lastElementID or send a broadcast.
                if(value < 0){
                    continue;
                }

                // This static id can be read through getLastElementID while the program runs, and
                // it is reset to -1 in onDestroy.
                lastElementID = el.getID();

                MVapUtility.broadcastValue(getApplicationContext(), "/sub/flow/elemi", el.getID(), Konstanten.Source.PROGRAM);

                BLEConnectorVolcano volcano = BLEConnectorVolcano.getInstance(getApplicationContext());
                volcano.resetDelayedDisconnectIfQueued();

                if (type == WFProgramElement.ElementType.HEAT.ordinal()) {
                    // turn heat on and wait until target is reached
                    float temp = (float) value / 10;
                    latestSetTargetTemperature.set(Math.round(temp));
                    if(volcano.writeTargetT(temp, Konstanten.Source.PROGRAM)) {
                        latestSetHeatMode.set(true);
                        if(volcano.writeHeaterStatus(true, Konstanten.Source.PROGRAM)){
                            try {
                                // This wait ends only when the rounded current temperature reaches
                                // the target or the index turns negative. An interruption ends
                                // just the wait, and processing moves on to the next part.
                                while(currentTemp.get() < latestSetTargetTemperature.get()){
                                    Thread.sleep(DEFAULT_SLEEP_TIME);
                                    // make sure it is not disconnected because its supposed to be connected
                                    volcano.resetDelayedDisconnectIfQueued();
                                    // break out of handling if error occured or destroyed
                                    if(currentIndex.get() < 0){
                                        break;
                                    }
                                }

                            } catch (Exception ignored) {
                                // only stops waiting for the temperature
                            }
                        }
                        else {
                            error("heat on");
                            break;
                        }
                    }
                    else {
                        error("setting target temperature");
                        break;
                    }
                }
                else if (type == WFProgramElement.ElementType.AIR.ordinal()) {
                    try {
                        latestSetAirMode.set(true);
                        // turn air on for value seconds
                        if(volcano.writeAirStatus(true, Konstanten.Source.PROGRAM)){
                            // The value is in seconds, for example 30 keeps the air on for 30000
                            // ms.
                            Thread.sleep(value * 1000);
                            // make sure it is not disconnected because its supposed to be connected
                            volcano.resetDelayedDisconnectIfQueued();
                            // If the run was stopped during the sleep, the air-off write is
                            // skipped. onDestroy turns heat and air off in that case.
                            if (currentIndex.get() >= 0) {
                                latestSetAirMode.set(false);
                                if(!volcano.writeAirStatus(false, Konstanten.Source.PROGRAM)) {
                                    error("air off");
                                    break;
                                }
                            }
                            else {
                                break;
                            }
                        }
                        else {
                            error("air on");
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                else if (type == WFProgramElement.ElementType.WAIT.ordinal()) {
                    try {
                        // wait for value seconds
                        Thread.sleep(value * 1000);
                        if (currentIndex.get() < 0){
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                if(activeProgram == null){
                    // break on destroy
                    break;
                }
            }
            // This check is needed again because a break inside the for loop lands here even if
            // activeProgram is null.
            if(activeProgram == null){
                // break on destroy
                break;
            }

            // A non-negative index means the for loop ran past the last part. INDEX_EMPTY means
            // there were no parts. Both count as finished, and INDEX_PROCESSED ends the outer
            // while. Any other negative value is an error or destroy, so this leaves without
            // marking the run processed.
            if(currentIndex.get() >= 0 || currentIndex.get() == INDEX_EMPTY){
                // processing complete
                currentIndex.set(INDEX_PROCESSED);
            }
            else {
                break;
            }
        }

        // notify completion, unless this run was destroyed and a later run has started: its
        // completion would end that run
        if(currentIndex.get() != INDEX_DESTROYED || activeProgram == null) {
            MVapUtility.broadcastValue(getApplicationContext(), "/subs/flow/complete", true, Konstanten.Source.PROGRAM);
        }
    }

    /** starts processing of {@link #activeProgram}. */
    private void handleTypeIteration() {
        long startTime = SystemClock.elapsedRealtime();
        WFProgramElement flowTimer = null;

        if (activeProgram.flowParts != null && activeProgram.flowParts.size() > 0) {
            currentIndex.set(0);
            // The value of the last part is the iteration length in minutes.
            flowTimer = activeProgram.getPart(activeProgram.flowParts.size()-1);
        }

        long iterationFinishTime = startTime;
        if(flowTimer != null) {
            // Converts minutes to milliseconds with int arithmetic, for example a value of 15
            // adds 900000 ms.
            iterationFinishTime += flowTimer.getValue() * 60000;
        }

        while (SystemClock.elapsedRealtime() < iterationFinishTime) {
            // The bound is size() - 1, so the last part is never executed as a step. It is the
            // timer read in flowTimer.
            for (int i = currentIndex.get(); i < activeProgram.flowParts.size() - 1 && currentIndex.get() >= 0; i = currentIndex.incrementAndGet()) {
                WFProgramElement el = activeProgram.getPart(i);

                int type = el.getType();
                int value = el.getValue();

                if(type == WFProgramElement.ElementType.FLOW.ordinal()) {
                    continue;
                }
                if(value < 0){
                    continue;
                }

                MVapUtility.broadcastValue(getApplicationContext(), "/sub/flow/elemi", el.getID(), Konstanten.Source.PROGRAM);

                lastElementID = el.getID();

                BLEConnectorVolcano volcano = BLEConnectorVolcano.getInstance(getApplicationContext());
                volcano.resetDelayedDisconnectIfQueued();

                if (type == WFProgramElement.ElementType.HEAT.ordinal()) {
                    // turn heat on and wait until target is reached
                    float temp = (float) value / 10;
                    latestSetTargetTemperature.set(Math.round(temp));
                    if(volcano.writeTargetT(temp, Konstanten.Source.PROGRAM)) {
                        latestSetHeatMode.set(true);
                        if(volcano.writeHeaterStatus(true, Konstanten.Source.PROGRAM)){
                            try {
                                while(currentTemp.get() < latestSetTargetTemperature.get()){
                                    Thread.sleep(DEFAULT_SLEEP_TIME);
                                    // make sure it is not disconnected because its supposed to be connected
                                    volcano.resetDelayedDisconnectIfQueued();
                                    // break out of handling if error occured or destroyed
                                    if(currentIndex.get() < 0){
                                        break;
                                    }
                                }
                            } catch (Exception ignored) {
                                // only stops waiting for the temperature
                            }
                        }
                        else {
                            error("heat on");
                            break;
                        }
                    }
                    else {
                        error("setting target temperature");
                        break;
                    }
                } else if (type == WFProgramElement.ElementType.AIR.ordinal()) {
                    try {
                        latestSetAirMode.set(true);
                        // turn air on for value seconds
                        if(volcano.writeAirStatus(true, Konstanten.Source.PROGRAM)){
                            Thread.sleep(value * 1000);
                            // make sure it is not disconnected because its supposed to be connected
                            volcano.resetDelayedDisconnectIfQueued();
                            if (currentIndex.get() >= 0) {
                                latestSetAirMode.set(false);
                                if(!volcano.writeAirStatus(false, Konstanten.Source.PROGRAM)) {
                                    error("air off");
                                    break;
                                }
                            }
                            else {
                                break;
                            }
                        }
                        else {
                            error("air on");
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                } else if (type == WFProgramElement.ElementType.WAIT.ordinal()) {
                    try {
                        // wait for value seconds
                        Thread.sleep(value * 1000);
                        if (currentIndex.get() < 0){
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                } else if (type == WFProgramElement.ElementType.INCREASE_HEAT.ordinal()){
                    // Raises the mirrored target by value tenths, for example 186 plus a value of
                    // 50 gives 191.0f. The base is the int mirror, which the receiver may have
                    // overwritten with a truncated device target.
                    float temp = latestSetTargetTemperature.get() + (float) value / 10;
                    latestSetTargetTemperature.set(Math.round(temp));
                    if(volcano.writeTargetT(temp, Konstanten.Source.PROGRAM)) {
                        try {
                            while(currentTemp.get() < latestSetTargetTemperature.get()){
                                Thread.sleep(DEFAULT_SLEEP_TIME);
                                volcano.resetDelayedDisconnectIfQueued();
                                if(currentIndex.get() < 0){
                                    break;
                                }
                            }
                        } catch (Exception ignored) {
                            // only stops waiting for the temperature
                        }
                    }
                    else {
                        error("incrementing target temperature");
                        break;
                    }
                }
                if(activeProgram == null){
                    // break on destroy
                    break;
                }
            }
            // After this check, the index is set back to 1, so later passes start at index 1. The
            // part at index 0 runs only on the first pass, and the timer part at the end never
            // runs as a step. A negative index (error or destroy) ends the run instead.
            if(activeProgram == null || currentIndex.get() < 0){
                // break on destroy or error
                break;
            }

            // set the "index" after the flow part to recycle
            currentIndex.set(1);
        }

        // notify completion, unless this run was destroyed and a later run has started: its
        // completion would end that run
        if(currentIndex.get() != INDEX_DESTROYED || activeProgram == null) {
            MVapUtility.broadcastValue(getApplicationContext(), "/subs/flow/complete", true, Konstanten.Source.PROGRAM);
        }
    }

    /**
     * heats the volcano to the given temperature and turns on the heater
     * @param volcano phone-side handle of the connected volcano
     * @param temp target temperature in degrees Celsius.
     * @return Returns true if operation was successful
     */
    private boolean heatToC(BLEConnectorVolcano volcano, float temp){
        /* bounds for the target temperature. */
        final float highBound = Konstanten.T_MAX_CELSIUS_VOLCANO;
        final float lowBound = Konstanten.T_MIN_CELSIUS;

        // Clamps the target to 40..230 °C, for example 250 becomes 230 and 20 becomes 40.
        if(temp > highBound) temp = highBound;
        else if(temp < lowBound) temp = lowBound;

        // Stored rounded so it matches the rounded current temperature in the wait comparisons.
        latestSetTargetTemperature.set(Math.round(temp));

        if(volcano.writeTargetT(temp, Konstanten.Source.PROGRAM)){
            latestSetHeatMode.set(true);
            if(volcano.writeHeaterStatus(true, Konstanten.Source.PROGRAM)) return true;
            else {
                error("heat on");
                return false;
            }
        }
        else {
            error("setting target temperature");
            return false;
        }
    }

    /**
     * Creates the Builder of a generic notification with the given text.
     * @param text text of the notification
     * @return new {@link NotificationCompat.Builder Builder} with default notification parameters
     */
    private NotificationCompat.Builder createNotificationBuilder(String text){
        // Create an explicit intent for an Activity in your app
        Intent vIntent = new Intent(this, VolcanoMainActivity.class);
        vIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, vIntent, 0);

        return new NotificationCompat.Builder(this, ChannelID)
                .setSmallIcon(R.drawable.ic_sb_notif)
                .setContentTitle(getText(R.string.device_name_volcano))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);
    }

    /** creates notification channel */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = ChannelID;
            String description = "Channel Description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(ChannelID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /** reflecting the given error in state and notification */
    private void error(String description){
        // Setting a negative index is how the worker loops learn about the error, and it must
        // happen before stopSelf.
        currentIndex.set(INDEX_ERROR);

        final String errorText = "error processing " + getText(R.string.title_program_long) + ": " + description;

        NotificationCompat.Builder nb = createNotificationBuilder(errorText);

        // Notification ID cannot be 0.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nb.setAutoCancel(true);
        // Uses id 13, so the error text replaces the foreground notification and can be dismissed
        // by tapping it.
        notificationManager.notify(Konstanten.NOTIFICATION_ID_FLOW, nb.build());

        MVapUtility.broadcast(this, "/sub/flow/error", errorText, Konstanten.Source.PROGRAM);
    }

    /** @return whether the given path is about the connectivity of Volcano and app or S&B Connect */
    private boolean pathIsConnectionRelated(String path){
        // Only these four paths count as connection changes and stop the service.
        return "/sbbs/connectlost".equals(path)
                || "/sbbs/conn".equals(path)
                || "/sbbs/confail".equals(path)
                || "/sbbs/conclose".equals(path);
    }

    //region MessageReceiver

    /** for receiving device reset, connectivity and disconnect messages */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String path = intent.getStringExtra("path");

            if("/sub-vap/temperature/current".equals(path)){
                final float value = intent.getFloatExtra("value", 0);
                // Rounded to whole degrees for comparison with latestSetTargetTemperature.
                currentTemp.set(Math.round(value));
                return;
            }
            else if("/sub-vap/temperature/target".equals(path)){
                final float value = intent.getFloatExtra("value", 0);
                // The target is truncated here, while the current temperature above is rounded.
                // For example, a target of 185.6 becomes 185 and a current of 185.5 becomes 186,
                // so a HEAT wait can end half a degree early.
                latestSetTargetTemperature.set((int) value);
                return;
            }

            // Losing the connection stops the service without an error notification. The checks
            // below still run for the same intent.
            if(pathIsConnectionRelated(path)){
                stopSelf();
            }

            String error = null;

            // Both a reset request and its success message abort the run.
            if("/sbbs/reset".equals(path) || "/sbbs/reset-success".equals(path)){
                error = "device reset";
            }
            else if("/sub-vap/t/unit-c".equals(path)){
                final boolean isC = intent.getBooleanExtra("value", false);

                // Only an actual change of unit aborts, since the program values are interpreted
                // in the unit already set.
                if(MVapUtility.hasTemperatureUnitChanged(getApplicationContext(), isC)){
                    error = "temperature unit changed";
                }
            }
            else if("/sbbs/t/unit-c/w".equals(path)){
                error = "temperature unit changed";
            }

            // An intent without a source extra yields null, and null counts as an external change.
            final boolean valuePathFromExtern = ((Konstanten.Source) intent.getSerializableExtra("sub.src")) != Konstanten.Source.PROGRAM;

            if(error == null && valuePathFromExtern){
                if("/sub-vap/heat".equals(path)){
                    final boolean val = intent.getBooleanExtra("value", false);
                    // Heat set from outside to a state other than the one this service last wrote
                    // aborts the run.
                    if((val && !latestSetHeatMode.get()) || !val && latestSetHeatMode.get()){
                        error = "heat on/off changed";
                    }
                }
                else if(isTypeWorkflow && "/sub-vap/air".equals(path)){
                    final boolean val = intent.getBooleanExtra("value", false);
                    if((val && !latestSetAirMode.get()) || (!val && latestSetAirMode.get())){
                        error = "air on/off changed";
                    }
                }
            }

            if(error != null) {
                // error() sets INDEX_ERROR before the service stops, so the worker loops exit at
                // their next check.
                error(error);
                stopSelf();
            }
        }
    }

    //endregion
}
