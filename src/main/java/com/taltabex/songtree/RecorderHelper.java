package com.taltabex.songtree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.taltabex.common.FileUtils;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.FilebrowserHandler;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.PerformActionOnThread;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.studio.AskSaveDialog;
import com.taltabex.studio.PurchaseManagerStudio;
import com.taltabex.studio.SaveDialog;
import com.taltabex.studio.Song;
import com.taltabex.studio.StudioActivity;
import com.taltabex.studio.SubscriptionInviteDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * The studio's helper for files and levels: imports a file into the song (or opens a song file), hosts the
 * file browser and the latency-estimation prompt, and answers level checks from the purchase manager.
 */
public class RecorderHelper {
    private static final Collection<String> ALLOWED_EXTENSIONS = Arrays.asList(
            "sng", "sgw", "wav", "mp3", "m4a", "aac", "ogg", "flac", "aif", "aiff", "mid", "midi");

    public FilebrowserFragment filebrowser;

    /** The song file to open once the current song has been saved or discarded. */
    public File fileToOpen;

    private AlertDialog latencyDialog;

    /** Lowercase extensions, without the dot, of the files ImportFile takes. */
    public static Collection<String> GetAllowedExtensions() {
        return ALLOWED_EXTENSIONS;
    }

    /**
     * A song file (.sng, .sgw) replaces the current song, after asking to save it when it is modified; a
     * MIDI file or an audio file is added to the song. False when the file can't be taken.
     */
    public boolean ImportFile(final Context context, File file) {
        String extension = FileUtils.getExtension(file.getName()).toLowerCase();
        if (!ALLOWED_EXTENSIONS.contains(extension))
            return false;

        if (extension.equals("sng") || extension.equals("sgw")) {
            fileToOpen = file;
            if (!Song.IsModified())
                return OpenFileToOpen(context);

            AskSaveDialog.CreateAndShow(context, new AskSaveDialog.AskSaveListener() {
                @Override
                public void OnSaveSongRequested() {
                    // the studio's OnSaveCompleted then opens fileToOpen
                    SaveDialog.CheckSaveSong(context, (SaveDialog.SaveDialogListener) context);
                }

                @Override
                public void OnDiscardSongRequested() {
                    OpenFileToOpen(context);
                }
            });
            return true;
        }

        if (extension.equals("mid") || extension.equals("midi"))
            Song.ImportMIDIFile(file.getPath());
        else
            Song.ImportAudioFile(file.getPath());
        return true;
    }

    private boolean OpenFileToOpen(Context context) {
        Song.Close(true);
        return Song.Open(fileToOpen.getPath(), true, context);
    }

    public void OpenFileBrowser(Activity activity, int action, FilebrowserHandler handler, String startPath) {
        CloseFileBrowser(activity);
        filebrowser = new FilebrowserFragment();
        filebrowser.SetExtensionsFilter(FilebrowserFragment.NativeBrowseModeToType(action));
        filebrowser.openInSpecificFolder = startPath;
        filebrowser.SetFilebrowserHandler((FilebrowserFragment.FilebrowserListener) handler);
        filebrowser.show(activity.getFragmentManager().beginTransaction(), "the_filebrowser");
    }

    public void CloseFileBrowser(Activity activity) {
        if (filebrowser != null)
            filebrowser.dismissAllowingStateLoss();
        filebrowser = null;
    }

    /**
     * Tells the recording latency, or that it has not been measured, and offers to estimate it. Asked from
     * the record button, it offers to record anyway (OnLatencyEstimationRefused), and recording goes on
     * once the latency is estimated.
     */
    public void ShowLatencyEstimator(final Activity activity, boolean fromRecording) {
        DismissLatencyEstimationDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Latency estimation")
                .setMessage(LatencyCompensation.IsDirty() ? "The recording latency of this device has not been measured yet, so recordings may sound late against the playback."
                        : "The recording latency of this device is " + LatencyCompensation.Get() + " ms.")
                .setNeutralButton("Estimate", (dialog, which) -> EstimateLatency(activity, fromRecording))
                .setNegativeButton(android.R.string.cancel, null);
        if (fromRecording)
            builder.setPositiveButton("Record anyway", (dialog, which) -> ((nTrackBaseActivity) activity).OnLatencyEstimationRefused());
        latencyDialog = builder.show();
    }

    void EstimateLatency(final Activity activity, final boolean fromRecording) {
        PerformActionOnThread.Perform(LatencyCompensation::Estimate, estimated -> {
            if (!estimated)
                QuickAlert.Toast("The latency can't be measured without the microphone: allow it and retry.");
            else if (fromRecording)
                ((StudioActivity) activity).StartRecordingFromNative();
        });
    }

    public void DismissLatencyEstimationDialog() {
        if (latencyDialog != null && latencyDialog.isShowing())
            latencyDialog.dismiss();
        latencyDialog = null;
    }

    /** Level 0 is free; levels 1-3 are asked of the purchase manager. Without it, showDialog shows the invite. */
    public boolean HasLevel(Activity activity, PurchaseManagerStudio purchaseManager, int level, boolean showDialog, String text) {
        boolean has;
        if (level <= 0)
            has = true;
        else if (level == 1)
            has = purchaseManager.HasLevelOne();
        else if (level == 2)
            has = purchaseManager.HasLevelTwo();
        else
            has = purchaseManager.HasLevelThree();

        if (!has && showDialog)
            SubscriptionInviteDialog.Show(activity, purchaseManager, level, text);
        return has;
    }

    public void ShowSubscriptionInvite(Activity activity, PurchaseManagerStudio purchaseManager, int where, String onlyPage) {
        SubscriptionInviteDialog.Show(activity, purchaseManager, where, onlyPage);
    }
}
