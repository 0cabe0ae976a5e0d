package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;

import app.container.ui.DialogController;
import app.webview.WebViewController;

import com.gartalin.concept.advantage.container.model.ConfigSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigPageTest extends Served {

    /**
     * Builds the query the start page's form sends: web_app and route empty, the HTTP checkbox
     * "on", and login_page URL-encoded (%2F is '/').
     */
    static String form(String server, String tenant) {
        return START_PAGE + "?server_address=" + server + "&tenant=" + tenant
                + "&web_app=&route=&checkbox_http=on&login_page=login%2Findex.html";
    }

    @Test
    public void savesTheSettingsTheServerConfirmsAndRejectsUnknownOrEmptyOnes() {
        Host host = new Host();
        DialogController dialogs = host.activity.dialogController;
        ConfigSettings settings = ConfigSettings.getInstance();

        assertTrue(host.navigate(form(SERVER, TENANT)));
        // Settings are confirmed by a request for the tenant's version.txt.
        assertTrue(server.requests.contains("GET /demo/version.txt"));
        assertSame(dialogs.successDialog, dialog());
        assertTrue(dialogs.successDialog.isShowing());
        assertEquals(LOGIN_PAGE, host.url());
        assertEquals(LOGIN_PAGE, WebViewController.homeUrl);
        assertEquals("http", settings.getURLProtocol());
        assertTrue(settings.getConfigured());

        assertTrue(host.navigate(form(SERVER, "nobody")));
        assertSame(dialogs.errorDialog, dialog());
        assertEquals(host.activity.getString(R.string.custom_settings_incorrect_message),
                dialogs.errorDialog.getContentText());
        assertEquals("", settings.getTenant());
        assertEquals("", settings.getServerDomain());
        assertFalse(settings.getConfigured());

        // Emptied so the next check proves that empty fields send no request at all.
        server.requests.clear();
        assertTrue(host.navigate(form("", "")));
        assertSame(dialogs.errorDialog, dialog());
        assertEquals(host.activity.getString(R.string.custom_error_empty_fields), dialogs.errorDialog.getContentText());
        assertTrue(server.requests.isEmpty());
        // A route parameter without '=' still parses, and the version check is sent again.
        assertTrue(host.navigate(form(SERVER, TENANT).replace("&route=", "&route")));
        assertTrue(server.requests.contains("GET /demo/version.txt"));
    }
}
