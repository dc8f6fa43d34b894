/*
 * Shows dialogs, toasts and a wait splash on whichever Activity was last registered with
 * SetContext, which is held in one static field that every method reads. Each public method checks
 * that the activity is present and not finishing, posts a Runnable with runOnUiThread, and checks
 * again inside it, because the activity can be cleared or start finishing before the Runnable
 * runs. Errors get a titled dialog with an optional report button, and audio-device errors get
 * special handling. MessageBox hands the chosen button to native code through MessageBoxResult at
 * most once per dialog.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.BetaUtils;
import com.taltabex.tuner.R;

public class QuickAlert {

    /**
     * Read at run time inside each posted Runnable, so a dialog is built on whatever activity is
     * set when the Runnable runs, not on the one set when the call was made.
     */
    static Activity activity;

    /**
     * Forgets the activity only if it is the one registered, so a late call from an old activity
     * does not clear a newer one. The wait splash is dismissed and dropped whether or not a
     * matches.
     */
    public static void ClearContext(Activity a)
    {
        if(activity ==a)
        activity = null;

        if(progDialog!=null)
        {
            progDialog.dismiss();
            progDialog = null;
        }
    }


    public static Activity GetQuickAlertContext() {
        return activity;
    }

    /**
     * For an "Audio device" error while audio permission is not granted, shows the permission
     * message instead of the error, and OK asks the app to request permissions again. All other
     * calls go to the four-argument overload with reporting allowed.
     */
    public static void Error(String tag, String msg, String report) {
        if(tag.equals("Audio device") && !DiapasonApp.GetAudioPermissionGranted()){
            if(activity==null || activity.isFinishing()) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity==null || activity.isFinishing()) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(DiapasonApp.getPermissionMessage(activity, true));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(activity==null) return;
                            Application app = activity.getApplication();
                            if(app==null) return;
                            ((DiapasonApp)app).RequestPermissionsAgain();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            return;
        }

        Error(tag, msg, report, true);
    }

    /**
     * Static, so it is spent once per process and never refilled. Starting at 1, the first
     * audio-device dialog takes the early return below, and every later one reaches the report
     * step.
     */
    private static int threshold = 1;

    /**
     * The dialog title is the tag plus " error", so tag "Audio device" gives "Audio device error".
     * Audio-device errors first reset audio settings and get an OK button that opens the audio
     * settings dialog, while other tags get a plain Close button. The report button is added only
     * when canReport is true.
     */
    public static void Error(String tag, String msg, String report, boolean canReport) {
        if(activity==null || activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(activity==null || activity.isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(tag + " error");
                builder.setMessage(msg);
                
                if(tag.equals("Audio device")){
                    AudioDevice.SetSafeSettingsAfterOpeningError();

                    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only an nTrackBaseActivity offers the settings dialog; for any other
                            // host, OK just closes.
                            if(activity!=null && activity instanceof nTrackBaseActivity) {
                                ((nTrackBaseActivity) activity).ShowAudioSettingsDialog(false);
                            }
                        }
                    });

                    // Only the first such dialog is shown without the report option
                    if (threshold > 0) {
                        threshold--;
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return;
                    }

                }
                else {
                    builder.setNegativeButton(R.string.close, null);
                }

                if (canReport)
                    builder.setNeutralButton(R.string.report_issue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For tag "Audio device" the report title is "[Audio device] Error
                            // Report", and the body is the message, a blank line, then the report
                            // text.
                            String reportTitle = "[" + tag + "] Error Report";
                            BetaUtils.ReportIssue(activity, reportTitle, msg + '\n' + '\n' + report, false);
                            dialog.dismiss();
                        }
                    });


                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Its single neutral button has no listener, so pressing it only closes the dialog.
     */
    public static  void Info(final String title, final String message)
    {
        if( activity != null && !activity.isFinishing())
            activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity==null || activity.isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNeutralButton(nString.get(318), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    static class MessageBoxResultHandler
    {
        public void OnPositive()
        {
        }
        public void OnNegative()
        {

        }
        public void OnNeutral()
        {

        }
        public long nativeObject = 0; // Set to zero after one click to make sure there is always only one callback result
    }

    /**
     * Reports the choice to native code: btn1 as neutral gives 1, btn2 as positive gives 2, btn3
     * as negative gives 3, and cancelling gives 0. A null or empty btn2 or btn3 is left off, but
     * btn1 is always added. If the activity is missing or finishing, no dialog appears and
     * MessageBoxResult is not called, and an osi of 0 makes every listener skip the callback.
     */
    public static void MessageBox(final String title, final String message, final String btn1, final String btn2, final String btn3, final long osi) {
        if( activity!=null && !activity.isFinishing())
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if( activity==null || activity.isFinishing()) return;

                    final MessageBoxResultHandler handler = new MessageBoxResultHandler();
                    handler.nativeObject = osi;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setNeutralButton(btn1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (handler.nativeObject != 0) {
                                dialog.dismiss();
                                // Reads the handle and zeroes it before the native call, so a
                                // second tap or a cancel that arrives later finds 0 and does
                                // nothing.
                                long nativeObject = handler.nativeObject;
                                handler.nativeObject = 0;
                                QuickAlert.MessageBoxResult(nativeObject, 1);
                            }
                        }
                    });

                    if (btn2 != null && btn2.length() > 0) {
                        builder.setPositiveButton(btn2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (handler.nativeObject != 0) {
                                    dialog.dismiss();
                                    long nativeObject = handler.nativeObject;
                                    handler.nativeObject = 0;
                                    QuickAlert.MessageBoxResult(nativeObject, 2);
                                }
                            }
                        });
                    }

                    if (btn3 != null && btn3.length() > 0) {
                        builder.setNegativeButton(btn3, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (handler.nativeObject != 0) {
                                    dialog.dismiss();
                                    long nativeObject = handler.nativeObject;
                                    handler.nativeObject = 0;
                                    QuickAlert.MessageBoxResult(nativeObject, 3);
                                }
                            }
                        });
                    }

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            long nativeObject = handler.nativeObject;
                            if (nativeObject != 0) {
                                handler.nativeObject = 0;
                                MessageBoxResult(nativeObject, 0);
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
    }

    public static native void MessageBoxResult(long osi, int idx);

    private static nTrackProgressSplash progDialog;

    /**
     * Posts only when a splash exists at call time. The Runnable checks again because ClearContext
     * may have dropped the splash before the Runnable runs.
     */
    public static void HideWait() {
        if( activity!=null && progDialog!=null && !activity.isFinishing())
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( activity==null ||  activity.isFinishing()) return;
                if( progDialog==null) return;
                progDialog.dismiss();
                progDialog = null;
            }
        });
    }

    /**
     * ClearContext runs first with the new activity, so it dismisses any splash left from before
     * but clears the field only if it already held this activity. The field is then set.
     */
    public static void SetContext(Activity activity) {

       ClearContext(activity);
       QuickAlert.activity = activity;

    }

    /**
     * Reuses an existing splash by updating its text and showing it again if it was hidden, so
     * repeated calls never stack splashes. A new splash cannot be cancelled by back or by touching
     * outside, so only HideWait or ClearContext removes it.
     */
    public static void ShowWait(final String msg) {
        if( activity!=null && !activity.isFinishing())
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(activity==null || activity.isFinishing()) return;

                if (progDialog != null) {
                    progDialog.setMessage(msg);
                    if (!progDialog.isShowing())
                        progDialog.show();
                    return;
                }

                progDialog = new nTrackProgressSplash(activity);
                progDialog.setMessage(msg);
                progDialog.setIndeterminate(true);
                progDialog.setCanceledOnTouchOutside(false);
                progDialog.setCancelable(false);
                progDialog.show();

            }
        });
    }

    public static void Simple(final String msg) {
        if( activity!=null && !activity.isFinishing())
        activity.runOnUiThread(new Runnable() {
            // This initializer runs when the Runnable is created on the calling thread; a null
            // message is shown as the text "null".
            final String message = msg == null ? "null" : msg;
            @Override
            public void run() {
                if(activity==null || activity.isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setNeutralButton(nString.get(318), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Logs the message even when no activity is set, then shows a short toast; Toast below does
     * the same with the long duration.
     */
    public static void ShortToast(final String msg)
    {
        Log.i("Quick toast",msg);

        if(activity==null || activity.isFinishing()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(activity==null || activity.isFinishing()) return;

                Toast toast =  Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
    public static void Toast(final String msg) {

        Log.i("Quick toast",msg);

        if(activity==null || activity.isFinishing()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity==null || activity.isFinishing()) return;
                Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });

    }

}
