package com.lanlalio.app.pitzi.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.GamePlayActivity;
import com.lanlalio.app.android.events.FinishGameplayMessage;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.pitzi.android.components.SlideMenu;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles lanlalio: URIs by rewriting them into a QR search, first asking about an unfinished game
 * if one is stored.
 */
public class URICallActivity extends Activity
	{
	private static String TAG_QR_RESULT = "qr_result";
	private static String TAG_SEARCH_TYPE = "search_type";
	private static String TAG_QR_SEARCH = "qr_search";
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	SlideMenu slideMenu;

	private Context context;

	static {
		// Runs once when the class is loaded; if the library is missing, UnsatisfiedLinkError
		// stops the activity from starting.
		System.loadLibrary("iconv");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{

		super.onCreate(savedInstanceState);
		context = this;
        String lang = Locale.getDefault().getLanguage();
        Log.d("LANLALIO", "StartScreenActivity Language: " + lang);
        LanlalioApp.LANGUAGE_CODE = lang;
        LanlalioApp.LOCALE = Locale.getDefault();
        slideMenu = new SlideMenu(this);
        slideMenu.getMenu();
        
		getActionBar().setDisplayHomeAsUpEnabled(true);
		preferences = getSharedPreferences("LanlalioPreferences", Activity.MODE_PRIVATE);
		editor = preferences.edit();
		
		// this is needed if someone calls the app e.g. from the browser
		String qrUri = getIntent().getData().toString();		
		// replace lanlalio with http to fit with the downloader
		qrUri = qrUri.replaceFirst("^lanlalio:", "http:");
		// now we should execute the search
		
		if (!qrUri.contains("#!"))
			{
			// Only the leading scheme is swapped; e.g. "lanlalio:abc" becomes "http:abc#!".
			qrUri += "#!";
			}
		// The prompt needs both keys; otherwise the URI is handed to the search straight away.
		String url = preferences.getString("last_game_url", null);
		String game = preferences.getString("last_game", null);
		
		// if the last game was not finished and the URI of this game is going to start another game ask the user if he/she wants to quit the recent game

		if (((game != null)) && (url != null))
			{
			Log.d("Lanlalio", " URICallActivity lastgame" + game);
			Log.d("Lanlalio", " URICallActivity url" + url);

			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
			// update the message in the dialog

			alert.setMessage(getString(R.string.resume_last_game)
					+ preferences.getString("last_game_name", "") + getString(R.string.resume_last_game_end));

			// listener for the answer buttons

			// yes

			alert.setPositiveButton(getString(R.string.yes), new YesClickListener(url, game, this));
			// no

			alert.setNegativeButton(getString(R.string.no), new NoClickListener(this, qrUri));
			// Backing out of the question leaves this screen, which has no layout of its own.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialog)
					{
					finish();
					}
				});
			// show the dialog
			alert.show();
			}
		else
				{
					executeURICall(qrUri);
				}
		}

	private void executeURICall(String qrcompatibleURI)
		{
		// Otherwise execute searchActivity
		Intent queryIntent = new Intent(context, LanlalioApp.CLASS_SEARCHABLE_ACTIVITY);
		// The search activity reads search_type=qr_search and takes the rewritten URI from
		// qr_result.
		queryIntent.putExtra(TAG_SEARCH_TYPE, TAG_QR_SEARCH);
		queryIntent.putExtra(TAG_QR_RESULT, qrcompatibleURI);
		context.startActivity(queryIntent);
		// so when the user press the back button, this activity will be ignored:
		finish();

		}

	@Override
	public void onResume()
		{
		super.onResume();
		context = this;
		}

	/**
	 * Resumes the stored game; the URI is dropped and this activity finishes, so back from the
	 * game does not return to it.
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
			URICallActivity.this.startActivity(gameIntent);
			finish();
			}

		}

	/**
	 * Clears the stored game, tells any running GamePlayActivity to finish, then runs the URI
	 * search.
	 */
	private final class NoClickListener implements DialogInterface.OnClickListener
		{
		String qrcompatibleURI;
		public NoClickListener(Context context, String qrcompatibleURI)
			{
			this.qrcompatibleURI=qrcompatibleURI;
			}

		@Override
		public void onClick(DialogInterface dialog, int which)
			{
			// delete last game shared preferences

			editor.remove("last_game");
			editor.remove("last_game_url");
			editor.commit();
			//the GamePlayActivity is not started with startActivityForResult(), 
			//so it is told to finish through a message.
			EventBus.getDefault().post(new FinishGameplayMessage());
			dialog.dismiss();
			executeURICall(qrcompatibleURI);
			}

		}
	
	@Override
	public void onPause()
		{
		super.onPause();
		}

	}
