/*
 * Checks that GamePlayActivity loads the game page from its URL and driver extras and registers
 * the app's Cordova plugins. It also checks that the loading dialog closes only on a signal from
 * the page: the JavaScript interface's finishedLoading, or a StringStore load. With neither
 * signal, a timeout finishes the activity and returns to the start screen. GamePage stands in for
 * the page's side of these calls.
 */
package com.lanlalio.app;

import static com.lanlalio.app.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.lanlalio.app.pitzi.android.activity.StartScreenActivity;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The game play host, Cordova 9 with the app's plugins. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.start();
    }

    @Test
    public void gameLoadsWithThePluginsAndTheDialogGoesWhenThePageSaysItLoaded() throws Exception {
        GamePage page = new GamePage("file:///sdcard/.lanlalio/", "oldtown.engine.html?q=oldtown&f=oldtown.mrm.json&l=de");
        // The loaded URL is game_url and game_driver joined exactly as given, with no separator
        // added between them.
        assertEquals("file:///sdcard/.lanlalio/oldtown.engine.html?q=oldtown&f=oldtown.mrm.json&l=de",
                shadowOf(page.webView()).getLastLoadedUrl());
        for (String plugin : new String[] {"BeaconRanging", "BluetoothLowEnergy", "ImageSocialShare", "LocationRegionMonitoring",
                "Opener", "QRScan", "QuitGame", "StringStore", "Upload", "VideoPlay"}) {
            assertNotNull(plugin, page.appView.getPluginManager().getPlugin(plugin));
        }
        // The latest dialog is the progress dialog shown while the page loads, which each test
        // then watches.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // JavaScript would call this bridge; here it is called through reflection, and
        // setAccessible lets the call through even if the bridge's class is not public.
        Object bridge = shadowOf(page.webView()).getJavascriptInterface("LanlalioAndroidJSInterface");
        Method finished = bridge.getClass().getMethod("finishedLoading");
        finished.setAccessible(true);
        finished.invoke(bridge);
        assertFalse(loading.isShowing());
        // finishedLoading also clears the activity's timeout, so the return to the start screen
        // can no longer fire.
        assertEquals(null, page.activity.timeout);
    }

    @Test
    public void aStringStoreLoadAlsoEndsTheLoadingDialog() throws Exception {
        GamePage page = new GamePage("file:///sdcard/.lanlalio/", "e.html");
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The key names nothing saved, so this checks that the load call itself closes the dialog,
        // whether or not it finds a value.
        page.exec("StringStore", "load", "[\"nothing-saved\"]");
        assertFalse(loading.isShowing());
    }

    @Test
    public void withoutTheLoadedSignalTheTimeoutReturnsToTheStartScreen() throws Exception {
        GamePage page = new GamePage("file:///sdcard/.lanlalio/", "e.html");
        // No loaded signal is ever sent, so waitUntil keeps polling until the timeout finishes the
        // activity.
        waitUntil("timeout", page.activity::isFinishing);
        Intent start = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(StartScreenActivity.class.getName(), start.getComponent().getClassName());
    }
}
