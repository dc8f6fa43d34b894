package com.taltabex.common;

import android.view.View;

/**
 * Restarts the audio engine on a background thread and closes the dialog.
 */
class RestartEngineClickListener implements View.OnClickListener
{
	final AudioSettingsDialog dialog;

	RestartEngineClickListener(final AudioSettingsDialog dialog) {
		this.dialog = dialog;
	}

	private static boolean restartAudioEngineNow() {
		AudioDevice.RestartAudioEngine();
		return true;
	}

	/**
	 * Do nothing: the operation result is not needed.
	 */
	private static void ignoreResult(final boolean theOperationResult) {
		// Do nothing.
	}

	@Override
	public void onClick(final View view) {
		// Cleared so onDismiss does not queue a second restart after this one.
		this.dialog.restartAudioOnDismiss = false;

		// the restart operation runs on a background thread
		PerformActionOnThread.Perform(RestartEngineClickListener::restartAudioEngineNow, RestartEngineClickListener::ignoreResult, nString.get(65518));
		// Closes right away; the restart continues in the background.
		this.dialog.Dismiss();
	}
}
