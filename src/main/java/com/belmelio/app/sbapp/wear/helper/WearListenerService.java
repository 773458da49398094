/*
 * Receives Wearable messages, stores each payload under its path and rebroadcasts path and payload
 * inside the process.
 */
package com.belmelio.app.sbapp.wear.helper;

import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * The watch's end of the message layer: each message from the phone is stored in WearHelper.values
 * and then broadcast with path and message, so receivers already find the new value there.
 */
public class WearListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        // The payload bytes are decoded with the platform default charset.
        String msg = new String(messageEvent.getData());
        WearHelper.values.put(path, msg);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(WearHelper.createMsgIntent(path, msg));
    }
}
