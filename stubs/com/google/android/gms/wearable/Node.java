// Stand-in for Google Play services (play-services-wearable): Node, one end of the in-process
// phone-watch link (ids "phone" and "watch").
package com.google.android.gms.wearable;

/**
 * The library's Node is an interface.
 */
public final class Node {

    private final String id;
    private final String displayName;

    Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Both nodes are paired directly, never through the cloud. */
    public boolean isNearby() {
        return true;
    }
}
