/*
 * Moves focus from one PIN field to the next once the current field holds four characters, letting
 * entry flow across fields.
 */
package app.kiosk.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PinAutoAdvanceWatcher implements TextWatcher {
    public final EditText currentField;
    public final EditText nextField;

    public PinAutoAdvanceWatcher(KioskSettingsFragment kioskSettingsFragment, EditText current, EditText next) {
        this.currentField = current;
        this.nextField = next;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The length is read from the field itself, not from s. Only exactly 4 triggers the move,
        // so text growing from 3 to 4 characters advances.
        if (currentField.getText().toString().length() == 4) {
            nextField.requestFocus();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}
}
