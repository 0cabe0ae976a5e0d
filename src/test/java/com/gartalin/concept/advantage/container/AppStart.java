package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;

import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.gartalin.concept.advantage.container.model.ConfigSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: the stand-in server, then the launcher under Robolectric as the Android
 * host; prints what the app loads and shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        startServer();
        try {
            configure();
            System.out.println("flavor: " + ConfigSettings.getInstance().getContainerType());
            Host host = new Host();
            print(host, "started");
            // Replays started, progress and finished callbacks for the URL the web view already
            // holds, so the app reacts as it would to a finished load.
            host.load(host.url());
            print(host, "start page loaded");
            System.out.println("the stand-in server received: " + server.requests);
        } finally {
            stopServer();
        }
    }

    static void print(Host host, String when) {
        System.out.println(when + ": the web view loads " + host.url());
        // The support fragment list can hold null entries, so those are skipped along with
        // fragments that are no longer added.
        for (Fragment fragment : host.activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                System.out.println("  on screen: " + fragment.getClass().getSimpleName());
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Anonymous dialog classes are left out because getSimpleName returns an empty string
            // for them.
            if (dialog.isShowing() && !dialog.getClass().isAnonymousClass()) {
                System.out.println("  dialog: " + dialog.getClass().getSimpleName());
            }
        }
    }
}
