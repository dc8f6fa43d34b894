package com.taltabex.tuner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.taltabex.common.AudioDevice;
import com.taltabex.common.PerformActionOnThread;
import com.taltabex.diapason.DiapasonApp;

/**
 * First-use screen of the tuner: says that it listens through the microphone and asks for it.
 * isOgoning is true from CreateDialog until the answer (or the check) is done; with the
 * permission given, audio restarts with the microphone.
 */
public class TunerOnboarding {
    public static boolean isOgoning = false;

    public static void SetTunerOnboardingCheckDone() {
        isOgoning = false;
    }

    public static void CreateDialog(final Activity activity, int delay) {
        isOgoning = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> Show(activity), delay);
    }

    static void Show(final Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            SetTunerOnboardingCheckDone();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Tuner")
                .setMessage("The tuner listens to your instrument through the microphone. Allow microphone access to start tuning.")
                .setCancelable(false)
                .setPositiveButton("Allow", (d, w) -> RequestMicrophone(activity))
                .setNegativeButton("Not now", (d, w) -> SetTunerOnboardingCheckDone())
                .show();
    }

    static void RequestMicrophone(final Activity activity) {
        ((DiapasonApp) activity.getApplication()).requestPermissions(activity, new DiapasonApp.requestPermissionResultListener() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public boolean wantRetry() {
                return false;
            }

            @Override
            public void onPermissionResult(int requestCode) {
                SetTunerOnboardingCheckDone();
                if (DiapasonApp.isAudioPermissionGranted(activity))
                    PerformActionOnThread.Perform(() -> {
                        AudioDevice.Start(); // audio already running took the microphone when it was granted
                        return true;
                    });
            }
        }, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, false, true);
    }
}
