/*
 * Shows search results as a list filled by a chain of search steps that run one after another.
 * Search clears the list and walks searchSequence through PerformNextSearchStep, and each step
 * shares the searchStep index. A Contacts step filters the address-book entries loaded in the
 * constructor. Songs, Users and Following steps send a SongtreeApi request, and apiListener
 * handles each response by appending a header row and the results, then starting the next step.
 * Result groups therefore appear in sequence order, each under its own header, and Show sets the
 * sequence that the next Search uses.
 */
package com.taltabex.songtree;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.utils.Font;
import com.taltabex.tuner.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchFilterView extends ListView
{
    private static final String TAG = "SearchFilterView";

    /**
     * Show expands All to every constant declared before it, so All must stay last and new filters
     * must be added above it.
     */
    public enum Filter
    {
        Songs,
        Users,
        Contacts,
        Following,
        All
    }

    /**
     * Backs the list: every step appends to it, and Search clears it before a new chain starts.
     */
    private SearchResultsAdapter resultsAdapter = null;
    /**
     * Address-book entries with an email address, read in each constructor; this class only
     * filters them afterwards and does not reload them.
     */
    private ArrayList<SearchResult> allContacts = null;
    /**
     * When true, an empty term lists every contact instead of matching them, and Search then shows
     * only that list without running the other steps.
     */
    private boolean showUnfilteredContacts = true;

    /**
     * Ordered steps a search runs, replaced by Show.
     */
    private List<Filter> searchSequence = new ArrayList<Filter>();
    /**
     * Index into searchSequence of the running step; Search sets it to -1 so the pre-increment in
     * PerformNextSearchStep lands on index 0.
     */
    private int searchStep = 0;
    /** The term of the running search. The chain goes on with it, as the Following step asks with none. */
    private String searchTerm = "";

    public SearchFilterView(Context context)
    {
        super(context);

        // Rows sit 2dp apart with a 1dp border, and the default sequence is every filter; all
        // three constructors do the same setup.
        setBackgroundResource(R.color.songtree_background);
        setDivider(null);
        int borderWidth = RenderingUtils.DipToPix(1);
        setDividerHeight(borderWidth * 2);
        setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

        // FilterContacts iterates this list directly, and getNameEmailDetails returns a list on
        // every path that returns.
        allContacts = getNameEmailDetails();

        setAdapter(resultsAdapter = new SearchResultsAdapter(getContext()));

        Show(Filter.All);
    }

    public SearchFilterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setBackgroundResource(R.color.songtree_background);
        setDivider(null);
        int borderWidth = RenderingUtils.DipToPix(1);
        setDividerHeight(borderWidth * 2);
        setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

        allContacts = getNameEmailDetails();

        setAdapter(resultsAdapter = new SearchResultsAdapter(getContext()));

        Show(Filter.All);
    }

    public SearchFilterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setBackgroundResource(R.color.songtree_background);
        setDivider(null);
        int borderWidth = RenderingUtils.DipToPix(1);
        setDividerHeight(borderWidth * 2);
        setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

        allContacts = getNameEmailDetails();

        setAdapter(resultsAdapter = new SearchResultsAdapter(getContext()));

        Show(Filter.All);
    }


    private void ClearAdapter()
    {
        resultsAdapter.clear();
    }

    /**
     * Appends the contacts matching searchTerm under a "My Contacts" header, then advances the
     * chain. A contact matches when its name or address contains the term, ignoring case: "ann"
     * matches both "Joanne" and "Ann Lee". When nothing matches, neither the header nor any rows
     * are added, but the chain still moves on.
     */
    private void FilterContacts(String searchTerm)
    {
        // Header rows use type None and id 0: SearchView ignores taps on id 0, and
        // SearchResultView draws None rows without an image.
        SearchResult header = new SearchResult();
        header.type = SearchResult.Type.None;
        header.id = 0;
        header.name = "My Contacts";

        // just show the original unfiltered contacts
        if (searchTerm.isEmpty() && showUnfilteredContacts)
        {
            // This branch returns without calling PerformNextSearchStep, so no later step in the
            // sequence runs.
            resultsAdapter.add(header);
            resultsAdapter.addAll(allContacts);
            return;
        }

        ArrayList<SearchResult> filteredResults = new ArrayList<SearchResult>();

        // add contacts header
        filteredResults.add(header);

        // collect all the contacts satisfying the search term
        for (SearchResult e : allContacts)
        {
            if (e.name.toLowerCase().contains(searchTerm.toLowerCase()) || e.mail.toLowerCase().contains(searchTerm.toLowerCase()))
            {
                filteredResults.add(e);
            }
        }

        // if we have more results than just the header
        if (filteredResults.size() > 1)
        {
            resultsAdapter.addAll(filteredResults);
        }

        // Contacts are filtered synchronously, so the next step starts right away rather than from
        // a response callback.
        PerformNextSearchStep(searchTerm);
    }

    /**
     * Advances searchStep and runs that step. Songs and Users need a term, so with an empty one
     * they recurse straight to the next step; Following always asks with no query and the user's
     * token. With [Users, Songs, Following] and term "", steps 0 and 1 are skipped and step 2
     * sends its request. Its response calls back here, moves to 3 and stops because 3 equals the
     * size. Remote steps return after sending, and the chain resumes in
     * apiListener.OnSearchResponse.
     */
    void PerformNextSearchStep(String searchTerm)
    {
        // The index moves before the bounds check, so a finished chain leaves searchStep equal to
        // the sequence size.
        if(++searchStep>=searchSequence.size())
            return;

        switch (searchSequence.get(searchStep))
        {
            case Songs:
                if (searchTerm.isEmpty())
                {
                    PerformNextSearchStep(searchTerm);
                }
                else
                {
                    SongtreeApi.Search(SongtreeApi.SearchAction.Song, searchTerm, "", apiListener);
                }
                break;
            case Users:
                if (searchTerm.isEmpty())
                {
                    PerformNextSearchStep(searchTerm);
                }
                else
                {
                    SongtreeApi.Search(SongtreeApi.SearchAction.User, searchTerm, "", apiListener);
                }
                break;
            case Contacts:
                FilterContacts(searchTerm);
                break;
            case Following:
                SongtreeApi.Search(SongtreeApi.SearchAction.Following, "", SongtreeApi.GetUserToken(), apiListener);
                break;
            // Only Filter.All could land here, and Show never puts All into the sequence.
            default:
                Log.e(TAG, "Error: unhandled search filter case");
                break;
        }
    }

    /**
     * Starts a new search for term, replacing whatever the list showed; a null term leaves the
     * list untouched.
     */
    public void Search(String term)
    {
        if (term == null)
        {
            return;
        }

        // Pending requests of the previous chain are cancelled first; then the list is emptied and
        // the term is stored for the steps that resume from responses.
        apiListener.CancelAllRequests();
        ClearAdapter();
        searchTerm = term;

        // With an empty term, unfiltered contacts enabled and Contacts in the sequence, only the
        // full contact list is shown; otherwise the chain restarts from the first step.
        if (!(term.isEmpty() && showUnfilteredContacts && searchSequence.contains(Filter.Contacts)))
        {
            searchStep=-1;
            PerformNextSearchStep(term);
        }
        else
        {
            FilterContacts("");
        }
    }

    /**
     * Wraps one filter in a list; Show(Filter.All) yields the full sequence.
     */
    public void Show(Filter what)
    {
        Show(Arrays.asList(new Filter[]{what}));
    }

    /**
     * Replaces the step sequence, which takes effect at the next Search. If the list contains All,
     * the other entries are ignored and the sequence becomes every constant before All in
     * declaration order: Songs, Users, Contacts, Following. Otherwise the entries are used in the
     * given order, duplicates included.
     */
    public void Show(List<Filter> what)
    {
        searchSequence.clear();

        if(what.contains(Filter.All))
        {
            final Filter[] values = Filter.values();
            for(int i=0; i<Filter.All.ordinal(); i++)
                searchSequence.add(values[i]);
        }
        else
        {
            searchSequence.addAll(what);
        }
    }

    /**
     * Replaces the list with a ready-made ranking and bypasses the search chain; a null ranking
     * just empties the list.
     */
    public void ShowTheseResults(List<SearchResult> ranking)
    {
        if (resultsAdapter == null)
        {
            return;
        }

        resultsAdapter.clear();
        if (ranking != null)
        {
            resultsAdapter.addAll(ranking);
        }
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the email rows from the contacts provider and turns each distinct address into a Mail
     * result. Rows are sorted with display names lacking '@' first, then names containing '@',
     * then by name and by address ignoring case. When an address repeats, case-insensitively, the
     * first row in that order is kept. On a SecurityException or NullPointerException the message
     * is logged and the entries gathered so far are returned.
     */
    public ArrayList<SearchResult> getNameEmailDetails()
    {
        ArrayList<SearchResult> arrayList = new ArrayList<SearchResult>();
        String exMsg = "Security exception getting contacts for invite";
        try
        {
            Set<String> existingMails = new HashSet<String>();
            Context context = getContext();
            if (context == null)
                return arrayList;
            ContentResolver cr = context.getContentResolver();
            if (cr == null)
                return arrayList;
            // The column order fixes the indexes read below: 1 is the display name and 3 is the
            // address.
            String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Email._ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,};
            String order = "CASE WHEN "
                    + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                    + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                    + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                    + ", "
                    + ContactsContract.CommonDataKinds.Email.DATA
                    + " COLLATE NOCASE";
            // Skips rows whose address is empty.
            String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
            Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
            if (cur == null)
                return arrayList;
            if (cur.moveToFirst())
            {
                do
                {
                    String name = cur.getString(1);
                    String mail = cur.getString(3);

                    // keep unique only
                    if (existingMails.add(mail.toLowerCase()))
                    {
                        SearchResult nameEmailDetail = new SearchResult();
                        nameEmailDetail.type = SearchResult.Type.Mail;
                        nameEmailDetail.name = name;
                        nameEmailDetail.mail = mail;
                        arrayList.add(nameEmailDetail);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
            return arrayList;
        } catch (NullPointerException ex)
        {
            exMsg = "Null pointer exception getting contacts for invite";
        } catch (SecurityException ex)
        {
        }
        Log.i(TAG, exMsg);
        return arrayList;
    }

    /**
     * Draws each item with a SearchResultView; the 0 resource id given to ArrayAdapter is not used
     * because getView builds the rows itself.
     */
    public static class SearchResultsAdapter extends ArrayAdapter<SearchResult>
    {
        public SearchResultsAdapter(Context context)
        {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is refilled, and a new one is built only when convertView is null.
            SearchResultView resultView = (SearchResultView) convertView;

            if (resultView == null)
            {
                resultView = new SearchResultView(getContext());
            }

            resultView.SetResult(getItem(position));
            return resultView;
        }
    }

    /**
     * One list row, inflated from the search_result layout with rank, image, name and a
     * rank-change badge. Each row owns its image listener, so an image reply updates only the row
     * that asked for it.
     */
    public static class SearchResultView extends LinearLayout
    {
        private TextView rank;
        private ImageView image;
        private TextView text;
        private TextView arrow;
        private TextView deltapos;
        private TextView score;

        private SongtreeApi.RequestListener apiListener;

        public SearchResultView(Context context)
        {
            super(context);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.search_result, this);

            rank = findViewById(R.id.searchres_position);
            image = findViewById(R.id.searchres_image);
            text = findViewById(R.id.searchres_text);
            arrow = findViewById(R.id.searchres_deltapos_arrow);
            deltapos = findViewById(R.id.searchres_deltapos);
            score = findViewById(R.id.searchres_score);

            // The arrow shows caret glyphs taken from string resources, which render with this
            // icon typeface.
            arrow.setTypeface(Font.Awesome(getContext()));
            apiListener = new SongtreeApi.RequestListener()
            {
                @Override
                void OnImageReceived(boolean success, String imagePath, int id)
                {
                    if (success && imagePath != null)
                    {
                        // Clearing the URI first makes ImageView load again even when the new path
                        // equals the old one.
                        image.setImageURI(null);
                        image.setImageURI(Uri.parse(imagePath));
                    } else
                    {
                        image.setImageResource(R.drawable.default_avatar);
                    }
                }
            };
        }

        public SearchResultView(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.search_result, this);

            rank = findViewById(R.id.searchres_position);
            image = findViewById(R.id.searchres_image);
            text = findViewById(R.id.searchres_text);
            arrow = findViewById(R.id.searchres_deltapos_arrow);
            deltapos = findViewById(R.id.searchres_deltapos);
            score = findViewById(R.id.searchres_score);

            arrow.setTypeface(Font.Awesome(getContext()));
            apiListener = new SongtreeApi.RequestListener()
            {
                @Override
                void OnImageReceived(boolean success, String imagePath, int id)
                {
                    if (success && imagePath != null)
                    {
                        image.setImageURI(null);
                        image.setImageURI(Uri.parse(imagePath));
                    } else
                    {
                        image.setImageResource(R.drawable.default_avatar);
                    }
                }
            };

        }

        public SearchResultView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.search_result, this);

            rank = findViewById(R.id.searchres_position);
            image = findViewById(R.id.searchres_image);
            text = findViewById(R.id.searchres_text);
            arrow = findViewById(R.id.searchres_deltapos_arrow);
            deltapos = findViewById(R.id.searchres_deltapos);
            score = findViewById(R.id.searchres_score);

            arrow.setTypeface(Font.Awesome(getContext()));
            apiListener = new SongtreeApi.RequestListener()
            {
                @Override
                void OnImageReceived(boolean success, String imagePath, int id)
                {
                    if (success && imagePath != null)
                    {
                        image.setImageURI(null);
                        image.setImageURI(Uri.parse(imagePath));
                    } else
                    {
                        image.setImageResource(R.drawable.default_avatar);
                    }
                }
            };

        }

        /**
         * Shows a placeholder when the name is missing, empty or the literal text "null":
         * "Untitled" for songs and "Anonymous" for every other type.
         */
        private void SetText(String newText, SearchResult.Type type)
        {
            if (newText == null || newText.isEmpty() || newText.equalsIgnoreCase("null"))
            {
                if (type == SearchResult.Type.Song)
                {
                    text.setText("Untitled");
                } else
                {
                    text.setText("Anonymous");
                }
            } else
            {
                text.setText(newText);
            }
        }

        void SetScore(double points)
        {
        }

        /**
         * Shows how far the row moved in the ranking. A value of 0 hides the badge, and a value
         * above 100 shows a NEW ENTRY label with no arrow. Otherwise a green up caret marks a rise
         * and a red down caret marks a fall, beside the distance: -3 gives a red down caret and
         * "3". Size and colour are set on every call because a recycled row keeps the previous
         * row's values.
         */
        void SetDeltaPos(int p)
        {
            final int green = 0xff14a29d;
            final int red = 0xffff6101;

            arrow.setVisibility(p != 0 ? VISIBLE : GONE);
            deltapos.setVisibility(p != 0 ? VISIBLE : GONE);

            if (p == 0)
                return;

            final int color = (p > 0 ? green : red);

            if (p > 100)
            {
                arrow.setVisibility(GONE);
                deltapos.setText("  NEW\nENTRY");
                deltapos.setTextColor(0xffb4ce77);
                deltapos.setTextSize(10);
            } else
            {
                deltapos.setTextSize(14);
                arrow.setTextColor(color);
                arrow.setText(p > 0 ? R.string.fa_caret_up : R.string.fa_caret_down);
                deltapos.setTextColor(color);
                deltapos.setText(Integer.toString(p > 0 ? p : -p));
            }
        }

        void SetRank(int r)
        {
            // A rank of 0 or less hides the field, though its text is still set.
            rank.setVisibility(r > 0 ? VISIBLE : GONE);
            rank.setText(Integer.toString(r));
        }


        /**
         * Sets every part of the row again, because the row may have been showing another result.
         */
        public void SetResult(SearchResult result)
        {
            SetText(result.name, result.type);
            SetScore(result.coolFactor);
            SetRank(result.coolRank);
            SetDeltaPos(result.deltaPos);

            switch (result.type)
            {
                case User:
                case Song:
                    image.setVisibility(VISIBLE);
                    setBackgroundResource(R.color.songtree_box_background);
                    // Cancels this row's earlier image requests before asking for the new avatar,
                    // since the row may be recycled from another result.
                    apiListener.CancelAllRequests();
                    SongtreeApi.GetImage(result.avatar, result.id, apiListener);
                    break;
                case Mail:
                    image.setVisibility(VISIBLE);
                    setBackgroundResource(R.color.songtree_box_background);
                    apiListener.CancelAllRequests();
                    image.setImageResource(R.drawable.default_avatar);
                    break;
                // Header rows get no image and a brighter background.
                case None:
                    image.setVisibility(GONE);
                    setBackgroundResource(R.color.songtree_background_bright);
                    break;
            }
        }
    }

    /**
     * Receives the replies of the Songs, Users and Following steps.
     */
    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener()
    {
        // process search results
        @Override
        void OnSearchResponse(SongtreeApi.SearchAction what, String query, String nextToken, List<SearchResult> result)
        {
            // A null result ends the chain here, and no later step runs.
            if (result == null)
                return;

            // An empty result adds no header, but the chain still moves on below.
            if (result.size() != 0)
            {
                // add a label marker for the category returned by the api call
                SearchResult header = new SearchResult();
                header.type = SearchResult.Type.None;
                header.id = 0;

                // choose a label name according to the category
                String label = null;
                switch (what)
                {
                    case Song:
                        label = "Songs";
                        break;
                    case User:
                        label = "Artists";
                        break;
                    case Following:
                        label = "Followed artists";
                        break;
                    default:
                        label = what.name();
                        break;
                }

                header.name = label;
                resultsAdapter.add(header);
                resultsAdapter.addAll(result);
            }

            // Starts the next step, so each step's rows come after the previous step's rows in the
            // list.
            PerformNextSearchStep(searchTerm);
        }
    };
}
