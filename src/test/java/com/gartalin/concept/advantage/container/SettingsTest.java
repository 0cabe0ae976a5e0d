/*
 * Follows the app-settings link into SettingsActivity, built from the intent that the activity
 * started. It checks that no kiosk preference is present, that clearing the web cache is offered,
 * and what the version summary says. Checking the hide-status-bar preference then makes the next
 * start-page load hide the status and navigation bars.
 */
package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.gartalin.concept.advantage.container.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void theAppSettingsLinkOpensTheSettingsWithoutKioskEntries() {
        Host host = new Host();
        assertTrue(host.navigate(BASE_URL + "fsi.app.setting"));
        // The settings screen is a PreferenceFragment placed in the activity's content view.
        PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get()
                .getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[]{"kiosk_timeout_settings", "pref_key_kiosk_inactivity_logout",
                "pref_key_kiosk_change_pin", "pref_key_kiosk_environment", "pref_key_kiosk_change_default_user"}) {
            assertNull(key, settings.findPreference(key));
        }
        assertNotNull(settings.findPreference("pref_key_clear_web_cache"));
        assertEquals("1.9.6 (91)", settings.findPreference("pref_key_version_text").getSummary());
        ((CheckBoxPreference) settings.findPreference("pref_key_hide_status_bar")).setChecked(true);
        host.load(START_PAGE);
        // Only these two flags are compared, so any other visibility bits set on the decor view do
        // not matter.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, host.activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }
}
