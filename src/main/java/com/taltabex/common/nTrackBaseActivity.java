/*
 * Base activity that links the Android lifecycle to the native audio engine and to USB audio and
 * MIDI handling. onCreate sets up the window, native state, the song listener and USB, unless the
 * native library failed to load; in that case createOk turns false and the later lifecycle methods
 * return early. onResume requests permissions or opens tuner onboarding, starts the native timers
 * and registers a headset receiver. onPause unregisters that receiver and either stops audio or
 * keeps it running through a foreground service. USB events are routed to handlers that show
 * toasts, open the audio settings dialog or check current draw against battery level. Pickers and
 * dialogs report their results to native code through long callback handles.
 */
package com.taltabex.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.taltabex.common.billing.IabHelper;
import com.taltabex.common.billing.IabHelperAmazon;
import com.taltabex.common.billing.IabHelperGooglePlay;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.SongtreeLoginDialog;
import com.taltabex.songtree.notifications.SongtreeRegistrationIntentService;
import com.taltabex.studio.AddInstrumentDialog;
import com.taltabex.studio.BackgroundService;
import com.taltabex.studio.Song;
import com.taltabex.studio.nTrackPopupMenu;
import com.taltabex.tuner.R;
import com.taltabex.tuner.TunerOnboarding;

import petrov.kristiyan.colorpicker.ColorPicker;

import java.io.File;
import java.util.ArrayList;

public abstract class nTrackBaseActivity extends Activity implements Song.SongEventListener,
        UsbHandler.UsbListener {

    /**
     * Called once per registered listener from onDestroy, after native teardown; the list is
     * cleared afterwards, so a listener must register again with any new activity instance.
     */
    public interface ActivityDestroyListener {
        void OnActivityDestroyed(Activity a);
    }

    /**
     * Key loaded with -1 as the missing marker; the first onResume that finds it missing seeds it
     * with 0.
     */
    public static final String PreferenceShowStartAudio = "showstartaudio";
    public static final String FX_BOX_TAG = "the_effect_box";
    public static boolean restartTutorialOnResume = false;

    public abstract void ShowEffectBox(int trackId);
    public void ShowSubscriptionInvite(int fxCount, String message) {}
    protected void showStartAudioView() {}
    public void UpdateMessagesFromAudio(int action) {}
    public void AskToAddMIDITrack(int index) {}
    public void AskToAddInstrument() {}
    public void AskToAddStepSequencerTrack(boolean b) {}
    public void AskToAddAudioTrack() {}
    public void BrowseSoundfont() { AddInstrumentDialog.CreateAndShow(this); }
    public void ToggleEqualizer() {}
    public void ShareSong() {}
    public int IsEqualizerVisible() {return 0;}
    public void OnMainMixerButtonClicked() {}
    public boolean MustShowPrivacyConsent(boolean force) { return false; }
    public void ShowPrivacyConsent() {}
    public void OLoopBrowserClicked() {}
    public void ShowMetronomeDialog() {}
    public void OnBounceRequested(int itemIndex) {}
    /**
     * Reuses the fragment tagged "take_mode_selection" if one exists. A visible one is only
     * refreshed, and an unattached one is shown and pushed on the back stack under the same tag.
     * One that is added but not yet visible is left alone and only logged.
     */
    public void ShowTakeMode() {
        TakeModeDialog d_Dialog = (TakeModeDialog) Find("take_mode_selection");
        if(d_Dialog == null){
            Log.i(TAG, "AUDIOSET - dialog null, create");
            d_Dialog = TakeModeDialog.newInstance();
        }
        if(d_Dialog.isVisible()){
            Log.i(TAG, "AUDIOSET - dialog visible, just refresh");
            d_Dialog.Update(true); return;
        }
        if(!d_Dialog.isAdded()){
            Log.i(TAG, "AUDIOSET - Dialog not added, add");
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.addToBackStack("take_mode_selection");
            d_Dialog.show(transaction, "take_mode_selection");
        }else{
            Log.e(TAG, "AUDIOSET - dialog already added but not visible yet");
        }
    }
    /**
     * Hook that RequestPermissionsListener calls once the permission flow, and the audio start if
     * any, has finished; it does nothing here.
     */
    protected void OnResumeAsyncStuffFinished() {}
    /**
     * Hook that receives the pixel margin from the insets listener set up by ComputeScreenMargin.
     */
    protected void OnScreenMarginComputed(float m) {}
    /**
     * Reads the sticky battery broadcast; a null receiver registers nothing. Returns level/scale
     * as a percentage, so level 45 of scale 100 gives 45.0. If either extra is missing, it returns
     * 50.0.
     */
    protected float GetBatteryLevel()
    {
        // get battery info
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) { return 50.0f;}

        return ((float)level / (float)scale) * 100.0f;
    }
    public void ShowNewTrackNameDialog() {}
    public void StartSongtreeCommunity() {}
    public void OnMIDIKeyboardButtonClicked() {}
    /**
     * The base version grants every level. HasLevelOne and HasLevelTwo route through it with 1 and
     * 2, so an override decides access for both.
     */
    public boolean HasLevel(int requiredLevel, boolean showFeatureString, String featureName) {return true;}
    public boolean HasLevelOne(boolean showFeatureString, String featureName) { return this.HasLevel(1, showFeatureString, featureName); }
    public boolean HasLevelTwo(boolean showFeatureString, String featureName) { return this.HasLevel(2, showFeatureString, featureName); }
    public void OnExportSongRequested() {}
    public void DismissLatencyEstimationDialog() {}
    public void OnLatencyEstimationRefused() {}
    public void ShowLatencyEstimationDialog(boolean automaticServer) {}
    /**
     * Builds the dialog once and caches it in exitDialog. "No" clears the cache so the next call
     * rebuilds it. The isShowing check stops a second copy from opening when back is pressed while
     * it is already showing.
     */
    protected void ShowExitConfirmationDialog(){
        if(exitDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to exit " + this.getApplicationName() + "?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DoBack();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    exitDialog = null;
                }
            });
            exitDialog = builder.create();
        }
        if(!exitDialog.isShowing()){
            exitDialog.show();
        }
    }

    /**
     * Calls Activity.onBackPressed directly, skipping this class's override, so confirming the
     * exit does not re-read the back-button preference and reopen the dialog.
     */
    private void DoBack() {
        super.onBackPressed();
    }

    public void CloseMixerStripeIfVisible() {}

    /**
     * Holds one of the BACK_BUTTON_* values; onBackPressed treats a missing key as
     * BACK_BUTTON_EXIT.
     */
    public static final String BACK_BUTTON_PREF = "ntrack_studio_back_button_behaviour";

    public static final int BACK_BUTTON_EXIT = 0;
    public static final int BACK_BUTTON_ASK = 1;
    public static final int BACK_BUTTON_UNDO = 2;
    public static final int BACK_BUTTON_NOTHING = 3;

    /**
     * When both problems occur together, UsbCurrentAndChargeCheck joins these two messages with a
     * newline into a single alert.
     */
    private static String HICURRENT = "This USB device may need external power supply";
    private static String LOWCHARGE = "Low battery: this may cause malfunctions with the connected USB interface.";

    private static final String TAG = "n-Track Base Activity";
    /**
     * The order sets the fade-mode index: ShowFadeOptions lists these strings in this order and
     * passes the spinner position straight to Song.SetFadeMode.
     */
    private static final int[] modeIDs = {R.string.fade_linear, R.string.fade_log, R.string.fade_smoothstartend, R.string.fade_smoothstart, R.string.fade_smoothend};

    ArrayList<ActivityDestroyListener> activityDestroyListeners = new ArrayList<ActivityDestroyListener>();

    private native void NativeDeleteWavefiles(long callback, boolean astContinuationAction);

    /**
     * True if the fragment manager reports saved state (checked only on API 26+, where
     * isStateSaved exists) or if onSaveInstanceState has run since the last onResume. Callers skip
     * fragment transactions while it is true.
     */
    boolean IsStateSaved() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (this.getFragmentManager().isStateSaved()){
                return  true;
            }
        }
        if(mStateSaved){
            return true;
        }

        return false;
    }

    /**
     * Cached exit dialog; null means the next ShowExitConfirmationDialog builds a new one.
     */
    AlertDialog exitDialog = null;
    /**
     * Cleared by setCreateFailed when the native library failed to load. onResume, onPause and
     * onDestroy return early while it is false.
     */
    boolean createOk = true;
    // some implementation of Activity onCreate and onDestroy
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "AUDIOSET - " + this.TAG + " OnCreate");
        super.onCreate(savedInstanceState);

        // Paired with QuickAlert.ClearContext in onDestroy.
        QuickAlert.SetContext(this);

        // Runs before any content is set, because the requestWindowFeature call inside SetupWindow
        // is only accepted before that point.
        SetupWindow(false);

        // handle errors during loading of library
        if (GotLibraryError()) {
            // Returns before NativeOnCreate, so no native state exists for this instance;
            // checkCreateOk then shows the matching alert.
            setCreateFailed();
            return;
        }

        NativeOnCreate();

        Song.AddListener(this);

        SetupUsb();
        // Records the density at creation; CheckScreenChanged compares against it to decide
        // whether to recreate the activity.
        lastDip = RenderingUtils.GetDip();
        ComputeScreenMargin();
    }

    boolean latencyEstimationDialogShown = false;
    protected boolean isAmazonAppstore = false;

    protected  boolean GotLibraryError(){
        return DiapasonApp.libraryLoadingError;
    }

    public void CreateAndroidHostWindow(int viewType, long hostPtr) {}

    /**
     * Chooses the billing helper from the installer package. A name starting with "com.amazon"
     * selects IabHelperAmazon and sets isAmazonAppstore. Any other name, including null when the
     * installer is unknown, gets IabHelperGooglePlay. The caller's lock serialises helper
     * creation.
     */
    public IabHelper CreateHelper(String key, Object lock) {
        synchronized (lock) {
            String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
            if (installerPackageName != null && installerPackageName.startsWith("com.amazon")) {
                isAmazonAppstore = true;
                return new IabHelperAmazon(this, key);
            }
            return new IabHelperGooglePlay(this, key);
        }
    }

    /**
     * Starts true and follows onResume and onPause, so the deferred headset-receiver task can tell
     * whether a pause happened before it ran.
     */
    boolean paused = true;

    @Override
    protected void onResume() {
        // Cleared first so that dialogs opened during this resume are not blocked by IsStateSaved.
        mStateSaved = false;

        paused = false;
        super.onResume();

        // Passing true skips requestWindowFeature, which is not allowed once content exists. It
        // still re-applies orientation, window flags and immersive mode.
        SetupWindow(true);

        Log.d("n-Track Base Activity", " n-Track Activity OnResume");
        if (false == this.CreateOk()) return;

        int startAudioPreferenceCheck = PrefManager.LoadInt(PreferenceShowStartAudio, -1);
        if(startAudioPreferenceCheck == -1){
            PrefManager.SaveInt(PreferenceShowStartAudio, 0);
        }

        // In tuner builds without audio permission, onboarding opens instead of the direct
        // request, unless onboarding is already running. Every other case requests permissions
        // straight away and marks the onboarding check as done.
        if(DiapasonApp.IsTunerStatic() && !DiapasonApp.isAudioPermissionGranted(this) && !TunerOnboarding.isOgoning) {
            OpenTunerOnboarding(0);
        }else{
            RequestPermissions();
            TunerOnboarding.SetTunerOnboardingCheckDone();
        }

        // The foreground service only serves a paused activity with background audio, so every
        // resume stops it.
        StopBackgroundService();

        // Consumed once: it turns off graphics acceleration in the preferences and tells the user
        // why the activity restarted.
        if(activityRestartedForVulkanFailure){
            activityRestartedForVulkanFailure = false;
            PrefManager.SaveBool("UseGraphicsAcceleration", false);
            QuickAlert.Simple("n-Track was restarted because of a problem reported by the GPU. GPU drawing is now disabled, you can reenable it with 'Use GPU for drawing' in the Settings");
        }

        // Counterpart of StopNativeAudioTimers, which stopAudioDevice runs when onPause cannot
        // keep audio alive in the background.
        PerformActionOnThread.Serialize(() -> startNativeTimers());

        // register the headset plug receiver once startup is done, unless paused meanwhile
        NativeUtility.EnqueStartupTask(new Runnable() {
            @Override
            public void run() {
                // The task can run after onPause. Checking paused avoids registering a receiver
                // that onPause has already dropped and would never unregister.
                if(!paused) {
                    IntentFilter receiverFilter = new IntentFilter(android.content.Intent.ACTION_HEADSET_PLUG);
                    // Reuses the instance when present; onPause nulls the field, so each resume
                    // after a pause creates a new one.
                    if (headphonesReceiver == null) {
                        headphonesReceiver = new HeadphonesBroadcastReceiver();
                    }
                    registerReceiver(headphonesReceiver, receiverFilter);
                }
            }

        }, -3000);
    }

    /**
     * Static, so the value set in RecreateActivity survives recreate() and reaches the new
     * instance's onResume.
     */
    static boolean activityRestartedForVulkanFailure = false;

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, and the field is nulled. A second onPause without a
        // registration in between therefore skips unregisterReceiver, which throws
        // IllegalArgumentException for a receiver that is not registered.
        if(headphonesReceiver != null){
            unregisterReceiver(headphonesReceiver);
        }
        this.headphonesReceiver = null;

        paused = true;
        super.onPause();
        Log.d("n-Track Base Activity", " n-Track Activity OnPause");
        if (false == this.CreateOk()) return;

        // Without background audio, the device and native timers are stopped on the action thread,
        // and continuePausing waits for that. With background audio, sound keeps playing, and a
        // foreground service is shown unless the audio-route device is in use.
        if (false == AudioDevice.AllowBackgroundAudio())
        {
            PerformActionOnThread.Perform(() -> stopAudioDevice(), ok -> continuePausing(), nString.get(65518));
        }
        else
        {
            if(!AudioDevice.IsAudiorouteAudioDevice())
            {
                ShowBackgroundService();
            }
            continuePausing();
        }
    }

    /**
     * Saves the temporary song on the action thread, except in tuner builds, and ignores the
     * result. The popup menu is dismissed in every case.
     */
    void continuePausing(){
        boolean legacyRequirement = true;

        // When the legacy storage preference is 1, the save also needs storage permission; any
        // other value saves without that check.
        if(GetApplication().GetLegacyStoragePreference() == 1){
            legacyRequirement = DiapasonApp.GetStoragePermissionGranted();
        }
        if(!DiapasonApp.IsTunerStatic() && legacyRequirement){
            PerformActionOnThread.Perform(new PerformActionOnThread.Action() {
                @Override
                public boolean Run() {
                     Song.CheckSaveTempSong();
                    return true;
                }
            }, new PerformActionOnThread.Result() {
                @Override
                public void Continue(boolean ok) {

                }
            },  nString.get(57918));
        }


        nTrackPopupMenu.DismissInstanceOnPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("n-Track Base Activity", " n-Track Activity OnDestroy");
        // Released before the CreateOk check, so even an activity whose creation failed does not
        // stay QuickAlert's context.
        QuickAlert.ClearContext(this);
        if (false == this.CreateOk()) return;

        // usbHandler stays null when USB is unsupported, because SetupUsb returns before creating
        // it.
        if (this.usbHandler != null)
            this.usbHandler.Dismiss(this);

        NativeOnDestroy();
        Song.RemoveListener(this);

        // Listeners are notified after native teardown and then dropped.
        for (ActivityDestroyListener listener : activityDestroyListeners)
            listener.OnActivityDestroyed(this);

        activityDestroyListeners.clear();
    }

    /**
     * startService can throw IllegalStateException when the app may not start services from the
     * background. That exception is swallowed here, so no registration happens and no error is
     * shown.
     */
    protected  void SetupNotificationSystem(){
        try
        {
            startService(new Intent(this, SongtreeRegistrationIntentService.class));
        }
        catch (IllegalStateException ex)
        {
        }
    }

    /**
     * labelRes 0 means the label has no string resource, so the raw label from the manifest is
     * used instead.
     */
    public String getApplicationName() {
        ApplicationInfo applicationInfo = this.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : this.getString(stringId);
    }

    float lastDip;
    /**
     * Half the radius of the top-right rounded corner, in pixels. It stays -1 until an insets pass
     * finds such a corner.
     */
    float roundedCornerVerticalMargin_TopRight = -1;


    public float GetRoundedCornerVerticalMargin(){
        return roundedCornerVerticalMargin_TopRight;
    }

    /**
     * Works only on API 31+ with a decor view, and the listener runs on every insets pass. The
     * margin defaults to 20 dp converted to pixels; a top-right corner with a 60 px radius gives
     * 30, which is also stored for GetRoundedCornerVerticalMargin. The default is reported but not
     * stored, so on screens without that corner the getter keeps returning -1. The listener
     * returns the root insets rather than the ones it was passed.
     */
    void ComputeScreenMargin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getWindow() != null && getWindow().getDecorView() != null) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    WindowInsets rootInsets = getWindow().getDecorView().getRootWindowInsets();
                    RoundedCorner corner = rootInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
                    int margin = RenderingUtils.DipToPix(20);
                    if (corner != null) {
                        margin = corner.getRadius() / 2;
                        roundedCornerVerticalMargin_TopRight = margin;
                    }
                    OnScreenMarginComputed(margin);
                    return rootInsets;
                }
            });
        }
    }

    /**
     * True only when USB is supported, a handler exists, the handler finds an audio device and the
     * audio engine reports the USB device as active.
     */
    public boolean UsingUsb() {
        if (UsbHandler.IsUsbSupported() && this.usbHandler != null && this.usbHandler.FindAudioDevice() != null && AudioDevice.IsUsbDeviceActive())
            return true;
        else
            return false;
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // USB attach intents sent to a running activity go to the same handler that SetupUsb uses
        // for the launch intent.
        if (UsbHandler.IsUsbSupported() && this.usbHandler != null)
        {
            Log.d(TAG, "AUDIOSET - onNewIntent");
            this.usbHandler.RecognizeAndHandleUsbAttachIntent(intent);
        }
    }

    HeadphonesBroadcastReceiver headphonesReceiver;

    /**
     * Re-applies window flags and immersive mode each time focus comes back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            this.SetupWindow(true);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        CheckScreenChanged();
    }

    /**
     * ASK shows the confirmation dialog, UNDO undoes a step instead of leaving, and NOTHING
     * ignores the press. EXIT, or any value not recognised, falls through to the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "On back pressed");
        int behaviour = PrefManager.LoadInt(BACK_BUTTON_PREF, BACK_BUTTON_EXIT);
        if (behaviour == BACK_BUTTON_ASK) {
            ShowExitConfirmationDialog();
        } else if (behaviour == BACK_BUTTON_UNDO) {
            Song.Undo();
        } else if (behaviour != BACK_BUTTON_NOTHING) {
            super.onBackPressed();
        }
    }

    @Override
    public void OnSongBeforeClose() {}

    @Override
    public void OnSongBeforeOpen() {}

    /**
     * ArrayList removal drops only the first matching entry.
     */
    public void RemoveActivityDestroyListener(ActivityDestroyListener listener) {
        activityDestroyListeners.remove(listener);
    }

    /**
     * Adding the same listener twice means it is notified twice in onDestroy.
     */
    public void AddActivityDestroyListener(ActivityDestroyListener listener){
        activityDestroyListeners.add(listener);
    }

    /**
     * Each of these hands back the callback handle that ShowColorPicker or ShowFileBrowser
     * received.
     */
    native void ColorPickerResult(long callback, int color);
    native void FileBrowserResult(long callback, int code, String selectedPath);

    /**
     * Set by StopBackgroundService and cleared by ShowBackgroundService. While it is true, the
     * service's onDisconnect callbacks leave the audio device running.
     */
    static boolean disconnectedService = false;

    /**
     * Also runs the current and battery check; its result is ignored here.
     */
    private void handleMidiDeviceConnected(UsbHandler.UsbDeviceBundle d){
        QuickAlert.ShortToast("Midi device connected");
        UsbCurrentAndChargeCheck(d, false);
    }

    private void startNativeTimers(){
        StartNativeAudioTimers();
    }

    private native void StartNativeAudioTimers();

    /**
     * Always returns true; onPause chains continuePausing onto its completion.
     */
    private boolean stopAudioDevice(){
        AudioDevice.Stop();
        StopNativeAudioTimers();
        return true;
    }
    private native void StopNativeAudioTimers();

    /**
     * OnUsbEvent posts these handlers to the main looper. The not-supported, disconnected and
     * streaming-error handlers close any visible audio settings dialog first. The open-error case
     * dismisses it in OnUsbEvent before posting.
     */
    private void handleDeviceNotSupported(){
        DismissAudioSettingsDialog();
        UsbHandler.ErrorAlert.Show(this, "Device not supported", usbHandler);
    }

    private void handleUsbDisconnected(){
        DismissAudioSettingsDialog();
        QuickAlert.ShortToast("Usb device disconnected");
    }

    private void handleStreamingError(UsbHandler.UsbDeviceBundle d){
        DismissAudioSettingsDialog();
        UsbCurrentAndChargeCheck(d, false);
        UsbHandler.ErrorAlert.Show(this, "Streaming error", usbHandler);
    }

    private void handleDeviceOpenError(){
        UsbHandler.ErrorAlert.Show(this, "Device open error", usbHandler);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Set before super so that code running during the save already sees the flag.
        mStateSaved = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * Backs IsStateSaved on API levels below 26, where FragmentManager.isStateSaved is
     * unavailable.
     */
    boolean mStateSaved = false;

    private boolean ActivateImmersiveMode() {
        return WindowHelper.ActivateImmersiveMode(this.getWindow());
    }

    /**
     * The current color only marks the default button. Cancelling sends nothing to native code, so
     * the callback fires only when a swatch is picked.
     */
    public void ShowColorPicker(long nativeCallback, int color){
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        ColorPicker builder = new ColorPicker(this);
        ArrayList<String> values = new ArrayList<>();

        int colorCount = 20;

        // Twenty evenly spaced hues at saturation 0.75 and full value; entry i gets hue i/20*360,
        // so i = 5 is 90 degrees.
        for(int i = 0; i < colorCount; i++)
            values.add(ColorFromHsv( i / (float) colorCount * 360.0f, 0.75f, 1.0f));

        builder.setTitle("").
                setColors(values).setDialogFullHeight().setColumns(9).setOnFastChooseColorListener(new ColorPicker.OnFastChooseColorListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void setOnFastChooseColorListener(int position, int pickedColor) {
                        int r = Color.red(pickedColor);
                        int g = Color.green(pickedColor);
                        int b = Color.blue(pickedColor);
                        int a = 255;
                        // Packs alpha into the top byte, then blue, green and red, so red sits in
                        // the low byte; pure red (255, 0, 0) reaches ColorPickerResult as
                        // 0xFF0000FF.
                        int rgb = (a & 0xFFFFFF) << 24 | (b & 0xFFFFFF) << 16 | (g & 0xFFFFFF) << 8 | (r & 0xFFFFFF);
                        ColorPickerResult(nativeCallback, rgb);
                    }

                })
                .setDefaultColorButton(color)
                .setColumns(5)
                .show();
    }
    /**
     * Formats the color as uppercase "#RRGGBB" without alpha; red 255, green 64, blue 64 becomes
     * "#FF4040".
     */
    String ColorFromHsv(float h, float s, float v) {
        int color = Color.HSVToColor(new float[] {h, s, v});
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return String.format("#%02X%02X%02X", red, green, blue);
    }

    /**
     * Tuner builds keep any orientation; every other build is forced to user-landscape by
     * SetupWindow.
     */
    protected boolean RequireLandscapeOriantation(){
        if(DiapasonApp.IsTunerStatic())
            return false;

        return true;
    }

    protected void SetupWindow(boolean withTitle)
    {
        if (!withTitle) requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(RequireLandscapeOriantation())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }

        // With no window, the flags and immersive mode are skipped; the orientation request above
        // still applies.
        if (this.getWindow() == null) return;

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        ActivateImmersiveMode();
    }

    protected void setCreateFailed() {
        this.createOk = false;
    }

    /**
     * Logs a line every time it reports a failed creation.
     */
    protected boolean CreateOk() {
        if (false == this.createOk) nTrackLog.i(TAG, "Something went wrong with activity creation.");
        return this.createOk;
    }

    public DiapasonApp GetApplication() {
        return (DiapasonApp) getApplication();
    }

    protected native void OnPermissionCallback(long callback, int requestCode);

    /**
     * Returns an empty array when withAudio is false; otherwise it returns the record-audio and
     * modify-audio-settings permissions.
     */
    public String[] GetWantedPermissions(boolean withAudio){
        ArrayList<String> newPermissions = new ArrayList();

        if (withAudio)
        {
            newPermissions.add(Manifest.permission.RECORD_AUDIO);
            newPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }

        return newPermissions.toArray(new String[newPermissions.size()]);
    }

    public void RequestPermissions(){
        nTrackLog.i("AUDIOSTART", "Requesting mic permission");

        // Only tuner builds include the audio permissions here; other builds pass an empty list.
        // RequestPermissionsListener.wantRetry enables retries.
        GetApplication().requestPermissions(this, new RequestPermissionsListener(this, this), GetWantedPermissions(DiapasonApp.IsTunerStatic()), true, true);
    }

    /**
     * Always asks for the audio permissions. The native callback travels inside the listener and
     * reaches OnPermissionCallback after the audio device has been started.
     */
    void ShowMicPermissionPrompt(long callback) {
        GetApplication().requestPermissions(this, new MicPermissionPromptListener(this, callback, this), GetWantedPermissions(true), false, true);
    }

    /**
     * Shows nothing itself: it passes the handle to native code, with the flag set to true only in
     * Songtree builds.
     */
    public void  ShowWavefilesDeletionDialog(long await_delete_callback, String[] files){
        boolean reInit = false;
        if(DiapasonApp.IsSongtree()){
            reInit = true;
        }

        this.NativeDeleteWavefiles(await_delete_callback, reInit);
    }

    /**
     * Thresholds are 100 mA and 25 % battery, and exactly 100 mA or 25 % passes. Both problems at
     * once (for example 500 mA at 20 %) give one combined alert; high current alone (500 mA at 80
     * %) or low charge alone gives a toast. Each failing case returns false.
     */
    protected  boolean UsbCurrentAndChargeCheck(UsbHandler.UsbDeviceBundle d, boolean connection){

        float currentMAMaxLimit = 100;

        int mA = usbHandler.GetDeviceMaxCurrent(d);
        float charge = GetBatteryLevel();
        float minCharge = 25;
        if(mA > currentMAMaxLimit && charge < minCharge){
            QuickAlert.Simple(HICURRENT + "\n" + LOWCHARGE);
            return false;
        }else{
            if(mA > currentMAMaxLimit) {
                QuickAlert.Toast(HICURRENT);
                return false;
            }

            if(charge < minCharge) {
                QuickAlert.Toast(LOWCHARGE);
                return false;
            }
        }

        return true;
    }

    /**
     * LoginResultCallback fires only on a successful login; native code receives no call for any
     * other outcome.
     */
    public void ShownTrackLogin(final long songtree_login_callback){
        SongtreeLoginDialog.CreateAndShow(this, new SongtreeLoginDialog.SongActionContinuation() {
            @Override
            public void OnLoginSuccessful() {
                LoginResultCallback(songtree_login_callback);
            }
        }, false, true);
    }

    protected native void LoginResultCallback(long songtree_login_callback);

    /**
     * Refreshes the global metrics and recreates the activity when the density differs from
     * lastDip. lastDip is updated first, and recreation is skipped after a library load error.
     */
    void CheckScreenChanged()
    {
        RenderingUtils.SetAllMetrics(this);

        if (lastDip != RenderingUtils.GetDip())
        {
            lastDip = RenderingUtils.GetDip();

            if (!DiapasonApp.libraryLoadingError) this.recreate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        nTrackLog.d("DisplayMetrics", "onConfigurationChanged");
        CheckScreenChanged();
    }

    private native void NativeOnCreate();
    private native void NativeOnDestroy();

    /**
     * Does nothing when USB is unsupported, which leaves usbHandler null. A launch intent that is
     * a USB attach event is handled first. Otherwise the handler tries to open an audio device
     * that is already attached, which may bring up a permission dialog.
     */
    private void SetupUsb() {
        if (!UsbHandler.IsUsbSupported()) return;

        this.usbHandler = new UsbHandler();
        this.usbHandler.Setup(this);
        this.usbHandler.AddListener(this);
        Log.d(TAG, "AUDIOSET - setup usb");

        // in case we need to handle USB ATTACH on very first activity start up
        if (this.usbHandler.RecognizeAndHandleUsbAttachIntent(getIntent())) {
            Log.i(TAG, "AUDIOSET - Recorder started to handle usb attach event... and we did it!");
            return;
        }

        // otherwise try opening an already attached audio device
        Log.i(TAG, "AUDIOSET - setup usb, find audio device and try opening it...");
        if (!this.usbHandler.TryOpeningDevice(this.usbHandler.FindAudioDevice())) {
            Log.i(TAG, "AUDIOSET - No device or no permission. In the second case you should see a dialog soon...");
        }
    }

    /**
     * Event codes as handled here: 1 MIDI device connected, 0 and 2 audio device connected, -1 not
     * supported, -2 disconnected, -3 streaming error, -4 open error. UI handlers are posted to the
     * main looper. For audio connects, automatic activation runs on the action thread, and its
     * result picks the branch in handleUsbAudio.
     */
    @Override
    public void OnUsbEvent(UsbHandler.UsbDeviceBundle d, int eventCode) {
        switch (eventCode)
        {
            case 1:
                (new Handler(Looper.getMainLooper())).post(() -> handleMidiDeviceConnected(d));
                break;
            case -3:
                (new Handler(Looper.getMainLooper())).post(() -> handleStreamingError(d));
                break;
            case 0:
            case 2:
            {
                Log.i(TAG, "AUDIOSET - usb event, audio or audio/midi device connected");

                int vendorID = d.device.getVendorId();
                int productID = d.device.getProductId();

                PerformActionOnThread.Perform(() -> automaticallyActivate(vendorID, productID), ok -> handleUsbAudio(d, ok), nString.get(65518));

                break;
            }
            case -2: {
                (new Handler(Looper.getMainLooper())).post(() -> handleUsbDisconnected());
                break;
            }
            case -4: {
                DismissAudioSettingsDialog();
                UsbCurrentAndChargeCheck(d, false);

                new Handler(Looper.getMainLooper()).post(() -> handleDeviceOpenError());
                break;
            }
            case -1:{
                (new Handler(Looper.getMainLooper())).post(() -> handleDeviceNotSupported());
                break;
            }
            default:
                Log.e(TAG, "Unknown usb event!");
                break;
        }
    }

    private static boolean automaticallyActivate(int vendorId, int productId){
       return AudioDevice.AutomaticallyActivateDevice(vendorId, productId);
    }

    private UsbHandler usbHandler = null;

    /**
     * When automatic activation succeeded, the "Using USB" toast appears only if the current and
     * battery check passes. Otherwise the audio settings dialog opens, and the check runs with its
     * result ignored.
     */
    private void handleUsbAudio(UsbHandler.UsbDeviceBundle d, boolean newDevicePluggedDuringRunTime){
        if (newDevicePluggedDuringRunTime){
            if(UsbCurrentAndChargeCheck(d, true))
            {
                QuickAlert.ShortToast("Using USB audio device!");
            }
        }else{
            QuickAlert.ShortToast("Audio device connected");
            ShowAudioSettingsDialog(true);
            UsbCurrentAndChargeCheck(d, false);
        }
    }

    /**
     * Skipped while state is saved, because fragment transactions then throw
     * IllegalStateException; otherwise only a visible dialog is dismissed, allowing state loss.
     */
    protected void DismissAudioSettingsDialog(){

        if(IsStateSaved()){
            return;
        }

        AudioSettingsDialog d = (AudioSettingsDialog) Find("audio_settings_dialog");
        if(d != null && d.isVisible()){
            d.dismissAllowingStateLoss();
        }
    }

    /**
     * Attaches a listener to a running service instance, or starts the service with the studio
     * icon bitmap. Either way, a disconnect stops the audio device unless StopBackgroundService
     * has set disconnectedService, and clearing that flag first re-arms this for the current
     * pause. An IllegalStateException while starting is only logged, and onPause still carries on.
     */
    void ShowBackgroundService(){

            disconnectedService = false;
            try {
                if(BackgroundService.instance != null) {
                    BackgroundService.instance.addListener(new BackgroundService.OnServiceStartedListener() {
                        @Override
                        public void serviceStarted() {

                        }

                        @Override
                        public void onDisconnect() {

                            if (!disconnectedService) {
                                AudioDevice.Stop();
                            }
                        }
                    });
                }else{
                    BackgroundService.startService(this, new BackgroundService.OnServiceStartedListener() {
                        @Override
                        public void serviceStarted() {

                        }

                        @Override
                        public void onDisconnect() {
                            if (!disconnectedService) {
                                AudioDevice.Stop();
                            }
                        }
                    }, ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_studio_8)).getBitmap());
                }
            } catch (IllegalStateException ex) {
                nTrackLog.i("Background audio", "Error starting background audio service" + ex.toString());
            }
    }

    /**
     * Sets disconnectedService before stopping, so any disconnect callbacks that arrive afterwards
     * leave the audio device running.
     */
    void StopBackgroundService(){
        Service s = BackgroundService.instance;
        if(s != null) {
            disconnectedService = true;
            BackgroundService.instance.stopForeground(true);
            BackgroundService.instance.stopSelf();
        }
    }

    /**
     * The dialog cannot be cancelled, so Close is the only way out; it dismisses the dialog and
     * finishes the activity. An IllegalArgumentException raised while doing so is swallowed.
     */
    void showCreateErrorMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("There was an error starting the application. Please contact us at support@studio.example with the details of your device and Android version. Thanks.");
        alert.setCancelable(false);
        alert.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog == null) return;
                try { dialog.dismiss(); finish(); }catch (IllegalArgumentException ex){}
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Posts through a Handler on the calling thread's looper, so it must be called from a thread
     * that has one. It sets the static flag that the next onResume consumes, then recreates the
     * activity and notifies native code.
     */
    public void RecreateActivity() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                activityRestartedForVulkanFailure = true;
                recreate();
                OnActivityRecreated();
            }
        });
    }

    private native void OnActivityRecreated();

    /**
     * Every ACTION_HEADSET_PLUG broadcast, plug or unplug, restarts the audio engine on the action
     * thread; broadcasts are ignored after a library load error. The broadcast is sticky, so once
     * one has been sent, each registration in onResume receives it right away.
     */
    public class HeadphonesBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(DiapasonApp.libraryLoadingError){
                return;
            }

            PerformActionOnThread.Perform(() -> {
                AudioDevice.RestartAudioEngine();
                return true;
            }, ok -> {}, nString.get(65518));
        }
    }

    /**
     * Shows the library-error alert or the generic creation error when creation failed, and
     * returns false so the caller can stop.
     */
    protected boolean checkCreateOk() {
        if(!this.CreateOk()){
            if(this.GotLibraryError()){
                LibraryErrorAlert.Show(this);
            }else{
                showCreateErrorMessage();
            }
            return false;
        }
        return true;
    }

    /**
     * Tuner builds never show this dialog. An existing dialog is reused: if it is visible it is
     * only refreshed with the intent flag, and otherwise Toggle takes over.
     */
    public void ShowAudioSettingsDialog(boolean intent){
        if(DiapasonApp.IsTunerStatic()) return;

        Log.i(TAG, "AUDIOSET - Show audio settings dialog");
        AudioSettingsDialog d_Dialog = (AudioSettingsDialog) Find("audio_settings_dialog");
        if(d_Dialog == null){
            Log.i(TAG, "AUDIOSET - dialog null, create");
            d_Dialog = AudioSettingsDialog.newInstance(usbHandler, intent);
        }
        if(d_Dialog.isVisible()){
            Log.i(TAG, "AUDIOSET - dialog visible, just refresh");
            d_Dialog.Update(intent); return;
        }

        d_Dialog.Toggle(this);

    }

    public native void OnPurchaseRefreshStore(String tag);

    public native void CheckDeleteSuiteSounds();

    public void OnScreenDrumsClicked(){}

    protected  native void NativeGetAvailableEffectsAndShowSelectionDialog(int trackType);
    protected native void ToggleLoopBrowser();
    protected native void ToggleScreenDrums();

    /**
     * A dirMode of 0 keeps the browser in file-selection mode.
     */
    public void ShowFileBrowser(final long callback, int mode){// Intent data is callback
        ShowFileBrowser(callback, mode, 0);
    }

    /**
     * A browser already attached under the tag is removed and replaced by a new instance, while a
     * detached one is reused. mode maps to an extension filter, and any non-zero dirMode switches
     * to directory selection. Cancel reports code 0 with an empty path; confirm reports code 1
     * with the absolute path. Both dismiss the browser first.
     */
    public void ShowFileBrowser(final long callback, int mode, int dirMode){// Intent data is callback
        FragmentManager fm = getFragmentManager();
        FilebrowserFragment filebrowser = (FilebrowserFragment)fm.findFragmentByTag("the_soundfontbrowser");
        if (filebrowser == null) {
            filebrowser = new FilebrowserFragment();
        } else if (filebrowser.isAdded()) {
            fm.beginTransaction().remove(filebrowser).commitAllowingStateLoss();
            filebrowser = new FilebrowserFragment();
        }

        int type = FilebrowserFragment.NativeBrowseModeToType(mode);
        filebrowser.SetExtensionsFilter(type);

        boolean dir = false;
        if(dirMode != 0){
            dir = true;
        }

        filebrowser.SetDirectorySelectionMode(dir);

        filebrowser.SetFilebrowserHandler(new FilebrowserFragment.FilebrowserListener() {
            @Override
            public void OnFilebrowserCancel(FilebrowserFragment encapsulatedBrowser) {
                encapsulatedBrowser.dismiss();
                FileBrowserResult(callback, 0, "");
            }

            @Override
            public void OnFilebrowserConfirm(FilebrowserFragment encapsulatedBrowser, File selected) {
                encapsulatedBrowser.dismiss();
                FileBrowserResult(callback, 1, selected.getAbsolutePath());
            }
        });

        filebrowser.show(fm.beginTransaction(), "the_soundfontbrowser");
    }

    /**
     * fadeDir 0 means fade in; any other value means fade out. The spinner starts at
     * Song.GetFadeMode, which must be a valid index into modeIDs (0 to 4). Ok writes the selected
     * index back, and Cancel changes nothing.
     */
    public void ShowFadeOptions( final int fadeDir, final int channel, final int item){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(fadeDir == 0 ? "Fade in mode":"Fade out mode");

        final Spinner spinner = new Spinner(this);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        spinner.setLayoutParams(lp);

        String[] modesText = new String[nTrackBaseActivity.modeIDs.length];
        for (int i = 0; i < nTrackBaseActivity.modeIDs.length; i++) {
            modesText[i] = this.getString(nTrackBaseActivity.modeIDs[i]);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, modesText);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        spinner.setSelection(Song.GetFadeMode(fadeDir, channel, item));
        alert.setView(spinner);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Song.SetFadeMode(spinner.getSelectedItemPosition(), fadeDir, channel, item);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * The key "fxcpuwarning" is passed to SkippableAlert, and the button handler does nothing.
     */
    void ShowHeavyEffectWarning(String effectName){
        String higher = "For a no-latency reverb that doesn't use much CPU use the standard Reverb.";
        SkippableAlert.Show(nTrackBaseActivity.this, effectName+" adds a some latency to the song. Convolverb is not recommended when recording, use it for mixing. " + higher, "Warning", "fxcpuwarning", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }, null);
    }

    void showTunerOnboarding(int delay){
        TunerOnboarding.CreateDialog(this, delay);
    }

    /**
     * Posts to the main looper, so any thread can call it; delay is passed on to
     * TunerOnboarding.CreateDialog.
     */
    public void OpenTunerOnboarding(int delay){
        new Handler(Looper.getMainLooper()).post(() -> showTunerOnboarding(delay));
    }

    /**
     * Returns null when no fragment has the tag; callers such as ShowTakeMode then create a new
     * instance.
     */
    protected Fragment Find(String tag){
        FragmentManager fm = this.getFragmentManager();
        return fm.findFragmentByTag(tag);
    }
}
