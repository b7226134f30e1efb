/*
 * Shows the signed-in user's logbook in a WebView, with a sign-in screen as the fallback. Each
 * onResume marks the screen active, posts CloseAllMessage and reloads the logbook. loadLogbook
 * reads the stored token; with a token it shows a progress dialog and starts LoadLogbookTask, and
 * without one it shows the fallback layout. The task downloads the page into the file
 * "userLog.loc" and reads it back. Its onPostExecute renders that text, or the copy saved earlier
 * when the download fails, or the fallback when neither can be read.
 */
package com.lanlalio.app.pitzi.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.ActiveActivityInterface;
import com.lanlalio.app.android.activity.SignInActivity;
import com.lanlalio.app.android.events.CleanMemoryEvent;
import com.lanlalio.app.android.events.CloseAllMessage;
import com.lanlalio.app.android.helper.Downloader;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.SystemHelper;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.pitzi.android.components.SlideMenu;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogbookScreenActivity extends Activity implements ActiveActivityInterface {

	Context context;
	SharedPreferences preferences;
	ProgressDialog downloadProgressDialog;
	SlideMenu slideMenu;

	BroadcastReceiver br = null;
	BroadcastReceiver br2 = null;

	/**
	 * Any message sent to the handler from getiBeaconmessageHandler shows the found message over
	 * this screen.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			LanlalioApp.showiBeaconFoundMessage(LogbookScreenActivity.this);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.logbook);
		context = this;
		// The same preferences file holds the "oauth_token" that loadLogbook reads on every
		// resume.
		preferences = getSharedPreferences("LanlalioPreferences",
				Context.MODE_PRIVATE);
		
		slideMenu = new SlideMenu(this);
		slideMenu.getMenu();
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		EventBus.getDefault().register(this);
	}

	private void loadLogbook() {
        LanlalioApp.checkHotelLoginDetect(this);
		String url = LanlalioApp.getServerUrl() + "a/app/userlog";
		// A missing token defaults to the empty string, which leads to the fallback screen.
		String authToken = preferences.getString("oauth_token", "");

		if (!authToken.equals("")) {
			findViewById(R.id.user_logbook_webview).setVisibility(View.VISIBLE);
			findViewById(R.id.fallback_layout).setVisibility(View.GONE);
			downloadProgressDialog = ProgressDialog.show(this, "",
					getString(R.string.loading), true);

			String headers = "";
			// The token's UTF-8 bytes are Base64-encoded and passed to the downloader; if the
			// encoding throws, an empty string is passed instead.
			try {
				headers = Base64.encodeToString(authToken.getBytes("UTF-8"),
						Base64.DEFAULT);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Arguments are the URL, the local file name and the encoded token; the task later
			// reads the same file name back.
			new LoadLogbookTask().execute(url, "userLog.loc", headers);

		} else {
			displayFallbackScreen();
		}
	}

    /**
     * Swaps the WebView for the fallback layout. Its button opens SignInActivity only when
     * SystemHelper reports the device online; otherwise it shows a short toast.
     */
    private void displayFallbackScreen(){
        Log.d("LANLALIO", "LogbookScreenActivity: Displaying fallback screen");
        ((WebView)findViewById(R.id.user_logbook_webview)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.fallback_layout)).setVisibility(View.VISIBLE);
        ((Button)findViewById(R.id.btn_reg_or_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemHelper.isOnline(context)) {
                    Intent intent = new Intent(context, SignInActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(context, getResources().getString(R.string.go_online_to_login), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return slideMenu.createOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return slideMenu.menuItemSelected(featureId, item);
	}
	
	@Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The task's onPostExecute returns early once the activity is destroyed, so the dialog is
        // dismissed here instead.
        if (downloadProgressDialog != null) {
            downloadProgressDialog.dismiss();
        }
        super.onDestroy();
    }

	@Override
	public boolean isActive() {
		return LanlalioApp.getActiveActivity() == this;
	}

	@Override
	public LanlalioApp.active_Activity getActivity() {
		return LanlalioApp.active_Activity.LOGBOOK;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The activity is set active before posting so that this screen's own CloseAllMessage
		// subscriber, called on the main thread, sees LOGBOOK and keeps it open while other
		// screens finish.
		LanlalioApp.setActiveActivity(this);
		EventBus.getDefault().post(new CloseAllMessage());

		context = this;
		// The logbook reloads on every resume, so a token stored by the sign-in screen takes
		// effect when the user returns here.
		loadLogbook();
	}

	@Override
	protected void onPause() {
		LanlalioApp.setActiveActivityNone(this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (slideMenu.isMenuShowing()){
			slideMenu.toggle(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public Handler getiBeaconmessageHandler() {
		return mHandler;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CleanMemoryEvent event) {
		Log.d("LANLALIO", "CloseActivity: Close Logbookscreen - BCMSG_CLEAN_MAIN");

        finish();
    }
	
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseAllMessage message) {
		Log.d("LANLALIO CloseActivity", "Close Logbookscreen - BCMSG_CLEAN_MAIN");
		
		// Finishes unless the active activity reports LOGBOOK; when no activity is active, it
		// finishes too.
		if (LanlalioApp.getActiveActivity() == null || LanlalioApp.getActiveActivity().getActivity() != LanlalioApp.active_Activity.LOGBOOK)
			finish();
    }

	/**
	 * Runs the download off the main thread and returns the page text, or null on failure;
	 * onPostExecute then chooses how to display it on the main thread.
	 */
	private class LoadLogbookTask extends AsyncTask<String, Integer, String> {
		// The dialog shown for this download; a later resume shows its own.
		private final ProgressDialog progressDialog = downloadProgressDialog;

		@Override
		protected String doInBackground(String... args) {
			try {
				// An IOException from either the download or the read yields null, which selects
				// the offline branch.
				Downloader.downloadFromUrl(args[0], args[1], args[2]);
				String logbook = ResourceHelper.getFileContentString(args[1]);

				return logbook;
			} catch (IOException e) {
				Log.w("LANLALIO", "LogbookScreenActivity: Could not load Logbook, probably offline. Loading offline version!", e);
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// A screen left meanwhile has no views to fill; its dialog went in onDestroy.
			if (isDestroyed()) {
				return;
			}
			progressDialog.dismiss();
			if (result != null) {
                LanlalioApp.checkHotelLoginDetect(getApplication());
				WebView w = (WebView) findViewById(R.id.user_logbook_webview);
				String url = LanlalioApp.getServerUrl() + "a/app/userlog";
				
				// JavaScript and DOM storage are enabled, and the server URL is the base URL, so
				// relative links in the page resolve against the server.
				w.getSettings().setJavaScriptEnabled(true);
				w.getSettings().setDomStorageEnabled(true);
				w.loadDataWithBaseURL(url, result, "text/html", "utf-8", null);
				
			} else {
				WebView w = (WebView) findViewById(R.id.user_logbook_webview);

				try {
					// With a null base URL, this shows the file saved by an earlier successful
					// download; if that file cannot be read, the fallback screen is shown.
					w.loadDataWithBaseURL(null, ResourceHelper.getFileContentString("userLog.loc"), "text/html", "utf-8", null);
				} catch (IOException e) {
					Log.w("LANLALIO", "LogbookScreenActivity: Could not find offline Logbook!");
					displayFallbackScreen();
				}
			}
		}
	}

}
