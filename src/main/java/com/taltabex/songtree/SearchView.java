/*
 * Pairs a text field with a SearchFilterView below it and reruns the search on each edit. The list
 * searches users, songs and followed artists, in that order; the first two need a term, so with an
 * empty field only followed artists can appear. When the view is attached it searches the current
 * text and opens the keyboard. Tapping a row passes its result to the Listener, unless the row is
 * a header, and then closes the keyboard.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taltabex.tuner.R;

import java.util.Arrays;

public class SearchView extends LinearLayout implements TextWatcher, AdapterView.OnItemClickListener
{
    /**
     * Called when a result row is tapped; header rows are not reported.
     */
    public interface Listener
    {
        void OnSearchResultSelected(SearchView self, SearchResult result);
    }

    private Listener listener = null;
    private SearchFilterView filterList;
    private EditText inputText;

    public SearchView(Context context)
    {
        super(context);

        setOrientation(VERTICAL);
        setBackgroundResource(R.color.songtree_background);

        inputText = new EditText(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        inputText.setLayoutParams(layoutParams);
        inputText.setBackgroundResource(R.drawable.songtree_edit_text_bg);
        inputText.setHint("Search artist or song...");
        // The watcher is registered before filterList is created, so onTextChanged checks
        // filterList for null.
        inputText.addTextChangedListener(this);
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addView(inputText);

        filterList = new SearchFilterView(getContext());
        // Zero height with weight 1 lets the list fill the space under the text field.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1;
        filterList.setLayoutParams(layoutParams);
        // Replaces the all-filter sequence set by SearchFilterView's constructor; Contacts is left
        // out, so an empty term never leads to the contact-only view.
        filterList.Show(Arrays.asList(SearchFilterView.Filter.Users, SearchFilterView.Filter.Songs, SearchFilterView.Filter.Following));
        filterList.setOnItemClickListener(this);
        addView(filterList);
    }

    public SearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOrientation(VERTICAL);
        setBackgroundResource(R.color.songtree_background);

        inputText = new EditText(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        inputText.setLayoutParams(layoutParams);
        inputText.setBackgroundResource(R.drawable.songtree_edit_text_bg);
        inputText.setHint("Search artist or song...");
        inputText.addTextChangedListener(this);
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addView(inputText);

        filterList = new SearchFilterView(getContext());
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1;
        filterList.setLayoutParams(layoutParams);
        filterList.Show(Arrays.asList(SearchFilterView.Filter.Users, SearchFilterView.Filter.Songs, SearchFilterView.Filter.Following));
        filterList.setOnItemClickListener(this);
        addView(filterList);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setOrientation(VERTICAL);
        setBackgroundResource(R.color.songtree_background);

        inputText = new EditText(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        inputText.setLayoutParams(layoutParams);
        inputText.setBackgroundResource(R.drawable.songtree_edit_text_bg);
        inputText.setHint("Search artist or song...");
        inputText.addTextChangedListener(this);
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addView(inputText);

        filterList = new SearchFilterView(getContext());
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1;
        filterList.setLayoutParams(layoutParams);
        filterList.Show(Arrays.asList(SearchFilterView.Filter.Users, SearchFilterView.Filter.Songs, SearchFilterView.Filter.Following));
        filterList.setOnItemClickListener(this);
        addView(filterList);
    }

    private void ShowKeyboard()
    {
        // The keyboard is requested only when the field gains focus.
        if (!inputText.requestFocus())
        {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
    }


    public void SetListener(Listener newListener)
    {
        listener = newListener;
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Refreshes the results for any text already in the field each time the view is attached.
        String searchTerms = inputText.getEditableText().toString();

        filterList.Search(searchTerms);

        ShowKeyboard();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        SearchResult result = (SearchResult) parent.getItemAtPosition(position);

        // Header rows carry id 0 and are not reported.
        if (result.id != 0 && listener != null)
        {
            listener.OnSearchResultSelected(this, result);
        }

        // The keyboard is closed after every tap, header rows included.
        inputText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {
        Log.i("", "  on text changed:" + charSequence);
        if (filterList == null)
            return;
        // Each edit restarts the whole search chain, and Search cancels the previous chain first.
        filterList.Search(charSequence.toString());
    }
}
