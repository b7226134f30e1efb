/*
 * Robolectric tests of checkHotelLoginDetect. In the first, the app points at the stub game
 * server's HTTP port, the answer switches the server address to the HTTPS one, and a search then
 * succeeds through it. In the second, a local page stands in the way on Wi-Fi, so the login alert
 * appears and the address keeps the given host and port.
 */
package com.lanlalio.app;

import static com.lanlalio.app.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.pitzi.android.activity.SearchableActivity;
import com.lanlalio.stubs.server.GameServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The server address check on the first request. */
@RunWith(RobolectricTestRunner.class)
public class AddressCheckTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.start();
        // Turned on before each test so that the check under test is active.
        LanlalioApp.CHECK_HOTEL_LOGIN_DETECT = true;
    }

    @Test
    public void theCheckAnswerBecomesTheServerThatTheAppThenUses() {
        LanlalioApp.setServerUrl("127.0.0.1:" + server.getHttpPort());
        LanlalioApp.checkHotelLoginDetect(RuntimeEnvironment.getApplication());
        String expected = "https://gameserver.example:" + server.getHttpsPort() + "/";
        // The answer arrives asynchronously, so the test waits for the address to change instead
        // of asserting at once.
        waitUntil("server address", () -> LanlalioApp.getServerUrl().equals(expected));

        // A working search proves the new address is actually used, not just stored.
        SearchableActivity search = SearchTest.textSearch("harbour");
        assertEquals("harbour", ((Quest) SearchTest.items(search).get(0)).getIdentifier());
    }

    @Test
    public void onWifiALoginPageInsteadOfTheAnswerShowsTheLoginAlert() throws Exception {
        // Port 0 lets the system pick a free port. Every path returns the same HTML page with
        // status 200 instead of the expected answer.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html><body>Please accept the terms of this Wi-Fi</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            ServerTestSupport.connect(ConnectivityManager.TYPE_WIFI);
            String before = "127.0.0.1:" + portal.getAddress().getPort();
            LanlalioApp.setServerUrl(before);

            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            LanlalioApp.checkHotelLoginDetect(screen);
            waitUntil("login alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.wifi_password_login_message), shadowOf(alert).getMessage().toString());
            // The portal's reply does not become the address; the set value only gains the https
            // scheme and a trailing slash.
            assertEquals("https://" + before + "/", LanlalioApp.getServerUrl());
        } finally {
            // Stopped with no delay in every case, so a failed assertion does not leave the port
            // taken.
            portal.stop(0);
        }
    }
}
