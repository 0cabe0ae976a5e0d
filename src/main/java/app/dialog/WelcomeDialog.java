/*
 * Shows the initialization screen and, for an auto-login user in an app that is not a kiosk app, a
 * welcome line with the user's name; otherwise the initialization layout is hidden. While started
 * it listens for local "ON_PAGE_PROGRESS" broadcasts, and onStop unregisters and dismisses. Back
 * presses are ignored and no state is saved.
 */
package app.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;

/**
 * Dialog shown during initialization, with a welcome message for auto-login users.
 */
public class WelcomeDialog extends DialogFragment {

    public TextView messageView;

    /**
     * Receives page progress broadcasts; the progress value is read but not used.
     */
    public BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 2);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // if back button is pressed, do nothing
            }
        };
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog, container, false);
        View initializationLayout = view.findViewById(R.id.dialog_initialization_layout);
        messageView = view.findViewById(R.id.textView);
        TextView welcomeTextView = view.findViewById(R.id.textViewWelcome);
        // Both conditions are needed: auto-login alone shows nothing when the app is a kiosk app.
        if (User.getInstance().isAutoLogin() && !ConfigSettings.getInstance().isKioskApp()) {
            String username;
            // With kiosk auto-login on, the name shown is the default kiosk username, not the
            // stored user's name.
            if (ConfigSettings.getInstance().getKioskAutoLogin()) {
                username = User.getInstance().getDefaultKioskUsername();
            } else {
                username = User.getInstance().getUsername();
            }
            // Plain text replacement, not String.format: every "%s" in the string becomes the
            // username, e.g. "Welcome %s" with username "sam" gives "Welcome sam".
            welcomeTextView.setText(getString(R.string.dialog_initialization_login).replace("%s", username));
        } else {
            // Hides the whole initialization layout, welcome text included.
            initializationLayout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, new IntentFilter("ON_PAGE_PROGRESS"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
        // Dismissal follows unregistering, and allows state loss because onStop may come after the
        // state has been saved.
        this.dismissAllowingStateLoss();
    }
}
