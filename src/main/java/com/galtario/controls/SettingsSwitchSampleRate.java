/*
 * Presents the player's sample rates as a radio group and preselects the one saved in preferences.
 * init inflates the layout and turns every entry of PlayerParameters.sampleRates into an item
 * labelled with its label, except the entry whose rate is "file". It then passes the list to the
 * group. setListener forwards the caller's listener once init has built the group.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.ndk.PlayerParameters;

import java.util.ArrayList;
import java.util.List;

public class SettingsSwitchSampleRate extends LinearLayout {
    public SettingsSwitchSampleRate(Context context) {
        super(context);
        init();
    }

    public SettingsSwitchSampleRate(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsSwitchSampleRate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    MixedRadioGroup sampleRateRadioGroup;

    public void init() {
        inflate(getContext(), R.layout.settings_switch_sample_rate, this);
        sampleRateRadioGroup = findViewById(R.id.settings_sample_rate_radio_group);
        String userPrefSampleRate = Application.preferences().getSampleRate();
        List<MixedRadioGroupItem> items = new ArrayList<>();
        int preselectedIndex = 0;
        // The "file" entry is skipped before the match test, so it never becomes the preselection.
        // preselectedIndex holds the loop position i in sampleRates of the rate equal to the saved
        // value. It stays 0 when nothing matches.
        for (int i = 0; i < PlayerParameters.sampleRates.length; i++) {
            if (!PlayerParameters.sampleRates[i].getRate().equals("file")) {
                items.add(new MixedRadioGroupItem(PlayerParameters.sampleRates[i].getLabel()));
            } else {
                continue;
            }
            if (PlayerParameters.sampleRates[i].getRate().equals(userPrefSampleRate)) {
                preselectedIndex = i;
            }
        }
        sampleRateRadioGroup.setItems(items.toArray(new MixedRadioGroupItem[0]), preselectedIndex, true, false, true, true);
    }

    public void setListener(MixedRadioGroup.MixedRadioGroupListener listener) {
        sampleRateRadioGroup.setListener(listener);
    }
}
