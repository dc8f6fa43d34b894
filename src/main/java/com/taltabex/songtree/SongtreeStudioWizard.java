/*
 * Shows a wizard page with up to three choice buttons plus a close button, each labelled and
 * handled according to `wizardMode`. In the Songtree app the first page asks sing, play or
 * explore. Picking sing or play replaces this fragment with a new instance in a sub-mode; every
 * other choice reports a `WizardResult` to the host activity. `onActivityCreated` builds the
 * labels once the view exists, combining an icon glyph styled by `GetButtonTypeface` with text
 * from `GetButtonText`. The mode travels in the fragment arguments, so a recreated instance shows
 * the same page.
 */
package com.taltabex.songtree;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link SongtreeStudioWizard.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SongtreeStudioWizard#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SongtreeStudioWizard extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_MODE = "wizard_mode";
    /**
     * Tag given to each pushed wizard page when it replaces the content group.
     */
    public static final String WizardFragmentTag = "songtree_wizard_fragment";

    private String mParam1;
    private String mParam2;


    /**
     * Selects both the labels and the click results of the three buttons;
     * `WizardModeSingCoverOrOriginal` defines only two labels, so its third button is hidden.
     */
    enum WizardMode {
        WizardModeSingPlayOrExplore,
        WizardModeSingCoverOrOriginal,
        WizardModePlayCoverOrOriginalOrNewSong,
        WizardModeNTrack
    };

    WizardMode wizardMode;

    /**
     * Every new instance starts in the app's top-level mode. SwitchToWizard overwrites the field
     * after construction and stores the mode in the arguments, so that onCreate gives an instance
     * the system recreates through this constructor the same mode again.
     */
    public SongtreeStudioWizard() {
        // Required public no-argument constructor
        wizardMode = DiapasonApp.IsSongtree() ? WizardMode.WizardModeSingPlayOrExplore : WizardMode.WizardModeNTrack;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SongtreeStudioWizard.
     */
    public static SongtreeStudioWizard newInstance(String param1, String param2) {
        SongtreeStudioWizard fragment = new SongtreeStudioWizard();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds "icon   label" for a button; an unmatched mode or button number falls through its
     * `break` to the empty string. For example, `WizardModeSingCoverOrOriginal` with button 2
     * returns "", which `UpdateWizardMode` reads as "hide this button". It needs an attached
     * activity, because every string comes from `getActivity()`.
     */
    String GetButtonText(int buttonNum) {
        switch (wizardMode) {
            case WizardModeSingPlayOrExplore:
                switch (buttonNum) {
                    case 0:
                        return getActivity().getText(R.string.fa_songtree_vocals) + "   " +
                                getActivity().getText(R.string.i_sing);
                    case 1:
                        return getActivity().getText(R.string.fa_songtree_play_note) + "   " +
                                getActivity().getText(R.string.i_play_an_instrument);
                    case 2:
                        return getActivity().getText(R.string.fa_songtree_explore) + "   " +
                                getActivity().getText(R.string.explore);
                }
                break;
            case WizardModePlayCoverOrOriginalOrNewSong:
                switch (buttonNum) {
                    case 0:
                        return getActivity().getText(R.string.fa_music) + "   " +
                                getActivity().getText(R.string.play_on_an_original_song);
                    case 1:
                        return getActivity().getText(R.string.fa_songtree_disc) + "   " +
                                getActivity().getText(R.string.play_on_a_cover);
                    case 2:
                        return getActivity().getText(R.string.fa_songtree_mic) + "   " +
                                getActivity().getText(R.string.start_a_new_song);
                }
                break;
            case WizardModeSingCoverOrOriginal:
                switch (buttonNum) {
                    case 0:
                        return getActivity().getText(R.string.fa_songtree_disc) + "   " +
                                getActivity().getText(R.string.sing_on_a_cover_song);
                    case 1:
                        return getActivity().getText(R.string.fa_music) + "   " +
                                getActivity().getText(R.string.song_on_an_original);
                }
                break;
            case WizardModeNTrack:
                switch (buttonNum) {
                    case 0:
                        return getActivity().getText(R.string.fa_microphone) + "   " +
                                getActivity().getText(R.string.find_base_tracks);
                    case 1:
                        return getActivity().getText(R.string.fa_music) + "   " +
                                getActivity().getText(R.string.find_covers);
                    case 2:
                        return getActivity().getText(R.string.fa_cloud_upload) + "   " +
                        getActivity().getText(R.string.upload_current_song);
                }
                break;
        }
        return "";
    }

    // buttons whose icon is a FontAwesome glyph use the Awesome font, the rest the Songtree font
    Typeface GetButtonTypeface(int buttonToCheck) {
        // In `WizardModeNTrack` every glyph is an Awesome one, so all three buttons get that font.
        if (wizardMode == WizardMode.WizardModeNTrack) {
            return Font.Awesome(getActivity());
        }
        Typeface iconFont = Font.Songtree(getActivity());
        // For example, `WizardModePlayCoverOrOriginalOrNewSong` gives button 0 Awesome and buttons
        // 1 and 2 the Songtree font.
        if (wizardMode == WizardMode.WizardModePlayCoverOrOriginalOrNewSong && buttonToCheck == 0) {
            iconFont = Font.Awesome(getActivity());
        } else {
            if (wizardMode == WizardMode.WizardModeSingCoverOrOriginal && buttonToCheck == 1) {
               iconFont = Font.Awesome(getActivity());
            }

        }
        return iconFont;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Labels are set here rather than in `onCreateView`, because `UpdateWizardMode` reads
        // `getView()`, which is only non-null after the view is returned.
        UpdateWizardMode();
    }

    void SwitchToWizard(WizardMode mode) {
        Log.d("songtreewizard", "SwitchToWizard");
        // Pushes a fresh page instead of changing this one, and stores the mode in the arguments
        // so `onCreate` restores it after recreation.
        SongtreeStudioWizard wizard = new SongtreeStudioWizard();
        wizard.wizardMode = mode;
        Bundle args = new Bundle();
        args.putSerializable(ARG_MODE, mode);
        wizard.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_from_right,
                R.animator.slide_out_to_left);
        ft.replace(R.id.content_view_group, wizard, WizardFragmentTag);
        // The back-stack entry lets Back return to the previous wizard page.
        ft.addToBackStack("wizardmode");
        // Commits even after the activity has saved its state; in that case the transaction may
        // not survive a restore.
        ft.commitAllowingStateLoss();
    }
    /**
     * Outcome passed to the host activity's `onFragmentInteraction`.
     */
    public enum WizardResult {
        WIZARD_RESULT_BASES,
        WIZARD_RESULT_COVER,
        WIZARD_RESULT_UPLOAD,
        WIZARD_RESULT_NEW_SONG,
        WIZARD_RESULT_CLOSE,
        WIZARD_RESULT_SING_ON_COVER,
        WIZARD_RESULT_SING_ON_ORIGINAL,
    };
    void UpdateWizardMode() {
        View v = getView();

        // Icon colours by button position: the first, second and third button each get their own.
        final int SING_COLOR = Color.parseColor("#b01e52");
        final int PLAY_COLOR = Color.parseColor("#51a1bf");
        final int UPLOAD_COLOR = Color.parseColor("#14a29d");

        Typeface iconFont = GetButtonTypeface(0);
        String buttonText = GetButtonText(0);
        SpannableStringBuilder ssb = new SpannableStringBuilder(buttonText);
        // The first two characters get the icon font, 1.5x size and colour; from index 2 the text
        // uses the default typeface.
        ssb.setSpan(new CustomTypefaceSpan("", iconFont), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(1.5f), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(SING_COLOR), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new CustomTypefaceSpan("", Typeface.DEFAULT), 2, buttonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((Button)v.findViewById(R.id.find_bases)).setText(ssb);

        // Buttons 0 and 1 have text in every mode, so only the third button needs the empty-text
        // check.
        buttonText = GetButtonText(1);
        iconFont = GetButtonTypeface(1);
        ssb = new SpannableStringBuilder(buttonText);
        ssb.setSpan(new CustomTypefaceSpan("", iconFont), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(1.5f), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(PLAY_COLOR), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new CustomTypefaceSpan("", Typeface.DEFAULT), 2, buttonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((Button)v.findViewById(R.id.find_cover)).setText(ssb);

        buttonText = GetButtonText(2);
        iconFont = GetButtonTypeface(2);
        if (buttonText.length() == 0) {
            // `INVISIBLE` rather than `GONE`, so the hidden button keeps its place in the layout.
            v.findViewById(R.id.upload_current).setVisibility(View.INVISIBLE);
        }
        else {
            v.findViewById(R.id.upload_current).setVisibility(View.VISIBLE);
            ssb = new SpannableStringBuilder(buttonText);
            ssb.setSpan(new CustomTypefaceSpan("", iconFont), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ssb.setSpan(new RelativeSizeSpan(1.5f), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(UPLOAD_COLOR), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ssb.setSpan(new CustomTypefaceSpan("", Typeface.DEFAULT), 2, buttonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Button)v.findViewById(R.id.upload_current)).setText(ssb);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.songtree_studio_wizard, container, false);

        int visibility = View.GONE;
        // The close button is shown only in the Songtree app.
        if (DiapasonApp.IsSongtree()) {
            visibility = View.VISIBLE;
        }
        v.findViewById(R.id.close).setVisibility(visibility);
        v.findViewById(R.id.find_bases).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the top page this opens the sing page; otherwise it reports `SING_ON_COVER`
                // on the sing page and `BASES` in every other mode.
                if (wizardMode == WizardMode.WizardModeSingPlayOrExplore) {
                    SwitchToWizard(WizardMode.WizardModeSingCoverOrOriginal);
                } else {
                    ((OnFragmentInteractionListener)getActivity()).onFragmentInteraction(
                            wizardMode == WizardMode.WizardModeSingCoverOrOriginal ?
                                    WizardResult.WIZARD_RESULT_SING_ON_COVER :
                                    WizardResult.WIZARD_RESULT_BASES);
                }
            }
        });
        v.findViewById(R.id.find_cover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the top page this opens the play page; otherwise it reports
                // `SING_ON_ORIGINAL` on the sing page and `COVER` in every other mode.
                if (wizardMode == WizardMode.WizardModeSingPlayOrExplore) {
                    SwitchToWizard(WizardMode.WizardModePlayCoverOrOriginalOrNewSong);
                } else {
                    ((OnFragmentInteractionListener)getActivity()).onFragmentInteraction(
                            wizardMode == WizardMode.WizardModeSingCoverOrOriginal ?
                                    WizardResult.WIZARD_RESULT_SING_ON_ORIGINAL :
                                    WizardResult.WIZARD_RESULT_COVER);
                }
            }
        });
        v.findViewById(R.id.upload_current).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the top page the third (explore) button reports `CLOSE`.
                if (wizardMode == WizardMode.WizardModeSingPlayOrExplore) {
                    ((OnFragmentInteractionListener)getActivity()).onFragmentInteraction(WizardResult.WIZARD_RESULT_CLOSE);
                    return;
                }
                if (wizardMode == WizardMode.WizardModeSingCoverOrOriginal) {
                    // The sing page has no third choice, so a click does nothing.
                    return;
                }
                // Outside the top and sing pages, the Songtree app reports `NEW_SONG` and any
                // other build reports `UPLOAD`.
                if (DiapasonApp.IsSongtree())
                    ((OnFragmentInteractionListener)getActivity()).onFragmentInteraction(WizardResult.WIZARD_RESULT_NEW_SONG);
                else ((OnFragmentInteractionListener)getActivity()).onFragmentInteraction(WizardResult.WIZARD_RESULT_UPLOAD);

            }
        });
        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnFragmentInteractionListener)getActivity()).onFragmentInteraction(
                        WizardResult.WIZARD_RESULT_CLOSE);
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the host implements the listener; the click handlers cast `getActivity()`
        // to it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // Only pages pushed by `SwitchToWizard` carry a mode; instances from `newInstance`
            // keep the constructor's default.
            if (getArguments().containsKey(ARG_MODE))
                wizardMode = (WizardMode) getArguments().getSerializable(ARG_MODE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(WizardResult result);

    }

    private OnFragmentInteractionListener mListener;
}
