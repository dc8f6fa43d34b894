/*
 * Lists a song's comments in a ListView whose footer holds a mention-aware text field and a send
 * button. SetSongInfo requests the comments. OnCommentsReceived creates the adapter on first use,
 * replaces its rows, and gives every comment author to the MentionManager as a mention candidate.
 * Sending ensures the user is logged in, then posts the parsed text; on success it clears the
 * field and reloads through SetSongInfo. SetSongInfo must therefore be called before any post.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.tuner.R;

import java.util.ArrayList;
import java.util.List;

public class CommentsView extends ListView implements OnClickListener {
	/**
	 * Optional receiver for avatar clicks. While it is null, OnCommentImageClicked does nothing.
	 */
	private Listener listener = null;
	
	RelativeLayout footer = null;
	MentionsEditText textEdit = null;
	ImageButton sendButton = null;
	
	/**
	 * theMentionEdit and textEdit are assigned the same field.
	 */
	MentionsEditText theMentionEdit;
	ArrayList<UserMentionable> commentAuthors;
	MentionManager mentionManager;

	/**
	 * True while a post is in flight. It blocks further posts until OnCommentPosted clears it, so
	 * a double tap sends one comment.
	 */
	private boolean postingComment = false;
	private SongInfo sInfo = null;
	private CommentsListAdapter commentsAdapter = null;
	
	// The callback interface
    public interface Listener
    {
        public void OnCommentAvatarClicked(CommentInfo info);
    }
    public CommentsView(Context context) {
		super(context);
		Init(context);
	}

	public CommentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	public CommentsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(context);
	}

	private MentionsEditText GetEditText()
	{
		return textEdit;
	}
	private ImageButton GetSendButton()
	{
		return sendButton;
	}
	private void Init(Context context)
	{
		SetupView();
		SetupListeners();
	}

	private void SetupListeners()
	{
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!SongtreeApi.HaveUserToken()) {
					// The context must be an Activity to host the login dialog. After a successful
					// login, the post continues without another tap.
					SongtreeLoginDialog.CreateAndShow((Activity) getContext(), new SongtreeLoginDialog.SongActionContinuation() {
						@Override
						public void OnLoginSuccessful() {
							DoPostComment();
						}
					}, false);
				} else {
					DoPostComment();
				}
			}
		});
	}

	private void SetupView()
	{
		mentionManager = new MentionManager(getContext(), "cities-memory");
		this.setBackgroundColor(getResources().getColor(R.color.songtree_background));
		// Removes the divider drawable but keeps a 3 dp gap between rows.
		this.setDivider(null);
		setDividerHeight(RenderingUtils.DipToPix(3));

		int pad = RenderingUtils.DipToPix(4);
		this.setPadding(pad, pad, pad, pad);

		footer = new RelativeLayout(getContext());
		android.widget.AbsListView.LayoutParams footerLP = new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		footer.setLayoutParams(footerLP);

		int footerPad = RenderingUtils.DipToPix(34);
		footer.setPadding(0, 0, 0, footerPad);

		int margin = RenderingUtils.DipToPix(5);
		
		sendButton = new ImageButton(getContext());
		int sendButtonSize = RenderingUtils.DipToPix(35);
		RelativeLayout.LayoutParams sendButtonLP = new RelativeLayout.LayoutParams(sendButtonSize, sendButtonSize);
		
		sendButtonLP.setMargins(margin, margin, margin, margin);
		sendButtonLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		sendButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		sendButton.setLayoutParams(sendButtonLP);
		
		sendButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		sendButton.setPadding(pad, pad, pad, pad);
		// The text field's layout rules refer to id 666, placing the field left of the button and
		// aligning their bottom edges.
		sendButton.setId(666);
		sendButton.setBackgroundResource(R.drawable.songtree_image_button_bg);
		sendButton.setImageResource(R.drawable.paper_plane);
		
		footer.addView(sendButton);
		
		theMentionEdit = textEdit = new MentionsEditText(getContext());
		RelativeLayout.LayoutParams textEditLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		textEditLP.setMargins(margin, margin, 0, margin);
		textEditLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		textEditLP.addRule(RelativeLayout.LEFT_OF, 666);
		textEditLP.addRule(RelativeLayout.ALIGN_BOTTOM, 666);
		textEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
		textEdit.setLayoutParams(textEditLP);
		textEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		textEdit.setHint("Add your comment...");
		textEdit.setBackgroundResource(R.drawable.songtree_edit_text_bg);
		// MentionManager prepares the field for mentions. Its candidate list is filled later from
		// comment authors.
		mentionManager.SetupMentionEdit(textEdit);
		footer.addView(textEdit);
		
		// The footer is added during construction, before OnCommentsReceived sets any adapter;
		// older ListView versions accept footers only before setAdapter.
		GetListView().addFooterView(footer);
	}
	public void Clear()
	{
		if(commentsAdapter != null)
			commentsAdapter.clear();
	}
	public void ClearCommentField()
	{
		if(textEdit != null)
			textEdit.setText("");
	}
	void DoPostComment()
	{
		// Checked again because the login continuation also ends up here.
		if (!SongtreeApi.HaveUserToken())
			return;

		// The message is read from the field with its mentions parsed. Null or empty text, or a
		// post already in progress, sends nothing.
		String msg = UserMentionable.GetParsedMessage(GetEditText());
		if (msg != null && !msg.isEmpty() && !postingComment) {
			postingComment = true;
			// sInfo must already have been set by SetSongInfo. The result arrives in
			// OnCommentPosted.
			SongtreeApi.PostComment(sInfo.id, SongtreeApi.GetUserToken(), msg, 0, apiListener);
		}
	}
	public ListView GetListView()
	{
		return this;
	}
	public void OnCommentImageClicked(CommentInfo info)
	{
		if(listener != null)
		{
			listener.OnCommentAvatarClicked(info);
		}
	}
	public void SetListener(Listener lst)
	{
		listener = lst;
	}
	public void SetSongInfo(SongInfo si)
	{
		sInfo = si;
		// Each call refetches the full list, and the posting flow reuses this to show a new
		// comment.
		SongtreeApi.GetComments(sInfo.id, apiListener);
	}
	@Override
	public void onClick(View v) {
	}

	SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
		@Override
		public void OnCommentsReceived(List<CommentInfo> comments){
			// A null list leaves the current rows untouched.
			if(comments == null)
				return;
			if(commentsAdapter == null) {
				commentsAdapter = new CommentsListAdapter(getContext(), new ArrayList<CommentInfo>());
				GetListView().setAdapter(commentsAdapter);
			}

			// The rows are replaced rather than merged, so they match the latest response.
			commentsAdapter.clear();
			commentsAdapter.addAll(comments);
			// set user ids for mentions
			commentAuthors = new ArrayList<>();
			for (CommentInfo comment : comments)
			{
				// One mentionable per comment, so an author with several comments is added several
				// times.
				commentAuthors.add(new UserMentionable(comment.screenName, comment.senderId, comment.senderAvatar));
			}
			mentionManager.setExtraMentionables(commentAuthors);
			// After the candidates change, old results are reset and the search is run again so
			// the suggestions include the new authors.
			mentionManager.resetResults();
			mentionManager.UpdateSearchResult();
		}
		@Override
		public void OnCommentPosted(boolean success, int commentId) {

			// Cleared on both outcomes, so a failed post can be retried.
			postingComment = false;
			if (success)
			{
				ClearCommentField();
				SetSongInfo(sInfo);
			}

			else
				QuickAlert.Toast("Cannot send comment, please try again...");
		}
	};

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		apiListener.CancelAllRequests();
	}

	public class CommentsListAdapter extends ArrayAdapter<CommentInfo> {

		public CommentsListAdapter(Context context, List<CommentInfo> items) {
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentInfoView commentView;
			// A reused row is cast back to CommentInfoView, which relies on this adapter producing
			// only that type. Every row is rebound through SetCommentInfo, which also starts a new
			// avatar request.
			if (convertView == null)
			{
				commentView = new CommentInfoView(getContext());
			}
			else
				commentView = (CommentInfoView) convertView;

			CommentInfo item = getItem(position);
			commentView.SetCommentInfo(item);
			return commentView;
		}
	}
}
