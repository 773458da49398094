/*
 * Sends one string message on a given path to every nearby connected node from a background
 * thread, blocking on each Wearable call with await. Each successful send is recorded in
 * WearHelper.values under its path and reported through the optional SentMessageListener. Failures
 * and an empty node list are reported as well.
 */
package com.belmelio.app.sbapp.wear.helper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class SendMessageThread extends Thread {

    private String path;
    private String message;
    private GoogleApiClient googleClient;
    private SentMessageListener listener;

    public SendMessageThread(String path, String message, GoogleApiClient googleClient, SentMessageListener listener) {
        this.path = path;
        this.message = message;
        this.googleClient = googleClient;
        this.listener = listener;
    }

    public void run() {
        if (googleClient == null) {
            return;
        }

        // await blocks, so run must stay off the main thread and is meant to be entered through
        // start().
        NodeApi.GetConnectedNodesResult getConnectedNodesResult = Wearable.NodeApi.getConnectedNodes(googleClient).await();
        List<Node> nodes = getConnectedNodesResult.getNodes();
        if (nodes.isEmpty()) {
            if (listener != null) {
                listener.noNode(path);
            }
            return;
        }
        // Callbacks fire once per node, so with two nearby nodes the listener can get two results
        // for one send. Nodes that are not nearby are skipped without any callback.
        for (Node node : nodes) {
            if (isValidReceiver(node)) {
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    // Stores the sent value so that later reads of the shared map see it.
                    WearHelper.values.put(path, message);
                    if (listener != null) {
                        listener.onSuccess(path, message);
                    }
                } else {
                    if (listener != null) {
                        listener.onNoSuccess(path);
                    }
                }
            }
        }
    }

    private boolean isValidReceiver(Node node) {
        return node.isNearby();
    }

    interface SentMessageListener {
        public void onSuccess(String updatePath, String data);

        public void onNoSuccess(String updatePath);

        public void noNode(String updatePath);
    }

}
