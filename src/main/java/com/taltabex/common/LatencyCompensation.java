package com.taltabex.common;

/**
 * The recording latency compensation in ms, as the latency estimation stores it in the preferences
 * ("latency_compensation"); dirty until it has been measured.
 */
public class LatencyCompensation {
    static final String KEY = "latency_compensation";

    public static boolean IsDirty() {
        return PrefManager.LoadInt(KEY, Integer.MIN_VALUE) == Integer.MIN_VALUE;
    }

    public static int Get() {
        return IsDirty() ? 0 : PrefManager.LoadInt(KEY, 0);
    }

    /** The engine measures the latency of the running audio and it is stored; false when it can't be measured. */
    public static boolean Estimate() {
        int ms = AudioDevice.NativeEstimateLatency();
        if (ms < 0)
            return false;
        PrefManager.SaveInt(KEY, ms);
        return true;
    }
}
