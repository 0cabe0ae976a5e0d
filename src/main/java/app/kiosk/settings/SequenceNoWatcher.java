/*
 * Clears the error label of the kiosk location step as soon as the sequence-number field holds any
 * text. Emptying the field again leaves the label as it is.
 */
package app.kiosk.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Clears the "required" text once a sequence number is typed.
 */
public class SequenceNoWatcher implements TextWatcher {
    public final TextView errorView;

    public SequenceNoWatcher(KioskSettingsFragment fragment, TextView errorView) {
        this.errorView = errorView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only non-empty text clears the label. The required message itself is set by the step's
        // confirm check.
        if (s.length() > 0) {
            errorView.setText("");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}
}
