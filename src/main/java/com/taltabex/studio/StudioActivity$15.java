package com.taltabex.studio;

import android.app.Activity;
import android.view.View;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.nString;
import com.taltabex.common.utils.Font;

import java.util.ArrayList;

/**
 * Help button handler: shows a two-item menu that either starts the tutorial or toggles help.
 */
class StudioActivity$15 implements View.OnClickListener {
	
	final StudioActivity studio;

	StudioActivity$15(StudioActivity studioActivity, Activity activity) {
		studio = studioActivity;
		context = activity;
	}

	@Override
	  public void onClick(View v) {
	    final Activity context = this.context;
	    
	    ListPopupMenu popup = new ListPopupMenu(studio.findViewById(R.id.button_togglehelp));
	    popup.setDelegate(id -> {
	        switch (id) {
	        case 0: {
	          AnalyticsTracker.SendEvent("Help", "Tutorial_from_help");

	          studio.StartTutorial();
	          break;
	        }
	        case 1:
	          studio.ToggleHelp();
	          break;
	        default: break;
	        }
	    });
	    popup.SetTextSize(20);
	    popup.SetItemsCheckable(false);
	    popup.SetFont(Font.Montserrat(context));
	    // The three lists are parallel, one entry per menu item at the same index.
	    ArrayList<String> strings = new ArrayList<String>();
	    ArrayList<Integer> ids = new ArrayList<Integer>();
	    ArrayList<Long> lemptyIds = new ArrayList<Long>();
	    strings.add(nString.get(58193));
	    ids.add(0);
	    lemptyIds.add(0L);
	    strings.add(nString.get(40302));
	    ids.add(0);
	    lemptyIds.add(0L);
	    
	    popup.SetItems(strings, ids, lemptyIds);
	    studio.findViewById(R.id.button_togglehelp);
	    popup.SetShowAsDropdown(false);
	    popup.Show(false);
	  }

	private final Activity context;
	  
}
