/*
 * Renders one comment row: a small avatar on the left, the commenter's name and message to its
 * right, and a relative date below. SetCommentInfo fills all three from a CommentInfo. It turns
 * the name into a tappable mention and fetches the avatar asynchronously through SongtreeApi into
 * apiListener. The static setTextViewHTML scans the text for sngtr_mention tags and turns each
 * into a coloured ClickableSpan that opens that user's profile. Requests made through apiListener
 * are cancelled when the row leaves the window.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.TimeHelper;
import com.taltabex.tuner.R;

public class CommentInfoView extends RelativeLayout {

	public CommentInfoView(Context context) {
		super(context);
		Init();
	}

	public CommentInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public CommentInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}
	
	ImageView avatar = null;
	TextView comment = null;
	TextView date = null;
	CommentInfo cInfo = null;
	/**
	 * Receives the avatar image. A failed request or a null file shows the default avatar instead.
	 */
	private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
		@Override
		public void OnImageReceived(boolean success, String file, int avatarId) {
			if (success && file != null) {
				//update if send completed
				avatar.setImageURI(null);
				// Clearing the URI first matters because ImageView skips reloading when it is
				// given the same URI again. Without it, a changed file at an unchanged path would
				// not redraw.
				avatar.setImageURI(Uri.parse(file));
			} else {
				avatar.setImageResource(R.drawable.default_avatar);
			}
		}
	};


	private void SetAvatar()
    {
        // Requests the sender's avatar by its key and sender id; the image is set later in
        // apiListener.
        SongtreeApi.GetImage(cInfo.senderAvatar, cInfo.senderId, apiListener);
    }
	private void SetCommentTextView(String name, String comment, int senderId)
	{
		// A missing name, including the literal text "null", shows as Anonymous.
		if(name==null || name.isEmpty() || name.equalsIgnoreCase("null"))
			name = "Anonymous";
		// Wraps the name in the same tag that setTextViewHTML parses, so the name becomes a link
		// to the sender's profile. For example, sender 42 named Ann gives sngtr_mention id="42"
		// around Ann, then a space, then the message.
		String mention = "<sngtr_mention id=\""+Integer.toString(senderId)+"\">"+name+"</sngtr_mention> ";
		String html = mention+comment;
		setTextViewHTML(this.comment , html, this.getResources().getColor(R.color.songtree_main));
	}
	private void SetDate(String date)
	{
		// TimeHelper turns the stored date string into a distance from the current time.
		CharSequence strDate = TimeHelper.TimeDistanceFromNow(date);
		this.date.setText(strDate);
	}
	public static void setTextViewHTML(TextView text, String html, final int linkColor)
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// Before Lollipop, the whole string goes through Html.fromHtml and only its plain text is
		// kept, so those versions show no links.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CharSequence sequence = Html.fromHtml(html);
			ssb.append(sequence.toString());
		}
		else {
			int pos = 0;
			// pos is the index of the first unprocessed character. It becomes -1 once no mention
			// remains, which ends the loop.
			while (pos < html.length() && pos >= 0) {
				int tagStart;
				int mentionId;
				try {
					String appendStr = null;
					tagStart = html.indexOf("<sngtr_mention", pos);
					mentionId = -1;
					// Text before the next tag is appended plain, and when no tag remains the
					// whole tail is appended. A tag that starts exactly at pos appends nothing
					// here.
					if (tagStart > pos) {
						appendStr = html.substring(pos, tagStart);
						ssb.append(appendStr);
					} else if (tagStart == -1) {
						appendStr = html.substring(pos);
						ssb.append(appendStr);
					}
				} catch (StringIndexOutOfBoundsException ex) {
					continue;
				}
				if (tagStart == -1) {
					// no more mentions, the rest has already been appended
					pos = tagStart;
					continue;
				}
				int closeTag;
				int endTag;
				try {
					// closeTag points just past the first > after the tag start, which is where
					// the mention's visible name begins.
					closeTag = html.indexOf(">", tagStart) + 1;
					// Spaces are removed first. For example, id="42"> gives startId 4 and endId 6,
					// so idText is "42". An empty or non-numeric id leaves mentionId at -1.
					String idAttribute = html.substring(html.indexOf("id", tagStart), closeTag).replace(" ", "");
					int startId = 4; //starts after id="
					int endId = idAttribute.indexOf("\"", startId + 1);
					if (endId != -1) {
						String idText = idAttribute.substring(startId, endId);
						try {
							mentionId = Integer.parseInt(idText);
						} catch (NumberFormatException ex) {
						}
					}
					endTag = html.indexOf("</sngtr_mention>", tagStart);
					// 16 is the length of the closing tag, so pos lands on the first character
					// after it. In the Ann example the span covers Ann, and the next pass appends
					// the space and the message as plain text.
					pos = endTag + 16;
				} catch (StringIndexOutOfBoundsException ex) {
					// A malformed tag makes the rest plain text and stops parsing.
					ssb.append(html.substring(tagStart));
					break;
				}
				try {
					final int userid = mentionId;
					ClickableSpan span = new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							// A tag whose id was missing or not a number still shows as coloured
							// text, but tapping it does nothing.
							if (-1 != userid) {
								SongtreeCommunityFragment.StaticShowUserProfile(userid);
							}
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							// Uses the caller's colour and drops the default link underline.
							ds.setColor(linkColor);
							ds.setUnderlineText(false);
						}
					};
					// With no closing tag after this mention, endTag is -1. The text after the
					// opening tag is then added plain and parsing stops.
					if (endTag < closeTag) {
						ssb.append(html.substring(closeTag));
						break;
					}
					// Only the text between the opening and closing tags gets the span; the tags
					// themselves never reach the output.
					ssb.append(html.substring(closeTag, endTag), span, 0);
				} catch (StringIndexOutOfBoundsException ex) {
				}
			}
		}
		text.setText(ssb);
		// LinkMovementMethod is what lets the ClickableSpans respond to taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}


	void Init()
	{
		setBackgroundResource(R.drawable.songtree_comment_item_bg);

		int pad = RenderingUtils.DipToPix(4);
		setPadding(pad, pad, pad, pad);

		int margin = RenderingUtils.DipToPix(3);

		avatar = new ImageView(getContext());
		int avatarSize = RenderingUtils.DipToPix(33);
		RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
		avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		avatarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		avatarParams.setMargins(margin, margin, margin, margin);
		avatar.setLayoutParams(avatarParams);
		// Ids 1, 2 and 3 are the targets of the sibling layout rules. The comment sits right of
		// the avatar and aligns with its top, and the date sits below the comment and aligns with
		// its left edge.
		avatar.setId(1);
		avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(avatar);

		comment = new TextView(getContext());
		
		RelativeLayout.LayoutParams commentLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		commentLP.addRule(RelativeLayout.RIGHT_OF, 1);
		commentLP.addRule(RelativeLayout.ALIGN_TOP, 1);
		commentLP.setMargins(margin, margin, margin, margin);
		comment.setLayoutParams(commentLP);
		comment.setTextSize(12);
		comment.setId(2);

		addView(comment);

		date = new TextView(getContext());
		RelativeLayout.LayoutParams dateLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		dateLP.addRule(RelativeLayout.ALIGN_LEFT, 2);
		dateLP.addRule(RelativeLayout.BELOW, 2);
		dateLP.setMargins(margin, margin, margin, margin);
		date.setLayoutParams(dateLP);
		date.setId(3);
		date.setTextSize(8);
		date.setTextColor(getResources().getColor(R.color.songtree_text_soft));
		addView(date);
	}
	public void SetCommentInfo(CommentInfo ci)
	{
		// Stored before SetAvatar runs, because SetAvatar reads the sender fields from cInfo.
		cInfo = ci;
		SetCommentTextView(ci.screenName, ci.message, ci.senderId);
		SetAvatar();
		SetDate(cInfo.date);
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels the requests made through apiListener once the row is detached.
		apiListener.CancelAllRequests();
	}
}
