// Stand-in for Google Play services (play-services-wearable): CapabilityInfo, a capability name and
// the nodes that have it.
package com.google.android.gms.wearable;

import java.util.Set;

/**
 * This is a final class, while CapabilityInfo is an interface in the library.
 */
public final class CapabilityInfo {

    private final String name;
    private final Set<Node> nodes;

    CapabilityInfo(String name, Set<Node> nodes) {
        this.name = name;
        this.nodes = nodes;
    }

    public String getName() {
        return name;
    }

    public Set<Node> getNodes() {
        return nodes;
    }
}
