/*
 * Activity that shows the equalizer fragment under a toolbar with a back button and an on/off
 * switch. The fragment is added only on a fresh start, because after recreation the fragment
 * manager restores it. The switch looks the fragment up by container id on each change and passes
 * the new state to enableEqualizer.
 */
package ru.lanneria.radio.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.synonex.equalizer.EQController;
import com.synonex.equalizer.EQFragment;

import ru.lanneria.radio.R;

/**
 * Hosts the equalizer; its switch shows the stored on/off state and turns the equalizer on or off.
 */
public class EQActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eq);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.eq_fragment_container, new EQFragment())
                    .commit();
        }

        SwitchCompat eqSwitch = findViewById(R.id.eq_switch);
        // Set before the listener, so showing the stored state changes nothing.
        eqSwitch.setChecked(EQController.Companion.getInstance().isEnabled());
        eqSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Looked up on each change rather than kept in a field, so a fragment restored after
            // recreation is found. When none is attached, the change reaches no fragment.
            EQFragment fragment = (EQFragment) getSupportFragmentManager().findFragmentById(R.id.eq_fragment_container);
            if (fragment != null) {
                fragment.enableEqualizer(isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // finish returns to the screen below.
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
