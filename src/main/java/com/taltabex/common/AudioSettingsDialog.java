/*
 * Shows and edits the app's audio engine settings in a dialog: device, sample rate, buffering,
 * channels, recording format and preset, language, and several app-wide switches. Views are
 * inflated once, wired in InitViews, then filled by RefreshViews. RefreshViews reads either the
 * active device state (hard reset) or the pending selection, so the same code serves both the
 * initial display and later edits. Each spinner's label-to-value map is kept in a shared table
 * that both the selection setter and the item-selected handler read. Two view tags let
 * programmatic selections bypass the handlers. OK applies the pending settings on a background
 * thread and reports the result code; dismissing can restart the engine.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.SongtreeApi;
import com.taltabex.studio.BetaUtils;
import com.taltabex.studio.StudioActivity;
import com.taltabex.tuner.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dialog fragment that listens to its own buttons, spinners and checkboxes, and to audio device
 * changes. It is built through newInstance, and is either added directly or shown through Toggle,
 * which stops the engine first.
 */
public class AudioSettingsDialog extends DialogFragment implements View.OnClickListener, android.widget.AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, AudioDevice.AudioDeviceListener {
    /**
     * Used only to dump device info into the error report after a failed apply; null when
     * newInstance was given null, and then the report carries an empty string.
     */
    private UsbHandler usbHandler = null;

    // tag set while the adapter is assigned, the resulting selection event is ignored
    private final static int IGNORE_FAKE_SELECTION = R.id.button_add;
    // tag set when a selection is made programmatically
    private final static int IGNORE_NEXT_SELECTION = R.id.button_close;

    /**
     * Operation result of applying audio settings changes
     */
    static int lastRet;

	/**
	 * If set to true then only show basic parameters
	 */
	boolean simplified = false;

    /**
     * Root of the inflated layout. It stays null until onCreateView, so every FindView call made
     * before that returns null.
     */
    private View theView = null;
    /**
     * When true, onDismiss restarts the audio engine. Toggle and addDialogIfNotAdded set it
     * because they stop the engine. OK and the restart-engine button clear it because they start
     * the engine themselves. Close leaves it unchanged.
     */
    boolean restartAudioOnDismiss = false;

    /**
     * Graphics-acceleration state as loaded when the dialog opened. OK compares the checkbox
     * against it to decide whether to ask for an app restart.
     */
    boolean useGpu = false;

    /**
     * Raised while RefreshLowLatencyState sets the low-latency checkbox, so onCheckedChanged does
     * not treat that change as a user action.
     */
    boolean settingButtonCheck = false;

    /**
     * Uses the state-loss variant so that closing from a callback after the activity saved its
     * state does not throw.
     */
    final void Dismiss() { dismissAllowingStateLoss(); }

    /**
     * Returns null before inflation. Callers cast and dereference the result directly, so they
     * must run after onCreateView.
     */
    private View FindView(int id) {
        return theView != null ? theView.findViewById(id) : null;
    }

    /**
     * Preset 6 is added to GetRecordingPresets only on Android Q and newer. This therefore never
     * returns a preset the spinner lacks: AAudio on Q+ gives 6, and every other case gives 3.
     */
    private int GetFastRecPreset() {
        return IsCurrentDeviceAAudio() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 6 : 3;
    }

    /**
     * Reads the label at the selected position, not the mapped integer value.
     */
    private String GetFromSpinnerMenu(Spinner sp) {
        return sp.getItemAtPosition(sp.getSelectedItemPosition()).toString();
    }

    /**
     * LinkedHashMap keeps insertion order, so the spinner lists presets 1 to 4, then 5 and 6 when
     * the OS level allows them.
     */
    public static Map<String, Integer> GetRecordingPresets() {
        Map<String, Integer> presets = new LinkedHashMap<>();
        presets.put(nString.get(40445), 1);
        presets.put(nString.get(57727), 2);
        presets.put(nString.get(1786), 3);
        presets.put(nString.get(57729), 4);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			presets.put(nString.get(57728), 5);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			presets.put(nString.get(65418), 6);
        return presets;
    }

    /**
     * Fields are set directly rather than through arguments, so a fragment recreated by the system
     * gets the defaults: not simplified and no USB handler.
     */
    public static AudioSettingsDialog newInstance(UsbHandler usbHandler, boolean simplified) {
        AudioSettingsDialog dlg = new AudioSettingsDialog();
        dlg.simplified = simplified;
        dlg.usbHandler = usbHandler;
        return dlg;
    }

    /**
     * Both level checks cast the host activity, so the dialog must be attached to an
     * nTrackBaseActivity.
     */
    private boolean HasLevelOne(boolean showDialog, String msg) {
        return ((nTrackBaseActivity)getActivity()).HasLevelOne(showDialog, msg);
    }

    private boolean HasLevelTwo(boolean showDialog, String msg) {
        return ((nTrackBaseActivity)getActivity()).HasLevelTwo(showDialog, msg);
    }

    /**
     * Wires listeners and builds the spinners whose contents do not depend on the selected device.
     * Device-dependent spinners are built later by RefreshViews.
     */
    private void InitViews() {
        if(!UsbHandler.IsUsbSupported()) {
            FindView(R.id.text_usb_not_supported).setVisibility(View.VISIBLE);
        }

        // Close, OK and the latency button share onClick, which dispatches on the view id.
        FindView(R.id.btn_close).setOnClickListener(this);
        FindView(R.id.btn_ok).setOnClickListener(this);
        ((CheckBox) FindView(R.id.checkbox_earpiece_out)).setOnCheckedChangeListener(this);
        ((CheckBox) FindView(R.id.checkbox_64bit_mixing)).setOnCheckedChangeListener(this);

        FindView(R.id.button_latencycompensation).setOnClickListener(this);

        ((CheckBox) FindView(R.id.checkbox_lowlatency)).setOnCheckedChangeListener(this);
        ((CheckBox) FindView(R.id.checkbox_performance_mode)).setOnCheckedChangeListener(this);

        // Recording preset, MIDI polyphony, composite mode, back button, recording format,
        // streaming bit depth and language are set up once here and not rebuilt on refresh.
        SetupSpinners();
        ((TextView) FindView(R.id.app_version)).setText(Integer.toString(900706240) + "-" + Configuration.GetAppParameter("CPUARCHITECTURE") + (DiapasonApp.IsStudioProStatic() ? "-pro" : ""));
    }

    /**
     * Only dismisses. Pending edits are not applied, and restartAudioOnDismiss keeps its value, so
     * an engine stopped by Toggle is still restarted in onDismiss.
     */
    private void OnCancelClicked() {
        Dismiss();
    }

    /**
     * Saves the non-engine options immediately, then hands the engine changes to a background task
     * whose result code comes back through lastRet.
     */
    private void OnOkButtonClicked() {
        // Cleared so that onDismiss does not start a second restart on top of the apply step,
        // which is followed by DoRestartEngine.
        restartAudioOnDismiss = false;
        // Stops later refreshes from reloading the graphics checkbox from preferences.
        okClicked = true;

        // An empty field is taken as zero, and any other text is parsed as a double.
        AudioDevice.SetEffectTailLength(((EditText)FindView(R.id.text_effect_tail)).getText().length() == 0 ? 0 : Double.parseDouble(((EditText) FindView(R.id.text_effect_tail)).getText().toString()));

        // cannot do mixing in 64 bit if not PRO
        if(!HasLevelTwo(false, null)) {
            // Forced off for users without level two, whatever the checkbox shows.
            AudioDevice.Set64bitMixing(false);
            // USB is still applied in this case; the user only gets a warning toast.
            if(AudioDevice.IsUsbDeviceSelectedForActivation())
                Toast.makeText(getActivity(), "USB requires PRO subscription. Record time will be limited", Toast.LENGTH_SHORT).show();
        }

        // Affinity and CPU options are passed straight from their checkboxes.
        AudioDevice.SetWantSetAffinity(((CheckBox) FindView(R.id.checkbox_affinity)).isChecked());
        AudioDevice.SetWantMaximizeCpu(((CheckBox) FindView(R.id.checkbox_hogcpu)).isChecked());

        // Native settings are stored as the strings "yes" and "no"; RefreshViews treats anything
        // other than "no" as checked.
        DiapasonApp.SetNativeSetting("doubletap_zoomall", ((CheckBox) FindView(R.id.checkbox_doubletap_zoom)).isChecked() ? "yes" : "no");
        DiapasonApp.SetNativeSetting("softclipping", ((CheckBox) FindView(R.id.checkbox_softclipping)).isChecked() ? "yes" : "no");

        // Turning acceleration on also clears the degrade-Vulkan flag. Without this, RefreshViews
        // would show it unchecked again at the next open.
        CheckBox cb = (CheckBox) FindView(R.id.checkbox_graphicsaccel);
        PrefManager.SaveBool("UseGraphicsAcceleration", cb.isChecked());
        if(cb.isChecked())
            DiapasonApp.SetWantDegradeVulkan(false);
        // Compares against the value loaded at open, so toggling twice and back produces no
        // restart prompt.
        if(cb.isChecked() != useGpu)
            QuickAlert.Simple(getResources().getString(R.string.restartapp));

        // The setting stores the negation: a checked inertia box writes "0" under the "NO" key,
        // and an unchecked box writes "1".
        DiapasonApp.SetNativeSetting("TIMELINE_INERTIA_NO", ((CheckBox)FindView(R.id.checkbox_inertia)).isChecked() ? "0" : "1");

        // Background audio is a plain preference defaulting to false when read back.
        PrefManager.SaveBool("BACKGROUND_AUDIO", ((CheckBox)FindView(R.id.checkbox_backgroundaudio)).isChecked());

        // Last synchronous step; the engine apply follows on another thread.
        AudioDevice.SetWantTuneBuffers(((CheckBox)FindView(R.id.checkbox_allowsetbuf)).isChecked());

        // apply the settings on a background thread, then handle the result
		PerformActionOnThread.Perform(AudioSettingsDialog::applyAudioSettingsChanges, this::restartEngineAfterOkClicked, nString.get(65518));
    }

    /**
     * The first parameter selects active (true) or pending (false) values for the optimality
     * checks. The second hides the checkbox for USB and skips setting it. The status text below is
     * built in every case.
     */
    private void RefreshLowLatencyState(boolean editing, boolean deviceIsUsb) {
        // first set state of the low-latency checkbox
        if(deviceIsUsb) {
            // USB devices have no low-latency toggle, so the checkbox is left untouched.
            FindView(R.id.line_lowlatency).setVisibility(View.GONE);
        } else {
            // fast path enabled, or buff size and sampling rate set to optimum?
            boolean islowlat = AudioDevice.IsFastPathAvailable() && AudioDevice.IsFastPathEnabled(editing);
            // Example: optimal rate 48000 and optimal frames 192 with 48000 and 192 selected shows
            // the box checked even without fast path.
            boolean rateIsOptimal = AudioDevice.GetOptimalSampleRate() == AudioDevice.GetSampleRate(editing);
            // Both the rate and the frame count must match the optimum for this fallback to count
            // as low latency.
            boolean framesAreOptimal = AudioDevice.GetOptimalFramesPerBuffer() == AudioDevice.GetFramesPerBuffer(editing);

            // Without this guard, setChecked would call OnLowLatencyChecked, which pushes optimal
            // values and calls RefreshViews, which comes back here.
            settingButtonCheck = true;
            ((CheckBox) FindView(R.id.checkbox_lowlatency)).setChecked(islowlat || (rateIsOptimal && framesAreOptimal));
            // Reset right after, so real user taps are handled again.
            settingButtonCheck = false;
        }

        // get text to describe low-latency state
        String text = AudioDevice.IsFastPathAvailablePro() ? (nString.get(65401) + " (<=20 ms)") :
                (!AudioDevice.IsFastPathAvailable() ? nString.get(65402) : (nString.get(65401) + " (<=40 ms)"));

        // Empty unless the mmap flag is 1, 2 or 3. Any other value adds no mmap line.
        String aaudioFlags = "";
        // Flag 1 means playback, 2 recording and 3 both, as the branches below map it.
        int mmapFlags = AudioDevice.GetUsingMMAP();
        // Each label starts with a space because it is appended after the colon.
        if(mmapFlags == 1) aaudioFlags = " playback";
        else
        if(mmapFlags == 2) aaudioFlags = " recording";
        else
        if(mmapFlags == 3) aaudioFlags = " recording & playback";

        // The mmap line is only added when one of the three known flags matched.
        if(aaudioFlags.length()>0) {
            text += "\nAAudio mmap modes: " + aaudioFlags;
        }

        // The underrun counter is only queried on Android O and newer.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            // -1 means the count is unavailable, and no line is added.
            int underruns = AudioDevice.GetNumUnderruns();
            if (underruns != -1) text += "\nUnderruns: " + Integer.toString(underruns);
        }

        ((TextView)FindView(R.id.audioPerformanceText)).setText(text);
    }

    /**
     * True reads the active device, as at creation and after a device change. False reads the
     * pending selection after user edits. It returns early once detached, because the spinner
     * adapters need the activity.
     */
    private void RefreshViews(boolean bHardReset) {
		if(getActivity() == null)
			return;

		// is a USB device active or selected for activation?
        boolean editing = bHardReset ? AudioDevice.IsUsbDeviceActive() : AudioDevice.IsUsbDeviceSelectedForActivation();

		// advanced lines are hidden in case of simplified settings
		int advancedVisibility = simplified ? View.GONE : View.VISIBLE;
		// These seven lines are the ones hidden in simplified mode; the rest stay visible.
		FindView(R.id.line_max_drift).setVisibility(advancedVisibility);
		FindView(R.id.line_midi_polyphony).setVisibility(advancedVisibility);
		FindView(R.id.line_composite_device_mode).setVisibility(advancedVisibility);
        FindView(R.id.line_back_button_behaviour).setVisibility(advancedVisibility);
		FindView(R.id.line_effect_tail).setVisibility(advancedVisibility);
		FindView(R.id.line_64bit_mixing).setVisibility(advancedVisibility);
		FindView(R.id.line_rec_format).setVisibility(advancedVisibility);

		// Used only for the low-latency line: it shows when neither simplified nor USB.
		int nonsimpleUse = (!simplified && !editing) ? View.VISIBLE : View.GONE;
		// Latency compensation is always visible, in simplified mode and for USB too.
		FindView(R.id.line_latencycompensation).setVisibility(View.VISIBLE);
		// USB has no recording preset choice, so its line is hidden.
		FindView(R.id.line_recording_preset).setVisibility(editing ? View.GONE : View.VISIBLE);

		// The checkbox visibility set here may be overridden to GONE by RefreshLowLatencyState
		// when the device is USB.
		FindView(R.id.line_lowlatency).setVisibility(nonsimpleUse);
		// The interface spinners are filled first, because IsCurrentDeviceAAudio below reads their
		// selected labels.
		SetupInInterfacesSpinner(bHardReset);
		// Output interface, same lookup as input: active device on hard reset, pending selection
		// otherwise.
		SetupOutInterfacesSpinner(bHardReset);
		// Channel spinners follow the interfaces so that they read the channel counts of the
		// chosen device.
		SetupMaxInputSpinner(bHardReset);
		// Output channel list; it is built in steps of two.
		SetupMaxOutputSpinner(bHardReset);
		// The rate list must exist before the frames spinner, whose optimal entry is computed from
		// the pending rate.
		SetupSampleRateSpinner(bHardReset);
		// The editing flag adds the larger buffer counts offered for USB.
		SetupNumberOfBuffersSpinner(bHardReset, editing);
		// Drift spinner, read from active or pending state per bHardReset.
		SetupMaxDriftSpinner(bHardReset);
		// Built after the sample rate, as noted above.
		SetupFramesPerBufferSpinner(bHardReset);
		// Sub-device spinners are rebuilt on every refresh, even when their lines end up hidden.
		SetupSubDevicesSpinner();

        // The hard-reset flag is passed as the first argument and the USB flag as the second.
        RefreshLowLatencyState(bHardReset, editing);

		// True when either direction's selected label contains "[aaudio]".
		boolean deviceIsAAudio = IsCurrentDeviceAAudio();

		// earpiece option only for non-simplified, non-USB and non-AAudio devices
		FindView(R.id.line_earpiece_out).setVisibility(!simplified && !editing && !deviceIsAAudio ? View.VISIBLE : View.GONE);

		// sub device lines are shown only when the interface in that direction is AAudio
		FindView(R.id.line_input_device).setVisibility(IsCurrentDeviceAAudio(1) ? View.VISIBLE : View.GONE);
		// Direction 0 is output, matching IsCurrentDeviceAAudio(0).
		FindView(R.id.line_out_device).setVisibility(IsCurrentDeviceAAudio(0) ? View.VISIBLE : View.GONE);

		// UI is shown only on AAudio
		FindView(R.id.line_device_format).setVisibility(deviceIsAAudio ? View.VISIBLE : View.GONE);
		// The buffer-tuning option shares the AAudio-only rule with the device format.
		FindView(R.id.line_allowset).setVisibility(deviceIsAAudio ? View.VISIBLE : View.GONE);

        // AAudio forces the earpiece route off. The checkbox listener is already attached, so the
        // setChecked below also reaches ForceAudioToEarpiece.
        if(deviceIsAAudio) {
            // Applied directly as well as through the checkbox listener.
            AudioDevice.ForceAudioToEarpiece(false);
            ((CheckBox) FindView(R.id.checkbox_earpiece_out)).setChecked(false);
        }

        // red if latency compensation is dirty
        boolean bIsOk = !LatencyCompensation.IsDirty();
        ((Button)FindView(R.id.button_latencycompensation)).setTextColor(bIsOk ? Color.WHITE : 0xFFFF3333);

		// Logged before the remaining checkbox and label updates, which still follow.
		Log.i("Audio Settings", "   LAGZ - refreshview OVER");

		// set earpiece checkbox state
        boolean forceToEarpiece = AudioDevice.GetOutputRoute() == 1;

        ((CheckBox) FindView(R.id.checkbox_earpiece_out)).setChecked(forceToEarpiece);

        // enables 64-bit mixing only if level 2
        CheckBox cb = (CheckBox) FindView(R.id.checkbox_64bit_mixing);
        // Detached because onCheckedChanged calls HasLevelTwo with showDialog true. Refreshing
        // would otherwise pop the upgrade prompt or force the box off.
        cb.setOnCheckedChangeListener(null); // disable listener while setting
        // Shown checked only when the user has level two and the engine reports 64-bit mixing.
        cb.setChecked(HasLevelTwo(false, null) && AudioDevice.Get64bitMixing());
        // Reattached so that user taps are handled again.
        cb.setOnCheckedChangeListener(this); // re-enable

        ((CheckBox) FindView(R.id.checkbox_hogcpu)).setChecked(AudioDevice.GetWantMaximizeCpu());

        ((CheckBox) FindView(R.id.checkbox_doubletap_zoom)).setChecked(!DiapasonApp.GetNativeSetting("doubletap_zoomall").equals("no"));
        ((CheckBox) FindView(R.id.checkbox_softclipping)).setChecked(!DiapasonApp.GetNativeSetting("softclipping").equals("no"));

        // Skipped after OK so that the user's choice stays in the box and useGpu keeps the value
        // from open.
        if(!okClicked) {
            // The box is loaded from the preference, defaulting to the preference manager's own
            // default.
            cb = (CheckBox) FindView(R.id.checkbox_graphicsaccel);
            // useGpu is captured here for the comparison made when OK is pressed.
            useGpu = PrefManager.LoadBool("UseGraphicsAcceleration", PrefManager.DefaultGraphicsAccelleration());
            // The degrade flag overrides the saved preference and shows acceleration as off.
            if(DiapasonApp.WantDegradeVulkan())
                useGpu = false;
            // The box is set from useGpu after any override.
            cb.setChecked(useGpu);
        }

        ((CheckBox) FindView(R.id.checkbox_inertia)).setChecked(!DiapasonApp.GetNativeSetting("TIMELINE_INERTIA_NO").equals("1"));

        ((CheckBox) FindView(R.id.checkbox_backgroundaudio)).setChecked(PrefManager.LoadBool("BACKGROUND_AUDIO", false));
        ((CheckBox) FindView(R.id.checkbox_affinity)).setChecked(AudioDevice.GetWantSetThreadAffinity());

        ((CheckBox) FindView(R.id.checkbox_allowsetbuf)).setChecked(AudioDevice.GetWantTuneBuffers());

        ((CheckBox)FindView(R.id.checkbox_performance_mode)).setChecked(AudioDevice.GetLowLatencyPerformanceModeEnabled());

        ((EditText)FindView(R.id.text_effect_tail)).setText("" + AudioDevice.GetEffectTailLength());

        ((Button)FindView(R.id.button_latencycompensation)).setText(-LatencyCompensation.Get() + " " + nString.get(321));

		// Button and label texts are reloaded on every refresh, so a language change shows up
		// after recreation.
		nString.Button(theView, R.id.report_issue, 526);
		// Close button text.
		nString.Button(theView, R.id.btn_close, 304);
		// OK button text.
		nString.Button(theView, R.id.btn_ok, 318);
		// Restart-engine button text.
		nString.Button(theView, R.id.restart_engine, 65398);
		// The label depends on whether a user token exists, matching the login-or-logout choice in
		// the button's listener.
		nString.Button(theView, R.id.logout, SongtreeApi.HaveUserToken() ? 58086 : 58035);
		// Add-on manager button text.
		nString.Button(theView, R.id.addon_manager, 58151);

        // Background audio label.
        nString.Text(theView, R.id.label_backgroundaudio, 65399);

		// Low-latency label.
		nString.Text(theView, R.id.label_lowlatency, 65400);

		// USB interface and channel labels follow.
		nString.Text(theView, R.id.label_usb_in, 65403);
		// USB output interface label.
		nString.Text(theView, R.id.label_usb_out, 65404);
		// USB maximum inputs label.
		nString.Text(theView, R.id.label_usb_max_in, 65405);
		// USB maximum outputs label.
		nString.Text(theView, R.id.label_usb_max_out, 65406);
		// Engine parameter labels follow.
		nString.Text(theView, R.id.label_samplerate, 749);
		// Frames per buffer label.
		nString.Text(theView, R.id.label_framesperbuffer, 750);
		// Number of buffers label.
		nString.Text(theView, R.id.label_numbuffers, 751);
		// Buffer-tuning label.
		nString.Text(theView, R.id.label_allowsetbuf, 65407);
		// Performance mode label.
		nString.Text(theView, R.id.label_performance_mode, 753);
		// Recording format label.
		nString.Text(theView, R.id.label_rec_format, 65408);
		// Device format label.
		nString.Text(theView, R.id.label_device_format, 65467);
		// Latency compensation label.
		nString.Text(theView, R.id.label_latencycompensation, 65409);
		// Input and output sub-device labels.
		nString.Text(theView, R.id.label_input_device, 65410);
		// Output sub-device label.
		nString.Text(theView, R.id.label_out_device, 65411);
		// Recording preset label.
		nString.Text(theView, R.id.label_rec_preset, 65412);
		// Effect tail label.
		nString.Text(theView, R.id.label_effect_tail, 65413);
		// 64-bit mixing label.
		nString.Text(theView, R.id.label_64bit_mixing, 65414);
		// Earpiece label.
		nString.Text(theView, R.id.label_earpiece, 755);
		// MIDI polyphony label.
		nString.Text(theView, R.id.label_midi_polyphony, 758);
		// Composite device mode label.
		nString.Text(theView, R.id.label_composite_device_mode, 759);
        // Thread affinity label.
        nString.Text(theView, R.id.label_affinity, 65415);
        // Back button behaviour label.
        nString.Text(theView, R.id.label_back_button_behaviour, 760);
        // Graphics acceleration label.
        nString.Text(theView, R.id.label_graphicsaccel, 65416);
        // Timeline inertia label.
        nString.Text(theView, R.id.label_inertia, 65417);
        // Soft clipping label.
        nString.Text(theView, R.id.label_softclipping, 217);
        // Double-tap zoom label.
        nString.Text(theView, R.id.label_doubletap_button_behaviour, 65468);

		// Language label.
		nString.Text(theView, R.id.label_language, 714);

		// The licenses view may be absent from the layout, so it is null-checked, unlike the other
		// views.
		TextView licText = (TextView) FindView(R.id.opensourcelicenses);
		// Skipped when the view is absent.
		if(licText != null) {
			// The span covers the whole string so the text reads as a link.
			SpannableString content = new SpannableString(nString.get(58199));
			// Flag 0 is the default span mode.
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			// The spanned text replaces any previous label.
			licText.setText(content);

			// Re-registering on each refresh replaces the previous listener.
			licText.setOnClickListener(this::openOpenSourceLicensesPage);
		}

		 {
			// Report-issue button; its listener needs the host to be a StudioActivity.
			final Button theButton = (Button) FindView(R.id.report_issue);
			// A new listener is created on each refresh.
			theButton.setOnClickListener(new View.OnClickListener() {
				// Sends user feedback.
				@Override
				public void onClick(View view) {
					// Casts the host activity; other hosts would fail here.
					BetaUtils.ReportIssue((StudioActivity) getActivity(), "User feedback", "", false);
				}
			});
		}

		 {
			// Restart-engine button; its listener clears restartAudioOnDismiss so the engine is
			// not restarted twice.
			final Button theButton = (Button) FindView(R.id.restart_engine);
			// The listener receives this dialog so it can clear the flag and dismiss.
			theButton.setOnClickListener(new RestartEngineClickListener(this));
		}
		{
			// Add-on manager button.
			final Button theButton = (Button) FindView(R.id.addon_manager);
			// Opens the manager, then closes the dialog.
			theButton.setOnClickListener(
				new View.OnClickListener() {
					// Click handler.
					@Override
					public void onClick(View v) {
						((StudioActivity)getActivity()).ShowAddonManagerCheckLogin();
						// Dismissed after the manager is requested.
						Dismiss();
					}
				}
			);
		}

		{
			// Login or logout depending on the token, as the label chosen above shows.
			final Button theButton = (Button) FindView(R.id.logout);
			// The listener holds this dialog and dismisses it after acting.
			theButton.setOnClickListener(new LoginLogoutClickListener(this));
		}

        { // Migrate folder button:
            // Migration button, shown only when needed.
            final Button migrateButton = (Button) FindView(R.id.migrate_folder);

            // Hidden unless a legacy path exists and the OS is newer than Android 10.
            if(!DiapasonApp.legacyPathExists() || Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                // Hide the button if the legacy path doesn't exist, or on Android 10 and older
                migrateButton.setVisibility(View.GONE);
            }
            // The listener is attached even when the button is hidden.
            migrateButton.setOnClickListener(new View.OnClickListener() {
                // Click handler.
                @Override
                public void onClick(View view) {
                    ((DiapasonApp) getActivity().getApplication()).promptMigration(getActivity());
                }
            });
        }

		{
			// Tutorial button.
			final Button theButton = (Button) FindView(R.id.start_tutorial);
			// startTutorialFromSettings dismisses first, then starts the tutorial on the host.
			theButton.setOnClickListener(this::startTutorialFromSettings);
			// Only the OS level and process bitness decide this.
			final boolean bTutorialEnabled = IsTutorialEnabled();
			// Hidden otherwise.
			if(!bTutorialEnabled)
				theButton.setVisibility(View.GONE);
		}

		{
			// Subscriptions button.
			final Button theButton = (Button) FindView(R.id.manage_subscriptions);
			// Pro builds hide it entirely.
			if(DiapasonApp.IsStudioProStatic())
				theButton.setVisibility(View.GONE);
			else {
				// The label reflects whether the user already has level one, without showing a
				// prompt.
				theButton.setText(nString.get(HasLevelOne(false, "") ? 65234 : 65229));
				// Click handler.
				theButton.setOnClickListener(
						new View.OnClickListener() {
							// Handles the tap.
							@Override
							public void onClick(View v) {
								// The analytics event name uses the same level-one test as the
								// label.
								AnalyticsTracker.SendEvent("Purchase", HasLevelOne(false, "") ? "ManageSubsSettings" : "PurchaseFromSettings");
								((nTrackBaseActivity)getActivity()).ShowSubscriptionInvite(2, "");
								// Closes the dialog after the invite is requested.
								dismiss();
							}
						}
				);
			}
		}
    }

    /**
     * Always targets this dialog's inflated view.
     */
    private void SetSpinnerSelectionFromValue(int resUId, int value, boolean send) {
        DoSetSpinnerSelectionFromValue(resUId, value, send, theView);
    }

    /**
     * Values are the base activity's back-button constants. The saved preference, defaulting to
     * exit, picks the selection.
     */
    private void SetupBackButtonBehaviourSpinner() {
        // Map of label to constant.
        Map<String,Integer> entries = new LinkedHashMap<>();
        // Exit.
        entries.put(nString.get(786), nTrackBaseActivity.BACK_BUTTON_EXIT);
        // Ask.
        entries.put(nString.get(787), nTrackBaseActivity.BACK_BUTTON_ASK);
        // Undo.
        entries.put(nString.get(40091), nTrackBaseActivity.BACK_BUTTON_UNDO);
        // Nothing.
        entries.put(nString.get(788), nTrackBaseActivity.BACK_BUTTON_NOTHING);

        // The same preference key is written in onItemSelected.
        SetupSpinner(R.id.spinner_back_button_behaviour, entries, PrefManager.LoadInt("ntrack_studio_back_button_behaviour", nTrackBaseActivity.BACK_BUTTON_EXIT));
    }

    /**
     * Labels are "16 bit" and "32 bit float", mapped to 16 and 32.
     */
    private void SetupBitDepthSpinner() {
        // Map of label to bit depth.
        Map<String,Integer> entries = new LinkedHashMap<>();
        // The two streaming depths.
        int[] bitDepths = new int[] { 16,32 };
        // Builds one entry per depth.
        for(int i = 0; i < bitDepths.length; i++) {
            // Base label.
            String str = bitDepths[i] + " bit";
            // 32-bit streaming is labelled as float.
            if( bitDepths[i] == 32 )
                str += " float";
            // Entry for this depth.
            entries.put(str, bitDepths[i]);
        }
        // The current streaming depth picks the selection; a value outside 16 and 32 matches
        // nothing and is logged.
        SetupSpinner(R.id.spinner_device_format, entries, AudioDevice.GetBitDepthStreaming());
    }

	/**
	 * Three fixed modes map to 0, 1 and 2.
	 */
	private void SetupCompositeDeviceModeSpinner() {
		// Map of label to mode.
		Map<String,Integer> entries = new LinkedHashMap<>();
		// Audio and MIDI, value 0.
		entries.put("Audio + MIDI", 0);
		// MIDI only, value 1.
		entries.put("MIDI", 1);
		// Audio only, value 2.
		entries.put("Audio", 2);
		// The current mode picks the selection.
		SetupSpinner(R.id.spinner_composite_device_mode, entries, AudioDevice.GetCompositeDeviceMode());
	}

    /**
     * Lists the current size first, then (off USB) the size computed from the pending rate, then
     * the allowed sizes. Example: current 192, computed 240, allowed {128, 256} gives 192, 240,
     * 128, 256. A repeated value keeps its first position because the keys are the same strings.
     */
    private void SetupFramesPerBufferSpinner(boolean bImpl) {
        // Label-to-size map.
        Map<String, Integer> entries = new LinkedHashMap<>();
        // Allowed sizes for the active or pending device.
        int[] values = AudioDevice.GetAllowedBufferSizes(bImpl);
        // Current size, taken from the same source.
        int currentBufferSize = AudioDevice.GetFramesPerBuffer(bImpl);

        // The extra computed slot is only reserved off USB.
        final boolean usbSelected = AudioDevice.IsUsbDeviceSelectedForActivation();

        // One leading slot on USB (current only), two otherwise.
        int[] tempBufferValues = new int[values.length + (usbSelected ? 1 : 2)];
        // The current size always leads the list.
        tempBufferValues[0] = currentBufferSize;
		// Only the non-USB list gets the computed size.
		if(!usbSelected)
			tempBufferValues[1] = AudioDevice.ComputeOptimalFramesPerBuffer(AudioDevice.GetSampleRate(false));

        // Allowed sizes follow, shifted past the leading slots.
        for(int i = 0; i < values.length; i++) {
            // The offset matches the number of leading slots.
            tempBufferValues[i + (usbSelected ? 1 : 2)] = values[i];
        }

        // Copies the sizes into the map as labels.
        for(int i = 0; i < tempBufferValues.length; i++)
            entries.put(String.valueOf(tempBufferValues[i]), tempBufferValues[i]);

        // Same active-or-pending rule as RefreshViews uses for editing.
        boolean editData = bImpl ? AudioDevice.IsUsbDeviceActive() : AudioDevice.IsUsbDeviceSelectedForActivation();

        // if fastpath is available also add the optimal buffer
        if(AudioDevice.IsFastPathAvailable() && !editData) {
            // Optimal size as reported by the device.
            int optBuffer = AudioDevice.GetOptimalFramesPerBuffer();
            if(!entries.containsKey(optBuffer))
                entries.put(String.valueOf(optBuffer), optBuffer);
        }

        // Selects the current size, which is always in the list.
        SetupSpinner(R.id.spinner_framesperbuffer, entries, AudioDevice.GetFramesPerBuffer(bImpl));
    }

    /**
     * Devices map to their list index. An unknown device selects -1, which matches nothing and is
     * logged.
     */
    private void SetupInInterfacesSpinner(boolean bImpl) {
        // Listing of input device labels.
        String[] ids = AudioDevice.ListAvailableInputDevices();
        // Count of input devices.
        int numDevices = ids.length;
        // Label-to-index map.
        Map<String, Integer> devices = new LinkedHashMap<>();
        // Assigns indexes in listing order.
        for (int i = 0; i < numDevices; i++) {
            devices.put(ids[i], i);
        }
        // Active device on hard reset, pending selection otherwise; false selects the input
        // direction.
        Integer val = devices.get(bImpl ? AudioDevice.GetActiveAudioDevice(false) : AudioDevice.GetAudioDeviceSelectedForActivation(false));
        // Falls back to -1 when the device is not in the list.
        SetupSpinner(R.id.spinner_in_interface, devices, val != null ? val : -1);
    }

    /**
     * Builds mapIso (code to index) and mapNames (display name to the same index). Index 0 is the
     * default entry, and the selection comes from the saved override.
     */
    private void SetupLanguage() {
        // Rebuilt on each call, so repeated setup starts clean.
        this.mapIso = new LinkedHashMap<>();
        // Display-name map, rebuilt the same way.
        this.mapNames = new LinkedHashMap<>();

        // Index 0 stands for no override.
        mapIso.put("default", 0);
        // The default entry uses a localized label instead of a language name.
        mapNames.put(nString.get(40445), 0);

        // Three-letter language codes follow, numbered 1 to 9.
        mapIso.put("eng", 1);

		// Spanish, index 2.
		mapIso.put("spa", 2);
		// French, index 3.
		mapIso.put("fra", 3);
		// German, index 4.
		mapIso.put("deu", 4);
		// Portuguese, index 5.
		mapIso.put("por", 5);
		// Italian, index 6.
		mapIso.put("ita", 6);
		// Japanese, index 7.
		mapIso.put("jpn", 7);
		// Russian, index 8.
		mapIso.put("rus", 8);
		// Indonesian, index 9.
		mapIso.put("ind", 9);

		// language names in their own locale
        for (Map.Entry<String, Integer> i : mapIso.entrySet()) {
        	// Skips index 0, whose name was added above.
        	if(i.getValue()==0) continue;
            // Each name is taken from the language's own locale, so a language is listed under its
            // native name.
            mapNames.put(this.getLanguageName(i.getKey()), i.getValue());
        }

        // Defaults to the default entry when no override is saved.
        Integer val = 0;

        // An empty string means no override.
        String lang = PrefManager.LoadString("LanguageOverride");
        // Skips the lookup when nothing is saved.
        if(lang.length() > 0) {
            // Finds the index of the saved code.
            for (Map.Entry<String, Integer> i : mapIso.entrySet()) {
                // Exact code match.
                if(i.getKey().equals(lang)) {
                    // Uses that code's index.
                    val = i.getValue();
                    // Stops at the first match.
                    break;
                }
            }
        }

        // The names map shares indexes with mapIso, which lets onItemSelected map a choice back to
        // a code.
        SetupSpinner(R.id.spinner_language, mapNames, val);
    }

    /**
     * Offers 2, 4, 6, 8 and 10 buffers.
     */
    private void SetupMaxDriftSpinner(boolean bImpl) {
        // fill spinner values
        Map<String, Integer> entries = new LinkedHashMap<>();
        // i from 1 to 5, doubled.
        for(int i = 1; i < 6; i++)
            entries.put(String.valueOf(i*2) + " buffers", i*2);

        // A drift value outside this list matches nothing and is logged.
        SetupSpinner(R.id.spinner_max_drift, entries, AudioDevice.GetMaxDriftInBuffers(bImpl));
    }

    /**
     * Example: 6 channels gives 1, 2, 4, 6; 5 channels gives 1, 2, 4. With 1 or 0 channels only
     * "1" is offered and the spinner is disabled.
     */
    private void SetupMaxInputSpinner(boolean bImpl) {
        // Channel count for the active or pending device.
        int numChannels = AudioDevice.GetNumAvailableInputs(bImpl);
        // Label-to-count map.
        Map<String, Integer> entries = new LinkedHashMap<>();

		// Only enabled when there is more than one choice.
		FindView(R.id.spinner_usb_max_in).setEnabled(numChannels >  1);

        // Mono input is always offered.
        entries.put("1", 1);

        // Even counts up to the available number.
        for(int val = 2; val <= numChannels; val+=2)
            entries.put(String.valueOf(val), val);

        // The current maximum picks the selection.
        SetupSpinner(R.id.spinner_usb_max_in, entries, AudioDevice.GetMaxNumInputs(bImpl));
    }

    /**
     * Even counts only, starting at 2. Example: 5 outputs gives 2, 4. Fewer than 2 leaves the list
     * empty.
     */
    private void SetupMaxOutputSpinner(boolean bImpl) {
    	// Logs which source is used.
    	Log.i("audio settings","MAXCHAN - setup max out spinner. active: "+bImpl);

        // Output channel count.
        int numChannels = AudioDevice.GetNumAvailableOutputs(bImpl);

		// Disabled unless more than one choice exists.
		FindView(R.id.spinner_usb_max_out).setEnabled(numChannels >  2);
        // Label-to-count map.
        Map<String, Integer> entries = new LinkedHashMap<>();
        // Even counts up to the available number.
        for(int val = 2; val <= numChannels; val+=2)
            entries.put(String.valueOf(val), val);

        // The current maximum picks the selection.
        SetupSpinner(R.id.spinner_usb_max_out, entries, AudioDevice.GetMaxNumOutputs(bImpl));
    }

    /**
     * Powers of two from 1 to 32 voices.
     */
    private void SetupMidiPolyphonySpinner() {
        // fill spinner values
        Map<String, Integer> entries = new LinkedHashMap<>();
        // Starts at 1.
        int value = 1;
        // Stops after 32.
        while(value <= 32) {
        	// Entry for this voice count.
        	entries.put(String.valueOf(value), value);
        	// Doubles for the next entry.
        	value *= 2;
		}
        // The saved voice count picks the selection.
        SetupSpinner(R.id.spinner_midi_polyphony, entries, Configuration.GetMidiPolyphonyVoices());
    }

    /**
     * Offers 2 to 16. When editing USB it adds 20 and 30 (10 is already listed).
     */
    private void SetupNumberOfBuffersSpinner(boolean bImpl, boolean bEditData) {
        // fill spinner values
        Map<String, Integer> entries = new LinkedHashMap<>();
        // Counts 2 to 16.
        for(int i = 2; i <= 16; i++)
            entries.put(String.valueOf(i), i);

        // Only the USB case gets the larger counts.
        if(bEditData) {
            // 10, 20 and 30.
            for(int i = 1; i < 4; i++)
                entries.put(String.valueOf(i*10), i*10);
        }

        // Count from the active or pending settings.
        int numBuffers = AudioDevice.GetNumberOfBuffers(bImpl);

        // Outside USB, values above 16 are shown as 16, so a stored 20 or 30 selects the 16 entry.
        SetupSpinner(R.id.spinner_numbuffers, entries, numBuffers <= 16 || bEditData ? numBuffers : 16);
    }

    /**
     * Mirrors the input version with the output direction flag true.
     */
    private void SetupOutInterfacesSpinner(boolean bImpl) {
        // Listing of output device labels.
        String[] ids = AudioDevice.ListAvailableOutputDevices();
        // Count of output devices.
        int numDevices = ids.length;
        // Label-to-index map.
        Map<String, Integer> devices = new LinkedHashMap<>();
        // Assigns indexes in listing order.
        for (int i = 0; i < numDevices; i++)
            devices.put(ids[i], i);

        // Active or pending output device.
        Integer val = devices.get(bImpl ? AudioDevice.GetActiveAudioDevice(true) : AudioDevice.GetAudioDeviceSelectedForActivation(true));
        // Falls back to -1 when the device is not in the list.
        SetupSpinner(R.id.spinner_out_interface, devices, val != null ? val : -1);
    }

    /**
     * Recording formats of 16 and 24 bit.
     */
    private void SetupRecFormatSpinner() {
        // fill spinner values
        Map<String, Integer> entries = new LinkedHashMap<>();
        // The two recording depths.
        int[] values = {16,24};
        // Builds one entry per depth.
        for(int i = 0; i < values.length; i++)
            entries.put(values[i] + " bit", values[i]);

        // The current recording depth picks the selection.
        SetupSpinner(R.id.spinner_rec_format, entries, AudioDevice.GetBitDepthRecording());
    }

    /**
     * Uses the OS-filtered preset map, so a saved preset missing on this OS matches nothing and is
     * logged.
     */
    private void SetupRecordingPresetSpinner() {
        SetupSpinner(R.id.spinner_rec_preset, GetRecordingPresets(), AudioDevice.GetRecordingPreset());
    }

    /**
     * Lists the device rates, then (off USB with fast path) the optimal rate, and selects the
     * current rate.
     */
    private void SetupSampleRateSpinner(boolean bImpl) {
        // fill spinner values
        Map<String, Integer> entries = new LinkedHashMap<>();

        // get the allowed sample rates
        long[] sampleRates = AudioDevice.GetAllowedSampleRates(bImpl);

        // add device sampling rates
        for(int i = 0; i < sampleRates.length; i++)
            entries.put(sampleRates[i] + " Hz", (int)sampleRates[i]);

        // Same active-or-pending USB test as the frames spinner.
        boolean editData = bImpl ? AudioDevice.IsUsbDeviceActive() : AudioDevice.IsUsbDeviceSelectedForActivation();

        // if fastpath is available also add the optimal rate
        if(AudioDevice.IsFastPathAvailable() && !editData) {
            // Optimal rate as reported by the device.
            int optRate = AudioDevice.GetOptimalSampleRate();
            if(!entries.containsKey(optRate))
                entries.put(optRate + " Hz", optRate);
        }

        // Selects the current rate.
        SetupSpinner(R.id.spinner_samplerate, entries, AudioDevice.GetSampleRate(bImpl));
    }

    /**
     * Default item layout.
     */
    private void SetupSpinner(int resUId, Map<String, Integer> entries, int currentValue) {
        SetupSpinner(resUId, entries, currentValue, android.R.layout.simple_spinner_item);
    }

    /**
     * Records the value map under the spinner id, shows the keys in map order, and sets the
     * initial selection before attaching the listener. Does nothing once detached.
     */
    private void SetupSpinner(int resUId, Map<String, Integer> entries, int currentValue, int layout) {
		if(getActivity() == null)
			return;
        // The spinner view must exist in the layout.
        Spinner s = (Spinner) FindView(resUId);
        // Replaces any earlier map for the same spinner, so rebuilding stays in step with its
        // adapter.
        spinners.put(resUId, entries);
        // Adapter positions follow the map's insertion order.
        ArrayList<String> result = new ArrayList<>(entries.keySet());
        // The activity provides the adapter's context.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), layout, result);
        // Drop-down rows use the platform's standard layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // ignore the selection event fired when the adapter is set
        s.setTag(IGNORE_FAKE_SELECTION, true);

        // Setting the adapter later fires a selection event, which onItemSelected consumes through
        // the tag set above.
        s.setAdapter(adapter);

        // send is false here, so the ignore-next tag is cleared rather than raised.
        SetSpinnerSelectionFromValue(resUId, currentValue, false);

        // The listener is attached last, after the initial selection.
        s.setOnItemSelectedListener(this);
    }

    /**
     * Called once from InitViews.
     */
    private void SetupSpinners() {
        // Recording preset.
        SetupRecordingPresetSpinner();
		// MIDI polyphony.
		SetupMidiPolyphonySpinner();
		// Composite mode.
		SetupCompositeDeviceModeSpinner();
        // Back button.
        SetupBackButtonBehaviourSpinner();
        // Recording format.
        SetupRecFormatSpinner();
        // Streaming bit depth.
        SetupBitDepthSpinner();
        // Language.
        SetupLanguage();
    }

    /**
     * After an interface or sub-device change, picks a sample rate both sides allow, resets
     * channel maximums and refreshes. Example: allowed {44100, 48000} with the active rate 96000
     * forces 44100, the first entry.
     */
    void AdjustSettingsAfterDeviceSelection() {
        // select a common sample rate
        long[] inSupportedSampleRates = AudioDevice.GetAllowedSampleRates(false);

        // No common rate leaves the rate untouched, but the refresh still runs.
        if (inSupportedSampleRates.length == 0) {
            // we have no valid sample rates in common, so skip using this device
            QuickAlert.Toast("Input and output have no sample rate value in common!");

        } else {
            // check if out device supports the selected in device sample rate
            int currentInSampleRate = AudioDevice.GetSampleRate(true);
            // True only if the active rate is in the allowed list.
            boolean sampleRateIsSupported = false;
            // Linear scan of the allowed rates.
            for(int m = 0; m < inSupportedSampleRates.length; m++) {
                // Long compared against int.
                if (inSupportedSampleRates[m] == currentInSampleRate) {
                    // Found.
                    sampleRateIsSupported = true;
                    // Stops at the first match.
                    break;
                }
            }

            // otherwise use the first allowed sampling rate
            final int sampleRateToUse = sampleRateIsSupported ? currentInSampleRate : (int)inSupportedSampleRates[0];
            // force makes the frame size get recomputed even if the rate itself is unchanged.
            OnSampleRateSelected(sampleRateToUse, true);

            // Input maximum reset to the pending ideal count.
            AudioDevice.SetMaxNumInputs(AudioDevice.GetNumInputsIdeal(false));
            // Output maximum re-set from the pending value.
            AudioDevice.SetMaxNumOutputs(AudioDevice.GetMaxNumOutputs(false));
        }

        // Re-reads the pending selection.
        RefreshViews(false);
    }

    /**
     * Maps the apply result: 0 saves and closes, -5 does nothing, -1 to -4 get specific messages,
     * and any other value gets a generic one. The dialog stays open on error so the user can
     * change settings.
     */
    void DoRestartEngine(int op_result) {
        // Success.
        if( op_result == 0 ) {
            // new settings applied to interface
            AudioDevice.SaveAudioSettings();
            // Closes only after saving.
            Dismiss();
        } else if(op_result != -5) {
            // wrong settings, report the error
            String errString = "Audio setup error.";
            // Specific messages for known codes follow.
            if(op_result == -1)
                errString = "Invalid input or output interface";
            else if(op_result == -2)
                errString = nString.get(780);
            else if(op_result == -3)
                errString = "Invalid buffer size";
            else if(op_result == -4)
                errString = "Invalid number of channels value";

            // Device info is appended only when a USB handler was given.
            String listOfDevices = this.usbHandler != null ? this.usbHandler.DumpDevicesInfo() : "";
            // The error dialog includes the device dump.
            QuickAlert.Error("Audio settings", errString + ": try with different settings, if the issue persists please contact us.", listOfDevices);
        }
    }

    /**
     * Set by OK and never cleared, so the graphics box is not reloaded for the rest of this
     * dialog's life.
     */
    boolean okClicked = false;

    /**
     * Opens the page with ACTION_VIEW, only while attached.
     */
    private void openOpenSourceLicensesPage(View v) {
        // Null once detached.
        Activity activity = getActivity();
        // Skipped when detached.
        if (activity != null) {
            // Intent built for the page.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/open_source_licenses.php?appid=com.example.tuner"));
            // Started from the host activity.
            activity.startActivity(browserIntent);
        }
    }

    /**
     * Dismisses before the cast, so getActivity must still be non-null right after the dismiss
     * call.
     */
    private void startTutorialFromSettings(View v) {
        // Closes the dialog first.
        Dismiss();
        ((StudioActivity) getActivity()).StartTutorial();
    }

    /**
     * Stops the audio engine before the dialog is shown.
     */
    private static boolean stopEngine() {
        // Runs on the background thread passed by Toggle.
        AudioDevice.Stop();
        // Always reports success.
        return true;
    }

    /**
     * The stop result is not checked. The dialog is added only once, and the flag is set again so
     * onDismiss restarts the engine.
     */
    private static void addDialogIfNotAdded(AudioSettingsDialog dialog, Activity activity, boolean engineStopped) {
        // Guards against a second add when Toggle is called twice quickly.
        if (!dialog.isAdded()) {
            // Set again here because the engine was stopped.
            dialog.restartAudioOnDismiss = true;
            // Logged before adding.
            Log.i("AudioSettingsDialog", "AUDIOSET - Dialog not added, add");
            // Committing with state loss allowed avoids an exception if the host has already saved
            // its state.
            activity.getFragmentManager().beginTransaction().add(dialog, "audio_settings_dialog").commitAllowingStateLoss();
        } else {
            // Logged when already added.
            Log.e("AudioSettingsDialog", "AUDIOSET - dialog already added but not visible yet");
        }
    }

    /**
     * Stops the audio engine on a background thread, then adds the dialog if not added yet.
     * @param activity The activity to add the dialog to.
     */
    public void Toggle(final Activity activity) {
        // Set before the stop begins, so even an early dismiss restarts the engine.
        restartAudioOnDismiss = true;
        // The add happens only after the stop completes.
        PerformActionOnThread.Perform(AudioSettingsDialog::stopEngine, engineStopped -> addDialogIfNotAdded(this, activity, engineStopped), nString.get(58089));
    }

    /**
     * Handles the result of applying the settings after OK was clicked.
     */
    private void restartEngineAfterOkClicked(boolean engineRestart) {
        // The boolean is ignored; the code saved by applyAudioSettingsChanges is used instead.
        DoRestartEngine(lastRet);
    }

    /**
     * Applies the pending audio settings, storing the result code in lastRet.
     * @return true if it was a success, false otherwise.
     */
    private static boolean applyAudioSettingsChanges() {
        // Called on the background thread.
        final int result = AudioDevice.ApplyAudioSettingsChanges();
        // Shared static field, read later by the result callback.
        lastRet = result;
        // Zero means success.
        return result == 0;
    }

    /**
     * Used by onDismiss.
     */
    private static boolean restartAudioEngineTask() {
        // Restarts the engine.
        AudioDevice.RestartAudioEngine();
        // Always reports success.
        return true;
    }

    /** Empty callback for operations whose result is not needed.
     * @param result Whenever the operation succeeded.
     */
    private static void doNothing(final boolean result) {
        // Nothing to process in callbacks
    }

    /**
     * Language code to spinner index, filled by SetupLanguage.
     */
    Map<String, Integer> mapIso = new LinkedHashMap<>();
    /**
     * Language display name to the same index.
     */
    Map<String, Integer> mapNames = new LinkedHashMap<>();

    /**
     * Spinner view id to its label-to-value map. Written by SetupSpinner, and read when setting
     * and reading selections.
     */
    private Map<Integer, Map<String, Integer>> spinners = new HashMap<Integer, Map<String, Integer>>();

    /**
     * Selects the first label whose mapped value equals value. When send is true, the resulting
     * event is skipped by onItemSelected, so the caller must apply the value itself. A missing
     * value only logs. The spinner must have been set up through SetupSpinner first.
     */
    public void DoSetSpinnerSelectionFromValue(int resUId, int value, boolean send, View theView) {
        // Looked up in the given view.
        Spinner sp = (Spinner) theView.findViewById(resUId);
        // Records whether a match was found.
        boolean ok = false;
        // Scans adapter positions in order.
        for(int i = 0; i < sp.getAdapter().getCount(); i++) {
            // The map registered for this spinner.
            Map<String, Integer> entries = spinners.get(resUId);
            // Label at this position.
            String s = (String) sp.getAdapter().getItem(i);
            // Compares the mapped value with the target.
            if(entries.get(s) == value) {
                // Already selected: setSelection would fire no event, so a raised flag would
                // wrongly swallow the next real selection.
                if(((String)sp.getSelectedItem()).equals(s)) {
                    // Clears the flag.
                    sp.setTag(IGNORE_NEXT_SELECTION, false);
                } else {
                    // the listener skips this selection when send is true
                    sp.setTag(IGNORE_NEXT_SELECTION, send);
                    // Fires onItemSelected later, which reads the tag.
                    sp.setSelection(i);
                }
                // Marks the match.
                ok = true;
                // Stops at the first match.
                break;
            }
        }

        // Only logs; the selection is left as it was.
        if(!ok)
            Dbg.e("AudioSettings", "No matching value \"" + value + "\" on the spinner to be set");
    }

    /**
     * Puts a default entry first, labelled with the resolved default device name when known, then
     * each device by name and id. A name already listed is replaced in place.
     */
    void DoSetupDevicesSpinner(List<AudioDeviceListEntry> devices, int placeholderId, int selectedId, int direction) {
        Map<String, Integer> devNames = new LinkedHashMap<>();

        // Default label.
        String defDeviceName = nString.get(40445);
        // Default device for this direction.
        int defDeviceId = AudioDevice.GetAAudioDefaultDeviceId(direction);
        // The name is appended only when a real default id is reported.
        if(defDeviceId != AudioDevice.DEFAULT_ID)
            defDeviceName += " (" + GetDeviceNameFromId(defDeviceId, devices) + ")";

        // -999 stands for the default device
        devNames.put(defDeviceName, AudioDevice.DEFAULT_ID);

        // One entry per device.
        for(int i = 0; i < devices.size(); i++) {
            // Device name to id.
            devNames.put(devices.get(i).getName(), devices.get(i).getId());
        }

        // Uses the right-aligned item layout.
        SetupSpinner(placeholderId, devNames, selectedId, R.layout.spinner_layout_align_right);
    }

    /**
     * Returns the empty string when no entry has that id.
     */
    String GetDeviceNameFromId(int id, List<AudioDeviceListEntry> devices) {
        // Linear scan.
        for(int m = 0; m < devices.size(); m++) {
            // Entry at this position.
            AudioDeviceListEntry entry = devices.get(m);
            // Matches on the platform device id.
            if(entry.deviceInfo.getId() == id) {
                // First match wins.
                return entry.getName();
            }
        }

        // No match.
        return "";
    }

    /**
     * @return true if the selected input or output interface is AAudio, false otherwise
     */
    boolean IsCurrentDeviceAAudio() {
        // Output is checked first, then input.
        return IsCurrentDeviceAAudio(0) || IsCurrentDeviceAAudio(1);
    }

    /**
     * @param direction 1 for the input interface, otherwise the output interface
     * @return true if the selected interface in the given direction is AAudio
     */
    boolean IsCurrentDeviceAAudio(int direction) {
        // Reads the interface spinner's selected label.
        Object sel = (((Spinner) FindView(direction == 1 ? R.id.spinner_in_interface : R.id.spinner_out_interface))).getSelectedItem();
        // Null before the spinner has items.
        if(sel==null) return false;

        // Label text.
        String selectedDevice = sel.toString();
		// Case-insensitive match on the bracketed tag.
		return selectedDevice != null && selectedDevice.toLowerCase().indexOf("[aaudio]") != -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Framework setup first.
		super.onCreate(savedInstanceState);

		// Screen view event.
		AnalyticsTracker.SendScreenView("AudioSettings");
		// Theme 0 lets the framework choose the default theme for the normal style.
		setStyle(DialogFragment.STYLE_NORMAL, 0);
		// Also called from OnDeviceChanged before each hard refresh.
		AudioDevice.InitializeNextSettings();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists when onCreateView runs.
        getDialog().setTitle(nString.get(40541));

        // Not attached to the container; the dialog window hosts it.
        theView = inflater.inflate(R.layout.audio_settings, container, false);

        // Paired with RemoveListener in onDismiss.
        AudioDevice.AddListener(this);

        // Listeners and fixed spinners come before the first fill.
        InitViews();
        // The first fill reads the active device.
        RefreshViews(true);

        // Returned view becomes the dialog content.
        return theView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregisters first so that no refresh runs on a closing dialog.
        AudioDevice.RemoveListener(this);
        // Configuration is saved on every dismissal, including Close.
        Configuration.Save();

        // if the engine was stopped
        if(restartAudioOnDismiss) {

            // restart the audio engine on a background thread
            PerformActionOnThread.Perform(AudioSettingsDialog::restartAudioEngineTask, AudioSettingsDialog::doNothing, nString.get(65518));

        }
        // Framework dismissal last.
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        // Framework start first.
        super.onStart();
        // Sized once the window exists.
        SetSize();
    }

    @Override
    public void onClick(View v) {
        // Dispatch on the view id.
        switch(v.getId()) {
            // OK.
            case R.id.btn_ok:
                // Applies the settings.
                OnOkButtonClicked();
                // End of OK.
                break;
            // Close.
            case R.id.btn_close:
                // Dismisses only.
                OnCancelClicked();
                // End of Close.
                break;
            // Latency compensation.
            case R.id.button_latencycompensation:
				((nTrackBaseActivity)getActivity()).ShowLatencyEstimationDialog(false);
				// Closes after the latency dialog is requested.
				Dismiss();
                // End of latency case.
                break;
        }
    }

    /**
     * Selects the input, and if the engine reports it incompatible, looks for a matching output.
     * The first search passes true, and a second passes false if needed. When neither finds one it
     * toasts and refreshes without adjusting the rate.
     */
    void OnInputInterfaceSelected(String inString) {
        // Debug log.
        Log.d("Aset", "Input interface selected! " + inString);

        // if AAudio is selected use 3 buffers by default
        SetDefaultBuffering(inString.indexOf("AAudio") != -1);

        // select device as in
        boolean compatibleFound = AudioDevice.SelectDeviceForActivation(false, inString, true) == 1;

        // try to find out counterpart
        if(!compatibleFound) {
            // First search, flag true.
            String newOut = AudioDevice.FindCompatibleOutDevice(inString, true);

            // Second search, flag false.
            if(newOut.isEmpty())
                newOut = AudioDevice.FindCompatibleOutDevice(inString, false);

            // No output found.
            if(newOut.isEmpty()) {
                // Warns the user.
                QuickAlert.Toast("Cannot find compatible OUT device for selected input!");
                // Refreshes so the spinners show the real pending state.
                RefreshViews(false);
                // Stops without adjusting.
                return;
            }

            // Selects the found output.
            AudioDevice.SelectDeviceForActivation(true, newOut, false);
            // Logs the match.
            Log.d("Aset", "Found compatible out device: " + newOut);
        }

        // Runs after either path that found or kept a match.
        AdjustSettingsAfterDeviceSelection();
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, View view, int pos, long id) {
		// Entry log.
		Log.i("Audio Settings","LAGZ - onItemSelected");

        // skip the selection fired when the adapter is set
		{
			// Raised by SetupSpinner before setAdapter.
			Boolean fakey = (Boolean) parent.getTag(IGNORE_FAKE_SELECTION);
			// Reset before the check.
			parent.setTag(IGNORE_FAKE_SELECTION, false);

			// Adapter event skipped.
			if (fakey != null && fakey)
				return;
		}

        // skip a selection flagged when set programmatically
		{
			// Raised by DoSetSpinnerSelectionFromValue with send true.
			Boolean ignoreNext = (Boolean) parent.getTag(IGNORE_NEXT_SELECTION);
			// Reset before the check.
			parent.setTag(IGNORE_NEXT_SELECTION, false);
			// Programmatic event skipped.
			if(ignoreNext != null && ignoreNext) return;
		}

        // Spinner id.
        final int spinnerId = parent.getId();
        // Selected label.
        String selectedLabel = (String) parent.getAdapter().getItem(pos);
        // The map lookup relies on SetupSpinner having registered this spinner.
        int val = spinners.get(spinnerId).get(selectedLabel);

        // Dispatch on the spinner.
        switch(parent.getId()) {
            // Recording format.
            case R.id.spinner_rec_format:
                // Sets the format.
                OnRecFormatSelected(val);
                // End of case.
                break;
            // Recording preset.
            case R.id.spinner_rec_preset:
                // Also refreshes the low-latency state.
                OnRecPresetSelected(val);
                // End of case.
                break;
			// Sample rate.
			case R.id.spinner_samplerate:
				// Not forced: frames change only if the rate is accepted.
				OnSampleRateSelected(val, false);
				// End of case.
				break;
            // Frames per buffer.
            case R.id.spinner_framesperbuffer:
                // Also refreshes the low-latency state.
                OnFramesPerBufferSelected(val);
                // End of case.
                break;
            // Number of buffers.
            case R.id.spinner_numbuffers:
                // Sets the count.
                OnNumBuffersSelected(val);
                // End of case.
                break;
            // MIDI polyphony.
            case R.id.spinner_midi_polyphony:
            	// Saves the voice count.
            	Configuration.SetMidiPolyphonyVoices(val, 0);
            	// End of case.
            	break;
            // Input interface.
            case R.id.spinner_in_interface:
                // Passes the label, not the index, because device matching is done by name.
                OnInputInterfaceSelected(selectedLabel);
                // End of case.
                break;
            // Output interface.
            case R.id.spinner_out_interface:
                // Passes the label.
                OnOutputInterfaceSelected(selectedLabel);
                // End of case.
                break;
            // this value persists to disk only on ok!
            case R.id.spinner_usb_max_in:
                // Input maximum.
                AudioDevice.SetMaxNumInputs(val);
                // End of case.
                break;
            // Output maximum.
            case R.id.spinner_usb_max_out:
                // Sets the output maximum.
                AudioDevice.SetMaxNumOutputs(val);
                // End of case.
                break;
            // Maximum drift.
            case R.id.spinner_max_drift:
                // Sets the drift.
                AudioDevice.SetMaxDriftInBuffers(val);
                // End of case.
                break;
            // Input sub-device.
            case R.id.spinner_input_device:
                // 1 means input.
                OnDeviceIdChanged(1, val);
                // End of case.
                break;
            // Output sub-device.
            case R.id.spinner_put_device:
                // 0 means output.
                OnDeviceIdChanged(0, val);
                // End of case.
                break;
			// Composite mode.
			case R.id.spinner_composite_device_mode:
				// Sets the mode.
				AudioDevice.SetCompositeDeviceMode(val);
				// End of case.
				break;
			// Device format.
			case R.id.spinner_device_format:
				// Sets the streaming depth.
				OnDeviceFormatSelected(val);
				// End of case.
				break;
            // Language. Index 0 clears the override, other indexes save the matching code. The
            // activity is recreated only when the saved value actually changed.
            case R.id.spinner_language:
                // Previous override.
                String oldOverride = PrefManager.LoadString("LanguageOverride");
				// Default entry.
				if(val == 0) {
					// Clears the override.
					PrefManager.SaveString("LanguageOverride", "");
				} else {
					// Finds the code for this index.
					for (Map.Entry<String, Integer> i : mapIso.entrySet()) {
						// Index match.
						if (i.getValue() == val) {
							// Saves the code.
							PrefManager.SaveString("LanguageOverride", i.getKey());
						}
					}
				}
                // check if override has changed
                if(!oldOverride.equals(PrefManager.LoadString("LanguageOverride"))) {
                    // set new locale
                    DiapasonApp.ReloadLanguage();

                    // use built-in recreate activity function to recreate activity
                    getActivity().recreate();
                }
                // End of language case.
                break;
            // Back button behaviour.
            case R.id.spinner_back_button_behaviour:
                // Same key SetupBackButtonBehaviourSpinner reads.
                PrefManager.SaveInt("ntrack_studio_back_button_behaviour", val);
                // End of case.
                break;
            // Unhandled spinner.
            default:
                // Logged only.
                Log.e("Audio Settings", "Invalid spinner selection");
        }

		// Exit log.
		Log.i("Audio Settings", "   LAGZ - onItemSelected OVER");
	}

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Selects the output first. When the engine reports it incompatible, a single search (flag
     * false) looks for an input; with none it toasts, refreshes and stops.
     */
    void OnOutputInterfaceSelected(String outString) {
        // select out device and get feedback if selection was accepted
        boolean compatibleFound = AudioDevice.SelectDeviceForActivation(true, outString, false) == 1;

        // if AAudio is selected use 3 buffers by default
        SetDefaultBuffering(outString.indexOf("AAudio") != -1);

        // try to find out counterpart
        if(!compatibleFound) {
            // Single search, flag false.
            String newIn = AudioDevice.FindCompatibleInDevice(outString, false);
            // No input found.
            if(newIn.isEmpty()) {
                // Warns the user.
                QuickAlert.Toast("Cannot find a compatible IN device for selected output");
                // Refreshes the views.
                RefreshViews(false);
                // Stops without adjusting.
                return;
            }

            // Selects the found input.
            AudioDevice.SelectDeviceForActivation(false, newIn, false);
        }

        // Rate and channel adjustment follows.
        AdjustSettingsAfterDeviceSelection();
    }

    @Override
    public void OnDeviceChanged(int dummy) {
        // Not shown yet.
        if(getDialog() == null)
            return;
        // No owner activity.
        if(getDialog().getOwnerActivity() == null)
            return;
        // The callback may come from another thread; the refresh is posted to the UI thread.
        getDialog().getOwnerActivity().runOnUiThread(new Runnable() {
            // UI-thread work.
            @Override
            public void run() {
                // Pending settings are reset to the new device state before the hard refresh reads
                // it.
                AudioDevice.InitializeNextSettings();
		        // if fragment is attached
		        if(getActivity() == null)
		        	return;
                // Reads the active device.
                RefreshViews(true);
            }
        });
    }

    /**
     * Stores the streaming bit depth.
     */
    void OnDeviceFormatSelected(int val) {
        // Sets the depth.
        AudioDevice.SetBitDepthStreaming(val);
    }

    /**
     * Direction 1 is input, anything else output, as in IsCurrentDeviceAAudio.
     */
    void OnDeviceIdChanged(int direction, int val) {
        // Input.
        if(direction == 1) {
            // Input device id.
            AudioDevice.SetCurrentInputDeviceId(val);
        } else {
            // Output device id.
            AudioDevice.SetCurrentOutputDeviceId(val);
        }

        // A new sub-device can change the allowed rates.
        AdjustSettingsAfterDeviceSelection();
    }

    /**
     * Only the low-latency part is refreshed, not the whole dialog.
     */
    void OnFramesPerBufferSelected(int val) {
        // Sets the size.
        AudioDevice.SetFramesPerBuffer(val);

        // USB test for the refresh.
        boolean usbDeviceSelected = AudioDevice.IsUsbDeviceSelectedForActivation();
        // Uses pending values.
        RefreshLowLatencyState(false, usbDeviceSelected);
    }

    /**
     * Checking applies fast path, selects the optimal rate, frames and buffer count, and sets the
     * fast recording preset. Unchecking changes nothing but still refreshes.
     */
    void OnLowLatencyChecked(boolean val) {
        // Only the checked case changes settings.
        if (val) {
            // Enables fast path.
            AudioDevice.EnableFastPath();
            // send true: the spinner events are skipped, so the rate's frame recomputation is not
            // triggered.
            SetSpinnerSelectionFromValue(R.id.spinner_samplerate, AudioDevice.GetOptimalSampleRate(), true);
            // Optimal frames.
            SetSpinnerSelectionFromValue(R.id.spinner_framesperbuffer, AudioDevice.GetOptimalFramesPerBuffer(), true);
            // Buffer count read from the active settings.
            SetSpinnerSelectionFromValue(R.id.spinner_numbuffers, AudioDevice.GetNumberOfBuffers(true), true);

            // automatically select best recording policy
            int newRecPolicy = GetFastRecPreset();
            // The event is skipped here too, so the preset is applied explicitly below.
            SetSpinnerSelectionFromValue(R.id.spinner_rec_preset, newRecPolicy, true);
            // Applies the preset.
            AudioDevice.SetRecordingPreset(newRecPolicy);
        }

        // Pending-state refresh in both cases.
        RefreshViews(false);
    }

    /**
     * Stores the count.
     */
    void OnNumBuffersSelected(int val) {
        // Sets the count.
        AudioDevice.SetNumberOfBuffers(val);
    }

    /**
     * Stores the recording depth.
     */
    void OnRecFormatSelected(int val) {
        // Sets the format.
        AudioDevice.SetRecFormat(val);
    }

    /**
     * Preset affects the low-latency text.
     */
    void OnRecPresetSelected(int val) {
        // Sets the preset.
        AudioDevice.SetRecordingPreset(val);

        // USB test for the refresh.
        boolean usbDeviceSelected = AudioDevice.IsUsbDeviceSelectedForActivation();
        // Uses pending values.
        RefreshLowLatencyState(false, usbDeviceSelected);
    }

    /**
     * Proceeds when the engine accepts the rate or force is true. USB keeps the current frame size
     * if it is allowed, else the last allowed one; built-in devices get the computed optimum.
     * Example USB: allowed {64, 128, 256} with current 192 picks 256.
     */
    void OnSampleRateSelected(int val, boolean force) {
        // Both conditions can proceed.
        if(AudioDevice.SetSampleRate(val) || force) {
            // on USB keep the current buffer size if allowed, else use the last allowed one
            String outText = "";
            // USB branch.
            if(AudioDevice.IsUsbDeviceSelectedForActivation()) {
                // Pending size.
                final int currBufferSize = AudioDevice.GetFramesPerBuffer(false);
                // Allowed sizes.
                final int[] bufferSizes = AudioDevice.GetAllowedBufferSizes(false);
                // Empty list.
                if (bufferSizes.length == 0) {
                    // we have no valid buffer size in common, so skip using this device
                    QuickAlert.Toast("No valid buffer size for selected in/out combination!");
                    // Shows the pending state.
                    RefreshViews(false);
                    // Stops without setting frames.
                    return;
                } else {
                    // Records whether the current size is allowed.
                    boolean found = false;
                    // Linear scan.
                    for (int i = 0; i < bufferSizes.length; i++) {
                        // Size at this position.
                        final int currSize = bufferSizes[i];
                        // Match.
                        if (currSize == currBufferSize) {
                            // Found.
                            found = true;
                            // Stops at the first match.
                            break;
                        }
                    }

                    // Last entry of the allowed list.
                    final int deviceSupportedSize = bufferSizes[bufferSizes.length - 1];
                    // Keeps the current size or falls back.
                    AudioDevice.SetFramesPerBuffer(found ? currBufferSize : deviceSupportedSize);

                    // Log text.
                    outText = "Selected frames per buffer value: " + (found ? currBufferSize : deviceSupportedSize);
                }
            } else {
                // use optimal frame size on built-in
                final int bufferSize = AudioDevice.ComputeOptimalFramesPerBuffer(AudioDevice.GetSampleRate(false));
                // Sets the computed size.
                AudioDevice.SetFramesPerBuffer(bufferSize);

                // Log text.
                outText += "Selected frames per buffer value: " + bufferSize;
            }

            // Logged for both branches.
            Log.d("Aset", outText);

            // Reflects the new rate and size.
            RefreshViews(false);
        }
    }

    /**
     * Called on each interface selection, before or after device selection depending on direction.
     */
    void SetDefaultBuffering(boolean isUsingAAudio) {
        // 3 buffers on AAudio, 2 otherwise
        final int numBuffers = isUsingAAudio ? 3 : 2;

        // Overwrites any earlier buffer count.
        AudioDevice.SetNumberOfBuffers(numBuffers);
    }

    /**
     * Sets 90 percent of the screen width with content height. It does nothing before the dialog
     * exists, and is repeated on configuration changes because the width changes.
     */
    void SetSize() {
        // No dialog yet.
        if(getDialog() == null)
            return;

        // Width from the screen width.
        getDialog().getWindow().setLayout((int)(RenderingUtils.GetScreenWidth() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fullscreen flag.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Fill input and output sub devices spinners
     */
    void SetupSubDevicesSpinner() {
        // Input sub-devices use direction 1.
        DoSetupDevicesSpinner(AudioDevice.GetInputDevices(), R.id.spinner_input_device, AudioDevice.GetCurrentInputDeviceId(), 1);
        // Output sub-devices use direction 0.
        DoSetupDevicesSpinner(AudioDevice.GetOutputDevices(), R.id.spinner_put_device, AudioDevice.GetCurrentOutputDeviceId(), 0);
    }

    /**
     * Changes the mode from outside and refreshes from the pending state.
     */
    public void Update(boolean simple) {
    	// Resync dialog UI.
    	simplified = simple;
    	// Pending-state refresh.
    	RefreshViews(false);
	}

    /**
     * The locale is built from the stored code and named in its own language.
     */
    String getLanguageName(String code) {
        // Locale from the code.
        Locale loc = new Locale(code);
        // Name in that locale.
        return loc.getDisplayLanguage(loc);
    }

    /**
     * Requires Android O or newer and a 64-bit process.
     */
    boolean IsTutorialEnabled()
    {
        // Older OS.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;
        // 32-bit process.
        if(!android.os.Process.is64Bit())
            return false;
        // Both checks passed.
        return true;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Framework handling first.
        super.onConfigurationChanged(newConfig);
        // Re-applies the width after a size or rotation change.
        SetSize();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Earpiece box.
        if(buttonView.getId() == R.id.checkbox_earpiece_out)
        {
            // Routes output to the earpiece or not.
            AudioDevice.ForceAudioToEarpiece(isChecked);
        }
        else if(buttonView.getId() == R.id.checkbox_64bit_mixing)
        {
            // Shows the upgrade prompt when level two is missing.
            if(HasLevelTwo(true,  "64 bit audio engine is not available."))
                AudioDevice.Set64bitMixing(isChecked);
            else
            {
                // Forced off without level two.
                AudioDevice.Set64bitMixing(false);
                // This fires the listener again with false; that pass still calls HasLevelTwo.
                buttonView.setChecked(false);
            }
        } else if(buttonView.getId() == R.id.checkbox_lowlatency) {
            // Ignored while RefreshLowLatencyState is setting the box.
            if (!settingButtonCheck)
                OnLowLatencyChecked(isChecked);
        } else if(buttonView.getId() == R.id.checkbox_performance_mode) {
            // Stores the mode.
            AudioDevice.SetLowLatencyPerformanceModeEnabled(isChecked);
		}
    }
}
