// Stand-in for the timedatepickers library: a dialog to pick a time of day (24 h).
package me.jfenn.timedatepickers.dialogs;

import android.content.Context;

import me.jfenn.timedatepickers.views.LinearTimePickerView;

public class TimeSheetPickerDialog extends PickerDialog<LinearTimePickerView> {
    public TimeSheetPickerDialog(Context context, int hourOfDay, int minute) {
        super(context, new LinearTimePickerView(context, hourOfDay, minute));
    }
}
