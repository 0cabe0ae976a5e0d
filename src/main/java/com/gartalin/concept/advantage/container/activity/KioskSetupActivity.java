/*
 * Walks an unconfigured kiosk build through a chain of modal dialogs: server and tenant, then
 * location, then a default user unless SSO is on, then a final confirmation. showStep builds every
 * step, and each step's OK callback saves its inputs into ConfigSettings or User, then either
 * closes the dialog or keeps it open. The server and default-user steps hand off to a background
 * network task, together with a progress dialog and an error dialog that is not yet shown. The
 * result handlers passed to those tasks continue from there. The last step marks setup as done and
 * opens MainActivity, which otherwise sends kiosk builds back here.
 */
package com.gartalin.concept.advantage.container.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.auth.network.LoginTask;
import app.auth.network.VersionCheckTask;
import app.kiosk.settings.AutoCompleteTouchListener;
import app.kiosk.settings.ConfigResultHandler;
import app.kiosk.settings.KioskSetupResultHandler;
import app.kiosk.settings.KioskSettingsFragment;
import app.kiosk.settings.SequenceNoWatcher;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;

/**
 * The setup wizard of an unconfigured kiosk build: server, location, default user, completed.
 */
public class KioskSetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wizard always starts from the server step, prefilled with whatever is stored, so a
        // restarted setup shows the earlier answers.
        runShowServerDialog(this);
    }

    public static void runShowServerDialog(KioskSetupActivity activity) {
        ConfigSettings settings = ConfigSettings.getInstance();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final AutoCompleteTextView environment = new AutoCompleteTextView(activity);
        environment.setThreshold(0);
        environment.setHint(activity.getString(R.string.kiosk_environment));
        // The suggestions come from a string-array resource read through the ConfigSettings
        // singleton, so that singleton must already be initialised.
        environment.setAdapter(new ArrayAdapter<>(activity, android.R.layout.select_dialog_item, ConfigSettings.KioskEnvironments()));
        environment.setOnTouchListener(new AutoCompleteTouchListener(environment));
        environment.setText(settings.getServerDomain());
        layout.addView(environment);
        final EditText tenant = new EditText(activity);
        tenant.setHint(activity.getString(R.string.tenant));
        tenant.setText(settings.getTenant());
        layout.addView(tenant);
        final CheckBox ssoCheckBox = new CheckBox(activity);
        ssoCheckBox.setText(activity.getString(R.string.check_SSO));
        ssoCheckBox.setChecked(settings.getSSO());
        layout.addView(ssoCheckBox);
        // The values are saved before the check runs, so a failed check leaves the new, unchecked
        // values stored.
        showStep(activity, R.string.kiosk_set_environment_and_tenant, layout, () -> {
            settings.setServerDomain(environment.getText().toString());
            settings.setTenant(tenant.getText().toString());
            settings.setSSO(ssoCheckBox.isChecked());
            // Built but not shown here. It is handed to the result handler together with the
            // progress dialog, and because it is not cancelable the user must act on it once it
            // appears.
            AlertDialog resultDialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.custom_settings_incorrect_title))
                    .setMessage(activity.getString(R.string.custom_settings_incorrect_message))
                    .setCancelable(false)
                    .create();
            // Returning true closes this step at once; the progress dialog is already showing
            // while the check runs.
            new VersionCheckTask(new ConfigResultHandler(activity, showProgress(activity), resultDialog)).execute();
            return true;
        });
    }

    public static void runShowLocationDialog(KioskSetupActivity activity) {
        ConfigSettings settings = ConfigSettings.getInstance();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Spinner spinner = new Spinner(activity);
        // The three location types are fixed, and whichever string is selected is stored as it is.
        spinner.setAdapter(new ArrayAdapter<>(activity, R.layout.kiosk_location_type_spinner, new String[]{"Building", "Location", "Site"}));
        layout.addView(spinner);
        final TextView errorView = new TextView(activity);
        errorView.setTextColor(ContextCompat.getColor(activity, R.color.red));
        layout.addView(errorView);
        final EditText sequenceNo = new EditText(activity);
        sequenceNo.setHint(activity.getString(R.string.kiosk_location_sequence_no));
        sequenceNo.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The watcher clears the error text as soon as a digit is typed; no fragment is passed to
        // it here.
        sequenceNo.addTextChangedListener(new SequenceNoWatcher(null, errorView));
        layout.addView(sequenceNo);
        showStep(activity, R.string.kiosk_set_location, layout, () -> {
            // An empty number shows the error and returns false, which keeps the dialog open so
            // the user can fix it.
            if (sequenceNo.getText().length() == 0) {
                errorView.setText(activity.getString(R.string.kiosk_sequence_no_is_required));
                return false;
            }
            // Both values are stored only after the check passes.
            settings.setKioskLocationType(spinner.getSelectedItem().toString());
            settings.setKioskSequenceNo(sequenceNo.getText().toString());
            // With SSO the kiosk has no default user to log in with
            if (settings.getSSO()) {
                runShowCompletedDialog(activity);
            } else {
                runShowDefaultUserDialog(activity);
            }
            return true;
        });
    }

    public static void runShowDefaultUserDialog(KioskSetupActivity activity) {
        User user = User.getInstance();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText username = new EditText(activity);
        username.setHint(activity.getString(R.string.username));
        // Only the username is prefilled; the password field starts empty every time.
        username.setText(user.getDefaultKioskUsername());
        layout.addView(username);
        final EditText password = new EditText(activity);
        password.setHint(activity.getString(R.string.password));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(password);
        showStep(activity, R.string.kiosk_default_user_title, layout, () -> {
            user.setDefaultKioskUsername(username.getText().toString());
            user.setDefaultKioskPassword(password.getText().toString());
            // Auto-login is switched on, and the username and password are saved, before the
            // credentials are checked.
            ConfigSettings.getInstance().setKioskAutoLogin(true);
            AlertDialog resultDialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.custom_settings_incorrect_title))
                    .setMessage(activity.getString(R.string.kiosk_check_username_and_password))
                    .setCancelable(false)
                    .create();
            // The credentials go straight from the fields to the login task, along with the stored
            // push token and a fixed version string.
            new LoginTask(new KioskSetupResultHandler(activity, showProgress(activity), resultDialog))
                    .execute(username.getText().toString(), password.getText().toString(), user.getPushToken(), "1.9.6");
            return true;
        });
    }

    public static void runShowCompletedDialog(KioskSetupActivity activity) {
        // A null content view gives a dialog with only a title and an OK button.
        showStep(activity, R.string.kiosk_setup_completed, null, () -> {
            // The flag must be set before MainActivity starts, because MainActivity reads it in
            // onCreate and would otherwise send the user back to this wizard. Finishing afterwards
            // keeps Back from returning here.
            ConfigSettings.getInstance().setConfigured(true);
            activity.startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
            return true;
        });
    }

    public static boolean onDropDownTouch(AutoCompleteTextView autoCompleteView, View view, MotionEvent event) {
        // The unchecked cast relies on the adapter being an ArrayAdapter of strings, as the server
        // step sets it.
        return KioskSettingsFragment.showDropDownOnTouch((ArrayAdapter<String>) autoCompleteView.getAdapter(), autoCompleteView, view, event);
    }

    /**
     * A step's answer: true when the step is done and its dialog closes.
     */
    public interface Step {
        boolean onConfirm();
    }

    /**
     * Builds a non-cancelable dialog whose OK button does not close it on its own. The listener
     * passed to the builder is null, and the real one is attached in the show listener, because
     * getButton returns no button before the dialog is shown. The dialog then closes only when the
     * step returns true.
     */
    public static void showStep(KioskSetupActivity activity, int title, View content, Step step) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(title))
                .setView(content)
                .setPositiveButton(activity.getString(R.string.ok), null)
                .setCancelable(false)
                .create();
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                if (step.onConfirm()) {
                    dialog.dismiss();
                }
            });
        });
        dialog.show();
    }

    /**
     * Shown before it is returned and not cancelable, so the user cannot dismiss it while the task
     * runs. Closing it is left to the code it is passed to.
     */
    public static ProgressDialog showProgress(KioskSetupActivity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.checking));
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }
}
