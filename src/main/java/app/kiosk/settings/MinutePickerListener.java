/*
 * Puts the minute picker's new value and unit text into its summary view, e.g. 30 plus the minutes
 * label, only on user-driven value changes.
 */
package app.kiosk.settings;

import android.widget.NumberPicker;
import android.widget.TextView;

public class MinutePickerListener implements NumberPicker.OnValueChangeListener {
    public final TextView summaryView;
    public final String unit;

    public MinutePickerListener(KioskSettingsFragment fragment, TextView summary, String unit) {
        this.summaryView = summary;
        this.unit = unit;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        summaryView.setText(newVal + " " + unit);
    }
}
