// Stand-in for the timedatepickers library: a time-of-day picker view, the platform TimePicker in
// 24-hour mode.
package me.jfenn.timedatepickers.views;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class LinearTimePickerView extends FrameLayout {
    private final TimePicker timePicker;

    public LinearTimePickerView(Context context, int hourOfDay, int minute) {
        super(context);
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setHour(hourOfDay);
        timePicker.setMinute(minute);
        addView(timePicker);
    }

    public int getHourOfDay() {
        return timePicker.getHour();
    }

    public int getMinute() {
        return timePicker.getMinute();
    }
}
