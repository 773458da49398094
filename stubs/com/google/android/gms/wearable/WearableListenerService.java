// Stand-in for Google Play services (play-services-wearable): WearableListenerService. MessageApi
// delivers each message on the main Looper to the services the manifest declares for action
// com.google.android.gms.wearable.MESSAGE_RECEIVED that match the data URI wear://<source node><path>
// (so the filter needs <data android:scheme="wear" android:host="*" .../>). A service whose class is
// in package com.belmelio.app.sbapp.wear.helper belongs to the watch node, any other to the phone.
// Each delivery creates the service with the application context as its base, then calls onCreate,
// onMessageReceived and onDestroy, as a bind/unbind by Play services would.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public abstract class WearableListenerService extends Service {

    public static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    private static final String WATCH_SERVICE_PACKAGE = "com.belmelio.app.sbapp.wear.helper.";

    /**
     * Only the message callback exists here, while the library's service also receives data,
     * capability and peer events.
     */
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /**
     * Returns null and can be overridden, while the library's onBind is final and returns the
     * service's binder; delivery here never binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void deliver(final Context app, final boolean toWatch, final MessageEvent event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MESSAGE_RECEIVED, Uri.parse("wear://" + event.getSourceNodeId() + event.getPath()))
                        .setPackage(app.getPackageName());
                for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
                    if (info.serviceInfo.name.startsWith(WATCH_SERVICE_PACKAGE) == toWatch) {
                        receive(app, info.serviceInfo.name, event);
                    }
                }
            }
        });
    }

    private static void receive(Context app, String className, MessageEvent event) {
        WearableListenerService service;
        try {
            service = (WearableListenerService) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
        service.attachBaseContext(app);
        service.onCreate();
        service.onMessageReceived(event);
        service.onDestroy();
    }
}
