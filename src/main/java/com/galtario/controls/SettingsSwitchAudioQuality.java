/*
 * A settings row inflated from a fixed layout; tapping anywhere on it asks the hosting context,
 * which must implement ActionListener, to show the audio quality options.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.galtario.ActionListener;
import com.galtario.R;

public class SettingsSwitchAudioQuality extends LinearLayout {

    public static final String TAG = "SettingsSwitchAudioQuality";

    public SettingsSwitchAudioQuality(Context context) {
        super(context);
        init();
    }

    public SettingsSwitchAudioQuality(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsSwitchAudioQuality(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {

        inflate(getContext(), R.layout.settings_switch_audio_quality, this);

        // The context is cast only when the row is clicked, not during construction.
        this.setOnClickListener(view -> ((ActionListener) getContext()).showAudioQualityOptions());
    }
}
