/*
 * Shared utilities for the wear screens: a static map of the latest values keyed by path,
 * UI-thread helpers for a countdown view and a failure overlay, and small parsers for digits and
 * spoken numbers. The values map is written by SendMessageThread after a successful send and read
 * by TemperatureHelper and getDeviceType.
 */
package com.belmelio.app.sbapp.wear.helper;

import android.app.Activity;
import android.content.Intent;
import android.support.wearable.view.ConfirmationOverlay;
import android.view.View;
import android.widget.TextView;

import com.belmelio.app.sbapp.Konstanten;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class WearHelper {
    public static boolean isDisplayShapeRound = false;

    /**
     * A concurrent map lets the sending thread and the UI code read and write it without extra
     * locking.
     */
    public static ConcurrentMap<String, String> values = new ConcurrentHashMap<String, String>(13);

    /**
     * Keeps only characters for which Character.isDigit holds, so "a1-2b" becomes "12". null stays
     * null, and a string with no digits becomes empty.
     */
    public static String removeNonDigits(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder numbers = new StringBuilder(input.length());
        char current;
        for (int i = 0; i < input.length(); i++) {
            current = input.charAt(i);
            if (Character.isDigit(current)) {
                numbers.append(current);
            }
        }
        return numbers.toString();
    }

    /**
     * Both UI changes run on the activity's UI thread, so callers may come from any thread. A
     * null, empty or "0" message hides the view and clears the text; anything else shows the view
     * with that text. The text view is looked up inside countdownView by its id.
     */
    public static void updateCountdown(final Activity activity, final View countdownView, final int countdownTimeResId, final String msg) {
        if (countdownView == null) {
            return;
        }
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String text;
                if (msg == null || msg.isEmpty() || "0".equals(msg)) {
                    countdownView.setVisibility(View.INVISIBLE);
                    text = "";
                } else {
                    if (countdownView.getVisibility() != View.VISIBLE) {
                        countdownView.setVisibility(View.VISIBLE);
                    }
                    text = msg;
                }
                ((TextView)countdownView.findViewById(countdownTimeResId)).setText(text);
            }
        });
    }

    /**
     * Runs on the UI thread and shows a null message as an empty string.
     */
    public static void failure(final Activity activity, final String msg) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new ConfirmationOverlay()
                        .setType(ConfirmationOverlay.FAILURE_ANIMATION)
                        .setMessage(msg == null ? "" : msg)
                        .showOn(activity);
            }
        });
    }

    /**
     * Defaults to TYPE_CRAFTY1 when unset; a stored value that is not an integer throws
     * NumberFormatException.
     */
    public static int getDeviceType() {
        String deviceType = values.get("/sub-vap/device/type");
        if (deviceType == null) {
            return Konstanten.TYPE_CRAFTY1;
        }
        return Integer.valueOf(deviceType);
    }

    /**
     * Builds an ACTION_SEND intent that carries the path and message as string extras and names no
     * target component.
     */
    public static Intent createMsgIntent(String path, String message) {
        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        it.putExtra("path", path);
        it.putExtra("message", message);
        return it;
    }

    /**
     * Matches exact lowercase words, including the listed homophones, and returns -1 for anything
     * else, including null.
     */
    public static int interpreteSpokenSingleInteger(String val) {
        if ("zero".equals(val) || "null".equals(val)) {
            return 0;
        } else if ("one".equals(val)) {
            return 1;
        } else if ("two".equals(val) || "too".equals(val)) {
            return 2;
        } else if ("three".equals(val)) {
            return 3;
        } else if ("four".equals(val) || "for".equals(val)) {
            return 4;
        } else if ("five".equals(val)) {
            return 5;
        } else if ("six".equals(val)) {
            return 6;
        } else if ("seven".equals(val)) {
            return 7;
        } else if ("eight".equals(val) || "ate".equals(val)) {
            return 8;
        } else if ("nine".equals(val)) {
            return 9;
        }
        return -1;
    }
}
