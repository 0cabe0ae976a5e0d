/*
 * Chooses how to report a failed page load on the main activity by reading the shared WebViewState
 * flags in a fixed order: no network, then HTTP error, then a loaded page. Full-screen error
 * dialogs are added as fragments under the tag "j". Each is added only after findErrorFragment
 * finds nothing under that tag, so these paths never stack them. Retry buttons reload
 * WebViewState.currentUrl and back buttons load previousUrl through the activity.
 */
package app.container.ui;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import app.dialog.FullScreenErrorDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.activity.MainActivity;

public class ConnectionErrorHandler {
    public MainActivity activity;

    public ConnectionErrorHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void showConnectionError() {
        WebViewState state = WebViewState.getInstance();
        // Because the flags are checked in this order, the no-network branch wins when both
        // hasNoNetwork and hasHttpError are set.
        if (state.hasNoNetwork) {
            showErrorFragment(R.string.no_internet_retry, v -> onRetryClicked(v));
        } else if (state.hasHttpError) {
            // An HTTP error gets a cancelable modal alert instead of a fragment, with no duplicate
            // check, so each call shows a new alert.
            Dialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText(activity.getString(R.string.connection_error))
                    .showCancelButton(true)
                    .setCustomImage(R.drawable.ic_sync_disabled_black_48dp)
                    .setConfirmClickListener(sDialog -> onRetryConfirmed(sDialog))
                    .setConfirmText(activity.getString(R.string.no_internet_retry))
                    .setCancelText(activity.getString(R.string.cancel));
            dialog.setCancelable(true);
            dialog.show();
        } else {
            if (state.isPageLoaded) {
                String method = WebViewState.getInstance().currentMethod;
                // Only a page reached by GET gets the two-button dialog offering retry and back.
                // The comparison is exact, so a null or other method drops to the back-only dialog
                // below.
                if (method != null && method.equals("GET")) {
                    if (findErrorFragment() == null) {
                        FullScreenErrorDialog dialog = FullScreenErrorDialog.newInstance(1);
                        dialog.setButtonTexts(new int[]{R.string.no_internet_retry, R.string.no_internet_back});
                        dialog.setButtonListeners(new View.OnClickListener[]{
                                v -> onRetryClicked(v),
                                v -> onCancelClicked(v)
                        });
                        dialog.setIcon(R.drawable.ic_sync_disabled_black_48dp);
                        dialog.setMessage(R.string.connection_error);
                        showFragment(dialog);
                    }

                    // Returning here keeps a GET page from also reaching the back-only dialog,
                    // even when a dialog was already attached.
                    return;
                }
            }

            if (state.isPageLoaded) {
                showErrorFragment(R.string.no_internet_back, v -> onCancelClicked(v));
            }
        }
    }

    public void onRetryConfirmed(SweetAlertDialog sDialog) {
        // Unlike onRetryClicked, this reload does not check isOffline, and the alert is dismissed
        // either way.
        activity.loadUrlWithHeaders(WebViewState.getInstance().currentUrl);
        sDialog.dismissWithAnimation();
    }

    public final void onRetryClicked(View view) {
        // While the activity is offline, the button does nothing and the dialog stays up.
        if (!activity.isOffline) {
            activity.loadUrlWithHeaders(WebViewState.getInstance().currentUrl);
        }
    }

    public final void onCancelClicked(View view) {
        if (!activity.isOffline) {
            activity.loadUrlWithHeaders(WebViewState.getInstance().previousUrl);
        }
    }

    public final void showErrorFragment(int action, View.OnClickListener listener) {
        if (findErrorFragment() == null) {
            FullScreenErrorDialog dialog = FullScreenErrorDialog.newInstance(0);
            dialog.setButtonTexts(new int[]{action});
            dialog.setButtonListeners(new View.OnClickListener[]{listener});
            dialog.setIcon(R.drawable.ic_sync_disabled_black_48dp);
            dialog.setMessage(R.string.connection_error);
            showFragment(dialog);
        }
    }

    public final FullScreenErrorDialog findErrorFragment() {
        return (FullScreenErrorDialog) activity.getSupportFragmentManager().findFragmentByTag("j");

    }

    public final void showFragment(Fragment fragment) {
        // A destroyed or finishing activity gets no transaction. The state-loss commit also runs
        // after the state has been saved, but the dialog may then be missing after a restore.
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            FragmentManager activityManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = activityManager.beginTransaction();
            transaction.add(fragment, "j");
            // error is j
            // no network is l
            transaction.commitAllowingStateLoss();
        }
    }
}
