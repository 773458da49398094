/*
 * Main screen after startup: a navigation drawer switches between temperature, booster or
 * heat-and-air, and settings fragments, picked by device type. A local receiver watches the
 * phone's temperature unit and re-broadcasts a unit change when it differs from the stored one.
 * Speech results for request code 1001 are matched against fixed phrases and turned into commands
 * through sendValue, which broadcasts the new value locally and hands it with the previous one to
 * ConnectionHelper. Destroying the activity unregisters the receiver and disconnects
 * ConnectionHelper.
 */
package com.belmelio.app.sbapp.wear;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.ConfirmationOverlay;
import android.support.wearable.view.drawer.WearableDrawerLayout;
import android.support.wearable.view.drawer.WearableNavigationDrawer;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.wear.helper.ConnectionHelper;
import com.belmelio.app.sbapp.wear.helper.TemperatureHelper;
import com.belmelio.app.sbapp.wear.helper.WearHelper;

import java.util.ArrayList;

public class NavigationActivity extends WearableActivity {
    private WearableDrawerLayout drawerLayout;
    private MessageReceiver messageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and removed in onDestroy, so it listens for the whole life of the
        // activity, not only while it is visible.
        messageReceiver = new MessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter(Intent.ACTION_SEND));

        setContentView(R.layout.navigation_drawer);

        drawerLayout = (WearableDrawerLayout) findViewById(R.id.drawer_layout);

        // NavigationDrawer code
        WearableNavigationDrawer navigationDrawer =
                (WearableNavigationDrawer) findViewById(R.id.navigation_drawer);

        NavigationDrawerAdapter navigationDrawerAdapter = new NavigationDrawerAdapter(this);
        navigationDrawer.setAdapter(navigationDrawerAdapter);

        // Temperature is shown first, matching drawer position 0 for both device types.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_layout, new TemperatureFragment()).commit();

        // Peeks the drawers at the top and at the bottom.
        drawerLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so the drawers peek only after the first layout pass,
                        // not on every later one.
                        drawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        drawerLayout.peekDrawer(Gravity.TOP);
                        drawerLayout.peekDrawer(Gravity.BOTTOM);
                    }
                });
    }

    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("path");

            if ("/sub-vap/t/unit-c".equals(path)) {
                String message = intent.getStringExtra("message");
                boolean isPhoneTUnitCelsius = Boolean.parseBoolean(message);
                // The stored unit is read before storeUnit overwrites it, so the old and new units
                // can be compared.
                boolean isWearTUnitCelsius = "\u00B0C".equals(TemperatureHelper.getTUnit(context));

                String newUnit = TemperatureHelper.storeUnit(context, isPhoneTUnitCelsius);

                // True when the two flags differ. Example: stored "°C" and phone message "false"
                // give isPhone false and isWear true, so "/t/unit-changed" goes out with the new
                // unit; a matching unit sends nothing.
                if ((isPhoneTUnitCelsius && !isWearTUnitCelsius) ||
                        (!isPhoneTUnitCelsius && isWearTUnitCelsius)) {

                    Intent msgIntent = WearHelper.createMsgIntent("/t/unit-changed", newUnit);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

        // ConnectionHelper is the shared instance that sendValue uses; its connection ends with
        // this activity.
        ConnectionHelper.getInstance().disconnect();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            // Handle the result of speech to text

            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && results.size() > 0) {
                    String spokenText = results.get(0);

                    Toast.makeText(this, "Recognized: " + spokenText, Toast.LENGTH_SHORT).show();

                    // Only the first entry of the results list is interpreted.
                    interpretSpeechCommand(results.get(0));
                } else {
                    new ConfirmationOverlay().setType(ConfirmationOverlay.FAILURE_ANIMATION).setMessage("Not recognized.").showOn(this);
                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                showFailure("No result.");
            }
        }
    }

    private void showFailure(String message) {
        WearHelper.failure(this, message);
    }


    /**
     * On/off commands must match the whole phrase exactly and case-sensitively, including the
     * variants with "of" and "hair"; temperature commands match by prefix. Anything unmatched
     * shows a failure naming the text.
     */
    private void interpretSpeechCommand(String spokenText) {
        if (spokenText == null || spokenText.isEmpty()) {
            return;
        }

        if ("heat on".equals(spokenText)) {
            sendValue("/sub-vap/heat", true);
        } else if ("heat off".equals(spokenText) || "heat of".equals(spokenText)) {
            sendValue("/sub-vap/heat", false);
        } else if (spokenText.startsWith("set temperature") ||
                spokenText.startsWith("set target temperature")) {

            // -1 marks "no number found"; if both parse attempts fail it stays, and the failure
            // message is shown.
            int targetTemp = -1;
            try {
                // Example: "set temperature 185" splits into three words, and the last one, "185",
                // parses to 185.
                String[] words = spokenText.split(" ");
                String theNumber = words[words.length - 1];

                targetTemp = Integer.parseInt(theNumber);
            } catch (Exception e) {
                try {
                    // Fallback for spelled-out digits: the last three words are read as hundreds,
                    // tens and units, and any exception here is swallowed.
                    targetTemp = interpretInteger(spokenText, 3);
                } catch (Exception e1) {
                }
            }

            if (targetTemp >= 0) {
                sendValue("/sub-vap/temperature/target", targetTemp);
            } else {
                showFailure("Couldn't recognize temperature!");
            }
        } else if (spokenText.startsWith("set booster temperature") ||
                spokenText.startsWith("set boost") ||
                spokenText.startsWith("booster temperature")) {
            int boosterTemp = -1;
            try {
                String[] words = spokenText.split(" ");
                String theNumber = words[words.length - 1];

                boosterTemp = Integer.parseInt(theNumber);
            } catch (Exception e) {
                try {
                    // Booster values try two spoken digits, then one; only a NumberFormatException
                    // moves on to the next attempt.
                    boosterTemp = interpretInteger(spokenText, 2);
                } catch (NumberFormatException e1) {
                    try {
                        boosterTemp = interpretInteger(spokenText, 1);
                    } catch (NumberFormatException e2) {
                    }
                }
            }

            if (boosterTemp >= 0) {
                sendValue("/sub-vap/temperature/booster", boosterTemp);
            } else {
                showFailure("Couldn't recognize booster temperature!");
            }
        } else if ("air on".equals(spokenText) || "hair on".equals(spokenText)) {
            sendValue("/sub-vap/air", true);
        } else if ("air off".equals(spokenText) || "air of".equals(spokenText) ||
                "hair off".equals(spokenText) || "hair of".equals(spokenText)) {
            sendValue("/sub-vap/air", false);
        } else {
            showFailure("Can't interpret '" + spokenText + "'");
        }
    }

    /**
     * Helper method to interpret number words.
     *
     * This method will take into account up to last #cnt words.
     *
     * @param spokenText The text to interpreted. E.g. "seven".
     * @param cnt How many last words to be taken into account.
     * @return Returns the integer represented by the given text.
     * @throws NumberFormatException
     */
    private int interpretInteger(String spokenText, int cnt) throws NumberFormatException{
        // Example: if the helper returns 1, 8 and 5 for the last three words of "set temperature
        // one eight five", cnt 3 gives 5 x 1 + 8 x 10 + 1 x 100 = 185.
        String[] words = spokenText.split(" ");

        if (words.length < cnt) {
            throw new NumberFormatException("to little words");
        }

        int returnValue = 0;
        for (int i = 0; i < cnt; ++i) {
            String word = words[words.length - (i + 1)];

            int baseInt = WearHelper.interpreteSpokenSingleInteger(word);

            // The i-th word from the end is weighted by 10 to the power i.
            returnValue = returnValue + (baseInt * (int) Math.pow(10, i));
        }

        return returnValue;
    }

    /**
     * Sends boolean value to vaporizer.
     *
     * @param cmd The command to vaporizer.
     * @param value Value to be send.
     */
    private void sendValue(String cmd, boolean value) {
        sendValue(cmd, String.valueOf(value));
    }

    /**
     * Sends string value to vaporizer.
     *
     * @param cmd The command to vaporizer.
     * @param value Value to be send.
     */
    private void sendValue(String cmd, String value) {
        // The command is broadcast locally first, then passed with its last known value and the
        // new value to ConnectionHelper for sending.
        String oldValue = WearHelper.values.get(cmd);

        Intent msgIntent = WearHelper.createMsgIntent(cmd, value);

        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);

        // The array carries the command, its previous value and the new value, in that order.
        ConnectionHelper.getInstance().checkNodes(getApplicationContext(),
                new String[] {cmd, oldValue, value});
    }

    /**
     * Sends int value to vaporizer.
     *
     * @param cmd The command to vaporizer.
     * @param value Value to be send.
     */
    private void sendValue(String cmd, int value) {
        sendValue(cmd, String.valueOf(value));
    }

    /**
     * Every entry is computed on each call from the current device type, so the drawer follows the
     * type WearHelper reports at the time it is asked.
     */
    static class NavigationDrawerAdapter extends WearableNavigationDrawer.WearableNavigationDrawerAdapter {

        private Activity activity;

        public NavigationDrawerAdapter(Activity activity) {
            this.activity = activity;
        }

        private boolean isVolcano() {
            return (WearHelper.getDeviceType() == Konstanten.TYPE_VOLCANO_HY);
        }

        @Override
        public int getCount() {
            // Both device types have three entries; only position 1 differs between them.
            if (isVolcano()) {
                return 3;
            } else {
                return 3;
            }
        }

        @Override
        public Drawable getItemDrawable(int pos) {
            if (isVolcano()) {
                switch (pos) {
                    case 0:
                        return activity.getDrawable(R.drawable.temp_on);
                    case 1:
                        return activity.getDrawable(R.drawable.heat_air_on);
                    case 2:
                        return activity.getDrawable(R.drawable.set_on);
                    default:
                        return null;
                }
            } else {
                switch (pos) {
                    case 0:
                        return activity.getDrawable(R.drawable.temp_on);
                    case 1:
                        return activity.getDrawable(R.drawable.booster_temp_on);
                    case 2:
                        return activity.getDrawable(R.drawable.set_on);
                    default:
                        return null;
                }
            }
        }

        @Override
        public String getItemText(int pos) {
            if (isVolcano()) {
                switch (pos) {
                    case 0:
                        return "Temperature";
                    case 1:
                        return "Heat & Air";
                    case 2:
                        return "Settings";
                    default:
                        return null;
                }
            } else {
                switch (pos) {
                    case 0:
                        return "Temperature";
                    case 1:
                        return "Booster Temperature";
                    case 2:
                        return "Settings";
                    default:
                        return null;
                }
            }
        }

        @Override
        public void onItemSelected(int pos) {
            Fragment fragment = null;

            Log.d("Wear", "" + isVolcano());

            // Position 1 opens HeatAirFragment for the Volcano type and BoosterTemperatureFragment
            // otherwise; each selection creates a new fragment instance.
            if (isVolcano()) {
                switch (pos) {
                    case 0:
                        fragment = new TemperatureFragment();
                        break;
                    case 1:
                        fragment = new HeatAirFragment();
                        break;
                    case 2:
                        fragment = new SettingsFragment();
                        break;
                    default:
                        break;
                }
            } else {
                switch (pos) {
                    case 0:
                        fragment = new TemperatureFragment();
                        break;
                    case 1:
                        fragment = new BoosterTemperatureFragment();
                        break;
                    case 2:
                        fragment = new SettingsFragment();
                        break;
                    default:
                        break;
                }
            }

            // The selected fragment replaces whatever is in content_layout, the same container
            // onCreate fills.
            activity.getFragmentManager().beginTransaction()
                    .replace(R.id.content_layout, fragment).commit();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
