/*
 * Routes each incoming wearable message by its path. Most known paths are rebroadcast locally with
 * the payload parsed into a typed "value" extra under a path-like action. The five watch change
 * paths go out as plain ACTION_SEND broadcasts with a named string extra. The current-device-type
 * preference is checked first and overrides all path routing. LocalBroadcastManager delivers these
 * broadcasts only to receivers inside this app.
 */
package com.belmelio.app.sbapp.wear;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.ble.BLEConnectorCrafty;
import com.belmelio.app.sbapp.utility.MVapUtility;

/**
 * Turns wearable messages into local broadcasts tagged as coming from the wearable. With a Crafty
 * as the current device (StartActivity's choice), and for unknown paths, they go to the BLE
 * connector instead.
 */
public class ListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        Log.v("path is:", "path: " + path);
        // The payload bytes are decoded with the platform default charset, the same charset
        // SendMessageThread uses to encode outgoing messages.
        String msg = new String(messageEvent.getData());
        // A missing preference reads as 0. When the type equals TYPE_CRAFTY1, every path, known or
        // not, goes to the Crafty connector and no local broadcast is sent.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt(Konstanten.PREF_KEY_CURRENT_TYPE, 0) == Konstanten.TYPE_CRAFTY1) {
            BLEConnectorCrafty.onReceive(path, msg);
        } else if ("/sub-vap/temperature/target".equals(path)) {
            broadcastValue("/sbbs/t/target/w", msg, VALUE_TYPE.FLOAT);
        } else if ("/sub-vap/temperature/booster".equals(path)) {
            broadcastValue("/sbbs/t/boost/w", msg, VALUE_TYPE.SHORT);
        } else if ("/sub-vap/setting/vibration".equals(path)) {
            broadcastValue("/sub-vap/setting/vibration/w", msg, VALUE_TYPE.BOOLEAN);
        } else if ("/sub-vap/setting/brightness".equals(path)) {
            broadcastValue("/sub-vap/setting/brightness/w", msg, VALUE_TYPE.INT);
        } else if ("/sub-vap/setting/charge-indicator-lamp".equals(path)) {
            broadcastValue("/sub-vap/display-cool/w", msg, VALUE_TYPE.BOOLEAN);
        } else if ("/sub-vap/heat".equals(path)) {
            broadcastValue("/sbbs/heat/w", msg, VALUE_TYPE.BOOLEAN);
        } else if ("/sub-vap/air".equals(path)) {
            broadcastValue("/sbbs/air/w", msg, VALUE_TYPE.BOOLEAN);
        } else if ("/sub-vap/init-data".equals(path)) {
            broadcastValue("/sub-vap/init-data", Boolean.TRUE.toString(), VALUE_TYPE.BOOLEAN);
        } else if ("/sub-vap/watchTargetTemp_changed".equals(path)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra("targetTempIncrease", msg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if ("/sub-vap/watchBoosterTemp_changed".equals(path)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra("boosterChanged", msg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if ("/sub-vap/watchVibrationSwitch_changed".equals(path)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra("vibrationChanged", msg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if ("/sub-vap/watchLampSwitch_changed".equals(path)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra("lampChanged", msg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if ("/sub-vap/watchLedBrightness_changed".equals(path)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra("ledBrightnessChanged", msg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            BLEConnectorCrafty.onReceive(path, msg);
        }
    }

    /**
     * The intent comes from MVapUtility.createSendIntent with Konstanten.Source.WEARABLE as its
     * source, so every typed broadcast is marked as wearable-originated.
     */
    private void broadcastValue(String action, String value, VALUE_TYPE type) {
        Intent intent = MVapUtility.createSendIntent(action, Konstanten.Source.WEARABLE);
        putExtraValue(intent, value, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Boolean parsing never throws: anything other than "true" in any letter case gives false, so
     * "1" gives false. The numeric parsers throw NumberFormatException on bad input, for example
     * "10.5" parsed as SHORT. A type without a branch adds no extra at all.
     */
    private void putExtraValue(Intent intent, String value, VALUE_TYPE type) {
        if (type == VALUE_TYPE.BOOLEAN) {
            intent.putExtra("value", Boolean.parseBoolean(value));
        } else if (type == VALUE_TYPE.SHORT) {
            intent.putExtra("value", Short.parseShort(value));
        } else if (type == VALUE_TYPE.FLOAT) {
            intent.putExtra("value", Float.parseFloat(value));
        } else if (type == VALUE_TYPE.INT) {
            intent.putExtra("value", Integer.parseInt(value));
        }
    }

    private enum VALUE_TYPE {
        BOOLEAN, SHORT, FLOAT, INT, STRING
    }
}
