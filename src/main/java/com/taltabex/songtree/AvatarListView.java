/*
 * Shows a row of member avatars for one of three searches: the likers of a song, the members
 * someone follows, or their followers. It extends ImagesListView and fills in its hooks.
 * CallServerApi issues the SongtreeApi search, GetMaxImages caps the avatars at MAX_SHOWN, and
 * AddExtraItems adds a caption with the result count plus an "and N more" note. ShowLikers,
 * ShowFollowing and ShowFollowers start a search through the inherited PerformSearch. The caption
 * and the note are two TextViews created in each constructor.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.tuner.R;

public class AvatarListView extends ImagesListView {

    public AvatarListView(Context context) {
        super(context);

        // The caption is fixed at 110 dp wide and kept to one line. The other two constructors
        // build the same two views.
        label = new TextView(getContext());
        label.setLayoutParams(new LinearLayout.LayoutParams(RenderingUtils.DipToPix(110), LinearLayout.LayoutParams.WRAP_CONTENT));
        label.setTextColor(getResources().getColor(R.color.songtree_text));
        label.setTextSize(13);
        label.setSingleLine();
        label.setClickable(false);

        andMore = new TextView(getContext());
        andMore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        andMore.setTextColor(getResources().getColor(R.color.songtree_text));
        andMore.setTextSize(13);
        andMore.setClickable(false);
    }

    /**
     * A member id of 0 means the signed-in user, so the search sends the user token with an empty
     * id. Any other id, such as 42, is sent as "42" with an empty token. Results go to the
     * inherited apiListener.
     */
    @Override
    protected void CallServerApi(SongtreeApi.SearchAction action, int other_member_id) {
        String token = "";
        String id = "";
        if (other_member_id == 0) {
            token = SongtreeApi.GetUserToken();
        } else {
            id = Integer.toString(other_member_id);
        }
        SongtreeApi.Search(action, id, token, apiListener);
    }

    public AvatarListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        label = new TextView(getContext());
        label.setLayoutParams(new LinearLayout.LayoutParams(RenderingUtils.DipToPix(110), LinearLayout.LayoutParams.WRAP_CONTENT));
        label.setTextColor(getResources().getColor(R.color.songtree_text));
        label.setTextSize(13);
        label.setSingleLine();
        label.setClickable(false);

        andMore = new TextView(getContext());
        andMore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        andMore.setTextColor(getResources().getColor(R.color.songtree_text));
        andMore.setTextSize(13);
        andMore.setClickable(false);
    }

    public AvatarListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        label = new TextView(getContext());
        label.setLayoutParams(new LinearLayout.LayoutParams(RenderingUtils.DipToPix(110), LinearLayout.LayoutParams.WRAP_CONTENT));
        label.setTextColor(getResources().getColor(R.color.songtree_text));
        label.setTextSize(13);
        label.setSingleLine();
        label.setClickable(false);

        andMore = new TextView(getContext());
        andMore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        andMore.setTextColor(getResources().getColor(R.color.songtree_text));
        andMore.setTextSize(13);
        andMore.setClickable(false);
    }

    @Override
    protected void ShowContent() {
        // Refreshes by searching again with the inherited searchType and theId.
        PerformSearch(searchType, theId);
    }

    /**
     * The caption depends on the search type and the result count. For example, 3 likers give
     * "Likes (3)" and none give "No likes yet". Any other search type returns without adding the
     * caption.
     */
    public void AddLabel() {
        String labelText = null;
        switch (searchType) {
            case Likers: {
                if (results == null || results.isEmpty()) {
                    labelText = "No likes yet";
                } else {
                    labelText = "Likes (" + Integer.toString(results.size()) + ")";
                }
                break;
            }
            case Following: {
                if (results == null || results.isEmpty()) {
                    labelText = "Following no one";
                } else {
                    labelText = "Following (" + Integer.toString(results.size()) + ")";
                }
                break;
            }
            case Followers: {
                if (results == null || results.isEmpty()) {
                    labelText = "No followers yet";
                } else {
                    labelText = "Followers (" + Integer.toString(results.size()) + ")";
                }
                break;
            }
            default:
                return;
        }
        label.setText(labelText);
        container.addView(label);
    }

    @Override
    protected void AddExtraItems() {
        AddLabel();
        AddAndMore();
    }

    /**
     * The note counts the results beyond MAX_SHOWN, so 45 results give "  and 15 more...". With 30
     * or fewer results, or null results, its text is empty, but the view is still added to the
     * container.
     */
    public void AddAndMore() {
        String andMoreText = "";
        if (results != null && MAX_SHOWN < results.size()) {
            andMoreText = "  and " + Integer.toString(results.size() - MAX_SHOWN) + " more...";
        }
        andMore.setText(andMoreText);
        container.addView(andMore);
    }

    public void ShowLikers(int songId) {
        PerformSearch(SongtreeApi.SearchAction.Likers, songId);
    }

    public void ShowFollowing(int memberId) {
        PerformSearch(SongtreeApi.SearchAction.Following, memberId);
    }

    public void ShowFollowers(int memberId) {
        PerformSearch(SongtreeApi.SearchAction.Followers, memberId);
    }

    /**
     * The upper bound on avatars shown. It is returned by GetMaxImages and subtracted in
     * AddAndMore to get the hidden count.
     */
    private static int MAX_SHOWN = 30;

    TextView label = null;
    TextView andMore = null;
    @Override
    protected int GetMaxImages() {
        return MAX_SHOWN;
    }
}
