/*
 * Shows one avatar image in a full-screen dialog. When the button flag is set, it also adds two
 * buttons: one deletes that image on the server and the other makes it the main picture. The
 * constructor stores the flag and then builds the whole view tree in Init. Both buttons send
 * imageId and the stored user token through SongtreeApi. On success they notify every registered
 * avatar delegate and close the dialog; an error shows a toast and leaves the dialog open.
 */
package com.taltabex.songtree;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.utils.Font;
import com.taltabex.tuner.R;

public class BigAvatarPopup extends Dialog implements OnClickListener {
	ImageView avatar = null;
	/**
	 * Server id of the shown image. Set it after construction and before either button is tapped,
	 * because both requests read it only at click time.
	 */
	public int imageId;
	public boolean showButtons = false;
	/**
	 * The flag is assigned before Init runs because Init reads it to decide whether the buttons
	 * are built at all. The platform full-screen black theme with no title lets the image cover
	 * the screen.
	 */
	protected BigAvatarPopup(Context context, boolean showButtons) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.showButtons = showButtons;
		Init();
	}
	void Init()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout mainLayout = new RelativeLayout(getContext());
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		avatar = new ImageView(getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Leaves 50 dp free above the image. With FIT_CENTER and adjusted view bounds, the picture
		// scales to fit the remaining space without cropping.
		avatar.setPadding( 0, RenderingUtils.DipToPix(50), 0, 0);
		avatar.setLayoutParams(lp);
		avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
		avatar.setAdjustViewBounds(true);

		// The default avatar stays visible until SetImage replaces it.
		avatar.setImageResource(R.drawable.default_avatar);
		avatar.setId(1003);
		mainLayout.addView(avatar, lp);

		setContentView(mainLayout);
		// The listener is the dialog itself, and its onClick only dismisses, so any tap on the
		// picture closes the popup.
		avatar.setOnClickListener(this);

		if(showButtons)
		{
			TextView deleteButton = new TextView(getContext());
			// The label is icon text, two spaces, then the localized word. The spans below give
			// characters 0 to 2 the icon font and everything after them the app font, so the
			// label's layout must stay in step with those offsets.
			String buttonText = getContext().getText(R.string.fa_trash_o) + "  " + getContext().getText(R.string.delete);
			SpannableStringBuilder ssb = new SpannableStringBuilder(buttonText);
			Typeface awesomeFont = Font.Awesome(getContext());
			ssb.setSpan(new CustomTypefaceSpan("", awesomeFont), 0, 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			Typeface songtreeFont = Font.Songtree(getContext());
			ssb.setSpan(new CustomTypefaceSpan("", songtreeFont), 2, buttonText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			deleteButton.setText(ssb);
			deleteButton.setTextSize(17);
			deleteButton.setGravity(Gravity.CENTER);
			// The background resource must inflate to a GradientDrawable, because the next line
			// casts it to set the fill colour. The delete button gets a fixed opaque colour and
			// the other button a colour resource.
			deleteButton.setBackgroundResource(R.drawable.tags_rounded_corners);
			((GradientDrawable) deleteButton.getBackground()).setColor(0xFFFF8C00);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Delete sits bottom-right and set-main sits bottom-left, so the two buttons occupy
			// opposite lower corners over the image.
			lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			deleteButton.setLayoutParams(lp2);
			deleteButton.setTextColor(Color.WHITE);
			deleteButton.setId(1001);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String userToken = SongtreeApi.GetUserToken();
					// The request is asynchronous. Its result arrives in the listener below, which
					// uses only the error message and ignores noteKeys.
					SongtreeApi.DeleteAvatar(getContext(), imageId, userToken, new SongtreeApi.RequestListener() {
						@Override
						public void OnGenericRequestResult(String[] noteKeys, String errorMessage) {
							// On failure the dialog stays open, so the user can tap again.
							if (errorMessage != null) {
								QuickAlert.ShortToast(errorMessage);
								return;
							}
							//reload avatars
							for (AvatarDelegate del : SongtreeCommunityFragment.avatarDelegate) {
								del.OnAvatarUploadedDelegate();
							}
							dismiss();
						}
					});
				}
			});
			mainLayout.addView(deleteButton, lp2);

			TextView setMainButton = new TextView(getContext());
			buttonText = getContext().getText(R.string.fa_user) + "  " + getContext().getText(R.string.set_main_picture);
			ssb = new SpannableStringBuilder(buttonText);
			awesomeFont = Font.Awesome(getContext());
			ssb.setSpan(new CustomTypefaceSpan("", awesomeFont), 0, 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			songtreeFont = Font.Songtree(getContext());
			ssb.setSpan(new CustomTypefaceSpan("", songtreeFont), 2, buttonText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			setMainButton.setText(ssb);
			setMainButton.setTextSize(17);
			setMainButton.setGravity(Gravity.CENTER);
			setMainButton.setBackgroundResource(R.drawable.tags_rounded_corners);
			((GradientDrawable) setMainButton.getBackground()).setColor(getContext().getResources().getColor(R.color.songtree_main_dark));
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			setMainButton.setLayoutParams(lp3);
			setMainButton.setTextColor(Color.WHITE);
			setMainButton.setId(1002);
			setMainButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String userToken = SongtreeApi.GetUserToken();
					// Same flow as delete, but the request marks imageId as the user's main
					// picture. Success likewise notifies all delegates and dismisses.
					SongtreeApi.SetAvatarMain(getContext(), imageId, userToken, new SongtreeApi.RequestListener() {
						@Override
						public void OnGenericRequestResult(String[] noteKeys, String errorMessage) {
							if (errorMessage != null) {
								QuickAlert.ShortToast(errorMessage);
								return;
							}
							for (AvatarDelegate del : SongtreeCommunityFragment.avatarDelegate) {
								del.OnAvatarUploadedDelegate();
							}
							dismiss();
						}
					});
				}
			});
			mainLayout.addView(setMainButton, lp3);
		}
	}
	public void SetImage(String file)
	{
		// A null path, an empty path and the literal text "null" all fall back to the default
		// avatar.
		if(file == null || file.isEmpty() || file.equalsIgnoreCase("null"))
		{
			avatar.setImageResource(R.drawable.default_avatar);
		}
		else {
			// decodeFile reads the whole file at full size. If the file cannot be decoded it
			// returns null, and that null goes straight to the ImageView.
			Bitmap myBitmap = BitmapFactory.decodeFile(file);
			avatar.setImageBitmap(myBitmap);
		}
	}
	@Override
	public void onClick(View v) {
		dismiss();
	}

}
