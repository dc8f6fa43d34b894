/*
 * Shows a titled alert with a "don't show again" check box, unless the common preference stored
 * under prefKey already holds the exact string "checked". OK, and Cancel when onCancel is given,
 * each save the box state under prefKey as "checked" or "NOT checked" before calling their
 * callback.
 */
package com.taltabex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.taltabex.tuner.R;

public class SkippableAlert {
    public static void Show(Context c, String message, String title, final String prefKey,
                            final DialogInterface.OnClickListener onOk, final DialogInterface.OnClickListener onCancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        LayoutInflater mInflater = LayoutInflater.from(c);
        View mView = mInflater.inflate(R.layout.message_never_show, null);

        final CheckBox dontShowAgain = (CheckBox) mView.findViewById(R.id.skip);
        builder.setView(mView);
        builder.setIcon(android.R.drawable.stat_notify_error);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The state is saved on every press, so leaving the box unticked writes "NOT
                // checked" and the alert keeps appearing.
                String checkBoxResult = "NOT checked";
                if (dontShowAgain.isChecked())
                    checkBoxResult = "checked";

                SharedPreferences settings = PrefManager.GetCommonPreferences();
                SharedPreferences.Editor editor = settings.edit();

                editor.putString(prefKey, checkBoxResult);
                editor.apply();
                if (null != onOk) {
                    onOk.onClick(dialog, which);
                }
            }
        });


        // Without onCancel there is no Cancel button at all.
        if (null != onCancel) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String checkBoxResult = "NOT checked";
                    if (dontShowAgain.isChecked())
                        checkBoxResult = "checked";

                    SharedPreferences settings = PrefManager.GetCommonPreferences();
                    SharedPreferences.Editor editor = settings.edit();

                    editor.putString(prefKey, checkBoxResult);
                    editor.apply();

                    if (null != onCancel) {
                        onCancel.onClick(dialog, which);
                    }
                }
            });

        }

        // Read from preferences
        final SharedPreferences settings = PrefManager.GetCommonPreferences();
        // A missing key reads as "NOT checked", so the alert shows the first time. Once "checked"
        // is saved, the alert is never shown again, and the dialog built above is dropped.
        String skipMessage = settings.getString(prefKey, "NOT checked");

        if (!skipMessage.equals("checked"))
            builder.show();
    }
}
