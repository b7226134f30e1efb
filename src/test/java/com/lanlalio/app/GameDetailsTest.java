/*
 * Drives a quest's details screen under Robolectric against the server that ServerTestSupport
 * starts. A text search runs, its first row is clicked, and the test builds the activity that the
 * click asked for from the captured Intent. page selects a tab in the action bar, flushes fragment
 * transactions and finds the fragment of that tab's class, so each tab's view can be read or
 * clicked. The tests depend on static LanlalioApp state: the language code set in setUp and the
 * CURRENT_QUEST that the row click fills.
 */
package com.lanlalio.app;

import static com.lanlalio.app.ServerTestSupport.texts;
import static com.lanlalio.app.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.pitzi.android.activity.GameDetailsScreenActivity;
import com.lanlalio.app.pitzi.android.activity.SearchableActivity;
import com.lanlalio.app.pitzi.android.fragment.DirectionsFragment;
import com.lanlalio.app.pitzi.android.fragment.ImagesFragment;
import com.lanlalio.app.pitzi.android.fragment.LogbookFragment;
import com.lanlalio.app.pitzi.android.fragment.OverviewFragment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Game details opened from a search row, with its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {

    @Before
    public void setUp() throws Exception {
        // Started before each test, since every test here searches and loads its quest from it.
        ServerTestSupport.start();
        // English decides which texts the assertions expect, such as the "Old Town Rally" title
        // and the "LENGTH" label.
        LanlalioApp.LANGUAGE_CODE = "en";
    }

    /** Searches, clicks the first row and opens the details screen that the click starts. */
    static GameDetailsScreenActivity openDetails(String query) {
        // In Robolectric the click only records the Intent and does not start the activity, so the
        // Intent is polled until the click's work posts it, and the test builds the screen itself.
        SearchableActivity search = SearchTest.textSearch(query);
        search.getListView().performItemClick(null, 0, 0);
        // A one-slot array lets the lambda keep the Intent it polled, because a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        waitUntil("details screen", () -> (next[0] = shadowOf(search).getNextStartedActivity()) != null);
        assertEquals(GameDetailsScreenActivity.class.getName(), next[0].getComponent().getClassName());
        // The row click must already have put the quest into CURRENT_QUEST with a complete
        // manifest before the details screen reads it.
        assertTrue(LanlalioApp.CURRENT_QUEST.getManifest().isComplete());
        return Robolectric.buildActivity(GameDetailsScreenActivity.class, next[0]).setup().get();
    }

    /**
     * Indexed by the action bar's tab position, so index 0 is the overview and index 3 is the
     * directions; page relies on this order.
     */
    private static final Class<?>[] TABS = {OverviewFragment.class, ImagesFragment.class, LogbookFragment.class, DirectionsFragment.class};

    private static View page(GameDetailsScreenActivity details, int tab) {
        // Selecting a tab only schedules the fragment change, and executePendingTransactions
        // applies it now so the list below holds the new page.
        details.getActionBar().setSelectedNavigationItem(tab);
        details.getSupportFragmentManager().executePendingTransactions();
        // Fragments are matched by class, not by list position, so the lookup does not depend on
        // which other tab pages the manager holds.
        for (Fragment fragment : details.getSupportFragmentManager().getFragments()) {
            if (TABS[tab].isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + tab);
    }

    @Test
    public void detailsShowOverviewImagesLogbookAndDirections() {
        GameDetailsScreenActivity details = openDetails("oldtown");
        assertEquals(4, details.getActionBar().getTabCount());

        List<String> overview = texts(page(details, 0));
        assertTrue(overview.containsAll(List.of("Old Town Rally", "City Guides", "Riddles in the lanes of the old town",
                "LENGTH", "3.5 km", "Install")));

        LinearLayout images = page(details, 1).findViewById(R.id.imageContainer);
        // Images load in the background, so the test waits until the quest's single image has been
        // added.
        waitUntil("images", () -> images.getChildCount() == 1);

        WebView logbook = page(details, 2).findViewById(R.id.quest_logbook_webview);
        // The logbook HTML arrives asynchronously and is shown through loadDataWithBaseURL, which
        // the shadow records; a non-null record means it has loaded.
        waitUntil("logbook", () -> shadowOf(logbook).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(logbook).getLastLoadDataWithBaseURL().data.contains("Logbook: Altstadt-Rallye"));

        View directions = page(details, 3);
        assertTrue(texts(directions).contains("Start on the main square at the fountain."));
        // Navigation opens a google.navigation: URI built from the quest's coordinates, and the
        // map button opens a geo: URI that also labels the point with the title and uses zoom 11.
        directions.findViewById(R.id.btn_navigation).performClick();
        assertEquals("google.navigation:q=48.2082,16.3738", shadowOf(details).getNextStartedActivity().getData().toString());
        directions.findViewById(R.id.btn_map).performClick();
        assertEquals("geo:48.2082,16.3738?q=48.2082,16.3738(Old Town Rally)&z=11",
                shadowOf(details).getNextStartedActivity().getData().toString());
    }

    @Test
    public void logbookFallsBackToTheOfflineCopyWhenTheServerFails() {
        // Loading the logbook once online is what leaves a copy for the offline screen to show.
        GameDetailsScreenActivity online = openDetails("harbour");
        WebView first = page(online, 2).findViewById(R.id.quest_logbook_webview);
        waitUntil("logbook", () -> shadowOf(first).getLastLoadDataWithBaseURL() != null);

        // Built without an Intent, this screen depends on CURRENT_QUEST still holding the harbour
        // quest from openDetails.
        GameDetailsScreenActivity offline = Robolectric.buildActivity(GameDetailsScreenActivity.class).setup().get();
        // The server URL is pointed at an address the test expects to refuse connections, so the
        // logbook request fails and the screen must fall back.
        LanlalioApp.setServerUrl("127.0.0.1:1");
        WebView second = page(offline, 2).findViewById(R.id.quest_logbook_webview);
        // the saved page as it is, not read as URL-encoded data, where a '#' or '%' would cut it short
        waitUntil("offline logbook", () -> shadowOf(second).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(second).getLastLoadDataWithBaseURL();
        // Comparing the whole strings catches both a missing fallback and any truncation of the
        // saved copy.
        assertEquals(shadowOf(first).getLastLoadDataWithBaseURL().data, data.data);
    }
}
