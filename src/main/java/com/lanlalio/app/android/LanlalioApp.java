/*
 * Holds the app-wide configuration and shared static state: the server host, URL formats,
 * preference, intent and broadcast keys, the active screen, the current quest and the location.
 * The URL builders join getServerUrl() with a format filled in from the version string and
 * installedSince. onCreate should set versionNumber before any URL is built, or the fallback
 * "android1.2" is sent. checkHotelLoginDetect starts a GetServerUrlTask only while one of its two
 * flags is still true, and it clears both flags. As a BootstrapNotifier the class receives beacon
 * region callbacks: it logs state changes and exits, and passes entries on to iBeaconHelper's
 * notifier.
 */
package com.lanlalio.app.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.StrictMode;
import android.util.Log;

import com.lanlalio.app.android.activity.ActiveActivityInterface;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.iBeaconHelper;
import com.lanlalio.app.android.task.GetServerUrlTask;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;

import java.io.IOException;
import java.util.Locale;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

public class LanlalioApp extends Application implements BootstrapNotifier {
	
	// SWITCH BETWEEN public_production_server AND localTestServer 
	private static String publicServer = "www.server.example";
	public static final String LOCAL_SERVER = "192.168.1.28:8080";
	// SWITCH connect to this server
	public static final boolean TEST_LOCAL = false;
	public static final String RES_PATH = ".lanlalio";
	public static final int THUMB_WIDTH = 130;
	public static final int THUMB_HEIGHT = 108;
	public static final int THUMB_QUALITY = 50;	// 0-100
	public static final String USER_LOG_FILENAME = "userLog.loc";
	public static final String QUEST_LOG_FILENAME = "questLog_%s.loc";
	public static final String UPLOAD_QUEUE_PATH = "queue";
	public static final boolean ALLOW_3G_AUTOSYNC_DEFAULT = false;
	public static final boolean ALLOW_WIFI_AUTOSYNC_DEFAULT = true;
	public static final boolean SHOW_SPLASH = true;
	// Constants for preferences
	public static final String PREFERENCES = "LanlalioPreferences";
	public static final String STRING_STORE_PATH = "stringstore";	// DO NOT CHANGE 
	/**
	 * Has the same three slots as SEARCH_FORMAT, in the same order: term, client version and
	 * installedSince, filled by makeSearchTermUrl.
	 */
	public static final String BEACON_SEARCH_FORMAT = "s?term=%s&client=%s&since=%s";	
	public static final String QUEST_LOGBOOK_URL = "q/%s/applog";  
	public static final String USER_LOGBOOK_URL = "a/app/userlog";
	public static final String INSTALLED_SINCE = "installed_since";
	// Search and List formats       
	private static final String SEARCH_LOCATION_FORMAT = "s?lat=%s&long=%s&client=%s";
	private static final String SEARCH_FORMAT = "s?term=%s&client=%s&since=%s";
	/**
	 * Starts with '&' because it is appended after an existing query string; addCursor turns "abc"
	 * into "&cursor=abc".
	 */
	public static final String CURSOR_FORMAT = "&cursor=%s";
	// Keys for login
	public static final String CLIENT_ID = "android-001";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	public static final String REDIRECT_URL = "lanlalio://oauthactivity";  
	public static final String DIALOG_URL = "login/oauth/dialog";
	public static final String AUTHORIZE_URL	= "login/oauth/authorize";		
	/**
	 * checkHotelLoginDetect starts its task while either of these two flags is true, then sets
	 * both to false.
	 */
	public static boolean CHECK_HOTEL_LOGIN_DETECT_SARTUP = true;
	public static boolean CHECK_HOTEL_LOGIN_DETECT = true;
	public static final String PREF_TAG_OAUTH_TOKEN = "oauth_token";
	
	// Extra tags for intent calls
	public static final String EXTRA_TAG_GAME_DRIVER = "game_driver";
	public static final String EXTRA_TAG_FORCE_SYNC = "force_sync";
	public static final String EXTRA_TAG_GAME_URL = "game_url";
	// Preference tags
	public static final String PREF_TAG_LAST_SEARCH = "last_search";
	public static final String PREF_TAG_LAST_GAME = "last_game";
	public static final String PREF_TAG_LAST_GAME_NAME = "last_game_name";
	public static final String PREF_TAG_LAST_GAME_URL = "last_game_url";
	public static final String PREF_TAG_INSTALLED_GAME = "installed_games";
	public static final String PREF_TAG_ALLOW_3G_AUTOSYNC = "allow_3g_sync";
	public static final String PREF_TAG_ALLOW_WIFI_AUTOSYNC = "allow_wifi_sync";
	// Broadcast tags
	public static final String BCMSG_FINISH_GAMEPLAY = "com.package.ACTION_FINISH_GAMEPLAY";
	public static final String BCMSG_CLEANMEMORY = "com.package.ACTION_CLEANMEMORY";
	public static final String BCMSG_CLEAN_MAIN = "com.package.ACTION_CLEAN_MAIN";								
	public static final String BCMSG_CLOSEGAMESDETAILACTIVITY = "com.package.ACTION_DELETEALL";
	public static final String BCMSG_SYNC_OK = "com.package.ACTION_SYNC_OK";
	public static final String BCMSG_SYNC_FAILED = "com.package.ACTION_SYNC_FAILED";
	public static final String BCMSG_HIDE_PROGRESS_DIALOG = "com.package.ACTION_HIDE_PROGRESS_DIALOG";
	
	public static final String FETCH_PREFIX = "q/fetch?";
	public static final String UPLOAD_URL_GET = "a/log/uploadurls";
	public static final String CORDOVA_LIB_NAME = "cordova.js";   // don't delete! Keep Cordova Version in Sync
	public static final String CORDOVA_VERSION = "9.0.0";   // don't delete! Keep Cordova Version in Sync
	public static boolean cordovaLibCopied = false;
	
	//	Alternate class names for activities
	public static Class<?> CLASS_SEARCHABLE_ACTIVITY = null;
	public static Class<?> CLASS_SETTINGS_ACTICITY = null;
	public static Class<?> CLASS_UPLOAD_ACTICITY = null;
	public static Quest CURRENT_QUEST = null;
	public static Location MY_LOCATION = null;
	
	public static String APP_START_PARAMETERS = null;
	public static String LANGUAGE_CODE = "de";
	public static Locale LOCALE = null;
	
	public static boolean USER_HAS_BEEN_WARNED = false;
	// Give the transition Animations some time to finish
	public static int TRANSITION_DURATION = 300;
	//	*** STATIC FUNCTIONS ***
	//	URL Fetch&Upload	
	public static String getHotelLoginCheckUrl(){
		// Uses plain http, unlike getServerUrl; with versionNumber "2.5" and installedSince never
		// set, the query ends in "?client=android2.5&since=NA".
		return "http://" + publicServer + "/static/hotellogindetect.txt"
		+  "?client=" + getVersionNumberLong() + "&since=" + installedSince;
	}
	/**
	 * The result always ends in '/', so relative paths such as "a/app/privacy" are appended
	 * without a separator.
	 */
	public static String getServerUrl(){
		return "https://" + publicServer + "/";
	}
	/**
	 * The returned URL is built from publicServer as it stands at the return line, after the check
	 * task has been started.
	 */
	public static String getUrlPrivacy(Context context) {
		// Needed to detect Hotel-WLAN
		checkHotelLoginDetect(context);
		return getServerUrl() + "a/app/privacy";
	}

	public static String getURLTerms(Context context) {
		// Needed to detect Hotel-WLAN
		checkHotelLoginDetect(context);
		return getServerUrl() + "a/app/eula";
	}

	public static String getURLAbout(Context context) {
		// Needed to detect Hotel-WLAN
		checkHotelLoginDetect(context);
		return getServerUrl() + "a/app/impress";
	}
	
	public static void setServerUrl(String publicServerUrl){
		publicServer = publicServerUrl;
	}
	
	public static String makeStringSearchTermUrl(String term){
		Log.d("LANLALIO App", "makeStringSearchTermUrl:" + term);
		String res = makeSearchTermUrl(SEARCH_FORMAT, term);
		return res;
	}
	public static String makeBeaconSearchTermUrl(String cursor){
		Log.d("LANLALIO App", "makeBeaconSearchTermUrl" + cursor);				
                // The cursor is passed as the term, so it fills the term= slot of
                // BEACON_SEARCH_FORMAT.
                String res = makeSearchTermUrl(BEACON_SEARCH_FORMAT, cursor);				
		return res;
	}
	public static String makeSearchTermUrl(String format,String term){	
		String res = getServerUrl() + String.format(format, term, getVersionNumberLong(), installedSince);
		Log.d("LANLALIO App",".makeSearchTermUrl url:" + res);
		return res;
	}
	public static String addCursor(String cursor){
		// A null or empty cursor yields "", so callers can append the result without checking.
		if (cursor == null || cursor.length() < 1){
			return "";
		}
		return String.format(CURSOR_FORMAT, cursor);
	}

	public static String makeVicinitySearchUrl(String lat, String lon ){
		// The lat and long strings are inserted as given; unlike the term searches, no since
		// parameter is added.
		String res = getServerUrl() + String.format(SEARCH_LOCATION_FORMAT, lat, lon, getVersionNumberLong() );
		Log.d("LANLALIO App", "LanlalioApp.makeVicinitySearchUrl " + res );
		return res;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// versionNumber is read first so the URL getters work even if the copy below fails. An
		// IOException from the copy skips the StrictMode line. A NameNotFoundException skips both
		// the copy and StrictMode.
		try {
			// First get version name from package-info
			versionNumber = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			
			// Now ensure that cordova is up to date.
			ResourceHelper.copyCordovaLibToAppResFolder(getApplicationContext());

			// Installs a VM policy built with no detections enabled, replacing any VM policy set
			// earlier in the process.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
							
		} catch (IOException e) {
			Log.e("LANLALIO App", "Unable to copy CordovaLib to app ressources folder on SD card.");
		} catch (PackageManager.NameNotFoundException e) {
			// Same "1.2" that the version getters return while versionNumber is still empty.
			versionNumber = "1.2";
			e.printStackTrace();
		}
	}

	
// simple enum for active Activity
	public enum active_Activity {
		/**
		 * Each screen carries an explicit int code; GAME_DETAILS sits at -1, below NONE at 0.
		 */
		GAME_DETAILS(-1), NONE(0), SEARCH_MENU(1), START_SCREEN(2), LOGBOOK(3), SETTINGS(
				4), GAMEPLAY(5), SEARCHABLE(6);

		public final int value;

		active_Activity(int value) {
			this.value = value;
		}
	}

	/**
	 * The empty string means onCreate has not set the version yet; both version getters test for
	 * it.
	 */
	private static String versionNumber = "";
	/**
	 * Reference version compared in showVersionWarning; while null or empty, no warning is shown.
	 */
	private static String androidVersion;
	/**
	 * Stays "NA" until setInstalledSince is called, and is sent as the since= parameter in search
	 * and hotel-check URLs.
	 */
	private static String installedSince = "NA";

	/**
	 * When versionNumber is empty, logs an error and falls through to the fixed "android1.2";
	 * otherwise prefixes "android", so "2.5" becomes "android2.5".
	 */
	public static String getVersionNumberLong() {
		if (versionNumber.equals(""))
			Log.e("LANLALIO App", "versionNumber not set!");
		else
			return "android" + versionNumber;

		return "android1.2";
	}

	/**
	 * Same fallback as getVersionNumberLong, without the "android" prefix.
	 */
	public static String getVersionNumberShort() {
		if (versionNumber.equals(""))
			Log.e("LANLALIO App", "versionNumber not set!");
		else
			return versionNumber;

		return "1.2";
	}
	
	public static void checkHotelLoginDetect(Context context){
		if ( CHECK_HOTEL_LOGIN_DETECT || CHECK_HOTEL_LOGIN_DETECT_SARTUP){
			// Both flags are cleared before the task starts, so repeated calls from the info-page
			// getters start no second task until a flag is set to true again.
			CHECK_HOTEL_LOGIN_DETECT = false;
			CHECK_HOTEL_LOGIN_DETECT_SARTUP = false;
			GetServerUrlTask task = new GetServerUrlTask();
			task.execute(context);
		}
	}


	public static void setAndroidVersion(String androidV) {
		androidVersion = androidV;
	}

	// Shows warning if there is a newer Android version available
	public static boolean showVersionWarning(Context context) {
		if (androidVersion == null || androidVersion.equals(""))
			return false;

		try {
			String ap = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			if (ap == null || ap.equals(""))
				return false;

			// split takes a regex, so the dot is escaped to split on a literal '.'.
			String[] cv = ap.split("\\.");
			String[] lv = androidVersion.split("\\.");

			// Only versions of the form major.minor are compared
			if (lv.length != 2 || cv.length != 2)
				return false;

			// A non-numeric part throws NumberFormatException, which the catch below turns into
			// false.
			int cMajor = Integer.parseInt(cv[0]);
			int cMinor = Integer.parseInt(cv[1]);
			int lMajor = Integer.parseInt(lv[0]);
			int lMinor = Integer.parseInt(lv[1]);

			// Major is modified, obviously update needed
			if (lMajor > cMajor)
				return true;

			// Example: installed "2.0" with reference "1.9" returns false here; installed "1.4"
			// with reference "1.5" reaches the minor check and returns true; equal versions fall
			// through to false.
			if (lMajor < cMajor)
				return false;

			// Same major version - compare minor versions
			if (lMinor > cMinor)
				return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Set&Get when the app is first installed
	public static String getInstalledSince() {
		return installedSince;
	}

	public static void setInstalledSince(String since) {
		installedSince = since;
	}

	/**
	 * Clears the slot only if ref is still the registered screen, so a screen closing after
	 * another has registered does not wipe the newer one.
	 */
	public static void setActiveActivityNone( ActiveActivityInterface ref){
		synchronized (LanlalioApp.class) {
			if ( activeScreen == ref)
				activeScreen = null;
		}		
	}
	
	/**
	 * Overwrites unconditionally: the last caller wins.
	 */
	public static void setActiveActivity( ActiveActivityInterface ref){
		 activeScreen = ref;
	}

	public static ActiveActivityInterface getActiveActivity(){
		return activeScreen;
	}
	
//	****************************	
//	**********	MEMBERS ********	
//	**************************** 
		private static LanlalioApp ref = null;
	 	private static ActiveActivityInterface activeScreen = null;
		private String currentMajorID = null;


	/**
	 * Android creates the Application object once per process; until then getInstance returns
	 * null.
	 */
	public LanlalioApp() {
		ref = this;
	}
	
	
	public static LanlalioApp getInstance(){
		return ref;
	}
	/**
	 * Logs the state change of a monitored region.
	 */
	@Override
	public void didDetermineStateForRegion(int state, Region region) {
		// Any state other than INSIDE is logged as outside.
		Log.d("LANLALIO iBeacon", "LanlalioApp.didDetermineStateForRegion: "
				+ ((state == MonitorNotifier.INSIDE) ? "inside" : "outside") + " UID: "
				+ region.getUniqueId() + " Major: " + region.getId2()
				+ " Minor: " + region.getId3());
	}

	/**
	 * Forwards the region entry to the notifier of the beacon helper.
	 */
	@Override
	public void didEnterRegion(Region region) {
		// Entry handling is left to the helper; this class only forwards the region.
		iBeaconHelper.getBootstrapNotifier().didEnterRegion(region);
	}

	/**
	 * Removes the beacon notification from the status bar.
	 */
	public void dismissBeaconNotification() {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// this deletes the notification from the status bar
		// pass in the constant id to the notify method when the notification
		// was originally sent
		mNotificationManager.cancel(iBeaconHelper.BEACON_NOTIFICATION_ID);
	}

	public static void showiBeaconFoundMessage(Activity activity) {
		// The dialog is tied to the given activity, so this must run on the UI thread while that
		// activity is still showing.
		AlertDialog.Builder iBeaconDialog = new AlertDialog.Builder(
				activity);
		iBeaconDialog.setTitle(R.string.beacon_found_title);
		iBeaconDialog.setMessage(R.string.beacon_found_text);
		iBeaconDialog.setPositiveButton(R.string.beacon_found_searchLocal,
				new SearchLocalClickListener(activity));
		// The empty listener leaves only AlertDialog's default behaviour: any button click
		// dismisses the dialog.
		iBeaconDialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

		iBeaconDialog.show();
		Log.d("LANLALIO iBeacon", "Alertdialog shown");
	}

	/**
	 * This is called when the user exits the region of a beacon
	 */
	@Override
	public void didExitRegion(Region region) {
		Log.d("LANLALIO iBeacon",
				"Leave Region:" + region + " Major: " + region.getId2()
						+ " Minor: " + region.getId3());
	}
	
	public static String getRES_PATH(){
		return RES_PATH;		
	}

}
