// Stand-in for Google Play services (play-services-wearable): NodeApi. The connected nodes of a
// client are the other end of the in-process link while the link is up.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks getLocalNode, which the library's NodeApi, an interface there, offers.
 */
public final class NodeApi {

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        Status status = Wearable.clientStatus(client);
        List<Node> nodes = new ArrayList<>();
        if (status.isSuccess() && Wearable.isLinkUp()) {
            nodes.add(Wearable.otherNode(client));
        }
        return new PendingResult<>(new GetConnectedNodesResult(status, nodes));
    }

    public static final class GetConnectedNodesResult implements Result {
        private final Status status;
        private final List<Node> nodes;

        GetConnectedNodesResult(Status status, List<Node> nodes) {
            this.status = status;
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }
}
