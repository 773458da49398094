// Stand-in for Google Play services (play-services-wearable): Wearable, the entry to the Node,
// Message and Capability APIs. Here they run over an in-process link between two nodes, "phone" and
// "watch" (GoogleApiClient.isWatchNode() tells which end a client is). The link is up by default;
// a test takes it down with setLinkUp(false) and must bring it up again afterwards (static state).
// Likewise setPhoneAppInstalled(false) leaves the phone node without the app, and so without its
// capabilities.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Wearable {

    public static final Api API = new Api();
    /**
     * Only these three APIs exist here, while the library's Wearable also offers DataApi and
     * ChannelApi, among others.
     */
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final CapabilityApi CapabilityApi = new CapabilityApi();

    static final Node PHONE = new Node("phone", "Phone");
    static final Node WATCH = new Node("watch", "Watch");

    private static volatile boolean linkUp = true;
    private static volatile boolean phoneAppInstalled = true;

    private Wearable() {
    }

    /** Stand-in only: connects or cuts the phone-watch link; capability listeners hear the change. */
    public static void setLinkUp(boolean up) {
        if (linkUp != up) {
            linkUp = up;
            CapabilityApi.linkChanged();
        }
    }

    public static boolean isLinkUp() {
        return linkUp;
    }

    /** Stand-in only: installs or removes the app on the phone node. */
    public static void setPhoneAppInstalled(boolean installed) {
        phoneAppInstalled = installed;
    }

    static boolean isPhoneAppInstalled() {
        return phoneAppInstalled;
    }

    static Node localNode(GoogleApiClient client) {
        return client.isWatchNode() ? WATCH : PHONE;
    }

    static Node otherNode(GoogleApiClient client) {
        return client.isWatchNode() ? PHONE : WATCH;
    }

    /** Calls on a client that is neither connected nor connecting fail, as in GMS. */
    static Status clientStatus(GoogleApiClient client) {
        return new Status(client.isConnected() || client.isConnecting() ? Status.SUCCESS : Status.API_NOT_CONNECTED);
    }
}
