// Stand-in for Google Play services (play-services-wearable): MessageApi. A message to the other
// node, while the link is up, goes to that node's WearableListenerService(s) on the main Looper;
// the status is success once it is queued for delivery.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class MessageApi {

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        Status status = Wearable.clientStatus(client);
        if (status.isSuccess()) {
            if (Wearable.isLinkUp() && Wearable.otherNode(client).getId().equals(nodeId)) {
                WearableListenerService.deliver(client.getContext().getApplicationContext(), !client.isWatchNode(),
                        new MessageEvent(Wearable.localNode(client).getId(), path, data));
            } else {
                status = new Status(Status.TARGET_NODE_NOT_CONNECTED);
            }
        }
        return new PendingResult<>(new SendMessageResult(status));
    }

    /**
     * Has no getRequestId, which the library's SendMessageResult offers for sends that succeed.
     */
    public static final class SendMessageResult implements Result {
        private final Status status;

        SendMessageResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
