/*
 * Sends one string message under a path to the nearby connected wearable nodes on a background
 * thread, reporting each outcome to an optional listener. Both await() calls block, so callers
 * start it as a thread instead of calling run() directly. CountdownThread starts one per tick and
 * passes no listener.
 */
package com.belmelio.app.sbapp.wear;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class SendMessageThread extends Thread {

    private SentMessageListener listener;
    private GoogleApiClient googleClient;
    private String message;
    private String path;

    public SendMessageThread(String path, String msg,
                             GoogleApiClient client, SentMessageListener listener) {
        this.path = path;
        this.message = msg;
        this.googleClient = client;
        this.listener = listener;
    }

    public void run() {
        // With no client, or a client that is not connected, the thread ends silently and no
        // listener callback fires.
        if (googleClient != null && googleClient.isConnected()) {
            List<Node> nodes = Wearable.NodeApi
                    .getConnectedNodes(googleClient).await().getNodes();
            if (nodes.isEmpty()) {
                if (listener != null)
                    listener.noNode(path);
                return;
            }
            // Each node that passes the filter gets its own send, so onSuccess or onNoSuccess can
            // fire once per node. If nodes exist but none is nearby, nothing is reported at all.
            for (Node node : nodes) {
                if (isValidReceiver(node)) {
                    MessageApi.SendMessageResult result = Wearable.MessageApi
                            .sendMessage(googleClient, node.getId(), path,
                                    message.getBytes()).await();
                    if (result.getStatus().isSuccess()) {
                        if (listener != null)
                            listener.onSuccess(path);
                    } else {
                        if (listener != null)
                            listener.onNoSuccess(path);
                    }
                }
            }
        }
    }

    /**
     * Only nodes reported as nearby receive messages, and the rest are skipped without any
     * callback.
     */
    private boolean isValidReceiver(Node node) {
        return node.isNearby();
    }

    public interface SentMessageListener {
        void onSuccess(String path);

        void onNoSuccess(String path);

        void noNode(String path);
    }
}
