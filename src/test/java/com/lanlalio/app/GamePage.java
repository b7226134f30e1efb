/*
 * Hosts GamePlayActivity under Robolectric and plays the part of its web page's JavaScript. The
 * constructor builds the activity with the game URL and driver extras, then uses reflection to
 * reach Cordova's non-public appView and its native-to-JS message queue. exec passes a call to the
 * plugin manager with a fresh callback id, then returns whatever the queue holds after the main
 * looper has drained. Each call's answer can therefore be read synchronously, right after the
 * call.
 */
package com.lanlalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lanlalio.app.android.activity.GamePlayActivity;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the page's part in GamePlayActivity: the WebView runs no JavaScript under Robolectric,
 * so calls go to the plugin manager as cordova.exec sends them, and the results are read from
 * Cordova's native-to-JS queue as the page's bridge would read them.
 */
public final class GamePage {
    public final ActivityController<GamePlayActivity> controller;
    public final GamePlayActivity activity;
    public final CordovaWebView appView;
    private final NativeToJsMessageQueue queue;
    /**
     * Counts exec calls so each callback id is unique within a page, for example "StringStore1"
     * and then "StringStore2".
     */
    private int callbacks;

    public GamePage(String url, String driver) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePlayActivity.class);
        intent.putExtra("game_url", url);
        intent.putExtra("game_driver", driver);
        controller = Robolectric.buildActivity(GamePlayActivity.class, intent).setup();
        activity = controller.get();
        // appView is not public, so it is read by reflection; if the field is absent,
        // getDeclaredField throws NoSuchFieldException.
        appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        // getDeclaredField looks only at the class it is given, so the queue is looked up on the
        // concrete web view class and not on the CordovaWebView interface.
        queue = (NativeToJsMessageQueue) field(appView.getClass(), "nativeToJsMessageQueue").get(appView);
        queue.setBridgeMode(0); // the page polls for its results
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public WebView webView() {
        return (WebView) appView.getEngine().getView();
    }

    /** Sends one cordova.exec call and returns the encoded results that reached the page. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + (++callbacks);
        appView.getPluginManager().exec(service, action, callbackId, jsonArgs);
        return results();
    }

    /** What is waiting for the page now, after the main looper has run. */
    public String results() {
        // Plugins may post their results to the main thread, so the looper runs first; otherwise
        // the queue could still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        String encoded = queue.popAndEncode(false);
        // A null means nothing was waiting, and it becomes an empty string so that callers can
        // always compare text.
        return encoded == null ? "" : encoded;
    }
}
