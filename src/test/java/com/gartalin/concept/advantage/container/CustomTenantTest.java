package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import app.dialog.TenantDialog;
import app.dialog.WelcomeDialog;

import com.gartalin.concept.advantage.container.model.ConfigSettings;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CustomTenantTest {

    @BeforeClass
    public static void serve() throws Exception {
        // Unlike Host.startServer, this offers north and south after TENANT. It is started once
        // for the class and stopped after the last test.
        server = StandInServer.start(new InetSocketAddress(SERVER, 80), "2.5.0",
                Collections.singletonMap("alice", "secret"), TENANT, "north", "south");
    }

    @AfterClass
    public static void shutDown() {
        stopServer();
    }

    /**
     * Loads the page so the activity adds the tenant button, clicks it, idles so the fragment
     * transaction commits, and returns the added TenantDialog. get() throws if no chooser was
     * added.
     */
    static TenantDialog openChooser(Host host, String page) {
        host.load(page);
        View button = host.activity.findViewById(R.id.button_tenant_id);
        assertSame(host.webView.getParent(), button.getParent());
        button.performClick();
        idle();
        return (TenantDialog) host.activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TenantDialog).findFirst().get();
    }

    /**
     * Clicks the list row at position, passing the same number as the row id and no view.
     */
    static void choose(TenantDialog chooser, int position) {
        ((ListView) chooser.getView().findViewById(R.id.list)).performItemClick(null, position, position);
    }

    @Test
    public void startsOnTheLoginPageWithTheWelcomeDialog() {
        configure();
        Host host = new Host();
        assertEquals(LOGIN_PAGE, host.url());
        assertTrue(host.activity.dialogController.loggingFragment instanceof WelcomeDialog);
        assertTrue(host.activity.dialogController.isLoggingShown());
    }

    @Test
    public void theChosenTenantGetsItsLoginPageAndLoggingInRemovesTheButton() {
        configure();
        // Emptied so that only the chooser decides the tenant.
        ConfigSettings.getInstance().setTenant("");
        Host host = new Host();
        TenantDialog chooser = openChooser(host, START_PAGE);
        // Position 1 is south: the list shows North, then South.
        choose(chooser, 1);
        chooser.getView().findViewById(R.id.button).performClick();
        idle();
        assertEquals("south", ConfigSettings.getInstance().getTenant());
        assertEquals(LOGIN_PAGE, host.url());
        host.navigate(LOGIN_PAGE + "?username=alice&password=secret&submit=Log+in");
        assertTrue(host.url().startsWith("http://" + SERVER + "/south/Account/TokenLogin?token="));
        assertNull(host.activity.findViewById(R.id.button_tenant_id));
    }

    @Test
    public void theCurrentTenantIsPreselectedAndOnlyOneIsSelected() {
        configure();
        ConfigSettings.getInstance().setTenant("south");
        TenantDialog chooser = openChooser(new Host(), LOGIN_PAGE);
        // Rows read "North" and "South" through toString; with "south" stored, only the second row
        // starts selected.
        assertEquals("North false South true", chooser.tenants.get(0) + " " + chooser.tenants.get(0).selected
                + " " + chooser.tenants.get(1) + " " + chooser.tenants.get(1).selected);
        choose(chooser, 0);
        assertTrue(chooser.tenants.get(0).selected);
        assertFalse(chooser.tenants.get(1).selected);
    }
}
