/*
 * Builds a left-side sliding navigation drawer for the activity passed in as context and routes
 * its list taps, options-menu actions and toggle requests. The constructor only caches an inflater
 * and the private preferences. getMenu must run next, since it creates the SlidingMenu that
 * searchFocus, onItemClick, isMenuShowing and both toggle methods use. The drawer list carries a
 * header row, so list positions run one ahead of the mainMenuItems array. createOptionsMenu and
 * menuItemSelected serve the activity's action bar, and the search box is pre-filled from the
 * stored last_search value.
 */
package com.lanlalio.app.pitzi.android.components;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.QRScanActivity;
import com.lanlalio.app.android.components.SlideMenuAdapter;
import com.lanlalio.app.android.components.SlideMenuItem;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.pitzi.android.activity.LogbookScreenActivity;
import com.lanlalio.app.pitzi.android.activity.SearchMenuActivity;
import com.lanlalio.app.pitzi.android.activity.SearchableActivity;
import com.lanlalio.app.pitzi.android.activity.SettingsScreenActivity;
import com.lanlalio.app.pitzi.android.activity.StartScreenActivity;

public class SlideMenu implements AdapterView.OnItemClickListener {
    private Context context;
    private ListView mainMenu;
    SlidingMenu menu;
    LayoutInflater layoutInflater;
    SharedPreferences preferences;
    /**
     * Filled by getMenu in drawer order; array index k shows at list position k + 1 because of the
     * header row.
     */
    SlideMenuItem[] mainMenuItems;

    /**
     * The context must be an Activity: getMenu and createOptionsMenu cast it, so any other Context
     * fails there with a ClassCastException.
     */
    public SlideMenu(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        preferences = context.getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Expands the search field inside the drawer and gives it focus; getMenu must have run first,
     * otherwise menu is null.
     */
    public void searchFocus() {
        SearchView searchView = ((SearchView) menu.findViewById(R.id.menu_search));
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocus();
    }

    public void getMenu() {
        menu = new SlidingMenu(context);

        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindOffset(150);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity((Activity) context, SlidingMenu.SLIDING_WINDOW);

        menu.setMenu(R.layout.slidingmenu);

        menu.setSelectorEnabled(true);

        mainMenuItems = new SlideMenuItem[]{
                new SlideMenuItem(R.drawable.search, context.getString(R.string.search), SearchMenuActivity.class),
                new SlideMenuItem(R.drawable.games, context.getString(R.string.games), StartScreenActivity.class),
                new SlideMenuItem(R.drawable.logbook, context.getString(R.string.logbook), LogbookScreenActivity.class),
                new SlideMenuItem(R.drawable.settings, context.getString(R.string.settings), SettingsScreenActivity.class)
        };

        SlideMenuAdapter mainMenuAdapter = new SlideMenuAdapter(context, R.layout.slide_menu_item, mainMenuItems);

        mainMenu = (ListView) ((Activity) context).findViewById(R.id.mainMenu);
        mainMenu.setOnItemClickListener(this);
        // Position 0 of the list is the header, so the active activity's value is used directly as
        // a list position, and values above 4 fall back to 0, the header. For example, value 3
        // selects position 3, the logbook entry mainMenuItems[2].
        int active = 0;
        if (LanlalioApp.getActiveActivity() != null) {
            active = LanlalioApp.getActiveActivity().getActivity().value;
        }
        int selection = active <= 4 ? active : 0;

        // The header is added before setAdapter, which older ListView versions require, and it
        // takes position 0, shifting every item down by one.
        View header = layoutInflater.inflate(R.layout.slide_menu_header, null);
        mainMenu.addHeaderView(header);
        mainMenu.setAdapter(mainMenuAdapter);
        // Set after setAdapter, since a list without an adapter ignores the selection.
        mainMenu.setSelection(selection);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        view.setSelected(true);
        // Position 0 is the header row, which is only marked selected and does nothing else.
        if (i < 1) {
            return;
        }
        // When the tapped position equals the active activity's value, or no active activity is
        // known, the drawer only closes. Otherwise position i opens mainMenuItems[i - 1]; for
        // example, i = 4 starts the settings screen.
        if (LanlalioApp.getActiveActivity() != null && LanlalioApp.getActiveActivity().getActivity().value != i) {
            SlideMenuItem item = mainMenuItems[i - 1];
            if (item.getTarget() != null) {
                // Closes the drawer, which is open because its row was just tapped, before
                // launching the target.
                menu.toggle();
                context.startActivity(new Intent(context, item.getTarget()));
            } else {
                Toast.makeText(context, "No target specified!", Toast.LENGTH_SHORT).show();
            }
        } else {
            menu.toggle();
        }
    }

    public boolean createOptionsMenu(Menu menu) {
        Activity activity = (Activity) context;
        activity.getMenuInflater().inflate(R.menu.main_menu, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setQueryHint(this.context.getString(R.string.query_hint));
        // The stored query is shown without being submitted, since the second argument of setQuery
        // is false.
        if (preferences.getString("last_search", null) != null) {
            searchView.setQuery(preferences.getString("last_search", ""), false);
        }

        // Links the widget to the searchable configuration declared for this activity's component,
        // so submitted queries go through the SearchManager.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(activity.getComponentName()));

        return true;
    }

    public boolean menuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_area_search:
                // search button
                Intent intent = new Intent(context, SearchableActivity.class);
                intent.putExtra("search_type", "location_search");
                context.startActivity(intent);
                return true;

            case R.id.menu_qr_search:
                // qr button
                Intent intent2 = new Intent(context, QRScanActivity.class);
                context.startActivity(intent2);
                return true;

            // The home button toggles the drawer; the null check covers a call made before
            // getMenu.
            case android.R.id.home:
                if (menu != null) {
                    menu.toggle();
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * This method and both toggle methods require getMenu to have run first.
     */
    public boolean isMenuShowing() {
        return menu.isMenuShowing();
    }

    public void toggle() {
        menu.toggle();
    }

    public void toggle(boolean animate) {
        menu.toggle(animate);
    }
}
