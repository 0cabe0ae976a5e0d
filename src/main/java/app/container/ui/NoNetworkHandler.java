/*
 * Reports a lost connection using the shared WebViewState flags, in the same order as the
 * connection-error handler. A full-screen fragment tagged "l" is shown when hasNoNetwork is set or
 * a page is loaded, and a non-cancelable alert when only an HTTP error is flagged. Both retry
 * paths reload WebViewState.currentUrl through the activity and do nothing while the activity
 * reports being offline.
 */
package app.container.ui;

import android.app.Dialog;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import app.dialog.FullScreenErrorDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.activity.MainActivity;

public class NoNetworkHandler {
    public MainActivity activity;

    public NoNetworkHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void showNoNetwork() {
        WebViewState state = WebViewState.getInstance();
        if (state.hasNoNetwork) {
            showNoNetworkFragment(v -> onRetryClicked(v));
        } else if (state.hasHttpError) {
            Dialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText(activity.getString(R.string.no_network))
                    .setCustomImage(R.drawable.ic_signal_wifi_off_black_48dp)
                    .setConfirmClickListener(sDialog -> onConfirmClicked(sDialog))
                    .setConfirmText(activity.getString(R.string.no_internet_retry));
            // The alert cannot be cancelled, and onConfirmClicked dismisses it only when the
            // activity is not offline. While offline, it therefore stays up across confirm
            // presses.
            dialog.setCancelable(false);
            dialog.show();
        } else {
            if (state.isPageLoaded) {
                showNoNetworkFragment(v -> onRetryClicked(v));
            }
        }
    }

    public final void onRetryClicked(View view) {
        if (!activity.isOffline) {
            activity.loadUrlWithHeaders(WebViewState.getInstance().currentUrl);
        }
    }

    public void onConfirmClicked(SweetAlertDialog sDialog) {
        if (!activity.isOffline) {
            activity.loadUrlWithHeaders(WebViewState.getInstance().currentUrl);
            sDialog.dismissWithAnimation();
        }
    }

    @SuppressWarnings("SameParameterValue")
    public final void showNoNetworkFragment(View.OnClickListener listener) {
        // An existing fragment under "l" suppresses a new one. The dialog is built before the
        // activity check, so on a destroyed or finishing activity it is simply never added.
        if (findNoNetworkFragment() == null) {
            FullScreenErrorDialog dialog = FullScreenErrorDialog.newInstance(0);
            dialog.setButtonTexts(new int[]{R.string.no_internet_retry});
            dialog.setButtonListeners(new View.OnClickListener[]{listener});
            dialog.setIcon(R.drawable.ic_signal_wifi_off_black_48dp);
            dialog.setMessage(R.string.no_network);
            if (!this.activity.isDestroyed() && !this.activity.isFinishing()) {
                FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(dialog, "l");
                transaction.commitAllowingStateLoss();
            }
        }
    }

    public final FullScreenErrorDialog findNoNetworkFragment() {
        return (FullScreenErrorDialog) this.activity.getSupportFragmentManager().findFragmentByTag("l");

    }
}
