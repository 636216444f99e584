/*
 * Settings row pairing a switch with a text showing the sleep time, both driven by the sleep timer
 * preference, where a value above zero means on. init inflates the layout, checks the switch from
 * the preference and applies themed track and thumb drawables. update refreshes the text and the
 * switch from the preference, and set calls update before attaching the click listener. In the
 * shown code, the switch follows the preference only in init and update.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;
import com.galtario.SleepTimer;
import com.galtario.iblib.Application;

public class SettingsSwitchSleepTimer extends LinearLayout {

    private TextView sleepTimeTextView;
    private SwitchCompat settingSwitch;

    public SettingsSwitchSleepTimer(Context context) {
        super(context);
        init();
    }

    public SettingsSwitchSleepTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsSwitchSleepTimer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * After a click, this reports the switch's toggled state, which can differ from the preference
     * until update runs.
     */
    public boolean isChecked() {
        return settingSwitch.isChecked();
    }

    public void init() {
        inflate(getContext(), R.layout.settings_switch_sleep_timer, this);
        sleepTimeTextView = findViewById(R.id.settings_switch_sleep_time);
        settingSwitch = findViewById(R.id.settings_switch_sleep_time_switch);
        // Only the switch is set here; the sleep time text's content and visibility are left to
        // update.
        settingSwitch.setChecked(Application.preferences().getSleepTimer() > 0);

        settingSwitch.setTrackDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.switch_track, getContext().getTheme()));
        settingSwitch.setThumbDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.switch_thumb, getContext().getTheme()));
    }

    public void update() {
        // Returns early if the sleep time view was not found in the inflated layout.
        if (sleepTimeTextView == null) {
            return;
        }

        if (Application.preferences().getSleepTimer() > 0) {
            sleepTimeTextView.setText(SleepTimer.getDisplayString());
            sleepTimeTextView.setVisibility(View.VISIBLE);
            settingSwitch.setChecked(true);
        } else {
            sleepTimeTextView.setVisibility(View.GONE);
            settingSwitch.setChecked(false);
        }
    }

    public void set(View.OnClickListener listener) {
        // update runs first so the row shows the current timer state before clicks reach the
        // listener.
        update();
        settingSwitch.setOnClickListener(listener);
    }
}
