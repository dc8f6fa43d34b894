/*
 * Hosts the community screen. It inflates a layout holding a SongtreeCommunityFragment and starts
 * the notification registration service. Activity results, back presses, new intents, and studio
 * wizard and cover list callbacks are all handed to that fragment. Each forwarding method looks
 * the fragment up again by its id.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.dummy.CoverArtistItemsList;
import com.taltabex.songtree.notifications.SongtreeRegistrationIntentService;
import com.taltabex.tuner.R;

public class CommunityActivityFullscreen extends Activity
		implements SongtreeStudioWizard.OnFragmentInteractionListener, SongtreeCoverListFragment.OnCoverListFragmentInteractionListener {
	static String TAG = CommunityActivityFullscreen.class.getSimpleName();
	
	private void SetupNotificationSystem() {
		
		Intent serviceRefesh = new Intent(CommunityActivityFullscreen.this, SongtreeRegistrationIntentService.class);
		startService(serviceRefesh);

	}	
	
	SongtreeCommunityFragment GetCommunity()
	{
		// Returns the fragment declared in the layout; every caller assumes it exists.
		return (SongtreeCommunityFragment)getFragmentManager().findFragmentById(R.id.songtree_root_fragment);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnIntent) {
		
		// The fragment sees the result before the base class handles it.
		GetCommunity().onActivityResult(requestCode, resultCode, returnIntent);
		
		super.onActivityResult(requestCode, resultCode, returnIntent);
	}

	@Override
	public void onBackPressed() {
		// The fragment returns true when it consumed the back press; only otherwise does the
		// default back handling run.
		if(!GetCommunity().onBackPressed())
			super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songtree_community_fullscreen_layout);

		SetupNotificationSystem();
	}
	
	@Override
	public void onCoverListFragmentInteraction(CoverArtistItemsList.CoverArtistItem sItem, boolean recent) {
		GetCommunity().setCoverArtistIdToFilter(sItem.id);
		// The chosen artist id is stored as a filter first. The IsSongtree check then decides
		// between opening that artist's page with the recent flag and showing the song list.
		if(DiapasonApp.IsSongtree())
			GetCommunity().GetContentFragment().LoadCoverArtistPage(sItem.id, recent);
		else
			GetCommunity().ShowSongListFromActivity();
	}
	
	@Override
	public void onFragmentInteraction(SongtreeStudioWizard.WizardResult result) {
		switch(result)
		{
		case WIZARD_RESULT_NEW_SONG:
			GetCommunity().RecordNewSong();
			break;
		case WIZARD_RESULT_SING_ON_COVER:
			GetCommunity().GetContentFragment().ShowCoversList(true);
			break;
		case WIZARD_RESULT_SING_ON_ORIGINAL:
			GetCommunity().GetContentFragment().LoadSongsPageLookingForVocals();
			break;
		case WIZARD_RESULT_COVER:
			GetCommunity().GetContentFragment().ShowCoversList(false);
			break;
		// Any other wizard result opens the plain songs page.
		default:
			GetCommunity().GetContentFragment().LoadSongsPage();
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "PLAYSERV - onNewIntent()");

		super.onNewIntent(intent);
		// Sets the stored intent to null, so getIntent returns null from here on, then passes the
		// new intent to the fragment.
		setIntent(null);

		GetCommunity().onNewIntent(intent);
	}
}
