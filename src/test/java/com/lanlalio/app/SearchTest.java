/*
 * Drives SearchableActivity through Robolectric against the GameServer that ServerTestSupport
 * starts, and checks the rows its list adapter holds after text searches, beacon searches, paging
 * and package clicks. Each test builds the activity from an Intent. search() then pumps the main
 * looper until the progress bar is gone, so assertions read a settled adapter. items() and row()
 * read that adapter directly: items() gives the model objects, and row() inflates a fresh view for
 * one position. LanlalioApp.APP_START_PARAMETERS is static state shared by all tests, so setUp
 * clears it before each one.
 */
package com.lanlalio.app;

import static com.lanlalio.app.ServerTestSupport.texts;
import static com.lanlalio.app.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.model.QuestPackage;
import com.lanlalio.app.model.searchresultsDTO.SearchResultListErrorItem;
import com.lanlalio.app.model.searchresultsDTO.SearchResultListMoreItem;
import com.lanlalio.app.pitzi.android.activity.SearchableActivity;
import com.lanlalio.stubs.server.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Text search, beacon search and package listing against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // start() reuses one server per JVM and resets the app's server URL and static flags,
        // which an earlier test may have changed, for example to the failing port used below.
        server = ServerTestSupport.start();
        // A '+' suffix search sets this static value; without the reset, a previous test's value
        // would show up in plusSuffixSetsStartParametersOnlyForDrafts.
        LanlalioApp.APP_START_PARAMETERS = null;
    }

    /**
     * setup() runs create, start and resume, but the search finishes on a background thread. The
     * progress bar turning GONE is the signal that results or an error row are in the adapter.
     * waitUntil fails the test after 20 seconds.
     */
    static SearchableActivity search(Intent intent) {
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        waitUntil("search results", () -> activity.findViewById(R.id.searchProgressBar).getVisibility() == View.GONE);
        return activity;
    }

    static SearchableActivity textSearch(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchableActivity.class);
        // ACTION_SEARCH with the term under the "query" extra is the form of intent the activity
        // reads on create.
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra("query", query);
        return search(intent);
    }

    /**
     * Takes a snapshot of the adapter's items. Call it again after every change, because pages
     * loading in the background replace what the adapter holds.
     */
    static List<Object> items(SearchableActivity activity) {
        ListAdapter adapter = activity.getListAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    static View row(SearchableActivity activity, int position) {
        // Passing null as convertView makes the adapter inflate a new row, independent of what the
        // ListView has on screen.
        return activity.getListAdapter().getView(position, null, activity.getListView());
    }

    @Test
    public void textSearchListsQuestsAndPackagesAndPagesThroughTheMoreRow() {
        SearchableActivity activity = textSearch("city");

        List<Object> page = items(activity);
        // The first page for "city" holds two quests, followed by the more row at index 2.
        assertEquals(3, page.size());
        assertEquals("castle.draft", ((Quest) page.get(0)).getIdentifier());
        assertEquals("oldtown", ((Quest) page.get(1)).getIdentifier());
        assertTrue(page.get(2) instanceof SearchResultListMoreItem);
        View row = row(activity, 1);
        assertEquals("Altstadt-Rallye", texts(row).get(0));
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        // difficulty 2, separator, fun 3
        assertEquals(6, ((LinearLayout) row.findViewById(R.id.ratingContainer)).getChildCount());

        // Position 2 is the more row; clicking it requests the next page instead of opening an
        // item.
        activity.getListView().performItemClick(null, 2, 0);
        // The list stays three long, but index 2 turns from the more row into a QuestPackage: the
        // next page's result took the more row's place, and no new more row follows it.
        waitUntil("next page", () -> items(activity).size() == 3 && items(activity).get(2) instanceof QuestPackage);
        QuestPackage pack = (QuestPackage) items(activity).get(2);
        assertEquals("citywalk", pack.getIdentifier());
        assertEquals(2, pack.getQuests().size());
        View packRow = row(activity, 2);
        assertTrue(texts(packRow).contains("City Walk Collection"));
        // A package row shows its banner view.
        assertEquals(View.VISIBLE, packRow.findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void aFailedNextPageShowsItsErrorAndBringsTheMoreRowBack() {
        SearchableActivity activity = textSearch("city");
        // setDown makes the server fail requests. The finally restores it, so later tests that
        // share this server are not left failing.
        server.setDown(true);
        try {
            activity.getListView().performItemClick(null, 2, 0);
            waitUntil("failed page", () -> items(activity).get(items(activity).size() - 1) instanceof SearchResultListErrorItem);
        } finally {
            server.setDown(false);
        }
        // Four rows: the two quests, the more row put back at index 2 so the page can be asked for
        // again, and the error row appended after it.
        assertEquals(4, items(activity).size());
        assertTrue(items(activity).get(2) instanceof SearchResultListMoreItem);
    }

    @Test
    public void plusSuffixSetsStartParametersOnlyForDrafts() {
        // The text after '+' becomes the start parameters only for castle.draft: "+simulate" gives
        // "/simulate/1" and "+spot/3" gives "/spot/3", while for oldtown they stay null.
        textSearch("oldtown+simulate");
        assertNull(LanlalioApp.APP_START_PARAMETERS);
        SearchableActivity activity = textSearch("castle.draft+simulate");
        assertEquals("/simulate/1", LanlalioApp.APP_START_PARAMETERS);
        // The suffix is not part of the search term, since the result is still found by the bare
        // identifier.
        assertEquals("castle.draft", ((Quest) items(activity).get(0)).getIdentifier());
        textSearch("castle.draft+spot/3");
        assertEquals("/spot/3", LanlalioApp.APP_START_PARAMETERS);
    }

    @Test
    public void nothingFoundServerMessageAndFailureShowTheirRows() {
        SearchableActivity empty = textSearch("nosuchquest");
        // No results give an empty adapter, with the nothingFound view visible.
        assertTrue(items(empty).isEmpty());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.nothingFound).getVisibility());

        // A one-character query yields a single error row whose message asks for at least 2
        // characters, not an empty list.
        SearchableActivity message = textSearch("x");
        List<Object> rows = items(message);
        assertEquals(1, rows.size());
        assertTrue(((SearchResultListErrorItem) rows.get(0)).getMsg().contains("at least 2"));

        // Port 1 on the loopback address refuses the connection. The failure path shows both the
        // nothingFound view and an error row. The next setUp restores the real URL.
        LanlalioApp.setServerUrl("127.0.0.1:1");
        SearchableActivity failed = textSearch("city");
        assertEquals(View.VISIBLE, failed.findViewById(R.id.nothingFound).getVisibility());
        assertTrue(items(failed).get(0) instanceof SearchResultListErrorItem);
    }

    @Test
    public void newerAppVersionOnTheServerShowsTheUpdateDialog() {
        // A server version above the app's own 1.60 makes the search show the update dialog. The
        // finally restores 1.60 for the tests that share the server.
        server.setAndroidVersion("1.61");
        try {
            textSearch("harbour");
        } finally {
            server.setAndroidVersion("1.60");
        }
        // Robolectric keeps the latest AlertDialog shown, so it can be read after the server has
        // been reset.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_app_version),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void beaconSearchListsWhatTheQueryFinds() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchableActivity.class);
        // No ACTION_SEARCH here: the search_type extra selects the beacon search, and the query
        // extra still supplies the term.
        intent.putExtra("search_type", "beacon_search");
        intent.putExtra("query", "harbour");
        List<Object> rows = items(search(intent));
        assertEquals(1, rows.size());
        assertEquals("harbour", ((Quest) rows.get(0)).getIdentifier());
    }

    @Test
    public void clickOnPackageListsItsQuestsUnderItsBanner() {
        SearchableActivity activity = textSearch("collection");
        // Clicking a package row records a started activity instead of paging. The test builds a
        // SearchableActivity from that intent, as Android would.
        activity.getListView().performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        SearchableActivity listing = Robolectric.buildActivity(SearchableActivity.class, next).setup().get();
        waitUntil("package quests", () -> items(listing).size() == 2);
        assertEquals("oldtown", ((Quest) items(listing).get(0)).getIdentifier());
        assertEquals("harbour", ((Quest) items(listing).get(1)).getIdentifier());
        assertTrue(((Quest) items(listing).get(1)).getManifest().isComplete());
        assertNotNull(((ImageView) listing.findViewById(R.id.banner)).getDrawable());
        assertEquals(View.VISIBLE, listing.findViewById(R.id.banner).getVisibility());
    }
}
