/*
 * One Robolectric test of a start as from the launcher. It checks the application class and short
 * version and the JavaScript asset copied to external storage. It also checks the launch activity,
 * whose main menu hands on to the search menu when nothing is installed, and an install time that
 * is stored once and kept for later starts.
 */
package com.lanlalio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.pitzi.android.LanlalioModernApp;
import com.lanlalio.app.pitzi.android.activity.SearchMenuActivity;
import com.lanlalio.app.pitzi.android.activity.StartScreenActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it, from its manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startOpensLauncherWithSlideMenuAndSearchMenuWhenNothingInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LanlalioModernApp);
        assertEquals("1.60", LanlalioApp.getVersionNumberShort());

        File cordova = new File(Environment.getExternalStorageDirectory(), ".lanlalio/cordova.js");
        try (InputStream asset = app.getAssets().open("www/cordova-9.0.0.js")) {
            // The copy must match the bundled asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(cordova.toPath()));
        }

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartScreenActivity.class.getName(), launch.getComponent().getClassName());
        Activity start = Robolectric.buildActivity(StartScreenActivity.class, launch).setup().get();

        ListView menu = start.findViewById(R.id.mainMenu);
        assertEquals(5, menu.getCount()); // header, search, games, logbook, settings
        // With nothing installed, the start screen moves straight on; getNextStartedActivity
        // returns the intent it fired.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(SearchMenuActivity.class.getName(), next.getComponent().getClassName());

        // the first start's time is kept for every later start's requests
        String since = LanlalioApp.getInstalledSince();
        assertEquals(since, app.getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE).getString(LanlalioApp.INSTALLED_SINCE, null));
        // Clearing the value in memory and starting the screen again checks that it is restored
        // from preferences rather than replaced by a new time.
        LanlalioApp.setInstalledSince(null);
        Robolectric.buildActivity(StartScreenActivity.class, launch).setup();
        // The third placeholder receives the since value, which is why the URL must end with it.
        assertTrue(LanlalioApp.makeSearchTermUrl("s?term=%s&client=%s&since=%s", "x").endsWith("&since=" + since));
    }
}
