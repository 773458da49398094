// Stand-in for Google Play services (play-services-base): GoogleApiClient, here a client of the
// in-process phone-watch link of the Wearable stand-in. A client belongs to the watch node when its
// context or one of its listeners is a class under com.belmelio.app.sbapp.wear. (the watch app:
// MainActivity, NavigationActivity, helper.ConnectionHelper); any other client is the phone node.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {

    private static final String WATCH_PACKAGE = "com.belmelio.app.sbapp.wear.";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final boolean watchNode;
    private final List<ConnectionCallbacks> callbacks;
    /**
     * These listeners are kept but never called, since connecting always succeeds here; the
     * library's client reports failures, such as missing Play services, to them.
     */
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connecting;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new CopyOnWriteArrayList<>(builder.callbacks);
        failedListeners = new CopyOnWriteArrayList<>(builder.failedListeners);
        boolean watch = isWatchClass(context);
        for (Object listener : callbacks) {
            watch |= isWatchClass(listener);
        }
        for (Object listener : failedListeners) {
            watch |= isWatchClass(listener);
        }
        watchNode = watch;
    }

    private static boolean isWatchClass(Object o) {
        return o != null && o.getClass().getName().startsWith(WATCH_PACKAGE);
    }

    /** Stand-in only: true for a client of the watch node, false for the phone node. */
    public boolean isWatchNode() {
        return watchNode;
    }

    public Context getContext() {
        return context;
    }

    /** Connects asynchronously: isConnected() turns true and onConnected runs on the main Looper. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks cb : callbacks) {
                    cb.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.remove(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The api argument is ignored, and build() never checks that an API was added, while the
         * library's Builder throws from build() when none was.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
