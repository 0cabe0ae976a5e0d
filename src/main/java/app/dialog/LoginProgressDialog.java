/*
 * Shows a full-screen login progress view with an icon and a status text over a transparent
 * window, ignoring back presses and saving no state. While started it listens for local
 * "ON_PAGE_PROGRESS" broadcasts; onStop unregisters the receiver and then dismisses the dialog, so
 * the dialog never outlives its started state. iconView and statusView are null until onCreateView
 * runs.
 */
package app.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.concept.advantage.container.R;

/**
 * Dialog shown while logging in.
 */
public class LoginProgressDialog extends DialogFragment {

    public ImageView iconView;
    public TextView statusView;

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

        Window window = dialog.getWindow();
        if (null != window) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_dialog_layout, container, false);
        iconView = view.findViewById(R.id.imageViewPlaceHolder);
        statusView = view.findViewById(R.id.textView);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // LocalBroadcastManager delivers only broadcasts sent through it inside this process, and
        // this registration is paired with the unregister in onStop.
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
