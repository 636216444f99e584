/*
 * Shows the audio quality settings, with four setting controls (cellular, Wi-Fi, download and
 * other) and a premium upsell block. onCreateView inflates the views and sets the upsell's
 * visibility from the stored premium flag. notifyDataRefreshed repeats that check and asks each
 * control to update, which keeps the screen current after the data changes.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.controls.AudioQualitySetting;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;

public class AudioQualitySettingsFragment extends BaseFragment {

    public static final String TAG = "AudioQualitySettingsFragment";

    AudioQualitySetting audioQualitySettingCell;
    AudioQualitySetting audioQualitySettingWifi;
    AudioQualitySetting audioQualitySettingDownload;
    AudioQualitySetting audioQualitySettingOther;
    Button learnMoreButton;
    LinearLayout premiumLayout;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_audio_quality_settings, container, false);

        FragmentHeader header = view.findViewById(R.id.audio_quality_settings_fragment_header);
        header.setListener((v, a) -> {
            actionListener.headerAction(a);
        });

        premiumLayout = view.findViewById(R.id.audio_quality_settings_premium_layout);

        // The upsell is hidden for premium users and shown for everyone else; the same check runs
        // again on each refresh.
        if(Application.preferences().getUserIsPremium()) {
            premiumLayout.setVisibility(View.GONE);
        } else {
            premiumLayout.setVisibility(View.VISIBLE);
        }

        learnMoreButton = view.findViewById(R.id.audio_quality_settings_learn_more_button);
        learnMoreButton.setOnClickListener(view -> {
            // The premium website only opens when the hosting context implements ActionListener;
            // otherwise the tap does nothing.
            if(getContext() instanceof ActionListener) {
                ((ActionListener) getContext()).showPremiumWebsite();
            }
        });

        audioQualitySettingCell = view.findViewById(R.id.audio_quality_settings_cell);
        audioQualitySettingWifi = view.findViewById(R.id.audio_quality_settings_wifi);
        audioQualitySettingDownload = view.findViewById(R.id.audio_quality_settings_download);
        audioQualitySettingOther = view.findViewById(R.id.audio_quality_settings_other);

        return view;
    }

    @Override
    public void notifyDataRefreshed(boolean incomplete) {
        // Each control refreshes itself, so this method only has to trigger all four.
        audioQualitySettingCell.update();
        audioQualitySettingWifi.update();
        audioQualitySettingDownload.update();
        audioQualitySettingOther.update();

        if(Application.preferences().getUserIsPremium()) {
            premiumLayout.setVisibility(View.GONE);
        } else {
            premiumLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void backAction() {

    }
}
