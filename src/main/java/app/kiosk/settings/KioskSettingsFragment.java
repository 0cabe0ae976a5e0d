/*
 * Builds the settings screen from a preference XML and, for the kiosk app, wires click handlers
 * that open dialogs for the PIN, the server environment and tenant, the location, the default
 * login user and the inactivity timeout. Each dialog swaps in its own positive-button listener
 * once shown, so it closes only when that listener calls dismiss; the PIN and location dialogs
 * stay open on bad input. Accepted values go to the ConfigSettings and User singletons.
 * Environment changes, and default-user changes made with auto-login on, go through
 * verifyConnection, which shows a blocking progress dialog and starts VersionCheckTask or
 * LoginTask with a callback. Before an environment change, the previous domain and tenant are
 * stashed as temp values so ServerCheckCallback can roll them back. Outside kiosk mode the
 * kiosk-only preferences are removed.
 */
package app.kiosk.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.auth.network.LoginTask;
import app.auth.network.VersionCheckTask;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;
import com.gartalin.concept.advantage.container.utils.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Registered as a shared-preference listener only between onStart and onStop. The three pending
 * fields carry default-user input from showDefaultUserDialog into verifyConnection(false).
 */
public class KioskSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Filled only when the default-user dialog is confirmed with the auto-login switch on.
     * verifyConnection(false) then passes it, with pendingPassword, to LoginTask.
     */
    public String pendingUsername = "";
    public String pendingPassword = "";
    /**
     * Set together with the pending credentials, in the branch where the switch is checked, so
     * whenever it is assigned it is true.
     */
    public boolean pendingAutoLogin = false;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isKioskApp on this singleton decides both which click handlers are attached and which
        // preferences are removed further down.
        ConfigSettings configSettings = ConfigSettings.getInstance();
        // Must run before any findPreference call, because no keys exist until the XML is inflated
        // and each lookup below is dereferenced directly.
        addPreferencesFromResource(R.xml.settingspref);
        Preference cleanCache = findPreference("pref_key_clear_web_cache");
        cleanCache.setOnPreferenceClickListener(preference -> {
            // LocalBroadcastManager delivers this only to receivers in this process registered for
            // this action string. The confirmation dialog is shown right away, without waiting for
            // those receivers to finish.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("pref_key_clear_web_cache"));
            Utils.showDialog(getActivity(), getString(R.string.clean_cache));
            return true;
        });
        // Fixed summary text, not read from the package at runtime.
        findPreference("pref_key_version_text").setSummary("1.9.6 (91)");
        if (configSettings.isKioskApp()) {
            findPreference("pref_key_kiosk_change_pin").setOnPreferenceClickListener(preference -> {
                final Context activity = getActivity();
                // The buttons get null listeners here because builder-set buttons dismiss on any
                // click. The real positive handler is attached in the show listener below so that
                // validation can keep the dialog open.
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.kiosk_change_pin_code_title))
                        .setPositiveButton(getString(R.string.ok), null)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setCancelable(true)
                        .create();
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Red error line above the fields, empty until the OK handler writes a length or
                // mismatch message into it.
                final TextView textView = new TextView(activity);
                textView.setTextColor(ContextCompat.getColor(activity, R.color.red));
                textView.setPadding(20, 0, 0, 0);
                layout.addView(textView);
                final EditText pinCodeEditText = new EditText(activity);
                pinCodeEditText.setHint(getString(R.string.kiosk_set_pin_code));
                // Numeric password input with a four-character length filter, so each field holds
                // at most four digits.
                pinCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                pinCodeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                pinCodeEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
                layout.addView(pinCodeEditText);
                final EditText confirmNewPinEditText = new EditText(activity);
                confirmNewPinEditText.setHint(getString(R.string.kiosk_confirm_pin_code));
                confirmNewPinEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                confirmNewPinEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                confirmNewPinEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
                layout.addView(confirmNewPinEditText);
                pinCodeEditText.addTextChangedListener(new PinAutoAdvanceWatcher(this, pinCodeEditText, confirmNewPinEditText));
                dialog.setView(layout);
                dialog.setOnShowListener(dialogInterface -> {
                    // getButton returns null until the dialog is shown, so the button is looked up
                    // inside OnShowListener rather than after create().
                    Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(view -> {
                        // Each entry needs more than three characters, and the filter allows at
                        // most four, so only four-digit PINs pass. For example, 123 gives the
                        // length error, 1234 against 1243 gives the mismatch error, and 1234 twice
                        // is saved.
                        if (pinCodeEditText.getText().toString().length() > 3 && confirmNewPinEditText.getText().toString().length() > 3) {
                            if (pinCodeEditText.getText().toString().equals(confirmNewPinEditText.getText().toString())) {
                                dialogInterface.dismiss();
                                // The PIN is saved only after both entries match. There is no
                                // check against the current PIN.
                                ConfigSettings.getInstance().setKioskSettingPin(pinCodeEditText.getText().toString());
                            } else
                                textView.setText(activity.getString(R.string.kiosk_pin_does_not_match));
                        } else {
                            textView.setText(activity.getString(R.string.kiosk_pin_length));
                        }
                    });
                });
                dialog.show();
                return true;
            });
            findPreference("pref_key_kiosk_environment").setOnPreferenceClickListener(preference -> {
                showEnvironmentDialog();
                return true;
            });
            findPreference("pref_key_kiosk_location_id").setOnPreferenceClickListener(preference -> {
                Activity activity = getActivity();
                ConfigSettings settings = ConfigSettings.getInstance();
                // These strings fill the spinner and are also the exact values stored as the
                // location type and compared on the next open.
                String[] locationTypes = {"Building", "Location", "Site"};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.kiosk_location_type_spinner, locationTypes);
                final Spinner spinner = new Spinner(activity);
                spinner.setMinimumWidth(1080);
                spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                spinner.setAdapter(adapter);
                // Preselects the stored type. defaultSelection advances in step with i, so a
                // stored "Site" selects index 2, while a null or unknown type leaves the spinner
                // at index 0, "Building".
                int defaultSelection = 0;
                for (int i = 0; i < locationTypes.length; i++) {
                    if (locationTypes[i].equals(settings.getKioskLocationType())) {
                        spinner.setSelection(defaultSelection);
                        break;
                    }
                    defaultSelection++;
                }
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.kiosk_set_location))
                        .setMessage(null)
                        .setPositiveButton(getString(R.string.ok), null)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setCancelable(true)
                        .create();

                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(spinner);
                final TextView textView = new TextView(activity);
                textView.setTextColor(ContextCompat.getColor(activity, R.color.red));
                textView.setPadding(20, 0, 0, 0);
                layout.addView(textView);
                final EditText sequenceNoEditText = new EditText(activity);
                sequenceNoEditText.setHint(getString(R.string.kiosk_location_sequence_no));
                // The number-password input type gives a numeric keypad. The transformation set
                // below undoes the masking that this variation would apply.
                sequenceNoEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                sequenceNoEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
                sequenceNoEditText.addTextChangedListener(new SequenceNoWatcher(this, textView));
                // Prefilled only when a sequence number has been stored before.
                if (settings.getKioskSequenceNo() != null) {
                    sequenceNoEditText.setText(settings.getKioskSequenceNo());
                }
                // Overrides the dot masking from the number-password input type, so the sequence
                // number stays readable while the numeric keypad is kept.
                sequenceNoEditText.setTransformationMethod(new PlainTransformation());
                layout.addView(sequenceNoEditText);
                layout.setDividerPadding(20);
                layout.setPadding(5, 30, 5, 20);
                dialog.setView(layout);
                dialog.setOnShowListener(dialogInterface -> {
                    Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(view -> {
                        // An empty sequence number keeps the dialog open with an error. Otherwise
                        // the number and the selected type are saved, and the summary becomes type
                        // and number, for example "Site: 12".
                        if (sequenceNoEditText.getText().length() > 0) {
                            settings.setKioskSequenceNo(sequenceNoEditText.getText().toString());
                            // getSelectedItem returns one of the locationTypes strings, which
                            // keeps the stored type matchable by the preselection loop.
                            settings.setKioskLocationType(spinner.getSelectedItem().toString());
                            findPreference("pref_key_kiosk_location_id").setSummary(settings.getKioskLocationType() + ": " + settings.getKioskSequenceNo());
                            dialogInterface.dismiss();
                        } else {
                            textView.setText(getString(R.string.kiosk_sequence_no_is_required));
                        }
                    });
                });
                dialog.show();
                return true;
            });

            findPreference("pref_key_kiosk_change_default_user").setOnPreferenceClickListener(preference -> {
                showDefaultUserDialog();
                return true;
            });

            Preference inactivityLogout = findPreference("pref_key_kiosk_inactivity_logout");
            // The stored timeout is in milliseconds. For example, 5400000 becomes 5400 s, which
            // splits below into 1 hour, 30 minutes and 0 seconds.
            long timeout = configSettings.getKioskTimeout() / 1000;
            // Whole hours are not wrapped at 24 here. Minutes and seconds are reduced modulo 60.
            int hours = (int) (timeout / 3600);
            int minutes = (int) (timeout / 60) % 60;
            int seconds = (int) timeout % 60;
            // The seven placeholders take count-and-label pairs, with the "and" string placed
            // before the seconds. With 1, 30 and 0, the summary reads 1, the hours label, 30, the
            // minutes label, the and text, 0, the seconds label.
            inactivityLogout.setSummary(String.format("%1$s %2$s, %3$s %4$s %5$s %6$s %7$s", hours, getString(R.string.kiosk_inactivity_timeout_hours),
                    minutes, getString(R.string.kiosk_inactivity_timeout_minutes), getString(R.string.and), seconds, getString(R.string.kiosk_inactivity_timeout_seconds)));
            inactivityLogout.setOnPreferenceClickListener(preference -> {
                final Context activity = getActivity();
                ConfigSettings settings = ConfigSettings.getInstance();
                String secondsLabel = activity.getString(R.string.kiosk_inactivity_timeout_seconds);
                String minutesLabel = activity.getString(R.string.kiosk_inactivity_timeout_minutes);
                String hoursLabel = activity.getString(R.string.kiosk_inactivity_timeout_hours);
                // Re-read on every click, so the pickers start from a value saved by an earlier OK
                // in this session.
                long storedTimeout = settings.getKioskTimeout() / 1000;
                int storedHours = (int) (storedTimeout / 3600);
                int storedMinutes = (int) (storedTimeout / 60) % 60;
                int storedSeconds = (int) storedTimeout % 60;
                final TextView hourPickerSummary = new TextView(activity);
                hourPickerSummary.setGravity(Gravity.CENTER);
                // Initial summary text for the hours column, built from the stored timeout.
                hourPickerSummary.setText(storedHours + " " + hoursLabel);
                final NumberPicker hourPicker = new NumberPicker(activity);
                hourPicker.setMinValue(0);
                // The pickers span 0–23, 0–59 and 0–59, so the largest timeout they can express is
                // 23:59:59, which is 86399000 ms.
                hourPicker.setMaxValue(23);
                hourPicker.setPadding(10, 10, 10, 10);
                // Rewrites this column's summary as value plus label whenever the user scrolls the
                // picker.
                hourPicker.setOnValueChangedListener(new HourPickerListener(this, hourPickerSummary, hoursLabel));
                LinearLayout hourLayout = new LinearLayout(activity);
                hourLayout.setOrientation(LinearLayout.VERTICAL);
                hourLayout.setGravity(Gravity.CENTER);
                hourLayout.setPadding(20, 10, 20, 10);
                hourLayout.addView(hourPicker);
                hourLayout.addView(hourPickerSummary);
                final TextView minutePickerSummary = new TextView(activity);
                minutePickerSummary.setGravity(Gravity.CENTER);
                minutePickerSummary.setText(storedMinutes + " " + minutesLabel);
                final NumberPicker minutePicker = new NumberPicker(activity);
                minutePicker.setMinValue(0);
                minutePicker.setMaxValue(59);
                minutePicker.setPadding(10, 10, 10, 10);
                minutePicker.setOnValueChangedListener(new MinutePickerListener(this, minutePickerSummary, minutesLabel));
                LinearLayout minuteLayout = new LinearLayout(activity);
                minuteLayout.setOrientation(LinearLayout.VERTICAL);
                minuteLayout.setGravity(Gravity.CENTER);
                minuteLayout.setPadding(20, 10, 20, 10);
                minuteLayout.addView(minutePicker);
                minuteLayout.addView(minutePickerSummary);
                final TextView secondPickerSummary = new TextView(activity);
                secondPickerSummary.setGravity(Gravity.CENTER);
                secondPickerSummary.setText(storedSeconds + " " + secondsLabel);
                final NumberPicker secondsPicker = new NumberPicker(activity);
                secondsPicker.setMinValue(0);
                secondsPicker.setMaxValue(59);
                secondsPicker.setPadding(10, 10, 10, 10);
                secondsPicker.setOnValueChangedListener(new SecondPickerListener(this, secondPickerSummary, secondsLabel));
                LinearLayout secondLayout = new LinearLayout(activity);
                secondLayout.setOrientation(LinearLayout.VERTICAL);
                secondLayout.setGravity(Gravity.CENTER);
                secondLayout.setPadding(20, 10, 20, 10);
                secondLayout.addView(secondsPicker);
                secondLayout.addView(secondPickerSummary);


                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.kiosk_inactivity_logout))
                        .setMessage(null)
                        .setPositiveButton(getString(R.string.ok), null)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setCancelable(true)
                        .create();
                LinearLayout pickersLayout = new LinearLayout(activity);
                pickersLayout.setOrientation(LinearLayout.HORIZONTAL);
                pickersLayout.setGravity(Gravity.CENTER);
                pickersLayout.addView(hourLayout);
                pickersLayout.addView(minuteLayout);
                pickersLayout.addView(secondLayout);
                pickersLayout.setDividerPadding(20);
                pickersLayout.setPadding(5, 30, 5, 20);
                // Values are set after the listeners are attached. NumberPicker.setValue does not
                // notify OnValueChangeListener, which is why the summaries were filled by hand
                // above.
                hourPicker.setValue(storedHours);
                minutePicker.setValue(storedMinutes);
                secondsPicker.setValue(storedSeconds);
                dialog.setView(pickersLayout);
                dialog.setOnShowListener(dialogInterface -> {
                    Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(view -> {
                        // Converts the three picker values to milliseconds and adds them. For
                        // example, 0 h, 2 min and 30 s gives 150000.
                        long newTimeout = TimeUnit.HOURS.toMillis(hourPicker.getValue()) + TimeUnit.MINUTES.toMillis(minutePicker.getValue())
                                + TimeUnit.SECONDS.toMillis(secondsPicker.getValue());
                        // A zero timeout falls back to one minute
                        if (newTimeout <= 0) {
                            // The pickers are moved to 0/1/0 so that the summary below, which
                            // reads the pickers, shows the one-minute value actually saved.
                            newTimeout = TimeUnit.MINUTES.toMillis(1);
                            hourPicker.setValue(0);
                            minutePicker.setValue(1);
                            secondsPicker.setValue(0);
                        }
                        settings.setKioskTimeout(newTimeout);
                        // Uses the same seven-part format as the summary set in onCreate, filled
                        // from the picker values rather than from newTimeout.
                        findPreference("pref_key_kiosk_inactivity_logout").setSummary(String.format("%1$s %2$s, %3$s %4$s %5$s %6$s %7$s", hourPicker.getValue(), hoursLabel,
                                minutePicker.getValue(), minutesLabel, getString(R.string.and), secondsPicker.getValue(), secondsLabel));
                        dialog.dismiss();
                    });
                });
                dialog.show();
                return true;
            });
        }
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (configSettings.isKioskApp()) {
            // In kiosk mode, the slide-show section and the hide-status-bar option are dropped.
            // The null checks let the XML omit either one.
            Preference fadingPref = findPreference("slide_show_settings");
            Preference hideStatusBar = findPreference("pref_key_hide_status_bar");
            if (fadingPref != null)
                preferenceScreen.removePreference(fadingPref);
            // The hide-status-bar preference sits inside this category, and removePreference only
            // removes direct children, so it is removed from the category rather than from the
            // screen.
            PreferenceCategory otherSettings = (PreferenceCategory) findPreference("pref_key_other_settings");
            if (hideStatusBar != null)
                otherSettings.removePreference(hideStatusBar);
            // With SSO on, the default-user entry stays visible but cannot be opened.
            if (configSettings.getSSO()) {
                Preference defaultUser = findPreference("pref_key_kiosk_change_default_user");
                if (defaultUser != null)
                    defaultUser.setEnabled(false);
            }
            // One-shot lock: while the auto-logged-in flag is set, default user and environment
            // are disabled for this screen instance. The flag is then cleared, so a later creation
            // of the screen does not disable them for this reason.
            if (configSettings.getKioskAutoLoggedInSettings()) {
                findPreference("pref_key_kiosk_change_default_user").setEnabled(false);
                findPreference("pref_key_kiosk_environment").setEnabled(false);
                configSettings.setKioskAutoLoggedInSettings(false);
            }
        } else {
            // Outside kiosk mode, the kiosk timeout section and the three kiosk entries are
            // removed from the screen.
            preferenceScreen.removePreference(findPreference("kiosk_timeout_settings"));
            Preference changePin = findPreference("pref_key_kiosk_change_pin");
            if (changePin != null)
                preferenceScreen.removePreference(changePin);
            Preference environment = findPreference("pref_key_kiosk_environment");
            if (environment != null)
                preferenceScreen.removePreference(environment);
            Preference defaultUser = findPreference("pref_key_kiosk_change_default_user");
            if (defaultUser != null)
                preferenceScreen.removePreference(defaultUser);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregistration in onStop, so the listener is active
        // only while the fragment is started.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        ConfigSettings configSettings = ConfigSettings.getInstance();
        if (configSettings.isKioskApp()) {
            // Summaries are refreshed on every start so that values changed while the screen was
            // away show up. Domain and tenant are lowercased and joined by a slash.
            findPreference("pref_key_kiosk_environment").setSummary(configSettings.getServerDomain().toLowerCase() + "/" + configSettings.getTenant().toLowerCase());
            findPreference("pref_key_kiosk_location_id").setSummary(configSettings.getKioskLocationType() + ": " + configSettings.getKioskSequenceNo());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Non-cancelable dialog with an auto-login switch above the username and password fields. The
     * fields are editable only while the switch is on. OK either saves the input directly (switch
     * off) or hands it to a login check (switch on).
     */
    public final void showDefaultUserDialog() {
        Context activity = getActivity();
        User user = User.getInstance();
        ConfigSettings configSettings = ConfigSettings.getInstance();
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.kiosk_default_user_title))
                .setMessage(activity.getString(R.string.kiosk_default_user_message))
                .setPositiveButton(activity.getText(R.string.ok), null)
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .setCancelable(false)
                .create();

        final EditText usernameEt = new EditText(activity);
        usernameEt.setHint(activity.getString(R.string.username));
        // The initial enabled state follows the auto-logged-in flag. The show listener may then
        // move the switch, and its listener adjusts the fields.
        usernameEt.setEnabled(configSettings.getKioskAutoLoggedInSettings());
        usernameEt.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        final EditText passwordEt = new EditText(activity);
        passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEt.setHint(activity.getString(R.string.password));
        passwordEt.setEnabled(configSettings.getKioskAutoLoggedInSettings());
        passwordEt.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        final Switch kioskAutoLoginSwitch = new Switch(activity);
        kioskAutoLoginSwitch.setChecked(configSettings.getKioskAutoLoggedInSettings());
        kioskAutoLoginSwitch.setText(activity.getString(R.string.kiosk_auto_login_switch));
        kioskAutoLoginSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Turning the switch off disables both fields and clears them, so confirming
            // afterwards stores empty credentials in the switch-off branch.
            if (isChecked) {
                usernameEt.setEnabled(true);
                passwordEt.setEnabled(true);
            } else {
                usernameEt.setEnabled(false);
                passwordEt.setEnabled(false);
                usernameEt.getText().clear();
                passwordEt.getText().clear();
            }
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.setPadding(10, 0, 10, 10);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(kioskAutoLoginSwitch);
        layout.addView(usernameEt);
        layout.addView(passwordEt);
        dialog.setView(layout);
        dialog.setOnShowListener(dialogInterface -> {
            // Prefill happens only when a default username exists. The switch is set after the
            // text, so its listener runs, if the state changes, against the filled fields.
            if (user.getDefaultKioskUsername().length() > 0) {
                usernameEt.setText(user.getDefaultKioskUsername());
                passwordEt.setText(user.getDefaultKioskPassword());
                kioskAutoLoginSwitch.setChecked(ConfigSettings.getInstance().getKioskAutoLogin());
            }
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                // With auto-login on, nothing is saved here. The input is parked in the pending
                // fields and checked through LoginTask. This dialog is dismissed first because
                // verifyConnection opens its own progress dialog.
                if (kioskAutoLoginSwitch.isChecked()) {
                    pendingUsername = usernameEt.getText().toString();
                    pendingPassword = passwordEt.getText().toString();
                    pendingAutoLogin = kioskAutoLoginSwitch.isChecked();
                    dialog.dismiss();
                    verifyConnection(false);
                } else {
                    // With auto-login off, the credentials go straight to User and the auto-login
                    // flag is stored as false, since isChecked is false in this branch.
                    user.setDefaultKioskUsername(usernameEt.getText().toString());
                    user.setDefaultKioskPassword(passwordEt.getText().toString());
                    configSettings.setKioskAutoLogin(kioskAutoLoginSwitch.isChecked());
                    dialog.dismiss();
                }
            });
        });
        dialog.show();
    }

    /**
     * Also reopened by ServerCheckCallback after a failed check. By then the domain and tenant
     * have been rolled back, so the fields prefill with the previous values.
     */
    public final void showEnvironmentDialog() {
        Activity activity = getActivity();
        ConfigSettings configSettings = ConfigSettings.getInstance();
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.kiosk_set_environment_and_tenant))
                .setMessage(null)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .setCancelable(true)
                .create();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final AutoCompleteTextView environment = new AutoCompleteTextView(activity);
        environment.setThreshold(0);
        environment.setHint(getString(R.string.kiosk_environment));
        // Suggestions come from the fixed list returned by ConfigSettings.KioskEnvironments.
        final ArrayAdapter<String> adapterItems = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item, ConfigSettings.KioskEnvironments());
        environment.setAdapter(adapterItems);
        environment.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        environment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the field is emptied, the suggestion list is opened explicitly after a 400
                // ms delay on a Handler tied to the UI thread that runs this watcher.
                if (environment.length() == 0) {
                    new Handler().postDelayed(() -> environment.showDropDown(), 400);
                }
            }
        });
        environment.setOnTouchListener(new ArrayAdapterTouchListener(adapterItems, environment));
        // Domain and tenant are prefilled only when present, so a first setup starts with empty
        // fields.
        if (configSettings.getServerDomain() != null) {
            environment.setText(configSettings.getServerDomain());
        }
        layout.addView(environment);
        final EditText tenant = new EditText(activity);
        tenant.setHint(getString(R.string.tenant));
        tenant.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        if (configSettings.getTenant() != null) {
            tenant.setText(configSettings.getTenant());
        }
        layout.addView(tenant);

        final CheckBox ssoCheckBox = new CheckBox(activity);
        ssoCheckBox.setHint(getString(R.string.check_SSO));
        ssoCheckBox.setChecked(configSettings.getSSO());

        layout.addView(ssoCheckBox);

        dialog.setView(layout);
        dialog.setOnShowListener(dialogInterface -> {
            Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                // The current domain and tenant are copied to temp slots before being overwritten,
                // so ServerCheckCallback can restore them if the check fails.
                configSettings.setTempServerDomain(configSettings.getServerDomain());
                configSettings.setTempTenant(configSettings.getTenant());
                configSettings.setServerDomain(environment.getText().toString());
                configSettings.setTenant(tenant.getText().toString());
                configSettings.setSSO(ssoCheckBox.isChecked());
                dialogInterface.dismiss();
                // The new values are already live in ConfigSettings while VersionCheckTask runs
                // against them.
                verifyConnection(true);
            });
        });
        dialog.show();
    }

    /**
     * customSettings true checks the server through VersionCheckTask and ServerCheckCallback.
     * false logs in with the pending credentials through LoginTask and KioskLoginResultHandler.
     * Each callback receives the progress dialog and a prebuilt error dialog that is not yet
     * shown.
     */
    public final void verifyConnection(boolean customSettings) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.checking));
        // Not cancelable, so the user cannot close it with back. ServerCheckCallback dismisses it
        // on every outcome.
        dialog.setCancelable(false);
        dialog.show();
        if (customSettings) {
            Context context = getActivity();
            ConfigSettings configSettings = ConfigSettings.getInstance();
            // Has no buttons and cannot be cancelled. ServerCheckCallback shows it and closes it
            // after three seconds.
            final AlertDialog errorDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.custom_settings_incorrect_title))
                    .setMessage(context.getString(R.string.custom_settings_incorrect_message))
                    .setCancelable(false)
                    .create();
            new VersionCheckTask(new ServerCheckCallback(this, dialog, configSettings, errorDialog)).execute();
        } else {
            Context context = getActivity();
            final AlertDialog errorDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.custom_settings_incorrect_title))
                    .setMessage(context.getString(R.string.kiosk_check_username_and_password))
                    .setCancelable(false)
                    .create();
            // Arguments in order: pending username, pending password, the user's push token, then
            // the app version string.
            new LoginTask(new KioskLoginResultHandler(this, dialog, context, errorDialog))
                    .execute(pendingUsername, pendingPassword, User.getInstance().getPushToken(), "1.9.6");
        }
    }

    /**
     * Keeps the entered characters visible instead of masking them.
     */
    private class PlainTransformation extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }

    }

    /**
     * Filtering with null restores every adapter entry before the delayed showDropDown, so the
     * full list appears even when the field already holds text. Returning false reports the touch
     * as not consumed to a caller that forwards this result.
     */
    public static boolean showDropDownOnTouch(ArrayAdapter<String> adapterItems, AutoCompleteTextView environment, View view, MotionEvent motionEvent) {
        adapterItems.getFilter().filter(null);
        environment.requestFocus();
        new Handler().postDelayed(() -> environment.showDropDown(), 400);
        return false;
    }
}
