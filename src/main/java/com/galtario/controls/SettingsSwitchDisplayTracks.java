/*
 * A settings row that shows the current track display setting as a label from PreferenceUtil.
 * Tapping it asks the hosting ActionListener context to open the track display selection. init
 * inflates the layout and fills the label once.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.iblib.util.PreferenceUtil;

public class SettingsSwitchDisplayTracks extends LinearLayout {

    public static final String TAG = "SettingsSwitchDisplayTracks";
    TextView displayTracksStatusTextView;

    public SettingsSwitchDisplayTracks(Context context) {
        super(context);
        init();
    }

    public SettingsSwitchDisplayTracks(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsSwitchDisplayTracks(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {

        inflate(getContext(), R.layout.settings_switch_display_tracks, this);

        this.setOnClickListener(view -> ((ActionListener) getContext()).showDisplayTracksSelection());

        update();
    }

    /**
     * Callers invoke this after the preference changes. It looks up the status view again and
     * replaces its text with the current label.
     */
    public void update() {
        displayTracksStatusTextView = (TextView) findViewById(R.id.settings_display_tracks_status);
        displayTracksStatusTextView.setText(PreferenceUtil.getShowTracksLabel(getContext()));
    }
}
