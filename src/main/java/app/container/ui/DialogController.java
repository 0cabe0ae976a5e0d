/*
 * Owns the activity's progress, image, welcome and alert dialogs, and forwards connection and
 * no-network reporting to the two handlers built in the constructor. Fragments are added through
 * showFragment with state-loss-tolerant commits. The is...Shown checks count a fragment as present
 * only when it is both added and visible. dismissAll closes at most one overlay per call and then
 * removes the full-screen error dialogs, gated on the activity's offline and settings flags.
 * showImage and showLogging read the same loadingFragment reference, so the order in which they
 * are called decides which dialog appears.
 */
package app.container.ui;

import android.os.Bundle;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import app.dialog.FullScreenErrorDialog;
import app.dialog.LoadingDialog;
import app.dialog.LoginProgressDialog;
import app.dialog.MessageDialog;
import app.dialog.TenantDialog;
import app.dialog.WelcomeDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.activity.MainActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.utils.Utils;

public class DialogController {

    public MainActivity activity;
    public Snackbar snackbar;
    public SweetAlertDialog errorDialog;
    public SweetAlertDialog settingsErrorDialog;
    public SweetAlertDialog checkingDialog;
    public SweetAlertDialog successDialog;
    public LoadingDialog imageFragment;
    public LoginProgressDialog loadingFragment;
    public WelcomeDialog loggingFragment;
    public NoNetworkHandler noNetworkHandler;
    public ConnectionErrorHandler connectionErrorHandler;

    public static DialogController instance;
    public DialogController(MainActivity activity) {
        this.activity = activity;
        noNetworkHandler = new NoNetworkHandler(activity);
        connectionErrorHandler = new ConnectionErrorHandler(activity);
    }

    /**
     * A non-cancelable request relabels the progress fragment to the loading text. Failing that, a
     * visible logging dialog is relabeled. A cancelable request with only the progress fragment
     * showing closes it and drops the reference.
     */
    public void updateLoading(boolean cancelable) {

        if (isLoadingShown() && !cancelable) {
            loadingFragment.statusView.setText(R.string.LOADING);
        } else if (isLoggingShown()) {
            loggingFragment.messageView.setText(R.string.LOADING);
        } else if (isLoadingShown()) {
            loadingFragment.dismissAllowingStateLoss();
            loadingFragment = null;
        }
    }

    /**
     * The flag goes both into the "CANCEL_BUTTON" argument and into setCancelable. The dialog is
     * added with no tag, so repeated calls add further dialogs.
     */
    public void showTenantDialog(boolean cancelable) {
        TenantDialog dialog = new TenantDialog();
        Bundle args = new Bundle();
        args.putBoolean("CANCEL_BUTTON", cancelable);
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        showFragment(dialog, null);
    }

    public boolean isSnackbarShown() {
        return this.snackbar != null && snackbar.isShownOrQueued();
    }

    public final boolean isImageShown() {
        return imageFragment != null && imageFragment.isAdded() && imageFragment.isVisible();
    }

    /**
     * A reference to a fragment that is neither added nor visible is cleared here, so later null
     * checks such as showImage's treat it as gone. An added but hidden fragment keeps its
     * reference and still returns false.
     */
    public boolean isLoadingShown() {
        if (loadingFragment != null) {
            if (!loadingFragment.isAdded() && !loadingFragment.isVisible()) {
                loadingFragment = null;
            }
        }

        return loadingFragment != null && loadingFragment.isAdded() && loadingFragment.isVisible();
    }

    public boolean isLoggingShown() {
        return loggingFragment != null && loggingFragment.isAdded() && loggingFragment.isVisible();
    }

    public void showConnectionError() {
        connectionErrorHandler.showConnectionError();
    }

    public void showSettingsError() {
        this.errorDialog = new SweetAlertDialog(this.activity, SweetAlertDialog.ERROR_TYPE);
        this.errorDialog.setTitleText(this.activity.getString(R.string.custom_settings_incorrect_title));
        this.errorDialog.setContentText(this.activity.getString(R.string.custom_settings_incorrect_message));
        this.errorDialog.setCancelable(true);
        this.errorDialog.show();
    }

    public void showEmptyFieldsError() {
        this.errorDialog = new SweetAlertDialog(this.activity, SweetAlertDialog.ERROR_TYPE);
        this.errorDialog.setTitleText(this.activity.getString(R.string.custom_settings_incorrect_title));
        this.errorDialog.setContentText(this.activity.getString(R.string.custom_error_empty_fields));
        this.errorDialog.setCancelable(true);
        this.errorDialog.show();
    }

    /**
     * Nothing happens while a progress fragment is referenced or a logging dialog is visible.
     */
    public void showImage() {

        if (loadingFragment != null || isLoggingShown())
            return;

        if (!this.isImageShown()) {

            // A LoadingDialog already attached under its tag, such as one restored by the fragment
            // manager, is reused before a new one is built with a null "img" argument.
            imageFragment = (LoadingDialog) activity.getSupportFragmentManager().findFragmentByTag(LoadingDialog.tag);
            if (imageFragment == null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("img", null);
                LoadingDialog newFragment = new LoadingDialog();
                newFragment.setArguments(bundle);
                imageFragment = newFragment;
            }
        }

        // An image fragment that is already added, whether visible or not, is not added a second
        // time.
        if (imageFragment.isAdded()) {
            return;
        }

        this.showFragment(imageFragment, LoadingDialog.tag);
    }

    public void showLogging() {
        // When a dialog is already up, only its text changes to the logging message, and no new
        // fragment is created.
        if (loadingFragment != null || isLoggingShown()) {
            // already visible: only update the message
            if (isLoggingShown()) {
                loggingFragment.messageView.setText(R.string.alert_logging);
            } else if (isLoadingShown()) {
                loadingFragment.statusView.setText(R.string.alert_logging);
            }
            return;
        }

        loadingFragment = new LoginProgressDialog();

        // The icon is cleared 100 ms later on the calling thread's looper. If iconView is still
        // null at that point, the clear is skipped.
        new android.os.Handler().postDelayed(() -> {
            if (loadingFragment != null  && loadingFragment.iconView != null) {
                loadingFragment.iconView.setImageBitmap(null);
            }
            },
            100);

        loadingFragment.setCancelable(false);
        this.showFragment(loadingFragment, null);
    }


    public void showSnackbar() {

        // isShownOrQueued limits the activity to one no-network snackbar. Built with
        // LENGTH_INDEFINITE, it stays until dismissed.
        if (this.isSnackbarShown()) {
            return;
        }

        this.snackbar = DialogController.buildTopSnackbar(this.activity.getRootLayout());
        this.snackbar.show();
    }

    public void showNoNetwork() {
        noNetworkHandler.showNoNetwork();
    }


    public static Snackbar buildTopSnackbar(View contentView) {
        return Utils.buildSnackBarTop(contentView, R.string.no_internet_connection, BaseTransientBottomBar.LENGTH_INDEFINITE);
    }

    public void dismissLogging() {

        if (isLoggingShown()) {
            loggingFragment.dismissAllowingStateLoss();
        }

        // The reference is dropped even when the dialog is not visible, so a hidden one is
        // forgotten without being dismissed.
        loggingFragment = null;
    }

    public void dismissAll() {
        if (isImageShown()) {
            imageFragment.dismissAllowingStateLoss();
            imageFragment = null;
        } else if (isLoadingShown()) {
            // The progress fragment closes only while its status reads the LOADING string, so one
            // showing the logging text stays up.
            if (loadingFragment.statusView.getText().toString().equals(activity.getString(R.string.LOADING))) {
                loadingFragment.dismissAllowingStateLoss();
                loadingFragment = null;
            }
        } else {
            // In kiosk mode, an image fragment that is added but not visible is also removed.
            if (ConfigSettings.getInstance().isKioskApp()){
                if((imageFragment != null) && imageFragment.isAdded() && !imageFragment.isVisible()) {
                    imageFragment.dismissAllowingStateLoss();
                    imageFragment = null;
                }
            }
        }

        // The no-network dialog stays while the activity is offline, and the connection-error
        // dialog stays while settings are open.
        if (!activity.isOffline) {
            FullScreenErrorDialog fragment = noNetworkHandler.findNoNetworkFragment();

            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        if (!activity.isSettingsOpen) {
            FullScreenErrorDialog fragment = connectionErrorHandler.findErrorFragment();

            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

    }

    public final MessageDialog createErrorFragment(int title, int description, int style) {
        // Overlays are cleared before the message is built, and the fragment is returned without
        // being shown, so the caller must add it.
        this.dismissAll();

        MessageDialog fragment = MessageDialog.newInstance(activity.getString(title), activity.getString(description), style);
        fragment.iconRes = android.R.drawable.stat_notify_error;
        return fragment;
    }

    /**
     * The tag may be null, as for the tenant and progress dialogs, and such fragments cannot be
     * found by tag later.
     */
    public final void showFragment(Fragment fragment, String tag) {
        if (!this.activity.isDestroyed() && !activity.isFinishing()) {
            FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(fragment, tag);
            transaction.commitAllowingStateLoss();
        }
    }
}
