/*
 * A dialog button listener that opens SearchableActivity from the activity that showed the beacon
 * dialog, with a location_search search_type extra. showiBeaconFoundMessage attaches it as the
 * positive button.
 */
package com.lanlalio.app.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanlalio.app.pitzi.android.activity.SearchableActivity;

class SearchLocalClickListener implements DialogInterface.OnClickListener {
    private SearchLocalClickListener() { }
	Activity beaconActiveActivity = null;
	/**
	 * The stored activity is both the Intent's context and the one that starts the search screen.
	 */
	public SearchLocalClickListener(Activity activity) {
		beaconActiveActivity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// after alert dialog searches for local quests if clicked 
		Intent intent = new Intent(beaconActiveActivity,
				SearchableActivity.class);
		intent.putExtra("search_type", "location_search");
		beaconActiveActivity.startActivity(intent);
	}
}
