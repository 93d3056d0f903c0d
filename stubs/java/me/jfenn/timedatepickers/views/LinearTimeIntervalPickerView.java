// Stand-in for the timedatepickers library: a duration picker view, three platform NumberPickers
// for hours (0-23), minutes (0-59) and seconds (0-59).
package me.jfenn.timedatepickers.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class LinearTimeIntervalPickerView extends LinearLayout {
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;

    public LinearTimeIntervalPickerView(Context context, int hours, int minutes, int seconds) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hourPicker = addPicker(23, hours);
        minutePicker = addPicker(59, minutes);
        secondPicker = addPicker(59, seconds);
    }

    private NumberPicker addPicker(int max, int value) {
        final NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        addView(picker);
        return picker;
    }

    public int getHourOfDay() {
        return hourPicker.getValue();
    }

    public int getMinute() {
        return minutePicker.getValue();
    }

    public int getSecond() {
        return secondPicker.getValue();
    }
}
