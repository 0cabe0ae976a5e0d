/*
 * Checks what a fresh launch shows. Without single sign-on, it opens the start page with a
 * WelcomeDialog showing and sends a wakeup request to the server. With single sign-on, it opens
 * BASE_URL instead.
 */
package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;

import app.dialog.WelcomeDialog;

import com.gartalin.concept.advantage.container.model.ConfigSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Served {

    @Test
    public void startsOnTheConfigurationPageWithTheWelcomeDialogAndWakesTheServer() {
        configure();
        // Cleared before the Host is created, so the wakeup request found later must come from
        // this launch.
        server.requests.clear();
        Host host = new Host();
        assertEquals(START_PAGE, host.url());
        assertTrue(host.activity.dialogController.loggingFragment instanceof WelcomeDialog);
        assertTrue(host.activity.dialogController.isLoggingShown());
        assertTrue(server.requests.contains("GET /demo/startup/wakeup"));
    }

    @Test
    public void startsOnTheServerWithSingleSignOn() {
        configure();
        ConfigSettings.getInstance().setSSO(true);
        assertEquals(BASE_URL, new Host().url());
    }
}
