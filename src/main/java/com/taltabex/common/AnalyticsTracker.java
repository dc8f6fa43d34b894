package com.taltabex.common;

import android.util.Log;

/**
 * Usage events and screen views, written to the log only (no analytics service is used).
 */
public class AnalyticsTracker {
    static final String TAG = "Analytics";

    public static void SendEvent(String category, String action) {
        Log.i(TAG, "event " + category + "/" + action);
    }

    public static void SendEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label);
    }

    public static void SendEvent(String category, String action, String label, long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + " = " + value);
    }

    public static void SendScreenView(String screen) {
        Log.i(TAG, "screen " + screen);
    }
}
