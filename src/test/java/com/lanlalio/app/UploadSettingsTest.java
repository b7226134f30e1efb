/*
 * Tests the upload queue, UploadActivity and UploadService, and the settings screen against the
 * local GameServer. Results are queued as JSON files under .lanlalio/queue on external storage,
 * each with an optional .id file. UploadActivity decides from the network type, the preferences
 * and the token whether to start UploadService. The service posts the queued files, and the queue
 * empties once the server accepts them. The settings screen's sync now entry follows that work
 * through its enabled state and summary. SignInLogbookTest.signIn() supplies real tokens, and
 * "not-issued" is used as a token the server refuses.
 */
package com.lanlalio.app;

import static com.lanlalio.app.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.SignInActivity;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.WebHelper;
import com.lanlalio.app.android.service.UploadService;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.pitzi.android.activity.GameDetailsScreenActivity;
import com.lanlalio.app.pitzi.android.activity.SettingsScreenActivity;
import com.lanlalio.app.pitzi.android.activity.UploadActivity;
import com.lanlalio.stubs.server.GameServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Upload and sync, and settings, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadSettingsTest {
    private GameServer server;
    private Application app;
    private SharedPreferences preferences;
    private File queue;

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
        // The folder queued() writes to through ResourceHelper; tests count its entries to see
        // what was sent or kept.
        queue = new File(Environment.getExternalStorageDirectory(), ".lanlalio/queue");
    }

    /**
     * queued("1.json", "r1") writes 1.json holding {"result": "1.json"} and 1.json.id holding r1.
     * With a null id, only the result file is written.
     */
    private static void queued(String name, String id) throws IOException {
        ResourceHelper.saveResultToFile(name, "{\"result\": \"" + name + "\"}");
        if (id != null) {
            ResourceHelper.saveResultToFile(name + ".id", id);
        }
    }

    /**
     * Returns the activity after setup, so callers can check isFinishing, which is how a start the
     * rules refuse shows up.
     */
    private static Activity upload(boolean force) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class);
        intent.putExtra("force_sync", force);
        return Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
    }

    /** Runs the upload service that the activity started, as Android would, until it answers. */
    private void runStartedService() {
        // Robolectric only records startService calls. This takes the recorded intent and runs
        // create and onStartCommand itself, with startId 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
    }

    private static PreferenceFragment settings(Intent intent) {
        SettingsScreenActivity activity = Robolectric.buildActivity(SettingsScreenActivity.class, intent).setup().get();
        // The settings fragment arrives through a fragment transaction; executing it now makes it
        // findable in android.R.id.content.
        activity.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference click(PreferenceFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        // Goes through the preference screen as a tap would, then idles the looper so posted work
        // and started activities are recorded before the caller asserts.
        preference.performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    @Test
    public void syncNowUploadsTheQueueAndTheSettingsHearSyncOk() throws Exception {
        String token = SignInLogbookTest.signIn();
        queued("1.json", "r1");
        queued("2.json", "r2");
        queued("3.json", null);
        PreferenceFragment settings = settings(new Intent(app, SettingsScreenActivity.class));
        Preference syncNow = click(settings, "pref_sync_now");
        // Right after the click, sync now is disabled and shows the in-progress summary.
        assertFalse(syncNow.isEnabled());
        assertEquals(app.getString(R.string.sync_in_progress), syncNow.getSummary().toString());
        assertFalse(new File(queue, "3.json").exists()); // no id: dropped

        Intent started = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("force_sync", false));
        // Setting up UploadActivity records the service start. peek reads it without consuming it,
        // so runStartedService can take it next.
        Robolectric.buildActivity(UploadActivity.class, started).setup();
        Intent service = shadowOf(app).peekNextStartedService();
        assertEquals(token, service.getStringExtra("token"));
        runStartedService();
        // The summary changes to sync done once the service's success reaches the open settings;
        // String.valueOf keeps a null summary from throwing.
        waitUntil("sync done", () -> app.getString(R.string.sync_done).equals(String.valueOf(syncNow.getSummary())));

        List<String> uploads = server.getUploads();
        assertTrue(uploads.containsAll(List.of("r1", "r2")));
        // Nothing is left in the queue: the results and their .id files are gone, and 3.json was
        // removed without being sent.
        assertEquals(0, queue.list().length);
    }

    @Test
    public void aGameResultStartsTheUploadWhenTheNetworkRulesAllowIt() throws Exception {
        SignInLogbookTest.signIn();
        ServerTestSupport.connect(ConnectivityManager.TYPE_WIFI);
        GamePage page = new GamePage("file:///g/", "e.html");
        // setResult with a result and the id auto-1 queues a file and starts UploadActivity
        // without a force_sync extra.
        page.exec("Upload", "setResult", "[\"{}\", \"auto-1\"]");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertFalse(started.hasExtra("force_sync"));
        Robolectric.buildActivity(UploadActivity.class, started).setup();
        runStartedService();
        waitUntil("result uploaded", () -> server.getUploads().contains("auto-1") && queue.list().length == 0);

        ServerTestSupport.connect(ConnectivityManager.TYPE_MOBILE); // 3G sync is off by default
        page.exec("Upload", "setResult", "[\"{}\", \"auto-2\"]");
        // On mobile data with 3G sync off, the activity finishes at once and starts no service.
        // The second result stays queued as its file plus its .id, making two entries.
        assertTrue(Robolectric.buildActivity(UploadActivity.class, shadowOf(page.activity).getNextStartedActivity()).setup().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, queue.list().length);
    }

    @Test
    public void aRefusedUploadNotifiesTheFailureAndEnablesSyncNowAgain() throws Exception {
        // A token the server refuses; no sign-in is done.
        preferences.edit().putString("oauth_token", "not-issued").commit();
        queued("1.json", "r1");
        // This extra makes the settings open with sync now disabled, as after a sign-in that
        // started an upload.
        PreferenceFragment settings = settings(new Intent(app, SettingsScreenActivity.class).putExtra("com.lanlalio.ALREADYSYNCING", true));
        Preference syncNow = settings.findPreference("pref_sync_now");
        assertFalse(syncNow.isEnabled());
        upload(true);
        runStartedService();
        // The failure reaches the open settings and re-enables sync now; the notification with id
        // 4321 is expected, the one with id 1234 is not, and the queued file is kept.
        waitUntil("sync failed", syncNow::isEnabled);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(4321));
        assertNull(shadowOf(notifications).getNotification(1234));
        assertTrue(new File(queue, "1.json").exists());
    }

    @Test
    public void aFailedUploadAfterASuccessfulOneInTheSameServiceIsReportedAsFailed() throws Exception {
        SignInLogbookTest.signIn();
        queued("1.json", "r1");
        upload(true);
        // The controller is kept, so the second start goes to the same service instance with
        // startId 2, as Android does for a running service.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitUntil("first upload", () -> server.getUploads().contains("r1"));

        // After a success in this service, the token turns refused, and the second run must still
        // post the failure notification and keep 2.json.
        preferences.edit().putString("oauth_token", "not-issued").commit();
        queued("2.json", "r2");
        upload(true);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("failure notified", () -> shadowOf(notifications).getNotification(4321) != null);
        assertTrue(new File(queue, "2.json").exists());
    }

    @Test
    public void withoutTheAppFolderSettingsHaveNothingToSync() throws Exception {
        try (Stream<Path> files = Files.walk(queue.getParentFile().toPath())) { // as on a new install
            // Reverse order deletes children before their folders, since File.delete does not
            // remove a non-empty directory.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        Preference syncNow = settings(new Intent(app, SettingsScreenActivity.class)).findPreference("pref_sync_now");
        // Without the app folder, sync now starts disabled with the nothing-to-sync summary.
        assertFalse(syncNow.isEnabled());
        assertEquals(app.getString(R.string.nothing_to_sync), syncNow.getSummary().toString());
    }

    @Test
    public void networkRulesAndSignInFirstDecideWhetherTheUploadStarts() throws Exception {
        ServerTestSupport.connect(ConnectivityManager.TYPE_MOBILE);
        // On mobile data with a token, a non-forced upload starts nothing until allow_3g_sync is
        // set.
        preferences.edit().putString("oauth_token", "t").commit();
        assertTrue(upload(false).isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        preferences.edit().putBoolean("allow_3g_sync", true).commit();
        upload(false);
        assertNotNull(shadowOf(app).getNextStartedService());

        ServerTestSupport.connect(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi, clearing allow_wifi_sync stops a non-forced upload the same way.
        preferences.edit().putBoolean("allow_wifi_sync", false).commit();
        assertTrue(upload(false).isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // With an empty token, even a forced upload first goes through sign-in. The service starts
        // afterwards and carries the newly stored token as its token extra.
        preferences.edit().putString("oauth_token", "").commit();
        Activity activity = upload(true);
        SignInLogbookTest.browse(activity, null);
        waitUntil("upload after sign-in", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(preferences.getString("oauth_token", null), shadowOf(app).getNextStartedService().getStringExtra("token"));
    }

    @Test
    public void queueCollectionAndUploadRepliesDecideWhatIsDeleted() throws Exception {
        queued("1.json", "same");
        queued("2.json", "same");
        queued("3.json", "other");
        // Files are keyed by id, so of the two results sharing "same" one is left out and removed
        // from the queue: 3 .json files become 2.
        Map<String, File> files = ResourceHelper.collectUploadFiles();
        assertEquals(2, files.size());
        assertEquals(2, queue.list((dir, name) -> name.endsWith(".json")).length);

        // 4xx, such as an expired token: the upload fails and the file stays for the next sync
        File other = files.get("other");
        // A 4xx reply makes uploadFiles return false rather than throw, and neither the file nor
        // its .id is deleted.
        assertFalse(WebHelper.uploadFiles(new String[] {LanlalioApp.getServerUrl() + "upload/unknown"}, Map.of("other", other), "t"));
        assertTrue(other.exists());
        assertTrue(new File(other.getPath() + ".id").exists());

        // 5xx: the file stays for the next sync
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A JDK HttpServer on a free port (0) reads each request body, then answers 503 with no
        // body.
        failing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            File kept = files.get("same");
            String url = "http://127.0.0.1:" + failing.getAddress().getPort() + "/up";
            // Unlike the 4xx case, a 5xx makes uploadFiles throw IOException instead of returning
            // false.
            assertThrows(IOException.class, () -> WebHelper.uploadFiles(new String[] {url}, Map.of("same", kept), "t"));
            assertTrue(kept.exists());
        } finally {
            // stop(0) closes the server at once, so its port does not outlive the test.
            failing.stop(0);
        }
    }

    @Test
    public void settingsClearGamesStoreSwitchesOpenLegalPagesAndLogInAndOut() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), ".lanlalio");
        // Gives the folder a manifest for oldtown, a stringstore save and an installed_games
        // entry, so clear all has game files, saved state and the list to remove.
        WebHelper.saveManifestToDevice("oldtown", app);
        new File(folder, "stringstore").mkdirs();
        Files.writeString(new File(folder, "stringstore/save1").toPath(), "state");
        preferences.edit().putString("installed_games", ";oldtown").commit();
        LanlalioApp.CURRENT_QUEST = new Quest("oldtown", WebHelper.getQuestManifestFromDevice("oldtown"));
        // An open details screen for the current quest, which clear all must finish.
        GameDetailsScreenActivity details = Robolectric.buildActivity(GameDetailsScreenActivity.class).setup().get();

        PreferenceFragment settings = settings(new Intent(app, SettingsScreenActivity.class));
        // Nothing is queued, so sync now starts disabled.
        assertFalse(settings.findPreference("pref_sync_now").isEnabled());
        assertEquals("1.60", settings.findPreference("pref_sw_version").getSummary().toString());
        assertNotNull(settings.findPreference("pref_ble_avilable").getSummary());

        click(settings, "pref_clear_all");
        assertFalse(new File(folder, "quest_oldtown.json").exists());
        assertFalse(new File(folder, "stringstore/save1").exists());
        // Clear all leaves cordova.js in the folder while removing the manifest and stringstore
        // files.
        assertTrue(new File(folder, "cordova.js").exists());
        assertEquals("", preferences.getString("installed_games", null));
        assertTrue(details.isFinishing());

        // Each click toggles the stored flag: 3G sync goes from off to on, and Wi-Fi sync from on
        // to off.
        click(settings, "pref_allow_autosync_3g");
        assertTrue(preferences.getBoolean("allow_3g_sync", false));
        click(settings, "pref_allow_autosync_wifi");
        assertFalse(preferences.getBoolean("allow_wifi_sync", true));

        click(settings, "pref_privacy");
        // The legal pages start intents whose data is the server URL plus a/app/privacy and
        // a/app/eula.
        assertEquals(LanlalioApp.getServerUrl() + "a/app/privacy", shadowOf(settings.getActivity()).getNextStartedActivity().getDataString());
        click(settings, "pref_terms");
        assertEquals(LanlalioApp.getServerUrl() + "a/app/eula", shadowOf(settings.getActivity()).getNextStartedActivity().getDataString());

        click(settings, "pref_login");
        assertEquals(SignInActivity.class.getName(), shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());
        preferences.edit().putString("oauth_token", "t").commit();
        // A stored token gives a new settings screen the logged-in title. Clicking it then signs
        // out by writing an empty token, and the title changes in place to logged out.
        PreferenceFragment signedIn = settings(new Intent(app, SettingsScreenActivity.class));
        assertEquals(app.getString(R.string.logged_in), signedIn.findPreference("pref_login").getTitle().toString());
        click(signedIn, "pref_login");
        assertEquals("", preferences.getString("oauth_token", null));
        assertEquals(app.getString(R.string.logged_out), signedIn.findPreference("pref_login").getTitle().toString());
    }
}
