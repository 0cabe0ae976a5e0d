/*
 * Builds a dialog from the title, message and style arguments with positive, negative and cancel
 * buttons. The public fields for listeners, texts, icon, background and centering are read only in
 * onCreateView, so they must be set before the view is built; -1 in an int field means the layout
 * default is kept. A button with no listener of its own gets this fragment, whose onClick just
 * dismisses. The dialog also dismisses itself in onStop.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartalin.concept.advantage.container.R;

/**
 * Message dialog with up to three buttons, laid out according to the "style" argument.
 */
public class MessageDialog  extends DialogFragment
        implements View.OnClickListener {

    /**
     * Defined styles of this dialog
     */
    public static final int DIALOG_INFO = 1010;
    public static final int DIALOG_QUESTION = 1011;
    public static final int DIALOG_ACCEPTANCE = 1012;
    public static final int DIALOG_TITLE = 1013;
    public static final int DIALOG_ERROR = 1014;

    public View.OnClickListener cancelListener;
    public View.OnClickListener positiveListener;
    public View.OnClickListener negativeListener;
    /**
     * -1 marks "not set"; any other value is used as a resource id.
     */
    public int positiveText = -1;
    public int negativeText = -1;
    public int cancelText = -1;
    public int iconRes = -1;
    public int backgroundRes = -1;
    /**
     * When true, the button row is centered both ways.
     */
    public boolean centered = false;

    public static MessageDialog newInstance(String title, String message, int style) {
        Bundle fargs = new Bundle();
        fargs.putString("title", title);
        fargs.putString("message", message);
        fargs.putInt("style", style);
        MessageDialog frag = new MessageDialog();
        frag.setArguments(fargs);
        return frag;
    }

    @Override
    public void onClick(View v) {
        // Default handler for every button that has no listener of its own.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike the other dialogs, back is not overridden here, so back closes it unless
        // DIALOG_ERROR made it non-cancelable.
        Dialog dialog = new Dialog(getActivity(), getTheme());
        Window window = dialog.getWindow();
        if (null != window) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.custom_dialog, container, false);

        TextView title = view.findViewById(R.id.textViewTitle);
        title.setText(getArguments().getString("title"));

        TextView message = view.findViewById(R.id.textViewMessage);
        message.setText(getArguments().getString("message"));

        Button negative = view.findViewById(R.id.buttonNegative);
        // A custom listener replaces the default dismissal entirely, so it must close the dialog
        // itself if that is wanted; the same holds for the other two buttons.
        negative.setOnClickListener(negativeListener != null ? negativeListener : this);

        Button positive = view.findViewById(R.id.buttonPositive);
        positive.setOnClickListener(positiveListener != null ? positiveListener : this);

        Button cancel = view.findViewById(R.id.buttonCancel);
        cancel.setOnClickListener(cancelListener != null ? cancelListener : this);

        LinearLayout layoutButtons = view.findViewById(R.id.buttonLayout);

        // INFO shows only positive as OK; QUESTION adds negative as Cancel; ACCEPTANCE and TITLE
        // show all three with the cancel button as Cancel, TITLE also hiding the message; ERROR
        // hides every button and blocks back and outside touches; any other style keeps the layout
        // as inflated.
        switch (getArguments().getInt("style")) {
            case DIALOG_INFO:
                positive.setText(R.string.ok);
                negative.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                break;
            case DIALOG_QUESTION:
                positive.setText(R.string.ok);
                negative.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                negative.setText(R.string.cancel);
                break;
            case DIALOG_ACCEPTANCE:
                negative.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
                cancel.setText(R.string.cancel);
                break;
            case DIALOG_TITLE:
                negative.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
                message.setVisibility(View.GONE);
                cancel.setText(R.string.cancel);
                break;
            case DIALOG_ERROR:
                positive.setVisibility(View.GONE);
                negative.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                setCancelable(false);
                break;
            default:
                break;
        }
        // These overrides run after the switch, so they win: DIALOG_INFO with positiveText set
        // shows that text instead of OK.
        if (positiveText != -1) {
            positive.setText(positiveText);
        }
        if (negativeText != -1) {
            negative.setText(negativeText);
        }
        if (cancelText != -1) {
            cancel.setText(cancelText);
        }
        if (backgroundRes != -1) {
            view.findViewById(R.id.dialogLayout).setBackgroundResource(backgroundRes);
        }
        if (iconRes != -1) {
            Drawable drawable = ContextCompat.getDrawable(view.getContext(), iconRes);
            // MULTIPLY blends the icon with the primary color, so a white icon turns fully into
            // that color.
            drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(view.getContext(), R.color.color_primary), PorterDuff.Mode.MULTIPLY));
            // setCompoundDrawablePadding takes pixels, so this gap does not scale with screen
            // density.
            title.setCompoundDrawablePadding(8);
            title.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        if (centered) {
            layoutButtons.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Allows state loss because onStop may run after the state has been saved.
        this.dismissAllowingStateLoss();
    }

}
