/*
 * Two UI helpers: a Snackbar moved to the top of its parent, which the caller still has to show,
 * and a message dialog with a single OK button.
 */
package com.gartalin.concept.advantage.container.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.gartalin.concept.advantage.container.R;

public class Utils {

    /**
     * A snackbar shown at the top of the screen; the caller shows it.
     */
    public static Snackbar buildSnackBarTop(View view, int resId, int duration) {
        Snackbar snackbar = Snackbar.make(view, resId, duration);
        View snackbarView = snackbar.getView();
        // The cast requires the snackbar's parent to lay it out with FrameLayout params; any other
        // params type throws ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.gravity = Gravity.TOP;
        snackbarView.setLayoutParams(params);
        return snackbar;
    }

    public static void showDialog(Activity activity, String message) {
        // The OK button has no listener, so a click only dismisses the dialog. The dialog is shown
        // as soon as it is built.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok), null)
                .show();
    }
}
