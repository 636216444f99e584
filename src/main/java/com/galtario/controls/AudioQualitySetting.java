/*
 * Shows one bitrate choice as a radio group and, for streaming, a switch to keep streamed tracks.
 * The mode attribute picks which preferences it reads and writes: 0 cellular streaming, 1 Wi-Fi
 * streaming, 2 downloads, 3 other devices. Construction only records the mode; inflation happens
 * in a posted setup call, followed by a posted updateLables that needs the views setup found.
 * Choosing a radio item writes the matching preference and refreshes the labels, and for
 * non-premium users the group is disabled and points them to the premium dialog.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.PlaybackRate;
import com.galtario.iblib.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

public class AudioQualitySetting extends LinearLayout {
    public static final String TAG = "AudioQualitySetting";

    TextView qualityTextView;
    TextView downloadTracks;
    SwitchThemed downloadStreamedSwitch;
    LinearLayout downloadStreamedLayout;
    MixedRadioGroup qualitySettingRadioGroup;
    /**
     * Runs in parallel with the radio items: entry i is the PlaybackRate id shown at radio index
     * i, because some rates can be left out.
     */
    List<Integer> itemListIds;

    int mode;
    /**
     * Recomputed by updateLables; for a mode outside 0 to 3 it keeps its previous value.
     */
    boolean canDownloadTracks = false;

    public AudioQualitySetting(Context context) {
        super(context);
        // The id list is created before init because the posted setup appends to it.
        itemListIds = new ArrayList<>();
        init(null);
    }
    public void update() {
        // The views are dropped and rebuilt through the same two posted calls used at
        // construction.
        removeAllViews();
        post(this::setup);
        post(this::updateLables);
    }
    public AudioQualitySetting(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        itemListIds = new ArrayList<>();
        init(attrs);
    }

    public AudioQualitySetting(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemListIds = new ArrayList<>();
        init(attrs);
    }

    public void init(@Nullable AttributeSet attrs) {
        if (attrs != null) {
            try (TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AudioQualitySetting)) {
                this.mode = a.getInteger(R.styleable.AudioQualitySetting_audio_quality_setting_mode, 0);
            }
        }
        // Posting runs both calls on the UI thread after construction, in the order they were
        // queued, so updateLables sees the views that setup inflated.
        post(this::setup);
        post(this::updateLables);
    }
    public void setup() {
        inflate(getContext(), R.layout.audio_quality_setting, this);
        qualitySettingRadioGroup = (MixedRadioGroup) findViewById(R.id.audio_quality_setting_radio_group);
        qualityTextView = (TextView) findViewById(R.id.audio_quality_setting_header);
        downloadStreamedSwitch = findViewById(R.id.audio_quality_setting_download_streamed_switch);
        downloadStreamedLayout = findViewById(R.id.audio_quality_setting_download_streamed_layout);
        downloadTracks = findViewById(R.id.ib_download_streamed_tracks_desc);

        List<MixedRadioGroupItem> items = new ArrayList<>();
        for (PlaybackRate rate : PlaybackRate.values()) {
            // HLS is offered only in the two streaming modes; in modes 2 and 3 it is skipped, so
            // radio indices after it no longer match enum positions, which is why ids are looked
            // up through itemListIds.
            if ((mode != 2 && mode != 3) || rate.getId() != PlaybackRate.HLS.getId()) {
                items.add(new MixedRadioGroupItem(getResources().getString(rate.getLabelResourceId())));
                itemListIds.add(rate.getId());
            }
        }
        int rateId = 0;
        switch (mode) {
            case 0: // Streaming mobile
                rateId = PlaybackRate.getIdByRate(Application.preferences().getKBPSStreamingCell());
                downloadTracks.setText(getResources().getString(R.string.ib_download_streamed_tracks_desc, "cellular"));
                break;
            case 1: // Streaming WiFi
                rateId = PlaybackRate.getIdByRate(Application.preferences().getKBPSStreamingWifi());
                downloadTracks.setText(getResources().getString(R.string.ib_download_streamed_tracks_desc, "Wi-Fi"));
                break;
            case 2: // Downloads
                rateId = PlaybackRate.getIdByRate(Application.preferences().getKBPS());
                break;
            case 3: // Other devices
                rateId = PlaybackRate.getIdByRate(Application.preferences().getOtherKBPS());
                break;
        }
        // The stored rate was mapped to an id and is now mapped to a radio index; indexOf yields
        // -1 when that id is not among the offered items.
        int index = itemListIds.indexOf(rateId);

        // Premium status is read only here in setup, so a later change takes effect only after
        // update() rebuilds the view.
        qualitySettingRadioGroup.setDisabled(!Application.preferences().getUserIsPremium());
        qualitySettingRadioGroup.setItems(items.toArray(new MixedRadioGroupItem[0]), index, true, false, true, true);
        qualitySettingRadioGroup.setListener(new MixedRadioGroup.MixedRadioGroupListener() {
            @Override
            public void onSelected(int index) {
                // The radio index is turned back into a rate through itemListIds, so a skipped HLS
                // entry cannot shift the result.
                int rate = PlaybackRate.getRateById(itemListIds.get(index)).getRate();
                Application.log().addUI(TAG, "Switching playback rate to: " + rate + " for mode: " + getModeLabel(), DebugLogLevel.INFO);
                switch (mode){
                    case 0:     // Streaming mobile
                        Application.preferences().setKBPSStreamingCell(rate);
                        break;
                    case 1:     // Streaming WiFi
                        Application.preferences().setKBPSStreamingWifi(rate);
                        break;
                    // Modes 2 and 3 cast the context to ActionListener without a check, so the
                    // host context must implement it, unlike onDisabled, which checks first.
                    case 2:     // Download
                        Application.preferences().setKBPS(rate);
                        ((ActionListener) getContext()).updateMenuValues();
                        ((ActionListener) getContext()).showClearOtherBitRates();
                        break;
                    // Rate 0 is reported to the listener as orig, and any other rate as its
                    // number.
                    case 3:     // Other devices
                        Application.preferences().setOtherKBPS(rate);
                        ((ActionListener) getContext()).setOtherDeviceBitrate((rate == 0) ? "orig" : String.valueOf(rate));
                        break;
                }
                // Refresh so the download-streamed row shows or hides for the newly chosen rate.
                updateLables();
            }

            @Override
            public void onReselected(int index) {                    }

            @Override
            public void onDisabled() {
                if (getContext() instanceof ActionListener) {
                    ((ActionListener) getContext()).showGoPremiumDialog();
                }
            }
        });

        // Only the streaming modes save the switch; in modes 2 and 3 its row is hidden by
        // updateLables.
        downloadStreamedSwitch.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Download streamed tracks: " + downloadStreamedSwitch.isChecked() + " mode " + getModeLabel(), DebugLogLevel.INFO);
            switch (mode) {
                case 0:
                    Application.preferences().setDownloadStreamingCell(downloadStreamedSwitch.isChecked());
                    break;
                case 1:
                    Application.preferences().setDownloadStreamingWifi(downloadStreamedSwitch.isChecked());
                    break;
            }
        });

    }

    private void updateLables() {
        if (!Application.preferences().getUserIsPremium()) {
            qualityTextView.setTextColor(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
        }

        switch (mode){
            case 0:     // Streaming mobile
                // A stored streaming rate of 1 hides the download-streamed row, and any other rate
                // shows it.
                canDownloadTracks = Application.preferences().getKBPSStreamingCell() != 1;
                // The stored flag is a Boolean compared with equals, and the switch is set only
                // when it differs, so no redundant state change is made.
                if (!Application.preferences().getDownloadStreamingCell().equals(downloadStreamedSwitch.isChecked())) {
                    downloadStreamedSwitch.setChecked(Application.preferences().getDownloadStreamingCell());
                }
                break;
            case 1:     // Streaming WiFi
                canDownloadTracks = Application.preferences().getKBPSStreamingWifi() != 1;
                if (!Application.preferences().getDownloadStreamingWifi().equals(downloadStreamedSwitch.isChecked())) {
                    downloadStreamedSwitch.setChecked(Application.preferences().getDownloadStreamingWifi());
                }
                break;
            case 2:     // Download
            case 3:     // Other devices
                canDownloadTracks = false;
                break;
        }
        if (canDownloadTracks) {
            downloadStreamedLayout.setVisibility(VISIBLE);
        } else {
            downloadStreamedLayout.setVisibility(GONE);
        }
    }

    /**
     * Short mode name used only in log messages; an unknown mode gives an empty string.
     */
    private String getModeLabel(){
        switch (mode){
            case 0:
                return "cell";
            case 1:
                return "Wi-Fi";
            case 2:
                return "download";
            case 3:
                return "other devices";
            default:
                return "";
        }
    }
}
