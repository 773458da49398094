// Stand-in for the Wearable Support Library: RemoteIntent. "Starts the activity on the phone": with
// the in-process link up (Wearable stand-in) it starts the intent with the given context and
// reports RESULT_OK to the receiver, otherwise, or if no activity takes it, RESULT_FAILED.
package com.google.android.wearable.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.google.android.gms.wearable.Wearable;

public final class RemoteIntent {

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    private RemoteIntent() {
    }

    /**
     * Takes any intent, while the library's method throws IllegalArgumentException unless it gets
     * an ACTION_VIEW intent with CATEGORY_BROWSABLE and a data URI.
     */
    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        int result = RESULT_FAILED;
        if (Wearable.isLinkUp()) {
            try {
                context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                result = RESULT_OK;
            } catch (ActivityNotFoundException e) {
                result = RESULT_FAILED;
            }
        }
        resultReceiver.send(result, null);
    }
}
