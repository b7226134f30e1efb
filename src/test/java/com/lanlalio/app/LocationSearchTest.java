/*
 * Drives SearchableActivity in its location search mode under Robolectric, with the shadow
 * LocationManager supplying providers and fixes. Every test builds the screen through the same
 * intent and then follows one path: the explanation dialog, then the permission request and a last
 * known position; a granted permission with no position until the first fix; or no enabled
 * provider at all. Results are read through SearchTest.items and awaited with waitUntil, because
 * the search reply does not arrive within the activity's setup.
 */
package com.lanlalio.app;

import static com.lanlalio.app.SearchTest.items;
import static com.lanlalio.app.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.pitzi.android.activity.SearchableActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Location search against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {
    /**
     * Shadow of the application's LocationManager. setUp enables GPS on it, so each test has a
     * provider unless it turns providers off itself.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, so the searches that follow have a server to
        // query.
        ServerTestSupport.start();
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Builds, creates, starts and resumes the search screen; the search_type extra set to
     * location_search selects the vicinity search.
     */
    private static SearchableActivity locationSearch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchableActivity.class);
        intent.putExtra("search_type", "location_search");
        return Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
    }

    /**
     * A GPS fix at the given coordinates, stamped with the current time so its age is close to
     * zero.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Grants fine and coarse location on the application shadow, so the activity's permission
     * checks pass from then on.
     */
    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void askedPermissionThenLastKnownLocationListsNearbyQuestsNearestFirst() {
        // Set before the activity exists, so the position is already known when the search runs
        // after the grant.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(48.219, 16.399));
        SearchableActivity activity = locationSearch();

        // The first dialog is shown before the system request. Its positive button sends the
        // request only once the main looper is idled.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // The grant goes on the shadow first; then the result callback is called by hand with two
        // granted entries, in the order of asked.
        grantLocation();
        activity.onRequestPermissionsResult(675, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Both quests must be present before the order is read. harbour comes first and oldtown
        // second, nearest first.
        waitUntil("vicinity results", () -> items(activity).size() == 2);
        assertEquals("harbour", ((Quest) items(activity).get(0)).getIdentifier());
        assertEquals("oldtown", ((Quest) items(activity).get(1)).getIdentifier());
    }

    @Test
    public void withoutALocationItWaitsAndSearchesOnTheFirstFix() {
        grantLocation();
        SearchableActivity activity = locationSearch();
        // With permission but no position, the no-GPS text is shown and the list stays empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noGPSTextView).getVisibility());
        assertTrue(items(activity).isEmpty());

        // Delivers the fix to the activity's registered listener, which starts the search.
        locations.simulateLocation(at(47.07, 15.44));
        waitUntil("results after the fix", () -> items(activity).size() == 1);
        assertEquals("castle.draft", ((Quest) items(activity).get(0)).getIdentifier());
    }

    @Test
    public void withNoLocationProviderItOffersTheSettings() {
        grantLocation();
        // With both GPS and network off, no provider remains, so the screen shows the
        // no-location-service dialog instead of searching.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SearchableActivity activity = locationSearch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_location_service_available), shadowOf(dialog).getMessage().toString());
        // Declining the settings leaves the screen with nothing to search, so it finishes.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
