/*
 * Shows an upgrade panel: a buy button labelled with the price, plus a four-step carousel of
 * bullets and images that advances every 3 seconds. The buy click hands off to the host activity,
 * which must be a TunerProManager for the cast to succeed. Each view creation starts a Timer whose
 * ticks post ToggleBullet to the main thread. ToggleBullet moves the selected bullet and
 * cross-fades one image pair. The timer is cancelled when a new view replaces it or when the
 * fragment detaches.
 */
package com.taltabex.tuner;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taltabex.diapason.DiapasonApp;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GetTunerProFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GetTunerProFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * Fires on a background thread, so each tick posts ToggleBullet to the main looper before
     * touching views.
     */
    Timer timer;
    /**
     * Both counters start at -1 so the first tick moves them to 0.
     */
    int currentBullet = -1;
    int altImage = -1;

    public GetTunerProFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment GetTunerProFragment.
     */
    public static GetTunerProFragment newInstance(String param1, String param2) {
        GetTunerProFragment fragment = new GetTunerProFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both counters step by one modulo 4. On the first tick, bullet 1 is selected, slide 4 fades
     * out and slide 1 fades in over 300 ms.
     */
    void ToggleBullet(){

        currentBullet++; currentBullet = currentBullet % 4;
        altImage = (1 + altImage) % 4;

        // The counters advance before this check, so ticks with no view still move the carousel
        // along.
        if (getView() == null) return;
        View v = getView().findViewById(R.id.bullet_info_1);
        if (v != null) v.setSelected((currentBullet == 0));
        v = getView().findViewById(R.id.bullet_info_2);
        if (v != null) v.setSelected((currentBullet == 1));
        v = getView().findViewById(R.id.bullet_info_3);
        if (v != null) v.setSelected((currentBullet == 2));
        v = getView().findViewById(R.id.bullet_info_4);
        if (v != null) v.setSelected((currentBullet == 3));

        View image1 = null, image2 = null;
        switch (altImage){
            // Each case pairs the outgoing image with the incoming one; case 0 wraps from slide 4
            // back to slide 1.
            case 0: image1 = getView().findViewById(R.id.image_slide4); image2 = getView().findViewById(R.id.image_slide1); break;
            case 1: image1 = getView().findViewById(R.id.image_slide1); image2 = getView().findViewById(R.id.image_slide2);break;
            case 2: image1 = getView().findViewById(R.id.image_slide2); image2 = getView().findViewById(R.id.image_slide3);break;
            case 3: image1 = getView().findViewById(R.id.image_slide3); image2 = getView().findViewById(R.id.image_slide4);break;
            default: break;
        }

        // Animates only when both views were found.
        if (image1 != null && image2 != null) {
            image1.animate().setDuration(300).alpha(0.0f).start();
            image2.animate().setDuration(300).alpha(1.0f).start();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.getpro_panel, container, false);
        Button buyButton = (Button) view.findViewById(R.id.get_pro_button);
        // The price text from DiapasonApp is appended to the button label.
        buyButton.setText(getString(R.string.get_pro) + DiapasonApp.GetPriceInBraces() );
        // The click casts the host activity to TunerProManager to start the purchase.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((TunerProManager)getActivity()).StartPurchaseForAdsRemoval();
            }
        };
        view.findViewById(R.id.get_pro_button).setOnClickListener(listener);

        // Bullet 1 is shown selected at once; the first tick runs with no delay and selects it
        // again.
        view.findViewById(R.id.bullet_info_1).setSelected(true);

        // A view made again while the fragment stays attached stops the timer of the view before.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // Delay 0 and period 3000 ms: one carousel step every 3 seconds.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // A Handler on the main looper runs ToggleBullet on the UI thread, where view
                // changes are allowed.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ToggleBullet();
                    }
                };
                mainHandler.post(myRunnable);
            }
        }, 0, 3000);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // cancel stops future ticks, and purge drops cancelled tasks from the timer's queue.
        if (timer != null){
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Callback for interaction events in this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
