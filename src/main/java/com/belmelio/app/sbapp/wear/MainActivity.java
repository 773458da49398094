/*
 * Checks on start whether a handheld with the companion app is reachable and, if so, pulls the
 * vaporizer's initial state before handing over to NavigationActivity. Each resume connects the
 * Wearable client, whose onConnected runs checkNodes, then checkIfPhoneHasApp, then
 * verifyNodeAndUpdateUI, which arms the path lists, a ten-second timer and a local receiver before
 * sending the init-data request. Replies arrive as local ACTION_SEND broadcasts and tick paths off
 * the pending lists; once they are empty the activity starts navigation and finishes. Failures
 * shown through info store a Status on the button, so buttonClicked knows whether to retry
 * detection or offer a remote install.
 */
package com.belmelio.app.sbapp.wear;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.ConfirmationOverlay;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;
import com.google.android.wearable.playstore.PlayStoreAvailability;
import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.wear.helper.ConnectionHelper;
import com.belmelio.app.sbapp.wear.helper.SendMessageThread;
import com.belmelio.app.sbapp.wear.helper.TemperatureHelper;
import com.belmelio.app.sbapp.wear.helper.WearHelper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered with the client for connection callbacks and as capability listener, so connection
 * and capability changes lead back into checkNodes.
 */
public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        CapabilityApi.CapabilityListener {

    private TextView mTextView;
    private Button mButton;
    private GoogleApiClient googleApiClient;
    private ProgressDialog progressDialog;
    private MessageReceiver messageReceiver;
    /**
     * Times out the init-data request; cancelled when an error arrives, when all data arrives, or
     * on destroy.
     */
    private CountDownTimer requestInitDataCountDownTimer;
    /**
     * Paths still awaited from the handheld in the current request; filled by initPathSet before
     * each request and set to null by resetRequestInitData.
     */
    private CopyOnWriteArrayList pendingPathList;
    /**
     * Extra paths that only count when the device type is the Volcano type; see
     * updatePendingPathList.
     */
    private CopyOnWriteArrayList pendingPathListVolcano;

    /**
     * Stored as the button's tag by info and read back in buttonClicked to choose what the button
     * does.
     */
    private enum Status {
        NO_NODE, NO_NODE_HAS_CAP, NO_INIT_DATA, ERROR_RECEIVED, OK
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Built once here but connected only in onResume and disconnected in onPause, so detection
        // restarts each time the activity comes to the front.
        googleApiClient = new GoogleApiClient.Builder(MainActivity.this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(MainActivity.this)
                .addOnConnectionFailedListener(MainActivity.this)
                .build();

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);

        // Views exist only after the stub inflates its layout, so view lookups and the button
        // listener are set up here rather than directly in onCreate.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {

                // If the display_shape view's text is "round", the static WearHelper flag is set;
                // nothing here ever sets it back to false.
                if ("round".equals(((TextView) stub.findViewById(R.id.display_shape)).getText())) {
                    WearHelper.isDisplayShapeRound = true;
                }

                mTextView = (TextView) stub.findViewById(R.id.text);
                mTextView.setText("Checking for Mobile app...\n");

                mButton = (Button) findViewById(R.id.remote_button);
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonClicked();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a pending onFinish from calling info after the activity is gone.
        if (requestInitDataCountDownTimer != null) {
            requestInitDataCountDownTimer.cancel();
        }

        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a connected client is touched; onResume connects it again, which re-runs the whole
        // check through onConnected.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Wearable.CapabilityApi.removeCapabilityListener(googleApiClient,
                    this, "com.belmelio.verify_remote_vaporizer_phone_app");

            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        checkNodes();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A null tag and null button text hide the button; a later resume reconnects and retries.
        info("Connection suspended!", null, null);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        info("Connection failed!", null, null);
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // Any change in which nodes advertise the app capability re-runs the full check, for
        // example after the app is installed from the button.
        checkNodes();
    }

    private void checkNodes() {
        // Asynchronous: the callback runs once the Wearable API has the node list.
        PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient);
        nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(@NonNull NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                if (getConnectedNodesResult.getStatus().isSuccess()) {
                    List<Node> nodeList = getConnectedNodesResult.getNodes();

                    // The capability listener is added only once a node is seen; onPause and
                    // startNavigation remove it again.
                    if (nodeList != null && !nodeList.isEmpty()) {
                        // there is/are node/s nearby
                        Wearable.CapabilityApi.addCapabilityListener(
                                googleApiClient, MainActivity.this, "com.belmelio.verify_remote_vaporizer_phone_app");

                        checkIfPhoneHasApp();
                    } else {
                        // No connected nodes
                        info("No connected handheld!", Status.NO_NODE, "Try again");
                    }
                } else {
                    info("Connected handheld status no success.", null, null);
                }
            }
        });
    }

    private void checkIfPhoneHasApp() {
        // FILTER_ALL asks for every node with the capability, reachable or not, and pickBestNode
        // chooses among them.
        PendingResult<CapabilityApi.GetCapabilityResult> pendingResult = Wearable.CapabilityApi.getCapability(
                googleApiClient,
                "com.belmelio.verify_remote_vaporizer_phone_app",
                CapabilityApi.FILTER_ALL
        );

        pendingResult.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(@NonNull CapabilityApi.GetCapabilityResult getCapabilityResult) {
                if (getCapabilityResult.getStatus().isSuccess()) {
                    CapabilityInfo capabilityInfo = getCapabilityResult.getCapability();
                    verifyNodeAndUpdateUI(capabilityInfo.getNodes());
                } else {
                    info("Could not get capability of connected handheld successfully.", null, null);
                }
            }
        });
    }

    /**
     * Node choice is left to ConnectionHelper; a null result means no usable node and leads to the
     * install prompt.
     */
    private Node pickBestNode(Set<Node> nodeSet) {
        return ConnectionHelper.pickBestNode(nodeSet);
    }

    private void verifyNodeAndUpdateUI(Set<Node> connectedNodes) {
        Node bestNode = pickBestNode(connectedNodes);

        if (bestNode != null) {
            // Node found which has required capability
            initPathSet();
            requestInitData(bestNode);
        } else {
            // NO Node with capability found
            info("You are missing the required app, please click on the button below to install it on your phone or tablet.", MainActivity.Status.NO_NODE_HAS_CAP, "Install App");
        }
    }

    /**
     * Dismisses the dialog, starts navigation, then detaches this activity from the client so
     * later connection or capability events no longer reach it before finish.
     */
    private void startNavigation() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        Intent intent = new Intent(this, NavigationActivity.class);
        startActivity(intent);

        if (googleApiClient != null) {
            Wearable.CapabilityApi.removeCapabilityListener(googleApiClient,
                    this, "com.belmelio.verify_remote_vaporizer_phone_app");

            googleApiClient.unregisterConnectionFailedListener(this);
            googleApiClient.unregisterConnectionCallbacks(this);
        }

        finish();
    }

    /**
     * True from the moment a request is sent until it completes, fails or times out; the timer,
     * the error branch and updatePendingPathList read it so each acts only while a request is
     * open.
     */
    private AtomicBoolean isRequestInitDataRunning = new AtomicBoolean(false);

    /**
     * Order matters: the flag is set and the receiver registered before the request is sent, so an
     * early reply is not missed or ignored. A request still pending gives way to this one: its
     * dialog, receiver and timer are ended first.
     */
    private void requestInitData(Node bestNode) {
        isRequestInitDataRunning.set(true);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Requesting data from vaporizer app ...");
        progressDialog.show();

        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        }
        messageReceiver = new MessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter(Intent.ACTION_SEND));

        if (requestInitDataCountDownTimer != null) {
            requestInitDataCountDownTimer.cancel();
        }
        // Ten seconds in total; the two-second ticks do nothing, only onFinish matters.
        requestInitDataCountDownTimer = new CountDownTimer(10000, 2000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // If all data arrived first, updatePendingPathList already cleared the flag and
                // this timeout does nothing.
                if (isRequestInitDataRunning.get()) {
                    resetRequestInitData();
                    info("Could not receive initial data!", Status.NO_INIT_DATA, "Try again");
                }
            }
        };
        requestInitDataCountDownTimer.start();

        // The reply is not awaited here; answers come back as local broadcasts to messageReceiver.
        new SendMessageThread("/sub-vap/init-data", bestNode.getId(), googleApiClient, null).start();
    }

    /**
     * Ends the request without navigating: flag off, receiver gone, lists dropped, dialog closed.
     * Cancelling the timer is left to the caller.
     */
    private void resetRequestInitData() {
        isRequestInitDataRunning.set(false);
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

        if (pendingPathList != null) {
            pendingPathList = null;
        }

        if (pendingPathListVolcano != null) {
            pendingPathListVolcano = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void initPathSet() {
        String[] pathList = {"/sub-vap/battery",
                "/sub-vap/temperature/current",
                "/sub-vap/temperature/target",
                "/sub-vap/off-time-left",
                "/sub-vap/temperature/booster",
                "/sub-vap/setting/vibration",
                "/sub-vap/setting/charge-indicator-lamp",
                "/sub-vap/setting/brightness",
                "/sub-vap/boost-mode",
                "/sub-vap/device/type"};

        // These ten paths are awaited for every device type.
        pendingPathList = new CopyOnWriteArrayList(pathList);

        String[] pathListVolcano = {"/sub-vap/heat",
                "/sub-vap/air", };

        pendingPathListVolcano = new CopyOnWriteArrayList(pathListVolcano);
    }

    /**
     * Registered only while a request is open; it tells error, unit and data replies apart by the
     * "path" extra.
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("path");

            // An error from the handheld ends the request at once, and cancelling the timer keeps
            // its onFinish from overwriting this message.
            if ("/sub-vap/error".equals(path)) {
                if (requestInitDataCountDownTimer != null) {
                    requestInitDataCountDownTimer.cancel();
                }

                if (isRequestInitDataRunning.get()) {
                    resetRequestInitData();
                }

                String errorMsg = intent.getStringExtra("message");
                info(errorMsg, MainActivity.Status.ERROR_RECEIVED, "Try again");
            } else if ("/sub-vap/t/unit-c".equals(path)) {
                String message = intent.getStringExtra("message");

                // Boolean.parseBoolean is true only for "true" in any letter case, so a missing
                // message counts as false. This branch leaves the pending lists untouched.
                TemperatureHelper.storeUnit(context, Boolean.parseBoolean(message));
            } else {
                // Every other path is treated as a data reply; paths in neither list change
                // nothing.
                updatePendingPathList(path);
            }
        }
    }

    private void buttonClicked() {

        // Tag set by the last info call; null when that call passed no status.
        Status status = (Status) mButton.getTag();

        if (status == null) {
            // unknown status
            info("Unknown status - please restart app.", null, null);
            return;
        }

        // These states retry the whole detection, starting from the node lookup.
        if (status == Status.NO_NODE || status == Status.NO_INIT_DATA || status == Status.ERROR_RECEIVED) {
            // check if there is a new node
            checkNodes();
        } else if (status == Status.NO_NODE_HAS_CAP) {
            // check if installation on vap-m is supported

            int installationStatus = PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(getApplicationContext());

            // Only AVAILABLE starts the remote install; the others show text with a null tag and
            // hide the button.
            switch (installationStatus) {
                case PlayStoreAvailability.PLAY_STORE_ON_PHONE_ERROR_UNKNOWN:
                    info("Error on trying installation via Google Play Store!", null, null);
                    break;

                case PlayStoreAvailability.PLAY_STORE_ON_PHONE_AVAILABLE:
                    // Launch the activity to install vap-m app
                    startRemoteInstall("https://play.google.com/store/apps/details?id=com.belmelio.app.m_vap");
                    break;

                case PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE:
                    info("Installation via Google Play Store not supported by handheld!", null, null);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Created during field initialisation, so its Handler uses the main thread's looper and
     * results are delivered there.
     */
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == RemoteIntent.RESULT_OK) {
                new ConfirmationOverlay().showOn(MainActivity.this);
            } else if (resultCode == RemoteIntent.RESULT_FAILED) {
                new ConfirmationOverlay()
                        .setType(ConfirmationOverlay.FAILURE_ANIMATION)
                        .showOn(MainActivity.this);
            } else {
                // Only the two RemoteIntent results are handled; any other code throws.
                throw new IllegalStateException("Unexpected result " + resultCode);
            }
        }
    };

    /**
     * Opens the store page on the handheld as a browsable VIEW intent; mResultReceiver shows
     * whether the phone accepted it.
     */
    private void startRemoteInstall(String url) {
        Intent intent =
                new Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(url));

        RemoteIntent.startRemoteActivity(getApplicationContext(), intent, mResultReceiver);
    }

    private void updatePendingPathList(String path) {
        // Replies arriving after the request ended are dropped, which also keeps the nulled lists
        // from being used.
        if (!isRequestInitDataRunning.get()) {
            return;
        }

        // Removing an absent path does nothing, so duplicate replies do no harm.
        pendingPathList.remove(path);
        pendingPathListVolcano.remove(path);

        // Example: a non-Volcano device proceeds once all ten base paths have arrived, whatever
        // remains in the Volcano list; the Volcano type waits until heat and air have also
        // arrived.
        if (pendingPathList.isEmpty()) {
            // the Volcano also needs its own paths
            if (WearHelper.getDeviceType() == Konstanten.TYPE_VOLCANO_HY &&
                    !pendingPathListVolcano.isEmpty()) {
                return;
            }

            // if we have successfully received all data start activity
            if (isRequestInitDataRunning.getAndSet(false)) {
                if (requestInitDataCountDownTimer != null) {
                    requestInitDataCountDownTimer.cancel();
                }

                if (messageReceiver != null) {
                    LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(messageReceiver);
                    messageReceiver = null;
                }

                startNavigation();
            }
        }
    }

    /**
     * Runs on the UI thread because it is called from API callbacks, the timer and the receiver. A
     * non-null buttonText shows the button with that text; null hides it with INVISIBLE, which
     * keeps its space in the layout.
     */
    private void info(final String tvText, final MainActivity.Status tag, final String buttonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView.setText(tvText);
                mButton.setTag(tag);
                if (buttonText != null) {
                    mButton.setVisibility(View.VISIBLE);
                    mButton.setText(buttonText);
                } else {
                    mButton.setText("");
                    mButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
