/*
 * Offers three ways to find games. The text entry moves focus to the slide menu's search, the
 * location entry opens SearchableActivity with a location search type, and the QR entry opens
 * QRScanActivity. As the list listener over results and adapter, a click makes the quest current
 * and opens its details, and a long click asks whether to uninstall it. Uninstalling removes the
 * quest from the list, from the "installed_games" preference and through ResourceHelper. Like the
 * other screens, it marks itself active on resume, posts CloseAllMessage and finishes on that
 * event unless it is the active screen.
 */
package com.lanlalio.app.pitzi.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.lanlalio.app.android.activity.QRScanActivity;
import com.lanlalio.app.android.components.SearchResultAdapter;
import com.lanlalio.app.android.events.CloseAllMessage;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.model.searchresultsDTO.SearchResultListItem;
import com.lanlalio.app.pitzi.android.components.SlideMenu;

import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchMenuActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ActiveActivityInterface {

	boolean externalStorage = true;

	SharedPreferences.Editor editor;
	SharedPreferences preferences;

	SearchResultAdapter adapter;

	List<SearchResultListItem> results;
	Context context;
	SlideMenu slideMenu;

	Quest currentQuest;

	BroadcastReceiver br2 = null;

	/**
	 * Any message sent to the handler from getiBeaconmessageHandler shows the found message over
	 * this screen.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			LanlalioApp.showiBeaconFoundMessage(SearchMenuActivity.this);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_menu);

		context = this;
		preferences = getSharedPreferences("LanlalioPreferences",
				Context.MODE_PRIVATE);
		// The editor is kept so that deleteQuestIdFromInstalled can write the shortened list.
		editor = preferences.edit();
		
		slideMenu = new SlideMenu(this);
		slideMenu.getMenu();
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		final View searchGames = findViewById(R.id.searchGames);
        searchGames.setClickable(true);
        searchGames.setOnClickListener(new SearchClickListener());
		
		final View searchGamesLoc = findViewById(R.id.searchGamesLoc);
        searchGamesLoc.setClickable(true);
        searchGamesLoc.setOnClickListener(new SearchLocationClickListener());

        final View searchGamesQR = findViewById(R.id.searchGamesQR);
        searchGamesQR.setClickable(true);
        searchGamesQR.setOnClickListener(new SearchQRClickListener());
        
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		// Set active before posting, so this screen's own subscriber sees SEARCH_MENU and does not
		// finish it.
		LanlalioApp.setActiveActivity(this);
		EventBus.getDefault().post(new CloseAllMessage());
		
		super.onResume();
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes results directly, and each entry is cast to Quest, so the list must
		// hold Quest objects.
		Quest quest = (Quest) results.get(position);

		// The details screen gets its quest through the static CURRENT_QUEST field, so it is set
		// before the activity starts.
		LanlalioApp.CURRENT_QUEST = quest;
		Intent intent = new Intent(this, GameDetailsScreenActivity.class);
		startActivity(intent);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Kept in a field because the dialog's listener runs later; another long click before the
		// user answers replaces it.
		currentQuest = (Quest) results.get(position);
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.uninstall)
				.setMessage(R.string.wanna_uninstall)
				.setPositiveButton(
						R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Removal runs in three steps: from the shown list, from the
								// installed-games preference, then through ResourceHelper.
								adapter.remove(currentQuest);
								adapter.notifyDataSetChanged();
								deleteQuestIdFromInstalled(currentQuest
										.getIdentifier());
								ResourceHelper.uninstallGame(currentQuest);
								dialog.dismiss();
							}

						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();

		return true;
	}

	// Delete the given questID from installed games in preferences
	private void deleteQuestIdFromInstalled(String questId) {
		String installed = preferences.getString("installed_games", "");
		// Only entries equal to the id are removed, each with its leading separator, e.g. ";12;123"
		// without "12" becomes ";123".
		installed = installed.replaceAll("(^|;)" + Pattern.quote(questId) + "(?=;|$)", "");

		editor.putString("installed_games", installed);
		// commit writes synchronously and its boolean result is ignored.
		editor.commit();
	}
	
	@Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

	@Override
	public boolean isActive() {
		return LanlalioApp.getActiveActivity() == this;
	}

	@Override
	public LanlalioApp.active_Activity getActivity() {
		return LanlalioApp.active_Activity.SEARCH_MENU;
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
    public void onMessageEvent(CloseAllMessage message) {
		// Finishes unless the active activity reports SEARCH_MENU, including when no activity is
		// active.
		if (LanlalioApp.getActiveActivity() == null || LanlalioApp.getActiveActivity().getActivity() != LanlalioApp.active_Activity.SEARCH_MENU) {
			Log.d("LANLALIO", "CloseActivity: Close SearchMenuActivity - BCMSG_CLEAN_MAIN");
			finish();
		}
    } 
	
	private final class SearchClickListener implements  View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Text search has no screen of its own here; it hands focus to the slide menu's search
            // field.
            slideMenu.searchFocus();
        }
    }
	
	private final class SearchLocationClickListener implements  View.OnClickListener{

        @Override
        public void onClick(View v) {
        	// Started through context, which onCreate sets to this activity.
        	Intent i = new Intent(context,
					SearchableActivity.class);
			i.putExtra("search_type", "location_search");
			context.startActivity(i);
        }
    }

    private final class SearchQRClickListener implements  View.OnClickListener{

        @Override
        public void onClick(View v) {
            Intent i = new Intent(context,
                    QRScanActivity.class);
            context.startActivity(i);
        }
    }
	
}
