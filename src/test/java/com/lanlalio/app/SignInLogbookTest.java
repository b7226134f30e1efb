/*
 * Tests SignInActivity's code exchange and LogbookScreenActivity's online, offline and signed-out
 * states against the local GameServer. browse() does the part of the WebView that Robolectric
 * leaves out: it reads the 302 redirect of the page the app loaded and passes it to the app's
 * WebViewClient, which completes sign-in. signIn() wraps that flow, and UploadSettingsTest reuses
 * it to get a real token. The token lives under oauth_token in the LanlalioPreferences shared
 * preferences, which is where these tests read it.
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.SignInActivity;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.pitzi.android.activity.LogbookScreenActivity;
import com.lanlalio.app.pitzi.android.activity.SettingsScreenActivity;
import com.lanlalio.app.pitzi.android.activity.UploadActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Sign-in and the user logbook against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInLogbookTest {
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.start();
        // Same preferences file the app writes its token to.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Plays the browser: the WebView does not load pages under Robolectric, so this fetches the
     * page the app loaded and hands the address it redirects to to the app's WebViewClient, as a
     * device's WebView would. A non-null code replaces the one in the redirect.
     */
    static void browse(Activity activity, String code) throws Exception {
        // The WebView exists only after setup and may be given its URL later, so the view and its
        // last loaded URL are both awaited.
        waitUntil("authorization page", () -> activity.findViewById(R.id.webView) != null
                && shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl() != null);
        WebView web = activity.findViewById(R.id.webView);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header carrying the code can be read and
        // handed to the app.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        if (code != null) {
            // Replaces only the code value: "…?code=abc&x=1" becomes "…?code=not-issued&x=1" and
            // other parameters stay.
            redirect = redirect.replaceAll("code=[^&]*", "code=" + code);
        }
        // Runs on the test thread; the exchange it triggers finishes in the background, so callers
        // then wait for the activity to finish.
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
    }

    /** Signs in through SignInActivity and returns the token it stored. */
    static String signIn() throws Exception {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        browse(activity, null);
        // The activity finishes once the exchange has ended.
        waitUntil("sign-in", activity::isFinishing);
        // The default "" is also what comes back when no token was stored.
        return preferences.getString("oauth_token", "");
    }

    @Test
    public void signInExchangesTheCodeThenOpensSettingsAndAForcedUpload() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class);
        // With this extra, the activity starts the settings screen after sign-in as well as an
        // upload.
        intent.putExtra("com.Lanlalio.START_SETTINGSSCREEN", true);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        browse(activity, null);
        waitUntil("sign-in", activity::isFinishing);

        // The server-issued token is 32 characters long.
        assertEquals(32, preferences.getString("oauth_token", "").length());
        Intent upload = shadowOf(activity).getNextStartedActivity(); // the newest first
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        assertTrue(upload.getBooleanExtra("force_sync", false));
        // Settings are told an upload is already running, which makes them open with sync now
        // disabled, as UploadSettingsTest shows.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsScreenActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("com.lanlalio.ALREADYSYNCING", false));
    }

    @Test
    public void aRefusedCodeEndsWithAnEmptyToken() throws Exception {
        // An old token is stored first, to show that a refused code overwrites it rather than
        // leaving the earlier value.
        preferences.edit().putString("oauth_token", "old").commit();
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        browse(activity, "not-issued");
        waitUntil("refusal", activity::isFinishing);
        // A null default means a removed key would fail this check; the refusal writes an empty
        // string.
        assertEquals("", preferences.getString("oauth_token", null));
        // A refusal starts no follow-up screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logbookWithATokenShowsTheUserLogAndItsOfflineCopy() throws Exception {
        // A real token is needed for the logbook to load the user log.
        signIn();
        LogbookScreenActivity online = Robolectric.buildActivity(LogbookScreenActivity.class).setup().get();
        WebView web = online.findViewById(R.id.user_logbook_webview);
        // The logbook HTML arrives through loadDataWithBaseURL, not loadUrl, so that call is what
        // the test waits for.
        waitUntil("user logbook", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Your logbook"));

        // With the server unreachable on port 1, the second screen must show exactly the data the
        // first one loaded, that is, the saved copy.
        LanlalioApp.setServerUrl("127.0.0.1:1");
        LogbookScreenActivity offline = Robolectric.buildActivity(LogbookScreenActivity.class).setup().get();
        WebView copy = offline.findViewById(R.id.user_logbook_webview);
        waitUntil("offline logbook", () -> shadowOf(copy).getLastLoadDataWithBaseURL() != null);
        assertEquals(shadowOf(web).getLastLoadDataWithBaseURL().data, shadowOf(copy).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aLogbookResumedWhileLoadingClosesEachLoadingDialog() throws Exception {
        signIn();
        List<Runnable> downloads = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the pause and resume below happen while
        // the downloads are still pending.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        ActivityController<LogbookScreenActivity> logbook = Robolectric.buildActivity(LogbookScreenActivity.class).setup();
        logbook.pause().resume(); // back on the screen before the first download has finished
        // Runs the downloads queued by both create and resume, then idles so their results are
        // delivered on the main thread.
        downloads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Two loading dialogs were shown, and each must be dismissed once its download ends, not
        // only the latest one.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void logbookWithoutATokenShowsTheLoginFallback() {
        LogbookScreenActivity logbook = Robolectric.buildActivity(LogbookScreenActivity.class).setup().get();
        // Fresh preferences hold no token, so the fallback layout is shown.
        assertEquals(View.VISIBLE, logbook.findViewById(R.id.fallback_layout).getVisibility());
        logbook.findViewById(R.id.btn_reg_or_login).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(logbook).getNextStartedActivity().getComponent().getClassName());

        // With no active network, the same button shows a toast asking to go online instead of
        // starting sign-in.
        shadowOf((ConnectivityManager) logbook.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logbook.findViewById(R.id.btn_reg_or_login).performClick();
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(logbook.getString(R.string.go_online_to_login), ShadowToast.getTextOfLatestToast());
    }
}
