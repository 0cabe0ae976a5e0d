/*
 * Tests kiosk behaviour of MainActivity. An unconfigured start hands over to the setup wizard, and
 * a configured one loads the start page. On a server page, inactivity shows a SweetAlertDialog and
 * logs off unless it is confirmed. Start pages never time out, and the login page logs off without
 * asking. Time moves only through idleFor on the paused looper, so each expected URL follows from
 * the stored timeout and the elapsed fake time.
 */
package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gartalin.concept.advantage.container.activity.KioskSetupActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KioskTest extends Served {
    /**
     * The expected log-off URL ends with an empty PushToken parameter.
     */
    static final String LOG_OFF = BASE_URL + "Dashboard/LogOff?PushToken=";

    @Test
    public void unconfiguredKioskOpensTheWizardAndAConfiguredOneTheStartPage() {
        Host host = new Host();
        assertEquals(KioskSetupActivity.class.getName(),
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.activity.isFinishing());
        configure();
        host = new Host();
        assertEquals(START_PAGE, host.url());
        // touched and back pressed before the first page is there: the web view has no URL yet
        ReflectionHelpers.setField(shadowOf(host.webView), "originalUrl", null);
        host.activity.onUserInteraction();
        host.activity.onBackPressed();
    }

    @Test
    public void inactivityAsksAndLogsOffUnlessAnsweredAndTheSystemUiIsHidden() throws Exception {
        configure();
        // A 120 s timeout with auto-login for the default kiosk user alice/secret.
        ConfigSettings.getInstance().setKioskTimeout(120_000);
        ConfigSettings.getInstance().setKioskAutoLogin(true);
        User.getInstance().setDefaultKioskUsername("alice");
        User.getInstance().setDefaultKioskPassword("secret");
        Host host = new Host();
        host.load(START_PAGE); // logs in: the server's page is shown
        String page = host.url();
        assertTrue(page.startsWith(BASE_URL + "Account/TokenLogin"));
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // The mask keeps only the two bits checked; other flags may also be set.
        assertEquals(hidden, host.activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        idleFor(100_000);
        // The touch at 100 s restarts the count, so at 210 s (110 s after it) no warning shows
        // yet, and 10 s later, 120 s after the touch, it does.
        host.activity.onUserInteraction();
        idleFor(110_000);
        assertFalse(dialog() instanceof SweetAlertDialog);
        idleFor(10_000);
        SweetAlertDialog alert = (SweetAlertDialog) dialog();
        assertTrue(alert.isShowing());
        alert.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Confirming counts as activity: 20 s on, the page is unchanged.
        idleFor(20_000);
        assertEquals(page, host.url());
        idleFor(100_000);
        // 120 s after the confirmation, a new warning appears; left unanswered, it logs off within
        // the next 20 s.
        assertTrue(dialog() != alert && dialog().isShowing());
        idleFor(20_000);
        assertEquals(LOG_OFF, host.url());
        // Logging off also clears the stored own username.
        assertEquals("", User.getInstance().getUsername());
        host.load(START_PAGE); // logged off: the start page does not log in by itself
        assertEquals(LOG_OFF, host.url());
        // its "Log in" link brings the start page back, which logs the default kiosk user in
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(
                new String(host.activity.getAssets().open("www/en-GB/index.html").readAllBytes(), UTF_8));
        assertTrue(link.find());
        // The href is relative, so replacing index.html in START_PAGE resolves it; the app handles
        // the navigation by loading the start page.
        assertTrue(host.navigate(START_PAGE.replace("index.html", link.group(1))));
        assertEquals(START_PAGE, host.url());
        server.requests.clear();
        host.load(START_PAGE);
        // Now the start page posts the default kiosk credentials to the tenant's Authenticate
        // endpoint.
        assertTrue(server.requests.contains("POST /demo/Account/Authenticate"));
        assertTrue(host.url().startsWith(BASE_URL + "Account/TokenLogin"));
    }

    @Test
    public void startPagesNeverTimeOutAndTheLoginPageLogsOffAfterAMinuteWithoutAsking() {
        configure();
        Host host = new Host();
        host.load(START_PAGE);
        // Ten minutes of fake time on the start page leave it in place.
        idleFor(600_000);
        assertEquals(START_PAGE, host.url());
        // the login page is no start page: stored credentials do not log in, the screens go
        User.getInstance().setUsername("alice");
        User.getInstance().setPassword("secret");
        // loadUrlWithHeaders sets the web view's URL, and load then replays the page callbacks for
        // it.
        host.activity.loadUrlWithHeaders(LOGIN_PAGE);
        host.load(LOGIN_PAGE);
        assertFalse(host.activity.dialogController.isImageShown() || host.activity.dialogController.isLoggingShown());
        host.activity.onUserInteraction();
        // 79 s after the touch the login page is still loaded; by 80 s it has logged off, with no
        // SweetAlertDialog shown.
        idleFor(79_000);
        assertEquals(LOGIN_PAGE, host.url());
        idleFor(1_000);
        assertEquals(LOG_OFF, host.url());
        assertFalse(dialog() instanceof SweetAlertDialog);
    }
}
