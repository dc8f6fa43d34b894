package com.taltabex.common;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browser of folders and files in a dialog. A tap on a folder enters it; in file mode a tap on a file
 * confirms it, in directory mode only folders are listed and "Select" confirms the folder shown.
 */
public class FilebrowserFragment extends DialogFragment {

    public interface FilebrowserListener {
        void OnFilebrowserCancel(FilebrowserFragment requester);

        void OnFilebrowserConfirm(FilebrowserFragment requester, File selected);
    }

    /** Extension filters by type: 0 = every file, 1 = songs, 2 = audio, 3 = MIDI, 4 = instruments, 5 = all the app imports. */
    private static final String[][] FILTERS = {
            null,
            {"sng", "sgw"},
            {"wav", "mp3", "m4a", "aac", "ogg", "flac", "aif", "aiff"},
            {"mid", "midi"},
            {"sf2", "sfz"},
            {"sng", "sgw", "wav", "mp3", "m4a", "aac", "ogg", "flac", "aif", "aiff", "mid", "midi"}};

    /** The folder to open in; wins over SetCurrentDir when it is a folder. */
    public String openInSpecificFolder;

    private FilebrowserListener listener;
    private int extensionsFilter;
    private boolean directoryMode;
    private File currentDir;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    /** The engine's browse mode as a filter type; a mode with no filter of its own shows every file. */
    public static int NativeBrowseModeToType(int mode) {
        return mode >= 0 && mode < FILTERS.length ? mode : 0;
    }

    public void SetExtensionsFilter(int type) {
        extensionsFilter = NativeBrowseModeToType(type);
    }

    public void SetDirectorySelectionMode(boolean directories) {
        directoryMode = directories;
    }

    public void SetFilebrowserHandler(FilebrowserListener handler) {
        listener = handler;
    }

    public void SetCurrentDir(String dir) {
        if (dir != null && !dir.isEmpty())
            currentDir = new File(dir);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.filebrowser, container, false);
        pathView = (TextView) root.findViewById(R.id.filebrowser_path);
        ListView list = (ListView) root.findViewById(R.id.filebrowser_list);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File f = entries.get(position);
            if (f.isDirectory())
                Show(f);
            else if (listener != null)
                listener.OnFilebrowserConfirm(this, f);
        });
        root.findViewById(R.id.filebrowser_up).setOnClickListener(v -> {
            if (currentDir.getParentFile() != null)
                Show(currentDir.getParentFile());
        });
        root.findViewById(R.id.filebrowser_cancel).setOnClickListener(v -> onCancel(getDialog()));
        View select = root.findViewById(R.id.filebrowser_select);
        select.setVisibility(directoryMode ? View.VISIBLE : View.GONE);
        select.setOnClickListener(v -> {
            if (listener != null)
                listener.OnFilebrowserConfirm(this, currentDir);
        });

        File start = currentDir;
        if (openInSpecificFolder != null && new File(openInSpecificFolder).isDirectory())
            start = new File(openInSpecificFolder);
        if (start == null || !start.isDirectory())
            start = new File(((DiapasonApp) getActivity().getApplication()).GetStoragePath());
        Show(start);
        return root;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null)
            listener.OnFilebrowserCancel(this);
    }

    /** Lists the folder: its folders first, then the files that pass the filter, each sorted by name. */
    void Show(File dir) {
        currentDir = dir;
        pathView.setText(dir.getPath());
        File[] all = dir.listFiles();
        if (all == null)
            all = new File[0];
        Arrays.sort(all, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        entries.clear();
        adapter.clear();
        for (File f : all) {
            if (f.getName().startsWith(".") || !(f.isDirectory() || (!directoryMode && Passes(f.getName()))))
                continue;
            entries.add(f);
            adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
    }

    private boolean Passes(String name) {
        String[] allowed = FILTERS[extensionsFilter];
        if (allowed == null)
            return true;
        String ext = FileUtils.getExtension(name).toLowerCase();
        for (String a : allowed)
            if (a.equals(ext))
                return true;
        return false;
    }
}
