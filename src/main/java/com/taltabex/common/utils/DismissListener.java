/*
 * Shared dismiss callback that hands the closed dialog to RateApp, which clears its stored dialog
 * reference.
 */
package com.taltabex.common.utils;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final static DismissListener instance = new DismissListener();

    private DismissListener() {
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        RateApp.onRateDialogDismissed(dialog);
    }
}
