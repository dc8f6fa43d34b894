/*
 * Runs saving, exporting, new song, file browsing, importing from intents and sharing in a live
 * studio, then checks the files that appear under the app's storage path. The Before step resets
 * static song, save dialog, listener and file provider state, each test builds its own activity
 * with Start, and After withdraws any purchase Buy made. Dialogs are found by scanning
 * Robolectric's list of shown dialogs for the last one still showing, and Await polls the main
 * looper for work that finishes on other threads. Wav writes small PCM files to import, and Shared
 * maps a shared content URI back to its file.
 */
package com.taltabex.studio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.billing.BillingService;
import com.taltabex.diapason.DiapasonApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import standin.EngineLog;
import standin.ShadowSong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving, exporting, new song, opening/importing and sharing from the running studio, reading the files the engine stand-in wrote. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    ActivityController<StudioActivity> controller;
    StudioActivity studio;

    StudioActivity Start() {
        // Six seconds of idling lets the activity's start-up work on the main looper finish before
        // a test acts on it.
        controller = Robolectric.buildActivity(StudioActivity.class).setup();
        studio = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return studio;
    }

    @Before
    public void NewSongState() {
        // This state is static and outlives any one activity, so it is reset before each test;
        // otherwise a song, save record or listener from an earlier test would be seen by the
        // next.
        FreshFileProvider();
        ShadowSong.reset();
        SaveDialog.ResetLastSaved();
        Song.ClearListeners();
    }

    @After
    public void Unbuy() {
        // The purchase flag is static, so clearing it keeps the locked formats locked for the next
        // test.
        BillingService.TestSetPurchase("studio_standard", false);
    }

    void Buy() {
        BillingService.TestSetPurchase("studio_standard", true);
        // Setting the flag does not reach the running activity by itself; the purchase manager
        // must query again, and its answer is delivered on the main looper, hence the idle.
        studio.GetPurchaseManager().queryPurchases();
        Idle();
    }

    static void Idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    static void Await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep and one idle pass, about five seconds; idle runs
        // only tasks already posted, so the sleep gives background threads time to post back, and
        // the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    String Storage() {
        return ((DiapasonApp) studio.getApplication()).GetStoragePath();
    }

    /** The save dialog on screen. */
    static Dialog SaveWindow() {
        Dialog found = null;
        // Keeps the last showing match, so earlier dialogs that were closed are ignored; null
        // means no save dialog is on screen, which tests use to check that it closed.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.name_edit_text) != null)
                found = d;
        return found;
    }

    static AlertDialog Alert() {
        AlertDialog found = null;
        // The newest AlertDialog still showing, or null when none is.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing())
                found = (AlertDialog) d;
        return found;
    }

    static void Confirm(Dialog save, String name) {
        ((EditText) save.findViewById(R.id.name_edit_text)).setText(name);
        // Idling after confirm lets the save, toast or follow-up alert that the click posts appear
        // before the caller asserts.
        save.findViewById(R.id.confirm_button).performClick();
        Idle();
    }

    static File Wav(File dir, String name, int frames) throws IOException {
        // A 44-byte header for 16-bit stereo PCM at 44100 Hz: byte rate 176400, block align 4,
        // data size frames*4 and RIFF size 36 plus that, so 100 frames give a 444-byte file with
        // RIFF size 436.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + frames * 4).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(frames * 4);
        // Each frame holds a left and a right sample, hence frames*2 shorts; the sine of amplitude
        // 8000 keeps the audio from being silent.
        for (int i = 0; i < frames * 2; i++) b.putShort((short) (8000 * Math.sin(i / 20.0)));
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), b.array());
        return f;
    }

    /** The file provider keeps its roots in a static cache, which a new process starts without. */
    static void FreshFileProvider() {
        // The static field is reached by its private name sCache, and the lookup fails if the
        // library's field has another name.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    /** The file behind a content URI of the file provider's "storage" root. */
    File Shared(Uri uri) {
        // A path such as "/storage/Mixdowns/a.mp3" maps to Mixdowns/a.mp3 under Storage(); a URI
        // of any other root fails the assert.
        assertTrue(uri.getPath().startsWith("/storage/"));
        return new File(Storage(), uri.getPath().substring("/storage/".length()));
    }

    File Outside() {
        // A folder under the cache directory and outside the storage path, so anything imported
        // from it has to be brought into storage.
        return new File(studio.getCacheDir(), "incoming");
    }

    @Test
    public void SaveProjectWritesTheSongAndAsksBeforeOverwriting() throws IOException {
        Start();
        studio.AskToAddAudioTrack();
        SaveDialog.ShowSaveProjectDialog(studio, null);
        Idle();
        // An empty name only shows a toast and keeps the dialog open, so the same window is
        // confirmed again with a real name.
        Confirm(SaveWindow(), "");
        assertEquals("Please choose a name for the file", ShadowToast.getTextOfLatestToast());
        Confirm(SaveWindow(), "MySong");

        File song = new File(Storage(), "MySong.sng");
        assertTrue(Files.readAllLines(song.toPath()).contains("track=audio\t0\tAudio 1\t"));
        assertNull(SaveWindow());
        assertTrue(Song.HasEverBeenSaved());
        assertFalse(Song.IsModified());

        // Saving again under the same name asks before overwriting; the positive button leads to
        // NativeSaveSong with true as its last argument, and the dialog then closes.
        SaveDialog.ShowSaveProjectDialog(studio, null);
        Idle();
        Confirm(SaveWindow(), "MySong");
        AlertDialog overwrite = Alert();
        assertEquals("nString771", shadowOf(overwrite).getTitle().toString());
        overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle();
        assertTrue(EngineLog.Last("NativeSaveSong").endsWith(",true)"));
        assertNull(SaveWindow());
    }

    static List<String> Entries(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(list.getAdapter().getItem(i).toString());
        return names;
    }

    static void Tap(ListView list, String entry) {
        int position = Entries(list).indexOf(entry);
        assertTrue(position >= 0);
        // The position doubles as the row id and no row view is passed, since only the list's
        // click listener has to run; a missing entry fails the assert first.
        list.performItemClick(null, position, position);
        Idle();
    }

    @Test
    public void LocationPickerAndMoveFilesBox() throws Exception {
        Start();
        File take = Wav(Outside(), "take.wav", 100);
        // The take comes from outside storage; after Band is picked in the location browser,
        // saving with move files checked writes the song into Band and moves the take there,
        // leaving nothing at its old place.
        studio.helper.ImportFile(studio, take);
        new File(Storage(), "Band").mkdirs();
        SaveDialog.ShowSaveProjectDialog(studio, null);
        Idle();
        Dialog save = SaveWindow();
        save.findViewById(R.id.select_location_button).performClick();
        Idle();
        FilebrowserFragment browser = (FilebrowserFragment) studio.getFragmentManager().findFragmentByTag("the_location_browser");
        Tap((ListView) browser.getView().findViewById(R.id.filebrowser_list), "Band/");
        browser.getView().findViewById(R.id.filebrowser_select).performClick();
        Idle();
        assertEquals("Band", ((TextView) save.findViewById(R.id.location_textview)).getText().toString());
        ((CheckBox) save.findViewById(R.id.move_files_checkbox)).setChecked(true);
        Confirm(save, "Demo");
        assertTrue(new File(Storage(), "Band/Demo.sng").exists());
        assertTrue(new File(Storage(), "Band/take.wav").exists());
        assertFalse(take.exists());
    }

    @Test
    public void FileBrowserImportsTheTappedFile() throws Exception {
        Start();
        Wav(new File(Storage()), "loop.wav", 10);
        Files.write(new File(Storage(), "notes.txt").toPath(), "x".getBytes(StandardCharsets.US_ASCII));
        // The browser opened on storage lists the WAV but not the text file; tapping the WAV adds
        // a track named after it without its extension, then the browser is removed and the
        // helper's reference cleared.
        studio.OpenFilebrowser(5, Storage());
        Idle();
        FilebrowserFragment browser = studio.helper.filebrowser;
        ListView list = (ListView) browser.getView().findViewById(R.id.filebrowser_list);
        assertFalse(Entries(list).contains("notes.txt"));
        Tap(list, "loop.wav");
        assertEquals("loop", Song.GetSelectedTrackName());
        assertNull(studio.helper.filebrowser);
        assertFalse(browser.isAdded());
    }

    @Test
    public void CheckSaveSongSavesInPlaceOnceSaved() throws Exception {
        Start();
        SaveDialog.ShowSaveProjectDialog(studio, null);
        Idle();
        Confirm(SaveWindow(), "InPlace");
        studio.AskToAddMIDITrack(0);
        assertTrue(Song.IsModified());

        // A one-element array lets the anonymous listener hand its result out. Once the song has a
        // name, CheckSaveSong saves in place without showing the dialog, and since the callback
        // comes back through the main looper the test waits with Await.
        final Song.Format[] saved = {null};
        SaveDialog.CheckSaveSong(studio, new SaveDialog.SaveDialogListener() {
            public void OnSaveCompleted(Song.Format format) { saved[0] = format; }
            public void OnSaveCancelled() { }
        });
        Await(() -> saved[0] != null);
        assertEquals(Song.Format.SONG, saved[0]);
        assertNull(SaveWindow());
        assertTrue(Files.readAllLines(new File(Storage(), "InPlace.sng").toPath()).contains("track=midi\t0\tMIDI 1\t"));
    }

    @Test
    public void SeparatedTracksIntoAnExistingFolderGetsItsAlert() throws Exception {
        Start();
        Buy();
        studio.AskToAddAudioTrack();
        // The Stems folder exists before export, so confirming the format at position 6 with the
        // name Stems raises the folder alert; accepting it writes one file per track, the first
        // named "1 Audio 1.wav", and the dialog closes.
        new File(Storage(), "Mixdowns/Stems").mkdirs();
        studio.OnExportSongRequested();
        Idle();
        Dialog save = SaveWindow();
        ((Spinner) save.findViewById(R.id.format_spinner)).setSelection(6);
        Idle();
        Confirm(save, "Stems");
        assertEquals("Folder exists", shadowOf(Alert()).getTitle().toString());
        Alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await(() -> new File(Storage(), "Mixdowns/Stems/1 Audio 1.wav").exists() && SaveWindow() == null);
    }

    @Test
    public void ExportWavWritesTheSongsSamplesWithProgress() throws Exception {
        Start();
        Buy();
        studio.helper.ImportFile(studio, Wav(Outside(), "take.wav", 3000));
        studio.OnExportSongRequested();
        Idle();
        Dialog save = SaveWindow();
        ((EditText) save.findViewById(R.id.name_edit_text)).setText("Mix");
        // The click is made directly rather than through Confirm, which would idle to the end.
        // During export the button shows the string resource checked below, and the loop runs one
        // task at a time until progress leaves 0, so the dialog is caught mid-export.
        save.findViewById(R.id.confirm_button).performClick();
        assertEquals("nString304", ((TextView) save.findViewById(R.id.confirm_button)).getText().toString());
        android.widget.ProgressBar progress = (android.widget.ProgressBar) save.findViewById(R.id.mixdown_progress);
        while (progress.getProgress() == 0)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(save.isShowing() && progress.getProgress() < 100);
        Idle();

        File wav = new File(Storage(), "Mixdowns/Mix.wav");
        byte[] data = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(data, 0, 4, StandardCharsets.US_ASCII));
        // 44 header bytes plus 3000 frames of 4 bytes make 12044 bytes, the same sample count as
        // the imported take.
        assertEquals(44 + 3000 * 4, data.length);
        assertNull(SaveWindow());
        assertEquals("Only saved audio mixdown. Song won't be closed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void CancelDuringMixdownLeavesNoFile() {
        Start();
        Buy();
        studio.AskToAddAudioTrack();
        studio.OnExportSongRequested();
        Idle();
        Dialog save = SaveWindow();
        ((EditText) save.findViewById(R.id.name_edit_text)).setText("Gone");
        save.findViewById(R.id.confirm_button).performClick();
        // A second click on the same button during the mixdown cancels it: the engine logs
        // NativeCancelMixdown, no partial file is left and the dialog closes.
        save.findViewById(R.id.confirm_button).performClick();
        Idle();
        assertEquals("NativeCancelMixdown()", EngineLog.Last("NativeCancelMixdown"));
        assertFalse(new File(Storage(), "Mixdowns/Gone.wav").exists());
        assertNull(SaveWindow());
        assertEquals("Back to unsaved song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void FailedCompressionIsReportedAsCancelledNotSaved() {
        Start();
        Buy();
        studio.AskToAddAudioTrack();
        final int[] calls = new int[2];
        SaveDialog.ShowAudioExportDialog(studio, new SaveDialog.SaveDialogListener() {
            public void OnSaveCompleted(Song.Format format) { calls[0]++; }
            public void OnSaveCancelled() { calls[1]++; }
        });
        Idle();
        Dialog save = SaveWindow();
        ((Spinner) save.findViewById(R.id.format_spinner)).setSelection(3); // M4A, which the engine here can't make
        Idle();
        Confirm(save, "Aac");
        // The engine logs completion with 0 as its first field; the listener then gets
        // OnSaveCancelled once and OnSaveCompleted never, and the dialog closes.
        assertTrue(EngineLog.Last("CompressionCompleted").startsWith("CompressionCompleted(0,"));
        assertNull(SaveWindow());
        assertArrayEquals(new int[]{0, 1}, calls);
    }

    @Test
    public void LockedFormatsStayLocked() {
        Start();
        SaveDialog.ShowSaveProjectDialog(studio, null);
        Idle();
        Spinner formats = (Spinner) SaveWindow().findViewById(R.id.format_spinner);
        // Without a purchase, choosing position 2 snaps back to position 4 and adds the
        // subscription invite.
        formats.setSelection(2);
        Idle();
        assertEquals(4, formats.getSelectedItemPosition());
        assertNotNull(studio.getFragmentManager().findFragmentByTag(SubscriptionInviteDialog.TAG));

        // After buying, position 3 stays selected, yet confirming from the project dialog calls
        // NativeSaveSong no more times and leaves the dialog open.
        Buy();
        formats.setSelection(3);
        Idle();
        assertEquals(3, formats.getSelectedItemPosition());
        int saves = EngineLog.Count("NativeSaveSong");
        Confirm(SaveWindow(), "Pro");
        assertEquals(saves, EngineLog.Count("NativeSaveSong"));
        assertNotNull(SaveWindow());
    }

    @Test
    public void ExportMidiWritesAStandardMidiFile() throws Exception {
        Start();
        Buy();
        studio.AskToAddMIDITrack(0);
        studio.AskToExportMIDIFile();
        Idle();
        Confirm(SaveWindow(), "Tune");
        File mid = new File(Storage(), "Tune.mid");
        // The file is written off the main thread, so the test waits for it. ByteBuffer reads
        // big-endian as the MIDI header stores it, and the short at bytes 10 and 11 is the
        // header's track count, 2 here; the track name also appears in the file.
        Await(mid::exists);
        byte[] data = Files.readAllBytes(mid.toPath());
        assertEquals("MThd", new String(data, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(2, ByteBuffer.wrap(data, 10, 2).getShort());
        assertTrue(new String(data, StandardCharsets.US_ASCII).contains("MIDI 1"));
        assertNull(SaveWindow());
    }

    @Test
    public void ShareMp3AndSgwHandAContentUriToTheChooser() throws Exception {
        Start();
        studio.helper.ImportFile(studio, Wav(Outside(), "take.wav", 44100));
        studio.ShareMp3();
        // The started activity is the chooser, which wraps the send intent in EXTRA_INTENT. The
        // imported take is one second long, and the MP3 file must begin with a frame sync: first
        // byte 0xFF and the top three bits of the second set.
        Await(() -> shadowOf(studio).peekNextStartedActivity() != null);
        Intent send = shadowOf(studio).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri mp3 = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.taltabex.fileprovider", mp3.getAuthority());
        byte[] head = Files.readAllBytes(Shared(mp3).toPath());
        assertTrue(head.length > 1000);
        assertEquals(0xFF, head[0] & 0xFF);
        assertEquals(0xE0, head[1] & 0xE0);

        studio.ShareSgw();
        Await(() -> shadowOf(studio).peekNextStartedActivity() != null);
        send = shadowOf(studio).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri sgw = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(sgw.getPath().endsWith(".sgw"));
        // The shared archive is a zip whose first entry is the song and whose second is the audio
        // file the song uses.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(Shared(sgw)))) {
            assertTrue(zip.getNextEntry().getName().endsWith(".sng"));
            assertEquals("take.wav", zip.getNextEntry().getName());
        }
    }

    @Test
    public void NewSongAsksToSaveOrDiscard() {
        Start();
        // events[0] counts before-open calls and events[1] before-close calls.
        final int[] events = new int[2];
        Song.AddListener(new Song.SongEventListener() {
            public void OnSongBeforeOpen() { events[0]++; }
            public void OnSongBeforeClose() { events[1]++; }
        });
        studio.AskToAddAudioTrack();
        SaveDialog.NewSong(studio, null);
        Idle();
        // The neutral button discards the changes: the song is emptied and closed once.
        Alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Idle();
        assertEquals(0, Song.NumTracks());
        assertEquals(1, events[1]);

        studio.AskToAddAudioTrack();
        final boolean[] done = {false};
        SaveDialog.NewSong(studio, new SaveDialog.NewSongListener() {
            public void onNewSongCompleted() { done[0] = true; }
            public void onNewSongCancelled() { }
        });
        Idle();
        // The positive button opens the save dialog first; only after saving does the new song
        // start, the listener complete and the song close a second time.
        Alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle();
        Confirm(SaveWindow(), "Before");
        assertTrue(done[0]);
        assertTrue(new File(Storage(), "Before.sng").exists());
        assertEquals(0, Song.NumTracks());
        assertEquals(2, events[1]);
        Song.ClearListeners();
    }

    @Test
    public void IntentImportCopiesAudioUnderAFreeName() throws Exception {
        Start();
        // A file URI import copies take.wav into storage; a content URI sent with the same name
        // gets the free name take1.wav, and each adds one track.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(Wav(Outside(), "take.wav", 100))));
        Await(() -> Song.NumTracks() == 1);
        // shared from another app: a content: URI in EXTRA_STREAM
        Uri shared = androidx.core.content.FileProvider.getUriForFile(studio, "com.taltabex.fileprovider", Wav(studio.getFilesDir(), "take.wav", 100));
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared));
        Await(() -> Song.NumTracks() == 2);
        assertTrue(new File(Storage(), "take.wav").exists());
        assertTrue(new File(Storage(), "take1.wav").exists());

        File notes = new File(Outside(), "notes.txt");
        Files.write(notes.toPath(), "x".getBytes(StandardCharsets.US_ASCII));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes)));
        // A text file is refused with a toast and never copied into storage.
        Await(() -> "nString40387".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Storage(), "notes.txt").exists());
    }

    @Test
    public void ImportWhoseCopyFailsShowsTheErrorAndImportsNothing() throws Exception {
        Start();
        File wav = Wav(studio.getFilesDir(), "cut.wav", 1000);
        Uri shared = androidx.core.content.FileProvider.getUriForFile(studio, "com.taltabex.fileprovider", wav);
        // The WAV is 44 + 1000*4 = 4044 bytes; the stream yields its first 2000 bytes and then
        // throws, so the copy fails midway. The error alert shows, no track is added and no
        // partial cut.wav remains.
        byte[] part = java.util.Arrays.copyOf(Files.readAllBytes(wav.toPath()), 2000);
        shadowOf(studio.getContentResolver()).registerInputStream(shared, new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(part), new java.io.InputStream() {
            public int read() throws IOException { throw new IOException("read error"); }
        }));
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared));
        Await(() -> Alert() != null);
        assertEquals("Cannot import file", shadowOf(Alert()).getTitle().toString());
        assertEquals(0, Song.NumTracks());
        assertFalse(new File(Storage(), "cut.wav").exists());
    }

    @Test
    public void IntentWithASongAsksWhereToOpenIt() throws Exception {
        Start();
        studio.AskToAddAudioTrack();
        SaveDialog.ShowSaveProjectDialog(studio, null);
        Idle();
        Confirm(SaveWindow(), "Elsewhere");
        // The saved song is moved outside storage and the studio gets a new empty song before the
        // file is opened by intent.
        File moved = new File(Outside(), "Band.sng");
        Outside().mkdirs();
        Files.move(new File(Storage(), "Elsewhere.sng").toPath(), moved.toPath());
        SaveDialog.NewSong(studio, null);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(moved)));
        Await(() -> Alert() != null);
        // Accepting the alert opens the song where it lies: its path is the moved file's path and
        // its one track is restored.
        Alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle();
        assertEquals("Band", Song.GetName());
        assertEquals(1, Song.NumTracks());
        assertEquals(moved.getPath(), Song.GetAbsolutePathAndFilename());
    }

    @Test
    public void ModifiedSongIsSavedBeforeAnImportedSongOpens() throws Exception {
        Start();
        File band = new File(Outside(), "Band.sng");
        Outside().mkdirs();
        // A minimal song: its header line, a name and one MIDI track called Keys.
        Files.write(band.toPath(), "TrackDesk song\nname=Band\ntrack=midi\t0\tKeys\t\n".getBytes(StandardCharsets.UTF_8));
        studio.AskToAddAudioTrack();
        assertTrue(studio.helper.ImportFile(studio, band));
        // The import returns true and first asks about the modified song; the positive button
        // leads to the save dialog, and only after saving Mine does the imported song open with
        // its Keys track selected.
        Alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle();
        Confirm(SaveWindow(), "Mine");
        assertTrue(new File(Storage(), "Mine.sng").exists());
        assertEquals("Band", Song.GetName());
        assertEquals("Keys", Song.GetSelectedTrackName());
    }

    @Test
    public void PauseAutosavesTheTempSong() throws Exception {
        Start();
        studio.AskToAddAudioTrack();
        // Pausing writes the temp song off the main thread, so the test waits for the file and
        // then checks its first 14 bytes, the length of the song header line.
        controller.pause();
        File temp = new File(Song.GetTempSongFullPath());
        Await(temp::exists);
        assertArrayEquals("TrackDesk song".getBytes(StandardCharsets.US_ASCII), java.util.Arrays.copyOf(Files.readAllBytes(temp.toPath()), 14));
    }
}
