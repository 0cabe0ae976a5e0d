/*
 * Checks the WebView client's URL routing. Special app links are rewritten or open activities,
 * mail and phone links go to intents, login and log-off pages are redirected, and ordinary pages
 * are recorded and left to the WebView. navigate returns true when the app takes a URL over. The
 * last test calls WebViewHandler's helpers directly for login detection, query parsing and
 * token-login URLs.
 */
package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.container.ui.WebViewState;
import app.webview.WebViewHandler;

import com.gartalin.concept.advantage.container.activity.SettingsActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    Host h;

    @Before
    public void start() {
        configure();
        h = new Host();
    }

    @Test
    public void appLinksAreHandledInTheApp() {
        ShadowActivity a = shadowOf(h.activity);
        // App links are replaced by real pages, for example fsi.register.new.user becomes
        // Dashboard/Create.
        assertTrue(h.navigate(BASE_URL + "fsi.register.new.user"));
        assertEquals(BASE_URL + "Dashboard/Create", h.url());
        assertTrue(h.navigate(BASE_URL + "fsi.forgot.password"));
        assertEquals(BASE_URL + "Dashboard/ResetPassword", h.url());
        assertTrue(h.navigate(BASE_URL + "fsi.app.setting"));
        assertEquals(SettingsActivity.class.getName(), a.getNextStartedActivity().getComponent().getClassName());
        // mailto is wrapped as an ACTION_SENDTO inside a chooser, while tel opens directly with
        // ACTION_VIEW.
        assertTrue(h.navigate("mailto:help@example.com"));
        Intent chooser = a.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertTrue(h.navigate("tel:+441234"));
        Intent tel = a.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:+441234", tel.getDataString());
        // The not-found page is intercepted. The WebView stays on the previous page and no
        // activity starts.
        assertTrue(h.navigate(BASE_URL + "Error/PageNotFound"));
        assertEquals(BASE_URL + "Dashboard/ResetPassword", h.url());
        assertNull(a.getNextStartedActivity());
    }

    @Test
    public void loginPagesGoBackToTheStartPage() {
        // The decoded ReturnUrl is kept in the activity's intent for after login, and the WebView
        // goes to the start page.
        assertTrue(h.navigate(BASE_URL + "Account/Login?ReturnUrl=%2Fdemo%2FReports"));
        assertEquals("/demo/Reports", h.activity.getIntent().getStringExtra("RETURN_URL_STRING"));
        assertEquals(START_PAGE, h.url());
        // The UserName value is passed on to the start page as the lower-case "username"
        // parameter.
        assertTrue(h.navigate(BASE_URL + "Account/Login?UserName=bob"));
        assertEquals(START_PAGE + "?username=bob", h.url());
        assertTrue(h.navigate(BASE_URL + "login"));
        assertEquals("", h.activity.getIntent().getStringExtra("RETURN_URL_STRING"));
        assertEquals(START_PAGE, h.url());
    }

    @Test
    public void logOffAndChangedPasswordForgetTheUser() {
        User user = User.getInstance();
        user.setUsername("alice");
        user.setPassword("secret");
        // Log-off is rewritten with an empty PushToken, and it forgets the stored credentials, as
        // a changed password does too.
        assertTrue(h.navigate(BASE_URL + "Dashboard/LogOff"));
        assertEquals(BASE_URL + "Dashboard/LogOff?PushToken=", h.url());
        assertFalse(user.isAutoLogin());
        user.setUsername("alice");
        user.setPassword("secret");
        assertTrue(h.navigate(BASE_URL + "Dashboard/ChangePasswordSuccess"));
        assertFalse(user.isAutoLogin());
    }

    @Test
    public void otherPagesAreRecordedAndLeftToTheWebView() {
        String page = BASE_URL + "Home/Index";
        // An ordinary POST is not overridden. The URL, method and a loaded state are recorded in
        // WebViewState.
        assertFalse(h.client().shouldOverrideUrlLoading(h.webView, request(page, "POST")));
        WebViewState state = WebViewState.getInstance();
        assertEquals(page, state.currentUrl);
        assertEquals("POST", state.currentMethod);
        assertTrue(state.isPageLoaded);
        assertNull(h.fragment("l"));
        // Offline, the page is still left to the WebView, but the "l" dialog appears.
        h.activity.isOffline = true;
        assertFalse(h.navigate(BASE_URL + "Reports"));
        assertNotNull(h.fragment("l"));
    }

    @Test
    public void routingHelpers() throws Exception {
        WebViewHandler w = h.webViewController().webViewHandler;
        assertTrue(w.isLoginPage(BASE_URL + "Account/Login?a=1"));
        assertTrue(w.isLoginPage(BASE_URL + "Login"));
        // Only login paths on the server match, not the configured LOGIN_PAGE.
        assertFalse(w.isLoginPage(LOGIN_PAGE));
        assertTrue(w.isLogoffUrl(BASE_URL + "dashboard/logoff"));
        // Matching ignores case, but a log-off URL that already has a PushToken no longer matches.
        // That keeps the rewrite from repeating.
        assertFalse(w.isLogoffUrl(BASE_URL + "Dashboard/LogOff?PushToken=t"));
        // Parameter names are matched without regard to case. An empty or missing value gives
        // null.
        assertEquals("2", w.getQueryParam("http://h/p?a=1&ReturnUrl=2", "returnurl"));
        assertNull(w.getQueryParam("http://h/p?a=1&b=", "b"));
        assertNull(w.getQueryParam("http://h/p?a=1", "b"));
        ConfigSettings settings = ConfigSettings.getInstance();
        settings.setWebApp("app");
        settings.setRoute("home");
        // The token is URL-encoded, "t+1" becomes "t%2B1". With a null return URL, webApp and
        // route are joined by an encoded slash.
        assertEquals(BASE_URL + "Account/TokenLogin?token=t%2B1&returnUrl=app%2Fhome", w.buildTokenLoginUrl("t+1", null));
        settings.setWebApp("");
        settings.setRoute("");
        assertEquals(BASE_URL + "Account/TokenLogin?token=t&returnUrl=", w.buildTokenLoginUrl("t", ""));
    }
}
