/*
 * Puts a picker's new value and its unit text into the summary view, e.g. 5 plus the hours label;
 * programmatic setValue calls don't trigger it.
 */
package app.kiosk.settings;

import android.widget.NumberPicker;
import android.widget.TextView;

public class HourPickerListener implements NumberPicker.OnValueChangeListener {
    public final TextView summaryView;
    public final String unit;

    public HourPickerListener(KioskSettingsFragment fragment, TextView summary, String unit) {
        this.summaryView = summary;
        this.unit = unit;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        summaryView.setText(newVal + " " + unit);
    }
}
