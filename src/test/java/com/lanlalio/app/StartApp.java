/*
 * Opens the app as a launch would and follows it screen by screen. It starts at the manifest's
 * launcher intent and builds each activity with Robolectric. It prints that activity's visible
 * texts, then moves on to the next activity the screen itself started. It asserts nothing; JUnit
 * only hosts the run so that Robolectric can provide the Android environment.
 */
package com.lanlalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lanlalio.stubs.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: does the host's part and no more. It starts the stand-in game
 * server and points the app at it; Robolectric creates the manifest's Application; this starts
 * the manifest's launcher activity and then each screen the app itself opens, and prints which
 * screens opened and the text each shows.
 * Not part of the test run (surefire's default names leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = ServerTestSupport.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Game server (stand-in): https://127.0.0.1:" + server.getHttpsPort() + "/");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Stops when a screen starts no activity, because getNextStartedActivity returns null, or
        // after five screens, so screens that keep opening each other cannot loop forever.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            // The class comes from the intent's component; asSubclass throws ClassCastException if
            // it is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Screen opened: " + type.getSimpleName());
            for (String text : ServerTestSupport.texts(activity)) {
                System.out.println("    " + text);
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        server.stop();
    }
}
