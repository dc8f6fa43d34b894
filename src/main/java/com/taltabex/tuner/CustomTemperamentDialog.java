/*
 * Lets the user edit per-note offsets of a custom temperament in a dialog, either for 12 rows or
 * for all 128 notes. The constructor loads the native values for the active mode into a field
 * array. Each list row reads and writes that array by its adapter position, through its plus and
 * minus buttons or typed text. On dismissal the array is written back through the matching native
 * setter, and then the caller's Runnable runs. Picking a preset from the load menu replaces the
 * native values, reloads the array and rebuilds the list, so edits not yet saved are replaced.
 */
package com.taltabex.tuner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltabex.common.nString;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CustomTemperamentDialog extends Dialog{

    /**
     * Runs after the edited values have been written back in the dismiss listener, so it sees the
     * new values.
     */
    Runnable SetCustomTemperament;
    /**
     * Offsets for the 12-row mode, indexed by row position 0 to 11; filled only when isAllNotes is
     * false.
     */
    private float[] diffs;
    /**
     * Offsets for the 128-row mode, indexed by row position 0 to 127; filled only when isAllNotes
     * is true.
     */
    private float[] allNotesDiffs;
    boolean isAllNotes;
    int check = 0;

    /**
     * Fetches only the array for the current mode from native code. It is called once at
     * construction and again after each preset load.
     */
    void UpdateDiffs() {
        if(isAllNotes){
            allNotesDiffs = GetAllNotesDiff();
        } else {
            diffs = GetCustomDiff();
        }
    }

    public CustomTemperamentDialog(Context context, boolean isAllNotes_, Runnable SetCustomTemperament_) {
        super(context);
        isAllNotes = isAllNotes_;
        SetCustomTemperament = SetCustomTemperament_;
        UpdateDiffs();
        // The listener fires on every dismissal, whether from the OK button or any other way. The
        // values are saved before the callback so the callback reads the edited data.
        setOnDismissListener(dialogInterface -> {
            SetDiff();
            SetCustomTemperament.run();
        });
    }

    /**
     * Builds a new adapter on each call. After a preset load, every row is rebound to the freshly
     * fetched array.
     */
    void SetupList(){
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.tuner_temperament_notes);
        NotesAdapter adapter = new NotesAdapter();
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Holds no data of its own; every row reads and writes the dialog's active array at its own
     * position.
     */
    public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.ViewHolder> {

        public NotesAdapter(){

        }

        // Provide a direct reference to each of the views within a data item
        // Used to cache the views within the item layout for fast access
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView noteName;
            public EditText noteCents;
            public Button plusButton;
            public Button minusButton;

            public ViewHolder(View view) {
                super(view);

                noteName = (TextView)view.findViewById(R.id.tuner_temperament_note_name);
                noteCents = (EditText) view.findViewById(R.id.tuner_temperament_cents_value);
                plusButton = (Button)view.findViewById(R.id.tuner_temperament_cents_plus);
                minusButton = (Button)view.findViewById(R.id.tuner_temperament_cents_minus);

                // A tap adds 0.1 and a long press adds 1.0, then the row text is redrawn. For
                // example, a stored 2.0 becomes 2.1 after a tap and shows as "2.1".
                plusButton.setOnClickListener(v -> {
                    SetNoteDiff(GetNoteDiff() + 0.1f);
                    UpdateFromDiff();
                });

                plusButton.setOnLongClickListener(v -> {
                    SetNoteDiff(GetNoteDiff() + 1.0f);
                    UpdateFromDiff();
                    return true;
                });

                minusButton.setOnClickListener(v -> {
                    SetNoteDiff(GetNoteDiff() - 0.1f);
                    UpdateFromDiff();
                });

                minusButton.setOnLongClickListener(v -> {
                    SetNoteDiff(GetNoteDiff() - 1.0f);
                    UpdateFromDiff();
                    return true;
                });

                // Sets only the keyboard type: signed decimal digits. The typed text is still
                // checked when ProcessUserInput parses it.
                noteCents.setRawInputType(
                        InputType.TYPE_NUMBER_FLAG_DECIMAL |
                        InputType.TYPE_NUMBER_FLAG_SIGNED |
                        InputType.TYPE_CLASS_NUMBER
                );

                noteCents.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Runs on both gaining and losing focus: shows the keyboard on gaining
                        // and hides it on losing, so moving between fields keeps it shown.
                        InputMethodManager imm=(InputMethodManager)
                                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (hasFocus)
                            imm.showSoftInput(view, 0);
                        else
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                });

                // A hardware Enter key-down commits the text. Returning true consumes the key so
                // it is not handled further.
                noteCents.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        if ((keyEvent.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_ENTER)) {
                            ProcessUserInput();
                            return true;
                        }
                        return false;
                    }
                });

                // Done, Search, Go and Send on the soft keyboard also commit the text. Returning
                // false leaves the default editor action handling in place.
                noteCents.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        if ( (actionId == EditorInfo.IME_ACTION_DONE) ||
                                (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                                (actionId == EditorInfo.IME_ACTION_GO) ||
                                (actionId == EditorInfo.IME_ACTION_SEND) ) {
                            ProcessUserInput();
                        }
                        return false;
                    }
                });
            }

            /**
             * The row's current adapter position is the index into whichever array matches the
             * mode.
             */
            private float GetNoteDiff(){
                int pos = getAdapterPosition();
                if(isAllNotes){
                    return allNotesDiffs[pos];
                } else {
                    return diffs[pos];
                }
            }

            private void ProcessUserInput(){
                String text = noteCents.getText().toString();

                try {
                    // Values are shown in the default locale ("1,1" or "1.1"), so either decimal
                    // mark is read. Text it cannot parse is ignored: the stored value and the typed
                    // text stay as they are, and the keyboard is hidden either way.
                    SetNoteDiff(Float.valueOf(text.replace(',', '.')));
                    UpdateFromDiff();
                } catch (Exception e) {
                }

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteCents.getWindowToken(), 0);
            }

            /**
             * Changes only the Java array. Native code sees the value when the dialog is
             * dismissed.
             */
            private void SetNoteDiff(float val){
                int pos = getAdapterPosition();
                if(isAllNotes){
                    allNotesDiffs[pos] = val;
                } else {
                    diffs[pos] = val;
                }
            }

            /**
             * Shows one decimal in the default locale, so the decimal mark may be a comma, which
             * ProcessUserInput reads back. For example, -3.04 shows as "-3.0".
             */
            public void UpdateFromDiff()
            {
                float diff = GetNoteDiff();
                noteCents.setText(String.format(Locale.getDefault(), "%.1f", diff));
            }
        }

        // Usually involves inflating a layout from XML and returning the holder
        @Override
        public NotesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View rowView = inflater.inflate(R.layout.tunernotecents, parent, false);

            // Return a new holder instance
            return new ViewHolder(rowView);
        }

        // Involves populating data into the item through holder
        @Override
        public void onBindViewHolder(NotesAdapter.ViewHolder viewHolder, int position) {
            // Get the data model based on position
            String noteName = FrequencyCalibrator.GetNoteName(position, isAllNotes);
            // Passes isAllNotes as the withOctave argument. The 128-row list shows names with
            // octaves; the 12-row list does not.
            viewHolder.noteName.setText(noteName);
            viewHolder.UpdateFromDiff();
        }

        // Returns the total count of items in the list
        @Override
        public int getItemCount() {
            // The row count must fit the active array, since rows index it by position.
            return isAllNotes ? 128 : 12;
        }
    }

    /**
     * Builds the dialog with its mode and callback, then shows it. The layout is set later, in
     * onCreate.
     */
    public static void CreateDialog(Context context, boolean isAllNotes, Runnable SetCustomTemperament){
        CustomTemperamentDialog dialog = new CustomTemperamentDialog(context, isAllNotes, SetCustomTemperament);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.tunercustomtemperament);

        SetupList();

        // OK only dismisses; saving happens in the dismiss listener.
        findViewById(R.id.tuner_temperament_ok).setOnClickListener(v -> {
            dismiss();
        });

        ((TextView) findViewById(R.id.tuner_custom_temperament_info)).setText(nString.get(58201));


        Button loadTemperamentButton = (Button)findViewById(R.id.load_temperament);
        loadTemperamentButton.setText(nString.get(298));
        loadTemperamentButton.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(getContext(), v);
            popup.setOnMenuItemClickListener(item -> {
                // A preset's index is its position in this list, and that index is passed to
                // native code. For example, temperament_vallotti sits at index 10 and calls
                // LoadTemperament(10). An item id that is not in the list gives indexOf's -1.
                List<Integer> menuIds = Arrays.asList(
                        R.id.temperament_equal,
                        R.id.temperament_pythagorean,
                        R.id.temperament_meantone_1_4,
                        R.id.temperament_werkmeister3,
                        R.id.temperament_just_kepler,
                        R.id.temperament_just_fogliano_1,
                        R.id.temperament_just_fogliano_2,
                        R.id.temperament_meantone_romieu,
                        R.id.temperament_meantone_zarlino,
                        R.id.temperament_meantone_salinas,
                        R.id.temperament_vallotti,
                        R.id.temperament_young1,
                        R.id.temperament_young2,
                        R.id.temperament_kellner,
                        R.id.temperament_kirnberger1,
                        R.id.temperament_kirnberger2,
                        R.id.temperament_kirnberger3
                );
                LoadTemperament(menuIds.indexOf(item.getItemId()));
                // Reloads the active array from native code after the preset load and rebuilds the
                // list. Offsets edited but not yet saved are overwritten.
                UpdateDiffs();
                SetupList();
                return true;
            });
            popup.inflate(R.menu.load_temperament);
            popup.show();
        });



    }

    /**
     * Native bridge: LoadTemperament sets native values from a preset index, and each mode has its
     * own getter and setter pair for its array.
     */
    private native void LoadTemperament(int type);
    private native float[] GetCustomDiff();
    private native void SetCustomDiff(float[] diff);
    private native float[] GetAllNotesDiff();
    private native void SetAllNotesDiff(float[] diff);

    /**
     * Writes back only the array for the current mode.
     */
    private void SetDiff(){
        if(isAllNotes){
            SetAllNotesDiff(allNotesDiffs);
        } else {
            SetCustomDiff(diffs);
        }
    }
}
