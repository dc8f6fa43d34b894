package com.taltabex.common;

import android.app.Activity;
import android.view.View;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.SongtreeApi;
import com.taltabex.songtree.SongtreeLoginDialog;
import com.taltabex.studio.StudioActivity;

/**
 * Listener for the login or logout button of the dialog.
 */
class LoginLogoutClickListener implements View.OnClickListener
{
	/**
	 * After login: if the activity is the studio one then check the subscription.
	 */
	private static void checkSubscriptionForStudio(final Activity activity) {
		// Only the studio activity has a purchase manager to check.
		if(activity instanceof StudioActivity) {
			StudioActivity studioActivity = (StudioActivity) activity;
			studioActivity.GetPurchaseManager().CheckSubscription(studioActivity);
		}
	}

	final AudioSettingsDialog dialog;

	LoginLogoutClickListener(final AudioSettingsDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(final View view) {
		// A stored user token means logged in, so the button logs out; otherwise it opens the
		// login dialog.
		if(SongtreeApi.HaveUserToken())
			DiapasonApp.Logout(dialog.getActivity());
		else {
			// Captured before Dismiss so the login callback keeps a reference to the host.
			final Activity activity = dialog.getActivity();
			SongtreeLoginDialog.CreateAndShow(activity, () -> checkSubscriptionForStudio(activity), false);
		}
		// Closes in both cases; the login dialog is shown on its own.
		dialog.Dismiss();
	}
}
