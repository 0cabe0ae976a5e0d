/*
 * Touch listener that passes each touch to KioskSetupActivity.onDropDownTouch, along with the
 * auto-complete field given at construction. It returns false, so the event is left unconsumed for
 * the view's own handling.
 */
package app.kiosk.settings;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.gartalin.concept.advantage.container.activity.KioskSetupActivity;

public final class AutoCompleteTouchListener implements View.OnTouchListener {

    private final AutoCompleteTextView autoCompleteView;

    public AutoCompleteTouchListener(AutoCompleteTextView view) {

        this.autoCompleteView = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        KioskSetupActivity.onDropDownTouch(autoCompleteView, view, event);
        return false;
    }
}
