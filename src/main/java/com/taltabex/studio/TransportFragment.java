/*
 * Drives the studio's transport toolbar: it wires clicks and long clicks on the transport and tool
 * buttons to transport, song and host-activity actions, and shows play, record, loop and metronome
 * state as checked backgrounds whose state is kept in each button's view tag. Starting a recording
 * goes through several steps in order: an optional device resync on a worker, a permission
 * request, then DoStartRecording's checks for audio focus, latency estimation, disk space and USB
 * time before the headphones dialog. While a USB recording runs, a Handler-posted RecStopDelayed
 * stops it after the static remainingRecordTime, and CancelDelayedStop subtracts the elapsed time
 * when recording stops early. A native peer is created in onCreate and destroyed in onDestroy,
 * while view-bound objects are rebuilt with each onCreateView and cleared in onDestroyView.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.Dbg;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.PerformActionOnThread;
import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.CustomTypefaceSpan;

import java.util.ArrayList;

/**
 * Listens for metronome and tool changes so it can update its own buttons, and passes tool changes
 * on to toolChangedDelegate.
 */
public class TransportFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, MetronomeFragment.MetronomeListener, ToolChangedDelegate {
    private static final String TAG = "Transport";


    /**
     * Created on first use in ShowToolModeMenu and cleared in onDestroyView, so a new view gets a
     * selector anchored to its own mode button.
     */
    private ToolModeSelector toolModeSelector = null;
    /**
     * Created on first use in ShowActionMenu and cleared in onDestroyView for the same reason as
     * toolModeSelector.
     */
    private ActionMenu actionMenu = null;
    /**
     * Root of the inflated layout. It is null before onCreateView and after onDestroyView, which
     * makes FindView return null and lets the state setters return early.
     */
    private View fragmentView = null;
    /**
     * Handle returned by NativeCreate. It is passed to NativeUpdateDisplayedTime and
     * NativeDestroy, and reset to zero after destruction.
     */
    private long transportNativePtr = 0;

    /**
     * Optional receiver of tool changes forwarded by OnToolChanged. It may be null.
     */
    ToolChangedDelegate toolChangedDelegate;

    private boolean firstMetronomeClick = true;
    private boolean secondMetronomeClick = false;

    // Default value for demo recording time, in milliseconds
    private static final long DEMO_MAX_REC_TIME_MS = 31000;
    /**
     * Static, so the USB recording allowance outlives this fragment instance. CancelDelayedStop
     * lowers it by the elapsed time, and RecStopDelayed sets it to 0.
     */
    private static long remainingRecordTime = DEMO_MAX_REC_TIME_MS; //max allow time to rec.
    /**
     * UsbRecTimeOver refuses to start a USB recording at or below this value, and
     * LimitUsbRecording never schedules a stop sooner than this.
     */
    private static final long LOW_TIME_THRESHOLD = 1000L;           //low remaining time, 1 sec.

    /**
     * Set when an auto-stop is scheduled. CancelDelayedStop reads it to measure how much of the
     * allowance was used.
     */
    private static long recStartTime; // set to the time we started recording.

    /**
     * This field and recStop are both non-null exactly while an auto-stop is pending, and they are
     * always set and cleared together.
     */
    Handler usbStopHandler = null;
    RecStopDelayed recStop= null;

    // --- user preferences keys ----
    public static final String REDO_LONGPRESS_MSG_SHOWED = "ntrack_showed_redo_longpress";
    /**
     * Read by ShouldShowMenusAtCenter and flipped by ToggleShowMenusAtCenter.
     */
    public static final String SHOW_AT_CENTER_PREF = "ntrack_show_action_popup_at_center_pref";

    /**
     * Kept so onDestroyView can dismiss a dialog that is still showing and avoid leaking it.
     */
    AlertDialog lowMemoryAlert =null;

    /**
     * Returns true only so it fits PerformActionOnThread's action-with-result shape. The result is
     * then passed to disableLatencyRestoreAndStart.
     */
    private static boolean checkResyncDevices() {
        Transport.CheckResyncDevices();
        return true;
    }

    /**
     * Completion callback of the worker-thread resync in OnRecClicked. It runs the same two steps
     * as the already-playing branch.
     */
    private void disableLatencyRestoreAndStart(boolean withLatencyPrompt, boolean result) {
        DisableRestoreKeyboardAfterLatencyEstimation();
        StartRecording(withLatencyPrompt);
    }

    private void callOnMainToolbarScrolled() { OnMainToolbarScrolled(); }

    /**
     * Sends the new-song item's rectangle (x, y, width, height) from the action menu to the native
     * tutorial hook. It relies on actionMenu having been built by ShowActionMenu.
     */
    private void callOnMainMenuOpen() {
        int[] buttonRectArray = actionMenu.GetNewSongRectForTutorial();
        OnMainMenuOpen(buttonRectArray[0], buttonRectArray[1], buttonRectArray[2], buttonRectArray[3]);
    }

    /**
     * Wrapper so that the native time refresh can be queued with PerformActionOnThread.Serialize.
     */
    private void callNativeUpdateDisplayedTime() { NativeUpdateDisplayedTime(transportNativePtr); }

    /**
     * Returns false when the preference has never been saved.
     */
    public static boolean ShouldShowMenusAtCenter()
    {
        return PrefManager.LoadBool(SHOW_AT_CENTER_PREF, false);
    }

    /**
     * Persists the inverted value and returns it so callers can show the matching toast. For
     * example, if false is stored, it saves true and returns true.
     */
    public static boolean ToggleShowMenusAtCenter()
    {
        boolean newValue = !ShouldShowMenusAtCenter();
        PrefManager.SaveBool(SHOW_AT_CENTER_PREF, newValue);
        return newValue;
    }

    /**
     * The ordinals are the virtualButton indices that GetButtonScreenRect receives: Rec is 0, Play
     * 1, Stop 2, Rewind 3 and Loop 4. Reordering the constants changes what callers get.
     */
    enum TransportButton {
        TransportButtonRec,
        TransportButtonPlay,
        TransportButtonStop,
        TransportButtonRewind,
        TransportButtonLoop,
    }



    /**
     * Brings the four check buttons in line with the current transport and metronome state when
     * the view is created.
     */
    private void InitCheckButtons() {
        SetButtonChecked(R.id.play_button, Transport.IsPlaying());
        SetButtonChecked(R.id.rec_button, Transport.IsRecording());
        SetButtonChecked(R.id.metronome_button, MetronomeFragment.IsEnabled());
        SetButtonChecked(R.id.loop_button, Transport.GetLoop());
    }

    /**
     * Saves the state as a Boolean tag, which IsButtonChecked reads back, and then chooses a
     * background for the button. The rec button uses the left-edge variant, and the unchecked
     * metronome uses the plain button background. A missing view returns silently. An unknown id
     * keeps the new tag but gets no background or tint.
     */
    void SetButtonChecked(int viewID, Boolean checked) {
        View button = FindView(viewID);

        if(button==null)
            return;

        ImageButton imgButton = ((ImageButton) button);
        imgButton.setTag(checked);

        int bgDrawable = 0;



        switch (viewID){
            case R.id.play_button:
                bgDrawable = checked ? R.drawable.transport_checkbox_checked : R.drawable.transport_checkbox;
                break;
            case R.id.rec_button:
                bgDrawable = checked ? R.drawable.transport_checkbox_left_checked : R.drawable.transport_checkbox_left;
                break;
            case R.id.loop_button:
                bgDrawable = checked ? R.drawable.transport_checkbox_checked : R.drawable.transport_checkbox;
                break;
            case R.id.metronome_button:
                bgDrawable = checked ? R.drawable.transport_checkbox_checked : R.drawable.transport_btn_bg;
                break;
            default:
                Log.e(TAG, "Unknown check-button");
                return;
        }

        if (bgDrawable != 0) {
            imgButton.setBackgroundResource(bgDrawable);
        }

        // The checked state also darkens the icon, so both cues change together.
        SetButtonColorFilter(imgButton, checked);
    }

    /**
     * Returns null whenever no view exists, so every caller sees a detached fragment the same way.
     */
    private View FindView(int id) {
        return fragmentView == null ? null : fragmentView.findViewById(id);
    }

    /**
     * Returns false when no tag was ever set for the button. It expects the view to exist.
     */
    boolean IsButtonChecked(int viewID) {
        ImageButton b = ((ImageButton) FindView(viewID));
        Boolean checked = (Boolean) b.getTag();

        if (checked == null) {
            Log.d(TAG, "Checked tag is null");
            return false;
        }

        return checked.booleanValue();
    }

    /**
     * Maps the tool mode to the icon on the mode button. Any mode not listed leaves resId at 0.
     */
    private void SetToolModeImage(ToolChangedDelegate.Mode mode) {
        int resId = 0;

        switch (mode) {
            case ENVELOPE: // envelope mode
                resId = R.drawable.envelope;
                break;

            case DRAG: // drag mode
                resId = R.drawable.drag;
                break;

            case DRAW: // draw mode
                resId = R.drawable.draw;
                break;
            case MOVE_EVENTS:
                resId=R.drawable.move;
                break;

            case FLEXTIME:
                resId = R.drawable.flextime_big;

                break;

            default:
                break;
        }

        ((ImageButton) FindView(R.id.mode_button)).setImageResource(resId);
    }


    /**
     * Reads the loop flag back after setting it, so the button shows the value Transport actually
     * holds.
     */
    private void OnLoopClicked() {
        Transport.SetLoop(!Transport.GetLoop());
        boolean loop = Transport.GetLoop();
        SetButtonChecked(R.id.loop_button, loop);
    }

    /**
     * TogglePlay returns false when playback could not begin because of audio focus, and the user
     * is then told.
     */
    public void OnPlayClicked() {
        if (Transport.TogglePlay() == false)
            AudioDevice.AudioFocusErrorDialog(false);

    }

    /**
     * Has three paths. When idle, devices are resynced on a worker thread with a progress string,
     * and recording starts in the completion callback. When already playing, the resync is skipped
     * and recording starts at once. When already recording, playback is stopped. It returns true
     * in every case.
     */
    public boolean OnRecClicked(boolean doLatencyEstimation) {
        {
            boolean isRecording = Transport.IsRecording();

            if (isRecording == false) {

                boolean isPlaying = Transport.IsPlaying();

                if (isPlaying == false) {
                    // This breadcrumb records which path was taken and whether latency estimation
                    // was requested, to help read crash reports.
                    CrashlyticsLog("Record from Java Transport while NOT playing" + (doLatencyEstimation == true ? " with latency prompt" : ""));
                    // resync the devices first, then start recording
                    PerformActionOnThread.Perform(() -> checkResyncDevices(), result -> disableLatencyRestoreAndStart(doLatencyEstimation, result), nString.get(65518));
                }
                else {
                    CrashlyticsLog("Record from Java Transport while playing" + (doLatencyEstimation == true ? " with latency prompt" : ""));
                    DisableRestoreKeyboardAfterLatencyEstimation();
                    StartRecording(doLatencyEstimation);
                }
            }
            else {
                CrashlyticsLog("Stop (recording) from Java Transport" + (doLatencyEstimation == true ? " with latency prompt" : ""));
                Transport.StopPlayback();
            }
            return true;
        }
    }

    /**
     * Adds a breadcrumb to the crash reporter's log for the current session.
     */
    void CrashlyticsLog(String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }

    /**
     * Shows the toast only while attached to an activity.
     */
    public void ShowMenuAtCenterToast(boolean showAtCenter) {
        String msg;

        if (showAtCenter == true)
            msg = "Show menu in the center\n(long-touch to reset)";
        else
            msg = "Toolbar's menus back to default position";

        if (getActivity() != null)
            QuickAlert.ShortToast(msg);
    }



    /**
     * Returns {x, y, width, height} in screen pixels for the button at index virtualButton. If the
     * view is missing, all four values stay 0. For example, index 2 (Stop) measures the play
     * button, because play and stop share one toggle.
     */
    public int[] GetButtonScreenRect(int virtualButton) {
        int[] array = new int[4];
        TransportButton btnEnum = TransportButton.values()[virtualButton];
        int viewId = -1;

        switch (btnEnum) {
            case TransportButtonRec: viewId = R.id.rec_button; break;
            case TransportButtonPlay: viewId = R.id.play_button; break;
            case TransportButtonStop:  viewId = R.id.play_button; break;
            case TransportButtonRewind:  viewId = R.id.rewind_button; break;
            case TransportButtonLoop:  viewId = R.id.loop_button; break;
            default: break;
        }

        View btn = FindView(viewId);
        if (btn != null) {
            int[] pos = new int[2];
            btn.getLocationOnScreen(pos);
            array[0] = pos[0];
            array[1] = pos[1];
            array[2] = btn.getWidth();
            array[3] = btn.getHeight();
        }
        return array;
    }

    /**
     * Builds a three-item popup anchored on the add-track button. The three parallel lists must
     * stay the same length and in the same order as the indices in onItemSelected.
     */
    private void ShowAddChannelMenu() {
        ListPopupMenu popupMenu = new ListPopupMenu(FindView(R.id.add_track_button));
        ListPopupMenu.Delegate popupDelegate = new ListPopupMenu.Delegate() {

            @Override
            public void onItemSelected(int index) {
                // Index 0 is the audio item, 1 the MIDI item and 2 the step sequencer item,
                // matching the order in which they are added below.
                if(index==0)
                    AskToAddAudioTrack();
                else if(index==1)
                    AskToAddMIDITrack();
                else if(index==2)
                    AskToAddStepSequencerTrack();
            }

        };

        popupMenu.setDelegate(popupDelegate);
        popupMenu.SetTextSize(20);
        popupMenu.SetItemsCheckable(false);
        popupMenu.SetFont(Font.Montserrat(getActivity()));
        popupMenu.parent = this;
        RenderingUtils.GetNominalDip();

        ArrayList<String> items = new ArrayList<String>();
        ArrayList<Integer> checkFlags= new ArrayList<Integer>();
        ArrayList<Long> ids =new ArrayList<Long>();

        items.add(nString.get(40589)); // add audio track
        // Items are not checkable, so every check flag and id is 0.
        checkFlags.add(0);
        ids.add((long)0);

        items.add(nString.get(862)); // add MIDI track
        checkFlags.add(0);
        ids.add((long)0);


        items.add(nString.get(65338)); // add step sequencer track
        checkFlags.add(0);
        ids.add((long)0);

        popupMenu.SetItems(items,checkFlags,ids);

        popupMenu.Show(true);
    }

    /**
     * This and the next two methods assume that the host activity is an nTrackBaseActivity.
     */
    public void AskToAddAudioTrack() {
        ((nTrackBaseActivity) getActivity()).AskToAddAudioTrack();

    }

    public void AskToAddMIDITrack() {
        ((nTrackBaseActivity) getActivity()).AskToAddMIDITrack(0);
    }

    public void AskToAddStepSequencerTrack() { ((nTrackBaseActivity)getActivity()).AskToAddStepSequencerTrack(false); }

    /**
     * Called by MetronomeFragment after onCreateView registers this fragment as a listener.
     */
    @Override
    public void OnMetronomeStateChanged(boolean enabled) {
        SetButtonChecked(R.id.metronome_button, enabled);
    }



    /**
     * May be called from a non-UI thread, so the update is posted with runOnUiThread. The view
     * check runs on the calling thread, before the post.
     */
    public void SetPlayButtonState(boolean playing) {
        if (FindView(R.id.play_button) == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                SetButtonChecked(R.id.play_button, playing);
                // We previously might have scheduled a delayed stop, so we should
                // cancel it in case the recording was stopped manually here
                if (!playing) {
                    // Stopping playback also ends any USB auto-stop timer, and CancelDelayedStop
                    // deducts the time already used from the allowance.
                    Log.i("Transport", "AUTOSTOP - cancel delayed stop in PLAY");
                    CancelDelayedStop();
                }
            }
        });
    }

    /**
     * Posts the update to the UI thread. When recording starts, LimitUsbRecording may schedule an
     * auto-stop, and a true return shows the limit message and stops at once. When recording ends,
     * any pending auto-stop is cancelled.
     */
    public void SetRecButtonState(final boolean recording) {
        if (FindView(R.id.rec_button) == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                SetButtonChecked(R.id.rec_button, recording);
                // We previously might have scheduled a delayed stop, so we should
                // cancel it in case the recording was stopped manually here
                if (!recording) {
                    Log.i("Transport", "AUTOSTOP - cancel delayed stop in REC");
                    CancelDelayedStop();
                }
                else {
                    Log.i("Transport", "AUTOSTOP -- set rec button state: schedule delayed stop");
                    if (LimitUsbRecording()) {
                        // no time at all in account, stop now!
                        Log.i("Transport", "  AUTOSTOP - set rec button state: no time at all, stop now!");
                        ShowUsbLimitationMessage();
                        Transport.StopPlaybackImmediately();
                    }
                }
            }
        });
    }

    /**
     * Finds the toolbar button for a tutorial ordinal and scrolls it into view, then calls the
     * native toolbar hook. A button counts as visible when its left edge is at or past the
     * toolbar's left edge and its right edge is before the toolbar's right edge. Unmapped ordinals
     * return without scrolling.
     */
    private void callScrollToShowButton(int button_id) {
        final HorizontalScrollView toolbarScroll = (HorizontalScrollView) FindView(R.id.scrollview_toolbar);
        View buttonView = FindView(R.id.midikeyboard_button);
        StudioActivity.TutorialButton enumButton = StudioActivity.TutorialButton.values()[button_id];
        switch (enumButton) {
            case TutorialButtonScreenKeyboard:
            case TutorialButtonMIDIKeyboard: buttonView = FindView(R.id.midikeyboard_button); break;
            case TutorialButtonLoopBrowser: buttonView = FindView(R.id.loopbrowser_button); break;
            case TutorialButtonCloseEq: buttonView = FindView(R.id.button_close_fragment); break;
            case TutorialButtonMainMenu: buttonView = FindView(R.id.button_actionmenu); break;
            case TutorialButtonMixerStripe: buttonView = FindView(R.id.button_togglemixer); break;
            default:
                buttonView = null;
                break;
        }

        if (buttonView == null) { return; }

        int[] buttonPos = new int[2];
        buttonView.getLocationOnScreen(buttonPos);

        int[] toolbarPos = new int[2];
        toolbarScroll.getLocationOnScreen(toolbarPos);

        int toolbarRight = toolbarPos[0] + toolbarScroll.getWidth();

        boolean alreadyVisible = buttonPos[0] >= toolbarPos[0] && buttonPos[0] + buttonView.getWidth() < toolbarRight;

        if (alreadyVisible) {
            OnMainToolbarScrolled();
            return;
        }

        // Worked example: with the toolbar at x=0 and 800 px wide, a 60 px button at x=900 scrolls
        // by 900+60-0-800 = 160. A button at x=-100 instead scrolls by -100.
        int scrollAmount = buttonPos[0] + buttonView.getWidth() - toolbarPos[0] - toolbarScroll.getWidth();
        if (buttonPos[0] < toolbarPos[0]) {
            scrollAmount = buttonPos[0] - toolbarPos[0];
        }

        toolbarScroll.scrollBy(scrollAmount, 0);
        // The delay gives the scroll time to settle before native code measures the button's
        // position.
        toolbarScroll.postDelayed(() -> callOnMainToolbarScrolled(), 500);
    }

    // Opens or closes the main action menu
    public void OpenCloseMainMenu(int target_state) {
        if (target_state != 0)
            ShowActionMenu();
        else
            actionMenu.Dismiss();
    }

    /**
     * Called before every recording start in OnRecClicked.
     */
    private native void DisableRestoreKeyboardAfterLatencyEstimation();

    /**
     * When the tutorial is running, the latency prompt and the headphones dialog are skipped.
     */
    private native boolean IsTutorialRunning();

    /**
     * Returns the native handle stored in transportNativePtr. NativeDestroy must get the same
     * value back exactly once.
     */
    private native long NativeCreate();
    private native void NativeDestroy(long nptr);

    public native void NativeUpdateDisplayedTime(long nptr);

    /**
     * Receives a button rectangle in screen pixels for the tutorial overlay.
     */
    private native void OnMainMenuOpen(int x, int y, int w, int h);
    private native void OnMainToolbarScrolled();

    /**
     * In musical-time mode, prefixes an arrow glyph from the icon font. Spans 0 to 1 cover only
     * that glyph, shrinking it to 80% and giving it the icon typeface. The text is dropped while
     * the view does not exist.
     */
    public void SetDisplayedTime(String text, boolean showMusicalTime) {
        if (showMusicalTime) {
            SpannableStringBuilder s = new SpannableStringBuilder(getString(R.string.fa_arrows_h) + " " + text);

            s.setSpan(new CustomTypefaceSpan("", Font.Awesome(getActivity())), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            s.setSpan(new RelativeSizeSpan(0.8f), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            if (displayedTimeView != null)
                displayedTimeView.setText(s);
        } else {
            if (displayedTimeView != null)
                displayedTimeView.setText(text);
        }
    }

    /**
     * Central click dispatch for the buttons registered in onCreateView. The rec button always
     * asks for latency estimation, and the loop-browser button has its own listener.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.mode_button:
                ShowToolModeMenu();
                break;

            case R.id.midikeyboard_button:
                ((nTrackBaseActivity) getActivity()).OnMIDIKeyboardButtonClicked();
                break;

            case R.id.screendrums_button:
                ((nTrackBaseActivity) getActivity()).OnScreenDrumsClicked();
                break;

            case R.id.undo_button:
                Song.Undo();
                break;
            case R.id.redo_button:
                Song.Redo();
                break;
            case R.id.mixer_button:
                ((nTrackBaseActivity) getActivity()).OnMainMixerButtonClicked();
                break;

            case R.id.loop_button:
                OnLoopClicked();
                break;
            case R.id.audio_settings_button:
                ((nTrackBaseActivity) getActivity()).ShowAudioSettingsDialog(false);
                break;

            case R.id.play_button:
                OnPlayClicked();
                break;

            case R.id.rec_button: {
                OnRecClicked(true);
                break;
            }
            case R.id.text_time:
                Transport.ToggleTimeFormatMBT();
                break;
            case R.id.rewind_button:
                Transport.Rewind();
                break;

            case R.id.add_track_button:
                ShowAddChannelMenu();
                break;

            case R.id.metronome_button:
                OnMetronomeButtonClicked();
                break;

            case R.id.songtree_button:
                ((nTrackBaseActivity)getActivity()).ShareSong();
                break;

            case R.id.button_actionmenu:
                ShowActionMenu();
                break;

            default:
                Log.e(TAG, "Un-handled button!");
        }

    }

    private void OnMetronomeButtonClicked() {
        ((nTrackBaseActivity)getActivity()).ShowMetronomeDialog();
    }

    private void OnMetronomeButtonLongClick() {
        ((nTrackBaseActivity)getActivity()).ShowMetronomeDialog();
    }

    /**
     * Long-pressing the add-track, action or mode button flips the centered-menu preference, shows
     * a toast with the new value and then opens the menu. On small screens, where the redo button
     * is hidden, long-pressing undo performs a redo. Other cases return false, so the click is not
     * consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.metronome_button:
                OnMetronomeButtonLongClick();
                return true;

            case R.id.add_track_button:
                ShowMenuAtCenterToast(ToggleShowMenusAtCenter());
                ShowAddChannelMenu();
                return true;

            case R.id.button_actionmenu:
                ShowMenuAtCenterToast(ToggleShowMenusAtCenter());
                ShowActionMenu();
                return true;

            case R.id.mode_button:
                ShowMenuAtCenterToast(ToggleShowMenusAtCenter());
                ShowToolModeMenu();
                return true;

            case R.id.undo_button:
                if (!RenderingUtils.IsScreenLarge()) { // also "redo" button is added to transport bar
                    Song.Redo();
                    return true;
                }

        }

        return false;
    }

    /**
     * Creates the menu on first use. The native notification is posted so that it runs after
     * layout, when the menu's button rectangle can be measured.
     */
    private void ShowActionMenu() {
        boolean showAtCenter = ShouldShowMenusAtCenter();

        if (actionMenu == null) {
            View button = FindView(R.id.button_actionmenu);
            actionMenu = new ActionMenu(this, button);
        }

        actionMenu.Show();

        getView().post(() -> callOnMainMenuOpen());
    }

    /**
     * Assigns itself as delegate before every show and centers the selector according to the saved
     * preference.
     */
    private void ShowToolModeMenu() {
        boolean showAtCenter = ShouldShowMenusAtCenter();

        if (toolModeSelector == null)
            this.toolModeSelector = new ToolModeSelector(getActivity(), fragmentView.findViewById(R.id.mode_button));

        this.toolModeSelector.SetToolChangedDelegate(this);
        this.toolModeSelector.Show(showAtCenter);
    }

    /**
     * Hides redo on small screens. The undo long-press covers that action there.
     */
    private void ShowButtonsAccordingToScreenSize() {
        boolean large = RenderingUtils.IsScreenLarge();

        View redoButton = FindView(R.id.redo_button);
        redoButton.setVisibility(large ? View.VISIBLE : View.GONE);
    }

    /**
     * For a BottomPanelFragment, window 0 maps to the keyboard button and window 2 to the mixer
     * button. The flag is passed on as the negation of open. Other fragments or windows give id 0,
     * which DoUpdateButtonsForViews ignores.
     */
    public void UpdateButtonsForViews(Fragment fragment, boolean open) {
        int buttonId = 0;
        if (BottomPanelFragment.class.isInstance(fragment)) {
            int window = ((BottomPanelFragment)fragment).whichWindow;
            if (window == 0) buttonId = R.id.midikeyboard_button;
            if (window == 2) buttonId = R.id.mixer_button;
        }
        DoUpdateButtonsForViews(buttonId, !open);
    }
    /**
     * Maps a window name to its toolbar button. Unknown names give 0, which is ignored.
     */
    public void UpdateWindowOpenButton(String window, boolean open) {
        int buttonId =  0;
        if (window.equals("ScreenMIDIDrums")) buttonId = R.id.screendrums_button;
        if (window.equals("LoopBrowserWindow")) buttonId = R.id.loopbrowser_button;
        DoUpdateButtonsForViews(buttonId, open);
    }

    /**
     * When enabled, the button gets the checked background and the dark icon tint, and otherwise
     * the plain background without a tint. It returns early if there is no view, no activity or
     * the activity is finishing, because it can be called while windows close during teardown.
     */
    void DoUpdateButtonsForViews(int buttonId, boolean enabled) {
        if (buttonId == 0) return;

        int resource;
        if (!enabled) {
            resource = R.drawable.transport_btn_bg;
        }
        else {
            resource = R.drawable.transport_checkbox_checked;
        }

        if (fragmentView == null) return;
        if (getActivity() == null) return;
        if (getActivity().isFinishing()) return;
        ImageButton imageButton = (ImageButton)fragmentView.findViewById(buttonId);
        if (imageButton != null) {
            imageButton.setBackgroundResource(resource);
            SetButtonColorFilter(imageButton, enabled);
        }
    }

    /**
     * Because of SRC_IN, the icon's pixels take on the near-black color while keeping their own
     * shape. Alpha 220 out of 255 is about 86% opacity.
     */
    void SetButtonColorFilter(ImageButton button, boolean checked) {
        if (button == null)
            return;

        if(checked)
            button.setColorFilter(Color.argb(220,10,10,10), PorterDuff.Mode.SRC_IN);
        else
            button.clearColorFilter();
    }

    /**
     * The native peer belongs to the fragment instance, not the view, so it survives view
     * recreation until onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transportNativePtr = NativeCreate();
    }

    /**
     * All three conditions must hold: USB audio is not active, the stored latency compensation is
     * dirty, and no tutorial is running.
     */
    boolean NeedToShowLatencyEstimator() {
        return !AudioDevice.IsUsbDeviceActive()
                && LatencyCompensation.IsDirty()
                && !IsTutorialRunning();
    }

    /**
     * Inflates the toolbar and registers the listeners. It subscribes to metronome changes, which
     * onDestroyView undoes, and syncs the check buttons and tool icon. It then queues the time
     * refresh in order through PerformActionOnThread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.transport, container, false);

        FindView(R.id.play_button).setOnClickListener(this);
        FindView(R.id.rec_button).setOnClickListener(this);
        FindView(R.id.rewind_button).setOnClickListener(this);
        FindView(R.id.loop_button).setOnClickListener(this);
        FindView(R.id.undo_button).setOnClickListener(this);
        FindView(R.id.redo_button).setOnClickListener(this);

        FindView(R.id.mode_button).setOnClickListener(this);
        FindView(R.id.add_track_button).setOnClickListener(this);
        FindView(R.id.metronome_button).setOnClickListener(this);
        FindView(R.id.audio_settings_button).setOnClickListener(this);
        FindView(R.id.midikeyboard_button).setOnClickListener(this);
        FindView(R.id.screendrums_button).setOnClickListener(this);
        FindView(R.id.loopbrowser_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { GetStudioActivity().OLoopBrowserClicked(); }
        });
        FindView(R.id.mixer_button).setOnClickListener(this);
        FindView(R.id.songtree_button).setOnClickListener(this);

        FindView(R.id.metronome_button).setOnLongClickListener(this);
        FindView(R.id.undo_button).setOnLongClickListener(this);
        FindView(R.id.add_track_button).setOnLongClickListener(this);
        FindView(R.id.button_actionmenu).setOnLongClickListener(this);
        FindView(R.id.mode_button).setOnLongClickListener(this);

        // Start listening to metronome state changes and update the button state accordingly
        MetronomeFragment.AddMetronomeListener(this);

        // Time
        displayedTimeView = (TextView) FindView(R.id.text_time);
        displayedTimeView.setOnClickListener(this);

        FindView(R.id.button_actionmenu).setOnClickListener(this);

        InitCheckButtons();

        ToolChangedDelegate.Mode mode = ToolModeSelector.GetCurrentMode();
        SetToolModeImage(mode);

        PerformActionOnThread.Serialize(() -> callNativeUpdateDisplayedTime());

        // On small screens the audio settings button is hidden to save toolbar space.
        if (!RenderingUtils.IsScreenLarge()) {
            FindView(R.id.audio_settings_button).setVisibility(View.GONE);
        }

        final HorizontalScrollView scrollview = (HorizontalScrollView) FindView(R.id.scrollview_toolbar);
        // Posted so that it runs after layout, when the scroll view knows its content width and
        // can scroll to the right end.
        scrollview.post(new Runnable() {
            public void run() {
                scrollview.fullScroll(View.FOCUS_RIGHT);
            }
        });

        // Tints the action-menu button red in native debug builds and blue in beta builds.
        if (Dbg.IsNativeDebug() || DiapasonApp.IsBeta()) {
            int color = Dbg.IsNativeDebug() ? Color.RED : Color.BLUE;
            ImageButton button = (ImageButton)FindView(R.id.button_actionmenu);
            button.setColorFilter(color);
        }

        return fragmentView;
    }

    /**
     * Undoes what onCreateView set up: it stops listening to the metronome, drops the objects tied
     * to the old view and dismisses a low-space dialog that is still showing.
     */
    @Override
    public void onDestroyView() {
        MetronomeFragment.RemoveMetronomeListener(this);

        this.toolModeSelector = null;
        this.actionMenu = null;
        this.fragmentView = null;
        if(lowMemoryAlert!=null && lowMemoryAlert.isShowing()){
            lowMemoryAlert.dismiss();
            lowMemoryAlert=null;
        }
        super.onDestroyView();
    }

    /**
     * Frees the native peer and zeroes the handle. A pending USB auto-stop is cancelled so that it
     * cannot fire after the fragment is gone.
     */
    @Override
    public void onDestroy()
    {
        NativeDestroy(transportNativePtr);
        transportNativePtr = 0;

        CancelDelayedStop();
        super.onDestroy();
    }

    /**
     * Updates the mode icon and then forwards the change to toolChangedDelegate if one is set.
     */
    @Override
    public void OnToolChanged(ToolChangedDelegate.Mode mode) {
        SetToolModeImage(mode);

        if (this.toolChangedDelegate != null)
            this.toolChangedDelegate.OnToolChanged(mode);
    }

    public void SetToolChangedDelegate(ToolChangedDelegate consumer) {
        this.toolChangedDelegate = consumer;
    }

    /**
     * Returns false when the free space exceeds what ten minutes of recording need. Otherwise it
     * converts the free space to a time by dividing by the one-second amount. For example,
     * 17,500,000 free bytes at 100,000 per second give 175 s, shown as 2 minutes and 55 seconds.
     * It then shows a dialog and returns true.
     */
    public boolean CheckShowAlertLowMemory()
    {
        long weNeed10mins=AudioDevice.CalculateMinSpace(10*60);
        long available=CalcAvailableSpace();
        if(weNeed10mins<available)
            return false;
        int seconds=(int)(CalcAvailableSpace()/(AudioDevice.CalculateMinSpace(1)));
        int minutes=seconds/60;
        seconds=seconds%60;

        String text="";
        if(minutes>0)
            text="You cannot record more than "+minutes+" minutes and "+seconds+" seconds." + " Please free up some space on your device's memory. Record anyway?";
        else
            text="You cannot record more than "+seconds+" seconds. Please free up some space on your device's memory. Record anyway?";


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(text);
        builder.setTitle("Disk space running out");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Answering Yes calls Transport.StartRecord directly, so the USB time check and
                // the headphones dialog in DoStartRecording do not run.
                Transport.StartRecord();
            }
        });

        builder.setCancelable(true);
        lowMemoryAlert=builder.create();
        lowMemoryAlert.show();
        return true;
    }


    /**
     * Runs its checks in order, and any of them can end the attempt with false: audio focus, then
     * the latency estimator (only when requested), then low disk space, then the USB time limit.
     * True means recording started, or the headphones dialog will start it when dismissed.
     */
    boolean DoStartRecording(boolean doLatencyEstimation) {
            if (!AudioDevice.AudioFocusOk()) {
                AudioDevice.AudioFocusErrorDialog(false);
                return false;
            }

            if (doLatencyEstimation && NeedToShowLatencyEstimator()) {
                if (getActivity() != null)
                    ((nTrackBaseActivity)getActivity()).ShowLatencyEstimationDialog(true);

                return false;
            }

            if(CheckShowAlertLowMemory()) {
                return false;
            }

            // notify user about limitation
            if (UsbRecTimeOver()) {
                ShowUsbLimitationMessage();
                return false;
            }

            boolean showUseHeadphonesDialog = IsTutorialRunning() == false;

            if (showUseHeadphonesDialog) {
                UseHeadphonesDialog.Show(getActivity(), new UseHeadphonesDialog.Listener() {
                    @Override
                    public void OnFinished() {
                        Transport.StartRecord();
                    }
                });
            }
            else {
                Transport.StartRecord();
            }

            return true;
    }


    /**
     * Passes the metronome setting straight to the transport.
     */
    public void SetMetronome(boolean enable) {
        Transport.SetMetronome(enable);
    }

    public void SetCountin(boolean enable) {
        Transport.SetCountin(enable);
    }

    /**
     * Safe to call from any thread. The update is posted to the UI thread after checking that the
     * view exists.
     */
    public void SetLoopButtonState(final boolean loop) {
        if (FindView(R.id.loop_button) == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                SetButtonChecked(R.id.loop_button, loop);
            }
        });
    }

    /**
     * Asks the application for the permissions the activity wants, with retry enabled.
     * DoStartRecording runs from the result callback whatever permission value it receives.
     */
    public void StartRecording(boolean doLatencyEstimation) {
        GetStudioActivity().GetApplication().requestPermissions(GetStudioActivity(), new DiapasonApp.requestPermissionResultListener() {
            @Override
            public Activity getActivity() { return GetStudioActivity(); }

            @Override
            public void onPermissionResult(int permission) {
                DoStartRecording(doLatencyEstimation);
            }
            @Override
            public boolean wantRetry() { return true; }
        }, GetStudioActivity().GetWantedPermissions(true), false, true);
    }

    /**
     * Returns null when the fragment is detached.
     */
    private nTrackBaseActivity GetStudioActivity() {
        return (nTrackBaseActivity)getActivity();
    }

    // return usb limitation status
    boolean UsbRecTimeOver() {
        return
                AudioDevice.IsUsbDeviceActive() && // only for usb
                ((nTrackBaseActivity)GetStudioActivity()).HasLevelTwo(false, null) == false &&
                remainingRecordTime <=LOW_TIME_THRESHOLD;   // little time left to record
    }

    /**
     * Schedules an auto-stop only for USB, without level two and when no stop is already pending,
     * so repeated calls during one take do not stack timers. The delay is at least one second: 400
     * ms remaining becomes 1000, and 31000 stays 31000. Returns false in both paths.
     */
    boolean LimitUsbRecording() {
        if (AudioDevice.IsUsbDeviceActive() && ((nTrackBaseActivity)GetStudioActivity()).HasLevelTwo(false, null) == false && usbStopHandler == null && recStop == null) {
            Log.d("Transport"," AUTOSTOP - actually scheduling auto-stop...");
            recStop = new RecStopDelayed();
            usbStopHandler = new Handler();
            recStartTime=System.currentTimeMillis(); // mark last time...
            final long stopOnMillis = remainingRecordTime = Math.max(remainingRecordTime,LOW_TIME_THRESHOLD);
            usbStopHandler.postDelayed(recStop, stopOnMillis);
        }
        return false;
    }

    /**
     * When it fires, it stops playback, shows the limit message and sets the allowance to 0, so
     * UsbRecTimeOver blocks further USB takes. Clearing the pair lets a later schedule proceed.
     */
    private class RecStopDelayed implements Runnable {
        @Override
        public void run() {
            Log.d("Transport","     AUTOSTOP - stopping playback!!!");
            Transport.StopPlaybackImmediately();
            ShowUsbLimitationMessage();
            // no recording time left
            remainingRecordTime = 0;
            usbStopHandler = null;
            recStop = null;
        }
    }

    /**
     * Invites the user to subscribe, with the USB time-limit text.
     */
    private void ShowUsbLimitationMessage() {
        ((nTrackBaseActivity)getActivity()).ShowSubscriptionInvite(2, "USB recording time is limited.");
    }

    /**
     * Does nothing unless an auto-stop is pending. Otherwise it deducts the time recorded since
     * scheduling and removes the callback. For example, 31000 ms remaining, cancelled after 12000
     * ms, leaves 19000.
     */
    void CancelDelayedStop() {
        if (usbStopHandler == null) return;

        // is this a delayed stop (via recStop)
        if (recStop == null) return;

        // we need to clear the task from Handler
        long diff = System.currentTimeMillis() - recStartTime;
        remainingRecordTime -= diff;

        Log.d(TAG,"AUTOSTOP - canceld delayed stop. remaining time: "+remainingRecordTime);

        usbStopHandler.removeCallbacks(recStop);
        usbStopHandler = null;
        recStop = null;
    }

    /**
     * Reapplies the background and tint from the state stored in the button's tag.
     */
    void InitCheckButton(int button_id) {
        SetButtonChecked(button_id, IsButtonChecked(button_id));
    }

    public void ScrollToShowButton(int button_id) {
        callScrollToShowButton(button_id);
    }

    /**
     * Switches to envelope mode from code. It updates the icon, forwards the change and sets the
     * native mode by the enum ordinal, so Mode's constant order must match what native code
     * expects.
     */
    public void SetEnvelopeTool() {
        ToolChangedDelegate.Mode mode = ToolChangedDelegate.Mode.ENVELOPE;
        SetToolModeImage(mode);
        OnToolChanged(mode);
        ToolModeSelector.NativeSetToolMode(mode.ordinal());
    }

    /**
     * Shows the transport time. It is set in onCreateView and written by SetDisplayedTime.
     */
    TextView displayedTimeView;

    // check if we have enough avail storage space
    private long CalcAvailableSpace() {
        long storageSpace = 0;
        try {
            String rootPath = Song.GetAbsPath();
            if (rootPath.isEmpty() || rootPath.equals("/"))
                rootPath = ((DiapasonApp) GetStudioActivity().getApplication()).GetStoragePath();

            StatFs stats = new StatFs(rootPath);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                storageSpace = (long) stats.getAvailableBlocks() * stats.getBlockSize();
            else
                storageSpace = stats.getAvailableBytes();
            return storageSpace;
        }
        catch(IllegalArgumentException ilegE){
            Log.i("Transport","Illegal argument in CalcAvailableSpace");
            return Integer.MAX_VALUE;
        }
        catch(NullPointerException nullp){
            Log.i("Transport","NullPointerException in CalcAvailableSpace");
            return Integer.MAX_VALUE;
        }
    }
}
