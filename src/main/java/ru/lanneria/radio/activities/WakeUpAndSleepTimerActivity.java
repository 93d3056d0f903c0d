/*
 * Builds the timers screen: it sets the layout, makes the toolbar the action bar and puts a
 * WakeUpAlarmFragment and a SleepTimerFragment into their two containers. As its own click
 * listener, it closes the screen when the back button is tapped.
 */
package ru.lanneria.radio.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.synonex.alarmtimer.ui.SleepTimerFragment;
import com.synonex.alarmtimer.ui.WakeUpAlarmFragment;

import ru.lanneria.radio.R;

/**
 * Hosts the wake-up alarm and the sleep timer on one screen.
 */
public class WakeUpAndSleepTimerActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wake_up_and_sleep_timer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        // A recreated activity gets its fragments back from saved state, so adding them only on
        // first creation keeps one of each, with their restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.wakeup_fragment_container, new WakeUpAlarmFragment())
                    .replace(R.id.sleep_timer_fragment_container, new SleepTimerFragment())
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
