/*
 * Displays a full-screen loading view showing the bitmap from the "img" argument over a
 * transparent window. It ignores back presses, saves no state and dismisses itself whenever it
 * stops.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gartalin.concept.advantage.container.R;

/**
 * Loading.
 */
public class LoadingDialog extends DialogFragment {

    public static final String tag = LoadingDialog.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar);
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
        // The transparent window background lets only the inflated layout show.
        if (null != window) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * With no super call, DialogFragment does not write the dialog's state into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loading_layout, container, false);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        ImageView imageView = view.findViewById(R.id.imageViewPlaceHolder);

        // Needs arguments; a missing "img" gives null, which leaves the image view empty.
        Bitmap img = getArguments().getParcelable("img");
        imageView.setImageBitmap(img);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // dismissAllowingStateLoss is used because onStop can run after state is saved, where a
        // plain dismiss would throw IllegalStateException.
        this.dismissAllowingStateLoss();
    }
}
