// Stand-in for the Wearable Support Library (com.google.android.support:wearable): WearableActivity.
// The app uses only Activity members of it (no ambient mode).
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}
