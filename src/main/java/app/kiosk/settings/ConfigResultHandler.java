/*
 * Routes the result of a version check during kiosk setup to the next setup dialog. Every branch
 * dismisses the progress dialog first. A usable result moves on to the location dialog. Otherwise
 * the result dialog shows for three seconds, then the server dialog reopens.
 */
package app.kiosk.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;

import app.auth.network.VersionCheckTask;

import com.gartalin.concept.advantage.container.activity.KioskSetupActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;

public class ConfigResultHandler implements VersionCheckTask.VersionCallback {
    public final KioskSetupActivity activity;
    public final ProgressDialog progressDialog;
    public final AlertDialog resultDialog;

    public ConfigResultHandler(KioskSetupActivity activity, ProgressDialog progressDialog, AlertDialog resultDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.resultDialog = resultDialog;
    }

    @Override
    public void onError(String error) {
        progressDialog.dismiss();
        resultDialog.show();
        // A no-argument Handler binds to the calling thread's Looper, so this callback must run on
        // such a thread, usually the main one.
        new Handler().postDelayed(() -> {
            resultDialog.dismiss();
            KioskSetupActivity.runShowServerDialog(activity);
        }, 3000L);
    }

    @Override
    public void onResult(String version) {
        progressDialog.dismiss();
        // SSO skips the version requirement: a null version with SSO on still advances, while a
        // null version with SSO off returns to the server dialog.
        if (version != null || ConfigSettings.getInstance().getSSO()) {
            KioskSetupActivity.runShowLocationDialog(activity);
        } else {
            resultDialog.show();
            new Handler().postDelayed(() -> {
                resultDialog.dismiss();
                KioskSetupActivity.runShowServerDialog(activity);
            }, 3000L);
        }
    }
}
