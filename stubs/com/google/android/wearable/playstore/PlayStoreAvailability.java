// Stand-in for the Wearable Support Library: PlayStoreAvailability. The phone at the other end of the
// in-process link (Wearable stand-in) has the Play Store; with the link down the answer is unknown.
package com.google.android.wearable.playstore;

import android.content.Context;

import com.google.android.gms.wearable.Wearable;

public final class PlayStoreAvailability {

    public static final int PLAY_STORE_ON_PHONE_ERROR_UNKNOWN = 0;
    public static final int PLAY_STORE_ON_PHONE_AVAILABLE = 1;
    public static final int PLAY_STORE_ON_PHONE_UNAVAILABLE = 2;

    private PlayStoreAvailability() {
    }

    /**
     * Unlike the library, this stub never reports PLAY_STORE_ON_PHONE_UNAVAILABLE.
     */
    public static int getPlayStoreAvailabilityOnPhone(Context context) {
        return Wearable.isLinkUp() ? PLAY_STORE_ON_PHONE_AVAILABLE : PLAY_STORE_ON_PHONE_ERROR_UNKNOWN;
    }
}
