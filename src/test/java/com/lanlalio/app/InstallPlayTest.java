/*
 * Exercises the Install, Update and Play button on a quest's Overview tab against the test server.
 * It covers the free-space check before any download and the files an install writes into the
 * .lanlalio folder. It also covers the installed_games preference that records ids, a retry after
 * a failed download, and the prompt and location permission that come before GamePlayActivity
 * starts. ShadowStatFs fakes the free space. click waits for the button's label to change, which
 * is how these tests learn that a download has finished.
 */
package com.lanlalio.app;

import static com.lanlalio.app.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.GamePlayActivity;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Resource;
import com.lanlalio.app.pitzi.android.activity.GameDetailsScreenActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/** Install, update and play a quest from its Overview button. */
@RunWith(RobolectricTestRunner.class)
public class InstallPlayTest {
    /**
     * The folder the app installs into, where the assertions look for downloaded files.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.start();
        LanlalioApp.LANGUAGE_CODE = "en";
        folder = new File(Environment.getExternalStorageDirectory(), ".lanlalio");
    }

    private static void freeSpace() {
        // ShadowStatFs uses 4096-byte blocks, so 90000 available blocks is about 368 MB, far more
        // than any quest here needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
    }

    private static Button button(GameDetailsScreenActivity details) {
        return details.findViewById(R.id.btn_install);
    }

    private static void click(Button button, String until) {
        button.performClick();
        // The label is the only sign of progress the test can see; "Play" after an install or
        // update click means the download finished.
        waitUntil(until, () -> button.getText().toString().equals(until));
    }

    private static SharedPreferences preferences() {
        // The same preferences file the app writes installed_games, last_game and last_game_name
        // to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void notEnoughSpaceShowsTheAlertAndInstallsNothing() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 2, 2); // 8192 bytes free
        GameDetailsScreenActivity details = GameDetailsTest.openDetails("harbour"); // 406 bytes
        button(details).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(R.string.sdcard_full_title), shadowOf(alert).getTitle().toString());
        assertEquals(details.getString(R.string.sdcard_full) + " 2 " + details.getString(R.string.sdcard_full2), shadowOf(alert).getMessage().toString());
        // When the alert shows, nothing is downloaded, so the engine page never appears in the
        // folder.
        assertFalse(new File(folder, "harbour.engine.html").exists());
    }

    @Test
    public void installThenPlayStartsTheGameAfterTheLocationPermission() {
        freeSpace();
        GameDetailsScreenActivity details = GameDetailsTest.openDetails("oldtown");
        click(button(details), "Play");
        // An install writes the engine page, the two JSON data files and the saved quest manifest.
        for (String file : new String[] {"oldtown.engine.html", "oldtown.mrm.json", "oldtown.story.json", "quest_oldtown.json"}) {
            assertTrue(file, new File(folder, file).isFile());
        }
        // installed_games holds ids each preceded by ';', so one install gives ";oldtown".
        assertEquals(";oldtown", preferences().getString("installed_games", ""));
        ViewPager pager = details.findViewById(R.id.pager);
        for (int tab : new int[] {2, 0}) { // the Logbook tab, then back to Overview
            details.getActionBar().setSelectedNavigationItem(tab);
            for (int frame = 0; frame < 60; frame++) { // the pager's smooth scroll, as its frames run
                // Each frame advances the clock by 16 ms and lets the pager compute its next
                // scroll offset, so 60 frames give each tab change about 0.96 s to settle.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                pager.computeScroll();
            }
        }

        button(details).performClick();
        // Play first shows a prompt, and its positive answer leads on to the location permission
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(details).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Robolectric records the permission request as a started activity, so it is popped here
        // and the next read returns the game's Intent.
        shadowOf(details).getNextStartedActivity(); // the permission request
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The system's answer is delivered by hand with both permissions granted, after the shadow
        // application has also granted them so later permission checks agree.
        details.onRequestPermissionsResult(675, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(GamePlayActivity.class.getName(), play.getComponent().getClassName());
        // game_url is the install folder as a file URL with a trailing slash, and game_driver
        // names the engine page with the quest id, the data file and the language taken from
        // LANGUAGE_CODE.
        assertEquals("file://" + folder.getAbsolutePath() + "/", play.getStringExtra("game_url"));
        assertEquals("oldtown.engine.html?q=oldtown&f=oldtown.mrm.json&l=en", play.getStringExtra("game_driver"));
        // The driver and the title are also saved as last_game and last_game_name, which the start
        // screen reads to offer resuming the game.
        assertEquals(play.getStringExtra("game_driver"), preferences().getString("last_game", null));
        assertEquals("Old Town Rally", preferences().getString("last_game_name", null));
        assertTrue(details.isFinishing());
    }

    @Test
    public void leavingTheDetailsWhileTheInstallRunsStillInstalls() {
        freeSpace();
        GameDetailsTest.openDetails("harbour");
        // The activity whose button is clicked is built without an Intent and relies on the
        // CURRENT_QUEST that openDetails set.
        ActivityController<GameDetailsScreenActivity> details = Robolectric.buildActivity(GameDetailsScreenActivity.class).setup();
        List<Runnable> downloads = new ArrayList<>();
        // Download tasks are collected instead of run, so the screen can be destroyed while they
        // are still pending.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        button(details.get()).performClick();
        details.pause().stop().destroy();
        // The downloads run only after destroy, so the install must finish and record its id
        // without a live screen.
        downloads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(";harbour", preferences().getString("installed_games", ""));
    }

    @Test
    public void failedDownloadOffersRetry() {
        freeSpace();
        GameDetailsScreenActivity details = GameDetailsTest.openDetails("harbour");
        Resource engine = LanlalioApp.CURRENT_QUEST.getManifest().getEngine();
        String url = engine.getUrl();
        // Changing the engine's URL in the in-memory manifest makes that one download fail without
        // touching the server.
        engine.setUrl(url.replace("harbour.engine.html", "missing.html"));
        button(details).performClick();
        waitUntil("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(details.getString(R.string.download_error_title)));
        // A failed download records no id, so the quest does not count as installed.
        assertEquals("", preferences().getString("installed_games", ""));

        // Restoring the URL before Retry is clicked means the second attempt succeeds.
        engine.setUrl(url);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("installed after retry", () -> button(details).getText().toString().equals("Play"));
        assertEquals(";harbour", preferences().getString("installed_games", ""));
    }

    @Test
    public void playOnAnIncompleteQuestOffersUpdateWhichDownloadsAgain() {
        freeSpace();
        // Location is granted up front, so a Play click cannot stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GameDetailsScreenActivity details = GameDetailsTest.openDetails("oldtown");
        click(button(details), "Play");
        // Deleting one downloaded file leaves the installed quest incomplete.
        assertTrue(new File(folder, "oldtown.mrm.json").delete());

        button(details).performClick();
        // On an incomplete quest, Play turns the button into Update and starts no game.
        assertEquals("Update", button(details).getText().toString());
        assertNull(shadowOf(details).getNextStartedActivity());
        // Update downloads again, which restores the deleted file and turns the label back to
        // Play.
        click(button(details), "Play");
        assertTrue(new File(folder, "oldtown.mrm.json").isFile());
    }
}
