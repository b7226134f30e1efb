/*
 * Walks between screens of the app under Robolectric: search menu entries, the slide menu and
 * action bar items, submitting a query, custom-scheme links, connectivity broadcasts and beacon
 * regions. Each case builds the screens it needs, acts on them, then idles the main looper so
 * posted work runs. It checks the result through the shadow's queue of started intents, dialogs,
 * notifications or finishing state. The tests share the LanlalioPreferences file, which the app
 * reads for the last search and an unfinished game, and the static state of LanlalioApp.
 */
package com.lanlalio.app;

import static com.lanlalio.app.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.GamePlayActivity;
import com.lanlalio.app.android.activity.QRScanActivity;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.pitzi.android.activity.LogbookScreenActivity;
import com.lanlalio.app.pitzi.android.activity.SearchMenuActivity;
import com.lanlalio.app.pitzi.android.activity.SearchableActivity;
import com.lanlalio.app.pitzi.android.activity.SettingsScreenActivity;
import com.lanlalio.app.pitzi.android.activity.StartScreenActivity;
import com.lanlalio.app.pitzi.android.activity.URICallActivity;

import java.time.Duration;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Moving between screens, links, network changes and beacons. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private Context app;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        // The same private preferences file the app reads. Tests write last_search and last_game
        // into it before building the screens that read them.
        preferences = app.getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Builds the search menu screen, then advances the main looper clock by 200 ms so that delayed
     * posts run before its views are looked up.
     */
    private static SearchMenuActivity searchMenu() {
        SearchMenuActivity menu = Robolectric.buildActivity(SearchMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the action bar builds its menu
        return menu;
    }

    /**
     * Clicks a list entry as a user would: the adapter builds the row view for that position and
     * the list dispatches the click on it with id 0.
     */
    private static void pick(ListView entries, int position) {
        entries.performItemClick(entries.getAdapter().getView(position, null, entries), position, 0);
    }

    /**
     * Takes the next started intent off the shadow's queue and returns its class name. If nothing
     * was started, the call throws a NullPointerException.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void searchMenuEntriesFocusTheSearchFieldOrOpenTheirScreens() {
        // Stored before the screen is built, so the search field comes up showing the last search.
        preferences.edit().putString("last_search", "harbour").commit();
        SearchMenuActivity menu = searchMenu();
        SearchView field = menu.findViewById(R.id.menu_search);
        assertEquals("harbour", field.getQuery().toString());

        // The games entry starts no screen. It only expands the search field, so isIconified turns
        // false.
        menu.findViewById(R.id.searchGames).performClick();
        assertFalse(field.isIconified());
        menu.findViewById(R.id.searchGamesLoc).performClick();
        Intent location = shadowOf(menu).getNextStartedActivity();
        assertEquals(SearchableActivity.class.getName(), location.getComponent().getClassName());
        assertEquals("location_search", location.getStringExtra("search_type"));
        menu.findViewById(R.id.searchGamesQR).performClick();
        assertEquals(QRScanActivity.class.getName(), next(menu));
    }

    @Test
    public void slideMenuOpensWithHomeClosesWithBackAndItsEntriesOpenScreens() {
        SearchMenuActivity menu = searchMenu();
        MenuItem home = new RoboMenuItem(android.R.id.home);
        // The home item opens the slide menu. Back while the menu is open closes it instead of
        // finishing the screen.
        menu.onMenuItemSelected(0, home);
        ListView entries = menu.findViewById(R.id.mainMenu);
        assertTrue(entries.isShown());
        menu.onBackPressed();
        assertFalse(entries.isShown());
        assertFalse(menu.isFinishing());

        menu.onMenuItemSelected(0, home);
        pick(entries, 1); // Search: this screen, the menu only closes
        assertFalse(entries.isShown());
        assertNull(shadowOf(menu).getNextStartedActivity());
        menu.onMenuItemSelected(0, home);
        // Entry 3 opens the logbook. Entry 1 (Search) is the current screen, so it only closes the
        // menu and starts nothing.
        pick(entries, 3);
        assertEquals(LogbookScreenActivity.class.getName(), next(menu));

        // The action bar's area and QR items lead to the same screens as the menu entries:
        // location search and the QR scanner.
        menu.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_area_search));
        assertEquals("location_search", shadowOf(menu).getNextStartedActivity().getStringExtra("search_type"));
        menu.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_qr_search));
        assertEquals(QRScanActivity.class.getName(), next(menu));
    }

    @Test
    @Config(shadows = SystemSearchables.class)
    public void theSearchFieldSubmitsTheQueryToTheSearchScreen() {
        SearchMenuActivity menu = searchMenu();
        SearchView field = menu.findViewById(R.id.menu_search);
        field.setIconified(false);
        // Submitting with true fires ACTION_SEARCH at SearchableActivity and carries the text in
        // the query extra.
        field.setQuery("harbour", true);
        Intent search = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(SearchableActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("harbour", search.getStringExtra("query"));
    }

    @Test
    public void anotherScreenComingUpClosesTheOthers() {
        SearchMenuActivity menu = searchMenu();
        // A second screen comes up while the menu screen is alive. After the looper runs, the
        // earlier screen is finishing.
        Robolectric.buildActivity(StartScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aLanlalioLinkBecomesAQrSearch() {
        // The link's scheme becomes http and, with no fragment, "#!" is appended. The call screen
        // then forwards that text as a qr_search and finishes.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lanlalio://gameserver.example/g/oldtown"));
        URICallActivity call = Robolectric.buildActivity(URICallActivity.class, link).setup().get();
        Intent search = shadowOf(call).getNextStartedActivity();
        assertEquals("qr_search", search.getStringExtra("search_type"));
        assertEquals("http://gameserver.example/g/oldtown#!", search.getStringExtra("qr_result"));
        assertTrue(call.isFinishing());
    }

    @Test
    public void withAnUnfinishedGameTheLinkAsksFirst() throws Exception {
        // A saved last_game and last_game_url mark a game as unfinished, so a link first raises a
        // question dialog.
        preferences.edit().putString("last_game", "e.html?q=harbour").putString("last_game_url", "file:///g/").commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lanlalio://gameserver.example/g/oldtown#!/spot/1"));
        URICallActivity resume = Robolectric.buildActivity(URICallActivity.class, link).setup().get();
        // Positive resumes the saved game in GamePlayActivity instead of starting the search.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GamePlayActivity.class.getName(), next(resume));

        // A game page kept open, so that forgetting the old game can be seen to close it.
        GamePage running = new GamePage("file:///g/", "e.html?q=harbour");
        URICallActivity forget = Robolectric.buildActivity(URICallActivity.class, link).setup().get();
        // Negative clears last_game and forwards the link with its own fragment kept. It also
        // finishes the running game, which happens later and is awaited.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(preferences.getString("last_game", null));
        assertEquals("http://gameserver.example/g/oldtown#!/spot/1", shadowOf(forget).getNextStartedActivity().getStringExtra("qr_result"));
        waitUntil("running game closed", running.activity::isFinishing);
    }

    @Test
    public void networkChangesSetOrClearTheServerCheck() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The broadcast goes to a receiver that runs on the main looper, which is why each
        // broadcast is followed by idle before the static flag is read.
        ServerTestSupport.connect(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LanlalioApp.CHECK_HOTEL_LOGIN_DETECT);

        // Without an active network the same broadcast clears CHECK_HOTEL_LOGIN_DETECT.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LanlalioApp.CHECK_HOTEL_LOGIN_DETECT);
    }

    @Test
    public void aBeaconShowsTheDialogOnTheActiveScreenOrANotification() throws Exception {
        // The region is handed straight to didEnterRegion, so no beacon scan is involved.
        Region region = new Region("r", Identifier.parse("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"), Identifier.fromInt(1), Identifier.fromInt(2));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A screen created and then paused leaves no active screen, so entering the region posts
        // notification 2349, whose tap opens StartScreenActivity.
        Robolectric.buildActivity(SettingsScreenActivity.class).setup().pause();
        LanlalioApp.getInstance().didEnterRegion(region);
        Notification notice = shadowOf(notifications).getNotification(2349);
        assertNotNull(notice);
        assertEquals(StartScreenActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // With the search menu resumed, the same call shows the beacon dialog there, and its
        // positive button opens location search.
        SearchMenuActivity menu = searchMenu();
        LanlalioApp.getInstance().didEnterRegion(region);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.beacon_found_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("location_search", shadowOf(menu).getNextStartedActivity().getStringExtra("search_type"));

        // While a game page plays, the call must show nothing. ShadowAlertDialog.reset drops the
        // earlier dialog so that the null check holds only for a new one.
        GamePage playing = new GamePage("file:///g/", "e.html");
        ShadowAlertDialog.reset();
        LanlalioApp.getInstance().didEnterRegion(region);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(playing.activity.isActive());
    }
}
