/*
 * Keeps one shared Wearable API client and reports to registered listeners whether a handheld is
 * connected and has the required app. Registering a listener builds and connects the client. Once
 * connected, checkNodes asks for the connected nodes and checkIfPhoneHasApp then queries the
 * capability, and every outcome reaches all listeners through notifyListener, with a null message
 * meaning success. When a check carries a path and a new value, a SendMessageThread sends it and
 * reports back through the SentMessageListener methods. disconnect clears the listeners and drops
 * the client, so a later addListener starts over.
 */
package com.belmelio.app.sbapp.wear.helper;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SendMessageThread.SentMessageListener {

    /**
     * msg is null on success and otherwise holds a failure text. pathAndOldAndNewValue is the
     * array passed to checkNodes, or null for connection-level events.
     */
    public static interface ConnectionResultListener {
        public void onResult(String[] pathAndOldAndNewValue, String msg);
    }

    /**
     * Created eagerly, so all the state below is shared by every caller of getInstance.
     */
    private static final ConnectionHelper instance = new ConnectionHelper();
    /**
     * A copy-on-write list lets listeners be added or removed while notifyListener iterates,
     * because iteration runs over a snapshot.
     */
    private CopyOnWriteArrayList<ConnectionResultListener> listenerList = new CopyOnWriteArrayList<>();
    private GoogleApiClient googleApiClient;

    public static ConnectionHelper getInstance() {
        return instance;
    }

    // only the first node of the set is considered
    public static Node pickBestNode(Set<Node> nodes) {
        Node bestNode = null;
        Iterator<Node> iterator = nodes.iterator();
        if (iterator.hasNext()) {
            bestNode = iterator.next();
            if (bestNode.isNearby()) {
                return bestNode;
            }
        }
        return bestNode;
    }

    @Override
    public void onConnected(@Nullable Bundle hint) {
        // Runs the node and app check with no payload, so listeners learn the result without any
        // message being sent.
        checkNodes(null, null);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        notifyListener(null, "Connection failed");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        notifyListener(null, "Connection suspended.");
    }

    public void disconnect() {
        // Listeners are dropped before the client, so no results are delivered after disconnect.
        listenerList.clear();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    public void addListener(Context context, ConnectionResultListener listener) {
        listenerList.add(listener);
        checkInitApiClient(context);
    }

    /**
     * Double-checked creation under the class lock builds at most one client even if two threads
     * register at once. An existing but disconnected client is just reconnected.
     */
    private void checkInitApiClient(Context context) {
        if (googleApiClient == null) {
            synchronized (ConnectionHelper.class) {
                if (googleApiClient == null) {
                    googleApiClient = new GoogleApiClient.Builder(context)
                            .addApi(Wearable.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                    googleApiClient.connect();
                }
            }
        } else if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    public void removeListener(ConnectionResultListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Returns at once and reports to listeners from the result callback. A null context skips
     * client setup and uses whatever client exists. Index 0 of the array is the message path and
     * index 2 is the value to send.
     */
    public void checkNodes(final Context context, final String[] pathAndOldAndNewValue) {
        if (context != null) {
            checkInitApiClient(context);
        }
        PendingResult<NodeApi.GetConnectedNodesResult> result = Wearable.NodeApi.getConnectedNodes(googleApiClient);
        result.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(@NonNull NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                if (!getConnectedNodesResult.getStatus().isSuccess()) {
                    notifyListener(pathAndOldAndNewValue, "Connected handheld status no success.");
                    return;
                }
                List<Node> nodes = getConnectedNodesResult.getNodes();
                if (nodes == null || nodes.isEmpty()) {
                    notifyListener(pathAndOldAndNewValue, "No connected handheld detected!");
                    return;
                }
                // Only a non-empty node list moves on to the capability check.
                checkIfPhoneHasApp(pathAndOldAndNewValue);
            }
        });
    }

    private void checkIfPhoneHasApp(final String[] pathAndOldAndNewValue) {
        // FILTER_ALL includes every node that advertises the capability, not only reachable ones,
        // and pickBestNode then takes the first.
        Wearable.CapabilityApi.getCapability(googleApiClient, "com.belmelio.verify_remote_vaporizer_phone_app", CapabilityApi.FILTER_ALL).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(@NonNull CapabilityApi.GetCapabilityResult getCapabilityResult) {
                if (!getCapabilityResult.getStatus().isSuccess()) {
                    notifyListener(pathAndOldAndNewValue, "Could not get capability of connected handheld successfully.");
                    return;
                }
                Set<Node> nodes = getCapabilityResult.getCapability().getNodes();
                Node node = pickBestNode(nodes);
                if (node != null) {
                    // Listeners hear success before the send starts, so this result does not mean
                    // the message arrived.
                    notifyListener(pathAndOldAndNewValue, null);
                    if (pathAndOldAndNewValue != null && pathAndOldAndNewValue[2] != null) {
                        SendMessageThread sendMessageThread = new SendMessageThread(pathAndOldAndNewValue[0], pathAndOldAndNewValue[2], googleApiClient, ConnectionHelper.this);
                        sendMessageThread.start();
                    }
                } else {
                    notifyListener(pathAndOldAndNewValue, "Required phone app is missing.");
                }
            }
        });
    }

    private void notifyListener(String[] pathAndOldAndNewValue, String msg) {
        for (ConnectionResultListener listener : listenerList) {
            listener.onResult(pathAndOldAndNewValue, msg);
        }
    }

    @Override
    public void onSuccess(String updatePath, String data) {

    }

    @Override
    public void onNoSuccess(String updatePath) {
        notifyListener(null, "Sending message to handheld failed");
    }

    @Override
    public void noNode(String updatePath) {
        notifyListener(null, "Sending message failed.");
    }
}
