/*
 * Shows a modal dialog that saves the current song as a project, exports an audio mixdown or
 * separate tracks, or exports a MIDI file, and passes the chosen name, folder, format and quality
 * to native code. Static entry points build an instance, call SetupMode for one SaveMode and show
 * it. The format spinner, quality seekbar and folder browser keep chosenFormat and currentSaveDir
 * up to date, and the confirm button calls SaveSong. Progress and completion come back through
 * MixdownStarted, MixdownCompleted, CompressionCompleted and the progress methods; isMixingDown
 * and isCompressing are read under flagsLock, and work that touches views is posted to the
 * activity's UI thread. Each save ends by dismissing the dialog: onDismiss cancels any pending
 * native work and then tells the listener whether the save completed or was cancelled.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.PerformActionOnThread;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
Dealing with saving the song to file
isSaving is used when the dialog is in the "Cancel" state, after the user clicks on the "Confirm" button.
*/
public class SaveDialog
	implements
		View.OnKeyListener,
		View.OnClickListener,
		DialogInterface.OnDismissListener,
		SeekBar.OnSeekBarChangeListener,
		Spinner.OnItemSelectedListener,
		FilebrowserFragment.FilebrowserListener, Dialog.OnShowListener, nTrackBaseActivity.ActivityDestroyListener
{
	String TAG = "Save Dialog";

	/**
	 * Selects the format list, the spinner index table, the title and whether the format spinner
	 * is enabled.
	 */
	public enum SaveMode
	{
		PROJECT,
		EXPORT,
		MIDI
	}
	/**
	 * Set by SetupMode; GetFormatFromSpinner, GetSpinnerPosFromFormat and the MP3 fallback use it
	 * to choose which index table applies.
	 */
	SaveMode saveMode = SaveMode.PROJECT;
	
	/**
	 * Undoes only part of ShowMixdownProgress: it hides the bar and the ETA text and re-enables
	 * the inputs. It does not bring back the location label or the quality row.
	 */
	private void HideMixdownProgress()
	{
		if (tEta != null)
			tEta.setVisibility(View.GONE);
		if (pBar != null)
			pBar.setVisibility(View.GONE);

		SetControlsEnabledState(true);
	}

	
	/**
	 * onDismiss calls exactly one of these two methods each time it runs, and only when a listener
	 * has been set.
	 */
	public interface SaveDialogListener
	{
		/**
		 * Called when user has successfully saved the song
		 * @param format
		 */
		void OnSaveCompleted(Song.Format format);

		/**
		 * Called when user has cancelled saving the song.
		 */
		void OnSaveCancelled();
	}

	private SaveDialogListener listener = null;
	private long			nativeContextPtr;
	
	
	
	/**
	 * Position i of the PROJECT spinner maps to entry i here, so this order must match the PROJECT
	 * list in GenerateChoicesArray one for one. For example, spinner position 4 is MP3.
	 */
	Song.Format[] formatsForSpinnerSave = { Song.Format.SONG, Song.Format.PACKED_SONG, Song.Format.WAVE,
		Song.Format.WAVE24, Song.Format.MP3, Song.Format.M4A, Song.Format.FWAVE, Song.Format.FWAVE64,
		Song.Format.SEPARATED_TRACKS};

	/**
	 * Same as the project table without SONG and PACKED_SONG. MP3 is at index 2, and
	 * SaveSongForSharing selects that position directly.
	 */
	Song.Format[] formatsForSpinnerExport = { Song.Format.WAVE, Song.Format.WAVE24, Song.Format.MP3, Song.Format.M4A, Song.Format.FWAVE, Song.Format.FWAVE64,
		Song.Format.SEPARATED_TRACKS};

	
	/**
	 * Maps the spinner position to a format through the table for the current mode. A position
	 * outside the table, such as -1 when nothing is selected, falls back to SONG. MIDI mode always
	 * returns MIDIFILE.
	 */
	private Song.Format GetFormatFromSpinner()
	{
		Spinner spinner = (Spinner) dialog.findViewById(R.id.format_spinner);
		Song.Format result = Song.Format.SONG;

		if (saveMode == SaveMode.PROJECT)
		{
			if (spinner.getSelectedItemPosition() < 0 || spinner.getSelectedItemPosition() >= formatsForSpinnerSave.length)
				return result;
			return formatsForSpinnerSave[spinner.getSelectedItemPosition()];
		} else if (saveMode == SaveMode.EXPORT)
		{
			if (spinner.getSelectedItemPosition() < 0 || spinner.getSelectedItemPosition() >= formatsForSpinnerExport.length)
				return result;
			return formatsForSpinnerExport[spinner.getSelectedItemPosition()];
		} else
		{
			// only one choice:
			return Song.Format.MIDIFILE;
		}
	}

	/**
	 * A spinner entry. ArrayAdapter shows toString() as the label. The enabled flag only greys out
	 * the drop-down text and does not stop selection; gating happens in
	 * SaveFormatSelChangeListener and onClick.
	 */
	private class SaveFormatDescriptor
	{
		public SaveFormatDescriptor(String name, boolean enabled)
		{
			this.name = name;
			this.enabled = enabled;
		}
		String 	name;
		boolean enabled;
		boolean IsEnabled() { return enabled; }
		@Override
		public String toString() { return name; }
	}
	/**
	 * Builds the labels for each mode and enables each entry according to the purchase levels.
	 * SONG, PACKED_SONG and the mp3 mixdown are always enabled; the other formats need level one
	 * or level two.
	 */
	private SaveFormatDescriptor[] GenerateChoicesArray(SaveMode saveMode)
	{
		// The false argument gives a plain check. Calls that pass true and a message are the ones
		// the code uses where it prompts the user.
		boolean levelTwo = GetStudioActivity().HasLevelTwo(false, "");
		boolean levelOne = GetStudioActivity().HasLevelOne(false, "");

		SaveFormatDescriptor result[] = null;
		if (SaveMode.PROJECT == saveMode)
		{
			// Entries must stay in the same order as formatsForSpinnerSave, or a selected label
			// would save a different format.
			return new SaveFormatDescriptor[]{
				new SaveFormatDescriptor(nString.get(57948), true),
				new SaveFormatDescriptor(nString.get(57949), true),

				new SaveFormatDescriptor(nString.get(65269) + " - 16 bit wav", levelOne),
				new SaveFormatDescriptor(nString.get(65269) + " - 24 bit wav", levelTwo),
				new SaveFormatDescriptor(nString.get(65269) + " - mp3", true),
				new SaveFormatDescriptor(nString.get(65269) + " - m4a", levelOne),
				new SaveFormatDescriptor(nString.get(65269) + " - 32 bit wav (float)", levelTwo),
				new SaveFormatDescriptor(nString.get(65269) + " - 64 bit wav (float)", levelTwo),
				new SaveFormatDescriptor(nString.get(65270), levelOne)
				};
		} else if (SaveMode.EXPORT == saveMode)
		{
			return new SaveFormatDescriptor[]{
				new SaveFormatDescriptor(nString.get(65269) + " - 16 bit wav", levelOne),
				new SaveFormatDescriptor(nString.get(65269) + " - 24 bit wav", levelTwo),
				new SaveFormatDescriptor(nString.get(65269) + " - mp3", true),
				new SaveFormatDescriptor(nString.get(65269) + " - m4a", levelOne),
				new SaveFormatDescriptor(nString.get(65269) + " - 32 bit wav (float)", levelTwo),
				new SaveFormatDescriptor(nString.get(65269) + " - 64 bit wav (float)", levelTwo),
				new SaveFormatDescriptor(nString.get(65270), levelOne)
			};
		} else if (SaveMode.MIDI == saveMode)
		{
			// A single entry that needs level two. SetupMode also disables the spinner in MIDI
			// mode, so it can't be changed.
			return new SaveFormatDescriptor[]{
				new SaveFormatDescriptor("MIDI file", levelTwo)};
		}
		else
			return result;
	}


	
	// string ids of the quality levels, indexed by the quality seekbar progress
	public static int[] qualityIDs = { 40428, 57953, 495, 57954, 40424, 40424 }; 
	
	/**
	 * If "Save and share" has been clicked - once saving completed, a share chooser will be launched.
	 */
	private boolean launchShareChooserWhenFinished = false;
	
	/**
	 * Switches the dialog into its busy state. Inputs are disabled, the bar starts at 0, and the
	 * ETA line can show a compression message. The location label and the quality row are hidden.
	 * The confirm button stays visible only when showConfirmButton is true, because it then works
	 * as Cancel.
	 */
	private void ShowMixdownProgress(boolean showEta, boolean showConfirmButton)
	{
		SetControlsEnabledState(false);

		if (pBar != null)
		{
			pBar.setVisibility(View.VISIBLE);
			SetProgress(0);
		}
		if (tEta != null)
		{
			tEta.setVisibility(View.VISIBLE);
			if (showEta)
			{
				String strToAdd = "";
				// Both compressed formats share one localized message. For M4A, each "mp3" in that
				// message is replaced with "m4a".
				if (chosenFormat == Song.Format.M4A)
				{
					strToAdd = nString.get(241);
					strToAdd = strToAdd.replace("mp3", "m4a");
				}
				else 
				{
					strToAdd = nString.get(241);
				}
				tEta.setText(strToAdd);
			}
		}

		// HideMixdownProgress does not make these views visible again.
		dialog.findViewById(R.id.save_in_label).setVisibility(View.GONE);

		dialog.findViewById(R.id.textview_quality_label).setVisibility(View.GONE);
		dialog.findViewById(R.id.seekbar_quality).setVisibility(View.GONE);
		dialog.findViewById(R.id.textview_quality_value).setVisibility(View.GONE);
		dialog.findViewById(R.id.quality_image).setVisibility(View.GONE);

		if (!showConfirmButton)
			dialog.findViewById(R.id.confirm_button).setVisibility(View.GONE);
	}

	/**
	 * 
	 * @param enabled
	 */
	private void SetControlsEnabledState(boolean enabled)
	{
		// Covers every input that changes what gets saved. The confirm button is left enabled so
		// it can still cancel.
		dialog.findViewById(R.id.name_edit_text).setEnabled(enabled);
		dialog.findViewById(R.id.format_spinner).setEnabled(enabled);
		dialog.findViewById(R.id.move_files_checkbox).setEnabled(enabled);
		dialog.findViewById(R.id.seekbar_quality).setEnabled(enabled);
		dialog.findViewById(R.id.select_location_button).setEnabled(enabled);
	}
	
	/**
	 * Marks the mixdown as pending, so that cancel and dismiss go to NativeCancelMixdown. It then
	 * shows progress without ETA text. It touches views directly, so it has to run on the UI
	 * thread.
	 */
	public void MixdownStarted(boolean showCofirmButton)
	{
		isMixingDown = true;

		this.ShowMixdownProgress(false, showCofirmButton);
	}
	
	/**
	 * Once set, onDismiss reports OnSaveCancelled, and a failed mixdown is not reported as an
	 * error.
	 */
	private boolean cancelButtonPressed = false;
	/** Set when the mixdown or the compression fails without Cancel. */
	private boolean saveFailed = false;
	/**
	 * Used by the Cancel button and by a dialog cancel. During a mixdown it only asks native code
	 * to stop, and MixdownCompleted later dismisses the dialog. During compression,
	 * CompressionCompleted posts the dismissal. Otherwise it dismisses at once. It also clears the
	 * share request so nothing is shared.
	 */
	private void OnSaveDialogCancel()
	{
		Log.i(TAG, "Save dialog cancel");
		cancelButtonPressed = true;
		launchShareChooserWhenFinished = false;
		synchronized (flagsLock)
		{
			if (isMixingDown)
			{
				this.NativeCancelMixdown();
			} else
			{
				synchronized (flagsLock)
				{
					if (isCompressing)
						NativeCancelCompression();
					else
						Dismiss();
				}
			}
		}
	}

	/**
	 * Is true after mixdown has started, while the dialog is in "pending" state. When mixdown completes, it becomes false
	 */
	private Boolean  isMixingDown = false;
	
	/**
	 * Set by StartCompression and cleared by CompressionCompleted. onDismiss and
	 * OnSaveDialogCancel use it to decide whether to call NativeCancelCompression.
	 */
	Boolean isCompressing = false;
	/** Guards isMixingDown and isCompressing, whose Boolean values are replaced and can't be locked on. */
	private final Object flagsLock = new Object();
	/**
	 * Looked up in the constructor. The null checks let the progress helpers run even if the
	 * layout lacks these views.
	 */
	private ProgressBar pBar = null;
	private TextView tEta = null;

	/**
	 * When completing a compression, this is a class used to run a piece of code on the
	 * UI thread to show the result of the operation in the UI.
	 *
	 */
	private class CompressionResultRunnable implements Runnable
	{
		/**
		 * A toast is shown only when this is non-empty. CompressionCompleted resets it before each
		 * post.
		 */
		public String message = "";
		/**
		 * When non-null, names the finished file that run() publishes to the media store.
		 */
		public String filenameSaved = null;
		
		/**
		 * Runs on the UI thread. Shows any message, publishes any saved file, and then always
		 * dismisses the dialog.
		 */
		@Override
		public void run() 
		{
			if (!message.isEmpty())
			{
				QuickAlert.Toast(message);
			}

			if (filenameSaved != null)
			{
				PublishSavedAudioFile(filenameSaved);
			}
			Dismiss();
		}
	}
	/**
	 * A single instance that every CompressionCompleted call reuses. Its fields are written just
	 * before it is posted.
	 */
	CompressionResultRunnable compressionResult = new CompressionResultRunnable(); 

	/**
	 * 
	 * @param filenameSaved if not null, the file has been saved correctly. It's a mixdown.
	 */
	public void CompressionCompleted(int success, String filenameSaved)
	{
		// Clears the flag first, so a dismissal that follows does not try to cancel a compression
		// that has already finished.
		synchronized (flagsLock)
		{
			isCompressing = false;
		}

		compressionResult.message = "";
		// A success code of 1 publishes the file, and 0 shows an error and marks the save as
		// failed. Any other value, such as the result of a cancel, only dismisses the dialog.
		if (success == 1)
		{
			compressionResult.filenameSaved = filenameSaved;
		}
		else if (success == 0)
		{
			compressionResult.message = "Compression error: please, try another location";
			saveFailed = true;
		}

		// post this to the UI thread
		Activity activity = (Activity)context;
		// The toast, the media-store publish and the dismissal are all started from the UI thread
		// through this post.
		activity.runOnUiThread(compressionResult);
	}

	/**
	 * Three outcomes. A failure without Cancel marks the save failed, dismisses the dialog and
	 * shows a toast. A cancelled failure, or a success when showCofirmButton is false, dismisses
	 * the dialog after publishing a successful file. A success when showCofirmButton is true
	 * leaves the dialog open with its controls enabled again.
	 */
	public void MixdownCompleted(boolean success, boolean showCofirmButton)
	{
		synchronized (flagsLock)
		{
			isMixingDown = false;
		}

		HideMixdownProgress();

		if (!success && !cancelButtonPressed)
		{
			saveFailed = true;
			Dismiss();
			QuickAlert.Toast("Save error: please, try another location");
			return;
		}
		
		// Example: success=true and showCofirmButton=true skip this block, so the dialog stays
		// open. success=false after Cancel dismisses without publishing.
		if (!showCofirmButton || !success)
		{
			// Only a finished WAV mixdown or MIDI file is published, under its own extension.
			if (success && (chosenFormat.IsUncompressedMixdown() || chosenFormat == Song.Format.MIDIFILE))
			{
				// pathSaving is the folder plus the typed name with no extension, so the extension
				// is added here. For example, "/music/take" becomes "/music/take.wav".
				PublishSavedAudioFile(pathSaving + (chosenFormat == Song.Format.MIDIFILE ? ".mid" : ".wav"));
			}
			Dismiss();
		}
	}
	
	
	
	/**
	 * Refreshes the UI of the progress
	 */
	private void SetProgress(int progressPercent)
	{
		// Takes a value in percent, the scale the callers convert to.
		if (pBar != null)
		{
			pBar.setProgress(progressPercent);
		}
	}
	private void SetEta(String eta)
	{
		if (tEta != null)
		{
			tEta.setText(eta);
		}
	}
	/**
	 * prog is a fraction. It is scaled and truncated, so 0.425 becomes 42. The view updates are
	 * posted because the caller may not be on the UI thread.
	 */
	private void UpdateMixdownProgress(final float prog, final String eta)
	{
		// post this to the UI thread
		Activity activity = (Activity)context;
		activity.runOnUiThread(
				new Runnable() 
				{
				    public void run()
				    {
				    	SetProgress((int)(prog * 100F));
				    	SetEta(eta);
				    }
				});
	}

	private ProgressDialog pd;
	/**
	 * The value is already in percent, unlike UpdateMixdownProgress, so it is passed through
	 * unchanged.
	 */
	private void PublishCompressionProgress(final int percentCompressionProgress)
	{
		// post this to the UI thread
		Activity activity = (Activity)context;
		activity.runOnUiThread(
				new Runnable() 
				{
				    public void run()
				    {
				    	SetProgress(percentCompressionProgress);
				    }
				});
	}

	/**
	 * Sets the flag right away instead of inside the post, so a cancel that arrives before the
	 * post runs already sees a compression in progress. The ETA is shown, and the confirm button
	 * stays visible as Cancel.
	 */
	private void StartCompression()
	{
		isCompressing = true;

		// post this to the UI thread
		Activity activity = (Activity)context;
		activity.runOnUiThread(
				new Runnable()
				{
				    public void run()
				    {
				    	ShowMixdownProgress(true, true);
				    }
				});
	}
	
	
	/**
	 * Must be an Activity. Other methods also cast it to StudioActivity and nTrackBaseActivity, so
	 * any other context type throws ClassCastException.
	 */
	private Context context;
	
	
	private Dialog dialog;
	boolean isSaving = false;		// Is true when the user clicks the "Save" button, then the dialog is in a "Cancel" state and we can cancel saving with the "Cancel" button.
	
	
	private SeekBar qualitySeekbar;
	/**
	 * The folder that SaveSong joins with the typed name. It is set by SetCurrentPath and
	 * OnFilebrowserConfirm.
	 */
	String currentSaveDir;
	
	
	/**
	 * Seekbar positions above this value need level one. It is also the default quality.
	 */
	final int MaxFreeQualityLevel = 2;


	// last saved (and confirmed by user) type of save
	static Song.Format lastSavedFormat = Song.Format.FWAVE;
	/**
	 * Static, so all dialog instances share it. It is cleared by ResetLastSaved. While false,
	 * SetupMode selects the first format instead of lastSavedFormat.
	 */
	static boolean lastSavedFormatSet = false;
	
	
	// the name last used when saving a project
	static String lastSavedPath = null; 

	private static final String STRING_NTRACK_DOCUMENTS = "n-Track folder";
	/**
	 * The app storage path with a trailing slash added. FoldersPathsMatch removes one trailing
	 * slash before comparing, so both forms match.
	 */
	private String nTrackDocumentsPath = "";

	/**
	 * Private: callers go through the static Show methods, which call SetupMode after this. Builds
	 * the dialog, registers listeners, sets the default quality and picks the initial folder.
	 */
	private SaveDialog(Context inContext)
	{
		AnalyticsTracker.SendScreenView("SaveDialog");
		context = inContext;
		
		dialog = new Dialog(context);


		{
			Activity activity = (Activity)context;
			Application application = activity.getApplication();
			DiapasonApp diapasonApp = (DiapasonApp)application;
			nTrackDocumentsPath = diapasonApp.GetStoragePath() + "/";
		}
		
		// Stops a stray touch from ending a save. The back key still cancels the dialog, which
		// goes through OnSaveDialogCancel.
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.setOnDismissListener(this);

		// Android dismisses the dialog after cancel, so onDismiss also runs and cancels any native
		// work that is still pending.
		dialog.setOnCancelListener(new Dialog.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				OnSaveDialogCancel();
			}
		});
		dialog.setOnShowListener(this);

		dialog.setContentView(R.layout.save_dialog);


		// Converts a width of 550 density-independent units to pixels. For example, if GetDip()
		// returns 2.0, the width is 1100.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = (int)(550F * RenderingUtils.GetDip());
		dialog.getWindow().setAttributes(lp);
		
		final EditText editText = (EditText)dialog.findViewById(R.id.name_edit_text);
		editText.setOnKeyListener(this);
		// The cursor appears only after the field is tapped, through the click listener below, and
		// any editor action hides it again.
		editText.setCursorVisible(false);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				editText.setCursorVisible(false);
				// Only a real Enter key event hides the keyboard. IME actions arrive with a null
				// event and are ignored. Both paths return false, so the default handling still
				// runs.
				if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
					return false;

				InputMethodManager imm = (InputMethodManager) inContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    
				return false;
			}
		});
		editText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText editText = (EditText)dialog.findViewById(R.id.name_edit_text);
				editText.setCursorVisible(true);
			}
		} );
		
		
		View confirmButton = dialog.findViewById(R.id.confirm_button);
		if (confirmButton != null)
		{
			confirmButton.setOnClickListener(this);
		}
		
		View selectLocationView = dialog.findViewById(R.id.select_location_button);
		if (selectLocationView != null)
		{
			selectLocationView.setOnClickListener(this);
		}

		// Tapping the upsell text calls HasLevelOne with true, the form the code uses when it
		// wants to prompt.
		View tvRemoveAd = dialog.findViewById(R.id.textview_purchase_to_removead);
		if (tvRemoveAd != null)
			tvRemoveAd.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					GetStudioActivity().HasLevelOne(true, "");
				}
			});
		
			
		Button selectLocation = (Button) dialog.findViewById(R.id.select_location_button);
		selectLocation.setTypeface(Font.Awesome(inContext));
		
		qualitySeekbar = (SeekBar) dialog.findViewById(R.id.seekbar_quality);
		qualitySeekbar.setOnSeekBarChangeListener(this);
		GetStudioActivity().HasLevelOne(false, "");
		
		// Moves the seekbar to the default position. onProgressChanged runs for this too, which
		// fills in the quality label and icon.
		qualitySeekbar.setProgress(MaxFreeQualityLevel);

		
		((Spinner)dialog.findViewById(R.id.format_spinner)).setOnItemSelectedListener(this);
		// without the first level only mp3 can be exported
		if (!GetStudioActivity().HasLevelOne(false, "") && saveMode == SaveMode.EXPORT)
		{
			Spinner spin;
			spin = (Spinner)dialog.findViewById(R.id.format_spinner);
			spin.setSelection(GetFormatIndex(Song.Format.MP3, true));
		}

		// show in the text view the path where the project is saved
		pBar =(ProgressBar) dialog.findViewById(R.id.mixdown_progress);
		tEta = (TextView) dialog.findViewById(R.id.textview_eta);
		// The start folder comes from native code. SetCurrentPath turns an empty path, or the
		// documents path, into the default-folder label.
		String absPath  = GetSaveSongRequesterInitialFolder();
		Log.d(TAG,  "SAVE PATH get song abs path in savedialog : " + absPath);
		SetCurrentPath(absPath);
	}
	
	/**
	 * SetupMode installs this listener on the format spinner in place of the dialog's own. It
	 * first blocks unpaid formats and falls back to MP3. Unless a share save is being prepared, it
	 * then updates the name, the visible views and the target folder.
	 */
	private class SaveFormatSelChangeListener
		implements Spinner.OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> view, View selectedItem, int selectedIndex, long ID)
		{
			Song.Format currentFormatSelected = GetFormatFromSpinner();

			// Without level one, only SONG, PACKED_SONG and MP3 are allowed. For example, choosing
			// WAVE prompts and then selects MP3. That selection later calls this method again, and
			// MP3 passes the check.
			if (! GetStudioActivity().HasLevelOne(false, "") && currentFormatSelected != Song.Format.SONG && currentFormatSelected != Song.Format.PACKED_SONG
					&& currentFormatSelected != Song.Format.MP3)
			{
				Spinner spinnerFormat  = (Spinner) dialog.findViewById(R.id.format_spinner);
				// not available without purchase: prompt and fall back to mp3
				GetStudioActivity().HasLevelOne(true, nString.get(65267));
				
				// MP3 is at index 4 in the project table and at index 2 in the export table.
				int choiceIndex = GetFormatIndex(Song.Format.MP3, false);
				if (saveMode == SaveMode.PROJECT)
				{
					choiceIndex = GetFormatIndex(Song.Format.MP3, false);
				}
				else
				{
					choiceIndex = GetFormatIndex(Song.Format.MP3, true);
				}
				spinnerFormat.setSelection(choiceIndex);
			}
			// SaveSongForSharing has already set the name and the quality, and they must not be
			// overwritten.
			if (autoStartingMixdown)
			{
				return;
			}

			// Choosing the plain project format replaces the typed name with the song's name.
			if (GetFormatFromSpinner() == Song.Format.SONG)
			{
				EditText editName = (EditText)dialog.findViewById(R.id.name_edit_text);
				editName.setText(GetSongName());
			}

			ShowViewsAccordingToFormat();

			chosenFormat = GetFormatFromSpinner();
			// Mixdowns and separated tracks go to the native mixdowns folder, and projects to the
			// native start folder. Any folder picked earlier in the browser is replaced.
			if (chosenFormat.IsMixdown()
					|| chosenFormat == Song.Format.SEPARATED_TRACKS
					)
			{
				SetCurrentPath(GetSaveSongMixdownsFolder());
			}
			else
			{
				SetCurrentPath(GetSaveSongRequesterInitialFolder());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
		
	}
	


	/**
	 * The format is sent as its ordinal, so reordering Song.Format changes the number native code
	 * receives. SaveSong handles the return codes.
	 */
	native private int NativeSaveSong(String filename, final int format, final int qualityprogress, boolean saveNow, boolean overwrite);
	private static final boolean COMPRESS = true;
	private static final boolean MIXDOWN = false;

	/**
	 * ShowViewsAccordingToFormat sets this during SetupMode, so it is non-null by the time the
	 * dialog is shown.
	 */
	private Song.Format 	chosenFormat;

	native private void NativeCancelCompression();
	native private void NativeCancelMixdown();
	native private String GetSaveSongMixdownsFolder();
	native private String GetSaveSongRequesterInitialFolder();
	
	/**
	 * Shows a dialog saying that the folder exists
	 * @param context
	 */
	private void FolderExistsAlert(Context context) 
	{
	    // Continue calls SaveSong again with overwrite set to true. The negative button cancels
	    // only this alert, so the save dialog stays open.
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);

	    builder.setTitle("Folder exists");
	    builder.setMessage("Folder already exists: tracks will be saved in this folder. Continue?");

	    builder.setPositiveButton(
	    	nString.get(632),
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	// save the song
	            	SaveSong(true);
	            }
	        }
	        );
	    builder.setNegativeButton(
		    	nString.get(633),
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                // User cancelled the dialog
	            	dialog.cancel();
	            }
	        }
	        );
	    builder.show();
	}

	/**
	 * Shows a dialog saying that the file to save exists
	 * @param context
	 */
	private void OverwriteAlert(Context context) 
	{
	    // The same flow as FolderExistsAlert, used for an existing file: confirming calls SaveSong
	    // again with overwrite set to true.
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);

	    builder.setTitle(nString.get(771));
	    builder.setMessage(nString.get(40435));

	    builder.setPositiveButton(
	    	nString.get(632),
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	// save the song
	            	SaveSong(true);
	            }
	        }
	        );
	    builder.setNegativeButton(
		    	nString.get(633),
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                // User cancelled the dialog
	            	dialog.cancel();
	            }
	        }
	        );
	    builder.show();
	}

	/**
	 * An empty path, or the documents folder, shows the default label and stores the documents
	 * path. Any other path shows its last segment: "/a/Mixes/" splits to ["", "a", "Mixes"] and
	 * shows "Mixes".
	 */
	void SetCurrentPath(String path)
	{
		TextView textViewLocation = (TextView)dialog.findViewById(R.id.location_textview);

		boolean setDefaultLocationString = FoldersPathsMatch(path, nTrackDocumentsPath) || path.isEmpty();
		if (setDefaultLocationString)
		{
			textViewLocation.setText("n-Track folder");
			path = nTrackDocumentsPath;
		}
		else
		{
			textViewLocation.setText(FormatPath(path));
		}

		// current saving location:
		currentSaveDir = path;
	}

	/**
	 * An exact string comparison after one trailing slash is removed. "/a/b/" matches "/a/b", but
	 * paths that differ in case or that repeat separators do not match.
	 */
	boolean FoldersPathsMatch(String a, String b)
	{
		String normA = NormalizePath(a);
		String normB = NormalizePath(b);
		return normA.equals(normB);
	}
	/** Removes trailing / if present */
	String NormalizePath(String input)
	{
		// Removes only one slash: "/a/b//" becomes "/a/b/". lastIndexOf finds the final character
		// here, since the string ends with "/".
		if (input.endsWith("/"))
		{
			input = input.substring(0, input.lastIndexOf("/"));
		}
		return input;
	}

	/** Returns the last part of the path */
	String FormatPath(String path)
	{
		// String.split drops trailing empty strings, so a path of "/" gives an empty array, and
		// the path is returned as it was.
		String[] parts = path.split(File.separator);
		if (parts.length == 0 )
			return path;
		
		return parts[parts.length - 1];
	}

	/**
	 * Reuses the browser fragment stored under a fixed tag, or makes a new one, opens it in
	 * directory-selection mode at currentSaveDir, and gets the result back through
	 * OnFilebrowserConfirm or OnFilebrowserCancel.
	 */
	public void OpenFilebrowser(int extensionsFilter, String defaultFolder)
	{
		if (! (context instanceof Activity))
		{
			Log.e(TAG, "you didn't open the SaveDialog from a fragment activity! Can't open the browser");
			return;
		}

		Activity activity = (Activity)context;
		FragmentManager fragMan = activity.getFragmentManager();

		String FBTag = "the_location_browser";

		FilebrowserFragment filebrowserFragment = (FilebrowserFragment) fragMan.findFragmentByTag(FBTag);
		if (filebrowserFragment == null)
		{
			filebrowserFragment = new FilebrowserFragment();
		}
		else
		{
			// Showing a fragment that is already added throws, so the attached instance is removed
			// and a new one is created. commitAllowingStateLoss lets the removal go through even
			// after the activity state has been saved.
			if (filebrowserFragment.isAdded())
			{
				// remove the attached instance and create a new one
				fragMan.beginTransaction().remove(filebrowserFragment).commitAllowingStateLoss();
				filebrowserFragment = new FilebrowserFragment();
			}
		}

		filebrowserFragment.openInSpecificFolder = defaultFolder;
		
		filebrowserFragment.SetFilebrowserHandler(this);
		filebrowserFragment.SetExtensionsFilter(0);
		filebrowserFragment.SetDirectorySelectionMode(true);

		// set the current dir
		{
			filebrowserFragment.SetCurrentDir(currentSaveDir);
		}


		filebrowserFragment.show(fragMan.beginTransaction(), FBTag);
	}

	
	public void CloseFileBrowser()
	{
	}

	/**
	 * When user selects the file / folder
	 */
	@Override
	public void OnFilebrowserConfirm(final FilebrowserFragment requester, File selectedLocation)
	{
		// A null selection leaves the browser open. Unlike SetCurrentPath, the chosen path is
		// stored as it is, even when it is the documents folder; only the label changes.
		if (selectedLocation == null)
			return;

		TextView textViewLocation = (TextView)dialog.findViewById(R.id.location_textview);
		currentSaveDir = selectedLocation.getPath();

		if (textViewLocation != null)
		{
			String absPath = currentSaveDir;

			boolean setDefaultLocationString = FoldersPathsMatch(absPath, nTrackDocumentsPath) ||  currentSaveDir.isEmpty();
			if (setDefaultLocationString)
			{
				absPath = "n-Track folder";
			}
			
			textViewLocation.setText(FormatPath(absPath));
		}

		// close the filebrowser
		requester.dismiss();
	}
	/**
	 * Closes the browser and keeps the previous folder.
	 */
	@Override
	public void OnFilebrowserCancel(FilebrowserFragment requester)
	{
		requester.dismiss();
	}



	/**
	 * An empty folder gives the bare filename. A separator is added only when the folder lacks
	 * one: "/a/" and "/a" with "x" both give "/a/x".
	 */
	String ComposePath(String folder, String filename)
	{
		String path = "";

		if (folder.length() < 1)
			return filename;

		if (folder.charAt(folder.length()- 1) == File.separatorChar)
			path = folder + filename;
		else
			path = folder + File.separator + filename;
		
		return path;
	}

	/**
	 * Returns a localized placeholder when the song still has its default name or has never been
	 * saved.
	 */
	String GetSongName()
	{
		String songName = Song.GetName();

		// see, if the song has never been saved:
		boolean projectNeverSaved =
			songName.equals(Song.GetDefaultName())
			||
			!Song.HasEverBeenSaved();

		if (projectNeverSaved)
		{
			songName = nString.get(65265);
		}
		return songName;
	}

	/**
	 * Holds no extension while saving. MixdownCompleted adds ".wav" or ".mid" when publishing, and
	 * onDismiss rebuilds it with ".mp3" for sharing.
	 */
	String pathSaving;
	
	/**
	 * The progress value indexes qualityIDs, which has six entries, so the seekbar maximum must
	 * not exceed 5. Positions above MaxFreeQualityLevel get white text and the headphone icon;
	 * lower ones get grey text and the radio icon. This also runs when setProgress is called from
	 * code.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		TextView qualityText = (TextView) dialog.findViewById(R.id.textview_quality_value);

		qualityText.setText(nString.get(qualityIDs[progress]));
		{
			int drawable;
			if (progress > MaxFreeQualityLevel)
			{
				qualityText.setTextColor(Color.WHITE);
				drawable = R.drawable.headphone_small;
			}
			else
			{
				qualityText.setTextColor(0xFF999999);
				drawable = R.drawable.radio;
			}
			((ImageView)dialog.findViewById(R.id.quality_image)).setImageResource(drawable);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// do nothing
	}

	/**
	 * Runs only after a touch drag, so setProgress calls from code are never blocked here.
	 * Example: dragging to 4 without level one clamps maxQualityLevel to 2, snaps the bar back to
	 * 2 and prompts.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		int newProgressLevel = qualitySeekbar.getProgress();
		int maxQualityLevel = Math.min(MaxFreeQualityLevel, newProgressLevel);
		
		// higher qualities need the first level
		if (maxQualityLevel < newProgressLevel)
		{
			if (!GetStudioActivity().HasLevelOne(false, ""))
			{
				qualitySeekbar.setProgress(maxQualityLevel);
				GetStudioActivity().HasLevelOne(true, nString.get(65268));
			}
		}
	}

	/**
	 * Fills the fixed labels. SetupMode and ShowViewsAccordingToFormat then replace the title and
	 * the name label for the current mode and format.
	 */
	void SetLocalizedStrings()
	{
		nString.Button(dialog, R.id.confirm_button, 303);

		nString.Text(dialog, R.id.textview_purchase_to_removead, 65264);

		nString.Text(dialog, R.id.textview_quality_label, 57951);
		
		nString.Text(dialog, R.id.format_label, 337					);
		
		nString.Text(dialog, R.id.save_in_label, 57944);

		nString.Text(dialog, R.id.textview_label, 57942);
	}


	/**
	 * Runs once per dismissal, whatever the reason. It unregisters the destroy listener, cancels
	 * pending native work, notifies the listener and may start sharing, in that order.
	 */
	@Override
	public void onDismiss(DialogInterface dialogInterface)
	{
		((nTrackBaseActivity)context).RemoveActivityDestroyListener(this);

		// A failed save is reported as cancelled, and nothing is shared.
		boolean notifyCancel = saveFailed;
		// A dismissal while native work is still running, for example when the activity is
		// destroyed, cancels that work and is reported as a cancellation.
		synchronized (flagsLock)
		{
			if (isMixingDown)
			{
				NativeCancelMixdown();
				notifyCancel = true;
			}
		}
		synchronized (flagsLock)
		{
			if (isCompressing)
			{
				NativeCancelCompression();
				notifyCancel = true;
			}
		}

		// call listener callback:
		if (listener != null)
		{
			// Example: after Cancel, MixdownCompleted(false, …) dismisses the dialog, and
			// cancelButtonPressed makes this report OnSaveCancelled.
			if (notifyCancel || cancelButtonPressed)
				listener.OnSaveCancelled();
			else
				listener.OnSaveCompleted(chosenFormat);
		}
		

		// Shares the typed name plus ".mp3" in currentSaveDir, which matches the MP3 format that
		// SaveSongForSharing forces.
		if (! notifyCancel && launchShareChooserWhenFinished)
		{
			// We must include the extension there
			pathSaving = ComposePath(currentSaveDir, ((EditText)dialog.findViewById(R.id.name_edit_text)).getText().toString() + ".mp3");
			GetStudioActivity().ShowShareChooser(pathSaving, true);
		}
	}
	

	/**
	 * The Android context. We obey here only to Activities
	 * @param context
	 * @param listener
	 */
	public static void CheckSaveSong(Context context, final SaveDialogListener listener) 
	{
		// A song that has been saved before is overwritten in place through PerformActionOnThread,
		// with a progress message, and SONG is reported as completed. Otherwise the project dialog
		// is shown, and it reports through the same listener.
		if (Song.HasEverBeenSaved())
		{
			PerformActionOnThread.Perform
			(
				() ->
				{
					Song.SaveOverwrite();
					return true;
				}
				,
				(success) -> listener.OnSaveCompleted(Song.Format.SONG)
				,
				nString.get(57918)
			);
		}
		else
		{
			ShowSaveProjectDialog(context, listener);
		}
	}

	/**
	 * Saves the song to the file specified by the user with the specified format
	 *
	 * @param overwrite If overwrite is true, existing file will be overwritten.
	 */
	private void SaveSong(boolean overwrite)
	{
		// Reads the inputs, builds pathSaving without an extension and calls native code, then
		// responds to the result code. The quality value is sent for every format, even when the
		// quality row is hidden.
		boolean moveAudioFiles = (((CheckBox)dialog.findViewById(R.id.move_files_checkbox)).isChecked());

		chosenFormat = GetFormatFromSpinner();

		EditText editText = (EditText)dialog.findViewById(R.id.name_edit_text);
		String szName = editText.getText().toString();


		// Only an exactly empty name is refused. The dialog stays open and native code is not
		// called. A name made only of spaces is accepted.
		if (szName.isEmpty())
		{
			String message = "Please choose a name for the ";
			if (chosenFormat == Song.Format.SEPARATED_TRACKS)
			{
				message += "folder";
			}
			else
			{
				message += "file";
			}
			QuickAlert.Toast(message);
			return;
		}

		pathSaving = ComposePath(currentSaveDir, szName);

		SeekBar seek = (SeekBar) dialog.findViewById(R.id.seekbar_quality);
		int qualityProgress = seek.getProgress();
		Log.i(TAG, "BOUNCE - save song!");

		if (saveMode == SaveMode.PROJECT)
		{
			// The typed name is stored before the native call, so SetupMode may suggest it later
			// even if this save fails.
			lastSavedPath = szName;
		}
		// Results: an existing file or folder shows an alert that retries with overwrite set to
		// true. SAVE_ASYNC means work continues in the background, and the button turns into
		// Cancel. A generic error shows a toast and keeps the dialog open. Any other code counts
		// as finished and dismisses the dialog.
		int result = NativeSaveSong(pathSaving, chosenFormat.ordinal(), qualityProgress, moveAudioFiles, overwrite);
		switch(result)
		{
		//file exists: Show overwrite dialog
		case Song.SAVE_ERROR_EXISTS:
			OverwriteAlert(context);
			break;
			// folder exists: Show folder exists dialog
		case Song.SAVE_ERROR_DIR_EXISTS:
			FolderExistsAlert(context);
			break;
		case Song.SAVE_ASYNC://ok
			isSaving=true;
			// the confirm button now cancels saving
			nString.Button(dialog, R.id.confirm_button, 304);
			
			if (saveMode == SaveMode.PROJECT)
			{
				lastSavedFormatSet = true;
				lastSavedFormat = chosenFormat;
			}
			break;	
		case Song.SAVE_ERROR_GENERIC:
			QuickAlert.Toast("Save error: please try a different location");
			break;
		default:
			
			if (saveMode == SaveMode.PROJECT)
			{
				lastSavedFormatSet = true;
				lastSavedFormat = chosenFormat;
			}
			Dismiss();
		break;
		}
	}

	/**
	 * The null checks let callbacks that arrive late call this without failing.
	 */
	public void Dismiss()
	{
		if (dialog != null && (context != null))
		{
			dialog.dismiss();
		}
	}
	/**
	 * Must run before Show. It registers for activity destruction (onDismiss removes the
	 * registration), replaces the spinner listener, then fills in the name, the format list and
	 * the initial selection.
	 */
	private void SetupMode(SaveMode inSaveMode)
	{
		((nTrackBaseActivity)context).AddActivityDestroyListener(this);

		saveMode = inSaveMode;
		{
			Spinner spin = (Spinner)dialog.findViewById(R.id.format_spinner);
			spin.setOnItemSelectedListener(new SaveFormatSelChangeListener());
		}
		
		SetLocalizedStrings();
		
		String suggestedName = GetSongName();
		// Example: after a project save as PACKED_SONG named "demo", the next project dialog
		// suggests "demo". After a plain SONG save it suggests the song name.
		if ((lastSavedPath != null) && (saveMode == SaveMode.PROJECT) && (lastSavedFormat != Song.Format.SONG))
		{
			suggestedName = lastSavedPath;
		}
		EditText nameET = (EditText) dialog.findViewById(R.id.name_edit_text);
		nameET.setText(suggestedName);
		

		// Now set the format choices, and if the ones we cannot use.
		SaveFormatDescriptor[] choices = GenerateChoicesArray(saveMode);
		Spinner spinner;
		String title;
		// EXPORT mode sets no title here. ShowViewsAccordingToFormat sets one from the selected
		// format.
		if (saveMode == SaveMode.PROJECT)
		{
			title = nString.get(57938);
			dialog.setTitle(title);
			nString.Text(dialog, R.id.textview_label, 57941);
			
			{
				spinner = (Spinner)dialog.findViewById(R.id.format_spinner);
				spinner.setVisibility(View.VISIBLE);
				spinner.setEnabled(true);
			}
		}
		else if (saveMode == SaveMode.EXPORT)
		{
			{
				spinner = (Spinner)dialog.findViewById(R.id.format_spinner);
				spinner.setVisibility(View.VISIBLE);
				spinner.setEnabled(true);
			}
		}
		else
		{
			title = nString.get(57940);
			dialog.setTitle(title);
			nString.Text(dialog, R.id.textview_label, 57943);
			
			{
				spinner = (Spinner)dialog.findViewById(R.id.format_spinner);
				spinner.setVisibility(View.VISIBLE);
				spinner.setEnabled(false);
			}
		}
		
		dialog.findViewById(R.id.format_label).setVisibility(View.VISIBLE);


		{
			// Disabled entries are greyed out only in the drop-down list. The closed spinner shows
			// them like any other entry.
			ArrayAdapter<SaveFormatDescriptor> adapter = new ArrayAdapter<SaveFormatDescriptor>
			(
					dialog.getContext()
					,R.layout.spinner_layout_align
					,choices)
				{
					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent)
					{
						View view = super.getDropDownView(position, convertView, parent);
						TextView tv = (TextView) view;

						if (getItem(position).IsEnabled())
						{
							tv.setTextColor(Color.WHITE);
						}
						else
						{
							tv.setTextColor(Color.GRAY);
						}

						return view;
					}
				};

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);


			// set the selection depending on settings:
			int selection;

			// The order of precedence is: MP3 for export without level one, then the first entry
			// when no save has been remembered, then the last saved format.
			if (saveMode == SaveMode.EXPORT && !GetStudioActivity().HasLevelOne(false,""))
			{
				selection = GetFormatIndex(Song.Format.MP3, true);
				spinner.setSelection(selection);
			}
			else if (!lastSavedFormatSet)
			{
				spinner.setSelection(0);
			}
			else
			{
				// set the selection from the last saved format chosen:
				selection = GetSpinnerPosFromFormat(lastSavedFormat);
				// A remembered format missing from the current table, such as SONG in export mode,
				// gives index 0.
				spinner.setSelection(selection);
			}

			// Sets chosenFormat, the title and the quality views for the initial selection before
			// the dialog appears.
			ShowViewsAccordingToFormat();
		}
	}
	
	/**
	 * Chooses the index table for the current mode. MIDI mode has a single entry, so it returns 0.
	 */
	int GetSpinnerPosFromFormat(Song.Format iFormat)
	{
		if (saveMode == SaveMode.PROJECT)
		{
			return GetFormatIndex(iFormat, false);
		}
		else if (saveMode == SaveMode.EXPORT)
		{
			return GetFormatIndex(iFormat, true);
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Throws ClassCastException unless the context is a StudioActivity.
	 */
	StudioActivity GetStudioActivity()
	{
		return (StudioActivity) context;
	}
	
	/**
	 * The order matters: the listener is set before SetupMode and Show, so no callback can be
	 * missed.
	 */
	private static SaveDialog SetupAndShowDialog(Context context, SaveDialogListener listener, SaveMode saveMode)
	{
		SaveDialog saveDialog = new SaveDialog(context);
		
		if (listener != null)
		{
			saveDialog.SetSaveDialogListener(listener);
		}
		
		saveDialog.SetupMode(saveMode);
		saveDialog.Show();
		
		return saveDialog;
	}

	/**
	 * Opens an export dialog with no listener and starts an MP3 save at once. Sharing then happens
	 * in onDismiss.
	 */
	public static void SaveForSharing(Context context)
	{
		SetupAndShowDialog(context, null, SaveMode.EXPORT).SaveSongForSharing();
	}
	
	public static SaveDialog ShowSaveProjectDialog(Context context, SaveDialogListener saveDoneHandler)
	{
		return SetupAndShowDialog(context, saveDoneHandler, SaveMode.PROJECT);
	}

	public static SaveDialog ShowAudioExportDialog(Context context, SaveDialogListener saveDoneHandler)
	{
		return SetupAndShowDialog(context, saveDoneHandler, SaveMode.EXPORT);
	}

	public static SaveDialog ShowMIDIExportDialog(Context context, SaveDialogListener saveDoneHandler)
	{
		return SetupAndShowDialog(context, saveDoneHandler, SaveMode.MIDI);
	}


	public interface NewSongListener
	{
		void onNewSongCompleted();
		void onNewSongCancelled();
	}

	/**
	 * Creates a new Song. Asks the user to save the current one
	 * if it is modified.
	 */
	public static void NewSong(final Context context, final NewSongListener listener) 
	{
		// A modified song is saved or discarded first, as the user chooses; a save that is
		// cancelled leaves the song open. Each path that closes the song also resets the
		// remembered name and format, so the next project dialog starts fresh.
		if (Song.IsModified())
		{
			AskSaveDialog.CreateAndShow(context, new AskSaveDialog.AskSaveListener()
			{
				@Override
				public void OnSaveSongRequested()
				{
					SaveDialog.CheckSaveSong(context, new SaveDialogListener()
					{
						@Override
						public void OnSaveCompleted(Song.Format format)
						{
							Song.Close(false);
							ResetLastSaved();
							if (listener != null)
							{
								listener.onNewSongCompleted();
							}
						}

						@Override
						public void OnSaveCancelled()
						{
							if (listener != null)
							{
								listener.onNewSongCancelled();
							}
						}

					});
				}

				@Override
				public void OnDiscardSongRequested()
				{
					Song.Close(false);
					ResetLastSaved();

					if (listener != null)
					{
						listener.onNewSongCompleted();
					}
				}
			});
		}
		else 
		{
			Song.Close(false);
			ResetLastSaved();
			if (listener != null)
			{
				listener.onNewSongCompleted();
			}
		}
	}

	/**
	 * lastSavedFormat keeps its value. SetupMode ignores it while lastSavedFormatSet is false and
	 * lastSavedPath is null.
	 */
	public static void ResetLastSaved()
	{
		lastSavedPath = null;
		lastSavedFormatSet = false;
	}
	
	/**
	 *  Returns the extension with the dot
	 * @param filename
	 * @return
	 */
	String GetExtension(String filename)
	{
		// Uses the last dot, so "a.b.mp3" gives ".mp3". A dot at index 0, as in ".wav", is not
		// treated as an extension.
		int index = filename.lastIndexOf(".");
		if (index > 0)
		{
			return filename.substring(index);
		}
		return "";
	}
	/**
	 *  Returns the filename without the extension
	 * @param filename
	 * @return
	 */
	String RemoveExtension(String filename)
	{
		// The same dot rule as GetExtension: "a.b.mp3" becomes "a.b", and ".wav" is returned
		// unchanged.
		int index = filename.lastIndexOf(".");
		if (index > 0)
		{
			return filename.substring(0, index);
		}
		return filename;
	}

	/**
	 * A format that isn't in the table gives 0, the first entry: WAVE for export, SONG for save.
	 */
	int GetFormatIndex(Song.Format format, boolean export)
	{
		int index = 0;

		if (export)
		{
			for (int i = 0; i < formatsForSpinnerExport.length; i++)
			{
				if (formatsForSpinnerExport[i] == format)
					return i;
			}
			return index;
		}

		for (int i = 0; i < formatsForSpinnerSave.length; i++)
		{
			if (formatsForSpinnerSave[i] == format)
				return i;
		}
		return index;
	}

	/**
	 * The quality controls appear only for compressed mixdowns.
	 */
	private void ShowViewsAccordingToFormat()
	{
		// Reads chosenFormat again from the spinner, so every caller sees the same format
		// afterwards.
		chosenFormat = GetFormatFromSpinner();
		
		
		boolean isCompressedFormat = chosenFormat.IsCompressedMixdown();

		// and depending on the choice, display the GUI items / details of the selected format / source:
		int qualityRelatedVisibility = View.GONE;
		if (isCompressedFormat)
		{
			qualityRelatedVisibility = View.VISIBLE;
		}
		dialog.findViewById(R.id.textview_quality_label).setVisibility(qualityRelatedVisibility);
		dialog.findViewById(R.id.textview_quality_value).setVisibility(qualityRelatedVisibility);
		dialog.findViewById(R.id.quality_image).setVisibility(qualityRelatedVisibility);
		dialog.findViewById(R.id.seekbar_quality).setVisibility(qualityRelatedVisibility);

		
		{
			// The upsell text appears only for compressed mixdowns when level one is missing.
			int visibility = chosenFormat.IsCompressedMixdown() && ! GetStudioActivity().HasLevelOne(false, "") ? View.VISIBLE : View.GONE;
			View tvPremiumFeatureRequired = dialog.findViewById(R.id.textview_purchase_to_removead);
			tvPremiumFeatureRequired.setVisibility(visibility);
		}

		// Separated tracks create a folder, so the label, the title and the location text talk
		// about a folder instead of a file.
		if (chosenFormat == Song.Format.SEPARATED_TRACKS)
		{
			// label choosing the folder name
			((TextView)dialog.findViewById(R.id.textview_label)).setText("New Folder name");
			
			// dialog title:
			dialog.setTitle("Export tracks in new folder");
			
			TextView saveTextView = (TextView)dialog.findViewById(R.id.save_in_label);
			saveTextView.setText(R.string.save_dialog_create_folder_in);

		}
		else
		{
			int textID;
			// dialog title
			if (chosenFormat.IsMixdown())
			{
				nString.Text(dialog, R.id.textview_label, 57942);
				nString.Text(dialog, R.id.textview_label, 57942);
				textID = 57939;
			}
			else
			{
				nString.Text(dialog, R.id.textview_label, 57941);
				textID = 57938;
			}
			dialog.setTitle(nString.get(textID));

			nString.Text(dialog, R.id.save_in_label, 57944);
		}
	}

	/**
	 * In effect only until SetupMode replaces the spinner listener.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		ShowViewsAccordingToFormat();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		//nothing to do;
	}

	/**
	 * Dismissing here lets onDismiss cancel native work and notify the listener before the
	 * activity goes away.
	 */
	@Override
	public void OnActivityDestroyed(Activity activity)
	{
		Dismiss();
	}

	@Override
	public void onShow(DialogInterface dialog)
	{
	}
	

	
	/**
	 * Consumes the Enter key press so the name field does not act on it. The key release and all
	 * other keys pass through.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
		{
			// perform action on key press
			return true;
		}

		return false;
	}

	public void Show()
	{
		if (dialog != null)
		{
			dialog.show();
		}
	}
	public void SetSaveDialogListener(SaveDialogListener listener)
	{
		this.listener = listener;
	}

	/**
	 * While saving, the button cancels. Otherwise, formats marked IsPro need level two, and a
	 * failed check prompts and returns. The first attempt passes overwrite=false, so an existing
	 * target raises an alert.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.confirm_button)
		{
			if (isSaving)
			{
				OnSaveDialogCancel();
				return;
			}
			else
			{
				if (chosenFormat.IsPro())
				{
					if (!GetStudioActivity().HasLevelTwo(true, nString.get(65267)))
					{
						return;
					}
				}

			}

			SaveSong(false);
		}
		else if (id == R.id.select_location_button)
		{
			OpenFilebrowser(0, currentSaveDir);
		}
	}

	private boolean autoStartingMixdown = false;
	/**
	 * Must run on an EXPORT dialog, since it selects position 2 for MP3. It sets the format, the
	 * name and the quality, then saves with overwrite set to true, bypassing the confirm button.
	 */
	public void SaveSongForSharing()
	{
		// do mixdown automatically:

		autoStartingMixdown = true;
		launchShareChooserWhenFinished = true;

		// uncheck move files:
		CheckBox cb = (CheckBox) dialog.findViewById(R.id.move_files_checkbox);
		cb.setChecked(false);

		// use mp3 as format
		Spinner spinnerFormat  = (Spinner) dialog.findViewById(R.id.format_spinner);
		// Calling setSelection here does not run the selection listener right away, so
		// chosenFormat is also set directly below.
		spinnerFormat.setSelection(2);
		chosenFormat = Song.Format.MP3;

		// use "CurrentSongName + (current date & time)" as filename:
		String songName = Song.GetName();


		// A song with an empty or default name falls back to a fixed name. The name then gets "__"
		// and a timestamp appended.
		if (songName.isEmpty() || (songName.equals(Song.GetDefaultName())))
		{
			songName = "My_n-Track_song";
		}
		Calendar now = Calendar.getInstance();
		// "HH" is the 24-hour clock, so a morning save and an evening save at the same clock
		// time get different suffixes.
		final String format = "yyyy-MM-dd_HH-mm-ss";
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
		String currentDateAndTime = dateFormat.format(now.getTime());
		songName += "__" + currentDateAndTime;

		EditText filenameEditText = (EditText) dialog.findViewById(R.id.name_edit_text);
		filenameEditText.setText(songName);
		// set the quality to medium
		qualitySeekbar.setProgress(MaxFreeQualityLevel);


		// save; the share chooser is launched in onDismiss
		this.SaveSong(true);
	}
	
	/**
	 * Copies a finished file into the shared audio collection, only on Android 10 and later and
	 * only when it is not about to be shared. The work runs on its own thread, and any exception
	 * is only logged.
	 */
	void PublishSavedAudioFile(String fileAbsolutePath )
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			return;
		}

		// if the share chooser is launched when finished, don't add to the media store.
		if (launchShareChooserWhenFinished)
		{
			return;
		}

		Runnable writeToMediaStoreRunnable = () ->
		{
			try
			{
				File file = new File(fileAbsolutePath);
				String newfilename = file.getName();


				String extension = GetExtension(file.getName());
				String mimeType = GetMimeTypeForExtension(extension);

				// if the file already exists, generate a new unique filename:
				int i = 1;
				// Tries the original name, then "x (1).wav", "x (2).wav" and so on, up to "x
				// (998).wav".
				while (i < 999)
				{
					if(! CheckFileExistsMediastore(newfilename))
						break;
					newfilename = RemoveExtension(file.getName()) + " (" + Integer.toString(i) + ")" + extension;
					i++;
				}

				final ContentResolver resolver = context.getContentResolver();

				Uri uri = GetUriForMediaStore();
				final ContentValues contentvalues = new ContentValues();
				contentvalues.put(MediaStore.Audio.Media.DISPLAY_NAME, newfilename);
				// Uses the same owner value that CheckFileExistsMediastore filters on, so the name
				// check finds these entries.
				contentvalues.put("owner_package_name", "com.taltabex.tuner");

				if (mimeType != null)
				{
					contentvalues.put(MediaStore.Audio.AudioColumns.MIME_TYPE, mimeType);
				}
				Uri entryUri = resolver.insert(uri, contentvalues);


				// If the insert fails, retries once with "1" added directly before the extension:
				// "x.wav" becomes "x1.wav".
				if (entryUri == null)
				{
					// insertion failed: retry with a different name
					contentvalues.put(MediaStore.Audio.Media.DISPLAY_NAME, RemoveExtension(file.getName()) + Integer.toString(1) + extension);
					entryUri = resolver.insert(uri, contentvalues);
				}

				// copy contents of the source file to the destination (in the shared folder!); a failed
				// copy removes the entry again
				if (entryUri != null && !copyFile(Uri.fromFile(file), entryUri, resolver))
				{
					resolver.delete(entryUri, null, null);
				}
			} catch (Exception ex)
			{
				Log.i("SaveSong", "Exception in publishing file to media store: " + fileAbsolutePath + " Details: " + ex.toString());
			}
		};

		Thread thread = new Thread(writeToMediaStoreRunnable);
		thread.start();
	}

	/**
	 * Returns false when a stream can't be opened or an IO error stops the copy, which may have
	 * left a partial copy behind.
	 */
	private boolean copyFile(Uri sourceUri, Uri destUri, ContentResolver resolver)
	{
		// Both streams are closed by try-with-resources. It copies in 1 KB chunks until read
		// returns -1.
		try (InputStream in = resolver.openInputStream(sourceUri))
		{
			if (in == null) return false;
			try (OutputStream out = resolver.openOutputStream(destUri))
			{
				if (out == null) return false;
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, read);
				}
			}
		} catch (IOException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Checks whether an audio entry with this display name and owner exists. It returns true when
	 * the query gives at least one row, and it closes the cursor in both cases.
	 */
	boolean CheckFileExistsMediastore(String newfilename)
	{
		ContentResolver resolver = context.getContentResolver();
		String[] projection =  new String[]{MediaStore.Audio.Media.DISPLAY_NAME};
		String selection = MediaStore.Audio.Media.DISPLAY_NAME + "=? AND " + MediaStore.Audio.Media.OWNER_PACKAGE_NAME + "=?";

		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		collection = GetUriForMediaStore();
		String[] queryArgs = new String[]{newfilename, "com.taltabex.tuner"};
		Cursor cursor = resolver.query(collection, projection, selection, queryArgs, null);
		boolean fileExists = cursor != null && cursor.moveToFirst();
		if (cursor != null)
			cursor.close();
		return fileExists;
	}

	/**
	 * Android 10 and later use the primary external volume URI, and older versions use the generic
	 * external content URI.
	 */
	Uri GetUriForMediaStore()
	{
		Uri uri;

		// Android 10
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		}
		else
		{
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		return uri;
	}
	
	/**
	 * The match is exact and case-sensitive: ".MP3" gives null, and the insert then leaves the
	 * MIME type unset.
	 */
	String GetMimeTypeForExtension(String extension)
	{
		if (extension.equals(".mp3"))
		{
			return "audio/mp3";
		}
		if (extension.equals(".wav"))
		{
			return "audio/wav";
		}
		if (extension.equals(".m4a"))
		{
			return "audio/m4a";
		}
		if (extension.equals(".mid"))
		{
			return "audio/midi";
		}
		return null;
	}
}
