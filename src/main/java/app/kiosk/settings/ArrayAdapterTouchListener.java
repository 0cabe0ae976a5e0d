/*
 * Touch listener that passes each touch on its view to KioskSettingsFragment.showDropDownOnTouch,
 * along with the adapter and auto-complete field given at construction. It returns false, so the
 * view still handles the touch itself.
 */
package app.kiosk.settings;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

public final class ArrayAdapterTouchListener implements View.OnTouchListener {

    private final ArrayAdapter adapter;
    private final AutoCompleteTextView autoCompleteView;

    public ArrayAdapterTouchListener(ArrayAdapter adapter, AutoCompleteTextView view) {

        this.adapter = adapter;
        this.autoCompleteView = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        KioskSettingsFragment.showDropDownOnTouch(adapter, autoCompleteView, view, event);
        return false;
    }
}
