/*
 * Calls each page plugin through GamePage.exec with a service name, an action and a JSON argument
 * array, the way the game's page would. The page is based in the .lanlalio folder on external
 * storage, so relative names resolve inside it. Each test then checks the side effect:
 * preferences, window flags, files written under the folder, or the next intent on the activity
 * shadow. The reply text is matched only by substrings, since the tests check the message and not
 * how the reply is framed.
 */
package com.lanlalio.app;

import static com.lanlalio.app.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each plugin action as the game's page calls it. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private GamePage page;
    private File folder;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.start();
        folder = new File(Environment.getExternalStorageDirectory(), ".lanlalio");
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
        // The base ends with a slash, so a bare name such as intro.mp4 resolves to a file in the
        // folder.
        page = new GamePage("file://" + folder + "/", "e.html");
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call sees only what the latest
     * plugin action started.
     */
    private Intent started() {
        return shadowOf(page.activity).getNextStartedActivity();
    }

    /** A file as a page names it: "file://" and its absolute path. */
    private static String fileUri(File file) {
        return "file://" + file.getAbsolutePath();
    }

    @Test
    public void quitGameForgetsTheLastGameAndClosesTheGame() {
        // Both keys are set beforehand, so the test shows that quit removes each one.
        preferences.edit().putString("last_game", "d").putString("last_game_url", "u").commit();
        assertTrue(page.exec("QuitGame", "quit", "[]").contains("Successfully ended game!"));
        assertNull(preferences.getString("last_game", null));
        assertNull(preferences.getString("last_game_url", null));
        waitUntil("game closed", page.activity::isFinishing);
    }

    @Test
    public void disableIdleTimerAsksBeforeKeepingTheScreenOn() {
        // With no argument, the action first asks in a dialog, and FLAG_KEEP_SCREEN_ON is set only
        // after the positive button is pressed and the looper runs.
        page.exec("QuitGame", "disableIdleTimer", "[]");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int flags = page.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // An argument of false clears the flag without any dialog.
        page.exec("QuitGame", "disableIdleTimer", "[false]");
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void stringStoreSavesAndLoadsInsideTheStoreOnly() {
        // The arguments are the content, then the key. The key becomes a file name under
        // stringstore.
        assertTrue(page.exec("StringStore", "save", "[\"{\\\"station\\\": 3}\", \"progress\"]").contains("Saved to Filesystem"));
        assertTrue(new File(folder, "stringstore/progress").isFile());
        assertTrue(page.exec("StringStore", "load", "[\"progress\"]").contains("{\"station\": 3}"));
        assertTrue(page.exec("StringStore", "load", "[\"unknown\"]").endsWith(" N")); // null

        // A key that climbs out with "../" is answered with an error and writes nothing. A load
        // with "../" does not return the text of the file outside the store.
        assertTrue(page.exec("StringStore", "save", "[\"x\", \"../outside\"]").contains("Something went wrong!"));
        assertFalse(new File(folder, "outside").exists());
        assertFalse(page.exec("StringStore", "load", "[\"../cordova.js\"]").contains("cordova"));
    }

    @Test
    public void uploadQueuesTheImageWithItsIdAndTheResultWithItsId() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo_1.jpg");
        // Starts with the JPEG marker bytes 0xFF 0xD8 followed by a few payload bytes.
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, 7, 8});
        // The image is copied into the queue folder under its own name, and a sidecar file with
        // ".id" appended holds the id that was passed.
        assertTrue(page.exec("Upload", "setResource", "[\"" + fileUri(photo) + "\", \"img-7\"]").contains("Successfully saved image!"));
        File queue = new File(folder, "queue");
        assertTrue(new File(queue, "photo_1.jpg").isFile());
        assertEquals("img-7", Files.readString(new File(queue, "photo_1.jpg.id").toPath()));

        // A result gets a generated .json name. The filter below finds it, and its sidecar carries
        // the id just as an image's does.
        page.exec("Upload", "setResult", "[\"{\\\"score\\\": 9}\", \"res-1\"]");
        File[] results = queue.listFiles((dir, name) -> name.endsWith(".json"));
        assertEquals(1, results.length);
        assertEquals("{\"score\": 9}", Files.readString(results[0].toPath()));
        assertEquals("res-1", Files.readString(new File(results[0] + ".id").toPath()));
    }

    @Test
    public void openerOpensUrlsAndMapsAndFetchesServerText() {
        page.exec("Opener", "openUrl", "[\"example.org/info\"]");
        assertEquals("http://example.org/info", started().getDataString());

        // One marker yields a geo URI centred on it, with its z as zoom and the label in the
        // query. With openExternally set, a navigation URI to the marker is opened instead.
        page.exec("Opener", "showMap", "[\"{\\\"maptype\\\": \\\"road\\\", \\\"markers\\\": [{\\\"lat\\\": 48.2, \\\"lon\\\": 16.37, \\\"label\\\": \\\"Well\\\", \\\"z\\\": 15}]}\"]");
        assertEquals("geo:48.2,16.37?z=15&q=48.2,16.37(Well)", started().getDataString());
        page.exec("Opener", "showMap", "[\"{\\\"maptype\\\": \\\"road\\\", \\\"openExternally\\\": true, \\\"markers\\\": [{\\\"lat\\\": 48.2, \\\"lon\\\": 16.37}]}\"]");
        assertEquals("google.navigation:q=48.2,16.37", started().getDataString());
        // An empty markers list starts nothing and returns an error message.
        assertTrue(page.exec("Opener", "showMap", "[\"{\\\"maptype\\\": \\\"road\\\", \\\"markers\\\": []}\"]").contains("No marker given"));

        // The relative path is fetched from the game server, and its text comes back as the reply.
        assertTrue(page.exec("Opener", "openLanlalioUrlReturningJsonAsString", "[\"q/fetch?harbour\"]").contains("Harbour Explorer"));
    }

    @Test
    public void imageSocialShareOffersTheImageThroughTheFileProvider() throws Exception {
        File image = new File(folder, "shot.jpg");
        folder.mkdirs();
        Files.write(image.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        // The arguments are the file, the text, the URL and the subject. Text and URL are joined
        // with a newline, and the image leaves as a content URI under the app's FileProvider
        // authority, wrapped in a chooser.
        page.exec("ImageSocialShare", "shareImageTextURL", "[\"" + fileUri(image) + "\", \"Found it\", \"https://x.example\", \"Old Town\"]");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.lanlalio.app.lanlalio.provider", stream.getAuthority());
        assertEquals("Old Town", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Found it\nhttps://x.example", share.getStringExtra(Intent.EXTRA_TEXT));

        // A missing file starts nothing and is reported, even when every other argument is null.
        assertTrue(page.exec("ImageSocialShare", "shareImageTextURL", "[\"file:///nothing.jpg\", null, null, null]").contains("Image file does not exists"));
    }

    @Test
    public void videoPlayOpensTheVideoFromTheGameFolder() {
        // A bare name is resolved against the game folder and sent with the video/mp4 type.
        page.exec("VideoPlay", "playVideo", "[\"intro.mp4\"]");
        Intent video = started();
        assertEquals(Uri.fromFile(new File(folder, "intro.mp4")), video.getData());
        assertEquals("video/mp4", video.getType());
    }

    @Test
    public void beaconPluginsAnswerAsTheirCodeSays() {
        assertEquals("", page.exec("BeaconRanging", "startRangingBeacons", "[]")); // handled, no reply
        // Unknown actions and the region reset action are answered with a reply ending in
        // "sInvalid action".
        assertTrue(page.exec("BeaconRanging", "other", "[]").endsWith("sInvalid action"));
        assertTrue(page.exec("LocationRegionMonitoring", "resetMonitoredRegions", "[]").endsWith("sInvalid action"));
    }
}
