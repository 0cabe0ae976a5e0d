/*
 * Drives the activity through failed page loads and checks which full-screen error dialog appears
 * and what its buttons do. It also checks how the flags in the shared WebViewState choose between
 * those full-screen screens, SweetAlert pop-ups and showing nothing. failLoad feeds the WebView
 * client a start event and an error event and then idles. screen fetches a dialog fragment by tag,
 * and buttons sums up its visible buttons as one string. The last test works on a fresh
 * WebViewState, apart from the activity.
 */
package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.container.ui.DialogController;
import app.container.ui.WebViewState;
import app.dialog.FullScreenErrorDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadErrorTest {

    /**
     * Reports the page as started before the error, and then idles so that the dialog work posted
     * by the client runs before the caller looks for fragments.
     */
    static void failLoad(Host host, String url) {
        host.client().onPageStarted(host.webView, url, null);
        host.client().onReceivedError(host.webView, -2, "net::ERR_CONNECTION_REFUSED", url);
        idle();
    }

    static FullScreenErrorDialog screen(Host host, String tag) {
        return (FullScreenErrorDialog) host.fragment(tag);
    }

    /**
     * Gives the first button's text, then "+" and the second button's text only when that button
     * is visible. For example, "Retry+Back" means two buttons and "Retry" means one.
     */
    static String buttons(FullScreenErrorDialog screen) {
        return screen.firstButton.getText() + (screen.secondButton.getVisibility() == View.VISIBLE
                ? "+" + screen.secondButton.getText() : "");
    }

    @Test
    public void aFailedLoadShowsTheErrorScreenWhoseButtonsRetryOrGoBack() {
        configure();
        Host host = new Host();
        String first = BASE_URL + "Dashboard";
        String second = BASE_URL + "Reports";
        // Both pages are ordinary, so navigate returns false for each. The second page's Retry
        // button reloads it, and its Back button returns to the first.
        assertFalse(host.navigate(first));
        assertFalse(host.navigate(second));
        failLoad(host, second);
        FullScreenErrorDialog error = screen(host, "j");
        assertEquals("Retry+Back", buttons(error));
        error.firstButton.performClick();
        assertEquals(second, host.url());
        error.secondButton.performClick();
        assertEquals(first, host.url());

        // When offline, the same failure shows the fragment tagged "l", which offers only Retry,
        // instead of "j".
        host.activity.isOffline = true;
        failLoad(host, second);
        assertEquals("Retry", buttons(screen(host, "l")));
        host.controller.recreate(); // turned: the new activity starts afresh
        idle();
        // The recreated activity gets a fragment manager that does not hold the "l" dialog.
        assertNull(host.controller.get().getSupportFragmentManager().findFragmentByTag("l"));
    }

    @Test
    public void errorScreensFollowThePageState() {
        Host host = new Host();
        DialogController dialogs = host.activity.dialogController;
        WebViewState state = WebViewState.getInstance();
        // With no network flag and no failed state recorded, both calls are expected to show no
        // fragment.
        dialogs.showConnectionError();
        dialogs.showNoNetwork();
        idle();
        assertNull(host.fragment("j"));
        assertNull(host.fragment("l"));

        // Once hasNoNetwork is set, each call shows its full-screen dialog with Retry as the only
        // button.
        state.hasNoNetwork = true;
        dialogs.showConnectionError();
        dialogs.showNoNetwork();
        idle();
        assertEquals("Retry", buttons(screen(host, "j")));
        assertEquals("Retry", buttons(screen(host, "l")));
        dialogs.dismissAll();
        idle();

        // After markFailed, both calls show a SweetAlertDialog instead of a fragment. The
        // connection error can be cancelled, but the no-network alert cannot.
        state.markFailed();
        dialogs.showConnectionError();
        SweetAlertDialog alert = (SweetAlertDialog) dialog();
        assertEquals(host.activity.getString(R.string.connection_error), alert.getTitleText());
        assertTrue(alert.isShowing() && shadowOf(alert).isCancelable());
        dialogs.showNoNetwork();
        alert = (SweetAlertDialog) dialog();
        assertEquals(host.activity.getString(R.string.no_network), alert.getTitleText());
        assertFalse(shadowOf(alert).isCancelable());
        idle();
        assertNull(host.fragment("j"));
        assertNull(host.fragment("l"));

        // After a POST page is recorded and marked loaded, "j" offers only Back, while "l" still
        // offers Retry.
        state.setUrl(BASE_URL + "Form", "POST");
        state.markLoaded();
        dialogs.showConnectionError();
        dialogs.showNoNetwork();
        idle();
        assertEquals("Back", buttons(screen(host, "j")));
        assertEquals("Retry", buttons(screen(host, "l")));
    }

    @Test
    public void webViewStateRemembersTwoUrlsAndOneOfThreeStates() {
        // The test expects only the first start-page URL (with its query) and the POST to the Form
        // page to stick. The later start-page call, the repeated Form URL with GET, and the mailto
        // and tel links leave the current and previous URLs and the method as they were.
        WebViewState state = new WebViewState();
        state.setUrl(START_PAGE + "?x=1", "GET");
        state.setUrl(START_PAGE, "GET");
        state.setUrl(BASE_URL + "Form", "POST");
        state.setUrl(BASE_URL + "Form", "GET");
        state.setUrl("mailto:help@example.com", "GET");
        state.setUrl("tel:123", "GET");
        assertEquals(BASE_URL + "Form", state.currentUrl);
        assertEquals(START_PAGE + "?x=1", state.previousUrl);
        assertEquals("POST", state.currentMethod);

        state.hasNoNetwork = true;
        // markLoaded clears both error flags. markFailed sets hasHttpError, and it clears
        // isPageLoaded and hasNoNetwork.
        state.markLoaded();
        assertTrue(state.isPageLoaded && !state.hasHttpError && !state.hasNoNetwork);
        state.hasNoNetwork = true;
        state.markFailed();
        assertTrue(!state.isPageLoaded && state.hasHttpError && !state.hasNoNetwork);
        state.loggingIn = state.loggedIn = true;
        // clear resets the load, error and login flags but keeps the recorded URL.
        state.clear();
        assertFalse(state.isPageLoaded || state.hasHttpError || state.loggingIn || state.loggedIn);
        assertEquals(BASE_URL + "Form", state.currentUrl);
    }
}
