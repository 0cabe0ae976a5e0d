/*
 * Receives the outcome of the server check started after the environment dialog, then either rolls
 * the change back or applies it. A failure, whether onError or a null result, dismisses the
 * progress dialog, restores the domain and tenant kept as temp values, shows the error dialog for
 * three seconds and reopens the environment dialog. A success clears stored user data, refreshes
 * the environment summary, enables the default-user preference unless SSO is on, and broadcasts a
 * logout locally.
 */
package app.kiosk.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import app.auth.network.VersionCheckTask;

import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;

public class ServerCheckCallback implements VersionCheckTask.VersionCallback {
    public final KioskSettingsFragment settingsFragment;
    public final ProgressDialog progressDialog;
    public final ConfigSettings settings;
    public final AlertDialog errorDialog;

    public ServerCheckCallback(KioskSettingsFragment fragment, ProgressDialog progressDialog, ConfigSettings settings, AlertDialog errorDialog) {
        this.settingsFragment = fragment;
        this.progressDialog = progressDialog;
        this.settings = settings;
        this.errorDialog = errorDialog;
    }

    @Override
    public void onError(String msg) {
        progressDialog.dismiss();
        // showEnvironmentDialog set these temp values just before overwriting them, so the
        // reopened dialog prefills with the previous settings.
        settings.setServerDomain(settings.getTempServerDomain());
        settings.setTenant(settings.getTempTenant());
        errorDialog.show();
        // new Handler() binds to the calling thread's looper, so this callback must run on a
        // looper thread such as the main thread.
        new Handler().postDelayed(() -> {
            errorDialog.dismiss();
            settingsFragment.showEnvironmentDialog();
        }, 3000);
    }

    @Override
    public void onResult(String result) {
        progressDialog.dismiss();
        if (result == null) {
            settings.setServerDomain(settings.getTempServerDomain());
            settings.setTenant(settings.getTempTenant());
            errorDialog.show();
            new Handler().postDelayed(() -> {
                errorDialog.dismiss();
                settingsFragment.showEnvironmentDialog();
            }, 3000);
        } else {
            User.getInstance().deleteUserData();
            settingsFragment.findPreference("pref_key_kiosk_environment").setSummary(
                    settings.getServerDomain().toLowerCase() + "/" + settings.getTenant().toLowerCase());
            if (ConfigSettings.getInstance().getSSO()) {
                settingsFragment.findPreference("pref_key_kiosk_change_default_user").setEnabled(false);
            } else settingsFragment.findPreference("pref_key_kiosk_change_default_user").setEnabled(true);

            LocalBroadcastManager.getInstance(settingsFragment.getActivity()).sendBroadcast(new Intent("pref_key_kiosk_logout"));
        }
    }
}
