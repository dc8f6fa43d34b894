/*
 * Displays the song an AudioPlayer is playing as an overlay panel, with play/pause, like, next and
 * previous buttons, artist and title text, and the member's avatar. The view registers as a
 * listener of the player it is given and updates the play button and song details from player
 * events. Button presses go to the player or to SongActions. Song images and rating replies arrive
 * asynchronously through apiListener, which also broadcasts refreshed song info to the delegates
 * held by SongtreeCommunityFragment. Taps on the panel and the avatar are reported to an optional
 * Listener.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltabex.common.CounterTextButton;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.Tristate;
import com.taltabex.common.TristateImageButton;
import com.taltabex.common.utils.Font;
import com.taltabex.tuner.R;

public class AudioPlayerView extends RelativeLayout implements View.OnClickListener, AudioPlayer.Listener {

    /**
     * The player being controlled, null until SetPlayer is called. onClick checks it before each
     * use.
     */
    private AudioPlayer player = null;
    private Listener listener = null;

    private ImageView GetAvatar() {
        return findViewById(R.id.avatar);
    }

    private TextView GetLabel(int id) {
        return findViewById(id);
    }

    private CounterTextButton GetLikeButton() {
        return findViewById(R.id.like);
    }

    private CounterTextButton GetPreviousButton() {
        return findViewById(R.id.previous_song);
    }

    private CounterTextButton GetNextButton() {
        return findViewById(R.id.next_song);
    }

    private TristateImageButton GetPlayButton() {
        return findViewById(R.id.play);
    }

    private void SetArtistText(String text) {
        GetLabel(R.id.artist).setText(text);
    }

    /**
     * A non-null value is parsed as a URI string. Clearing the URI first makes the ImageView
     * reload even when the new URI equals the one already shown, because it ignores a repeated
     * identical URI. null restores the default avatar.
     */
    private void SetAvatar(String avatar) {
        if (avatar != null) {
            Log.d(TAG, "Player - Set avatar: " + avatar);
            GetAvatar().setImageURI(null);
            GetAvatar().setImageURI(Uri.parse(avatar));
        } else {
            GetAvatar().setImageResource(R.drawable.default_avatar);
        }
    }

    private void SetPlayButtonState(Tristate.State state) {
        GetPlayButton().SetState(state);
    }

    private void SetTitleText(String text) {
        GetLabel(R.id.title).setText(text);
    }

    /**
     * Stores the song in songActions so later like clicks act on it, then fills the labels and
     * highlights the like button from myLike. For a real song the avatar is not set here: GetImage
     * is requested, and the picture is applied when apiListener.OnImageReceived fires, so the
     * previous avatar stays until then. null clears the text and shows the default avatar.
     */
    private void SetVisualInfo(SongInfo sInfo) {
        songActions.sInfo = sInfo;
        if (sInfo == null) {
            SetArtistText("");
            SetTitleText("");
            SetAvatar(null);
        } else {
            songActions.HighlightRatingButtons(sInfo.myLike, GetLikeButton(), null);

            SetArtistText(sInfo.screenname);
            SetTitleText(sInfo.name);
            SongtreeApi.GetImage(sInfo.avatar, sInfo.memberId, apiListener);
        }
    }

    /**
     * All three constructors perform the same setup. Each inflates the layout into this view and
     * makes the panel, play button and avatar clickable. It maps each play-button state to a
     * drawable and gives the like, next and previous buttons the icon font and their colors.
     * songActions is created last and is first read by SetVisualInfo or onAttachedToWindow, both
     * of which run after construction.
     */
    public AudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.songtree_audio_player, this);
        setBackgroundResource(R.color.songtree_overlay_background);
        setOnClickListener(this);
        GetPlayButton().setOnClickListener(this);
        GetAvatar().setOnClickListener(this);

        // Normal shows play, Checked shows pause, and Waiting covers the gap between a play
        // request and the Started event.
        GetPlayButton().SetDrawableResource(Tristate.State.Normal, R.drawable.play_stream);
        GetPlayButton().SetDrawableResource(Tristate.State.Waiting, R.drawable.wait_stream);
        GetPlayButton().SetDrawableResource(Tristate.State.Checked, R.drawable.pause_stream);
        Typeface font = Font.Awesome(getContext());
        GetLikeButton().setTypeface(font);
        GetLikeButton().SetColorIds(R.color.songtree_text_soft, R.color.songtree_accent, R.color.songtree_main);
        GetLikeButton().setOnClickListener(this);
        GetNextButton().setTypeface(font);
        GetNextButton().SetColorIds(R.color.songtree_text_soft, R.color.songtree_accent, R.color.songtree_main);
        GetNextButton().setOnClickListener(this);
        GetPreviousButton().setTypeface(font);
        GetPreviousButton().SetColorIds(R.color.songtree_text_soft, R.color.songtree_accent, R.color.songtree_main);
        GetPreviousButton().setOnClickListener(this);
        songActions = new SongActions();
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.songtree_audio_player, this);
        setBackgroundResource(R.color.songtree_overlay_background);
        setOnClickListener(this);
        GetPlayButton().setOnClickListener(this);
        GetAvatar().setOnClickListener(this);

        GetPlayButton().SetDrawableResource(Tristate.State.Normal, R.drawable.play_stream);
        GetPlayButton().SetDrawableResource(Tristate.State.Waiting, R.drawable.wait_stream);
        GetPlayButton().SetDrawableResource(Tristate.State.Checked, R.drawable.pause_stream);
        Typeface font = Font.Awesome(getContext());
        GetLikeButton().setTypeface(font);
        GetLikeButton().SetColorIds(R.color.songtree_text_soft, R.color.songtree_accent, R.color.songtree_main);
        GetLikeButton().setOnClickListener(this);
        GetNextButton().setTypeface(font);
        GetNextButton().SetColorIds(R.color.songtree_text_soft, R.color.songtree_accent, R.color.songtree_main);
        GetNextButton().setOnClickListener(this);
        GetPreviousButton().setTypeface(font);
        GetPreviousButton().SetColorIds(R.color.songtree_text_soft, R.color.songtree_accent, R.color.songtree_main);
        GetPreviousButton().setOnClickListener(this);
        songActions = new SongActions();
    }



    private static final String TAG = "Player View";
    /**
     * Callbacks for the SongtreeApi requests made by this view: song info, rating posts and avatar
     * images.
     */
    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnSongInfoRetrieved(SongInfo sInfo) {
            // null means the request failed, so a toast is shown. A result marked invalid is
            // dropped silently. A valid result is pushed to every registered delegate before it is
            // stored for SongActions.
            if (sInfo == null) {
                QuickAlert.ShortToast("Can't get song info, please check your connection");
                return;
            }

            if (!sInfo.valid) {
                return;
            }

            for (SongtreeCommunityFragment.SongInfoDelegate receiver : SongtreeCommunityFragment.onSongInfoUpdated) {
                receiver.songInfoUpdated(sInfo);
            }

            songActions.sInfo = sInfo;

        }

        @Override
        public void OnRatingPosted(SongtreeApi.SongRating rating, VoteInfo vote_info) {
            // Passes the posted rating to SongActions along with the like button and this same
            // listener.
            songActions.ProcessRating(rating, vote_info, GetLikeButton(), null, false, this);
        }

        @Override
        public void OnImageReceived(boolean success, String localPath, int memberId) {
            // On success the local path of the downloaded image becomes the avatar. On failure the
            // old avatar stays and a toast is shown.
            if (success) {
                SetAvatar(localPath);
            } else {
                QuickAlert.ShortToast("Can't get user image");
            }
        }
    };

    SongActions songActions;

    public AudioPlayerView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.songtree_audio_player, this);
        setBackgroundResource(R.color.songtree_overlay_background);
        setOnClickListener(this);
        GetPlayButton().setOnClickListener(this);
        GetAvatar().setOnClickListener(this);

        GetPlayButton().SetDrawableResource(Tristate.State.Normal, R.drawable.play_stream);
        GetPlayButton().SetDrawableResource(Tristate.State.Waiting, R.drawable.wait_stream);
        GetPlayButton().SetDrawableResource(Tristate.State.Checked, R.drawable.pause_stream);
        Typeface font = Font.Awesome(getContext());
        GetLikeButton().setTypeface(font);
        GetLikeButton().SetColorIds(R.color.songtree_text_soft, R.color.songtree_accent, R.color.songtree_main);
        GetLikeButton().setOnClickListener(this);
        GetNextButton().setTypeface(font);
        GetNextButton().SetColorIds(R.color.songtree_text_soft, R.color.songtree_accent, R.color.songtree_main);
        GetNextButton().setOnClickListener(this);
        GetPreviousButton().setTypeface(font);
        GetPreviousButton().SetColorIds(R.color.songtree_text_soft, R.color.songtree_accent, R.color.songtree_main);
        GetPreviousButton().setOnClickListener(this);
        songActions = new SongActions();

    }

    /**
     * Events sent to Listener. onClick raises Panel and Avatar.
     */
    enum Event {
        Panel, //The whole panel was clicked
        Close,
        Avatar,
        Overdub
    }

    public interface Listener {
        void OnAudioPlayerViewEvent(AudioPlayerView player, Event event);
    }

    /**
     * Registers with the player each time the view is attached, matching the removal in
     * onDetachedFromWindow, and gives songActions the current context.
     */
    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        if (GetPlayer() != null) {
            GetPlayer().AddListener(this);
        }

        songActions.setContext(getContext());
    }

    @Override
    protected void onDetachedFromWindow(){
        if (GetPlayer() != null) {
            GetPlayer().RemoveListener(this);
        }

        super.onDetachedFromWindow();
    }

    /**
     * Called only after onClick has checked for a player. When playback starts, the button shows
     * Waiting until the player reports Started, which switches it to Checked. When pausing, the
     * button is left for the Pausing event to reset.
     */
    private void TogglePlay() {
        if (GetPlayer().IsPlaying()) {
            GetPlayer().Pause();
        } else {
            SetPlayButtonState(Tristate.State.Waiting);
            GetPlayer().Play();
        }
    }

    @Override
    public void onClick(View view) {
        // A tap on the panel background arrives with view == this and is reported as Panel. It
        // returns before the id switch.
        if (view == this) {
            if (listener != null) {
                listener.OnAudioPlayerViewEvent(AudioPlayerView.this, Event.Panel);
            }
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                if (GetPlayer() != null) {
                    TogglePlay();
                }
                break;
            }
            case R.id.like: {
                // The reply to the rating request comes back through apiListener.OnRatingPosted.
                songActions.OnRatingButtonsClicked(SongtreeApi.SongRating.Like,
                        apiListener, GetLikeButton(), null);
                break;
            }
            case R.id.next_song: {
                if (GetPlayer() != null) {
                    GetPlayer().NextSong();
                }
                break;
            }
            case R.id.previous_song: {
                if (GetPlayer() != null) {
                    GetPlayer().PreviousSong();
                }
                break;
            }
            case R.id.avatar: {
                if (listener != null) {
                    listener.OnAudioPlayerViewEvent(AudioPlayerView.this, Event.Avatar);
                }
                break;
            }
            default: {

            }
        }
    }


    /**
     * From AudioPlayer.Listener
     */
    @Override
    public void OnAudioPlayerEvent(AudioPlayer player, AudioPlayer.Event event, SongInfo sInfo) {
        // Started shows pause. Pausing falls through into the Stopping case, where the check on
        // event sets the button to Normal for both, but only Stopping also refreshes the song
        // details with sInfo. Other events are ignored.
        switch (event) {
            case Started: {
                SetPlayButtonState(Tristate.State.Checked);
                break;
            }
            case Pausing: {
            }
            case Stopping: {
                if (event == AudioPlayer.Event.Stopping) {
                    SetPlayButtonState(Tristate.State.Normal);
                    SetVisualInfo(sInfo);
                } else {
                    SetPlayButtonState(Tristate.State.Normal);
                }
                break;
            }
        }
    }

    public void SetListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void SetPlayer(AudioPlayer player) {
        if (this.player != null && this.player != player) {
            this.player.RemoveListener(this);
        }

        this.player = player;
        if (this.player == null) {
            SetPlayButtonState(Tristate.State.Normal);
            return;
        }

        this.player.AddListener(this);
        SetVisualInfo(this.player.GetPlayingSong());
        SetPlayButtonState(this.player.IsPlaying()?Tristate.State.Checked:Tristate.State.Normal);
    }

    @Override
    public AudioPlayer GetPlayer() {
        return player;
    }
}
