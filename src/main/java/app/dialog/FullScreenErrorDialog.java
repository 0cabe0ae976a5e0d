/*
 * Shows a full-screen error page with a message, an icon and one or two buttons, and shows a top
 * snackbar while the device reports that it has no connectivity. Texts, icon, message and
 * listeners may be set before the view exists: the setters then store them in fields, and
 * onCreateView replays them onto the new widgets, after which the same setters change the widgets
 * directly. The "STYLE" argument chooses between one button (0) and two (1). The connectivity
 * receiver is registered in onStart and unregistered in onStop, so it only runs while the dialog
 * is started.
 */
package app.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.container.ui.DialogController;

import com.gartalin.concept.advantage.container.R;

public class FullScreenErrorDialog extends DialogFragment {

    public View rootView;
    public TextView messageView;
    public Button firstButton;
    public ImageView iconView;
    public Button secondButton;
    public View.OnClickListener firstListener;
    public View.OnClickListener secondListener;

    public int firstText;
    public int secondText;
    public int messageRes;
    public int iconRes;
    public Snackbar snackbar;

    /**
     * The dialog needs arguments holding "STYLE", because onCreateView and both button setters
     * read it from getArguments().
     */
    public static FullScreenErrorDialog newInstance(final int style) {
        FullScreenErrorDialog frag = new FullScreenErrorDialog();
        Bundle args = new Bundle();
        args.putInt("STYLE", style);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);

        if (savedInstanceState != null) {
            // Reads the ids back in the order onSaveInstanceState wrote them: first text, second
            // text, message, icon.
            int[] resIds = savedInstanceState.getIntArray("RES_IDS");
            firstText = resIds[0];
            secondText = resIds[1];
            messageRes = resIds[2];
            iconRes = resIds[3];
            // The button listeners cannot be saved: the recreated activity loads its page again
            // and shows a new error screen where one is needed.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses are swallowed, so the user can leave the error screen only through its
        // buttons.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // if back button is pressed, do nothing
            }
        };
        return dialog;
    }

    /**
     * Saves the texts, icon and message, which a recreated screen needs to build its view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("RES_IDS", new int[]{firstText, secondText, messageRes, iconRes});
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.full_screen_error_dialog, container, false);
        this.rootView = rootView;
        messageView = rootView.findViewById(R.id.textViewMessage);
        iconView = rootView.findViewById(R.id.imageViewIcon);
        firstButton = rootView.findViewById(R.id.buttonOne);
        // Each button carries the dialog as its tag, so a click listener can get the dialog from
        // the view it receives.
        firstButton.setTag(getDialog());
        secondButton = rootView.findViewById(R.id.buttonTwo);
        secondButton.setTag(getDialog());

        // set the text
        this.setButtonTexts(firstText, secondText);

        // set the listener
        setButtonListeners(firstListener, secondListener);

        setIcon(iconRes);
        setMessage(messageRes);

        // Only style 0 hides the second button; any other value leaves it visible.
        if (getArguments().getInt("STYLE") == 0) {
            secondButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered on the activity; the unregister call in onStop is its pair, so the two must
        // stay in matching lifecycle methods.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Before onCreateView iconView is null, so the id is kept and applied later; once the view
     * exists, the image changes at once and iconRes keeps its earlier value, which is what a state
     * save writes.
     */
    public void setIcon(final int drawableResId) {
        if (iconView == null) {
            this.iconRes = drawableResId;
        } else {
            iconView.setImageResource(drawableResId);
        }
    }

    public void setMessage(final int resId) {
        if (messageView == null) {
            messageRes = resId;
        } else {
            messageView.setText(resId);
        }
    }

    /**
     * Set the button text
     *
     * @param resId res Ids of two button, if one, set resId array as [first, second]
     */
    public void setButtonTexts(final int... resId) {
        // Style 0 reads only resId[0]; style 1 reads resId[0] and resId[1], so setButtonTexts(a)
        // with style 1 throws ArrayIndexOutOfBoundsException; any other style stores or sets
        // nothing.
        if (firstButton == null) {
            if (getArguments().getInt("STYLE") == 0) {
                firstText = resId[0];
            } else if (1 == getArguments().getInt("STYLE")) {
                firstText = resId[0];
                secondText = resId[1];
            }
            return;
        }
        if (getArguments().getInt("STYLE") == 0) {
            firstButton.setText(resId[0]);
        } else if (1 == getArguments().getInt("STYLE")) {
            firstButton.setText(resId[0]);
            secondButton.setText(resId[1]);
        }
    }

    /**
     * Set the button listener
     *
     * @param listeners listeners of two button, if one button, set listeners array as [first, second]
     */
    public void setButtonListeners(View.OnClickListener... listeners) {
        // Same rules as setButtonTexts: style 1 needs two listeners, style 0 uses only the first.
        if (firstButton == null) {
            if (getArguments().getInt("STYLE") == 0) {
                firstListener = listeners[0];
            } else if (1 == getArguments().getInt("STYLE")) {
                firstListener = listeners[0];
                secondListener = listeners[1];
            }
            return;
        }

        if (getArguments().getInt("STYLE") == 0) {
            firstButton.setOnClickListener(listeners[0]);
        } else if (1 == getArguments().getInt("STYLE")) {
            firstButton.setOnClickListener(listeners[0]);
            secondButton.setOnClickListener(listeners[1]);
        }
    }

    /**
     * When the broadcast says there is no connectivity, a snackbar is shown unless one is already
     * shown or queued, so repeated broadcasts do not stack snackbars; when connectivity returns,
     * the snackbar is dismissed and the field cleared so the next loss builds a new one.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                if (snackbar == null || !snackbar.isShownOrQueued()) {
                    // Anchored to rootView, which onCreateView has set before onStart registers
                    // this receiver.
                    snackbar = DialogController.buildTopSnackbar(rootView);
                    snackbar.show();
                }
            } else {
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            }
        }
    };

}
