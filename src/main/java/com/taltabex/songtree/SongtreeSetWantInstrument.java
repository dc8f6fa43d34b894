/*
 * Shows a dialog where the user picks the instruments wanted for the song in `songid`.
 * `GetInstruments` fetches the list through `SongtreeApi` and posts it to the main thread.
 * `ShowInstrumentsSelection` then fills a multiple-choice list and re-checks the names held in
 * `lastChecked`. At first only instruments with a positive priority appear; the full-list button
 * sets `showingAll`, saves the current checks into `lastChecked` and fetches again. OK joins the
 * checked names with "|", sends them with `SetInstrumentsWanted`, and calls `onInstrumentsSet`
 * when the request finishes.
 */
package com.taltabex.songtree;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.taltabex.tuner.R;

import java.util.ArrayList;

public class SongtreeSetWantInstrument extends DialogFragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static SongtreeSetWantInstrument newInstance(String param1, String param2) {
        SongtreeSetWantInstrument fragment = new SongtreeSetWantInstrument();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    private String mParam1;
    private String mParam2;

    /**
     * Song the selection is sent for on OK; the caller assigns it directly before showing the
     * dialog.
     */
    public int songid;
    private OnFragmentInteractionListener mListener;

    ListView list;
    /**
     * Names currently in the adapter, in list order, so a checked position maps straight to its
     * name; empty until the first fetch succeeds.
     */
    String [] lastInstruments = new String[0];

    void DoSetOnDismissListener(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    ArrayList<String> lastChecked = new ArrayList<>();
    /**
     * Keeps the caller's list object itself, so the full-list handler's clear and refill change
     * the caller's list too.
     */
    void SetCurrentInstruments(ArrayList<String> checked) {
        lastChecked = checked;
    }

    void GetInstruments() {
        // A failed fetch is dropped silently and the list stays as it was; successes go to the
        // main looper because `ShowInstrumentsSelection` touches views.
        SongtreeApi.GetInstrumentList(new SongtreeApi.RequestListener() {
            @Override
            void OnInstrumentsListReceived(final ArrayList<SongtreeApi.InstrumentInfo> instruments, boolean error, boolean fromCache) {
                if (error) {
                    return;
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        ShowInstrumentsSelection(instruments);
                    }
                });
            }
        }, false, false);
    }

    /**
     * Returns true when `inst` is absent from `list`; for example, list {"Guitar","Bass"} and
     * "Drums" gives true, and "Bass" gives false.
     */
    boolean InstrumentWasOutOfList(String [] list, String inst) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(inst))
                return false;
        }
        return true;
    }

    boolean showingAll = false;

    void ShowInstrumentsSelection(ArrayList<SongtreeApi.InstrumentInfo> instruments) {
        if (instruments == null)
            return;
        ArrayList<String> filtered = new ArrayList<>();
        for (SongtreeApi.InstrumentInfo i : instruments) {
            // Only priority above zero passes until the full list is requested; priorities 2, 0, 1
            // give two names.
            if (i.priority > 0 || showingAll)
                filtered.add(i.name);
        }
        // An empty result leaves the previous adapter and `lastInstruments` untouched.
        if (filtered.size() == 0) {
            return;
        }
        String [] inst = new String[filtered.size()];
        inst = filtered.toArray(inst);
        // Updated before the view checks, so position-to-name mapping matches the newest fetch
        // even if nothing is drawn.
        lastInstruments = inst;
        if (list == null)
            return;
        if (getActivity() == null)
            return;
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, inst));

        // Re-checks every shown name found in `lastChecked`; names not shown are skipped here but
        // stay in `lastChecked`.
        for (int i = 0; i < inst.length; i++) {
            for (int j = 0; j < lastChecked.size(); j++) {
                if (lastChecked.get(j).equals(inst[i])) {
                    list.setItemChecked(i, true);
                }
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
        void onInstrumentsSet();
    }

    public SongtreeSetWantInstrument() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_songtree_set_want_instrument, container, false);

        list = v.findViewById(R.id.instrument_list);
        // Multiple-choice mode is what makes `getCheckedItemPositions` report the user's checks.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // Runs after `list` is assigned so the asynchronous result has a view to fill.
        GetInstruments();
        Button fullListButton = v.findViewById(R.id.show_full_list_button);
        fullListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showingAll = true;
                // Snapshot taken before `clear()`, which empties the same object the snapshot is
                // read from.
                ArrayList<String> checked = (ArrayList<String>) lastChecked.clone();
                lastChecked.clear();
                SparseBooleanArray pos = list.getCheckedItemPositions();
                for (int i = 0; i < pos.size(); i++) {
                    // The sparse array can hold false entries for rows toggled off, so only true
                    // values count.
                    if (pos.valueAt(i)) {
                        lastChecked.add(lastInstruments[pos.keyAt(i)]);
                    }
                }
                // keep previously checked instruments that were not shown in the short list
                for (int i = 0; i < checked.size(); i++) {
                    // Keeps checks the short list could not show, e.g. a priority-0 "Violin"
                    // passed in through `SetCurrentInstruments`.
                    if (InstrumentWasOutOfList(lastInstruments, checked.get(i))) {
                        lastChecked.add(checked.get(i));
                    }
                }
                // The second fetch runs with `showingAll` set, replacing the adapter and
                // re-checking from the merged `lastChecked`.
                GetInstruments();
                // Here `v` is the clicked button, and `findViewById` matches a view's own id, so
                // the button hides itself after one use.
                View fullListButton = v.findViewById(R.id.show_full_list_button);
                fullListButton.setVisibility(View.GONE);
            }
        });

        Button okButton = v.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SparseBooleanArray pos = list.getCheckedItemPositions();
                // Checked positions 0 and 2 of {"Guitar","Bass","Drums"} give "Guitar|Drums"; no
                // checks send an empty string.
                String selection = "";
                for (int i = 0; i < pos.size(); i++) {
                    if (pos.valueAt(i)) {
                        if (selection.length() == 0)
                            selection = lastInstruments[pos.keyAt(i)];
                        else
                            selection = selection + "|" + lastInstruments[pos.keyAt(i)];
                    }
                }
                SongtreeApi.SetInstrumentsWanted(getActivity(), songid, selection, SongtreeApi.GetUserToken(),
                        new SongtreeApi.RequestListener() {
                            @Override
                            void OnRequestFinished(boolean succeeded) {
                                if (mListener != null)
                                    mListener.onInstrumentsSet();
                            }
                        });
                // Dismisses without waiting, so `onInstrumentsSet` may arrive after the dialog is
                // gone.
                SongtreeSetWantInstrument.this.dismiss();
            }
        });

        getDialog().setTitle(R.string.pick_inst_title);

        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // even if we pressed OK we get called
        if (mListener != null)
            mListener.onFragmentInteraction();

    }
}
