/*
 * Walks the setup wizard that an unconfigured MainActivity launches. Its steps are the environment
 * (server and tenant), the location sequence number, the default user and a final confirmation,
 * each answered through the latest AlertDialog. A wrong tenant and a wrong password each show an
 * error that closes after 3 s, and the step is then retried. The settings count as configured only
 * after the last step, which starts MainActivity and finishes the wizard.
 */
package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static com.gartalin.concept.advantage.container.KioskSettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.gartalin.concept.advantage.container.activity.KioskSetupActivity;
import com.gartalin.concept.advantage.container.activity.MainActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskSetupTest extends Served {

    /**
     * Fills fields 0 to values.length - 1 in order and presses OK; with no values it only presses
     * OK.
     */
    static AlertDialog step(String... values) {
        AlertDialog step = latest();
        for (int i = 0; i < values.length; i++) {
            fields(step).get(i).setText(values[i]);
        }
        ok(step);
        return step;
    }

    @Test
    public void theWizardSetsUpServerLocationAndDefaultUserThenStartsTheApp() {
        ConfigSettings settings = ConfigSettings.getInstance();
        // Only the protocol is set, so the app is unconfigured and MainActivity starts the wizard.
        settings.setURLProtocol("http");
        Host host = new Host();
        KioskSetupActivity wizard = Robolectric.buildActivity(KioskSetupActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get();
        step(SERVER, "nowhere");
        assertEquals(wizard.getString(R.string.custom_settings_incorrect_message), shadowOf(latest()).getMessage());
        idleFor(3000);
        step(SERVER, TENANT);
        // Location step: sequence number 12, with the type left alone; it reads back as
        // "Building".
        step("12");
        step("alice", "wrong");
        assertEquals(wizard.getString(R.string.kiosk_check_username_and_password), shadowOf(latest()).getMessage());
        idleFor(3000);
        step("alice", "secret");
        // Still unconfigured after the default-user step; only the final OK changes that.
        assertFalse(settings.getConfigured());
        step();
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        assertTrue(settings.getConfigured());
        assertEquals(SERVER + "/" + TENANT, settings.getServerDomain() + "/" + settings.getTenant());
        assertEquals("Building: 12", settings.getKioskLocationType() + ": " + settings.getKioskSequenceNo());
        assertEquals("alice/secret", User.getInstance().getDefaultKioskUsername() + "/" + User.getInstance().getDefaultKioskPassword());
    }
}
