/*
 * Applies the result of the default user login step in the kiosk setup activity. Each callback
 * dismisses the progress dialog first. Success moves straight to the completed dialog. A server
 * error, an unauthorized response or a general error shows the result dialog for three seconds,
 * then returns to the default user dialog.
 */
package app.kiosk.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;

import app.auth.network.LoginTask;

import com.gartalin.concept.advantage.container.activity.KioskSetupActivity;

public class KioskSetupResultHandler implements LoginTask.LoginCallback {
    public final KioskSetupActivity activity;
    public final ProgressDialog progressDialog;
    public final AlertDialog resultDialog;

    public KioskSetupResultHandler(KioskSetupActivity activity,
                                ProgressDialog progressDialog, AlertDialog resultDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.resultDialog = resultDialog;
    }

    /**
     * The credentials and the token go unused; only the outcome matters here.
     */
    @Override
    public void onSuccess(String userName, String password, String token) {
        progressDialog.dismiss();
        KioskSetupActivity.runShowCompletedDialog(activity);
    }

    @Override
    public void onServerError() {
        progressDialog.dismiss();
        resultDialog.show();
        // The Handler uses the calling thread's Looper, so the callback must arrive on a thread
        // that has one.
        new Handler().postDelayed(() -> {
            resultDialog.dismiss();
            KioskSetupActivity.runShowDefaultUserDialog(activity);
        }, 3000L);
    }

    @Override
    public void onUnauthorized() {
        progressDialog.dismiss();
        resultDialog.show();
        new Handler().postDelayed(() -> {
            resultDialog.dismiss();
            KioskSetupActivity.runShowDefaultUserDialog(activity);
        }, 3000L);
    }

    @Override
    public void onError(String msg) {
        progressDialog.dismiss();
        resultDialog.show();
        new Handler().postDelayed(() -> {
            resultDialog.dismiss();
            KioskSetupActivity.runShowDefaultUserDialog(activity);
        }, 3000L);
    }

    @Override
    public void onStart() {
    }
}
