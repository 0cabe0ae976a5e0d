/*
 * Puts the seconds picker's new value and unit text into its summary view, e.g. 15 plus the
 * seconds label, only on user-driven value changes.
 */
package app.kiosk.settings;

import android.widget.NumberPicker;
import android.widget.TextView;

public class SecondPickerListener implements NumberPicker.OnValueChangeListener {
    public final TextView summaryView;
    public final String unit;

    public SecondPickerListener(KioskSettingsFragment fragment, TextView summary, String unit) {
        this.summaryView = summary;
        this.unit = unit;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        summaryView.setText(newVal + " " + unit);
    }
}
