package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.kiosk.settings.KioskSettingsFragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gartalin.concept.advantage.container.activity.SettingsActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KioskSettingsTest extends Served {
    Host host;
    KioskSettingsFragment fragment;

    /**
     * Robolectric's most recent AlertDialog; right after a click it is the dialog that click
     * opened.
     */
    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<EditText> fields(AlertDialog dialog) {
        // Edit fields in layout order, so index 0 is the dialog's first field.
        return views(dialog.getWindow().getDecorView(), EditText.class);
    }

    static void ok(AlertDialog dialog) {
        // Idles before and after the click so that tasks posted by showing the dialog and by its
        // button handler have both run.
        idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static TextView error(AlertDialog dialog) {
        // The error label is the TextView, other than an EditText, that shares the first field's
        // parent; get() throws when none exists.
        return views(dialog.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> !(v instanceof EditText) && v.getParent() == fields(dialog).get(0).getParent()).findFirst().get();
    }

    /**
     * With no PIN stored, openKioskSettings starts SettingsActivity at once; that intent is
     * replayed to build the activity.
     */
    void open() {
        host = new Host();
        host.activity.openKioskSettings();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get();
        // The settings fragment sits in the framework fragment manager as the activity's content.
        fragment = (KioskSettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    AlertDialog click(String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the listener as a tap would, without the preference list view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return latest();
    }

    @Test
    public void theSettingsOpenOnlyWithTheRightPin() {
        configure();
        ConfigSettings.getInstance().setKioskSettingPin("1234");
        host = new Host();
        host.activity.openKioskSettings();
        // "0000" against the stored "1234" gives the incorrect-PIN message and starts no activity.
        fields(latest()).get(0).setText("0000");
        ok(latest());
        assertEquals(host.activity.getString(R.string.kiosk_pin_incorrect), shadowOf(latest()).getMessage());
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        host.activity.openKioskSettings();
        fields(latest()).get(0).setText("1234");
        ok(latest());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.activity.isSettingsOpen);
    }

    @Test
    public void pinLocationAndInactivityTimeAreCheckedAndStoredAndTheCacheCleared() {
        configure();
        open();
        AlertDialog pin = click("pref_key_kiosk_change_pin");
        // "12"/"12" fails the length rule and "1234"/"4321" fails the match rule; the stored PIN
        // stays empty after each.
        int[] messages = {R.string.kiosk_pin_length, R.string.kiosk_pin_does_not_match};
        String[][] pins = {{"12", "12"}, {"1234", "4321"}};
        for (int i = 0; i < 2; i++) {
            fields(pin).get(0).setText(pins[i][0]);
            fields(pin).get(1).setText(pins[i][1]);
            ok(pin);
            assertEquals(host.activity.getString(messages[i]), error(pin).getText().toString());
            assertEquals("", ConfigSettings.getInstance().getKioskSettingPin());
        }
        // Only the confirm field changes: the first field still holds "1234" from the last round.
        fields(pin).get(1).setText("1234");
        ok(pin);
        assertFalse(pin.isShowing());
        assertEquals("1234", ConfigSettings.getInstance().getKioskSettingPin());

        AlertDialog location = click("pref_key_kiosk_location_id");
        ok(location);
        // OK with an empty sequence number shows the required-field error.
        assertEquals(host.activity.getString(R.string.kiosk_sequence_no_is_required), error(location).getText().toString());
        fields(location).get(0).setText("7");
        // Typing a value clears the error at once, before OK.
        assertEquals("", error(location).getText().toString());
        // Spinner position 2 shows as "Site" in the summary.
        views(location.getWindow().getDecorView(), Spinner.class).get(0).setSelection(2);
        ok(location);
        assertEquals("Site: 7", fragment.findPreference("pref_key_kiosk_location_id").getSummary());

        // Each row holds hours, minutes, seconds and the stored milliseconds: 1:30:15 is 3,600,000
        // + 1,800,000 + 15,000 = 5,415,000, and all zeros stores 60,000 rather than 0.
        for (int[] time : new int[][]{{0, 0, 0, 60_000}, {1, 30, 15, 5_415_000}}) {
            AlertDialog inactivity = click("pref_key_kiosk_inactivity_logout");
            List<NumberPicker> pickers = views(inactivity.getWindow().getDecorView(), NumberPicker.class);
            for (int i = 0; i < 3; i++) {
                pickers.get(i).setValue(time[i]);
            }
            ok(inactivity);
            assertEquals(time[3], ConfigSettings.getInstance().getKioskTimeout());
        }

        click("pref_key_clear_web_cache");
        idle();
        // The cache preference clears the web view's cache.
        assertTrue(shadowOf(host.webView).wasClearCacheCalled());
    }

    @Test
    public void environmentIsCheckedAgainstTheServerAndLogsOff() {
        configure();
        // A previous tenant and stored own credentials let the test see both the rollback and the
        // log-off.
        ConfigSettings.getInstance().setTenant("old");
        User.getInstance().setUsername("alice");
        User.getInstance().setPassword("secret");
        open();
        AlertDialog environment = click("pref_key_kiosk_environment");
        // Field 1 takes the tenant; field 0 keeps the value the dialog put there.
        fields(environment).get(1).setText("nowhere");
        ok(environment);
        // An unknown tenant leaves the previous tenant in place.
        assertEquals("old", ConfigSettings.getInstance().getTenant());
        AlertDialog error = latest();
        assertEquals(host.activity.getString(R.string.custom_settings_incorrect_title), shadowOf(error).getTitle());
        idleFor(3000);
        assertFalse(error.isShowing());
        environment = latest();
        assertTrue(environment.isShowing());
        fields(environment).get(1).setText(TENANT);
        ok(environment);
        assertEquals(SERVER + "/demo", fragment.findPreference("pref_key_kiosk_environment").getSummary());
        // A valid change loads the new tenant's LogOff URL and removes the own credentials; no
        // kiosk pair was set, so isAutoLogin is false.
        assertEquals(BASE_URL + "Dashboard/LogOff?PushToken=", host.url());
        assertFalse(User.getInstance().isAutoLogin());
    }

    static void logIn(AlertDialog user, String password) {
        // Turns the dialog's switch on before the name and password fields are filled.
        views(user.getWindow().getDecorView(), Switch.class).get(0).setChecked(true);
        fields(user).get(0).setText("alice");
        fields(user).get(1).setText(password);
        ok(user);
    }

    @Test
    public void theDefaultUserIsCheckedByALogin() {
        configure();
        open();
        // The server rejects "wrong", so no default user is stored.
        logIn(click("pref_key_kiosk_change_default_user"), "wrong");
        assertEquals("", User.getInstance().getDefaultKioskUsername());
        AlertDialog error = latest();
        assertEquals(host.activity.getString(R.string.kiosk_check_username_and_password), shadowOf(error).getMessage());
        idleFor(3000);
        assertFalse(error.isShowing());
        logIn(latest(), "secret");
        assertEquals("alice", User.getInstance().getDefaultKioskUsername());
        assertEquals("secret", User.getInstance().getDefaultKioskPassword());
        // A valid default user also turns kiosk auto-login on and ends with a SweetAlertDialog.
        assertTrue(ConfigSettings.getInstance().getKioskAutoLogin());
        assertTrue(dialog() instanceof SweetAlertDialog);
    }
}
