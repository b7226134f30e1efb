/*
 * Shared helpers for the Robolectric tests. They start one GameServer for the whole JVM and point
 * the app's static settings at it. They also provide a polling wait that pumps the main looper,
 * set the network state through shadows, and read the visible text of a view tree. Tests call
 * start() in their setUp, so each test begins with the same app statics whatever the previous test
 * changed.
 */
package com.lanlalio.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.stubs.server.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Points the app at the stand-in server and waits for the app's background work. */
public final class ServerTestSupport {
    /**
     * Static, so every test class in the JVM shares the one server started on the first call.
     */
    private static GameServer server;

    private ServerTestSupport() {
    }

    /** Starts the stand-in once per JVM and points the app at it; storage permission granted. */
    public static GameServer start() throws Exception {
        if (server == null) {
            // Later calls reuse the server, but the URL, flags and permission below are still
            // reset on every call.
            server = GameServer.startFromBuild();
        }
        // Overwrites any URL a previous test set, such as the unreachable port 1 some tests use.
        LanlalioApp.setServerUrl("127.0.0.1:" + server.getHttpsPort());
        LanlalioApp.CHECK_HOTEL_LOGIN_DETECT = false;
        LanlalioApp.CHECK_HOTEL_LOGIN_DETECT_SARTUP = false;
        LanlalioApp.cordovaLibCopied = false; // each test starts with empty storage, like a new install
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new application, so the grant is repeated on every call.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return server;
    }

    /** The device is online through a network of the given ConnectivityManager type only. */
    public static void connect(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Picks the other of WIFI and MOBILE: connecting WIFI marks MOBILE disconnected and the
        // reverse, and any other type marks WIFI disconnected.
        int other = type == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(connectivity).setNetworkInfo(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, other, 0, true, NetworkInfo.State.DISCONNECTED));
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(type, info);
        // After this, getActiveNetworkInfo returns the connected network; setting only the
        // per-type info would leave the earlier active one in place.
        shadowOf(connectivity).setActiveNetworkInfo(info);
    }

    /** Runs the main looper until the condition holds; background tasks run on their threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Polls for up to 20 seconds. Each round runs the main-looper tasks posted so far, checks
        // the condition, then sleeps 20 ms to give background threads time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling before the check lets results that background threads posted to the main
            // looper land first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // fail() throws an AssertionError naming what was awaited, which ends the test.
        fail("Timed out waiting for " + what);
    }

    /** The shown texts of a view tree, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    public static List<String> texts(Activity activity) {
        // Starting at the decor view includes text from the whole window, not just the content
        // view.
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Walks depth first, parent before children. A view that is not VISIBLE is skipped together
     * with all its children, and empty TextViews add nothing.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
