package com.taltabex.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.PrefManager;
import com.taltabex.common.nString;
import com.taltabex.studio.BetaUtils;
import com.taltabex.tuner.R;

public class RateApp {
	static class Configuration {
		public static boolean testMode = false;
		///< overall number of launches
		static int launchesUntilPrompt = 10;
		///< Minimum number of events required before prompting (0 disables the check)
		static int appirator_timed_events_until_prompt = 0;
		///< Number of days after reminders will be postponed
		static int appirator_days_before_reminding = 3;
		///< Number of days since first launch before prompting
		static int appirator_days_until_prompt = 10;
		///< Number of events that allow prompting before the day limit (0 disables it)
		static int appirator_untimed_events_until_prompt = 0;
	}

	/* Shared prefs key for storing the time of first-ever launch */
	final static String PREF_DATE_FIRST_LAUNCHED = "apprate_firstlaunched";

	/* Shared prefs key for storing the version code of the app */
	final static String PREF_APP_VERSION_CODE = "apprate_versioncode";
	
	/* Shared prefs key for storing the number of launches of the app */
	final static String PREF_LAUNCH_COUNT = "apprate_launch_count";
	
	/* Shared prefs key for storing the number of "events" in the app */
	final static String PREF_EVENT_COUNT = "apprate_eventcount";
	
	/* Shared prefs key for storing the time of "Remind Me Later" was pressed */
	final static String PREF_DATE_REMINDER_PRESSED = "apprate_reminder_pressed";
	
	/* Shared prefs key for setting whether the app should show the dialog */
	final static String PREF_DONT_SHOW = "apprate_reminder_dontshow";
	
	/* Shared prefs key for setting whether the user clicked on the rate button */
	final static String PREF_RATE_CLICKED = "apprate_rate_clicked";

	/**
	 * Call once per launch. Does nothing after the user rated or chose never again. The dialog
	 * shows only when the launch count, the days or untimed events since first launch, the timed
	 * events and the reminder delay all allow it.
	 */
	public static void appLaunched(final Activity mContext, final rateAppDelegate theRateAppDelegate) {
		SharedPreferences prefs = PrefManager.GetCommonPreferences();
		if (prefs == null)
			return;

		// If it is true, user doesn't want to be asked again
		if (prefs.getBoolean(PREF_DONT_SHOW, false)) {
			return;
		}

		// If it is true, user already rated the app, doesn't want to be asked again
		if (prefs.getBoolean(PREF_RATE_CLICKED, false)) {
			return;
		}

		final SharedPreferences.Editor editor = prefs.edit();

		// Test mode shows the dialog on every launch and skips the counters, so nothing is
		// written.
		if (Configuration.testMode)
		{
			showRateDialog(mContext, theRateAppDelegate);
			return;
		}

		// Get data out of the sharedPreferences
		long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
		long event_count = prefs.getLong(PREF_EVENT_COUNT, 0);
		long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
		long date_reminpress = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);

		// If the version lookup throws, the version code is not saved and the stored counters
		// carry on.
		try {
			// Get the current version code
			int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			// Get the previous version code (from last launch)
			int lastVersionCode = prefs.getInt(PREF_APP_VERSION_CODE, 0);
			// Does the saved version code match? (has the app been updated)
			if (lastVersionCode == versionCode) {
				// Same version, doesn't reset the counters
			} else {
				// Not the same version, reset the counters
				event_count = 0;
				// Only zeroed in memory here. The increment below stores 1, so a new version needs
				// ten launches again. The first-launch and reminder dates are kept.
				launch_count = 0;
				editor.putLong(PREF_EVENT_COUNT, 0);
			}
			editor.putInt(PREF_APP_VERSION_CODE, versionCode);
		} catch (Exception e) {
			// Version lookup failed; keep the stored counters
		}

		launch_count++;
		editor.putLong(PREF_LAUNCH_COUNT, launch_count);

		// Date of first launch, if not already set
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
		}

		// Check if the application should be rated again
		if (launch_count >= Configuration.launchesUntilPrompt) {
			// The days are turned into milliseconds. For example, 10 days = 864,000 s × 1000 =
			// 864,000,000 ms. The long factor comes last, so the seconds product stays in int
			// range.
			long promptDelayMs = Configuration.appirator_days_until_prompt * 24 * 60 * 60 * 1000L;
			int eventLimit = Configuration.appirator_untimed_events_until_prompt;
			// An untimed event limit of 0 disables that shortcut, so only the day limit can pass
			// here.
			if (System.currentTimeMillis() >= date_firstLaunch + promptDelayMs || (eventLimit > 0 && event_count >= eventLimit)) {
				eventLimit = Configuration.appirator_timed_events_until_prompt;
				// A timed event limit of 0 skips this check.
				if (eventLimit == 0 || event_count >= eventLimit)
				{
					// Did the user postpone?
					if (date_reminpress != 0) {
						// Has the correct number of days passed?
						long remindDelayMs = Configuration.appirator_days_before_reminding * 24 * 60 * 60 * 1000L;
						// With 3 days, the dialog waits 259,200,000 ms after Remind Me Later was
						// pressed.
						if (System.currentTimeMillis() >= date_reminpress + remindDelayMs) {
							// Yes! display the dialog
							showRateDialog(mContext, theRateAppDelegate);
						}
					} else {
						// Never postponed, display the dialog
						showRateDialog(mContext, theRateAppDelegate);
					}
				}
			}
		}

		// One apply writes the launch count, version code and first-launch date together.
		editor.apply();
	}

	/**
	 * Only one dialog is tracked. It is cleared through DismissListener when dismissed. rateStep 0
	 * is the first page and 1 the second; each new dialog starts on the first.
	 */
	static Dialog dialog;
	static int rateStep;

	public interface rateAppDelegate {
		void onShowingRatePage();
	}

	public static void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}

	public static void onRateDialogDismissed(DialogInterface di) {
		clearDialogReference(di);
	}
	
	/**
	 * The argument is ignored; the one tracked dialog is always cleared.
	 */
	private static void clearDialogReference(DialogInterface di) {
		dialog = null;
	}

	public static void onReviewFlowFinished(Task result) {
		logReviewFlowFinished(result);
	}

	private static void logReviewFlowFinished(Task result) {
		Log.d("Review", "Review flow finised");
	}

	public static void onReviewInfoReceived(ReviewManager manager, Activity mContext, Task task) {
		launchReviewFlow(manager, mContext, task);
	}

	/**
	 * The review flow starts only when task.isSuccessful() returns true. Otherwise no listener is attached.
	 */
	private static void launchReviewFlow(ReviewManager manager, Activity mContext, Task task) {
		if (task.isSuccessful()) {
			ReviewInfo reviewInfo = (ReviewInfo) task.getResult();

			manager.launchReviewFlow(mContext, reviewInfo)
					.addOnCompleteListener(ReviewLogListener.instance);
		}
	};

	/**
	 * The review request continues in ReviewFlowListener once it completes.
	 */
	static void LaunchPlayStoreRate(Activity mContext, final rateAppDelegate theRateAppDelegate) {
		ReviewManager manager = ReviewManagerFactory.create(mContext);
		Task request = manager.requestReviewFlow();
		request.addOnCompleteListener(new ReviewFlowListener(manager, mContext));
	}

	/**
	 * Nothing is shown for a missing or finishing activity.
	 */
	protected static void showRateDialog(final Activity mContext, final rateAppDelegate theRateAppDelegate) {

		if (mContext == null)
			return;
		if (mContext.isFinishing())
			return;

		String appName = GetAppName(mContext);
		dialog = new Dialog(mContext);
		rateStep = 0;

		View view = LayoutInflater.from(mContext).inflate(R.layout.rate_dialog, null);

		String title = String.format(mContext.getString(R.string.apprate_rate_title), appName);

		dialog.setTitle(title);

		// All three buttons share this editor. Each press applies its own change.
		final SharedPreferences.Editor editor = PrefManager.GetCommonPreferences().edit();

		view.findViewById(R.id.apprate_rate).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The first press only moves to the second page. The second press asks for a
				// review, marks the app as rated so it is never asked again, and closes.
				if (rateStep == 1) {
					if (mContext == null)
						return;
					LaunchPlayStoreRate(mContext, theRateAppDelegate);
					if (editor != null) {
						editor.putBoolean(PREF_RATE_CLICKED, true);
						editor.apply();
					}

					if (dialog != null)
						dialog.dismiss();

					AnalyticsTracker.SendEvent("Rated", "RateAppButton");
				} else {
					rateStep = 1;
					AnalyticsTracker.SendEvent("ILike_goto_page_2", "RateAppButton");
					UpdateButtons(mContext, dialog);
				}
			}
		});

		view.findViewById(R.id.apprate_rateLater).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// On the second page this postpones the prompt. On the first page it counts as a
				// dislike, reports an issue and stops all further prompts.
				if (rateStep == 1) {
					if (editor != null) {
						editor.putLong(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
						editor.apply();
					}
					if (dialog != null)
						dialog.dismiss();
					AnalyticsTracker.SendEvent("Remind_me_later", "RateAppButton");
				} else {
					AnalyticsTracker.SendEvent("I_dont_like", "RateAppButton");
					BetaUtils.ReportIssue(mContext, "User comments dont like", "", true);
					editor.putBoolean(PREF_DONT_SHOW, true);
					if (dialog != null)
						dialog.dismiss();
					editor.apply();
				}
			}
		});

		// The cancel button is visible only on the second page. It stops all further prompts.
		view.findViewById(R.id.apprate_cancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean(PREF_DONT_SHOW, true);
					editor.apply();
				}

				AnalyticsTracker.SendEvent("CancelNeverAgain", "RateAppButton");

				if (dialog != null)
					dialog.dismiss();
			}
		});

		dialog.setContentView(view);

		// This must come after setContentView, because the buttons are found through the dialog's
		// views.
		UpdateButtons(mContext, dialog);

		dialog.show();
		theRateAppDelegate.onShowingRatePage();

		// On dismiss, the static dialog reference is cleared.
		dialog.setOnDismissListener(DismissListener.instance);
	}

	/**
	 * A labelRes of 0 means the label is a plain string, not a resource.
	 */
	static String GetAppName(Activity mContext) {
		String appName;
		final ApplicationInfo applicationInfo = mContext.getApplicationInfo();
		final int stringId = applicationInfo.labelRes;
		if (stringId == 0)
			appName = applicationInfo.nonLocalizedLabel.toString();
		else
			appName = mContext.getString(stringId);
		return appName;
	}
	
	/**
	 * Redraws the page text and buttons for the current rateStep. It also logs the screen as
	 * "RateApp0" or "RateApp1".
	 */
	static void UpdateButtons(Activity mContext, Dialog dialog) {
		String appName;
		if (dialog == null)
			return;

		AnalyticsTracker.SendScreenView("RateApp" + Integer.toString(rateStep));

		appName = GetAppName(mContext);

		TextView showtext = (TextView) dialog.findViewById(R.id.apprate_message);
		showtext.setText(String.format(nString.get(rateStep == 0 ? 65295 : 65298), appName));
		showtext.setTypeface(Font.Montserrat(mContext), Typeface.NORMAL);

		SetupButton(mContext, dialog, R.id.apprate_rate_text, R.id.apprate_rate_symbol, String.format(rateStep == 0 ? nString.get(65296) : mContext.getString(R.string.apprate_button_rate_string), appName),
				R.string.fa_thumbs_up, mContext.getResources().getColor(R.color.col_rate_box_button_text));
		// On the second page, symbol 0 hides the rate-later symbol.
		SetupButton(mContext, dialog, R.id.apprate_rateLater_text, R.id.apprate_rateLater_symbol, nString.get(rateStep == 0 ? 65297 : 58091),
				rateStep == 0 ? R.string.fa_thumbs_down : 0, mContext.getResources().getColor(R.color.col_rate_box_button_text));

		View button = dialog.findViewById(R.id.apprate_cancel);
		button.setVisibility(rateStep == 0 ? View.GONE : View.VISIBLE);
		TextView cancelText = (TextView) dialog.findViewById(R.id.apprate_cancelText);
		cancelText.setText(mContext.getString(R.string.apprate_button_rate_cancel));
		cancelText.setTypeface(Font.Montserrat(mContext), Typeface.NORMAL);
	}

	/**
	 * A symbol of 0 hides the symbol view. Any other value shows it in the Awesome font. The text
	 * is always set.
	 */
	static void SetupButton(Activity mContext, Dialog dialog, int textId, int symbolId, String text, int symbol, int color) {
		TextView textView = (TextView) dialog.findViewById(symbolId);
		textView.setVisibility(symbol == 0 ? View.GONE : View.VISIBLE);
		if (symbol != 0)
			textView.setTypeface(Font.Awesome(mContext));
		textView = (TextView) dialog.findViewById(textId);
		textView.setText(text);
		textView.setTypeface(Font.Montserrat(mContext), Typeface.NORMAL);
	}
}
