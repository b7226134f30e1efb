/*
 * Shows search results in a list and decides, on the first resume after creation, whether to run a
 * text, location, QR or beacon search or to list a package, based on the launching intent. Each
 * search builds a URL, stores it in lastquery and runs SearchTask in the background. SearchTask
 * then appends the results to the shared results list, adds a "more" item when the server returns
 * a cursor, and refreshes the adapter. Tapping "more" reruns lastquery with the cursor appended,
 * tapping a quest opens the details screen (after loading its manifest if needed), and tapping a
 * package opens a new instance of this screen with the package's quest ids. The screen stays
 * registered on the event bus from creation to destruction and finishes on close-all and
 * clean-memory events.
 */
package com.lanlalio.app.pitzi.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.ActiveActivityInterface;
import com.lanlalio.app.android.components.SearchResultAdapter;
import com.lanlalio.app.android.events.CleanMemoryEvent;
import com.lanlalio.app.android.events.CloseAllMessage;
import com.lanlalio.app.android.helper.PermissionsHelper;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.SystemHelper;
import com.lanlalio.app.android.helper.WebHelper;
import com.lanlalio.app.android.helper.WebhelperQueryCursorResult;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.model.QuestPackage;
import com.lanlalio.app.model.searchresultsDTO.SearchResultItem;
import com.lanlalio.app.model.searchresultsDTO.SearchResultListErrorItem;
import com.lanlalio.app.model.searchresultsDTO.SearchResultListItem;
import com.lanlalio.app.model.searchresultsDTO.SearchResultListLoadingItem;
import com.lanlalio.app.model.searchresultsDTO.SearchResultListMoreItem;
import com.lanlalio.app.parser.Parser;
import com.lanlalio.app.pitzi.android.LanlalioModernApp;
import com.lanlalio.app.pitzi.android.components.SlideMenu;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Acts as its own item-click listener and location listener, so list taps and location updates
 * both call back into this instance and share its fields.
 */
public class SearchableActivity extends ListActivity implements AdapterView.OnItemClickListener,
		LocationListener, ActiveActivityInterface {
	
	/**
	 * Intent extra keys. The banner value is passed to ResourceHelper.getDrawableForFilename, and
	 * onItemClick fills it with the package banner's uuid.
	 */
	private static String TAG_PACKAGE_BANNER = "package_banner";
	private static String TAG_QUEST_ID = "quest_identifier";
	private static String TAG_PACKAGE_ID = "package_identifier";
	/**
	 * Holds the scanned text that doQRSearch splits into a search term and start parameters.
	 */
	private static String TAG_QR_RESULT = "qr_result";
	public static final String TAG_BEACON_ID = "beacon_id";
	private static String TAG_QR_SEARCH = "qr_search";
	/**
	 * Its value is compared with the location, QR and beacon tags. An ACTION_SEARCH intent is
	 * checked before it, and any other value, or none, falls through to the package branch.
	 */
	public static final String TAG_SEARCH_TYPE = "search_type";
	public static final String TAG_LOCATION_SEARCH = "location_search";
	public static final String TAG_BEACON_SEARCH = "beacon_search";
	/**
	 * Looked up in onResume only when the device is online; the tasks and doLocationSearch use
	 * them, so they must be set before any search starts.
	 */
	protected ProgressBar searchProgressBar;
	protected TextView nothingFoundTextView;
	protected TextView noGPSTextView;
	/**
	 * Built over the results list; every change to that list must be followed by
	 * notifyDataSetChanged for the list view to show it.
	 */
	SearchResultAdapter adapter;
	
	/*
	 * Contains the last used query URL
	 * it is used to load more items
	 */
	String lastquery;
	
	/*
	 * Cursor for the next query
	 */
	String queryCursor;
	
	/**
	 * Error or server text shown through errorLabel. Background threads write it on failure,
	 * onPostExecute overwrites it from the result, and text and QR searches clear it before
	 * starting.
	 */
	String message;
	
	/**
	 * Holds result items together with the pagination marker items; the tasks and onItemClick only
	 * mutate this list and never replace it.
	 */
	List<SearchResultListItem> results;
	
	private SlideMenu slideMenu;

	/*
	 * Static views which are added/removed for pagination
	 */
	SearchResultListMoreItem moreLabel = new SearchResultListMoreItem();
	/**
	 * Appended while a next page loads; onPostExecute removes it whether that page succeeds or
	 * fails.
	 */
	SearchResultListLoadingItem loadingLabel = new SearchResultListLoadingItem();
	/**
	 * A single item whose text is rewritten with setMsg each time a message is shown.
	 */
	SearchResultListErrorItem errorLabel = new SearchResultListErrorItem();

	/**
	 * Cached launching intent; doBeaconSearch reads it, so onResume must assign it first.
	 */
	Intent intent;
	/**
	 * Private preferences file; the editor stores the last text query under "last_search".
	 */
	SharedPreferences preferences;
    SharedPreferences.Editor editor;
    //<-- Location
    private LocationManager locationManager;
    /**
     * Best provider chosen by doLocationSearch. Once it and locationManager are both set, every
     * later onResume requests location updates again.
     */
    private String provider;
    //-->

	BroadcastReceiver br = null;
	BroadcastReceiver br2 = null;
	
	/*
	 * Decides whether the loading process should stop
	 * if the user presses ok on the details screen
	 */
	boolean overrideLoading = false;
	
	/**
	 * Set when a location search finds no last known fix, so onLocationChanged starts the search;
	 * cleared once a search URL has been sent.
	 */
	boolean waitingForGPS = false;

	/*
	 * Set in onCreate so that the search is started only on the first onResume
	 */
	boolean startup = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
	    // Kept open for the lifetime of the screen so doStringSearch can write through the editor.
	    preferences = this.getSharedPreferences("LanlalioPreferences", MODE_PRIVATE);
	    editor = preferences.edit();
	    
		slideMenu = new SlideMenu(this);
		slideMenu.getMenu();

		getActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    
		// The tasks only ever add to and remove from this list; the adapter is built from it.
		results = new LinkedList<SearchResultListItem>();

		adapter = new SearchResultAdapter(this, results);

		this.setListAdapter(adapter);

		this.getListView().setOnItemClickListener(this);
		
		// Matched by the unregister in onDestroy, so the two subscriber methods receive events
		// only while the activity exists.
		EventBus.getDefault().register(this);
		
		// Makes only the next onResume start a search. Later resumes, for example returning from
		// the details screen, keep the existing results.
		startup = true;

	}


    /**
     * "Yes" opens the wireless settings and leaves this screen open; "No" dismisses the dialog and
     * finishes the screen.
     */
    private void showConnectToInternetDialog() {
    	Log.w("LANLALIO", "SearchableActivity: Device OFFLINE");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.device_offline_wanna_connect));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            	SearchableActivity.this.startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SearchableActivity.this.finish();
            }
        });
        builder.show();
    }
	
	protected void onResume() {

		super.onResume();

		// The search branch runs once per creation, and the flag is cleared before anything else
		// so a failure inside it cannot make it repeat.
		if (startup) {
		    
			startup = false;

	    intent = getIntent();

	  //Is the system online (Internet)?
	    if(SystemHelper.isOnline(this))
	    {

    		// Found only on the online path. Offline, these stay null and only the dialog is
    		// shown, so no task may touch them.
    		searchProgressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
    	    nothingFoundTextView = (TextView) findViewById(R.id.nothingFound);
    	    noGPSTextView = (TextView) findViewById(R.id.noGPSTextView);
			    
			String sQuery = null;
		    // A search action wins over any search type extra carried by the same intent.
		    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		        
		    	//Intent is String search
		        sQuery = doStringSearch(intent);
		        
		    } else if (intent.getStringExtra(TAG_SEARCH_TYPE) != null
		    		&& intent.getStringExtra(TAG_SEARCH_TYPE).equals(TAG_LOCATION_SEARCH)){
		    	
		    	// Without permission, the request is shown instead; onRequestPermissionsResult
		    	// then starts the location search or finishes the screen.
		    	if(PermissionsHelper.getGPSPermission(this)) {
		    		doLocationSearch();
		    	}
		    	
		    	else {
		    		PermissionsHelper.grantGPSPermission(this);
		    	}
		    	
		    } else if (intent.getStringExtra(TAG_SEARCH_TYPE) != null
		    		&& intent.getStringExtra(TAG_SEARCH_TYPE).equals(TAG_QR_SEARCH)){
		    	
		    	sQuery = doQRSearch(intent);
		    	
		    }
		    
		    else if (intent.getStringExtra(TAG_SEARCH_TYPE) != null
		    		&& intent.getStringExtra(TAG_SEARCH_TYPE).equals(TAG_BEACON_SEARCH)){
		    	
		    	doBeaconSearch();
		    	
		    }
		    
		    else {
		    	
		    	//Intent is a package call
		    	String s = intent.getStringExtra(TAG_PACKAGE_BANNER);
			    // Shows the banner only when the filename is neither null nor empty; otherwise the
			    // image view keeps its layout visibility.
			    if(s != null  && !s.equals("")){
			    	ImageView banner = (ImageView) findViewById(R.id.banner);
			    	banner.setVisibility(View.VISIBLE);
			    	banner.setImageDrawable(ResourceHelper.getDrawableForFilename(s));    
			    }
			    
			    // Without package ids no task runs, so the list stays empty.
			    String[] ids = intent.getStringArrayExtra(TAG_PACKAGE_ID);
			    if(ids != null){
			    	ShowPackageTask showPackageTask = new ShowPackageTask();	
			        showPackageTask.execute(ids);
			    }	
			    
		    	
		    }
		    
		    
		    TextView titleSeaarchResultView = (TextView) findViewById(R.id.titleSearchResults);
		    // Only text and QR searches return a term. It is appended decoded, so if the title
		    // text is "Results", a term "old%20town" makes it "Results old town". Every other
		    // branch hides the title.
		    if(sQuery != null){
		    	titleSeaarchResultView.setText(titleSeaarchResultView.getText() + " " + Uri.decode(sQuery));
		    }
		    else{
		    	titleSeaarchResultView.setVisibility(View.GONE);
		    }
	
	    }
	    else{
	    	showConnectToInternetDialog();
	    }
		}

		// Resume location updates if a location search was started before
		if (locationManager != null
				&& provider != null) {
			
			// Returns silently when neither location permission is held, which also skips the
			// active-activity registration below.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {return;}
			// Asks for updates at least 400 ms apart and after at least 1 m of movement; onPause
			// removes them again.
			locationManager.requestLocationUpdates(provider, 400, 1, this);
			
		}
		
		// onPause clears this registration, and isActive compares against it.
		LanlalioApp.setActiveActivity(this);

	}

	private String doQRSearch(Intent intent) {


		/*
		 * Get result script
		 */
		String result = intent.getStringExtra(TAG_QR_RESULT);

		/*
		 * Log it for debug reasons
		 */
		Log.d("LANLALIO", "SearchableActivity: QR: " + result);

	    /*
	     * Get searchText and seq number
	     */
		String[] hashBangSplit = result.split("#!");


	    // Keeps what lies after the last slash of the part before the first "#!". For
	    // "a/b/term#!/x" the term is "term".
	    String searchterm = hashBangSplit[0].substring(hashBangSplit[0].lastIndexOf("/") + 1);


		/*
		 * Bingo, we got the searchtext
	     * Try to parse it again
		 * eventually we got a + ending
		 * perform the command
		 * 
		 */
		String newSearchTerm = parsePlusExtensions(Uri.decode(searchterm));
		
		// The term was decoded for parsePlusExtensions and is encoded again before it goes into
		// the URL.
		String encodeString = Uri.encode(newSearchTerm);
		
		/*
		 * Create a new search task
		 */
		SearchTask search = new SearchTask();
		
		/*
		 * Activate the internet if we can
		 */
		LanlalioApp.checkHotelLoginDetect(this);

		/*
		 * Unset the message before the search is triggered
		 */
		message = null;
		
		/*
		 * Create the URL for the search call
		 */
		String url = LanlalioModernApp.makeStringSearchTermUrl(encodeString);
		
		/*
		 * Set the query URL to this one
		 * on postExecute, we catch the cursor and
		 * write it into the pagination link
		 */
		lastquery = url;
		// The search is started before the start parameters below are set; those parameters only
		// affect what happens after a result is opened.
		search.execute(url);

		
		/*
		 * Take the start parameters after the "#!"
		 */
		if(result.split("#!").length > 1){
		   // Replaces any parameters parsePlusExtensions set. For "a/b/c#!/x" they become "/x";
		   // with more than one "#!", only the text between the first two is used.
		   LanlalioModernApp.APP_START_PARAMETERS = result.split("#!")[1];
		}
			
		return newSearchTerm;

	}

	/**
	 * Unlike the text and QR searches, this neither clears message nor returns a term, so onResume
	 * hides the title.
	 */
	private void doBeaconSearch() {

		/*
		 * Get the searcht term
		 */
		Log.d("LANLALIO", "SearchableActivity: BeaconSearch");
		String searchterm = intent.getStringExtra("query");


		/*
		 * Try to activate the internet
		 */
		LanlalioApp.checkHotelLoginDetect(this);


		/*
		 * Create the URL for the search call
		 */
		String url = LanlalioModernApp.makeBeaconSearchTermUrl(searchterm);
		// Stored so that tapping "more" can append the cursor to this URL.
		lastquery = url;
		SearchTask search = new SearchTask();
		search.execute(url);

	}

	/**
	 * Runs from onResume or from the permission callback and either starts a search at once, waits
	 * for a fix, or offers the location settings.
	 */
	private void doLocationSearch() {


        Log.d("LANLALIO", "SearchableActivity: Location");
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		// Check if GPSenabled is enabled
		boolean gpsEnabled = false;
		boolean networkEnabled = false;
		// An exception from either provider check is logged and treated as a disabled provider.
		try {
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			Log.w("LANLALIO", "SearchableActivity: Error on looking for GPS Location");
		}

		try {
			networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			Log.w("LANLALIO", "SearchableActivity: Error on looking for NETWORK Location");
		}
		
		
		if (gpsEnabled) {
			Log.i("LANLALIO", "SearchableActivity: GPS Available");
		} else {
			Log.w("LANLALIO", "SearchableActivity: GPS NOT Available");
		}
		if (networkEnabled) {
			Log.i("LANLALIO", "SearchableActivity: NETWORK Available");
		} else {
			Log.w("LANLALIO", "SearchableActivity: NETWORK NOT Available");
		}

		// With both providers off, both dialog buttons end up finishing the screen; "Yes" first
		// opens the location settings.
		if (!gpsEnabled && !networkEnabled) {

			searchProgressBar.setVisibility(View.GONE);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(getString(R.string.no_location_service_available));
		    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        	SearchableActivity.this.startActivity(intent);
					SearchableActivity.this.finish();
		        }
		    });
		    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
					SearchableActivity.this.finish();	
		        }
		    });
		    builder.show();

		} else {
		    // Leaves the screen with no search and no message if neither location permission is
		    // held.
		    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {return;}
		    
		    
			LanlalioApp.checkHotelLoginDetect(this);		

			Criteria criteria = new Criteria();
		    // With empty criteria and enabledOnly false, a provider can be returned even when it
		    // is disabled.
		    provider = locationManager.getBestProvider(criteria, false);
		    Location location = locationManager.getLastKnownLocation(provider);
		   
		    // Only checks for a fix; triggerLoctionSearch reads the last known location again
		    // itself.
		    if(location != null){
		    	triggerLoctionSearch();
		    }
		    else{
		    	searchProgressBar.setVisibility(View.GONE);
		    	noGPSTextView.setVisibility(View.VISIBLE);
		    	Log.w("LANLALIO", "SearchableActivity: NO LOCATION AVAILABLE!");
		    	// locationManager and provider are now set, so the update request at the end of
		    	// onResume can deliver fixes to onLocationChanged.
		    	waitingForGPS = true;
		    }
		}
	}
	
	/**
	 * Builds the vicinity URL from the provider's last known location and starts SearchTask; it
	 * logs and does nothing if there is no fix.
	 */
	private void triggerLoctionSearch() {
		
	    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {return;}
	    Location location = locationManager.getLastKnownLocation(provider);
	   
	    if(location != null){
		    Log.d("LANLALIO", "SearchableActivity: Provider " + provider + " has been selected.");
	
	    
	    double lat = location.getLatitude();
	    double lng = location.getLongitude();
	
    	// The coordinates are passed as String.valueOf text, so a latitude of 48.1 becomes "48.1".
    	String url = LanlalioModernApp.makeVicinitySearchUrl(String.valueOf(lat), String.valueOf(lng));
	    this.lastquery = url;
	    Log.d("LANLALIO", "SearchableActivity: Search URL: " + url);
	    SearchTask search = new SearchTask();
	    search.execute(url);
	    
	    // Cleared only after a search has started, so later location updates no longer trigger
	    // searches.
	    waitingForGPS = false;
	    }
	    else{
	    	Log.e("LANLALIO", "SearchableActivity: LocationSearch triggered without aquired location");
	    }
	}

	private String doStringSearch(Intent intent) {


		// Reads the same key as SearchManager.QUERY, which search intents use for their query
		// text.
		String query = intent.getStringExtra("query");


		// The raw query is saved before any plus extension is stripped; commit writes it
		// synchronously.
		editor.putString("last_search", query);
		editor.commit();

		String result = parsePlusExtensions(query);

		LanlalioApp.checkHotelLoginDetect(this);

	    SearchTask search = new SearchTask();
	    
	    String encodeString = Uri.encode(result);
	    
	    message = null;
	    
	    String url = LanlalioModernApp.makeStringSearchTermUrl(encodeString);
	    this.lastquery = url;
	    search.execute(url);


		return result;

	}

	/**
	 * Splits on a literal plus sign and keeps only the part before it. Only for terms ending in
	 * ".draft" does the second part set start parameters: "tour.draft+simulate" returns
	 * "tour.draft" and sets "/simulate/1", "tour.draft+spot/3" sets "/spot/3", and "tour+simulate"
	 * just returns "tour".
	 */
	private String parsePlusExtensions(String result) {
		String[] plusSplit = result.split("\\+");

		if (plusSplit.length > 1){
			        
			result = plusSplit[0];
			        
			if(result.endsWith(".draft")){
				if(plusSplit[1].equals("simulate")){
					LanlalioModernApp.APP_START_PARAMETERS ="/simulate/1";
				}
				else if(plusSplit[1].startsWith("spot/")){
					LanlalioModernApp.APP_START_PARAMETERS ="/" + plusSplit[1];
				}
			        
			}
			 
		}
		return result;
	}

	/**
	 * Runs one search URL in the background and merges the returned page into results on the main
	 * thread.
	 */
	private class SearchTask extends
			AsyncTask<String, Integer, WebhelperQueryCursorResult> {
		@Override
		protected WebhelperQueryCursorResult doInBackground(String... query) {
			try {
				return WebHelper.search(query[0], getApplicationContext());
			} catch (Exception e) {
				Log.e("LANLALIO", "SearchableActivity: Error on search:"+ e);
				// Written on the background thread and read in onPostExecute on the main thread.
				message = e.toString();
				return null;
			}
			
			
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			searchProgressBar.setProgress(progress[0]);
		}

		@Override
		protected void onPreExecute() {
			// Hides the empty-state texts from any earlier search before the progress bar appears.
			nothingFoundTextView.setVisibility(View.GONE);
			noGPSTextView.setVisibility(View.GONE);
			searchProgressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(WebhelperQueryCursorResult result) {
			
			try{
			searchProgressBar.setVisibility(View.GONE);
			}
			catch(Exception ex){
				Log.e("LANLALIO", "SearchableActivity: Error on search: " + ex);
				message = ex.toString();
			}
			
			// An empty or failed page shows the "nothing found" text.
			if(result == null || result.getResults().isEmpty()){
				nothingFoundTextView.setVisibility(View.VISIBLE);
				noGPSTextView.setVisibility(View.GONE);
			}
			
			if(result != null){
				
				// The markers are removed before the page is appended, so the new items follow the
				// earlier ones and "more" ends up last.
				results.remove(errorLabel);
				results.remove(moreLabel);
				results.remove(loadingLabel);
				
				
				
				// The server's message replaces any earlier text; a null message means no error
				// item is added.
				message = result.getMessage();
				queryCursor = result.getCursor();
				
				results.addAll(result.getResults());
				
				
				// A cursor that is empty or the text "null" means there are no more pages. A
				// cursor such as "abc" appends the "more" item.
				if(queryCursor != null && queryCursor.length() > 0 && !queryCursor.equals("null")){
					results.add(moreLabel);
					Log.e("LANLALIO Cursor", queryCursor);
				}
			} else if (results.remove(loadingLabel)) {
				// A failed page keeps the cursor, so the more item comes back to try it again.
				results.add(moreLabel);
			}
			
			// Added after the "more" item, so the error shows at the end of the list.
			if (message != null && message.length() > 0) {
				Log.d("LANLALIO", "SearchableActivity: MESSAGE: " + message);
				
				errorLabel.setMsg(getString(R.string.search_error) + "\n\n" + message);
				
				results.add(errorLabel);
			}
			
			adapter.notifyDataSetChanged();


            // Checked after every completed search, so the update prompt can appear more than once
            // per screen.
            if (LanlalioApp.showVersionWarning(SearchableActivity.this)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SearchableActivity.this);
                builder.setMessage(getString(R.string.new_app_version));
                builder.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appName = getPackageName();
                        try {
                            // Tries the store app's market scheme first and falls back to the
                            // store's web page if no activity handles it.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + appName)));
                        } //end catch
                    }
                });
                // "Later" does nothing beyond the dialog closing itself.
                builder.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();

            }
			
		}

	}
	
	/**
	 * Starts the search only while waitingForGPS is set, and triggerLoctionSearch reads the last
	 * known location instead of the one passed in.
	 */
	public void onLocationChanged(Location location) {
	    double lat = location.getLatitude();
	    double lng = location.getLongitude();
	    
	    Log.d("LANLALIO", "SearchableActivity: Location changed to lat: " + String.valueOf(lat) + " lon: " + 	String.valueOf(lng));
	    
	    if(waitingForGPS){
	    	triggerLoctionSearch();
	    }
	    
	}

	public void onProviderDisabled(String provider) {
	    Log.d("LANLALIO", "SearchableActivity: Provider " + provider + " has been DISABLED.");
	  }
	  
	  /**
	   * Also tells the user with a short toast that a provider was turned on.
	   */
	  public void onProviderEnabled(String provider) {
	    Log.d("LANLALIO", "SearchableActivity: Provider " + provider + " has been ENABLED.");
	    Toast.makeText(this, "Enabled new provider " + provider,
	        Toast.LENGTH_SHORT).show();
	  }
	  
	  public void onStatusChanged(String provider, int status, Bundle extras) {
	  }
	
    /**
     * Stops updates while the screen is not visible; onResume asks for them again when a provider
     * was chosen.
     */
    @Override
	protected void onPause() {
	  super.onPause();
	  if(locationManager != null){
      locationManager.removeUpdates(this);
	  }
      LanlalioApp.setActiveActivityNone(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return slideMenu.createOptionsMenu(menu);
	}

	
	/**
	 * Skips the manifest fetch once overrideLoading is set, which any quest tap in onItemClick
	 * does.
	 */
	private class LoadQuestInformationTask extends AsyncTask<Quest, Integer, Quest> {
		@Override
		protected Quest doInBackground(Quest... currentQuest) {
			
			Log.d("LANLALIO PAR", "starting lqi");
			
			Quest result = currentQuest[0];
			
			try {
				if(!overrideLoading){
					result.setManifest(Parser.getQuestManifest(result.getIdentifier(), getApplicationContext()));
				}
			} catch (ClientProtocolException e) {
				Log.e("LANLALIO", "Search LoadQuestExtras Exception " + e.getMessage());
			} catch (IOException e) {
				Log.e("LANLALIO", "Search LoadQuestExtras Exception" + e.getMessage());
			} catch (JSONException e) {
				Log.e("LANLALIO", "Search LoadQuestExtras Exception" + e.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(Quest result) {
			
			if(!overrideLoading){
			Log.d("LANLALIO PAR", "stopping lqi");
			
			adapter.notifyDataSetChanged();
			
			Log.d("LANLALIO PAR", "lqi end");
			}
			

			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Bundles the quest and context into the single parameter this AsyncTask passes to
	 * doInBackground.
	 */
	private class LoadQuestContext {
		public LoadQuestContext(Quest q, Context c) {
			this.c=c;
			this.q=q;
		}
		public Context getC() {
			return c;
		}
		public Quest getQ() {
			return q;
		}
		Context c;
		Quest q;
	}

	/**
	 * Loads a quest's manifest in the background and then opens the details screen for that quest.
	 */
	private class LoadQuestTask extends AsyncTask<LoadQuestContext, Integer, Quest> {
		@Override
		protected Quest doInBackground(LoadQuestContext... lqs) {

			Log.d("LANLALIO PAR", "starting lq");

			LoadQuestContext lc = lqs[0];
			Quest q = lc.getQ();
			// Kept in a field so onPostExecute, on the main thread, can build the intent with it.
			c = lc.getC();

			try {
				// Fetch errors are only logged, and the quest is still returned, so the details
				// screen opens even when loading fails.
				q.setManifest(Parser.getQuestManifest(q.getIdentifier(), getApplicationContext()));
			} catch (ClientProtocolException e) {
				Log.e("LANLALIO","Search LoadQuestExtras Exception" + e.getMessage());
			} catch (IOException e) {
				Log.e("LANLALIO","Search LoadQuestExtras Exception" + e.getMessage());
			} catch (JSONException e) {
				Log.e("LANLALIO","Search LoadQuestExtras Exception" + e.getMessage());
			}

			return q;
		}
		Context c;
		@Override
		protected void onProgressUpdate(Integer... progress) {
			searchProgressBar.setProgress(progress[0]);
		}
		@Override
		protected void onPostExecute(Quest result) {

			// The quest is handed over through this static field, not through the intent.
			LanlalioModernApp.CURRENT_QUEST = result;
			
			Intent intent = new Intent(c, GameDetailsScreenActivity.class);
			startActivity(intent);

			try{
				searchProgressBar.setVisibility(View.GONE);
			}
			catch(Exception ex){
				Log.e("LANLALIO", "SearchableActivity: Error on search: " + ex);
				message = ex.toString();
			}

			Log.d("LANLALIO PAR", "lq ended");



			super.onPostExecute(result);
		}
	}


	/**
	 * Fetches the items for a package's quest ids. It adds no pagination or error items, and a
	 * failure only shows the "nothing found" text.
	 */
	private class ShowPackageTask extends
	AsyncTask<String, Integer, List<SearchResultItem>> {
		@Override
		protected void onPreExecute() {
			nothingFoundTextView.setVisibility(View.GONE);
			findViewById(R.id.noGPSTextView).setVisibility(View.GONE);
		}

		@Override
		protected List<SearchResultItem> doInBackground(String... ids) {

			try {
				return WebHelper.getPackageContent(ids, getApplicationContext());
			} catch (Exception e) {
				Log.e("LANLALIO", "SearchableActivity: Error on search:"+ e);
				message = e.toString();
				return null;
			}

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			searchProgressBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(List<SearchResultItem> items) {
			// Fills the list in one step; there is no cursor for package content.
			searchProgressBar.setVisibility(View.GONE);

			if(items == null || items.isEmpty()){
				nothingFoundTextView.setVisibility(View.VISIBLE);
			}

			if(items != null)
			{
				results.addAll(items);
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Dispatches on the type of the tapped item: packages, quests, the "more" item and the
		// error item each take their own branch.
		if(results.get(position) instanceof QuestPackage){
			QuestPackage pak = (QuestPackage) results.get(position);
			
			// The id list is turned into an array for the string-array extra. The new screen has
			// no search action or type, so its onResume takes the package branch.
			String[] questids = pak.getQuestIDs().toArray(new String[pak.getQuestIDs().size()]);
			
			Intent searchIntent = new Intent(this, SearchableActivity.class);

			searchIntent.putExtra(TAG_PACKAGE_ID, questids);
			searchIntent.putExtra(TAG_PACKAGE_BANNER, pak.getBanner().getUuid());

	        startActivity(searchIntent);

		}
		else if (results.get(position) instanceof Quest){
				Quest currentQuest = (Quest) results.get(position);
				// Stops any LoadQuestInformationTask from fetching or refreshing after a quest has
				// been chosen.
				overrideLoading = true;
				// An incomplete manifest is loaded first, and LoadQuestTask opens the details
				// screen when it finishes; a complete one opens it at once.
				if(!currentQuest.getManifest().isComplete()){
					LoadQuestTask loadQuestTask = new LoadQuestTask();
					loadQuestTask.execute(new LoadQuestContext(currentQuest,this));
					try{
					searchProgressBar.setVisibility(View.VISIBLE);
					}
					catch(Exception ex){
						Log.e("LANLALIO", "SearchableActivity: Error: ", ex);
					}

				}
				else{
					LanlalioModernApp.CURRENT_QUEST = currentQuest;
					
					Intent intent = new Intent(this, GameDetailsScreenActivity.class);
					startActivity(intent);

				}
			
		}
		/*
		 * Get more elements from the cursor
		 */
		else if (results.get(position) instanceof SearchResultListMoreItem){
			if(SystemHelper.isOnline(this))
			{	
			// All markers are cleared before the loading item is added, so only it remains at the
			// end while the page loads.
			results.remove(errorLabel);
			results.remove(moreLabel);
			results.remove(loadingLabel);
			
			results.add(loadingLabel);
			adapter.notifyDataSetChanged();
			SearchTask st = new SearchTask();

			// lastquery is left unchanged, so each page request is the base URL plus the newest
			// cursor.
			st.execute(lastquery + LanlalioModernApp.addCursor(queryCursor));
			}
			else{
		    	showConnectToInternetDialog();
		    }
		}
		
		else if (results.get(position) instanceof SearchResultListErrorItem){
			

			// Tapping the error item dismisses it.
			results.remove(errorLabel);
			adapter.notifyDataSetChanged();
			
		}
		
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return slideMenu.menuItemSelected(featureId, item);
	}

	
	@Override
	public boolean isActive() {
		// True only while this instance is the one registered in onResume.
		return LanlalioApp.getActiveActivity() == this;
	}

	@Override
	public LanlalioApp.active_Activity getActivity() {
		return LanlalioApp.active_Activity.SEARCHABLE;
	}
	
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
	    super.onDestroy();
	}
	
	@Override
	  public void onRequestPermissionsResult(int requestCode, 
			  String[] permissions, int[] grantResults) {
	    
	        // Only the fine-location result matters: granted starts the location search, and
	        // denied finishes the screen. The request code and the coarse result are ignored.
	        for (int i = 0; i < permissions.length; i++) {
	            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
	                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
	                	doLocationSearch();
	                } else {
	                	this.finish();
	                }
	            }
	        }
	        
	  }
	
	public void onBackPressed() {

		// Back first closes an open slide menu and leaves the screen only when the menu is hidden.
		if (slideMenu.isMenuShowing()) {
			slideMenu.toggle(false);
		} else {
	    	super.onBackPressed();
		}
	}

	
	  
@Override
public Handler getiBeaconmessageHandler() {
	return mHandler;
}

/**
 * Created during field initialisation on the main thread, so messages are handled there; any
 * message shows the beacon notice regardless of its contents.
 */
private Handler mHandler = new Handler() {
public void handleMessage(Message msg) {
	LanlalioApp.showiBeaconFoundMessage(SearchableActivity.this);

    }
};
 

/**
 * Both events close this screen the same way.
 */
@Subscribe(threadMode = ThreadMode.MAIN)  
public void onMessageEvent(CloseAllMessage message) {
	
	Log.d("LANLALIO CloseActivity", "Close Searchable Activity");
	
	finish();
}

@Subscribe(threadMode = ThreadMode.MAIN) 
public void onMessageEvent(CleanMemoryEvent event) {
	
	Log.d("LANLALIO CloseActivity", "Close Searchable Activity");
	
	finish();
}
	  
}
