/*
 * Runs the main screen for one vaporizer type: it holds four tab fragments in one container and
 * switches between them by hiding and showing them, shows the connect popup for typing or choosing
 * a serial number, and shows a blocking loading dialog and several alerts. Device events and UI
 * requests arrive as local ACTION_SEND broadcasts. MessageReceiver dispatches each one on its
 * "path" extra: scan and connection results drive the popup and the loading screen, and write
 * requests go to the shared BLEConnectorVolcano, with failures toasted or reverted. A static map
 * mirrors the values sent to a wearable through SendMessageThread and the GoogleApiClient. Static
 * flags let other classes read boot-mode and firmware-update state.
 */
package com.belmelio.app.sbapp.volcano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.jaredrummler.android.device.DeviceName;
import com.belmelio.app.sbapp.CleaningReminderDialog;
import com.belmelio.app.sbapp.IBleConnectionActivity;
import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.StartActivity;
import com.belmelio.app.sbapp.information.InformationPlaceholderFragment;
import com.belmelio.app.sbapp.settings.SpeechRecognitionHelper;
import com.belmelio.app.sbapp.ui.ITabFragment;
import com.belmelio.app.sbapp.utility.AlphaNumericInputFilter;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.DeviceUtility;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.flow.ProgramExecService;
import com.belmelio.app.sbapp.volcano.information.VInformationPlaceholderFragment;
import com.belmelio.app.sbapp.volcano.settings.SettingsPlaceholderFragment;
import com.belmelio.app.sbapp.volcano.settings.SettingsTabFragment;
import com.belmelio.app.sbapp.volcano.temperature.TemperaturePlaceholderFragment;
import com.belmelio.app.sbapp.volcano.workflow.WFUtilities;
import com.belmelio.app.sbapp.wear.IWearValueManager;
import com.belmelio.app.sbapp.wear.SendMessageThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * - Beschreibung
 *   S&B VOLCANO App Hauptklasse mit Startfenster
 */
public class VolcanoMainActivity extends FragmentActivity implements IBleConnectionActivity, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, IWearValueManager {

    private static final String TAG = "VolcanoMainActivity";
    /**
     * Static reference to the running instance. onCreate sets it and onDestroy sets it back to
     * null, so readers must expect null between instances.
     */
    public static Activity main;

    /**
     * checkDeviceUpdateAllowed compares the phone's codename against these entries with a
     * case-sensitive equals. Any match makes isUpdateAllowed false for the whole activity
     * instance.
     */
    private final String[] UpdateRestrictedDeviceCodenames = {
            "HWANE", "HWMAR"
    };

    /**
     * Counts consecutive scans that finished without finding a device. It is reset to zero on a
     * successful scan, in onCreate, in disconnectDevice and in closeConnection.
     */
    private int failedScansBeforeFound = 0;

    /**
     * These three flags are static, so they outlive one activity instance and are read through the
     * static getters below. onCreate resets them. isUpdateRequired is set only by
     * checkFirmwareStatus, and isDeviceInBootMode only by the "/sbbs/fw/opmode" broadcast.
     */
    private static boolean isDeviceInBootMode = false;
    private static boolean isUpdateRequired = false;
    private static boolean isUpdateAllowed = false;
    private String url;

    /**
     * Static accessors let other classes query the flags without holding a reference to this
     * activity. The values describe the most recently created instance.
     */
    public static boolean isDeviceInBoot() {
        return isDeviceInBootMode;
    }

    public static boolean isFWUpdateRequired() {
        return isUpdateRequired;
    }

    public static boolean isFWUpdateAllowed() {
        return isUpdateAllowed;
    }

    private String getDeviceName() {
        return getString(R.string.device_name_volcano);
    }

    //globale variablen
    private static boolean isActivityInBackground;
    /**
     * The connector is a process-wide singleton from getInstance and is assigned only when
     * ENABLE_BLE is true. On an emulator it stays null, which is why most helpers check it before
     * use.
     */
    private static BLEConnectorVolcano connector;
    /**
     * Evaluated once when the class loads. When it is false, BLE setup, the connector and the
     * serial-number connect path are all skipped.
     */
    private static final boolean ENABLE_BLE = !DeviceUtility.isEmulator();

    /**
     * vibrate() starts one 250 ms pulse at once and a second 250 ms pulse 300 ms later, which
     * leaves a 50 ms pause between them.
     */
    private static final int VIBRATION_DURATION = 250;
    private static final int TIME_BETWEEN_VIBRATION = 300;
    /**
     * Maps each wear message path to the last string value stored for the watch. It is static and
     * concurrent, so sendWearInitData can iterate it while broadcast handlers update entries. The
     * initial capacity is 13.
     */
    private static final ConcurrentMap<String, String> WEAR_VALUES = new ConcurrentHashMap<>(13);
    /**
     * A Handler created without a Looper argument binds to the looper of the thread that first
     * loads this class. It runs the second vibration pulse, the double-back reset and the delayed
     * tap on the serial field.
     */
    private static Handler delayer = new Handler();

    private BottomNavigationViewEx mainVolcNav;
    private TextView titleTextView;
    private Button logoButton;
    private Button homeButton;
    private ImageView navButtonImage, navEditImage;
    private TextToSpeech tts;
    private NotificationChannel notifChannel;
    private MessageReceiver messageReceiver;

    /**
     * The four tab fragments are created with the activity and added once in onCreate with tags
     * "1" to "4". Afterwards they are only hidden or shown, so each keeps its own state across tab
     * switches.
     */
    private final TemperaturePlaceholderFragment tempFrag = new TemperaturePlaceholderFragment();
    private final DeviceTabFragment deviceFrag = new DeviceTabFragment();
    private final SettingsPlaceholderFragment settingFrag = new SettingsPlaceholderFragment();
    private final VInformationPlaceholderFragment infoFrag = new VInformationPlaceholderFragment();

    /**
     * Initialised while the activity is being constructed, so every transaction in this class goes
     * through this one support FragmentManager.
     */
    private final FragmentManager fm = getSupportFragmentManager();
    private final static int REQUEST_CODE_SPEECH_REC = 1001;

    /**
     * Each alert is built lazily on first use and then reused. showNoConnectionAlert and the
     * Bluetooth-enable dialog are the exceptions: they rebuild alertNoConnection every time they
     * show it.
     */
    private AlertDialog alertNoVaporizer = null;
    private AlertDialog alertNoConnection = null;
    private AlertDialog alertConnectionTimeout = null;
    private AlertDialog alertUpdateAvailable = null;
    private static GoogleApiClient googleApiClient;
    private static MediaPlayer mPlayer = null;

    /**
     * Used as both the channel id and the user-visible channel name, and passed to
     * MVapUtility.showNotification so notifications land in this channel.
     */
    private static final String NOTIF_CHANNEL_ID = "S&B App";
    /**
     * Tag placed on a known-device button while the connector reports that serial as seen. Clicks
     * connect only when the tag equals this value, and long-press deletion is offered only when
     * the tag is null.
     */
    private static final String TAG_AVAILABLE = "device.available";
    /**
     * The red/black flash toggles every 500 ms for 6 steps. Counter values 0, 2 and 4 are red and
     * 1, 3 and 5 are black, and at 6 the text is set black and the counter resets. That makes
     * three red flashes over about three seconds.
     */
    private static final long FALSE_SERIAL_NUMBER_ANIMATION_FREQUENCY = 500;
    private static final int FALSE_SERIAL_NUMBER_ANIMATION_ITERATIONS = 6;
    /**
     * Volatile because it is read and incremented from runnables posted to
     * falseSerialNumberAnimationHandler as well as from the caller that starts the animation.
     */
    private volatile int mFalseSerialNumberAnimationCounter;

    //globale objekte
    private Handler falseSerialNumberAnimationHandler = new Handler();
    /**
     * The set of UNLOCK_PATHS still awaited before the loading screen may close. It is refilled on
     * each connection attempt and drained by checkResultsStatus, and the copy-on-write set keeps
     * removals from receivers safe during iteration.
     */
    private CopyOnWriteArraySet<String> leftResultsForUnlockingUI = new CopyOnWriteArraySet<String>();
    /**
     * Starts as tempFrag because onCreate adds that fragment visible and the others hidden.
     * switchFragment keeps this field in step with what is shown.
     */
    private Fragment active = tempFrag;
    private Dialog popupConnect;
    /**
     * In-memory union of serials read from the "knownVolcanos" preference. doRemoveKnownDevice
     * writes this set back, so removals persist while additions come from connect().
     */
    private Set<String> knownSerialNumbers = new HashSet<String>();
    /**
     * True for 300 ms after a back press. A second press inside that window closes the connection
     * and finishes the activity.
     */
    private boolean isDoubleClick = false;
    /**
     * Ensures checkFirmwareStatus evaluates the version only once per activity instance, even when
     * several firmware broadcasts arrive.
     */
    private boolean updateCheckCompleted = false;
    private boolean lockLoadingScreenVisible = false;
    private boolean isEnableBLEDialogShowing;
    private Dialog lockLoadingDialog = null;
    /**
     * Runs noConnectionRunnable 90 seconds after the loading screen appears. stopLockLoadingScreen
     * removes the pending callback.
     */
    private Handler noConnection = new Handler();

    /**
     * Five state paths that must each be reported after a connection before the UI unlocks.
     * MessageReceiver also uses membership in this list to route a broadcast to
     * checkResultsStatus.
     */
    private static List<String> UNLOCK_PATHS = new ArrayList<>(6);
    static {
        UNLOCK_PATHS.add("/sub-vap/temperature/current");
        UNLOCK_PATHS.add("/sub-vap/temperature/target");
        UNLOCK_PATHS.add("/sub-vap/heat");
        UNLOCK_PATHS.add("/sub-vap/air");
        UNLOCK_PATHS.add("/sub-vap/t/unit-c");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate wires everything in order: the content view must exist before any findViewById,
        // the fragments must be added before the connect popup appears, and the receiver and
        // connector service are started last, after the views they touch exist.
        super.onCreate(savedInstanceState);
        // Bildschirm eingeschaltet halten
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        main = this;
        // The static flags survive activity recreation inside the same process, so they are reset
        // here. Otherwise a new instance would inherit the boot-mode or update state of an old
        // one.
        isDeviceInBootMode = false;
        isUpdateRequired = false;
        // Computed once per creation from the phone's codename. jumpToFWUpdate,
        // checkFirmwareStatus and the "/sbbs/firmware" handler all read this value.
        isUpdateAllowed = checkDeviceUpdateAllowed();

        //Daten an Tracker übertragen
        AnalyticsTracker.init(this);
        url = getResources().getString(R.string.belmelio_url);
        // requestWindowFeature has to be called before setContentView, because Android rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mvap_main_volcano);

        // Setup BottomNavigationView
        mainVolcNav = (BottomNavigationViewEx) findViewById(R.id.main_nav_volc);

        // Workflow Reloaded laden
        WFUtilities.loadAll(getApplicationContext(), getResources());

        // es darf nur ein Objekt von BLEConnectorVolcano da sein
        if (ENABLE_BLE) {
            // getInstance returns the shared connector. The wear map is then seeded with its
            // defaults so the first sendWearInitData has values to send.
            connector = BLEConnectorVolcano.getInstance(getApplicationContext());
            resetWearValues();
        }
        failedScansBeforeFound = 0;

        trackScreen(R.string.analyticsTrackerScreenNameTemperature);
        setupTitleText();

        // Setup navigation widgets
        mainVolcNav.enableAnimation(false);
        // labels always visible
        mainVolcNav.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

        // Any existing arguments bundle on infoFrag is reused and extended. The fragment has not
        // been added yet, so setArguments is still allowed at this point.
        Bundle iArgs = infoFrag.getArguments();
        if (iArgs == null)
            iArgs = new Bundle(4);
        iArgs.putInt("DeviceType", Konstanten.TYPE_VOLCANO_HY);
        iArgs.putString("DeviceName", getDeviceName());
        iArgs.putString("QuickStartFilename", "quickStartManualVolcano.pdf");
        iArgs.putString("InstructionsFilename", getResources().getString(R.string.manual_volcano));
        infoFrag.setArguments(iArgs);

        //Tabs hinzufügen temp tab ist active und steht damit als default tab ganz links
        fm.beginTransaction().add(R.id.main_container, tempFrag, "1").commit();
        // The other three tabs are added hidden in separate transactions. Switching tabs then only
        // toggles visibility and never recreates a fragment.
        fm.beginTransaction().add(R.id.main_container, settingFrag, "2").hide(settingFrag).commit();
        fm.beginTransaction().add(R.id.main_container, deviceFrag, "3").hide(deviceFrag).commit();
        fm.beginTransaction().add(R.id.main_container, infoFrag, "4").hide(infoFrag).commit();

        // Verbindungsfenster
        showConnectPopup(this);

        logoButton = (Button) findViewById(R.id.headerLogo);
        // Opens the configured URL through a chooser. Any exception, such as no app being able to
        // handle the intent, is swallowed, so the tap simply does nothing.
        logoButton.setOnClickListener((v) -> {
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(Intent.createChooser(launchBrowser, null));
            } catch (Exception e) {
            }// no browser installed on the phone
        });

        setupButtons();

        // The client is static, so MessageReceiver and the wear helpers can pass it to
        // SendMessageThread. It is connected in onStart and disconnected in onDestroy, and the
        // connection callbacks below are empty.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // The receiver is registered before the connector service starts, so scan and connection
        // broadcasts from the service are not missed. The navigation listener is installed last.
        createNotificationChannel();
        registerMessageReceiver();
        startService();
        setNavigationEnabled(true);
    }

    /**
     * Linear scan over the restricted codenames. It returns false on the first exact match and
     * true otherwise.
     */
    private boolean checkDeviceUpdateAllowed() {
        DeviceName.DeviceInfo info = DeviceName.getDeviceInfo(this);
        for (int i = 0; i < UpdateRestrictedDeviceCodenames.length; i++) {
            if (info.codename.equals(UpdateRestrictedDeviceCodenames[i]))
                return false;
        }
        return true;
    }

    /**
     * Every in-app message for this screen is an ACTION_SEND local broadcast carrying a "path"
     * extra. The receiver is kept in a field so onDestroy can unregister it.
     */
    private void registerMessageReceiver() {
        // Register to receive messages
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageFilter);
    }

    private void createNotificationChannel() {
        // Create channel to show notifications.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26. Creating a channel with an id that
            // already exists does not duplicate it, so running this on every onCreate is harmless.
            notifChannel = new NotificationChannel(NOTIF_CHANNEL_ID, NOTIF_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            notifChannel.setDescription("Channel Description");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // create android channel
            notificationManager.createNotificationChannel(notifChannel);
        }
    }

    private void setupButtons() {
        //Buttons
            navButtonImage = (ImageView) findViewById(R.id.btnBackImage);
            navEditImage = (ImageView) findViewById(R.id.editTitleIcon);
            homeButton = (Button) findViewById(R.id.btnBackV);

            navEditImage.setOnClickListener((v) -> handleEditHeaderTitle(titleTextView));
            homeButton.setOnClickListener((v) -> handleHeaderBackButton());
    }


    private void setupTitleText() {
        // Load title text
        Typeface boldFace = MVapUtility.boldFace(this);

        // setTitleTextTemperature posts through setTitleText, which dereferences titleTextView, so
        // the view must be found before that call.
        titleTextView = ((TextView) findViewById(R.id.titleTextView));

        MVapUtility.setTypeface(titleTextView, boldFace);
        setTitleTextTemperature();
    }

    private void handleEditHeaderTitle(TextView title) {
        // Builds a bottom-anchored rename dialog prefilled with the current title. Confirming a
        // non-empty name updates the header and broadcasts "/subs/flow/rename" with source
        // PROGRAM.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View editName = getLayoutInflater().inflate(R.layout.popup_flow_rename, null);
        dialog.setContentView(editName);

        editName.findViewById(R.id.popupFlowNameCancel).setOnClickListener((v) -> dialog.dismiss());

        String currentTitle = title.getText().toString();
        EditText newNameEditText = (EditText) editName.findViewById(R.id.popupFlowNameInput);
        // append() rather than setText() leaves the cursor after the existing title, ready for
        // editing at the end.
        newNameEditText.append(currentTitle);

        editName.findViewById(R.id.popupFlowNameConfirm).setOnClickListener((v) -> {
            Editable newNameEditable = newNameEditText.getText();
            String newName = newNameEditable.toString();
            // An empty name is ignored and the dialog stays open, so the title can never be set to
            // an empty string this way.
            if (!newName.isEmpty()) {
                title.setText(newName);
                MVapUtility.broadcast(this, "/subs/flow/rename", newName, Konstanten.Source.PROGRAM);
                dialog.dismiss();
                AnalyticsTracker.getInstance().trackTouch(getResources().getString(R.string.analyticsTrackerUiElementRenameProgram), Konstanten.TYPE_VOLCANO_HY);
            }
        });

        // The dialog's own attributes are copied and then widened to full width, pinned to the
        // bottom, with the keyboard forced visible. They are applied after show() so they override
        // what show() sets up.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow()
                .getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        layoutParams.gravity = Gravity.BOTTOM;

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
        dialog.findViewById(R.id.popupFlowNameInput).requestFocus();
    }

    private void handleHeaderBackButton() {
        // A tab on its root page, or any fragment that is not an ITabFragment, makes the back
        // button leave to StartActivity. Otherwise the tab handles the back step itself.
        if (this.active instanceof ITabFragment) {
            ITabFragment curFrag = (ITabFragment) this.active;
            if (curFrag != null && curFrag.isOnRootFragment()) {
                finish(null, true);
            } else
                curFrag.onBackPressed();
        } else
            finish(null, true);
    }

    private void terminateActiveWorkflow() {
        // Stops ProgramExecService only while a program is active, on the "/subs/flow/complete"
        // broadcast.
        if (ProgramExecService.getActiveProgram() != null) {
            Context ctx = getApplicationContext();
            ctx.stopService(new Intent(ctx, ProgramExecService.class));
        }
    }

    @Override
    protected void onDestroy() {
        // The connection is closed and workflow data cleared before the receiver is unregistered.
        // main is nulled last, just before super.onDestroy.
        closeConnection();
        WFUtilities.clearAllData();
        if (messageReceiver != null) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
            mgr.unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

        // Only the reference is dropped; the dialog object itself is not dismissed here.
        if (popupConnect != null)
            popupConnect = null;

        main = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects the wear client each time the activity becomes visible, unless it is already
        // connected.
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void switchFragment(Fragment target) {
        // A null target is ignored. The old tab gets onLostFocus before it is hidden, and the home
        // icon then reflects whether the new tab sits on its root page.
        if (target != null) {
            if (this.active instanceof ITabFragment) {
                ((ITabFragment) this.active).onLostFocus();
            }
            fm.beginTransaction()
                    .hide(active)
                    .show(target)
                    .commit();
            // active is updated right after commit() even though the transaction runs later. Code
            // reading active sees the target at once.
            this.active = target;
            if (this.active instanceof ITabFragment) {
                setNavHomeIconVisible(((ITabFragment) this.active).isOnRootFragment());
            }
        }

    }

    private Intent createSpeechRecognizerIntent() {
        // Builds a free-form recognition intent fixed to US English. It carries a spoken-command
        // prompt and, on API 23 and later, a preference for offline recognition.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

        String prompt = "accepts 'heat on/off', 'air on/off', 'set temperature' + e.g. 'one seven zero' " +
                "for setting target temperature and 'set boost' + e.g. 'ten' for setting booster temperature, " +
                "'vibration on/off' ";
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        return i;
    }

    /**
     * mode 2 launches the system recognizer and waits for onActivityResult. mode 1 speaks a
     * greeting first and then calls mode 2 when speech ends. Any other value runs an in-app
     * SpeechRecognizer. Nothing happens without a connected device.
     */
    final void promptSpeechInput(int mode) {
        if (!isConnectedWithDeviceElseToast()) {
            return;
        }
        Intent speechRecoIntent =
                createSpeechRecognizerIntent();
        try {
            if (mode == 2) {
                startActivityForResult(speechRecoIntent, REQUEST_CODE_SPEECH_REC);
            } else if (mode == 1) {
                // A new TextToSpeech engine replaces the field on each call. The engine is shut
                // down only in onDone after the greeting.
                tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            tts.setLanguage(Locale.US);
                            // Below API 21 the deprecated speak() has no utterance id, so no
                            // progress callbacks fire and the recognizer is not started
                            // afterwards.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                // noinspection deprecation
                                tts.speak("some text", TextToSpeech.QUEUE_FLUSH, null);
                            } else {
                                tts.setPitch(1.0f);
                                tts.setSpeechRate(1.0f);
                                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                    @Override
                                    public void onStart(String s) {

                                    }

                                    @Override
                                    public void onDone(String s) {
                                        tts.stop();
                                        tts.shutdown();
                                        // It may toast, so it runs on the main thread.
                                        runOnUiThread(() -> promptSpeechInput(2));
                                    }

                                    @Override
                                    public void onError(String s) {
                                        // Progress is reported on a background thread, and a toast
                                        // needs the main thread.
                                        runOnUiThread(() -> toastError("Sorry, some error occured in speech synthesizer."));
                                    }
                                });
                                // The utterance id "sub.1" is what makes the
                                // UtteranceProgressListener receive onDone and onError for this
                                // phrase.
                                int speaked = tts.speak("what can I do for you?", TextToSpeech.QUEUE_FLUSH, null, "sub.1");
                                if (speaked == TextToSpeech.ERROR) {
                                    toastError("Sorry, could not put text to speech queue.");
                                }
                            }

                        } else {
                            toastError("Sorry, could not initialize text to speech.");
                        }

                    }
                });
            } else {
                // A fresh recognizer is created on every call. Only onResults acts, and the other
                // callbacks just log.
                SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(this);
                recognizer.setRecognitionListener(new RecognitionListener() {
                    @Override
                    public void onReadyForSpeech(Bundle params) {
                        Log.e("!!!", "onReadyForSpeech");
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                        Log.e("!!!", "onBeginningOfSpeech");
                    }

                    @Override
                    public void onRmsChanged(float rmsdB) {

                    }

                    @Override
                    public void onBufferReceived(byte[] buffer) {

                    }

                    @Override
                    public void onEndOfSpeech() {
                        Log.e("!!!", "onEndOfSpeech");
                    }

                    @Override
                    public void onError(int error) {
                        Log.e("!!!", "onError " + error);
                    }

                    @Override
                    public void onResults(Bundle results) {
                        // Only the first candidate of the recognition list is used, shown in a
                        // toast and then interpreted.
                        ArrayList<String> recognized = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (recognized != null && recognized.size() > 0) {
                            Toast.makeText(getApplicationContext(), "Recognized: " + recognized.get(0), Toast.LENGTH_SHORT).show();
                            interpretSpeechCommand(recognized.get(0));
                        } else {
                            toastError("Sorry, got no valid result by speech recognition.");
                        }
                    }

                    @Override
                    public void onPartialResults(Bundle partialResults) {
                        Log.e("!!!", "onPartialResults");
                    }

                    @Override
                    public void onEvent(int eventType, Bundle params) {
                        Log.e("!!!", "onEvent " + eventType);
                    }
                });
                recognizer.startListening(speechRecoIntent);
                return;
            }
        } catch (Exception e) {
            //if action is not supported
            toastError("Sorry, speech recognition is not supported by this phone system.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled recognition is silent. Any other non-OK result, or an OK result with no
        // candidates, shows an error toast.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SPEECH_REC: {
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> recognized = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (recognized != null && recognized.size() > 0) {
                        Toast.makeText(getApplicationContext(), "Recognized: " + recognized.get(0), Toast.LENGTH_SHORT).show();
                        interpretSpeechCommand(recognized.get(0));
                    } else {
                        toastError("Sorry, got no valid result by speech recognition.");
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    toastError("Sorry, got no result by speech recognition.");
                }
                break;
            }
        }
    }

    /**
     * Matches whole phrases exactly, including the misheard forms "of" and "hair", and turns each
     * into a local broadcast with source HANDHELD_SPEECH. MessageReceiver then performs the
     * matching device write.
     */
    private void interpretSpeechCommand(String cmd) {
        if (!isConnectedWithDeviceElseToast()) {
            return;
        }
        if (cmd == null || cmd.isEmpty()) {
            return;
        }
        if ("heat on".equals(cmd)) {
            MVapUtility.broadcastValue(this, "/sbbs/heat/w", true, Konstanten.Source.HANDHELD_SPEECH);
        } else if ("heat off".equals(cmd) || "heat of".equals(cmd)) {
            MVapUtility.broadcastValue(this, "/sbbs/heat/w", false, Konstanten.Source.HANDHELD_SPEECH);
        } else if (cmd.startsWith("set temperature") || cmd.startsWith("set target temperature")) {
            // "set temperature 185" parses the last token to 185. "set temperature one seven zero"
            // fails parseInt on "zero", so interpretInteger reads the last three words; if they
            // give 1, 7 and 0, the value is 1*100 + 7*10 + 0 = 170. -1 means nothing was
            // recognised.
            int newTVal = -1;
            try {
                String[] splitted = cmd.split(" ");
                newTVal = Integer.parseInt(splitted[splitted.length - 1]);
            } catch (Exception e) {
                try {
                    // parse temperature value if there are single number words e.g. one seven zero
                    newTVal = interpretInteger(cmd, 3);
                } catch (Exception e2) {
                }
            }
            if (newTVal >= 0) {
                // The value is sent as a float because the "/sbbs/t/target/w" handler reads it
                // with getFloatExtra. Any other extra type would be read as the -1 default.
                MVapUtility.broadcastValue(this, "/sbbs/t/target/w", (float)newTVal, Konstanten.Source.HANDHELD_SPEECH);
            } else {
                toastError("Sorry, could not recognize temperature value!");
            }
        } else if (cmd.startsWith("set booster temperature") || cmd.startsWith("set boost") || cmd.startsWith("booster temperature")) {
            // First tries the last token as a number, then two spoken digits, then one. "set boost
            // one five" yields 1*10 + 5 = 15. Here only NumberFormatException is caught for the
            // fallbacks.
            int newTVal = -1;
            try {
                String[] splitted = cmd.split(" ");
                newTVal = Integer.parseInt(splitted[splitted.length - 1]);
            } catch (Exception e) {
                try {
                    newTVal = interpretInteger(cmd, 2);
                } catch (NumberFormatException e1) {
                    try {
                        newTVal = interpretInteger(cmd, 1);
                    } catch (NumberFormatException e2) {
                    }
                }
            }
            if (newTVal >= 0) {
                // Sent as a short to match getShortExtra in the "/sbbs/t/boost/w" handler.
                MVapUtility.broadcastValue(this, "/sbbs/t/boost/w", (short) newTVal, Konstanten.Source.HANDHELD_SPEECH);
            } else {
                toastError("Sorry, could not recognize booster temperature value!");
            }
        } else if ("air on".equals(cmd) || "hair on".equals(cmd)) {
            MVapUtility.broadcastValue(this, "/sub-vap/air", true, Konstanten.Source.HANDHELD_SPEECH);
        } else if ("air off".equals(cmd) || "air of".equals(cmd) || "hair off".equals(cmd) || "hair of".equals(cmd)) {
            MVapUtility.broadcastValue(this, "/sub-vap/air", false, Konstanten.Source.HANDHELD_SPEECH);
        } else if ("vibration on".equals(cmd)) {
            MVapUtility.broadcastValue(this, "/sub-vap/setting/vibration/w", true, Konstanten.Source.HANDHELD_SPEECH);
        } else if ("vibration off".equals(cmd) || "vibration of".equals(cmd)) {
            MVapUtility.broadcastValue(this, "/sub-vap/setting/vibration/w", false, Konstanten.Source.HANDHELD_SPEECH);
        } else {
            toastError("Sorry, can not interpret '" + cmd + "'");
        }
    }

    /**
     * Builds a number from the last `digits` words, with the final word as the ones place. For
     * words giving 4, 2 it returns 4*10 + 2 = 42. It throws when there are fewer words than
     * digits, and any exception from the helper propagates.
     */
    private int interpretInteger(String input, int digits) throws NumberFormatException {
        String[] words = input.split(" ");
        if (words.length < digits) throw new NumberFormatException("to little words");
        int result = 0;
        for (int i = 0; i < digits; i++) {
            int digit = SpeechRecognitionHelper.interpreteSingleInteger(words[words.length - 1 - i]);
            int placeValue = (int) Math.pow(10, i);
            result += digit * placeValue;
        }
        return result;
    }

    //####### BLE #################
    private void startService() {
        // Does nothing without a connector, as on an emulator. The name string passed in is the
        // device name the connector service works with.
        if (connector == null) return;
        connector.startService("S&B VOLCANO H");

    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is static and read by toast(), alarm() and resetDelayedDisconnectIfBackground
        // to change behaviour while the screen is hidden.
        isActivityInBackground = true;
        if (ENABLE_BLE) {
            // When ENABLE_BLE is true, onCreate has already assigned the connector, so no null
            // check is made here.
            connector.disconnectFromBLEDeviceAndService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the service restart, so alarms and toasts behave as foreground again from
        // this point.
        isActivityInBackground = false;
        // Resuming cancels the connector's delayed disconnect and requests fresh data for the
        // temperature view.
        if (ENABLE_BLE && connector != null) {
            startService();
            connector.requestDataForTemperatureView();
        }
    }

    // ########### Seitenfenster setTitle ##############
    private void setTitleTextTemperature() {
        setTitleText(getResources().getString(R.string.title_temperature));
    }

    /**
     * Setzt den übergebenen Bezeichnung als Header Titel
     *
     * @param title
     */
    public void setTitleText(String title) {
        // Every title change hides the edit icon, so callers that want it visible must call
        // setNavEditIconVisible afterwards. Null or empty titles are ignored, and the text is
        // upper-cased on the UI thread.
        setNavEditIconVisible(false);
        if (title != null && !title.equals("")) {
            runOnUiThread(() -> {
                titleTextView.setText(title.toUpperCase());
            });
        }
    }

    // #############Verbindungs Popup ###################
    public void lookForVolcanoResult(boolean found) {
        // Handles the end of a scan. When a device was found and a serial is stored, it connects
        // if the connector has seen that serial. When no serial is stored (the not_available
        // sentinel), it reopens the connect popup. A scan with no result counts toward the
        // no-vaporizer alert.
        if (found) {
            failedScansBeforeFound = 0;
            SharedPreferences preferences = MVapUtility.getPrefs(this);
            String lastKnownVol = preferences.getString("volcano.serialNumber", getResources().getString(R.string.not_available));

                // The not_available string doubles as the "no stored serial" sentinel, both as the
                // preference default and as the value written by handleDisconnectIntent.
                if (lastKnownVol.equals(getResources().getString(R.string.not_available))) {
                    runOnUiThread(() -> {
                        dismiss(alertNoVaporizer);
                        showConnectPopup(this);
                    });
                } else {
                    setBLEDeviceBySerialNumber(lastKnownVol);
                    if (connector.doesDevicesContainSerialNumber(lastKnownVol)) {
                        runOnUiThread(() -> dismiss(alertNoVaporizer));

                        //seriennummern prüfung
                        dismiss(popupConnect);

                        // Pending unlock paths are loaded only when the connect attempt starts.
                        // Scanning is stopped before the loading screen is shown.
                        if (connector.connectToGattAndGetData()) {
                            //zu checkende ergebnisse hizufügen
                            leftResultsForUnlockingUI.clear();
                            leftResultsForUnlockingUI.addAll(UNLOCK_PATHS);

                            stopConnectorScan();
                            //laden anzeige
                            showLockLoadingScreen();
                        }
                    }
                }

        } else {
            // The first failed scan only increments the count to 1. The second makes it 2, which
            // is greater than 1, so the alert appears and any loading screen is closed.
            failedScansBeforeFound++;
            if (failedScansBeforeFound > 1) {
                showNoVaporizerAlert();
                stopLockLoadingScreen(true);
            }
        }
    }

    /**
     * Skips null dialogs and finishing or destroyed activities, so nothing is dismissed against a
     * dead window, and calls dismiss() only when the dialog is showing.
     */
    private void dismiss(Dialog alert) {
        if (alert != null && !this.isFinishing() && !this.isDestroyed())
            if (alert.isShowing()) {
                alert.dismiss();
            }
    }

    @Override
    public void startScan(boolean shouldShowPopup) {
        if (shouldShowPopup) {
            showConnectPopup(this);
        }
        startConnectorScan();
    }

    public void startConnectorScan() {
        if (connector == null) {
            return;
        }
        connector.startScanForBLEDevices("S&B VOLCANO H");
    }

    private void stopConnectorScan() {
        if (connector == null) {
            return;
        }
        connector.stopScanForBLEDevices();
    }

    public void setBLEDeviceBySerialNumber(String serialNumber) {
        if (connector == null) {
            return;
        }
        connector.setBluetoothDevice(serialNumber);
    }

    public void disconnectDevice() {
        // Resets the scan count and the wear mirror, pushes the placeholder "no device" values to
        // the watch, then disconnects. The info dialog leaves to StartActivity when OK is pressed.
        failedScansBeforeFound = 0;
        resetWearValues();
        sendWearNoDeviceData();
        connector.disconnectBLE(false);
        showInfoDialog(this, getString(R.string.setting_disconnect_succesfully, getString(R.string.device_name_volcano)), true);
    }

    public static boolean resetWorkSettings() {
        // Returns false when there is no connector. Otherwise the connector's own result is
        // returned.
        if (connector == null) return false;
        else return connector.resetWorkSettings();
    }

    private void closeConnection() {
        // Stops the connector service with false. It is called from onDestroy, from both finish
        // paths and from the "/sbbs/conclose" and "/sbbs/connectlost" broadcasts.
        failedScansBeforeFound = 0;
        if (connector != null) {
            connector.stopService(false);
        }
    }

    /**
     * Static, so MessageReceiver and other classes can check the link without an instance. A
     * missing connector counts as not connected.
     */
    public static boolean isConnectedWithDevice() {
        if (connector == null) {
            Log.d(TAG, "BLE Connector is null");
            return false;
        }
        return connector.isConnected();
    }

    /**
     * Used as the first operand of every && before a write, so a write is skipped and an error
     * toast shown whenever no device is connected.
     */
    public boolean isConnectedWithDeviceElseToast() {
        if (!isConnectedWithDevice()) {
            toastError("No vaporizer connected");
            return false;
        }
        return true;
    }

    // verbinden
    private void connect(String serial) {
        // Selects the device, closes the popup and starts GATT. Only when that start succeeds does
        // it arm the unlock checklist, show the loading screen and store the serial as both
        // last-used and known.
        Log.d(TAG, "Connect to -> " + serial);
        //search for GATT Service etc.
        setBLEDeviceBySerialNumber(serial);
        if (popupConnect != null && popupConnect.isShowing()) {
            popupConnect.dismiss();
        }
        if (connector.connectToGattAndGetData()) {

            //zu checkende ergebnisse hizufügen
            leftResultsForUnlockingUI.clear();
            leftResultsForUnlockingUI.addAll(UNLOCK_PATHS);

            showLockLoadingScreen();

            //last known volcano number
            SharedPreferences preferences = MVapUtility.getPrefs(this);
            if (preferences != null) {
                if (!serial.equals(getResources().getString(R.string.not_available)))
                {
                    // The sentinel string is never saved as a serial, so lookForVolcanoResult
                    // cannot mistake it for a real device.
                    preferences.edit().putString("volcano.serialNumber", serial).apply();

                    // Save known serials
                    Set<String> knownSerials = preferences.getStringSet("knownVolcanos", new HashSet<String>());
                    if (!knownSerials.contains(serial)) {
                        Set<String> newKnownSerials = new HashSet<String>();
                        newKnownSerials.addAll(knownSerials);
                        newKnownSerials.add(serial);
                        preferences.edit().putStringSet("knownVolcanos", newKnownSerials).apply();
                    }
                }
            }
        } else {
            // When the GATT connection cannot start, any loading screen still showing is closed.
            stopLockLoadingScreen(true);
        }
    }

    /**
     * Shows customDialogMessage when it is not null and otherwise the string resource dialogId.
     * Nothing is shown for a null, finishing or destroyed activity. OK optionally leaves to
     * StartActivity.
     */
    private void showInfoDialog(Activity dialogActivity, String customDialogMessage, int dialogId, boolean closesActivity) {
        if (null != dialogActivity && !dialogActivity.isFinishing() && !dialogActivity.isDestroyed()) {
            final Dialog dialog = new Dialog(dialogActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_mvap_dialog);

            TextView dialogText = (TextView) dialog.findViewById(R.id.popupDialogText);
            if (customDialogMessage != null) {
                dialogText.setText(customDialogMessage);
            } else {
                dialogText.setText(dialogId);
            }

            MVapUtility.setTypeface(dialogText, MVapUtility.createTypefaceDefault(dialogActivity));
            Button okButton = (Button) dialog.findViewById(R.id.popupDialogOkButton);
            okButton.setOnClickListener((v) -> {
                dialog.dismiss();
                if (closesActivity) {
                    finish(null, true);
                }
            });
            dialog.show();
        }
    }

    public void showInfoDialog(Activity dialogActivity, int dialogId, boolean closesActivity) {
        showInfoDialog(dialogActivity, null, dialogId, closesActivity);
    }

    public void showInfoDialog(Activity dialogActivity, String customDialogMessage, boolean closesActivity) {
        // A null message becomes "", so the string branch is taken and the placeholder id 0 is
        // never looked up as a resource.
        if (customDialogMessage == null) {
            customDialogMessage = "";
        }
        showInfoDialog(dialogActivity, customDialogMessage, 0, closesActivity);
    }

    /**
     * In the background with no running program it posts a notification. In the foreground it
     * plays the stored tone unless the tone is "None". The vibration runs in both cases, subject
     * to the vibration setting.
     */
    public void alarm(Activity activity) {
        SharedPreferences preferences = MVapUtility.getPrefs(activity);
        String choosenTone = preferences.getString("volcano.alarmTone", "None");

        if (isActivityInBackground) {
            if (ProgramExecService.getActiveProgram() == null) {
                MVapUtility.showNotification(activity, activity.getResources().getString(R.string.notification_message),
                        getResources().getString(R.string.device_name_volcano), NOTIF_CHANNEL_ID);
            }
        } else if (choosenTone != null && !choosenTone.equals("None")) {
            playAlert(activity);
        }

        vibrate(activity);
    }

    public static void vibrate(Context con) {
        // The user setting is checked first. When vibration is off, neither pulse is scheduled.
        if (!SettingsTabFragment.useVibration()) {
            return;
        }
        Vibrator v = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for given milliseconds
        v.vibrate(VIBRATION_DURATION);
        // The second pulse runs on the static delayer, 300 ms after the first started.
        delayer.postDelayed(() -> v.vibrate(VIBRATION_DURATION), TIME_BETWEEN_VIBRATION);
    }

    public static void playAlert(Activity activity) {
        SharedPreferences preferences = MVapUtility.getPrefs(activity);
        String choosenTone = preferences.getString("volcano.alarmTone", "None");
        // The static player is passed in and replaced by whatever MVapUtility.playAlert returns,
        // so the helper can reuse or release the previous player.
        mPlayer = MVapUtility.playAlert(activity, mPlayer, choosenTone);
    }

    private void trackScreen(@StringRes int screenNameResourceId) {
        AnalyticsTracker.getInstance().trackScreen(this, screenNameResourceId, Konstanten.TYPE_VOLCANO_HY);
    }

    /**
     * Asks for confirmation before deleting. Only the confirm button calls doRemoveKnownDevice
     * with the pressed serial button.
     */
    private void removeKnownDevice(Context con, View btnClicked) {
        // Creating valuesPopup
        final Dialog dialog = new Dialog(con);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //make a popup window
        dialog.setContentView(R.layout.confirm_dialog);

        final Button buttonConfirm = (Button) dialog.findViewById(R.id.popupDialogOkButton);

        TextView infoText = ((TextView) dialog.findViewById(R.id.popupDialogText));
        infoText.setText(con.getString(R.string.delete_confirm));
        MVapUtility.setTypeface(infoText, MVapUtility.createTypefaceDefault(con));

        buttonConfirm.setOnClickListener((v) -> {
            dialog.dismiss();
            doRemoveKnownDevice(con, btnClicked);

        });
        Button cancel = (Button) dialog.findViewById(R.id.popupDialogNoButton);
        cancel.setOnClickListener((vi) -> dialog.dismiss());
        dialog.show();
    }

    private void doRemoveKnownDevice(Context con, View btnClicked) {
        // The serial is the button's text, and the button's parent row is the view removed from
        // the known-devices list. The preference is rewritten from the in-memory set.
        ViewGroup toDelete = (ViewGroup) btnClicked.getParent();
        String sn = ((Button) btnClicked).getText().toString();

        knownSerialNumbers.remove(sn);
        MVapUtility.getPrefs(con).edit().putStringSet("knownVolcanos", knownSerialNumbers).apply();
        ViewGroup knownList = (ViewGroup) popupConnect.findViewById(R.id.popupKnownDevicesLayout);
        knownList.removeView(toDelete);
    }

    /**
     * Animates the serial number box to flash red if the user enters a non-existent serial number
     */
    private void playFalseSerialNumberAnimation(final Context context) {
        // Flashes the serial field with recursive delayed posts, one step every 500 ms. It returns
        // early without a context, popup or field. Calling it again while a run is in progress
        // adds a second chain of posts that shares the same counter.
        if (context == null || popupConnect == null)
            return;
        EditText snText = (EditText) popupConnect.findViewById(R.id.snEditText);
        if (snText == null)
            return;

        if (mFalseSerialNumberAnimationCounter >= FALSE_SERIAL_NUMBER_ANIMATION_ITERATIONS) {
            mFalseSerialNumberAnimationCounter = 0;
            snText.setTextColor(context.getResources().getColor(android.R.color.black));
        } else {
            if (mFalseSerialNumberAnimationCounter % 2 == 0) {
                snText.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            } else {
                snText.setTextColor(context.getResources().getColor(android.R.color.black));
            }

            falseSerialNumberAnimationHandler.postDelayed(() -> {
                mFalseSerialNumberAnimationCounter++;
                playFalseSerialNumberAnimation(context);
            }, FALSE_SERIAL_NUMBER_ANIMATION_FREQUENCY);
        }
    }

    private void toast(final String toast) {

        // Toasts are dropped while finishing, destroyed or in the background. Otherwise they are
        // posted to the UI thread.
        if (isFinishing() || isDestroyed() || isActivityInBackground) {
            return;
        }

        runOnUiThread(() -> {
            Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
        });
    }
    // connects directly to the last known device, otherwise refreshes the known devices list
    public void deviceFound(String serial) {
        // Reached through "/sbbs/devfound" for each discovered serial. Without preferences, or
        // when the serial is not the stored one, only the known-device colours are refreshed.
        SharedPreferences preferences = MVapUtility.getPrefs(this);
        if (preferences != null) {
            String lastKnownVol = preferences.getString("volcano.serialNumber", getResources().getString(R.string.not_available));

            if (lastKnownVol != null && lastKnownVol.equals(serial)) {
                connect(serial);
            } else {
                showKnownDevicesAvailability();
            }
        } else {
            showKnownDevicesAvailability();
        }
    }

    public void showKnownDevicesAvailability() {
        // Refreshes only when the popup is visible; otherwise the request is logged and dropped.
        if (popupConnect != null && popupConnect.isShowing()) {
            showKnownDevicesAvailability(this, popupConnect);
        } else {
            Log.d(TAG, "Connect Popup is null or showing, can't update known devices");
        }
    }

    /** Checks if each known device is still active and available (changes background + text color) */
    private void showKnownDevicesAvailability(final Activity context, final Dialog dialog) {
        // Walks every row of the known list on the UI thread and marks each serial reachable or
        // not using the connector's discovered set. Visibility is checked again inside the posted
        // runnable because the activity may finish in between.
        if (dialog == null || connector == null)
            return;
        if (context != null && !context.isFinishing() && !context.isDestroyed()) {
        context.runOnUiThread(() -> {
            if (context != null && !context.isFinishing() && !context.isDestroyed()) {
                LinearLayout knownList = (LinearLayout) dialog.findViewById(R.id.popupKnownDevicesLayout);
                int enabledColor = context.getResources().getColor(R.color.Orange);
                int disabledColor = context.getResources().getColor(R.color.OrangeTransparent);

                for (int i = 0; i < knownList.getChildCount(); i++) {
                    View child = knownList.getChildAt(i);
                    Button serialBtn = (Button) child.findViewById(R.id.popupConnectDevice);
                    if (connector.doesDevicesContainSerialNumber(serialBtn.getText().toString())) {
                        // A pressed button keeps its touch colour and is not redrawn. Its tag is
                        // still updated, so click and long-click follow the current availability.
                        if (!serialBtn.isPressed()) {
                            serialBtn.setBackground(context.getResources().getDrawable(R.drawable.button_background));
                            serialBtn.setTextColor(enabledColor);
                        }
                        serialBtn.setTag(TAG_AVAILABLE);
                    } else {
                        if (!serialBtn.isPressed()) {
                            serialBtn.setBackground(context.getResources().getDrawable(R.drawable.button_unreachable_background));
                            serialBtn.setTextColor(disabledColor);
                        }
                        serialBtn.setTag(null);
                    }
                }
            }

        });
    }
    }

    //updates
    private void jumpToFWUpdate() {
        // Does nothing when there is no active tab, when the information tab is already showing or
        // when updates are not allowed. Otherwise it selects tab index 3, shows infoFrag, retitles
        // the header and closes the update alert.
        if (this.active == null || this.active instanceof VInformationPlaceholderFragment) return;
        if (!isUpdateAllowed) {
            return;
        }
        mainVolcNav.setCurrentItem(3);
        switchFragment(infoFrag);
        setTitleText(getResources().getString(R.string.title_information));
        if (alertUpdateAvailable != null && alertUpdateAvailable.isShowing()) {
            alertUpdateAvailable.dismiss();
        }
        // After 100 ms on a Timer thread it asks the active tab to open its firmware-update page,
        // but only if the active tab is an InformationPlaceholderFragment.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (VolcanoMainActivity.this.active instanceof InformationPlaceholderFragment) {
                    ((InformationPlaceholderFragment) VolcanoMainActivity.this.active).showFWUpdateFragment();
                }
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        // The first press delegates to the active tab and opens a 300 ms window. A second press
        // inside that window closes the connection and finishes without opening StartActivity.
        ITabFragment curFrag = (ITabFragment) this.active;
        if (isDoubleClick) {
            isDoubleClick = false;
            closeConnection();
            finish();
        } else {
            if (curFrag != null)
                curFrag.onBackPressed();

            isDoubleClick = true;
            delayer.postDelayed(() -> isDoubleClick = false, 300);
        }
    }

    /**
     * Always closes the connection and finishes with a slide animation. With jumpToStartActivity
     * it also removes "autostart.type" and opens StartActivity with "startanim" set to false.
     */
    private void finish(DialogInterface alert, boolean jumpToStartActivity) {
        closeConnection();
        if (alert != null) {
            alert.dismiss();
        }
        finish();
        overridePendingTransition(R.anim.enter_in_left, R.anim.exit_out_right);
        if (jumpToStartActivity) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("autostart.type").apply();
            final Intent intent = new Intent(getApplicationContext(), StartActivity.class);
            intent.putExtra("startanim", false);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_in_left, R.anim.exit_out_right);
        }
    }

    /**
     * Same navigation as finish(null, true) but without closeConnection. It is used for the
     * "/sbbs/conn" false case.
     */
    private void returnToMain() {
        finish();
        overridePendingTransition(R.anim.enter_in_left, R.anim.exit_out_right);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("autostart.type").apply();
        final Intent intent = new Intent(getApplicationContext(), StartActivity.class);
        intent.putExtra("startanim", false);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_in_left, R.anim.exit_out_right);
    }

    //######## Loading Screen #####
    /**
     * Shows the custom popup screen that blocks the user from other interaction while the app is initializing and retrieving data
     */
    public void showLockLoadingScreen() {
        // The finishing check is repeated inside the runnable because the activity can finish
        // before the post runs. A new dialog and a new 90 s timeout are created only when no
        // loading dialog is showing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (lockLoadingDialog == null || !lockLoadingDialog.isShowing()) {
                lockLoadingDialog = new Dialog(this);
                lockLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                lockLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                lockLoadingDialog.setContentView(R.layout.popup_mvap_connecting);
                // Not cancelable, so the user cannot dismiss it. It closes through
                // stopLockLoadingScreen or noConnectionRunnable.
                lockLoadingDialog.setCancelable(false);
                lockLoadingDialog.show();
                lockLoadingScreenVisible = true;
                noConnection.postDelayed(noConnectionRunnable, 90000L);
            } else {
                lockLoadingDialog.setCancelable(false);
            }
        });
    }

    private void stopLockLoadingScreen(boolean showErrorMessage) {
        // Dismisses the dialog, clears the flag and cancels the pending 90 s timeout. The boolean
        // argument is not read.
        dismiss(lockLoadingDialog);
        lockLoadingScreenVisible = false;
        noConnection.removeCallbacks(noConnectionRunnable);
    }

    private void stopLockLoadingScreen() {
        stopLockLoadingScreen(false);
    }

    private void checkResultsStatus(String id) {
        // Each reported path is removed from the pending set, and the screen unlocks when the set
        // becomes empty. After a connection the set holds 5 paths, so the fifth distinct path
        // closes it. Repeated or unknown paths change nothing.
        leftResultsForUnlockingUI.remove(id);
        if(lockLoadingScreenVisible && leftResultsForUnlockingUI.isEmpty()) {
            stopLockLoadingScreen();
        }
    }

    /**
     * Scan or connect failures only close the loading screen. The message argument is not used.
     */
    public void bleConnectError(String action) {
        stopLockLoadingScreen();
    }

    /**
     * A critical alert cannot be cancelled and offers only the start button, which then disables
     * navigation but re-enables the home button. A non-critical alert also has a cancel button.
     * The alert is built once, so isCritical from the first build sticks.
     */
    private void buildUpdateAlert(Activity act, boolean isCritical) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(getResources().getString(isCritical ? R.string.fw_popup_critical_title : R.string.fw_popup_available_title));
        builder.setMessage(getResources().getString(R.string.fw_popup_info));
        builder.setCancelable(!isCritical);
        if (isCritical) {
            builder.setNeutralButton(getString(R.string.fw_popup_start), (dialog, which) -> {
                alertUpdateAvailable.dismiss();
                jumpToFWUpdate();
                setNavigationEnabled(false);
                setNavHomeIconVisible(true);
                if (homeButton != null) {
                    homeButton.setEnabled(true);
                }
            });
        } else {
            builder.setNeutralButton(getString(R.string.fw_popup_start), (dialog, which) -> {
                alertUpdateAvailable.dismiss();
                jumpToFWUpdate();
            });
            builder.setNegativeButton(getString(R.string.popup_button_cancel), (dialog, which) -> {
                alertUpdateAvailable.dismiss();
            });
        }

        alertUpdateAvailable = builder.create();
    }

    /**
     * Pressing OK leaves to StartActivity through finish(alertNoVaporizer, true), which also
     * dismisses this alert.
     */
    private void buildNoVaporizerAlert(Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(getResources().getString(R.string.alert_no_vap_title));
        builder.setMessage(getResources().getString(R.string.alert_no_vap_text))
                .setCancelable(false)
                .setNeutralButton("OK", (dialog, which) -> finish(alertNoVaporizer, true));
        alertNoVaporizer = builder.create();
    }

    private void buildConnectionTimeoutAlert(Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(act.getResources().getString(R.string.alert_connection_timeout_title));
        builder.setMessage(act.getResources().getString(R.string.alert_connection_timeout_text, act.getResources().getString(R.string.device_name_volcano)))
                .setCancelable(false)
                .setNeutralButton("OK", (dialog, which) -> {
                    alertConnectionTimeout.dismiss();
                });
        alertConnectionTimeout = builder.create();
    }

    private void buildNoConnectionAlert(Context con) {
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        builder.setTitle(con.getResources().getString(R.string.alert_no_bt_title));
        builder.setMessage(con.getResources().getString(R.string.alert_no_bt_text))
                .setCancelable(false)
                .setNeutralButton("OK", (dialog, which) -> {
                    alertNoConnection.dismiss();
                });
        alertNoConnection = builder.create();
    }


    /**
     * The alert is not shown while the connect popup is visible, and it is shown once at most
     * until dismissed.
     */
    private void showUpdateIsCritical(boolean isCritical) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (popupConnect == null || !popupConnect.isShowing()) {
                if (alertUpdateAvailable == null) {
                    buildUpdateAlert(this, isCritical);
                }
                if (!alertUpdateAvailable.isShowing()) {
                    alertUpdateAvailable.show();
                }
            }
        });
    }

    private void showNoVaporizerAlert() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // Skipped while the connect popup is open, because the popup already tells the user no
            // device is selected.
            if (popupConnect == null || !popupConnect.isShowing()) {
                if (alertNoVaporizer == null) {
                    buildNoVaporizerAlert(this);
                }
                if (!alertNoVaporizer.isShowing()) {
                    alertNoVaporizer.show();
                }
            }
        });
    }

    /**
     * With Bluetooth on, it closes the loading screen and shows a freshly built alert. With
     * Bluetooth off, it offers to enable it, and isEnableBLEDialogShowing keeps that offer from
     * stacking.
     */
    public void showNoConnectionAlert() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (connector == null) {
            toastError("connector not initialized");
            return;
        }

        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (alertNoConnection == null || !alertNoConnection.isShowing()) {
                if (MVapUtility.isBluetoothTurnedOn(this)) {
                    stopLockLoadingScreen();
                    buildNoConnectionAlert(this);
                    alertNoConnection.show();
                } else if (!isEnableBLEDialogShowing) {
                    isEnableBLEDialogShowing = true;
                    showEnableBluetoothConfirmDialog(this);
                }
            }
        });
    }

    /**
     * presents the dialgue window that offers activation of BLE, with YES/NO buttons
     */
    private void showEnableBluetoothConfirmDialog(final Context context) {

        // Creating warningPopup
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //make a popup window
        dialog.setContentView(R.layout.confirm_dialog);

        final Button yesBtn = (Button) dialog.findViewById(R.id.popupDialogOkButton);

        TextView infoText = ((TextView) dialog.findViewById(R.id.popupDialogText));
        infoText.setText(getString(R.string.dialog_bluetooth_deactivated));
        MVapUtility.setTypeface(infoText, MVapUtility.createTypefaceDefault(context));

        // Yes tries to switch the adapter on and shows the loading screen if enable() returns
        // true. Without an adapter it shows the no-connection alert. No leaves to StartActivity.
        // Both buttons clear the showing flag.
        yesBtn.setOnClickListener((v) -> {
            // Attempt to enable Bluetooth
            BluetoothAdapter myBluetoothAdapter = MVapUtility.getBluetoothAdapter(context);
            if (myBluetoothAdapter != null) {
                if (myBluetoothAdapter.enable()) {
                    //show loading layout if Bluetooth is turned on correctly
                    showLockLoadingScreen();
                }
            } else {
                buildNoConnectionAlert(context);
                alertNoConnection.show();
            }
            isEnableBLEDialogShowing = false;
            dialog.dismiss();
        });
        Button noBtn = (Button) dialog.findViewById(R.id.popupDialogNoButton);
        noBtn.setOnClickListener((vi) -> {
            isEnableBLEDialogShowing = false;
            finish(dialog, true);
        });
        dialog.show();
    }

    /**
     * Shown by noConnectionRunnable after 90 s. It is built once and reused.
     */
    private void showConnectingTimeoutAlert() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (alertConnectionTimeout == null) {
                buildConnectionTimeoutAlert(this);
            }
            if (!alertConnectionTimeout.isShowing()) {
                alertConnectionTimeout.show();
            }
        });
    }

    /** Checks if a popup reminder needs to be shown about cleaning the device */
    public void checkCleaning(int operatingHours) {
        // The reminder shows at every multiple of 10 hours from 10 up, once per serial, and not
        // while the loading screen is visible. At 30 hours the stored value (default -1) is below
        // 30, so it shows and stores 30; later 30-hour reports are silent until 40.
        if (!lockLoadingScreenVisible && operatingHours > 9 && (operatingHours % 10) == 0) {
            String hintHoursKey = BLEConnectorVolcano.getInstance(this).getSerialNumber() + "lastHintOpHours";
            if (MVapUtility.getPrefs(this).getInt(hintHoursKey, -1) < operatingHours && !isFinishing() && !isDestroyed()) {
                final Activity act = this;
                runOnUiThread(() -> {
                    CleaningReminderDialog.show(act, getString(R.string.device_name_volcano), 0);
                    MVapUtility.getPrefs(act).edit().putInt(hintHoursKey, operatingHours).apply();
                });
            }
        }
    }

    public void setMargins(View v, int l, int t, int r, int b) {
        // Changes margins only when the view's layout params support them, then requests a new
        // layout.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Scales each box width and the serial field width by the font scale. At a scale of 1.15, a 40
     * px box becomes 46 px and the 4 px margins become (int) 4.6 = 4 px. At a scale of 1.0 only
     * the 4 px margins are set.
     */
    public void serialBoxWidthChange(Activity act, View[] boxes) {
        float textScale = act.getResources().getConfiguration().fontScale;
        EditText snText = (EditText) popupConnect.findViewById(R.id.snEditText);

        float newSnTextWidth = snText.getLayoutParams().width * textScale;

        for (View v : boxes) {
            float newWidth = v.getLayoutParams().width * textScale;
            if (textScale != 1.0) {
                setMargins(v, (int) (4 * textScale), (int) (4 * textScale), (int) (4 * textScale), (int) (4 * textScale));
                v.getLayoutParams().width = (int) newWidth;
                snText.getLayoutParams().width = (int) newSnTextWidth;
            } else if (textScale == 1.0) {
                setMargins(v, 4, 4, 4, 4);
            }
        }
    }
    private void resetDelayedDisconnectIfBackground() {
        // A wear command received while the screen is hidden keeps the connector's delayed
        // background disconnect from firing.
        if (isActivityInBackground && connector != null) {
            connector.resetDelayedDisconnect();
        }
    }

    final void toastError(String message) {
        // Shows a short toast with the error background colour taken from the app resources.
        Toast t = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        t.getView().setBackgroundColor(getResources().getColor(R.color.ErrorBackground));
        t.show();
    }

    //für alle notifications wird diese klasse benutzt
    private class MessageReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the "path" extra. Wear requests are refused when disconnected, unlock
         * paths feed the loading checklist, and connection, scan and firmware events drive
         * navigation. "/w" paths write through the connector, and a failed write either toasts or
         * re-broadcasts the previous state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String curPath = intent.getStringExtra("path");

            // The source may be absent, in which case src is null and the request is not treated
            // as a wear request.
            Konstanten.Source src = (Konstanten.Source) intent.getSerializableExtra("sub.src");
            boolean isFromWear = (src == Konstanten.Source.WEARABLE);

            // A wear request without a device gets an error message sent back to the watch and
            // goes no further.
            if (isFromWear && !isConnectedWithDevice()) {
                new SendMessageThread("/sub-vap/error", getDeviceName() + " is not connected.", googleApiClient, null).start();
                return;
            } else if (isFromWear && isConnectedWithDevice()) {
                resetDelayedDisconnectIfBackground();
            }
            Log.w("VolcanoMainActivity", String.format("Received Message: %s", curPath));

            //sachen die unlocking screen changen
            if (UNLOCK_PATHS.contains(curPath)) {
                // Each of the five unlock paths is removed from the pending set. The last one
                // closes the loading screen.
                checkResultsStatus(curPath);
            } else if ("/subs/flow/complete".equals(curPath)) {
                terminateActiveWorkflow();
            } else if ("/sbbs/sdiscon".equals(curPath)) {
                finish(null, true);
            } else if ("/sbbs/conclose".equals(curPath)) {
                closeConnection();
            } else if ("/sbbs/btoff".equals(curPath)) {
                showNoConnectionAlert();
            } else if ("/sbbs/scanfin".equals(curPath)) {
                lookForVolcanoResult(intent.getBooleanExtra("sub.extra.bool", false));
            } else if ("/sbbs/scanfail".equals(curPath) || "/sbbs/confail".equals(curPath)) {
                bleConnectError(intent.getStringExtra("message"));
            } else if ("/sbbs/connectlost".equals(curPath)) {
                // While the connector targets boot mode, a lost link is reopened after 2 s instead
                // of leaving the screen.
                if (connector.getIsTargetingBootMode()) {
                    closeConnection();
                    delayedAutoConnect();
                } else {
                    finish(null, true);
                }
            } else if ("/sbbs/conn".equals(curPath)) {
                if (!intent.getBooleanExtra("value", false)) {
                    // Only a false value is acted on. In boot mode it reconnects after 2 s;
                    // otherwise it returns to the start screen, unless this screen is already
                    // leaving (finish(alert, true) has opened it).
                    if (connector.getIsTargetingBootMode()) {
                        delayedAutoConnect();
                    } else if (!isFinishing()) {
                        returnToMain();
                    }
                }
            } else if ("/sbbs/heat/op-h".equals(curPath)) {
                checkCleaning(intent.getIntExtra("value", 0));
            } else if ("/sbbs/devfound".equals(curPath)) {
                String serial = intent.getStringExtra("message");
                deviceFound(serial);
            } else if ("/sbbs/signal".equals(curPath)) {
                boolean valBool = intent.getBooleanExtra("value", false);
                if (valBool) {
                    alarm(VolcanoMainActivity.this);
                }
            } else if ("/sub-vap/temperature/target/plant".equals(curPath)) {
                // The plant path sends an int in "message", which is narrowed to short before the
                // write.
                int tempValue = intent.getIntExtra("message", -1);
                short value = (short) tempValue;
                boolean done = isConnectedWithDeviceElseToast() && connector.writeTargetT(value, src);
                if (!done) {
                    messageWriteFailure("target temperature", isFromWear);
                }
            } else if ("/sbbs/t/target/w".equals(curPath)) {
                // Read as a float with a -1 default, matching the float sent by the speech command
                // path. Only writes from HANDHELD_BUTTON are tracked for analytics.
                float value = intent.getFloatExtra("value", -1);

                boolean success = isConnectedWithDeviceElseToast() && connector.writeTargetT(value, src);
                if (success) {
                    if (src == Konstanten.Source.HANDHELD_BUTTON)
                        AnalyticsTracker.getInstance().trackUiValue(getString(R.string.analyticsTrackerUiElementLabelTargetTemperature), (int) value, Konstanten.TYPE_VOLCANO_HY);
                } else {
                    messageWriteFailure("target temperature", isFromWear);
                }
            } else if ("/sbbs/t/boost/w".equals(curPath)) {
                boolean isWrittingSuccess = false;
                short value = intent.getShortExtra("value", (short) -1);
                isWrittingSuccess = isConnectedWithDeviceElseToast() && connector.writeBoosterT(value, src);
                if (!isWrittingSuccess) {
                    messageWriteFailure(getString(R.string.booster_temperature), isFromWear);
                }
            } else if ("/sbbs/t/unit-c/w".equals(curPath)) {
                boolean done;
                boolean isCelcius = intent.getBooleanExtra("value", true);
                done = isConnectedWithDeviceElseToast() && connector.writeTemperatureUnit(isCelcius, src);
                if (!done) {
                    messageWriteFailure("temperature unit", isFromWear);
                }
            } else if ("/sbbs/heat/w".equals(curPath)) {
                boolean done;
                boolean newVal = intent.getBooleanExtra("value", false);
                done = isConnectedWithDeviceElseToast() && connector.writeHeaterStatus(newVal, src);
                if (!done) {
                    // On a failed heater write the opposite value is broadcast on "/sub-vap/heat",
                    // so a toggle that already changed in the UI flips back.
                    MVapUtility.broadcastValue(getApplicationContext(), "/sub-vap/heat", !newVal, src);
                }
            } else if ("/sbbs/air/w".equals(curPath)) {
                boolean done;
                boolean newVal = intent.getBooleanExtra("value", false);
                done = (isConnectedWithDeviceElseToast() && connector.writeAirStatus(newVal, src));
                if (!done) {
                    MVapUtility.broadcastValue(getApplicationContext(), "/sub-vap/air", !newVal, src);
                }
            } else if ("/sub-vap/setting/vibration/w".equals(curPath)) {
                boolean newVal = intent.getBooleanExtra("value", false);
                boolean success = isConnectedWithDeviceElseToast() && connector.writeVibrationStatus(newVal, src);
                if (!success) {
                    MVapUtility.broadcastValue(getApplicationContext(), "/sub-vap/setting/vibration", !newVal, src);
                }
            } else if ("/sub-vap/setting/brightness/w".equals(curPath)) {
                int newVal = intent.getIntExtra("value", 0);
                boolean success = isConnectedWithDeviceElseToast() && connector.writeBrightness(newVal, src);
                if (!success) {
                    messageWriteFailure(getString(R.string.setting_brightness_vapdisplay), isFromWear);
                }
            } else if ("/sub-vap/display-cool/w".equals(curPath)) {
                boolean newVal = intent.getBooleanExtra("value", false);
                boolean success = isConnectedWithDeviceElseToast() && connector.writeDisplayWhileCoolingStatus(newVal, src);
                if (!success) {
                    MVapUtility.broadcastValue(getApplicationContext(), "/sub-vap/display-cool", !newVal, src);
                }
            } else if ("/sub-vap/auto-off-sec/w".equals(curPath)) {
                int newVal = intent.getIntExtra("value", 0);
                boolean success = isConnectedWithDeviceElseToast() && connector.writeAutoOffTime(newVal, src);
                if(!success){
                    messageWriteFailure(getString(R.string.setting_auto_off_volcano), isFromWear);
                }
            } else if ("/sbbs/reset".equals(curPath)) {
                boolean val = intent.getBooleanExtra("value", false);
                // The reset is performed only when the value extra is false.
                if (!val) {
                    boolean isResetSuccessful = isConnectedWithDeviceElseToast() && resetWorkSettings();
                    if (!isResetSuccessful) {
                        toastWriteFailure("Could not reset device!");
                    }
                }
            } else if ("/sbbs/reset-success".equals(curPath)) {
                boolean val = intent.getBooleanExtra("value", false);
                if (val) {
                    showInfoDialog(VolcanoMainActivity.this, R.string.setting_reset_text, false);
                } else toastError("Resetting device not successful!");
            } else if ("/sub-vap/init-data".equals(curPath)) {
                if (isConnectedWithDevice()) {
                    sendWearInitData(googleApiClient);
                } else {
                    new SendMessageThread("/sub-vap/error", getDeviceName() + " is not connected.", googleApiClient, null).start();
                }
            } else if ("/sub/flow/error".equals(curPath)) {
                String errMes = intent.getStringExtra("message");
                toastError(errMes);
            } else if ("/sbbs/disconnect".equals(curPath)) {
                Log.w("VolcanoMainActivity", "Disconnect Device?");
                handleDisconnectIntent();
            } else if ("/sbbs/firmware-ble".equals(curPath)) {
                if (connector != null) {
                    connector.pollBootMode();
                }
            } else if ("/sbbs/fw/opmode".equals(curPath)) {
                // Boot mode jumps straight to the update tab unless a critical update alert has
                // already been built, in which case the user starts the update from that alert.
                isDeviceInBootMode = intent.getBooleanExtra("value", false);
                if (isDeviceInBootMode && (alertUpdateAvailable == null || !isUpdateRequired)) {
                    jumpToFWUpdate();
                }
            } else if ("/sbbs/navtotab".equals(curPath)) {
                int nextTab = intent.getIntExtra("value", -1);
                // An index outside the navigation's item count leaves the screen. A valid index
                // just selects that tab.
                if (nextTab < 0 || nextTab >= mainVolcNav.getItemCount()) {
                    finish(null, true);
                } else {
                    mainVolcNav.setCurrentItem(nextTab);
                }
            } else if ("/sbbs/fw/isupdating".equals(curPath)) {
                boolean isUpdating = intent.getBooleanExtra("value", false);
                setNavigationEnabled(!isUpdating);
            } else if ("/sbbs/navtabtitle".equals(curPath)) {
                int titleRes = intent.getIntExtra("value", 0);
                boolean enableEdit = intent.getBooleanExtra("sub.extra.bool", false);
                if (titleRes != 0) {
                    setTitleText(getResources().getString(titleRes));
                } else {
                    // When the resource id is 0, the title comes from the "message" extra. The
                    // edit icon is set after setTitleText because that call always hides it.
                    setTitleText(intent.getExtras().getString("message"));
                }
                setNavEditIconVisible(enableEdit);
            } else if ("/sbbs/navhomeicon".equals(curPath)) {
                boolean activate = intent.getBooleanExtra("value", false);
                // The home icon stays on while an update is required, whatever the requested
                // value.
                setNavHomeIconVisible(activate || isUpdateRequired);
            } else if ("/sbbs/navediticon".equals(curPath)) {
                boolean activate = intent.getBooleanExtra("value", false);
                setNavEditIconVisible(activate);
            } else if ("/sbbs/firmware".equals(curPath)) {
                // Firmware reports are ignored when updates are blocked or while the information
                // tab is open.
                if (!isUpdateAllowed || (VolcanoMainActivity.this.active instanceof VInformationPlaceholderFragment)) {
                    return;
                }
                String version = intent.getStringExtra("message");
                checkFirmwareStatus(version);
            }
        }

        /**
         * Wear-originated failures are also reported to the watch. The toast is shown either way.
         */
        private void messageWriteFailure(String type, boolean isFromWear) {
            if (isFromWear) {
                new SendMessageThread("/sub-vap/error", "could not change settings of " + getDeviceName(), googleApiClient, null).start();
            }
            toastWriteFailure(type);
        }

        private void toastWriteFailure(String type) {
            VolcanoMainActivity.this.toastError("Could not save " + type + " to " + getDeviceName() + "!");
        }


    }

    @Override
    public boolean isWearCountdownRunning() {
        // Any stored value other than "0", including a missing entry, counts as a running
        // countdown.
        return !"0".equals(WEAR_VALUES.get("/sub-vap/off-time-left"));
    }

    /**
     * setzt den Standby-Countdown der Uhr auf die übergebene Restzeit
     */
    @Override
    public void updateWearStandbyCountdown(int timeLeft) {
        // Negative times are clamped to 0. A positive time is stored and always sent. 0 is sent
        // only if the stored value is not already "0", so a countdown of 5 reaching 0 sends one
        // "0", and further zeros send nothing.
        timeLeft = Math.max(0, timeLeft);
        String timeLeftStr = String.valueOf(timeLeft);
        if (timeLeft > 0) {
            WEAR_VALUES.put("/sub-vap/off-time-left", timeLeftStr);
            updateWear("/sub-vap/off-time-left", timeLeftStr, false);
        } else {
            updateWear("/sub-vap/off-time-left", timeLeftStr, "0", false);
        }
    }

    private void resetWearValues() {
        // Clears every entry and seeds the defaults. Paths not seeded here are absent until set.
        WEAR_VALUES.clear();

        WEAR_VALUES.put("/sub-vap/device/type", String.valueOf(Konstanten.TYPE_VOLCANO_HY));
        WEAR_VALUES.put("/sub-vap/off-time-left", "0");
        WEAR_VALUES.put("/sub-vap/battery", "100");
        WEAR_VALUES.put("/sub-vap/boost-mode", String.valueOf(false));
        WEAR_VALUES.put("/sub-vap/temperature/booster", "0");
    }

    /** Sends "no device connected" wear unit data to clear wear unit settings entirely */
    private void sendWearNoDeviceData() {
        // Starts from the defaults, fills the state paths with fixed placeholder values and sends
        // the whole map, so the watch replaces all its values.
        resetWearValues();

        WEAR_VALUES.put("/sub-vap/temperature/current", "888");
        WEAR_VALUES.put("/sub-vap/temperature/target", "888");
        WEAR_VALUES.put("/sub-vap/temperature/booster", "88");
        WEAR_VALUES.put("/sub-vap/heat", Boolean.toString(false));
        WEAR_VALUES.put("/sub-vap/air", Boolean.toString(false));
        WEAR_VALUES.put("/sub-vap/setting/vibration", Boolean.toString(false));
        WEAR_VALUES.put("/sub-vap/setting/charge-indicator-lamp", Boolean.toString(false));
        WEAR_VALUES.put("/sub-vap/setting/brightness", "100");

        sendWearInitData(googleApiClient);
    }

    private void sendWearInitData(GoogleApiClient googleApiClient) {
        // Starts one SendMessageThread per map entry, in the map's iteration order.
        for (Map.Entry<String, String> entry : WEAR_VALUES.entrySet()) {
            new SendMessageThread(entry.getKey(), entry.getValue(), googleApiClient, null).start();
        }
    }

    /**
     * Sends a msg to wear unit and updates locally stored wear data
     *
     * @param path
     * @param value
     * @param expectedValue only send if the currently stored wear value is not equal to expectedValue
     * @param forceUpdate   if true, the value is only stored locally and not sent
     */
    private void updateWear(String path, String value, String expectedValue, boolean forceUpdate) {
        // Sends unless forceUpdate is set. When an expectedValue is given, it sends only if the
        // stored value differs from it. The new value is stored in every case, so a forced update
        // changes only the local copy.
        if (!forceUpdate && (expectedValue == null || !expectedValue.equals(WEAR_VALUES.get(path)))) {
            new SendMessageThread(path, value, googleApiClient, null).start();
        }
        WEAR_VALUES.put(path, value);
    }

    @Override
    public void updateWear(String path, String value, boolean forceUpdate) {
        updateWear(path, value, null, forceUpdate);
    }

    private void handleDisconnectIntent() {
        // Creating warningPopup
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //make a popup window
        dialog.setContentView(R.layout.confirm_dialog);

        final Button btnOk = (Button) dialog.findViewById(R.id.popupDialogOkButton);

        TextView infoText = ((TextView) dialog.findViewById(R.id.popupDialogText));
        infoText.setText(getString(R.string.popup_disconnect_confirm, (getString(R.string.device_name_volcano))));
        MVapUtility.setTypeface(infoText, MVapUtility.createTypefaceDefault(this));

        // Replacing the stored serial with the sentinel stops lookForVolcanoResult from
        // reconnecting to this device automatically before the device is disconnected.
        btnOk.setOnClickListener((v) -> {
            SharedPreferences preferences = MVapUtility.getPrefs(this);
            if (preferences != null) {
                preferences.edit().putString("volcano.serialNumber", getResources().getString(R.string.not_available)).apply();
            }
            dialog.dismiss();
            disconnectDevice();
        });
        Button btnCancel = (Button) dialog.findViewById(R.id.popupDialogNoButton);
        btnCancel.setOnClickListener((vi) -> dialog.dismiss());
        dialog.show();
    }

    private void setNavigationEnabled(boolean onOff) {
        // Enables or disables the logo, home button and tab bar together. The
        // "/sbbs/fw/isupdating" broadcast turns them off while firmware is being written.
        if (logoButton != null) {
            logoButton.setEnabled(onOff);
        }

        if (homeButton != null) {
            homeButton.setEnabled(onOff);
        }

        setNavBarEnabled(onOff);
    }

    private void setNavBarEnabled(boolean onOff) {
        if (this.mainVolcNav == null) {
            return;
        }

        // labels always visible when enabled, only for the selected item otherwise
        this.mainVolcNav.setLabelVisibilityMode(onOff ? LabelVisibilityMode.LABEL_VISIBILITY_LABELED : LabelVisibilityMode.LABEL_VISIBILITY_SELECTED);

        if (onOff) {
            // Reselecting the current tab returns false and does nothing. Other tabs switch, set
            // the title, log the screen and ask the connector for that view's data; the
            // information tab needs no device data.
            this.mainVolcNav.setOnNavigationItemSelectedListener(item -> {
                switch (item.getItemId()) {
                    case R.id.navtempiconactive:
                        if (active instanceof TemperaturePlaceholderFragment) {
                            return false;
                        }
                        switchFragment(tempFrag);
                        setTitleText(getResources().getString(R.string.title_temperature));
                        trackScreen(R.string.analyticsTrackerScreenNameTemperature);
                        if (connector != null) {
                            connector.requestDataForTemperatureView();
                        }
                        return true;
                    case R.id.navsetticonpassive:
                        if (active instanceof SettingsPlaceholderFragment) {
                            return false;
                        }
                        switchFragment(settingFrag);
                        setTitleText(getResources().getString(R.string.title_settings));
                        trackScreen(R.string.analyticsTrackerScreenNameSettings);
                        if (connector != null) {
                            connector.requestDataForSettingsView();
                        }
                        return true;
                    case R.id.navinfoiconpassive:
                        if (active instanceof VInformationPlaceholderFragment) {
                            return false;
                        }
                        switchFragment(infoFrag);
                        setTitleText(getResources().getString(R.string.title_information));
                        trackScreen(R.string.analyticsTrackerScreenNameInformation);
                        return true;
                    case R.id.navvolcanoiconpassive:
                        if (active instanceof DeviceTabFragment) {
                            return false;
                        }
                        switchFragment(deviceFrag);
                        setTitleText("VOLCANO");
                        trackScreen(R.string.analyticsTrackerScreenNameDevice);
                        if (connector != null) {
                            connector.requestDataForDeviceView();
                        }
                        return true;
                }
                return false;
            });
        } else {
            // While disabled, every selection is refused, so the bar cannot change tabs.
            this.mainVolcNav.setOnNavigationItemSelectedListener(item -> false);
        }
    }

    private void setNavHomeIconVisible(boolean visible) {
        if (navButtonImage == null) {
            return;
        }
        // Swaps the back-arrow image for the home image rather than hiding the view. The change is
        // posted to the UI thread.
        runOnUiThread(() -> navButtonImage.setImageResource(visible ? R.drawable.navhomeicon : R.drawable.ic_arrow_backward));
    }

    private void setNavEditIconVisible(boolean visible) {
        if (navEditImage == null) {
            return;
        }
        // INVISIBLE rather than GONE keeps the header layout steady when the icon toggles.
        runOnUiThread(() -> navEditImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE));
    }

    private void checkFirmwareStatus(String versionInfo) {
        // Runs once per instance and only when updates are allowed. A version older than the fixed
        // reference marks the update as required and shows the non-cancelable alert.
        if (updateCheckCompleted || !isUpdateAllowed) return;
        updateCheckCompleted = true;
        if (MVapUtility.isDeviceVersionOlder(versionInfo, "V01.03.00.00")) {
            if (MVapUtility.isDeviceVersionOlder(versionInfo, "V01.03.00.00")) {
                isUpdateRequired = true;
                showUpdateIsCritical(true);
            } else {
                showUpdateIsCritical(false);
            }
        }
    }

    private void delayedAutoConnect() {
        // After 2 s on a Timer thread it restarts the connector service and scans again. It is
        // used to reconnect around boot-mode transitions.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startService();
                startConnectorScan();
            }
        }, 2000);
    }

    // Runnable that gets called when the noConnection timer runs out.
    private Runnable noConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only if the loading screen is still up after 90 s: it drops the BLE link,
            // closes the dialog and shows the timeout alert.
            if (lockLoadingScreenVisible) {
                if (connector != null) {
                    connector.disconnectBLE(false);
                }
                dismiss(lockLoadingDialog);
                lockLoadingScreenVisible = false;
                // the connection was unsuccessful (90s)
                showConnectingTimeoutAlert();
            }
        }
    };

    /**
     * The wear client's connection callbacks are empty; messages are sent through
     * SendMessageThread regardless of these events.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) { }
    @Override
    public void onConnected(Bundle bundle) { }
    @Override
    public void onConnectionSuspended(int i) { }


    // ###################################################################
    // CONNECTION POPUP
    // ###################################################################
    /**
     * zeigt das Verbindungsfenster zur Eingabe der Seriennummer bzw. Auswahl eines bekannten Geräts
     */
    private void showConnectPopup(final Activity con) {
        // close any lock loading screens
        stopLockLoadingScreen(true);

        // Any loading screen is closed first. An already visible popup is left alone, while a
        // hidden one is refreshed and shown again with an updated known-devices list.
        if (con == null || con.isFinishing() || con.isDestroyed()) {
            return;
        }

        // The filters, the box widths and the text watcher are set up only on the first showing.
        final boolean isNewPopup = popupConnect == null;
        // If there's no popup created yet
        if (popupConnect == null) {
            popupConnect = new Dialog(con);
            popupConnect.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the user leaves the popup only by connecting or by pressing
            // cancel.
            popupConnect.setCancelable(false);

            //make a popup window
            popupConnect.setContentView(R.layout.popup_mvap_connect);
        } else if (popupConnect.isShowing()) { // already visible, nothing to do
            return;
        }

        trackScreen(R.string.analyticsTrackerScreenNameConnection);

        final TextView popupText = (TextView) popupConnect.findViewById(R.id.popupText);
        EditText snText = (EditText) popupConnect.findViewById(R.id.snEditText);
        TextView popupKnownText = (TextView) popupConnect.findViewById(R.id.popupKnownText);

        // manage what characters are allowed for the input
        List<InputFilter> filterList = new ArrayList<InputFilter>(
                Arrays.asList(snText.getFilters()));

        // Alphanumeric, all-caps and length filters are put in front of the filters the field
        // already has. A typed serial is therefore upper-case letters and digits and at most
        // SERIAL_NUMBER_LENGTH characters long.
        filterList.add(0, new AlphaNumericInputFilter());
        filterList.add(1, new InputFilter.AllCaps());
        filterList.add(2, new InputFilter.LengthFilter(Konstanten.SERIAL_NUMBER_LENGTH));

        InputFilter[] newFilter = new InputFilter[filterList.size()];
        filterList.toArray(newFilter);

        if (isNewPopup) snText.setFilters(newFilter);

        try {
            // A failure loading the monospace asset or the default font only logs a warning, and
            // the popup still opens.
            Typeface veraMono = Typeface.createFromAsset(con.getAssets(), "fonts/VeraMono.ttf");
            snText.setTypeface(veraMono);

            Typeface defaultFont = MVapUtility.createTypefaceDefault(con);
            popupText.setTypeface(defaultFont);
            popupKnownText.setTypeface(defaultFont);
        } catch (Exception e) {
            Log.w(TAG, "Couldn't change font! (showPopup)");
        }

        View[] allSnBoxes = {popupConnect.findViewById(R.id.snInputBox1), popupConnect.findViewById(R.id.snInputBox2),
                popupConnect.findViewById(R.id.snInputBox3), popupConnect.findViewById(R.id.snInputBox4),
                popupConnect.findViewById(R.id.snInputBox5), popupConnect.findViewById(R.id.snInputBox6),
                popupConnect.findViewById(R.id.snInputBox7), popupConnect.findViewById(R.id.snInputBox8)
        };
        if (isNewPopup) serialBoxWidthChange(con, allSnBoxes);
        String deviceName = getString(R.string.device_name_volcano);
        popupText.setText(getString(R.string.popup_connect_to_new_device, deviceName));
        popupKnownText.setText(getString(R.string.popup_connect_to_known_device, deviceName));

        // set the serial number field width explicitly below API 21
        TextPaint textPaint = snText.getPaint();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 the field width is set to 6.6 times the measured width of "A" in the
            // field's paint.
            int requiredWidth = (int) (textPaint.measureText("A") * 6.6);
            snText.setMinWidth(requiredWidth);
            snText.getLayoutParams().width = requiredWidth;
            snText.requestLayout();
        }

        if (isNewPopup) snText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int begin, int count, int after) {
            }

            /**
             * Live updates the number of digits visible for the typed text.
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fills the box for the newest character and blanks the next one. Typing the third
                // character fills box 3 and empties box 4. Lengths above 8 match no case and leave
                // the boxes unchanged.
                String SN = s.toString();
                int SNlen = SN.length();
                switch (SNlen) {
                    case 0:
                        popupConnect.findViewById(R.id.snInputBox1).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    case 1:
                        popupConnect.findViewById(R.id.snInputBox1).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox2).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    case 2:
                        popupConnect.findViewById(R.id.snInputBox2).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox3).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    case 3:
                        popupConnect.findViewById(R.id.snInputBox3).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox4).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    case 4:
                        popupConnect.findViewById(R.id.snInputBox4).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox5).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    case 5:
                        popupConnect.findViewById(R.id.snInputBox5).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox6).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    case 6:
                        popupConnect.findViewById(R.id.snInputBox6).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox7).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    case 7:
                        popupConnect.findViewById(R.id.snInputBox7).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox8).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    case 8:
                        popupConnect.findViewById(R.id.snInputBox8).setBackgroundResource(R.drawable.serial_number_input_box);
                        break;
                }

                // The cursor is hidden once the full serial length is reached.
                snText.setCursorVisible(SNlen < Konstanten.SERIAL_NUMBER_LENGTH);

                // Try to connect with the device if it's got the correct length
                if (SNlen == Konstanten.SERIAL_NUMBER_LENGTH) {
                    // Check if the serial number exists before attempting to connect
                    if (ENABLE_BLE && connector.doesDevicesContainSerialNumber(SN)) {
                        connect(SN);
                    } else {
                        playFalseSerialNumberAnimation(con);
                    }
                }
            }
        });

        // Logik zum Abbruch
        Button cancelButton = (Button) popupConnect.findViewById(R.id.popupButtonCancel);
        // Cancel closes the popup and leaves to StartActivity, which also closes the connection.
        cancelButton.setOnClickListener((v) -> {
            popupConnect.dismiss();
            finish(null, true);
        });

        //show known devices
        SharedPreferences preferences = MVapUtility.getPrefs(con);
        // Stored serials are merged into the in-memory set. Entries removed earlier in this
        // session stay removed because doRemoveKnownDevice rewrote the preference.
        Set<String> knownSerials = preferences.getStringSet("knownVolcanos", null);
        if (knownSerials != null) {
            for (String sn : knownSerials) {
                if (!knownSerialNumbers.contains(sn)) {
                    knownSerialNumbers.add(sn);
                }
            }
        }
        LinearLayout knownList = (LinearLayout) popupConnect.findViewById(R.id.popupKnownDevicesLayout);
        if (knownList != null && knownSerialNumbers != null) {
            // The list is rebuilt on every showing, so rows always match knownSerialNumbers.
            knownList.removeAllViews();
            for (String sn : knownSerialNumbers) {
                if (sn != null) {
                    View deviceLayout = con.getLayoutInflater().inflate(R.layout.popup_mvap_connect_known_device, null);
                    Button serialNrButton = deviceLayout.findViewById(R.id.popupConnectDevice);
                    serialNrButton.setText(sn);

                    serialNrButton.setOnClickListener((v) -> {
                        // Only buttons tagged available connect. Taps on unreachable serials do
                        // nothing.
                        if (TAG_AVAILABLE.equals(v.getTag())) {
                            connect(sn);
                            AnalyticsTracker.getInstance().trackTouch("connect", Konstanten.TYPE_VOLCANO_HY);
                        }
                    });
                    // Whitens the text on touch-down and restores the colour for the current
                    // availability on release or cancel. Returning false lets the click and
                    // long-click handlers still run.
                    serialNrButton.setOnTouchListener((v, event) -> {
                        Button btn = (Button) v;
                        int action = event.getAction();
                        if (btn.getTag() != null) {
                            if (action == MotionEvent.ACTION_DOWN) {
                                btn.setTextColor(Color.WHITE);
                            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                                    || action == MotionEvent.ACTION_BUTTON_RELEASE || action == MotionEvent.ACTION_HOVER_EXIT) {
                                btn.setTextColor(con.getResources().getColor(R.color.Orange));
                            }
                        } else {
                            if (action == MotionEvent.ACTION_DOWN) {
                                btn.setTextColor(Color.WHITE);
                            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                                    || action == MotionEvent.ACTION_BUTTON_RELEASE || action == MotionEvent.ACTION_HOVER_EXIT) {
                                btn.setTextColor(con.getResources().getColor(R.color.OrangeTransparent));
                            }
                        }
                        return false;
                    });

                    // Only unreachable serials (tag null) can be deleted. Returning true consumes
                    // the long press either way.
                    serialNrButton.setOnLongClickListener((v) -> {
                        if (v.getTag() == null) {
                            removeKnownDevice(con, v);
                        }
                        return true;
                    });

                    knownList.addView(deviceLayout);
                }
            }

            // prüfe wenn known devices verfügbar
            if (knownSerialNumbers.size() > 0) {
                // With known devices listed, the serial field loses focus and the keyboard is kept
                // hidden so the list stays in view. availability colours are applied before the
                // popup is shown.
                snText.clearFocus();
                this.popupConnect.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                showKnownDevicesAvailability(con, popupConnect);
            }
        }

        // Checked again because the popup setup above can take time, and showing a dialog on a
        // finishing activity is not allowed.
        if (con == null || con.isFinishing() || con.isDestroyed()) {
            return;
        }

        popupConnect.show();

        if (knownSerialNumbers.size() > 0) {
            popupConnect.findViewById(R.id.popupKnownText).setVisibility(View.VISIBLE);
            knownList.setVisibility(View.VISIBLE);
            popupConnect.findViewById(R.id.popupKnownDevicesBottomMargin).setVisibility(View.VISIBLE);
            snText.clearFocus();
            this.popupConnect.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            popupConnect.findViewById(R.id.popupKnownText).setVisibility(View.GONE);
            knownList.setVisibility(View.GONE);
            popupConnect.findViewById(R.id.popupKnownDevicesBottomMargin).setVisibility(View.GONE);

            // With no known devices, after 200 ms it sends a synthetic down/up pair at x 100, y 0
            // to the serial field, the same as the user tapping it.
            delayer.postDelayed(() -> {
                long uptimeMillis = SystemClock.uptimeMillis();
                snText.dispatchTouchEvent(MotionEvent.obtain(
                        uptimeMillis, uptimeMillis, MotionEvent.ACTION_DOWN,
                        100f, 0f, 0));
                snText.dispatchTouchEvent(MotionEvent.obtain(
                        uptimeMillis, uptimeMillis, MotionEvent.ACTION_UP,
                        100f, 0f, 0));
            }, 200);
        }
    }
}
