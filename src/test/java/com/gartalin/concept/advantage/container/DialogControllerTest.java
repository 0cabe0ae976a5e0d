/*
 * Checks the activity's dialog controller on a new configured host for each test. showImage adds
 * no fragment under LoadingDialog.tag while the logging screen is up, and shows the image only
 * after dismissAll. updateLoading writes the LOADING text into whichever screen is showing, and
 * dismissAll leaves the loading screen up. What dismissAll keeps depends on the activity's
 * isOffline and isSettingsOpen flags.
 */
package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;

import app.container.ui.DialogController;
import app.dialog.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogControllerTest {
    Host h;
    DialogController d;
    String loading;

    /**
     * Each test builds its own host; the controller and the LOADING string are cached in fields
     * for the test to use.
     */
    @Before
    public void start() {
        configure();
        h = new Host();
        d = h.activity.dialogController;
        loading = h.activity.getString(R.string.LOADING);
    }

    @Test
    public void theImageNeverCoversAProgressOrWelcomeScreen() {
        d.showImage();
        idle();
        assertNull(h.fragment(LoadingDialog.tag));
        d.dismissLogging();
        d.showLogging();
        d.showImage();
        idle();
        assertNull(h.fragment(LoadingDialog.tag));
        // Only after dismissAll does showImage show the image.
        d.dismissAll();
        idle();
        d.showImage();
        idle();
        assertTrue(d.isImageShown());
    }

    @Test
    public void updateLoadingAndDismissAllKeepALoggingMessage() {
        d.updateLoading(true);
        // With the logging screen up at start-up, the message goes into its message view.
        assertEquals(loading, d.loggingFragment.messageView.getText().toString());
        d.dismissLogging();
        d.showLogging();
        idle();
        d.showLogging();
        // dismissAll right after a second showLogging leaves the loading screen showing.
        d.dismissAll();
        assertTrue(d.isLoadingShown());
        d.updateLoading(false);
        assertEquals(loading, d.loadingFragment.statusView.getText().toString());
        // true dismisses the loading screen once the looper has run.
        d.updateLoading(true);
        idle();
        assertFalse(d.isLoadingShown());
    }

    @Test
    public void dismissAllKeepsNoNetworkWhileOfflineAndTheErrorWhileSettingsAreOpen() {
        h.navigate(BASE_URL + "Home");
        d.showNoNetwork();
        d.showConnectionError();
        idle();
        // While offline, dismissAll keeps the fragment tagged "l" and removes "j".
        h.activity.isOffline = true;
        d.dismissAll();
        idle();
        assertNotNull(h.fragment("l"));
        assertNull(h.fragment("j"));
        d.showConnectionError();
        h.activity.isOffline = false;
        // With settings open and the device online, the result reverses: "l" goes and "j" stays.
        h.activity.isSettingsOpen = true;
        d.dismissAll();
        idle();
        assertNull(h.fragment("l"));
        assertNotNull(h.fragment("j"));
    }
}
