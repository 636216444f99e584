/*
 * Shows the app's theme choice as a four-option radio group and preselects the option that matches
 * the current setting. Each constructor calls init, which builds the option labels from
 * getNightModeOptions, works out the starting index from the stored theme or the AppCompat default
 * night mode, and hands both to the radio group. A caller attaches its listener afterwards through
 * setListener, which needs init to have run so that the group exists.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;

import com.galtario.R;
import com.galtario.iblib.Application;

import java.util.ArrayList;
import java.util.List;

public class SettingsSwitchNightMode extends LinearLayout {
    public SettingsSwitchNightMode(Context context) {
        super(context);
        init();
    }

    public SettingsSwitchNightMode(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsSwitchNightMode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    MixedRadioGroup nightModeRadioGroup;

    /**
     * Labels come in a fixed order (auto, light, dark, lights out), and init relies on that order
     * when it turns a night mode or stored theme into an index. They are resolved through the
     * application context, so no view is needed to call this.
     */
    public static String[] getNightModeOptions() {
        List<String> options = new ArrayList<>();
        options.add(Application.getContext().getString(R.string.ib_theme_auto));
        options.add(Application.getContext().getString(R.string.ib_theme_light));
        options.add(Application.getContext().getString(R.string.ib_theme_dark));
        options.add(Application.getContext().getString(R.string.ib_theme_lights_out));
        return options.toArray(new String[0]);
    }

    public void init() {
        inflate(getContext(), R.layout.settings_switch_night_mode, this);

        // With theme 0, the AppCompat mode picks the index. Not-night or unspecified gives 1
        // (light), follow system, auto time and auto battery give 0 (auto), and night gives 2
        // (dark). Any other mode leaves -1.
        int sharedNightMode = AppCompatDelegate.getDefaultNightMode();
        int systemNightMode = -1;
        // theme 0 follows the app-wide night mode
        if (Application.preferences().getTheme().equals(0)) {
            switch (sharedNightMode) {
                case AppCompatDelegate.MODE_NIGHT_NO:
                case AppCompatDelegate.MODE_NIGHT_UNSPECIFIED:
                    systemNightMode = 1;
                    break;
                case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                case AppCompatDelegate.MODE_NIGHT_AUTO_TIME:
                case AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY:
                    systemNightMode = 0;
                    break;
                case AppCompatDelegate.MODE_NIGHT_YES:
                    systemNightMode = 2;
                    break;
            }
        } else {
            // A nonzero stored theme is offset by 2, so theme 1 selects index 3, the lights out
            // label.
            systemNightMode = (2 + Application.preferences().getTheme());
        }

        nightModeRadioGroup = findViewById(R.id.settings_night_mode_radio_group);
        List<MixedRadioGroupItem> items = new ArrayList<>();
        for (String option : getNightModeOptions()) {
            items.add(new MixedRadioGroupItem(option));
        }
        nightModeRadioGroup.setItems(items.toArray(new MixedRadioGroupItem[0]), systemNightMode, true, true, false, true);
    }

    public void setListener(MixedRadioGroup.MixedRadioGroupListener listener) {
        nightModeRadioGroup.setListener(listener);
    }
}
