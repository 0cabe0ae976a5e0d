/*
 * Applies the result of a default kiosk user login started from the settings fragment. On success,
 * the credentials and auto-login choice the fragment staged are saved into the User and
 * ConfigSettings singletons, and a success dialog appears. On every failure, the error dialog
 * shows for three seconds, then the default user dialog reopens.
 */
package app.kiosk.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import app.auth.network.LoginTask;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;

public class KioskLoginResultHandler implements LoginTask.LoginCallback {
    public final KioskSettingsFragment settings;
    public final ProgressDialog progressDialog;
    public final Context context;
    public final AlertDialog alertDialog;

    public KioskLoginResultHandler(KioskSettingsFragment settings,
                                ProgressDialog progressDialog, Context context, AlertDialog alertDialog) {
        this.settings = settings;
        this.progressDialog = progressDialog;
        this.context = context;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onSuccess(String userName, String password, String token) {
        ConfigSettings configSettings = ConfigSettings.getInstance();
        User user = User.getInstance();
        // The pending values come from the fragment, not from the callback arguments, so the
        // fragment must stage them before the login starts.
        user.setDefaultKioskUsername(settings.pendingUsername);
        user.setDefaultKioskPassword(settings.pendingPassword);
        configSettings.setKioskAutoLogin(settings.pendingAutoLogin);
        // Under SSO the default user preference is disabled once a login succeeds, so it cannot be
        // changed again here.
        if(ConfigSettings.getInstance().getSSO()) {
            settings.findPreference("pref_key_kiosk_change_default_user").setEnabled(false);
        }
        progressDialog.dismiss();
        SweetAlertDialog successDialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);
        successDialog.setTitleText(context.getString(R.string.success));
        successDialog.setCancelable(true);
        successDialog.show();
    }

    @Override
    public void onServerError() {
        progressDialog.dismiss();
        alertDialog.show();
        // All three failure callbacks share this sequence. The 3000 ms delay keeps the error
        // visible before the default user dialog replaces it.
        new Handler().postDelayed(() -> {
            alertDialog.dismiss();
            settings.showDefaultUserDialog();
        }, 3000L);
    }

    @Override
    public void onUnauthorized() {
        progressDialog.dismiss();
        alertDialog.show();
        new Handler().postDelayed(() -> {
            alertDialog.dismiss();
            settings.showDefaultUserDialog();
        }, 3000L);
    }

    @Override
    public void onError(String msg) {
        progressDialog.dismiss();
        alertDialog.show();
        new Handler().postDelayed(() -> {
            alertDialog.dismiss();
            settings.showDefaultUserDialog();
        }, 3000L);
    }

    @Override
    public void onStart() {
    }
}
