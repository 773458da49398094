// Stand-in for Google Play services (play-services-wearable): CapabilityApi. Only the phone node has
// capabilities: the app's string-array resource "android_wear_capabilities", while the app is
// installed there (Wearable.setPhoneAppInstalled). FILTER_ALL lists the
// phone whenever it has the capability, FILTER_REACHABLE only while the link is up. Listeners hear
// onCapabilityChanged (main Looper) when Wearable.setLinkUp changes the link.
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a final class, while the library's CapabilityApi is an interface reached through
 * Wearable.CapabilityApi.
 */
public final class CapabilityApi {

    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    public interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    private static final class Registration {
        final GoogleApiClient client;
        final CapabilityListener listener;
        final String capability;

        Registration(GoogleApiClient client, CapabilityListener listener, String capability) {
            this.client = client;
            this.listener = listener;
            this.capability = capability;
        }
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    CapabilityApi() {
    }

    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
        Status status = Wearable.clientStatus(client);
        CapabilityInfo info = capabilityInfo(client, capability, status.isSuccess() && (nodeFilter == FILTER_ALL || Wearable.isLinkUp()));
        return new PendingResult<>(new GetCapabilityResult(status, info));
    }

    public PendingResult<Status> addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        registrations.add(new Registration(client, listener, capability));
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        for (Registration r : registrations) {
            if (r.client == client && r.listener == listener && r.capability.equals(capability)) {
                registrations.remove(r);
            }
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    void linkChanged() {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final Registration r : registrations) {
            if (r.client.isConnected()) {
                final CapabilityInfo info = capabilityInfo(r.client, r.capability, Wearable.isLinkUp());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        r.listener.onCapabilityChanged(info);
                    }
                });
            }
        }
    }

    private static CapabilityInfo capabilityInfo(GoogleApiClient client, String capability, boolean listOtherNode) {
        Set<Node> nodes = new HashSet<>();
        Node other = Wearable.otherNode(client);
        if (listOtherNode && other == Wearable.PHONE && Wearable.isPhoneAppInstalled() && phoneCapabilities(client.getContext()).contains(capability)) {
            nodes.add(other);
        }
        return new CapabilityInfo(capability, nodes);
    }

    private static List<String> phoneCapabilities(Context context) {
        // Reads the array from the asking client's own package, because phone and watch run in one
        // app here; the library takes each node's capabilities from the app installed on that
        // node.
        int id = context.getResources().getIdentifier("android_wear_capabilities", "array", context.getPackageName());
        return id == 0 ? Arrays.<String>asList() : Arrays.asList(context.getResources().getStringArray(id));
    }

    public static final class GetCapabilityResult implements Result {
        private final Status status;
        private final CapabilityInfo capability;

        GetCapabilityResult(Status status, CapabilityInfo capability) {
            this.status = status;
            this.capability = capability;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public CapabilityInfo getCapability() {
            return capability;
        }
    }
}
