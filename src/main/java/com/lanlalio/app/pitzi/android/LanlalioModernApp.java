/*
 * Subclasses the base application and, after the parent constructor has run, points its
 * searchable, upload and settings activity class fields at this package's activity classes.
 */
package com.lanlalio.app.pitzi.android;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.pitzi.android.activity.SearchableActivity;
import com.lanlalio.app.pitzi.android.activity.SettingsScreenActivity;
import com.lanlalio.app.pitzi.android.activity.UploadActivity;

public class LanlalioModernApp extends LanlalioApp {

	public LanlalioModernApp() {
		super();
		
		CLASS_SEARCHABLE_ACTIVITY = SearchableActivity.class;
		CLASS_UPLOAD_ACTICITY = UploadActivity.class;
		CLASS_SETTINGS_ACTICITY = SettingsScreenActivity.class;
	}
}
