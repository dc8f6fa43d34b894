package com.taltabex.common;

import android.util.Log;

/**
 * Debug helpers: error log and whether the native engine is a debug build (IsNativeDebug answers no).
 */
public class Dbg {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static boolean IsNativeDebug() {
        return false;
    }
}
