/*
 * Main screen, listing the quests installed on the device. onCreate sets up language, locale and
 * the slide menu, asks for the startup permissions and registers with EventBus. onResume runs a
 * one-time setup once the storage permission is granted: preferences, the install date, the list
 * adapter, the Cordova library check and a sign-in prompt when files wait to be synced. On every
 * later resume with permission and storage it rebuilds the list from the semicolon-separated
 * "installed_games" preference and offers to resume the last game. A long click uninstalls a quest
 * and removes its id from that preference, and CloseAllMessage finishes this screen unless
 * START_SCREEN is active.
 */
package com.lanlalio.app.pitzi.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.ActiveActivityInterface;
import com.lanlalio.app.android.activity.GamePlayActivity;
import com.lanlalio.app.android.activity.SignInActivity;
import com.lanlalio.app.android.components.SearchResultAdapter;
import com.lanlalio.app.android.events.CloseAllMessage;
import com.lanlalio.app.android.helper.PermissionsHelper;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.SystemHelper;
import com.lanlalio.app.android.helper.WebHelper;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.model.QuestManifest;
import com.lanlalio.app.model.searchresultsDTO.SearchResultListItem;
import com.lanlalio.app.pitzi.android.components.SlideMenu;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class StartScreenActivity extends ListActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActiveActivityInterface
	{

	SlideMenu slideMenu;
	/**
	 * Set to false only when the Cordova library check throws; the shown code never sets it back
	 * to true.
	 */
	boolean externalStorage = true;
	/**
	 * Backs the adapter and is indexed by list position in the click handlers, so item order and
	 * list positions stay the same.
	 */
	List<SearchResultListItem> results;
	SearchResultAdapter adapter;
	/**
	 * Holds the long-clicked quest until the uninstall dialog's yes button reads it.
	 */
	Quest currentQuest;
	SharedPreferences preferences;
	/**
	 * Created once in the first setup; every preference write in this class goes through it and
	 * commits.
	 */
	SharedPreferences.Editor editor;
	Context context;
	//BroadcastReceiver to receive Messages from other Activities
	BroadcastReceiver br2 = null;
     //Set to false once the first onResume has set up the screen
	boolean startup = true;
	/**
	 * Static and overwritten by each constructor call, so it refers to the most recently created
	 * instance.
	 */
	private static StartScreenActivity current;


	//AlertDialog for Upload Messages - created to be dismissable
	AlertDialog uploadDialog = null;


	public StartScreenActivity()
		{
		//Needed for alertdialogs
		current = this;
		}


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		context = this;
		// The device default language and locale at creation are copied into global LanlalioApp
		// fields for the rest of the app.
		String lang = Locale.getDefault().getLanguage();
		Log.d("LANLALIO", "StartScreenActivity: Language: " + lang);
		LanlalioApp.LANGUAGE_CODE = lang;
		LanlalioApp.LOCALE = Locale.getDefault();
		slideMenu = new SlideMenu(this);
		slideMenu.getMenu();

		// The permission result arrives in onRequestPermissionsResult while the system's request
		// has this screen paused; the onResume that follows runs the deferred setup.
		PermissionsHelper.grantStartupPermissions(this);

		// Registered in onCreate and unregistered in onDestroy, so the subscription spans the
		// whole lifetime.
		EventBus.getDefault().register(this);
		}

	/**
	 * Displays an dialog with button that links to home screen - to restart app outside of pitzi
	 */
	private void alertForSDCard()
		{
		// The OK button opens the home screen; this activity is not finished by it.
		new AlertDialog.Builder(this)
				.setTitle("Insert SDCard")
				.setMessage("Lanlalio needs a SDCard. Please insert one with enough Space.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{

						public void onClick(DialogInterface dialog,
								int whichButton)
								{
							    //close app, user has to restart app
								Intent startMain = new Intent(
										Intent.ACTION_MAIN);
								// ACTION_MAIN with CATEGORY_HOME resolves to the device launcher.
								startMain
										.addCategory(Intent.CATEGORY_HOME);
								startMain
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(startMain);
								}
						})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
		}

	/**
	 * Shown when the storage permission was denied; OK asks for it again, so each refusal brings
	 * the dialog back.
	 */
	private void alertForExternalStoragePermission(){


		new AlertDialog.Builder(this)
				.setTitle(R.string.PermissionMemoryAlertTitle)
				.setMessage(R.string.PermissionMemoryAlertText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog,
							int whichButton)
					{
						// Uses the static current instance, since this is the dialog listener's
						// own onClick.
						PermissionsHelper.grantExternalStoragePermission(StartScreenActivity.current);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert).show();

	}

	private void alertForLocationPermission(){


		new AlertDialog.Builder(this)
				.setTitle(R.string.PermissionMemoryAlertTitle)
				.setMessage(R.string.PermissionMemoryAlertText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog,
							int whichButton)
					{
						PermissionsHelper.grantExternalStoragePermission(StartScreenActivity.current);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert).show();

	}

	@Override
	protected void onResume()
		{
		Log.w("LANLALIO", "StartscreenActivity onResume: checking permission");

		// Runs only on the first resume that has the storage permission; if the permission is
		// still missing, startup stays true and setup is tried again on the next resume.
		if(startup && PermissionsHelper.getExternalStoragePermission(this)){
			startup = false;
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle("");

			// preferences, editor, results and adapter stay null until this block runs;
			// restoreInstalledGame and resumeLastGame are reached only with the permission
			// granted, which means this block has already run.
			preferences = getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
			editor = preferences.edit();
			String instaledSince = preferences.getString("installed_since", null);
			if (instaledSince == null)
			{
				// Locale.US keeps the digits of the yyyy-MM-dd-HHmm stamp in ASCII whatever the
				// device language.
				instaledSince = new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(new Date());
				// commit writes synchronously, so the stamp is stored before setup goes on.
				editor.putString(LanlalioApp.INSTALLED_SINCE, instaledSince).commit();
				LanlalioApp.setInstalledSince(instaledSince);
			}
			else
			{
				LanlalioApp.setInstalledSince(instaledSince);
			}
			results = new LinkedList<SearchResultListItem>();
			adapter = new SearchResultAdapter(this, results);
			setListAdapter(adapter);

			getListView().setOnItemClickListener(this);
			getListView().setOnItemLongClickListener(this);

			// A failed copy or check of the Cordova library marks storage as unusable, which turns
			// the check below into the SD card alert on each resume.
			try
			{
				ResourceHelper.checkCordovaLibrary(this);

			}
			catch (IOException e)
			{
				Log.w("LANLALIO", "StartScreenActivity: Something went wrong while copying the CordovaLibrary!", e);
				externalStorage = false;
			}

			if (externalStorage)
			{
				// The sign-in prompt appears only with files pending sync, a network and no stored
				// oauth_token; a missing token reads as "" and counts as signed out.
				if (ResourceHelper.hasFilesToSync() && SystemHelper.isOnline(this))
				{
					if (preferences.getString("oauth_token", "").equals(""))
					{
						// Kept in a field so restoreInstalledGame can dismiss it before switching
						// to the search screen.
						uploadDialog = new AlertDialog.Builder(this)
								.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Opens sign-in with a flag that asks for the settings
										// screen to follow it.
										Intent intentSettings = new Intent(StartScreenActivity.this.context, SignInActivity.class);
										intentSettings.putExtra("com.Lanlalio.START_SETTINGSSCREEN", true);
										StartScreenActivity.this.startActivity(intentSettings);
									}

								})
								.setNegativeButton(getString(R.string.later), null)
								.setTitle(getString(R.string.sync_want_login_dialog_title))
								.setMessage(getString(R.string.sync_want_login_dialog_text))
								.create();

						uploadDialog.show();
					}
					else
					{
						uploadDialog = null;
					}

				}
			}
			// Without external storage, the check below shows the SD card alert.
		}


		// Three cases: without permission it only logs; with failed storage it shows the SD card
		// alert; otherwise it rebuilds the list and then offers the last game.
		if (!PermissionsHelper.getExternalStoragePermission(this)){
			Log.w("LANLALIO", "StartscreenActivity onResume: getExternalStoragePermission denied");
		}
		else if (!externalStorage)
			{
				alertForSDCard();

				Log.w("LANLALIO", "StartscreenActivity onResume: NoSD Card");
			}
			else
			{

				restoreInstalledGame();

				LanlalioApp.setActiveActivity(this);
				resumeLastGame();
			}


		// Set before posting so this screen's own CloseAllMessage handler, called at once on the
		// main thread, sees START_SCREEN and does not finish it.
		LanlalioApp.setActiveActivity(this);
		EventBus.getDefault().post(new CloseAllMessage());
		super.onResume();
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		Log.d("LANLALIO", "StartscreenActivity: onRequestPermissionsResult: handle permissions: " + permissions + " results: " + grantResults);

		// permissions and grantResults are parallel arrays; only the entry for
		// WRITE_EXTERNAL_STORAGE is acted on.
		for (int i=0; i < permissions.length; i++) {

			if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					try
					{
						// On a grant the Cordova library is copied right away; a failure is only
						// printed, and the onResume that follows runs the setup.
						ResourceHelper.copyCordovaLibToAppResFolder(context);
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else {
					alertForExternalStoragePermission();
				}
			}
		}
	}

	private void resumeLastGame()
		{
		String game = (preferences.getString("last_game", null));
		String url = (preferences.getString("last_game_url", null));

		// Both the game and its URL must be stored; if either is missing, no resume is offered.
		if (game != null && url != null)
			{

			Log.d("LANLALIO", "StartScreenActivity lastgame: " + game);
			Log.d("LANLALIO", "StartScreenActivity URL" + url);
			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);

			// update the message in the dialog

			alert.setMessage(getString(R.string.resume_last_game)
					+ preferences.getString("last_game_name", "") + getString(R.string.resume_last_game_end));

			// listener for the answer button

			// yes

			alert.setPositiveButton(getString(R.string.yes), new YesClickListener(url, game, this));
			// no

			alert.setNegativeButton(getString(R.string.no), new NoClickListener(this));
			// show the dialog
			alert.show();
			}

		}

	/**
	 * Starts GamePlayActivity, passing the stored "last_game" value as the game driver alongside
	 * the URL.
	 */
	private final class YesClickListener implements DialogInterface.OnClickListener
		{

		private String url;
		private String driver;
		private Context context;


		public YesClickListener(String url, String driver, Context context)
			{
			this.url = url;
			this.driver = driver;
			this.context = context;
			}

		@Override
		public void onClick(DialogInterface dialog, int which)
			{
			dialog.dismiss();

			Intent gameIntent = new Intent(context, GamePlayActivity.class);
			gameIntent.putExtra("game_url", url);
			gameIntent.putExtra("game_driver", driver);
			StartScreenActivity.this.startActivity(gameIntent);
			}

		}

	private final class NoClickListener implements DialogInterface.OnClickListener
		{

		public NoClickListener(Context context)
			{

			}

		@Override
		public void onClick(DialogInterface dialog, int which)
			{
			// delete last game shared preferences

			editor.remove("last_game");
			// Both keys are removed, so resumeLastGame asks nothing on the next resume;
			// "last_game_name" stays but is read only together with them.
			editor.remove("last_game_url");
			editor.commit();
			dialog.dismiss();
			}

		}

	private void restoreInstalledGame()
		{
		Log.d("LANLALIO", "StartScreenActivity: restoring installed games");

		// read the installed games out of shared preferences
		String installedGames = preferences.getString("installed_games", "");
		// A stored value such as ";12;123" splits into "", "12" and "123"; empty entries are
		// skipped below.
		String[] quest_ids = installedGames.split(";");

		// create installed games from quest_ids
		Quest q;
		adapter.clear();

		for (String quest_id : quest_ids)
			{
			if (!quest_id.equals(""))
				{
				try
					{
					// Each quest manifest is read from the device; a JSON or IO failure removes
					// that id from the preference and the loop goes on with the rest.
					QuestManifest manifest = WebHelper.getQuestManifestFromDevice(quest_id);
					q = new Quest(quest_id, manifest);
					this.results.add(q);
					Log.d("LANLALIO", "StartScreenActivity" + quest_id + " restored");

					}
				catch (JSONException e)
					{
					Log.w("LANLALIO", "StartScreenActivity: Game: " + quest_id + " - parsing problem: ", e);
					// quest cannot be parsed - delete from installed ids
					deleteQuestIdFromInstalled(quest_id);
					// TODO: Alert
					}
				catch (IOException e)
					{
					Log.w("LANLALIO", "StartScreenActivity: Game: " + quest_id + " - reading from filesystem problem: ", e);
					// quest cannot be read - delete from installed ids
					deleteQuestIdFromInstalled(quest_id);
					// TODO: Alert
					}
				}
			}

		// Tests the string read at the start, so ids dropped during the loop above still count as
		// installed for this resume.
		if ((installedGames == null) || installedGames.equals(""))
			{
			//close Dialog
			if (uploadDialog != null){
				uploadDialog.dismiss();
			}
			// With nothing installed it goes straight to the search menu; this screen stays
			// underneath it.
			startActivity(new Intent(this, SearchMenuActivity.class));
			}

		adapter.notifyDataSetChanged();
		}

	/**
	 * Called on the first creation of the menu - inflate with this activities menu options
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// Without the storage permission it returns false and no options menu is shown.
		if (PermissionsHelper.getExternalStoragePermission(this)){
			return slideMenu.createOptionsMenu(menu);
		}
		else{
			return false;
		}
		}

	/**
	 * Called when some action is selected in the options menu - respond to the button click
	 */
	@Override
	public boolean onMenuItemSelected(int featureID, MenuItem item)
		{
		return slideMenu.menuItemSelected(featureID, item);
		}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		// The tapped quest is passed to the details screen through the static
		// LanlalioApp.CURRENT_QUEST, not an intent extra.
		LanlalioApp.CURRENT_QUEST = (Quest) results.get(position);
		Intent intent = new Intent(this, GameDetailsScreenActivity.class);
		this.startActivity(intent);
		}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
		currentQuest = (Quest) this.results.get(position);
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.uninstall).setMessage(R.string.wanna_uninstall)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{

					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						// Removal order: first from the visible list, then from the
						// installed_games preference, then its files through ResourceHelper.
						adapter.remove(currentQuest);
						adapter.notifyDataSetChanged();
						deleteQuestIdFromInstalled(currentQuest.getIdentifier());
						ResourceHelper.uninstallGame(currentQuest);
						dialog.dismiss();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
					{

					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						dialog.dismiss();
						}
					}).show();
		// Returning true consumes the long click, so onItemClick does not also fire for it.
		return true;
		}

	/**
	 * this will delete the id from the installed_games preference
	 */
	private void deleteQuestIdFromInstalled(String id)
		{
		String currentInstalledIds = preferences.getString("installed_games", "");
		// Only entries equal to the id are removed, each with its leading separator, e.g. ";12;123"
		// without "12" becomes ";123".
		currentInstalledIds = currentInstalledIds.replaceAll("(^|;)" + Pattern.quote(id) + "(?=;|$)", "");
		// commit writes synchronously, so the next restoreInstalledGame reads the shortened list.
		editor.putString("installed_games", currentInstalledIds);
		editor.commit();
		}

	@Override
	protected void onDestroy()
		{
		EventBus.getDefault().unregister(this);
		super.onDestroy();
		}

	@Override
	public void onBackPressed()
		{

		if (slideMenu.isMenuShowing())
			{
			slideMenu.toggle(false);
			}
		else
			{
			super.onBackPressed();
			}

		}

	private class StartScreenBroadcastReceiver extends BroadcastReceiver
		{
		private StartScreenActivity activity = null;

		public StartScreenBroadcastReceiver(StartScreenActivity activity)
			{
			this.activity = activity;
			}

		@Override
		public void onReceive(Context context, Intent intent)
			{
			Log.d("LANLALIO", "CloseStartScreen: StartScreenBroadcastReceiver - BCMSG_CLEAN_MAIN");
			// Finishes the outer activity when the instance it was built with is no longer the
			// latest one created.
			if (this.activity != StartScreenActivity.current)
				{
				StartScreenActivity.this.finish();
				}
			}

		}

	@Override
	public boolean isActive()
		{

		// True only while LanlalioApp's active activity is this exact instance.
		return this == LanlalioApp.getActiveActivity();
		}

	@Override
	public LanlalioApp.active_Activity getActivity()
		{
		return LanlalioApp.active_Activity.START_SCREEN;

		}

	@Override
	protected void onPause()
		{
		// Clears the active record for this instance before the system pauses the screen.
		LanlalioApp.setActiveActivityNone(this);
		super.onPause();
		}

	//handler for iBeacon message calls
	private Handler mHandler = new Handler()
	{
		// Any message shows the iBeacon-found message over this screen; its content is not read.
		public void handleMessage(Message msg)
		{

			LanlalioApp.showiBeaconFoundMessage(StartScreenActivity.this);
		}
	};

	@Override
	public Handler getiBeaconmessageHandler()
	{
		return mHandler;
	}

	/**
	 * Receive Messages from other Activities
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(CloseAllMessage message)
	{
		Log.d("LANLALIO", "CloseActivity: Close SETTINGS - BCMSG_CLEAN_MAIN");
		// Finishes when nothing is active or the active screen reports a kind other than
		// START_SCREEN; the active activity is logged first.
		if (LanlalioApp.getActiveActivity() == null || LanlalioApp.getActiveActivity().getActivity() != LanlalioApp.active_Activity.START_SCREEN)
		{
			Log.d("LANLALIO", "ActiveActivity: " + LanlalioApp.getActiveActivity());
			finish();
		}
	}


	}
