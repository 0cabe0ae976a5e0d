package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gartalin.concept.advantage.container.activity.KioskSetupActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskTest extends Served {
    static final String LOG_OFF = BASE_URL + "Dashboard/LogOff?PushToken=";

    @Test
    public void unconfiguredKioskOpensTheWizardAndAConfiguredOneTheStartPage() {
        Host host = new Host();
        assertEquals(KioskSetupActivity.class.getName(),
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.activity.isFinishing());
        configure();
        assertEquals(START_PAGE, new Host().url());
    }

    @Test
    public void inactivityAsksAndLogsOffUnlessAnsweredAndTheSystemUiIsHidden() {
        configure();
        ConfigSettings.getInstance().setKioskTimeout(120_000);
        User.getInstance().setUsername("alice");
        User.getInstance().setPassword("secret");
        Host host = new Host();
        host.load(START_PAGE); // logs in: the server's page is shown
        String page = host.url();
        assertTrue(page.startsWith(BASE_URL + "Account/TokenLogin"));
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, host.activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        idleFor(100_000);
        host.activity.onUserInteraction();
        idleFor(110_000);
        assertFalse(dialog() instanceof SweetAlertDialog);
        idleFor(10_000);
        SweetAlertDialog alert = (SweetAlertDialog) dialog();
        assertTrue(alert.isShowing());
        alert.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idleFor(20_000);
        assertEquals(page, host.url());
        idleFor(100_000);
        assertTrue(dialog() != alert && dialog().isShowing());
        idleFor(20_000);
        assertEquals(LOG_OFF, host.url());
        assertFalse(User.getInstance().isAutoLogin());
    }

    @Test
    public void startPagesNeverTimeOutAndTheLoginPageLogsOffAfterAMinuteWithoutAsking() {
        configure();
        Host host = new Host();
        host.load(START_PAGE);
        idleFor(600_000);
        assertEquals(START_PAGE, host.url());
        host.activity.loadUrlWithHeaders(LOGIN_PAGE);
        host.activity.onUserInteraction();
        idleFor(79_000);
        assertEquals(LOGIN_PAGE, host.url());
        idleFor(1_000);
        assertEquals(LOG_OFF, host.url());
        assertFalse(dialog() instanceof SweetAlertDialog);
    }
}
