/*
 * Hosts the main screen for a Bluetooth LE vaporizer. Five fragments share one container, and the
 * bottom navigation bar hides and shows them, while a static BLEConnectorCrafty does the device
 * traffic. At start a non-cancelable popup asks for an 8-character serial number or offers known
 * serials, and scan callbacks from the connector mark which of them are in range; entering or
 * tapping one calls connect, which stores the serial in shared preferences. Static write methods
 * send settings to the device and, when the write succeeds, hand the new value to the connector's
 * wear-update methods, while a local broadcast receiver applies changes that arrive from the
 * watch. Much state is static and shared between the activity, the connector and the fragments, so
 * popupConnect must exist before the serial-input helpers run, and one shared Handler schedules
 * the ten-minute disconnect that onPause arms and onResume cancels.
 */
package com.belmelio.app.sbapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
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

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.belmelio.app.sbapp.ble.BLECharacteristics;
import com.belmelio.app.sbapp.ble.BLEConnectorCrafty;
import com.belmelio.app.sbapp.device.DevicePlaceholderFragment;
import com.belmelio.app.sbapp.device.DeviceTabFragment;
import com.belmelio.app.sbapp.device.DiagnosticFragment;
import com.belmelio.app.sbapp.information.AllPlantsFragment;
import com.belmelio.app.sbapp.information.AnalyticFragment;
import com.belmelio.app.sbapp.information.InformationPlaceholderFragment;
import com.belmelio.app.sbapp.information.InformationTabFragment;
import com.belmelio.app.sbapp.information.LegalInformationFragment;
import com.belmelio.app.sbapp.information.PdfFragment;
import com.belmelio.app.sbapp.information.WebFragmentContact;
import com.belmelio.app.sbapp.information.WebFragmentPrice;
import com.belmelio.app.sbapp.information.WebFragmentShop;
import com.belmelio.app.sbapp.settings.AlarmtoneFragment;
import com.belmelio.app.sbapp.settings.SettingsPlaceholderFragment;
import com.belmelio.app.sbapp.settings.SettingsTabFragment;
import com.belmelio.app.sbapp.temperature.TemperatureTabFragment;
import com.belmelio.app.sbapp.ui.ITabFragment;
import com.belmelio.app.sbapp.utility.AlphaNumericInputFilter;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.DeviceUtility;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.wear.ListenerService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Die Klasse MVapMainActivity repräsentiert die Haupt-Activity und hat Zugriff auf die Tab-Ansichten. Über die Tabbar am unteren Rand können die Tabs gewechselt werden.
 */
@SuppressWarnings("deprecation")
public class MVapMainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "MVapMainActivity";

    /**
     * Evaluated once when the class loads. It is false on an emulator, so onCreate leaves
     * connector null and the serial watcher skips the device lookup.
     */
    private static final boolean ENABLE_BLE = !DeviceUtility.isEmulator();

    /**
     * Drives playFalseSerialNumberAnimation: six steps of 500 ms alternate red and black, starting
     * with red, so a wrong serial flashes red three times over about three seconds before the text
     * goes back to black.
     */
    private static final int FALSE_SERIAL_NUMBER_ANIMATION_ITERATIONS = 6;
    private static final long FALSE_SERIAL_NUMBER_ANIMATION_FREQUENCY = 500;

    /**
     * Ten minutes in the background before disconnecting.
     */
    private static final int TIME_TILL_DISCONNECT = 1000 * 60 * 10;

    /**
     * Public static string that other code reads and writes directly; onCreate resets it to empty
     * each time the activity is created.
     */
    static public String FWValue;

    private static final int VIBRATION_DURATION = 250;

    /**
     * The second vibration pulse starts 300 ms (250 + 50) after the first, which leaves a 50 ms
     * pause between two 250 ms pulses.
     */
    private static final int TIME_BETWEEN_VIBRATION = VIBRATION_DURATION + 50;

    /**
     * The navigation bar, title view and refresh button are static so that static helpers such as
     * setTitleText can reach them without an activity reference; they hold the views of the most
     * recently created activity.
     */
    public static BottomNavigationViewEx mMainNav ;

    public static Button testButton;

    public static ViewPager mViewPager;

    private static TextView titleTextView;

    /**
     * The single BLE connector, created in onCreate with this activity. It stays null when
     * ENABLE_BLE is false, which is why many static entry points check it first.
     */
    private static BLEConnectorCrafty connector;

    public static Button refreshButton;

    /**
     * The alarm-tone player. playAlert stops and releases the previous player before it creates a
     * new one, so at most one tone plays at a time.
     */
    private static MediaPlayer mPlayer;

    /**
     * The serial-number connect dialog. showPopupConnect creates it, and serialBoxWidthChange,
     * connect, playFalseSerialNumberAnimation and doRemoveKnownDevice look up views in it, so it
     * must exist before they run.
     */
    private static Dialog popupConnect;

    protected ImageView navButtonImage;

    /**
     * Last non-negative operating-hours value passed to checkCleaning. A negative argument leaves
     * it unchanged, so the reminder can be checked again later against the old count.
     */
    private int operationHours;

    private static final String MUSIC_SERVICE_COMMAND_ACTION = "com.android.music.musicservicecommand";

    private static final String MUSIC_SERVICE_COMMAND_KEY = "command";

    /**
     * View tag put on a known-device button while its serial is in the connector's scan results. A
     * tap connects only when the tag is present, and a long press offers deletion only when it is
     * absent.
     */
    private static final String TAG_AVAILABLE = "device.available";

    /**
     * Step counter for the red/black flash. It runs from 0 to 6 and is set back to 0 when the
     * sequence ends.
     */
    private static volatile int mFalseSerialNumberAnimationCounter = 0;

    /**
     * Shared handler for the delayed disconnect, the double-back window, the second vibration
     * pulse and the simulated tap into the serial field.
     */
    private static Handler delayer = new Handler();

    private AlertDialog alertNoVaporizer = null;

    /**
     * Set by showNoConnectionAlertDialog and showConnectingTimeoutAlert. The callers test
     * isShowing() on them, so a repeated request does not stack a second dialog on the first.
     */
    private AlertDialog alertNoConnection = null;

    private AlertDialog alertConnectionTimeout = null;

    private static Handler mFalseSerialNumberAnimationHandler = new Handler();

    /**
     * Last non-negative standby countdown given to updateStandbyCountdown; 0 means no countdown is
     * known. resetStandbyCountdown sets it back to 0, so the next positive value counts as a new
     * start.
     */
    private int lastCountdownValue = 0;

    /**
     * Posted on delayer to close the connection later. onPause and
     * resetDelayedDisconnectIfBackground schedule it, while startService, onBackPressed and finish
     * remove it.
     */
    private static Runnable disconnectTimer = new Runnable() {
        @Override
        public void run() {
            closeConnection();
        }
    };

    /**
     * True for 300 ms after a back press. A second press inside that window closes the connection
     * and finishes without opening StartActivity.
     */
    private boolean doubleClicked = false;

    /**
     * Set in onPause and cleared in startService, which onResume calls. alarm reads it to decide
     * on a notification, and resetDelayedDisconnectIfBackground reads it to restart the disconnect
     * timer.
     */
    private static boolean isActivityInBackground = false;

    /**
     * Stops a second enable-Bluetooth confirmation from opening while one is up; both buttons of
     * that dialog clear it.
     */
    private boolean isEnableBluetoothConfirmDialogShowing = false;

    /**
     * Set when a negative countdown arrives while lastCountdownValue is 0. The next non-negative
     * value then forces a refresh of both countdown displays.
     */
    private AtomicBoolean isCountdownRestart = new AtomicBoolean(false);

    private static Fragment currentFragment; //The current shown fragment which needs to be updated through the watch

    /**
     * The temperature tab, added first and shown at start. The watch runnables call it directly
     * through this field.
     */
    private final TemperatureTabFragment tempFrag = new TemperatureTabFragment();

    private final ListenerService listenerService = new ListenerService();

    private GoogleApiClient googleApiClient;

    /**
     * Third bottom navigation item (index 2). adjustNavForPlus renames it according to the device
     * variant.
     */
    private MenuItem craftyNavItem;

    private MessageReceiver messageReceiver;
    /**
     * The tab fragments are created once and stay in the container. Switching tabs only hides and
     * shows them, so each one keeps its view state across tab changes.
     */
    private final SettingsPlaceholderFragment settingFrag = new SettingsPlaceholderFragment();
    private final DevicePlaceholderFragment deviceFrag = new DevicePlaceholderFragment();
    private final InformationPlaceholderFragment infoPlaceFrag = new InformationPlaceholderFragment();
    private final FragmentManager fm = getSupportFragmentManager();
    // current Fragment
    private static Fragment active = null;
    private final SettingsTabFragment settingsTabFrag = new SettingsTabFragment();

    /**
     * True while the connecting overlay is up. noConnectionRunnable acts only while it is still
     * true, and checkCleaning holds back the cleaning reminder during that time.
     */
    private boolean lockLoadingScreenVisible = false;

    private Dialog lockLoadingDialog = null;

    /**
     * Runs the 90-second connecting timeout that showLockLoadingScreen arms; stopLockLoadingScreen
     * removes it.
     */
    private Handler noConnection = new Handler();

    /**
     * Fires 90 s after the overlay appears. If the overlay is still up, the attempt is given up:
     * the tabs are reset, the BLE link is dropped, the overlay is dismissed and a timeout alert is
     * shown. The tabs are reset before disconnectBLE, the same order that
     * disconnectForConnectingToOtherBLEDevice uses.
     */
    private Runnable noConnectionRunnable = () -> {
        if (lockLoadingScreenVisible) {
            TemperatureTabFragment.getInstance().resetTemperatureFragment();
            DevicePlaceholderFragment.getInstance().resetSavedInstanceState();
            SettingsPlaceholderFragment.getInstance().resetSavedInstanceState();
            if (connector != null) {
                connector.disconnectBLE();
            }
            dismiss(lockLoadingDialog);
            showConnectingTimeoutAlert();
        }
    };

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.init(this);
        url = getResources().getString(R.string.belmelio_url);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mvap_main);
        // Cleared on every creation, so no value survives from an earlier instance of the
        // activity.
        FWValue = "";
        // active must point at the temperature tab before any tab switch, because switchFragment
        // hides active first.
        active = tempFrag;
        if (ENABLE_BLE) {
            connector = new BLEConnectorCrafty(this);
        }
        Typeface typefaceMedium = MVapUtility.medFace(this);
        navButtonImage  = (ImageView) findViewById(R.id.btnBackImage);
        titleTextView   = (TextView) findViewById(R.id.titleTextView);
        mMainNav        = (BottomNavigationViewEx) findViewById(R.id.main_nav);

        mMainNav.enableAnimation(false);
        mMainNav.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        mMainNav.setTypeface(MVapUtility.lightFace(this));
        // The menu item at index 2 is the device tab. adjustNavForPlus changes its title later.
        craftyNavItem = mMainNav.getMenu().getItem(2);

        // Existing arguments are reused if the fragment already has some; otherwise a new bundle
        // sized for four entries is made. The bundle carries the device type, device name and two
        // manual file names to the information tab.
        Bundle args = infoPlaceFrag.getArguments();
        if (args == null) {
            args = new Bundle(4);
        }
        args.putInt("DeviceType", Konstanten.TYPE_CRAFTY1);
        args.putString("DeviceName", getResources().getString(R.string.device_name_crafty));
        args.putString("QuickStartFilename", "quickStartManual.pdf");
        args.putString("InstructionsFilename", getResources().getString(R.string.manual));

        infoPlaceFrag.setArguments(args);

        // Each tab is added in its own transaction under the tags "1" to "5". Every tab except the
        // temperature tab is hidden at once, so the temperature tab is the one visible at start.
        fm.beginTransaction().add(R.id.main_container, tempFrag, "1").commit();
        fm.beginTransaction().add(R.id.main_container, settingFrag, "2").hide(settingFrag).commit();
        fm.beginTransaction().add(R.id.main_container, deviceFrag, "3").hide(deviceFrag).commit();
        fm.beginTransaction().add(R.id.main_container, infoPlaceFrag, "4").hide(infoPlaceFrag).commit();
        fm.beginTransaction().add(R.id.main_container, settingsTabFrag, "5").hide(settingsTabFrag).commit();

        // Title text and button handlers are wired after the fragments are queued, because the
        // bottom navigation listener switches between those fragment fields.
        setupTopNav(typefaceMedium);
        setupBottomNav();

        // The connect popup opens right away, so a serial number is asked for before any tab works
        // with a device.
        showPopupConnect(this);



        // These static flags outlive the activity and are cleared here. Otherwise the next press
        // on the information tab could act on a sub-screen left over from an earlier session.
        AllPlantsFragment.isOnScreen = false;
        LegalInformationFragment.isOnScreen = false;
        this.trackScreen(R.string.analyticsTrackerScreenNameTemperature);

        // The client is built here but connected in onStart. onConnected then hands it to the
        // connector and the two tab fragments.
        googleApiClient = new   GoogleApiClient.Builder(this)
                                    .addApi(Wearable.API)
                                    .addConnectionCallbacks(this)
                                    .addOnConnectionFailedListener(this)
                                    .build();

        // Watch messages arrive as local broadcasts with action ACTION_SEND. MessageReceiver reads
        // their extras, and onDestroy unregisters it.
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageFilter);

        // Sends a one-time message to the connected watch nodes on a background thread, because
        // SendToDataLayerThread blocks on await().
        new SendToDataLayerThread("com.belmelio.verify_remote_vaporizer_phone_app", "phoneConnected").start();
    }

    protected void setupTopNav(Typeface typefaceM) {
        if (titleTextView != null) {
            setTitleTextTemperature();
            MVapUtility.setTypeface(titleTextView, MVapUtility.boldFace(this));
        }
        // The refresh button asks the connector for a full read of device data for the diagnostic
        // view. The navigation handlers make it visible only while the diagnostic screen is the
        // current one.
        refreshButton = (Button) findViewById(R.id.refreshButton);
        if (refreshButton != null) {
            refreshButton.setOnClickListener(
                    view -> connector.readAllBLEDataForDiagnosticView()
            );
            MVapUtility.setTypeface(refreshButton, typefaceM);
        }
        Button headerLogo = (Button) findViewById(R.id.headerLogo);
        if (headerLogo != null) {
            // Opens the web address read in onCreate through a chooser. Any exception thrown while
            // starting it is ignored, so the tap then does nothing.
            headerLogo.setOnClickListener(v -> {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                try { startActivity(Intent.createChooser(intent, null)); }
                catch (Exception ignored) {}
            });
        }
        Button backButton = (Button) findViewById(R.id.btnBackV);
        if (backButton != null) {
            backButton.setOnClickListener(v -> handleHeaderBackButton());
        }
    }

    public void adjustNavForPlus() {
        if(mMainNav != null) {
            // The title change is posted to the UI thread so this method can be called from any
            // thread. The item keeps the plain name unless isCraftyPlus() returns true.
            runOnUiThread(
                    () -> craftyNavItem.setTitle(
                            BLEConnectorCrafty.isCraftyPlus()
                                    ? R.string.device_name_crafty_plus
                                    : R.string.device_name_crafty
                    )
            );
        }
    }

    protected void setupBottomNav() {
        if (mMainNav != null) {
            // Each selection switches the visible fragment, sets the title, shows or hides the
            // refresh button and records the screen. Returning true marks the item as selected; an
            // unknown id returns false and leaves the selection as it was.
            mMainNav.setOnNavigationItemSelectedListener(item ->  {
                boolean handled = false;
                switch (item.getItemId()) {
                    case R.id.nav_temp: {
                        switchFragment(tempFrag);

                        setTitleTextTemperature();
                        refreshButton.setVisibility(View.GONE);
                        trackScreen(R.string.analyticsTrackerScreenNameTemperature);

                        handled = true;
                        break;
                    }
                    case R.id.nav_set: {
                        switchFragment(settingFrag);

                        setTitleText(getResources().getString(R.string.title_settings));
                        refreshButton.setVisibility(View.GONE);
                        trackScreen(R.string.analyticsTrackerScreenNameSettings);

                        handled = true;

                        //User is currently on alarm-fragment and presses the settings tab again - switch immediately to the settings main fragment.
                        if (AlarmtoneFragment.isOnScreen) {
                            AlarmtoneFragment.isOnScreen = false;
                            SettingsPlaceholderFragment.getInstance().showMainFragment();
                        }

                        break;
                    }
                    case R.id.nav_crafty: {
                        // The title follows the device variant the connector reports at the moment
                        // of the press.
                        if (BLEConnectorCrafty.isCraftyPlus()) {
                            setTitleText(getResources().getString(R.string.device_name_crafty_plus));
                        }
                        else {
                            setTitleText(getResources().getString(R.string.device_name_crafty));
                        }

                        switchFragment(deviceFrag);
                        // If the diagnostic sub-screen was left open, the tab reopens onto it. The
                        // refresh button is then shown and the diagnostic screen is tracked
                        // instead of the device screen.
                        if (!DiagnosticFragment.isOnScreen) {
                            setCurrentShownFragment(deviceFrag);
                            refreshButton.setVisibility(View.GONE);
                            trackScreen(R.string.analyticsTrackerScreenNameDevice);
                        } else {
                            setCurrentShownFragment(DiagnosticFragment.getInstance());
                            refreshButton.setVisibility(View.VISIBLE);
                            trackScreen(R.string.analyticsTrackerScreenNameDiagnostic);
                        }

                        handled = true;

                        break;
                    }
                    case R.id.nav_info: {
                        switchFragment(infoPlaceFrag);
                        setTitleText(getResources().getString(R.string.title_information));
                        refreshButton.setVisibility(View.GONE);
                        trackScreen(R.string.analyticsTrackerScreenNameInformation);

                        handled = true;

                        //User is currently on pdf-viewer, manual section or contact details section and presses the info tab again - switch back to the info fragment
                        if (AnalyticFragment.isOnScreen || AllPlantsFragment.isOnScreen || LegalInformationFragment.isOnScreen
                                || PdfFragment.isOnScreen || WebFragmentContact.isOnScreen
                                || WebFragmentPrice.isOnScreen || WebFragmentShop.isOnScreen) {
                            // Every flag is cleared, not only the one that was set, so no stale
                            // flag can trigger this reset again on the next press.
                            AllPlantsFragment.isOnScreen = false;
                            AnalyticFragment.isOnScreen = false;
                            LegalInformationFragment.isOnScreen = false;
                            PdfFragment.isOnScreen = false;
                            WebFragmentContact.isOnScreen = false;
                            WebFragmentPrice.isOnScreen = false;
                            WebFragmentShop.isOnScreen = false;
                            InformationPlaceholderFragment.getInstance().showMainFragment();
                        }

                        break;
                    }
                }
                //nav-name changes to the plus-variant if the user is connected to a Crafty plus
                adjustNavForPlus();

                return handled;
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate and onStart set up. The receiver is unregistered and nulled, the
        // watch client is disconnected, and the connector's static client reference is cleared so
        // it no longer points at a client of a destroyed activity.
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        BLEConnectorCrafty.setGoogleApiClient(null);
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The client is handed to the connector and the two tab fragments only once it is
        // connected; they use it to talk to the watch.
        BLEConnectorCrafty.setGoogleApiClient(googleApiClient);
        TemperatureTabFragment.setGoogleApiClient(googleApiClient);
        SettingsTabFragment.setGoogleApiClient(googleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i){
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // On failure only the connector's reference is cleared; the two fragments keep any client
        // that was set earlier.
        BLEConnectorCrafty.setGoogleApiClient(null);
    }

    @Override
    public void onPageSelected(int position) {
        // The device tab's on-screen flag is cleared first and set again only when page 2 shows
        // the device screen, so it is true only while that screen is visible.
        DeviceTabFragment deviceTabFragment = DeviceTabFragment.getInstance();
        if (deviceTabFragment != null) {
            deviceTabFragment.isOnScreen.set(false);
        }
        // Pages 0 to 3 follow the bottom navigation order: temperature, settings, device,
        // information. Any other position changes nothing except the device flag cleared above.
        switch (position) {
            case 0:
                setTitleTextTemperature();
                refreshButton.setVisibility(View.GONE);
                trackScreen(R.string.analyticsTrackerScreenNameTemperature);
                break;
            case 1:
                setTitleText(getResources().getString(R.string.title_settings));
                refreshButton.setVisibility(View.GONE);
                trackScreen(R.string.analyticsTrackerScreenNameSettings);

                //User is currently on alarm-fragment and presses the settings tab again - switch immediately to the settings main fragment.
                if (AlarmtoneFragment.isOnScreen) {
                    AlarmtoneFragment.isOnScreen = false;
                    SettingsPlaceholderFragment.getInstance().showMainFragment();
                }

                break;
            case 2:
                if (!DiagnosticFragment.isOnScreen) {
                    if (deviceTabFragment != null) {
                        deviceTabFragment.isOnScreen.set(true);
                    }

                    setCurrentShownFragment(deviceTabFragment);
                    refreshButton.setVisibility(View.GONE);
                    trackScreen(R.string.analyticsTrackerScreenNameDevice);
                } else {
                    setCurrentShownFragment(DiagnosticFragment.getInstance());
                    refreshButton.setVisibility(View.VISIBLE);
                    trackScreen(R.string.analyticsTrackerScreenNameDiagnostic);
                }

                break;
            case 3:
                setTitleText(getResources().getString(R.string.title_information));
                refreshButton.setVisibility(View.GONE);
                trackScreen(R.string.analyticsTrackerScreenNameInformation);

                //User is currently on manual-section or contact-details section and presses the info tab again - switch back to the info main fragment.
                if (AllPlantsFragment.isOnScreen || LegalInformationFragment.isOnScreen) {
                    // Unlike the bottom navigation handler, this path resets only the plants and
                    // legal-information sub-screens.
                    AllPlantsFragment.isOnScreen = false;
                    LegalInformationFragment.isOnScreen = false;
                    InformationPlaceholderFragment.getInstance().showMainFragment();
                }

                break;
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Applies watch commands sent as local broadcasts. Each setting extra is handed to its own
     * thread, and a missing extra gives null, which makes that runnable return at once. Only the
     * settings present in the intent are therefore applied.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("path");
            String targetTemp = intent.getStringExtra("targetTempIncrease");
            String boosterTemp = intent.getStringExtra("boosterChanged");
            String vibrationValue = intent.getStringExtra("vibrationChanged");
            String lampValue = intent.getStringExtra("lampChanged");
            String ledBrightnessValue = intent.getStringExtra("ledBrightnessChanged");

            Runnable targetTempRunnable = new TargetTempRunnable(targetTemp);
            Runnable boosterTempRunnable = new BoosterTempRunnable(boosterTemp);
            Runnable vibrationSwitchRunnable = new VibrationSwitchRunnable(vibrationValue);
            Runnable lampSwitchRunnable = new LampSwitchRunnable(lampValue);
            Runnable ledBrightnessRunnable = new LEDBrightnessRunnable(ledBrightnessValue);

            new Thread(targetTempRunnable).start();
            new Thread(boosterTempRunnable).start();
            new Thread(vibrationSwitchRunnable).start();
            new Thread(lampSwitchRunnable).start();
            new Thread(ledBrightnessRunnable).start();

            // A target temperature in whole degrees comes in the "message" extra, which defaults
            // to -1 when absent. Example: 185 with a device connected writes 1850 and shows a
            // toast with the new temperature; if the write fails or no device is connected, only
            // an error toast appears.
            if ("/sub-vap/temperature/target/plant".equals(path)) {
                int value = intent.getIntExtra("message", -1);
                if (MVapMainActivity.isConnectedWithDevice()) {
                    if(updateTargetTemperature(value)){
                        Toast.makeText(context, getString(R.string.toast_temperature_set, MVapUtility.createTemperatureString(context, value)), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Setting target temperature failed", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "no vaporizer connected", Toast.LENGTH_SHORT).show();
                }
            } else if("/sbbs/navhomeicon".equals(path)) {
                boolean showHomeButton = intent.getBooleanExtra("value",false);
                // The boolean "value" extra picks the header icon: true shows the home icon, false
                // shows the back arrow.
                setNavHomeIconVisible(showHomeButton);
            } else if("/sbbs/disconnect".equals(path)) {
                // A disconnect from the watch goes through the same finish path as the header back
                // button: the connection is closed and StartActivity opened.
                finish(null,true);
            }
        }
    }

    /**
     * Runs off the main thread. The null check lets MessageReceiver start it for every broadcast,
     * even one that carries no target value.
     */
    private class TargetTempRunnable implements Runnable {

        String targetTemp;

        TargetTempRunnable(String targetTemp) {
            this.targetTemp = targetTemp;
        }

        @Override
        public void run() {
            if (targetTemp == null) return;
            tempFrag.targetFromWatch(targetTemp);
        }
    }

    /**
     * Same pattern as TargetTempRunnable, for the booster temperature string.
     */
    private class BoosterTempRunnable implements Runnable {

        String boosterTemp;

        BoosterTempRunnable(String boosterTemp) {
            this.boosterTemp = boosterTemp;
        }

        @Override
        public void run() {
            if (boosterTemp == null) return;
            tempFrag.boosterFromWatch(boosterTemp);
        }
    }

    /**
     * Also returns while the settings tab has no instance, because the value would have nowhere to
     * go.
     */
    private class VibrationSwitchRunnable implements Runnable {

        String vibrationSwitch;

        VibrationSwitchRunnable(String vibrationSwitch) {
            this.vibrationSwitch = vibrationSwitch;
        }

        @Override
        public void run() {
            if (vibrationSwitch == null || SettingsTabFragment.getInstance() == null) return;
            SettingsTabFragment.getInstance().vibrationSwitchFromWatch(vibrationSwitch);
        }
    }

    /**
     * Same pattern as VibrationSwitchRunnable, for the indicator lamp value.
     */
    private class LampSwitchRunnable implements Runnable {

        String lampLightSwitch;

        LampSwitchRunnable(String lampLightSwitch) {
            this.lampLightSwitch = lampLightSwitch;
        }

        @Override
        public void run() {
            if (lampLightSwitch == null || SettingsTabFragment.getInstance() == null) return;
            SettingsTabFragment.getInstance().indicationLampSwitchFromWatch(lampLightSwitch);
        }
    }

    /**
     * Same pattern again, for the LED brightness value.
     */
    private class LEDBrightnessRunnable implements Runnable {

        String ledBrightnessValue;

        LEDBrightnessRunnable(String ledBrightnessValue) {
            this.ledBrightnessValue = ledBrightnessValue;
        }

        @Override
        public void run() {
            if (ledBrightnessValue == null || SettingsTabFragment.getInstance() == null) return;
            SettingsTabFragment.getInstance().ledBrightnessFromWatch(ledBrightnessValue);
        }
    }

    /**
     * Sends one message to every watch node that is connected when run() starts. Both await()
     * calls block, so run() must stay off the main thread; the caller in onCreate uses start().
     */
    public class SendToDataLayerThread extends Thread {
        String path;
        String message;

            // Constructor to send a message to the data layer
            SendToDataLayerThread(String p, String msg) {
                path = p;
                message = msg;
            }

            public void run() {
                // getConnectedNodes waits for the client to answer. With no connected nodes the
                // loop sends nothing.
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                for (Node node : nodes.getNodes()) {
                    // The message string is sent as bytes in the platform default charset under
                    // the given path. Each node's result is only logged, and a failed send is not
                    // retried.
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), path, message.getBytes()).await();
                    if (result.getStatus().isSuccess()) {
                        Log.v("myTag", "Message: {" + message + "} sent to: " + node.getDisplayName());
                        Log.v("myTag","Message ="+ message);
                    }
                    else {
                        // Log an error
                        Log.v("myTag", "ERROR: failed to send Message");
                    }
                }
            }
    }

    /**
     * On a tab's root screen the header back button leaves for StartActivity with a slide-right
     * animation; inside a sub-screen it asks the tab to go back one level. A tab that is not an
     * ITabFragment always leaves.
     */
    private void handleHeaderBackButton() {
        if (active instanceof ITabFragment) {
            ITabFragment fragment = (ITabFragment)active;
            if (fragment.isOnRootFragment()) {
                finish(null, true);
                overridePendingTransition(R.anim.enter_in_left, R.anim.exit_out_right);
            } else {
                fragment.onBackPressed();
            }
        } else {
            finish(null, true);
            overridePendingTransition(R.anim.enter_in_left, R.anim.exit_out_right);
        }
    }

    /**
     * Hides the active fragment and shows nextFrag in one transaction, then makes nextFrag active,
     * after first calling onLostFocus on the old tab. The header icon is set to home and then to
     * the new tab's root state, so a tab that is not an ITabFragment keeps the home icon. A null
     * argument does nothing.
     */
    private void switchFragment(Fragment nextFrag) {
        if (nextFrag != null) {
            if (active instanceof ITabFragment) {
                ((ITabFragment)active).onLostFocus();
                setNavHomeIconVisible(true);
            }
            fm.beginTransaction().hide(active).show(nextFrag).commit();
            active = nextFrag;
            if (active instanceof ITabFragment) {
                setNavHomeIconVisible(((ITabFragment)active).isOnRootFragment());
            }
        }
    }

    private void trackScreen(int screenNameResId) {
        // Every screen is recorded under the same device type constant.
        AnalyticsTracker.getInstance().trackScreen(this, screenNameResId, Konstanten.TYPE_CRAFTY1);
    }

    /**
     * Sets the current shown fragment in case it is not null and differs from the current one.
     * @param newFragment the current or new Fragment which needs to be shown
     */
    public static void setCurrentShownFragment(Fragment newFragment) {
        // Fragments are compared by identity, so passing the fragment already recorded changes
        // neither the field nor the title. The title is chosen by the first matching instanceof
        // test; a type not listed is recorded without a title change.
        if (newFragment != null) {
            if (newFragment != currentFragment) {
                try {
                    currentFragment = newFragment;

                    if (currentFragment instanceof TemperatureTabFragment) {
                        setTitleText(newFragment.getString(R.string.title_temperature));
                    } else if (currentFragment instanceof SettingsTabFragment) {
                        setTitleText(newFragment.getString(R.string.title_settings));
                    } else if (currentFragment instanceof DeviceTabFragment) {
                        setTitleText(newFragment.getString(R.string.device_name_crafty));
                    } else if (currentFragment instanceof InformationTabFragment) {
                        setTitleText(newFragment.getString(R.string.title_information));
                    } else if (currentFragment instanceof AlarmtoneFragment) {
                        setTitleText(newFragment.getString(R.string.title_settings));
                    } else if (currentFragment instanceof DiagnosticFragment) {
                        setTitleText(newFragment.getString(R.string.title_diagnostic));
                    } else if (currentFragment instanceof AllPlantsFragment) {
                        setTitleText(newFragment.getString(R.string.title_information));
                    } else if (currentFragment instanceof LegalInformationFragment) {
                        setTitleText(newFragment.getString(R.string.title_information));
                    }
                } catch (Exception e) {
                    // getString throws when the fragment is not attached. setTitleText ignores
                    // this empty fallback, so the title then stays as it was.
                    setTitleText("");
                }
            }
        }
    }

    /**
     * Method to set the title in the top navigation to Temperature
     */
    public void setTitleTextTemperature() {
        setTitleText(getResources().getString(R.string.title_temperature));
    }

    /**
     * Method to set the title of the top navigation
     * @param title Text which needs to be set in the top navigation
     */
    public static void setTitleText(String title) {
        // Null and empty titles are ignored; any other title is shown upper-cased in the default
        // locale. titleTextView must already have been found in onCreate.
        if (title != null) {
            if (!title.equals("")) {
                titleTextView.setText(title.toUpperCase());
            }
        }
    }

    public void showStartFragment() {
        // Runs on the UI thread. When the pager is not on page 0, onPageSelected(0) first sets the
        // title, refresh button and tracking, and then the pager moves; when page 0 is already
        // shown, nothing happens.
        runOnUiThread(() -> {
            if (mViewPager.getCurrentItem() != 0) {
                onPageSelected(0);
                mViewPager.setCurrentItem(0);
            }
        });
    }

    public void lookForCraftyResult(boolean deviceFound) {
        // When the stored serial is the not-available marker (nothing saved, or checkConnection
        // cleared it), the connect popup is shown. When a saved serial is among the scan results,
        // the connector connects to it at once and the popup closes. A false argument does
        // nothing.
        if (deviceFound) {
            SharedPreferences preferences = MVapUtility.getPrefs(MVapMainActivity.this);
            String sn = preferences.getString("serialNumber", getResources().getString(R.string.not_available));
            if (sn.equals(getResources().getString(R.string.not_available))) {
                runOnUiThread(() -> {
                    dismiss(alertNoVaporizer);
                    showPopupConnect(MVapMainActivity.this);
                });
            } else {
                setSerialNumber(sn);
                if (connector.doesDevicesContainSerialNumber(sn)) {
                    connector.connectToGattAndGetData();
                    dismiss(popupConnect);
                }
            }
        }
    }

    /**
     * Ignores a null dialog and does nothing once the activity is finishing or destroyed. An
     * IllegalArgumentException from a dialog whose window is no longer attached is logged instead
     * of thrown.
     */
    private void dismiss(Dialog dialog) {
        if (dialog == null || isFinishing() || isDestroyed()) { return; }
        else if (dialog.isShowing()) {
            try { dialog.dismiss(); } catch (IllegalArgumentException e) { Log.d(TAG, e.getMessage()); }
        }
    }

    public static void showInfoDialog(Activity activity, int dialogTextResId, boolean startScanAfterDismiss) {
        // Text comes from a resource id: the text argument is null, so the private overload reads
        // the id.
        showInfoDialog(activity, null, dialogTextResId, startScanAfterDismiss);
    }

    public static void showInfoDialog(Activity activity, String dialogText, boolean startScanAfterDismiss) {
        // A null string becomes empty, so the private overload still takes the text branch and
        // never reads resource id 0.
        showInfoDialog(activity, dialogText==null?"":dialogText, 0, startScanAfterDismiss);
    }

    private static void showInfoDialog(Activity activity, String dialogText, int dialogTextResId, boolean startScanAfterDismiss) {
        // Shows a simple OK dialog, but not for a finishing or destroyed activity. When
        // startScanAfterDismiss is true, OK also starts a scan that reopens the connect popup 500
        // ms later.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) { return; }
        final Dialog info_dialog = new Dialog(activity);
        info_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        info_dialog.setContentView(R.layout.popup_mvap_dialog);
        TextView textview = (TextView) info_dialog.findViewById(R.id.popupDialogText);
        if (dialogText != null) {
            textview.setText(dialogText);
        } else {
            textview.setText(dialogTextResId);
        }
        MVapUtility.setTypeface(textview, MVapUtility.createTypefaceDefault(activity));
        Button buttonOk = (Button) info_dialog.findViewById(R.id.popupDialogOkButton);
        buttonOk.setOnClickListener(view -> {
            info_dialog.dismiss();
            if (startScanAfterDismiss) { startScan(activity, true); }
        });
        info_dialog.show();
    }

    public static void startScan(Activity activity, boolean afterDialog) {
        // The scan starts at once. With afterDialog, the popup is reopened 500 ms later through a
        // new Handler on the calling thread, which must have a Looper.
        if (afterDialog) {
            new Handler().postDelayed(() -> showPopupConnect(activity), 500);
        }
        startScanForBLEDevices();
    }

    public static void setMargins (View view, int left, int top, int right, int bottom) {
        // Only views whose layout params support margins are changed; any other view is left as it
        // is.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public static void serialBoxWidthChange(Activity activity, View[] boxes) {
        // Scales the eight serial boxes and the input field by the system font scale. Example:
        // fontScale 1.3 with a 40-pixel box gives a width of 52 and margins of (int)5.2 = 5 on
        // every side; at scale 1.0 the widths stay and the margins become 3. The field width is
        // computed once before the loop, so setting it on each pass still scales it only once.
        float scale = activity.getResources().getConfiguration().fontScale;
        EditText serialNumberEditText = (EditText) popupConnect.findViewById(R.id.snEditText);
        float editTextWidth = serialNumberEditText.getLayoutParams().width * scale;
        for (View box : boxes) {
            float boxWidth = box.getLayoutParams().width * scale;
            if (scale != 1.0f) {
                int margin = (int) (4.0f * scale);
                setMargins(box, margin, margin, margin, margin);
                box.getLayoutParams().width = (int) boxWidth;
                serialNumberEditText.getLayoutParams().width = (int) editTextWidth;
            } else if (scale == 1.0f) {
                setMargins(box, 3, 3, 3, 3);
            }
        }
    }

    public static void showPopupConnect(Activity act) {
        // Returns early for a finishing or destroyed activity and while the popup is already
        // showing, so repeated calls never stack a second connect dialog.
        if (act == null || act.isFinishing() || act.isDestroyed()) { return; }
        if (popupConnect != null && popupConnect.isShowing()) { return; }
        popupConnect = new Dialog(act);

        popupConnect.requestWindowFeature(Window.FEATURE_NO_TITLE);

        popupConnect.setCancelable(false);
        popupConnect.setContentView(R.layout.popup_mvap_connect);

        TextView text = (TextView) popupConnect.findViewById(R.id.popupText);
        EditText edittext = (EditText) popupConnect.findViewById(R.id.snEditText);
        TextView knownDeviceText = (TextView) popupConnect.findViewById(R.id.popupKnownText);
        // The new filters go in front of any filters from the layout: AlphaNumericInputFilter
        // first, then upper case, then a length of at most 8 characters, so the watcher never sees
        // more than 8.
        List<InputFilter> inputFilters = new ArrayList<>(Arrays.asList(edittext.getFilters()));
        inputFilters.add(0, new AlphaNumericInputFilter());
        inputFilters.add(1, new InputFilter.AllCaps());
        inputFilters.add(2, new InputFilter.LengthFilter(8));
        edittext.setFilters(inputFilters.toArray(new InputFilter[inputFilters.size()]));
        // A font failure only logs a warning; the dialog still works with the default fonts.
        try {
            edittext.setTypeface(Typeface.createFromAsset(act.getAssets(), "fonts/VeraMono.ttf"));
            Typeface typeface = MVapUtility.createTypefaceDefault(act);
            text.setTypeface(typeface);
            knownDeviceText.setTypeface(typeface);
        } catch (Exception e) {
            Log.w(TAG, "Couldn't change font! (showPopup)");
        }

        View[] snInputBoxes = new View[]{
                popupConnect.findViewById(R.id.snInputBox1),
                popupConnect.findViewById(R.id.snInputBox2),
                popupConnect.findViewById(R.id.snInputBox3),
                popupConnect.findViewById(R.id.snInputBox4),
                popupConnect.findViewById(R.id.snInputBox5),
                popupConnect.findViewById(R.id.snInputBox6),
                popupConnect.findViewById(R.id.snInputBox7),
                popupConnect.findViewById(R.id.snInputBox8)
        };
        serialBoxWidthChange(act, snInputBoxes);

        String deviceName = act.getString(R.string.device_name_crafty);
        text.setText(act.getString(R.string.popup_connect_to_new_device, deviceName));
        knownDeviceText.setText(act.getString(R.string.popup_connect_to_known_device, deviceName));

        TextPaint textPaint = edittext.getPaint();
        act.getResources().getDisplayMetrics();
        // Before Lollipop the field width is set to 6.6 times the width of the letter A.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int minWidth = (int) (textPaint.measureText("A") * 6.6);
            edittext.setMinWidth(minWidth);
            edittext.getLayoutParams().width = minWidth;
            edittext.requestLayout();
        }

        TextWatcher serialNumberWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // The box for the last typed character is marked filled and the next box empty.
                // Example: going from 2 to 3 characters fills box 3 and empties box 4, and
                // deleting back to 2 fills box 2 and empties box 3.
                int charCount = s.toString().length();

                switch(charCount) {
                    case 0: {
                        popupConnect.findViewById(R.id.snInputBox1).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    } case 1: {
                        popupConnect.findViewById(R.id.snInputBox1).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox2).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    } case 2: {
                        popupConnect.findViewById(R.id.snInputBox2).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox3).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    } case 3: {
                        popupConnect.findViewById(R.id.snInputBox3).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox4).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    } case 4: {
                        popupConnect.findViewById(R.id.snInputBox4).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox5).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    } case 5: {
                        popupConnect.findViewById(R.id.snInputBox5).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox6).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    } case 6: {
                        popupConnect.findViewById(R.id.snInputBox6).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox7).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    } case 7: {
                        popupConnect.findViewById(R.id.snInputBox7).setBackgroundResource(R.drawable.serial_number_input_box);
                        popupConnect.findViewById(R.id.snInputBox8).setBackgroundResource(R.drawable.serial_number_input_box_empty);
                        break;
                    } case 8: {
                        popupConnect.findViewById(R.id.snInputBox8).setBackgroundResource(R.drawable.serial_number_input_box);
                        break;
                    }
                    default: { break; }
                }
                // At 8 characters the cursor is hidden and the serial is checked against the
                // current scan results. A match connects; anything else, including BLE being
                // disabled, plays the red flash and leaves the text in place.
                edittext.setCursorVisible(charCount < 8);
                if (charCount == 8) {
                    final String serialNumber = s.toString();
                    if(ENABLE_BLE && connector.doesDevicesContainSerialNumber(serialNumber)){
                        connect(act, serialNumber);
                    } else {
                        playFalseSerialNumberAnimation(act);
                    }
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {}
        };

        edittext.addTextChangedListener(serialNumberWatcher);

        Button cancelButton = (Button) popupConnect.findViewById(R.id.popupButtonCancel);
        // Cancel stops scanning and broadcasts the "/sbbs/disconnect" path, the same path
        // MessageReceiver answers by finishing to StartActivity, then closes the popup.
        cancelButton.setOnClickListener(arg0 -> {
            if (connector != null) {
                connector.stopScanForBLEDevices();
            }

            MVapUtility.broadcast(popupConnect.getContext(),
                    "/sbbs/disconnect",
                    "",
                    Konstanten.Source.PROGRAM);

            popupConnect.dismiss();
        });
        // Known serials are the saved set plus the last used serial. They are merged in a HashSet
        // so a serial present in both appears once; null entries and the not-available marker are
        // left out.
        Set<String> prevKnownCrafties = new HashSet<>();
        SharedPreferences prefs = MVapUtility.getPrefs(act);
        Set<String> crafties = prefs.getStringSet("knownCraftys", null);
        if (crafties != null) {
            for (String elem : crafties) {
                if (elem != null) {
                    prevKnownCrafties.add(elem);
                }
            }
        }
        String lastSn = prefs.getString("serialNumber", null);
        if (lastSn != null && !lastSn.isEmpty() && !lastSn.equals(act.getResources().getString(R.string.not_available))) {
            prevKnownCrafties.add(lastSn);
        }
        LinearLayout knownDevices = (LinearLayout) popupConnect.findViewById(R.id.popupKnownDevicesLayout);
        for (final String knownSn : prevKnownCrafties) {
            // Each known serial gets one inflated row whose button shows the serial. Availability
            // tags are added later by showKnownDevicesAvailability.
            View view = act.getLayoutInflater().inflate(R.layout.popup_mvap_connect_known_device, null);
            Button button = (Button) view.findViewById(R.id.popupConnectDevice);
            button.setText(knownSn);

            // A tap connects only when the availability pass tagged the button with TAG_AVAILABLE;
            // tapping a serial that is out of range does nothing.
            button.setOnClickListener(v -> {
                if (TAG_AVAILABLE.equals(v.getTag())) {
                    connect(act, knownSn);
                    AnalyticsTracker.getInstance().trackTouch("connect", Konstanten.TYPE_CRAFTY1);
                }
            });

            // Fires the click on ACTION_DOWN and recolours the text: white while pressed, then
            // full orange for an available serial or transparent orange for an unavailable one. It
            // returns false, so the view's own touch handling, long press included, still runs.
            button.setOnTouchListener((v, event) -> {
                Button btn = (Button)v;
                int evt = event.getAction();
                if (btn.getTag() != null) {
                    if (evt==MotionEvent.ACTION_DOWN) {
                        btn.performClick();
                        btn.setTextColor(Color.WHITE);
                    } else if (evt==MotionEvent.ACTION_UP || evt==MotionEvent.ACTION_CANCEL || evt == MotionEvent.ACTION_BUTTON_RELEASE || evt == MotionEvent.ACTION_HOVER_EXIT) {
                        btn.setTextColor(act.getResources().getColor(R.color.Orange));
                    }
                } else {
                    if (evt==MotionEvent.ACTION_DOWN) {
                        btn.performClick();
                        btn.setTextColor(Color.WHITE);
                    } else if (evt==MotionEvent.ACTION_UP || evt==MotionEvent.ACTION_CANCEL || evt == MotionEvent.ACTION_BUTTON_RELEASE || evt == MotionEvent.ACTION_HOVER_EXIT) {
                        btn.setTextColor(act.getResources().getColor(R.color.OrangeTransparent));
                    }
                }
                return false;
            });
            // A long press offers removal, after a confirmation dialog, only for an untagged
            // (unavailable) serial. The listener returns true in every case, so the event is
            // always consumed.
            button.setOnLongClickListener(view1 -> {
                if (view1.getTag() == null) {
                    removeKnownDevice(act, view1, prevKnownCrafties);
                }
                return true;
            });
            knownDevices.addView(view);
        }

        // With known devices the keyboard stays hidden, and availability is applied at once from
        // any scan results the connector already holds.
        if (prevKnownCrafties.size() > 0) {
            edittext.clearFocus();
            popupConnect.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            showKnownDevicesAvailability(act, popupConnect);
        }
        if (!act.isFinishing() && !act.isDestroyed()) {
            popupConnect.show();
            if (prevKnownCrafties.size() > 0) {
                popupConnect.findViewById(R.id.popupKnownText).setVisibility(View.VISIBLE);
                knownDevices.setVisibility(View.VISIBLE);
                popupConnect.findViewById(R.id.popupKnownDevicesBottomMargin).setVisibility(View.VISIBLE);
                edittext.clearFocus();
                popupConnect.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            } else {
                popupConnect.findViewById(R.id.popupKnownText).setVisibility(View.GONE);
                knownDevices.setVisibility(View.GONE);
                popupConnect.findViewById(R.id.popupKnownDevicesBottomMargin).setVisibility(View.GONE);
                // With no known devices, a synthetic down/up tap at (100, 0) is sent to the serial
                // field 200 ms after the dialog is shown.
                delayer.postDelayed(() -> {
                    // Simulate a click -> Display Keyboard and put cursor in the SN-Field
                    long upTime = SystemClock.uptimeMillis();
                    edittext.dispatchTouchEvent(
                            MotionEvent.obtain(upTime, upTime, MotionEvent.ACTION_DOWN, 100, 0, 0));
                    edittext.dispatchTouchEvent(
                            MotionEvent.obtain(upTime, upTime, MotionEvent.ACTION_UP, 100, 0, 0));
                }, 200);
            }
        }
    }

    public static void showKnownDevicesAvailability(Activity activity, final Dialog dlg) {
        // Restyles every known-device row on the UI thread from the connector's current scan
        // results. A serial in range gets the normal background, full orange text and
        // TAG_AVAILABLE; any other gets the unreachable background, transparent orange text and no
        // tag.
        if (dlg == null || connector == null) { return; }
        activity.runOnUiThread(() -> {
            LinearLayout knownDevicesLayout = (LinearLayout) dlg.findViewById(R.id.popupKnownDevicesLayout);
            int colorActive = activity.getResources().getColor(R.color.Orange);
            int colorInactive = activity.getResources().getColor(R.color.OrangeTransparent);
            for (int i = 0; i < knownDevicesLayout.getChildCount(); i++) {
                View view = knownDevicesLayout.getChildAt(i);
                Button button = (Button) view.findViewById(R.id.popupConnectDevice);
                String sn = button.getText().toString();
                if (connector.doesDevicesContainSerialNumber(sn)) {
                    // A pressed button keeps its current look, but its tag is still updated, so
                    // the tap and long-press rules follow the latest scan.
                    if (!button.isPressed()) {
                        button.setBackground(activity.getResources().getDrawable(R.drawable.button_background));
                        button.setTextColor(colorActive);
                    }
                    button.setTag(TAG_AVAILABLE);
                } else {
                    if (!button.isPressed()) {
                        button.setBackground(activity.getResources().getDrawable(R.drawable.button_unreachable_background));
                        button.setTextColor(colorInactive);
                    }
                    button.setTag(null);
                }
            }
        });
    }

    private static void connect(Context context, final String sn) {
        // Connects to the given serial and closes the popup, then stores it as the last serial and
        // adds it to the known set. Needs a non-null connector and popupConnect.
        setSerialNumber(sn);
        connector.connectToGattAndGetData();
        popupConnect.dismiss();

        SharedPreferences prefs = MVapUtility.getPrefs(context);
        prefs.edit().putString("serialNumber", sn).apply();
        // The set returned by getStringSet is copied into a new HashSet before the serial is
        // added, because the SharedPreferences contract forbids changing the returned set.
        Set<String> crafties = prefs.getStringSet("knownCraftys", new HashSet<>());
        if (!crafties.contains(sn)) {
            Set<String> newIds = new HashSet<>();
            newIds.addAll(crafties);
            newIds.add(sn);
            prefs.edit().putStringSet("knownCraftys", newIds).apply();
        }
    }

    private static void playFalseSerialNumberAnimation(final Context context) {
        // Recursive flash. Each call colours the text (even steps red, odd steps black) and
        // schedules the next step 500 ms later; at step 6 it resets the counter to 0, sets black
        // and stops.
        EditText serialNumberEditText = (EditText) popupConnect.findViewById(R.id.snEditText);
        if(mFalseSerialNumberAnimationCounter >= FALSE_SERIAL_NUMBER_ANIMATION_ITERATIONS) {
            mFalseSerialNumberAnimationCounter = 0;
            serialNumberEditText.setTextColor(context.getResources().getColor(android.R.color.black));
            return;
        }
        if(mFalseSerialNumberAnimationCounter % 2 == 0) {
            serialNumberEditText.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
        } else {
            serialNumberEditText.setTextColor(context.getResources().getColor(android.R.color.black));
        }
        mFalseSerialNumberAnimationHandler.postDelayed(() -> {
            mFalseSerialNumberAnimationCounter++;
            playFalseSerialNumberAnimation(context);
        }, FALSE_SERIAL_NUMBER_ANIMATION_FREQUENCY);
    }

    public void scanStarted() {
        // All three scan callbacks just refresh known-device availability.
        showKnownDevicesAvailability();
    }

    public void newDeviceFound(String sn) {
        showKnownDevicesAvailability();
    }

    public void knownDeviceFound(String sn) {
        showKnownDevicesAvailability();
    }

    public void showKnownDevicesAvailability() {
        // Acts only while the connect popup is showing, so scan events do nothing once the popup
        // has closed.
        if (popupConnect != null && popupConnect.isShowing()) {
            showKnownDevicesAvailability(this, popupConnect);
        }
    }

    @Override
    public void onBackPressed() {
        // A first press goes back inside the active tab, or at a tab root finishes to
        // StartActivity, and opens a 300 ms window. A second press inside that window cancels the
        // delayed disconnect, closes the connection and finishes without opening StartActivity.
        if(doubleClicked) {
            doubleClicked = false;
            delayer.removeCallbacks(disconnectTimer);
            closeConnection();
            finish();
        } else {
            doubleClicked = true;
            delayer.postDelayed(() -> doubleClicked = false, 300);
            boolean finish = true;
            if (active instanceof ITabFragment) {
                ITabFragment fragment = (ITabFragment)active;
                if (!fragment.isOnRootFragment()) {
                    fragment.onBackPressed();
                    finish = false;
                }
            }
            if (finish) {
                finish(null, true);
                overridePendingTransition(R.anim.enter_in_left, R.anim.exit_out_right);
            }
        }
    }

    /**
     * Closes an existing Dialog and finishes current Activity.
     * @param dialogInterface DialogInterface or null to be dismissed
     * @param startMainActivity true: StartActivity will be started.
     */
    private void finish(DialogInterface dialogInterface, boolean startMainActivity) {
        // The pending delayed disconnect is removed and the connection closed before anything
        // else, so the timer cannot fire after the activity has gone.
        delayer.removeCallbacks(disconnectTimer);
        closeConnection();
        if (dialogInterface != null) {
            dialogInterface.dismiss();
        }
        if (startMainActivity) {
            //remove pre-selected settings for autostart
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("autostart.type").apply();

            // StartActivity receives "startanim" set to false, and the slide animation matches the
            // one used by the back paths.
            Intent intent = new Intent(getApplicationContext(), StartActivity.class);
            intent.putExtra("startanim", false);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_in_left, R.anim.exit_out_right);
        }
        finish();
    }

    public static void alarm(Activity activity) {
        SharedPreferences prefs = MVapUtility.getPrefs(activity);
        String alert = prefs.getString("alarmTone", "None");
        // A notification is posted only while the activity is in the background and either a tone
        // or vibration is set. vibrate and playAlert run in every case and check their own
        // settings, so in the foreground the alarm is sound and vibration only.
        if ((isActivityInBackground && (!alert.equals("None") || SettingsTabFragment.useVibration()))) {
            showNotification(activity);
        }
        vibrate(activity);
        playAlert(activity);
    }

    private static void showNotification(Activity activity){
        // Builds a small-icon notification that reopens this activity with its own launch intent
        // and cancels itself when tapped.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "S&B App")
            .setSmallIcon(R.drawable.ic_sb_notif)
            .setContentTitle(activity.getResources().getString(R.string.app_name))
            .setContentText(activity.getResources().getString(R.string.notification_message));

        final NotificationManager service = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications show only in a channel from API 26: the one the Volcano screen creates too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.createNotificationChannel(new NotificationChannel("S&B App", "S&B App", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed id makes each new alarm replace the previous notification instead of adding
        // another one.
        final int id = 1337;

        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its extras
        // from the current intent.
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, activity.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        final Notification notification = builder.build();
        service.notify(id, notification);
    }

    public static void vibrate(Context context) {
        // Two 250 ms pulses: the second is posted 300 ms after the first starts, which leaves a 50
        // ms gap. Nothing happens when vibration is turned off in the settings tab.
        if (SettingsTabFragment.useVibration()) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATION_DURATION);
            delayer.postDelayed(() -> vibrator.vibrate(VIBRATION_DURATION), TIME_BETWEEN_VIBRATION);
        }
    }

    public static void playAlert(Activity activity) {
        SharedPreferences prefs = MVapUtility.getPrefs(activity);
        // The "alarmTone" preference names the tone: a custom tone is read from its file path, and
        // a bundled one from the assets folder "alerts/".
        String alertFile = prefs.getString("alarmTone", "None");
        try {
            // Any tone still playing is stopped first, so alarms never overlap, and the previous
            // player is released. "None" then means silence.
            if (mPlayer != null && mPlayer.isPlaying()) { mPlayer.stop(); }
            if (mPlayer != null) { mPlayer.release(); }
        } catch (Exception e) {
            //Do nothing
        }
        if (alertFile.equals("None")) { return; }
        // An IOException while loading is printed and no tone plays. mPlayer then refers to an
        // unprepared player, which the next call releases.
        try {
            mPlayer = new MediaPlayer();
            boolean custom = MVapUtility.isCustomAlarmtone(alertFile);
            if (custom) {
                Uri uriFromPath = Uri.fromFile(new File(alertFile));
                mPlayer.setDataSource(activity, uriFromPath);
            } else {
                AssetFileDescriptor descriptor = activity.getAssets().openFd("alerts/" + alertFile);
                mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            mPlayer.prepare();
            mPlayer.setLooping(false);
            mPlayer.start();
            // Custom tones are stopped after 10 seconds by a CountDownTimer, created on the UI
            // thread because it needs a Looper; bundled tones play to their end.
            if (custom) {
                activity.runOnUiThread(() ->
                    new CountDownTimer(10000,1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Not used
                        }

                        @Override
                        public void onFinish() {
                            try {
                                if (mPlayer.isPlaying()) { mPlayer.stop(); }
                            } catch (Exception ignored) {}
                        }
                    }.start()
                );
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the Serialnumber of the vaporizer in {@link BLEConnectorCrafty}
     * @param sn the serialnumber of the vaporizer
     */
    public static void setSerialNumber(String sn) {
        // Does nothing when BLE is disabled and connector is null.
        if (connector != null) {
            connector.setCraftyDevice(sn);
        }
    }

    /**
     * Resets the Tab-Fragments (after different serial number was entered for example)
     */
    public static void resetTabs() {
        // Each tab is reset only if it has an instance, so this can run before the tabs exist.
        if (TemperatureTabFragment.getInstance() != null) {
            TemperatureTabFragment.getInstance().resetTemperatureFragment();
        }

        if (DevicePlaceholderFragment.getInstance() != null) {
            DevicePlaceholderFragment.getInstance().resetSavedInstanceState();
        }

        if (SettingsPlaceholderFragment.getInstance() != null) {
            SettingsPlaceholderFragment.getInstance().resetSavedInstanceState();
        }
    }

    public static void disconnectForConnectingToOtherBLEDevice(){
        // Views and the standby countdown are cleared before disconnectBLE, so no values from the
        // old device remain when another one connects. Needs connector and a DeviceTabFragment
        // instance.
        resetTabs();
        connector.getActivity().resetStandbyCountdown();
        DeviceTabFragment.getInstance().resetView();
        connector.disconnectBLE();
    }

    private static void closeConnection() {
        // The tab resets sit in a try block because any of the instances may still be missing. A
        // failure there only logs, and the connector service is stopped either way.
        try {
            //Reset the tabs before the connection is closed.
            TemperatureTabFragment.getInstance().resetTemperatureFragment();
            DevicePlaceholderFragment.getInstance().resetSavedInstanceState();
            SettingsPlaceholderFragment.getInstance().resetSavedInstanceState();
        } catch (Exception e) {
            //Couldn't reset tabs.
            Log.w(TAG, "Couldn't reset views before closing the connection.");
        }
        if (connector != null) {
            connector.stopService();
        }
    }

    public static void disconnectFromBLEDeviceAndService(int delay){
        // Closes the connection after delay milliseconds unless disconnectTimer is removed first;
        // onPause passes ten minutes.
        delayer.postDelayed(disconnectTimer, delay);
    }

    public static void startScanForBLEDevices() {
        if (connector != null) {
            connector.startScanForBLEDevices(1);
        }
    }

    public static boolean resetWorkSettings() {
        // Returns the connector's result; needs a non-null connector.
        return connector.resetWorkSettings();
    }

    /**
     * Method which resets the standby countdown.
     */
    public void resetStandbyCountdown() {
        // Zero makes the next positive countdown count as a fresh start in updateStandbyCountdown.
        lastCountdownValue = 0;
    }

    /**
     * Method to update the standby countdown or indicator, that the vaporizer went into standby.
     * @param remainingSeconds Remaining seconds till vaporizer will be in standby.
     */
    public void updateStandbyCountdown(int remainingSeconds) {
        // Pushes the countdown to the temperature tab and the watch only on a change worth
        // showing: a start from 0 to a positive value while shown, an increase, a value of 0, any
        // negative value, or the first non-negative value after a restart. Example: 0 then 300
        // shows 300, a following 299 is skipped, and a later 0 is shown.
        boolean showStandbyCountdown = TemperatureTabFragment.getInstance().isStandbyCountdownShowing();
        boolean showWearCountdown = BLEConnectorCrafty.isWearCountdownRunning();

        boolean countdownStarted = lastCountdownValue == 0 && remainingSeconds > 0 && showStandbyCountdown;
        boolean wearCountdownStarted = lastCountdownValue == 0 && remainingSeconds > 0 && showWearCountdown;

        boolean updateNeeded = remainingSeconds > lastCountdownValue && showStandbyCountdown;
        boolean wearUpdateNeeded = remainingSeconds > lastCountdownValue && showWearCountdown;

        // A negative value never overwrites the stored value; when nothing is stored yet, it only
        // marks a restart. The branches below then redisplay the stored value.
        if (remainingSeconds >= 0) {
            lastCountdownValue = remainingSeconds;
        } else if (lastCountdownValue == 0) {
            isCountdownRestart.set(true);
        }

        // Computed before the flag is cleared below, so the wear branch sees the same restart as
        // the tab branch.
        boolean countdownRestart = isCountdownRestart.get() && remainingSeconds >= 0;

        if (remainingSeconds >= 0 && remainingSeconds != 0 && !countdownStarted && !updateNeeded && !countdownRestart) {
            //Do nothing
        } else {
            if (countdownRestart) {
                isCountdownRestart.set(false);
            }

            //countdown
            if (TemperatureTabFragment.getInstance() != null) {
                TemperatureTabFragment.getInstance().showStandbyCountdown(lastCountdownValue);
            }
        }
        if (remainingSeconds >= 0 && remainingSeconds != 0 && !wearCountdownStarted && !wearUpdateNeeded && !countdownRestart) {
            //Do nothing
        }
        else {
            //wear countdown
            BLEConnectorCrafty.updateWearStandbyCountdown(lastCountdownValue);
        }
    }

    /**
     * Updates the booster checkbox in tab-view.
     * @param isBoosterOn true, booster is on. false booster is off
     */
    public void updateBoosterOnOff(boolean isBoosterOn) {
        // The switch update runs on the fragment activity's UI thread. Nothing happens while the
        // temperature tab has no instance.
        TemperatureTabFragment tempFrag = TemperatureTabFragment.getInstance();
        if (tempFrag == null) return;
        tempFrag.getActivity().runOnUiThread(() -> {
            if (tempFrag != null) {
                tempFrag.updateBoosterOnOff(isBoosterOn);
            }
        });
    }

    /**
     * Updates the heater on/off switch in the temperature tab.
     * @param heating If <b>true</b>, heating is on. If <b>false</b>, heating is off.
     */
    public void updateHeaterOnOff(boolean heating) {
        if (TemperatureTabFragment.getInstance() != null) {
            TemperatureTabFragment.getInstance().updateHeaterOnOffSwitch(heating);
        }
    }

    public void updateSuperBoosterOnOff(boolean isSuperBoosterOn) {
        if (TemperatureTabFragment.getInstance() != null) {
            TemperatureTabFragment.getInstance().updateSuperBoosterOnOff(isSuperBoosterOn);
        }
    }

    public static boolean writeHeaterStatus(boolean isOn) {
        // The characteristic that is written selects on or off; the payload is a zero short in
        // both cases. Returns whether the write succeeded.
        if (isOn) {
            return BLEConnectorCrafty.writeValueForUUID(BLECharacteristics.HeaterOnUUID, MVapUtility.shortToBytes((short)0));
        } else {
            return BLEConnectorCrafty.writeValueForUUID(BLECharacteristics.HeaterOffUUID, MVapUtility.shortToBytes((short)0));
        }
    }

    public static void writeIndicatorLampStatus(boolean isSwitchLampOn) {
        // Writes the lamp flag into status register 2 through writeValueForRegister. The new state
        // is passed to the connector's wear update only when the write succeeds.
        if (BLEConnectorCrafty.writeValueForRegister(BLECharacteristics.ProjectStatusRegister2UUID, 2, isSwitchLampOn)) {
            connector.updateWearIndicatorLampStatus(isSwitchLampOn);
        }
    }

    public static void writeVibrationCraftyStatus(boolean isSwitchVibrationCraftyOn) {
        // Same as writeIndicatorLampStatus, with a different register argument, for vibration.
        if (BLEConnectorCrafty.writeValueForRegister(BLECharacteristics.ProjectStatusRegister2UUID, 1, isSwitchVibrationCraftyOn)) {
            connector.updateWearVibrationCraftyStatus(isSwitchVibrationCraftyOn);
        }
    }

    public static void writeBluetoothPermanently(boolean isOn) {
        // The value written is the inverse of isOn: true writes false for that register entry.
        BLEConnectorCrafty.writeValueForRegister(BLECharacteristics.ProjectStatusRegister2UUID,
                4096, !isOn);
    }

    public void foundDevice() {
        // Forwards the find result to the device tab when it has an instance.
        if (DeviceTabFragment.getInstance() != null) {
            DeviceTabFragment.getInstance().foundDevice();
        }
    }

    public void findDeviceTimeout() {
        if (DeviceTabFragment.getInstance() != null) {
            DeviceTabFragment.getInstance().findDeviceTimeout();
        }
    }

    public static void activateFindMode(boolean findModeOn) {
        // As in writeBluetoothPermanently, the value written is the inverse of findModeOn.
        BLEConnectorCrafty.writeValueForRegister(BLECharacteristics.ProjectStatusRegister2UUID,
        8, !findModeOn);
    }

    public static void writeLEDBrightness(short brightness) {
        // The wear update runs only when the brightness write succeeds.
        if (BLEConnectorCrafty.writeValueForUUID(BLECharacteristics.LEDBrightnessUUID,
                MVapUtility.shortToBytes(brightness))) {
            connector.updateWearLEDBrightness(brightness);
        }
    }

    public static void writeAutoOffTime(short newAutoOffTime) {
        // Uses the connector's secured write with a fixed second value alongside the new time. On
        // success the standby countdown is reset, so the next report counts as a fresh start.
        if (connector.writeValueForSecuredCharacteristic(BLECharacteristics.AutoOffTimeUUID,
                MVapUtility.shortToBytes(newAutoOffTime),
                MVapUtility.shortToBytes((short)0x032F))) {
            connector.getActivity().resetStandbyCountdown();
        }
    }

    public static boolean updateTargetTemperature(int temperature) {
        // Takes whole degrees and writes tenths, so 185 becomes 1850; the temperature tab is
        // updated only when the write succeeds. The product is cast to short, so inputs above 3276
        // wrap around.
        boolean writeSuccess = writeTargetTemperature((short)(temperature*10));
        if (writeSuccess) {
            TemperatureTabFragment.getInstance().setTargetTemperature(temperature);
        }
        return writeSuccess;
    }

    /**
     * Writes a new target temperature.
     * @param newTemperature the new target-temperature in tenth degrees Celsius (= value of the slider)
     */
    public static boolean writeTargetTemperature (short newTemperature) {
        // Expects tenths of a degree. On success, the wear update and analytics receive whole
        // degrees rounded from tenths (1856 gives round(185.6) = 186), and the standby countdown
        // is reset.
        boolean writeSuccess = BLEConnectorCrafty.writeValueForUUID(BLECharacteristics.TargetTemperatureUUID,
                MVapUtility.shortToBytes(newTemperature));
        if (writeSuccess) {
            long wearTemp = Math.round(0.1f * newTemperature);
            connector.updateWearTargetTemperature(wearTemp);
            AnalyticsTracker.getInstance().trackUiValue(
                    connector.getActivity().getString(R.string.analyticsTrackerUiElementLabelTargetTemperature),
                    wearTemp,
                    Konstanten.TYPE_CRAFTY1
            );
            connector.getActivity().resetStandbyCountdown();
        }
        return writeSuccess;
    }

    public static void writeBoosterTemperature(short newBoosterTemperature) {
        if (BLEConnectorCrafty.writeValueForUUID(BLECharacteristics.BoosterTemperatureUUID,
                MVapUtility.shortToBytes(newBoosterTemperature))) {
            // Same rounding as the target temperature; the standby countdown is not reset here.
            long wearTemp = Math.round(0.1f * newBoosterTemperature);
            connector.updateWearBoosterTemperature(wearTemp);
            AnalyticsTracker.getInstance().trackUiValue(
                    connector.getActivity().getString(R.string.analyticsTrackerUiElementLabelBoosterTemperature),
                    wearTemp,
                    Konstanten.TYPE_CRAFTY1
            );
        }
    }

    public static boolean checkConnection() {
        // Returns whether the connector's device is connected. If it is not, this shows the
        // Bluetooth alert when the adapter is off, clears the tabs, countdown and connection
        // state, stores the not-available marker so lookForCraftyResult shows the popup again, and
        // starts a scan that reopens the popup after 500 ms. With no connector it returns false.
        boolean connected = false;
        if (connector != null) {
            connected = MVapUtility.isConnected(connector.getActivity(), connector.getCraftyDevice());
            if (!connected) {
                if (!MVapUtility.isBluetoothTurnedOn(connector.getActivity())) {
                    connector.getActivity().showNoConnectionAlert();
                }
                MVapMainActivity.resetTabs();
                connector.getActivity().resetStandbyCountdown();
                connector.resetConnectionAttributes(true);
                SharedPreferences preferences = MVapUtility.getPrefs(connector.getActivity());
                String unknownSerialNumber = connector.getActivity().getResources().getString(R.string.not_available);
                preferences.edit().putString("serialNumber", unknownSerialNumber).apply();
                startScan(connector.getActivity(), true);
            }
        }
        return connected;
    }

    public static boolean isConnectedWithDevice() {
        // False when BLE is disabled; otherwise the connector's own state.
        if(connector == null) {
            return false;
        }
        return connector.isConnected();
    }

    public void showLockLoadingScreen() {
        // The state is checked again inside the posted task, because the activity may finish
        // between posting and running. A dialog that is already showing is kept, and the 90-second
        // timeout is armed only when a new overlay is shown.
        if (isFinishing() || isDestroyed()) { return; }
        else runOnUiThread(() -> {
            if ((lockLoadingDialog!=null)&&lockLoadingDialog.isShowing()) {
                return;
            } else if (isFinishing() || isDestroyed()) {
                return;
            }

            lockLoadingDialog = new Dialog(MVapMainActivity.this);
            lockLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            //transparent dialog background
            Window window = lockLoadingDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            lockLoadingDialog.setContentView(R.layout.popup_mvap_connecting);
            lockLoadingDialog.setCancelable(false);

            lockLoadingDialog.show();
            lockLoadingScreenVisible = true;

            noConnection.postDelayed(noConnectionRunnable, 90000);
        });
    }

    public void stopLockLoadingScreen() {
        // Clears the visible flag and removes the pending timeout, so noConnectionRunnable cannot
        // act afterwards.
        dismiss(lockLoadingDialog);
        lockLoadingScreenVisible = false;
        noConnection.removeCallbacks(noConnectionRunnable);
    }

    public void error(int errorCode, String errorText) {
        // The overlay is closed first, so the error toast and the device tab's error handling are
        // not hidden behind it.
        stopLockLoadingScreen();
        Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
        DeviceTabFragment deviceTabFragment = DeviceTabFragment.getInstance();
        if (deviceTabFragment != null) {
            deviceTabFragment.error(errorCode);
        }
    }

    public void checkCleaning(int opHours) {
        // Shows the cleaning reminder at most once for each hours value and serial. The key is the
        // serial followed by "lastHintOpHours", and the dialog appears only when the stored value
        // (-1 if none) is below the current hours: stored 10 with 12 hours shows it and stores 12,
        // and another call with 12 does not. Skipped while the overlay is visible or the hours are
        // 0.
        if (opHours >= 0) {
            operationHours = opHours;
        }

        if (!lockLoadingScreenVisible) {
            if (operationHours > 0) {
                final int hours = operationHours;
                String serialNumber = "";
                if (BLEConnectorCrafty.craftyDevice != null) {
                    serialNumber = BLEConnectorCrafty.craftyDevice.getSerialNumber();
                }
                final String key = serialNumber + "lastHintOpHours";
                SharedPreferences prefs = MVapUtility.getPrefs(this);
                int lastHintOpHours = prefs.getInt(key, -1);

                if (lastHintOpHours < hours) {
                    if (!isFinishing() && !isDestroyed()) {
                        final MVapMainActivity activity = this;
                        runOnUiThread(() -> {
                            CleaningReminderDialog.show(activity, getString(R.string.device_name_crafty), R.string.dialog_cleaning_reminder_instructions_crafty);
                            SharedPreferences prefs1 = MVapUtility.getPrefs(activity);
                            // Stores operationHours as read when the task runs, which can be newer
                            // than hours.
                            prefs1.edit().putInt(key, operationHours).apply();
                        });
                    }
                }
            }
        }
    }

    private void showNoVaporizerAlert() {
        if (isFinishing() || isDestroyed()) { return; }
        runOnUiThread(() -> {
            // Nothing is shown while the connect popup is open. Otherwise an info dialog appears,
            // and the overlay is closed in both cases.
            if ((popupConnect != null) && popupConnect.isShowing()) {
                return;
            }
            if (alertNoVaporizer == null) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                String message = getResources().getString(R.string.alert_no_vap_title) + ". " + getResources().getString(R.string.alert_no_vap_text);
                showInfoDialog(MVapMainActivity.this, message, false);
                stopLockLoadingScreen();
            }
            stopLockLoadingScreen();
        });
    }


    public void showNoConnectionAlert() {
        // With Bluetooth on, the overlay closes and an alert appears whose dismissal leaves for
        // StartActivity. With Bluetooth off, a single enable confirmation is shown, and
        // isEnableBluetoothConfirmDialogShowing stops a second one from stacking.
        if (isFinishing() || isDestroyed()) { return; }
        if (connector == null) {
            Toast.makeText(this, "connector not initialized", Toast.LENGTH_SHORT).show();
            return;
        }
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (alertNoConnection != null && alertNoConnection.isShowing()) {
                return;
            }
            if (MVapUtility.isBluetoothTurnedOn(this)) {
                stopLockLoadingScreen();
                showNoConnectionAlertDialog(MVapMainActivity.this);
            } else {
                if (!isEnableBluetoothConfirmDialogShowing) {
                    isEnableBluetoothConfirmDialogShowing = true;
                    showEnableBluetoothConfirmDialog(MVapMainActivity.this);
                }
            }
        });
    }

    private void showEnableBluetoothConfirmDialog(final Context context) {
        // OK turns the adapter on, or shows the no-connection alert when there is no adapter; No
        // finishes to StartActivity. Both buttons clear the showing flag.
        final Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.confirm_dialog);
        TextView dlgText = (TextView)dlg.findViewById(R.id.popupDialogText);
        dlgText.setText(MVapMainActivity.this.getString(R.string.dialog_bluetooth_deactivated));
        MVapUtility.setTypeface(dlgText, MVapUtility.createTypefaceDefault(context));
        Button okButton = (Button) dlg.findViewById(R.id.popupDialogOkButton);
        okButton.setOnClickListener(view -> {

            BluetoothAdapter bluetooth = MVapUtility.getBluetoothAdapter(context);

            if (bluetooth != null) {
                bluetooth.enable();
            } else {
                showNoConnectionAlertDialog(context);
            }
            isEnableBluetoothConfirmDialogShowing = false;
            dlg.dismiss();
        });
        Button noButton = (Button) dlg.findViewById(R.id.popupDialogNoButton);
        noButton.setOnClickListener(view -> {
            isEnableBluetoothConfirmDialogShowing = false;
            finish(dlg, true);
        });
        dlg.show();
    }

    private void showNoConnectionAlertDialog(Context context) {
        // Not cancelable. OK dismisses it, and the dismiss listener, attached after show, finishes
        // to StartActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.alert_no_bt_title));
        builder.setMessage(context.getResources().getString(R.string.alert_no_bt_text))
            .setCancelable(false)
            .setNeutralButton("OK", (dialog, id) -> alertNoConnection.dismiss());
        alertNoConnection = builder.create();
        alertNoConnection.show();
        alertNoConnection.setOnDismissListener(dialog -> finish(null, true));
    }

    private void showConnectingTimeoutAlert() {
        // Unlike the no-connection alert, dismissing this one keeps the activity open. A timeout
        // alert that is already showing is not shown a second time.
        if (isFinishing() || isDestroyed()) { return; }
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (alertConnectionTimeout != null && alertConnectionTimeout.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(MVapMainActivity.this);
            builder.setTitle(getResources().getString(R.string.alert_connection_timeout_title));
            String deviceName = getResources().getString(R.string.device_name_crafty);
            String message = getResources().getString(R.string.alert_connection_timeout_text, deviceName);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setNeutralButton("OK", (dialog, id) -> alertConnectionTimeout.dismiss());
            alertConnectionTimeout = builder.create();
            alertConnectionTimeout.show();
        });
    }

    private void startService() {
        // Marks the activity as in the foreground, starts the connector service and cancels any
        // pending delayed disconnect.
        isActivityInBackground = false;
        if (connector != null) {
            connector.startService(1);
        }
        delayer.removeCallbacks(disconnectTimer);
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityInBackground = true;
        if (ENABLE_BLE) {
            // Going to the background arms the ten-minute disconnect; onResume cancels it through
            // startService.
            disconnectFromBLEDeviceAndService(TIME_TILL_DISCONNECT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects the watch client each time the activity becomes visible, if it is not already
        // connected.
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static void resetDelayedDisconnectIfBackground() {
        // Only while in the background, restarts the ten-minute window: a call at minute 7 moves
        // the disconnect to minute 17.
        if (isActivityInBackground) {
            delayer.removeCallbacks(disconnectTimer);
            delayer.postDelayed(disconnectTimer, TIME_TILL_DISCONNECT);
        }
    }

    private void setNavHomeIconVisible(boolean visible) {
        // true shows the home icon, false shows the back arrow; the change runs on the UI thread.
        if (navButtonImage == null) return;
        runOnUiThread(() ->
            navButtonImage.setImageResource(visible ? R.drawable.navhomeicon : R.drawable.ic_arrow_backward)
        );
    }

    private static void removeKnownDevice(Context context, final View view, final Set<String> prevKnownCrafties) {
        // Asks for confirmation first; only OK removes the serial, and No just closes the dialog.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);
        TextView text = (TextView)dialog.findViewById(R.id.popupDialogText);
        text.setText(context.getString(R.string.delete_confirm));
        MVapUtility.setTypeface(text, MVapUtility.createTypefaceDefault(context));
        Button buttonOk = (Button) dialog.findViewById(R.id.popupDialogOkButton);
        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            doRemoveKnownDevice(context, view, prevKnownCrafties);
        });
        Button buttonNo = (Button) dialog.findViewById(R.id.popupDialogNoButton);
        buttonNo.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private static void doRemoveKnownDevice(Context context, final View view, final Set<String> prevKnownCrafties) {
        // view is the button, and its parent is the inflated row, which is removed from the list.
        // The remaining set is saved as the known serials.
        ViewGroup parent = (ViewGroup) view.getParent();
        Button button = (Button) view;
        String sn = button.getText().toString();
        prevKnownCrafties.remove(sn);
        MVapUtility.getPrefs(context).edit().putStringSet("knownCraftys", prevKnownCrafties).apply();
        LinearLayout knownDevices = (LinearLayout) popupConnect.findViewById(R.id.popupKnownDevicesLayout);
        knownDevices.removeView(parent);
    }

    private boolean isSet(int flag, int register) {
        // True only when every bit of flag is also set in register: flag 6 with register 7 gives
        // true, while with register 4 it gives false, since 4 & 6 = 4.
        return (register & flag) == flag;
    }
}
