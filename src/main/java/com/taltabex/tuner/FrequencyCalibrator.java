/*
 * Builds a frequency entry panel inside an existing layout, with five digit pickers and a note
 * spinner, and reports user actions through Listener. SetupPickers must run first: it fills
 * inflated and freqPickers, which the other instance methods use. Picker k holds the digit worth
 * 10^(k-1), so index 0 is tenths and index 4 is thousands. lastFreq and lastNote track the current
 * entry and are what doCalibrate receives.
 */
package com.taltabex.tuner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.common.nString;
import com.taltabex.diapason.DiapasonApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FrequencyCalibrator {

    public interface Listener {
        void onClosing();      // called when the "Done" button is pressed
        void doCalibrate(double freq, int note);    // called when the "Calibrate" button is pressed
        void onCalibrationChanged(double freq); // called when the content of pickers changes

    }
    /**
     * May be null; every call site checks it before use.
     */
    public Listener listener;
    public static native String GetNoteName(int note, boolean withOctave);
    private static native int GetCalibrationNote();

    LinearLayout inflated;
    /**
     * Five digits cover 0.0 to 9999.9 when read back from the pickers.
     */
    static final int NumPickers = 5;
    private NumberPicker[] freqPickers;
    double lastFreq;
    int lastNote;


    /**
     * Recolors the wheel by reading the NumberPicker's private mSelectorWheelPaint field through
     * reflection, and also colors its EditText child. It returns true at the first EditText child
     * it recolors. It returns false if there is no such child or every attempt throws one of the
     * caught exceptions, each of which is logged.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
    {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                    Log.w("setNumberPickerTextCol", e);
                }
                catch(IllegalAccessException e){
                    Log.w("setNumberPickerTextCol", e);
                }
                catch(IllegalArgumentException e){
                    Log.w("setNumberPickerTextCol", e);
                }
            }
        }
        return false;
    }

    public void SetupPickers(View parentView, Activity context)
    {

        // With no parent view nothing is built, and inflated and freqPickers stay unset.
        if (parentView == null) return;

        inflated = (LinearLayout) parentView.findViewById(R.id.spinners_panel_sub_layout);
        LinearLayout pickersLayout = (LinearLayout) parentView.findViewById(R.id.pickersLayout);

        // When the tuner is not static, the panel is stretched to fill its parent.
        if (!DiapasonApp.IsTunerStatic()){
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            inflated.setLayoutParams(params);
        }

        freqPickers = new NumberPicker[NumPickers];

        // One shared params object with width 0 and weight 17 gives each picker an equal share of
        // the row. The Hz label is added without these params.
        LinearLayout.LayoutParams numPickerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        numPickerLayout.setMargins(0, 0, 0, 0);
        numPickerLayout.width = 0;
        numPickerLayout.weight = 17;

        // Pickers are added from k=4 down to 0, so the thousands digit is leftmost and the tenths
        // digit sits just before the Hz label. setId(k) lets the change log report the digit
        // index.
        for (int k=NumPickers-1; k >= 0 ; k--) {
            freqPickers[k] = new NumberPicker(context);
            freqPickers[k].setEnabled(true);
            freqPickers[k].setId(k);
            freqPickers[k].setMinValue(0);
            freqPickers[k].setMaxValue(9);
            freqPickers[k].setValue(0);
            freqPickers[k].setScaleX(0.8f);
            freqPickers[k].setScaleY(0.8f);

            // The tenths picker only shows labels ".0" to ".9"; its value is still 0 to 9.
            if (k == 0) // handle decimal part
                freqPickers[k].setDisplayedValues(new String[]{".0", ".1", ".2", ".3", ".4", ".5", ".6", ".7", ".8", ".9"});
            freqPickers[k].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    Log.d("Diapason", "Scroll: " + picker.getId() + " Value: " + picker.getValue() + " OLD: " + oldVal + " NEW: " + newVal);

                    // Rebuilds the frequency from all five pickers, not just the one that moved.
                    // For pickers 0,4,4,3,2 (k=4 to 0): 400+40+3+0.2 = 443.2.
                    double myFreq = 0.0;
                    for (int k=0 ; k<NumPickers; k++ ) {
                        myFreq += freqPickers[k].getValue() * Math.pow(10, k - 1);
                    }
                    Log.d("Diapason", "New Freq from pickers: " + myFreq);

                    // setValue in UpdateFrequencyPickers does not fire this listener; that method
                    // sets lastFreq itself.
                    lastFreq = myFreq;
                    if (listener != null)
                        listener.onCalibrationChanged(myFreq);

                }

            });
            // The tenths picker is drawn grey and the other digits white.
            setNumberPickerTextColor(freqPickers[k], k==0 ? Color.GRAY : Color.WHITE);
            pickersLayout.addView(freqPickers[k], numPickerLayout);
        }
        TextView hzText = new TextView(context);
        hzText.setText("Hz");
        hzText.setTextSize(18);
        pickersLayout.addView(hzText);

        Button doneButton =  (Button) inflated.findViewById(R.id.buttonDone);

        // Done hides the panel and then tells the listener, unlike hide and togglePicker, which
        // send no call.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inflated.setVisibility(View.GONE);
                if (listener != null)
                    listener.onClosing();
            }
        });

        Button calibrateButton =  (Button) inflated.findViewById(R.id.buttonCalibrate);

        // Sends the stored lastFreq and lastNote without reading the pickers again.
        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.doCalibrate(lastFreq, lastNote);
            }
        });


        TextView rootNoteText = (TextView) inflated.findViewById((R.id.rootnotetext));
        rootNoteText.setText(nString.get(50562));

        Spinner rootNoteSpinner = (Spinner) inflated.findViewById(R.id.rootnotespinner);

        // One name per note 0 to 127 with octave, so a spinner position equals a note number.
        List<String> spinnerArray = new ArrayList<String>();
        for (int i=0; i<128; i++) {
            String name = GetNoteName(i, true);
            spinnerArray.add(name);
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rootNoteSpinner.setAdapter(spinnerArrayAdapter);

        // Starts with the native calibration note selected.
        lastNote = GetCalibrationNote();
        rootNoteSpinner.setSelection(lastNote);

        rootNoteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Tracks the user's choice for the next Calibrate press.
                lastNote = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void UpdateFrequencyPickers(double freq) {
        // Input is capped at 19999.0 and rounded to tenths, then split from the top digit down.
        // For 443.2 (4432 tenths): k=4 gives 0, k=3 gives 4 (432 left), k=2 gives 4, k=1
        // gives 3, k=0 gives 2.
        double cappedFreq = Math.min(freq, 19999.0);
        // lastFreq keeps the capped value unrounded, while the pickers show it rounded to tenths.
        lastFreq = cappedFreq;
        long remainingTenths = Math.round(cappedFreq * 10);
        for (int k=NumPickers-1; k>=0 ; k--) {
            long factor = (long) Math.pow(10, k);
            int digit = (int) (remainingTenths / factor);
            freqPickers[k].setValue(digit);
            remainingTenths -= digit * factor;
        }
    }

    /**
     * Hides without calling onClosing.
     */
    public void hide()
    {
        inflated.setVisibility(View.GONE);
    }

    /**
     * Opening refreshes the digits and the note from the given frequency and native code. Closing
     * this way sends no listener call.
     */
    public void togglePicker(double freq)
    {
        if (inflated.getVisibility() == View.VISIBLE){
            inflated.setVisibility(View.GONE);
        } else {
            inflated.setVisibility(View.VISIBLE);
            inflated.bringToFront();
            UpdateFrequencyPickers(freq);
            updateNoteSpinner();
        }
    }

    /**
     * Rereads the native calibration note, replacing any spinner choice not yet sent by Calibrate.
     */
    public void updateNoteSpinner()
    {
        Spinner rootNoteSpinner = (Spinner) inflated.findViewById(R.id.rootnotespinner);
        lastNote = GetCalibrationNote();
        rootNoteSpinner.setSelection(lastNote);
    }

    /**
     * Refreshes only while the panel is visible; a hidden panel is refreshed when togglePicker
     * opens it.
     */
    public void updatePickers(double freq)
    {
        if (inflated.getVisibility() == View.VISIBLE) {
            UpdateFrequencyPickers(freq);
            updateNoteSpinner();
        }
    }
}
