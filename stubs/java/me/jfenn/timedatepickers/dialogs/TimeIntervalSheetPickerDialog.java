// Stand-in for the timedatepickers library: a dialog to pick a duration in hours, minutes and seconds.
package me.jfenn.timedatepickers.dialogs;

import android.content.Context;

import me.jfenn.timedatepickers.views.LinearTimeIntervalPickerView;

public class TimeIntervalSheetPickerDialog extends PickerDialog<LinearTimeIntervalPickerView> {
    public TimeIntervalSheetPickerDialog(Context context, int hours, int minutes, int seconds) {
        super(context, new LinearTimeIntervalPickerView(context, hours, minutes, seconds));
    }
}
