/*
 * Builds the playback settings screen: onCreateView inflates the layout and wires each switch,
 * radio group and slider. Each control first loads its state from the saved preferences or the
 * player, and only then gets a listener, so restoring state does not report a change. User changes
 * go out through actionListener or straight into the preferences, and a few also reload the
 * player. Three sliders map a position onto the value arrays declared below, while the crossfade
 * slider maps position p to p + 1 seconds. notifyDataRefreshed and updateMuteUI resync the
 * sample-rate choice and the mute switch after creation.
 */
package com.galtario.fragments;

import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.controls.EqualizerSetting;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.MixedRadioGroup;
import com.galtario.controls.MixedRadioGroupItem;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.PlayerParameters;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.StringUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.iblib.util.task.GetSystemVolumeTask;

import java.util.ArrayList;
import java.util.List;

// =============================================================================

public class PlaybackSettingsFragment extends BaseFragment {

    /**
     * Tag passed to each log call in this fragment.
     */
    public static final String TAG = "PlaybackSettingsFragment";

    /**
     * Labels for the track-transition radio group. Their order fixes the indexes used elsewhere: 0
     * is gapless and 1 is crossfade, both in the listener's switch and in the index picked at
     * creation.
     */
    public static final String[] transitionOptions = {"Gapless", "Crossfade"};

    View view;
    SwitchThemed replayGainSwitch;
    SwitchThemed skipLowRatedSwitch;
    SwitchThemed monoSwitch;
    SwitchThemed muteSwitch;
    SwitchThemed autoNavigateFps;
    SwitchThemed mediaControlsSwitch;
    SwitchThemed lockScreenArtwork;
    SwitchThemed duckVolumeSwitch;
    SwitchThemed ccVolumeControlsSwitch;
    SwitchThemed smartPauseSwitch;
    SwitchThemed smartPausePromptSwitch;
    LinearLayout smartPausePromptLayout;
    MixedRadioGroup trackTransitionRadioGroup;
    SwitchThemed trimGaplessSwitch;
    LinearLayout trimGaplessSwitchLayout;
    SeekBar crossfadeTimeSeekbar;
    TextView crossfadeTimeLabel;
    RelativeLayout transitionCrossfadeTimeLayout;
    SwitchThemed restrictDataSwitch;
    View mediaControlsSep;
    LinearLayout mediaControlsLayout;
    SwitchThemed forceSLESSwitch;

    TextView skipAheadDurationLabel;
    TextView skipAheadDurationLow;
    TextView skipAheadDurationHigh;
    SeekBar skipAheadDurationSeekbar;
    /**
     * Skip-ahead choices indexed by slider position. The slider max is length - 1, so position 2
     * means 30 and position 4 means 90. A stored duration that is not in this list leaves the
     * slider where it was.
     */
    public static final Integer[] skipAheadDurations = {10, 15, 30, 60, 90};

    TextView playbackSpeedLabel;
    TextView playbackSpeedLow;
    TextView playbackSpeedHigh;
    SeekBar playbackSpeedSeekbar;
    /**
     * Playback rates indexed by slider position, from 0.5 at position 0 to 2.5 at position 6. The
     * stored speed is matched with Double.equals, so only a value exactly equal to a listed one
     * selects a position.
     */
    public static final Double[] playbackRates = {0.5, 0.75, 1.0, 1.25, 1.5, 2.0, 2.5};

    TextView recordPlayThresholdLabel;
    TextView recordPlayThresholdLow;
    TextView recordPlayThresholdHigh;
    SeekBar recordPlayThresholdSeekbar;
    /**
     * Recorded-play threshold choices indexed by slider position; position 0 is 25 and position 3,
     * the last, is 100.
     */
    public static final Integer[] recordPlayThresholds = {25, 50, 75, 100};

    MixedRadioGroup sampleRateRadioGroup;
    EqualizerSetting equalizerSetting;

    /**
     * Colours keyed by switch state: the negated state_checked entry matches any unchecked state
     * and takes the greyscale theme colour, and the checked state takes the primary colour.
     */
    ColorStateList colorStateList;

    // ---------------------------------------------------------------------------
    // Instance
    // ---------------------------------------------------------------------------

    /**
     * Constructor
     *
     */
    public PlaybackSettingsFragment() {
        // Required empty public constructor
    }

    // ---------------------------------------------------------------------------
    // Overridden Methods
    // ---------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because onCreateView returns the root and the fragment machinery
        // attaches it to the container.
        view = inflater.inflate(R.layout.fragment_playback_settings, container, false);
        ((FragmentHeader) view.findViewById(R.id.playback_settings_fragment_header)).setListener((view, event) -> actionListener.headerAction(event));
        replayGainSwitch = view.findViewById(R.id.playback_settings_replay_gain);
        // The saved value is set before the listener is attached, so loading it does not log, send
        // analytics or call actionListener. The other switches below keep the same order.
        replayGainSwitch.setChecked(BroadcastApplication.preferences().getReplayGain());
        replayGainSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Replay Gain " + replayGainSwitch.isChecked(), DebugLogLevel.INFO);
            // Analytics receive "on" or "off" from the new checked state.
            AnswersManager.logEvent("replay_gain", "playback_options", isChecked ? "on" : "off");
            actionListener.setReplayGain(replayGainSwitch.isChecked());
        });
        skipLowRatedSwitch = view.findViewById(R.id.playback_settings_skip_low_rated);
        skipLowRatedSwitch.setChecked(Application.preferences().getSkipLowRatedTracks());
        skipLowRatedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Skip Low Rated: " + isChecked, DebugLogLevel.INFO);
            actionListener.setSkipLowRatedTracks(isChecked);
        });
        monoSwitch = view.findViewById(R.id.playback_settings_mono);
        monoSwitch.setChecked(Application.preferences().getPlayMono());
        monoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Mono " + monoSwitch.isChecked(), DebugLogLevel.INFO);
            actionListener.setMono(monoSwitch.isChecked());
        });
        muteSwitch = view.findViewById(R.id.playback_settings_mute);
        // Reads the player's current mute state rather than a preference; updateMuteUI applies the
        // same read again later.
        muteSwitch.setChecked(Application.player().isMuted());
        muteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Mute " + muteSwitch.isChecked(), DebugLogLevel.INFO);
            AnswersManager.logEvent("mute", "playback_options", isChecked ? "on" : "off");
            actionListener.setMute(muteSwitch.isChecked());
        });
        // SMART PAUSE
        smartPauseSwitch = view.findViewById(R.id.playback_settings_smart_pause);
        smartPauseSwitch.setChecked(Application.preferences().getSmartPause());
        smartPauseSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Bookmark " + isChecked, DebugLogLevel.INFO);
            actionListener.setSmartPause(isChecked);
            // Shows the prompt row only while smart pause is on. smartPausePromptLayout is
            // assigned a few lines below, before a user toggle can run this listener.
            if (isChecked) {
                smartPausePromptLayout.setVisibility(View.VISIBLE);
            } else {
                smartPausePromptLayout.setVisibility(View.GONE);
            }
        });
        // SMART PAUSE PROMPT
        smartPausePromptSwitch = view.findViewById(R.id.playback_settings_smart_pause_prompt);
        smartPausePromptSwitch.setChecked(Application.preferences().getSmartPausePrompt());
        smartPausePromptSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Bookmark Prompt " + isChecked, DebugLogLevel.INFO);
            actionListener.setSmartPausePrompt(isChecked);
        });
        // SMART PAUSE PROMPT LAYOUT (VISIBLE WHEN BOOKMARK PAUSE IS ENABLED)
        smartPausePromptLayout = view.findViewById(R.id.playback_settings_smart_pause_prompt_layout);
        // Same rule as the listener above, applied once to the saved value when the screen is
        // built.
        if (Application.preferences().getSmartPause()) {
            smartPausePromptLayout.setVisibility(View.VISIBLE);
        } else {
            smartPausePromptLayout.setVisibility(View.GONE);
        }
        // DUCK VOLUME
        duckVolumeSwitch = view.findViewById(R.id.playback_settings_duck_volume);
        // The switch is checked when ducking is bypassed. The change is written straight to
        // preferences, without going through actionListener.
        duckVolumeSwitch.setChecked(Application.preferences().getBypassVolumeDucking());
        duckVolumeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Volume Ducking: " + isChecked, DebugLogLevel.INFO);
            Application.preferences().setBypassVolumeDucking(isChecked);
        });
        // CC VOLUME CONTROL (hidden on Amazon devices)
        ccVolumeControlsSwitch = view.findViewById(R.id.playback_settings_cc_volume_control);
        // Only the row and its splitter are hidden; the switch itself is still loaded and wired
        // below.
        if (SystemUtil.isAmazonDevice()) {
            view.findViewById(R.id.playback_settings_cc_volume_control_splitter).setVisibility(View.GONE);
            view.findViewById(R.id.playback_settings_cc_volume_control_layout).setVisibility(View.GONE);
        }
        ccVolumeControlsSwitch.setChecked(Application.preferences().getCCVolumeControl());
        ccVolumeControlsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "CC Volume Control: " + isChecked, DebugLogLevel.INFO);
            Application.preferences().setCCVolumeControl(isChecked);
            // Device volume is set only when the option is turned on while casting is marked
            // active. Turning it off, or turning it on without casting, just saves the flag.
            if (isChecked && Application.preferences().getChromecastActive()) {
                GetSystemVolumeTask getSystemVolumeTask = new GetSystemVolumeTask((current, max) -> {
                    AudioManager audioManager = SystemUtil.getAudioManager();
                    // With no audio manager available, the stored flag is kept but the volume is
                    // left unchanged.
                    if (audioManager != null) {
                        // Scales the stored last cast volume by the stream maximum and truncates
                        // the result: a stored 0.5 with a max of 15 gives 7. Flags of 0 set the
                        // volume without showing the system volume panel.
                        int newVolume = (int) (Application.preferences().getChromecastLastVolume() * max);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                    }
                });
                getSystemVolumeTask.execute();
            }
        });
        // RESTRICT DATA
        restrictDataSwitch = view.findViewById(R.id.playback_settings_restrict_data);
        restrictDataSwitch.setChecked(Application.preferences().getRestrictData());
        restrictDataSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Restrict Data: " + isChecked, DebugLogLevel.INFO);
            actionListener.setRestrictData(isChecked);
        });
        // AUTO NAVIGATE FSP
        autoNavigateFps = view.findViewById(R.id.playback_settings_auto_navigate_fsp);
        autoNavigateFps.setChecked(Application.preferences().getAutoNagivateFsp());
        autoNavigateFps.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Auto Navigate FSP " + isChecked, DebugLogLevel.INFO);
            actionListener.setAutoNagivateFps(isChecked);
        });
        // ANDROID MEDIA CONTROLS
        mediaControlsSep = view.findViewById(R.id.playback_settings_android_media_controls_sep);
        mediaControlsLayout = view.findViewById(R.id.playback_settings_android_media_controls_layout);
        mediaControlsSwitch = view.findViewById(R.id.playback_settings_android_media_controls);
        // The checked state comes from the saved preference, and later changes go out through
        // useMediaControls.
        mediaControlsSwitch.setChecked(Application.preferences().getUseMediaControls());
        mediaControlsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Media Controls " + isChecked, DebugLogLevel.INFO);
            actionListener.useMediaControls(isChecked);
        });
        // On Android 12+ hide media controls option when media controls are in use
        if (Application.preferences().getUseMediaControls() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mediaControlsLayout.setVisibility(View.GONE);
            mediaControlsSep.setVisibility(View.GONE);
        }
        // LOCK SCREEN ARTWORK
        lockScreenArtwork = view.findViewById(R.id.playback_settings_hide_lockscreen_artwork);
        lockScreenArtwork.setChecked(Application.preferences().getHideLockscreenArtwork());
        lockScreenArtwork.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Lock Screen Artwork " + isChecked, DebugLogLevel.INFO);
            actionListener.setHideLockscreenArtwork(isChecked);
        });
        // EQ
        equalizerSetting = view.findViewById(R.id.playback_settings_eq);
        // A tap only opens the equaliser through actionListener; this fragment keeps no equaliser
        // state.
        equalizerSetting.setOnClickListener(view -> {
            Application.log().addUI(TAG, "EQ", DebugLogLevel.INFO);
            actionListener.showEQ();
        });

        // ---------------------------------------------------------------------------
        // PLAYBACK
        // ---------------------------------------------------------------------------

        // COLORSTATELIST
        colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale),
                        ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary)
                }
        );

        // TRACK TRANSITIONS
        trackTransitionRadioGroup = view.findViewById(R.id.settings_transition_radio_group);
        // One item per label, in the same order as transitionOptions.
        List<MixedRadioGroupItem> items = new ArrayList<>();
        for (String transition : transitionOptions) {
            items.add(new MixedRadioGroupItem(transition));
        }
        // Picks gapless (0) when the gapless flag is set or crossfade is off, and crossfade (1)
        // otherwise. For example, gapless false with crossfade true selects 1, and gapless true
        // selects 0 whatever the crossfade flag says.
        trackTransitionRadioGroup.setItems(items.toArray(new MixedRadioGroupItem[0]),
                (Application.preferences().getGapless() || !Application.preferences().getPlayerCrossfade()) ? 0 : 1,
                false, false, true, true);

        trackTransitionRadioGroup.setListener(new MixedRadioGroup.MixedRadioGroupListener() {
            @Override
            public void onSelected(int which) {
                // The crossfade call reuses the stored crossfade time. Any index other than 0 or 1
                // sends nothing, but the label and visibility are still refreshed.
                switch (which) {
                    case 0:
                        actionListener.setGapless();
                        break;
                    case 1:
                        actionListener.setCrossfade(true, Application.preferences().getPlayerCrossfadeTime());
                        break;
                }

                // Both refreshes run after the choice is handed on. updateTransitionVisibility
                // reads the saved gapless flag, not the index selected here.
                updateCrossfadeSliderState();
                updateTransitionVisibility();
            }

            @Override
            public void onReselected(int which) {

            }

            @Override
            public void onDisabled() {

            }
        });

        // Both transition layouts must be found before the updateTransitionVisibility call below,
        // which dereferences them.
        transitionCrossfadeTimeLayout = view.findViewById(R.id.settings_transition_crossfade_layout);
        // TRIM GAPLESS
        trimGaplessSwitchLayout = view.findViewById(R.id.playback_settings_gapless_trim_layout);

        // Sets the starting visibility: the trim row shows for gapless, and the crossfade-time row
        // shows otherwise.
        updateTransitionVisibility();

        trimGaplessSwitch = view.findViewById(R.id.playback_settings_trim_gapless);
        trimGaplessSwitch.setChecked(Application.preferences().getTrimGapless());
        // Uses a click listener, so isChecked is read after the click has toggled the switch, and
        // the setChecked call above never triggers it.
        trimGaplessSwitch.setOnClickListener(view -> {
            Application.log().addUI(TAG, "Trim Gapless: " + trimGaplessSwitch.isChecked(), DebugLogLevel.INFO);
            actionListener.setTrimGapless(trimGaplessSwitch.isChecked());
        });
        crossfadeTimeLabel = view.findViewById(R.id.settings_crossfade_label_current);
        crossfadeTimeSeekbar = view.findViewById(R.id.settings_crossfade_time_seekbar);
        // The slider stores seconds minus one: a saved 5 seconds gives position 4, and position 0
        // stands for 1 second.
        crossfadeTimeSeekbar.setProgress(Application.preferences().getPlayerCrossfadeTime() - 1);
        crossfadeTimeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // While dragging, only the label and the row visibility change; nothing is sent to
                // actionListener until release.
                updateCrossfadeSliderState();
                updateTransitionVisibility();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Commits on release with position + 1 seconds, so dragging through several values
                // sends a single change.
                actionListener.setCrossfade(true, seekBar.getProgress() + 1);
                updateCrossfadeSliderState();
                updateTransitionVisibility();
            }
        });
        // Needed because setProgress ran before the listener was attached, so the label has not
        // been filled in yet.
        updateCrossfadeSliderState();

        // SKIP AHEAD DURATION
        skipAheadDurationLabel = view.findViewById(R.id.settings_skip_ahead_current);
        skipAheadDurationLow = view.findViewById(R.id.settings_skip_ahead_low);
        skipAheadDurationHigh = view.findViewById(R.id.settings_skip_ahead_high);
        // The end labels show the first and last list entries, 10 and 90, in the short format.
        skipAheadDurationLow.setText(String.format(getResources().getString(R.string.ib_skip_ahead_current_short), skipAheadDurations[0]));
        skipAheadDurationHigh.setText(String.format(getResources().getString(R.string.ib_skip_ahead_current_short), skipAheadDurations[skipAheadDurations.length - 1]));
        skipAheadDurationSeekbar = view.findViewById(R.id.settings_skip_ahead_seekbar);
        // Allows one position per entry in skipAheadDurations, so any progress value can safely
        // index the array.
        skipAheadDurationSeekbar.setMax(skipAheadDurations.length - 1);
        // The position is set before the listener is attached, so the label is drawn here
        // explicitly.
        setSkipAheadSeekbar();
        updateSkipAheadDurationText();
        skipAheadDurationSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSkipAheadDurationText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The released position indexes the list directly: position 1 sends 15.
                Integer newSkipAheadDuration = skipAheadDurations[seekBar.getProgress()];
                Application.log().addUI(TAG, "Set skip ahead duration " + newSkipAheadDuration, DebugLogLevel.INFO);
                actionListener.setSkipAheadDuration(newSkipAheadDuration);
                updateSkipAheadDurationText();
            }
        });
        // PLAYBACK SPEED
        playbackSpeedLabel = view.findViewById(R.id.settings_playback_speed_current);
        playbackSpeedLow = view.findViewById(R.id.settings_playback_speed_low);
        playbackSpeedHigh = view.findViewById(R.id.settings_playback_speed_high);
        // End labels show 0.5 and 2.5 formatted by StringUtil.getPlaybackSpeed.
        playbackSpeedLow.setText(StringUtil.getPlaybackSpeed(view.getContext(), playbackRates[0]));
        playbackSpeedHigh.setText(StringUtil.getPlaybackSpeed(view.getContext(), playbackRates[playbackRates.length - 1]));
        playbackSpeedSeekbar = view.findViewById(R.id.settings_playback_speed_seekbar);
        // Six is the max, one position per listed rate.
        playbackSpeedSeekbar.setMax(playbackRates.length - 1);
        setPlaybackSpeedSeekbar();
        updatePlaybackSpeedText();
        playbackSpeedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePlaybackSpeedText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Looks up the rate for the released position: position 3 gives 1.25.
                Double newPlaybackRate = playbackRates[seekBar.getProgress()];
                Application.log().addUI(TAG, "Set Playback Rate: " + newPlaybackRate, DebugLogLevel.INFO);
                actionListener.setPlaybackRate(newPlaybackRate, false);
                updatePlaybackSpeedText();
            }
        });
        // RECORDED PLAY THRESHOLD
        recordPlayThresholdLabel = view.findViewById(R.id.settings_recorded_play_current);
        recordPlayThresholdLow = view.findViewById(R.id.settings_recorded_play_low);
        recordPlayThresholdHigh = view.findViewById(R.id.settings_recorded_play_high);
        // End labels show the first and last thresholds, 25 and 100, in the same format as the
        // current-value label.
        recordPlayThresholdLow.setText(String.format(getResources().getString(R.string.ib_recorded_play_current), recordPlayThresholds[0]));
        recordPlayThresholdHigh.setText(String.format(getResources().getString(R.string.ib_recorded_play_current), recordPlayThresholds[recordPlayThresholds.length - 1]));
        recordPlayThresholdSeekbar = view.findViewById(R.id.settings_recorded_play_seekbar);
        // Positions 0 to 3, one per threshold.
        recordPlayThresholdSeekbar.setMax(recordPlayThresholds.length - 1);
        setRecordPlayThresholdSeekbar();
        updateRecordPlayThresholdText();
        recordPlayThresholdSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateRecordPlayThresholdText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The released position indexes the thresholds: position 1 sends 50.
                Integer newRecordedPlayThreshold = recordPlayThresholds[seekBar.getProgress()];
                Application.log().addUI(TAG, "Record Play threshold " + newRecordedPlayThreshold, DebugLogLevel.INFO);
                actionListener.setRecordPlayThreshold(newRecordedPlayThreshold);
                updateRecordPlayThresholdText();
            }
        });
        // SAMPLE RATE
        sampleRateRadioGroup = view.findViewById(R.id.settings_sample_rate_radio_group);
        final String selectedSampleRate = Application.preferences().getSampleRate();
        int selectedItemIndex = 0;
        List<MixedRadioGroupItem> rateItems = new ArrayList<>();
        // Entries whose rate is "file" get no item, so an item's index counts only the entries
        // kept. If the stored rate matches none of them, item 0 stays selected.
        for (int i = 0; i < PlayerParameters.sampleRates.length; i++) {
            if (!PlayerParameters.sampleRates[i].getRate().equals("file")) {
                rateItems.add(new MixedRadioGroupItem(PlayerParameters.sampleRates[i].getLabel()));
                if (PlayerParameters.sampleRates[i].getRate().equals(selectedSampleRate)) {
                    // This is the index in the filtered list, not in PlayerParameters.sampleRates:
                    // if the entry at position 1 were the "file" one, the entry at position 2
                    // would become item 1.
                    selectedItemIndex = rateItems.size() - 1;
                }
            }
        }
        sampleRateRadioGroup.setItems(rateItems.toArray(new MixedRadioGroupItem[0]),
                selectedItemIndex, true, false, true, true);
        sampleRateRadioGroup.setListener(new MixedRadioGroup.MixedRadioGroupListener() {
            @Override
            public void onSelected(int which) {
                // Rebuilds the filtered list the same way the items were built, so which points at
                // the same entry the user saw.
                List<PlayerParameters.SampleRate> availableSampleRates = new ArrayList<>();
                for (int i = 0; i < PlayerParameters.sampleRates.length; i++) {
                    if (!PlayerParameters.sampleRates[i].getRate().equals("file")) {
                        availableSampleRates.add(PlayerParameters.sampleRates[i]);
                    }
                }
                PlayerParameters.SampleRate newSelectedSampleRate = availableSampleRates.get(which);
                Application.log().addPlayer(TAG, "Setting sample rate from user selection: "
                        + newSelectedSampleRate.getRate()
                        + " | "
                        + newSelectedSampleRate.getLabel(), DebugLogLevel.INFO
                );
                // The new rate is saved before the player reload is requested with the sample rate
                // from a newly built PlayerParameters.
                Application.preferences().setSampleRate(newSelectedSampleRate.getRate());
                Application.player().reloadForRateChange(new PlayerParameters().getSampleRate());
            }

            @Override
            public void onReselected(int which) {

            }

            @Override
            public void onDisabled() {

            }
        });
        // FORCE SLES
        forceSLESSwitch = view.findViewById(R.id.playback_settings_force_sles);
        forceSLESSwitch.setChecked(Application.preferences().getForceSLES());
        // Saves the flag, reloads the player the same way a sample-rate change does, and shows the
        // restart-app snackbar.
        forceSLESSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Force SLES " + forceSLESSwitch.isChecked(), DebugLogLevel.INFO);
            Application.preferences().setForceSLES(forceSLESSwitch.isChecked());
            Application.player().reloadForRateChange(new PlayerParameters().getSampleRate());
            SnackbarManager.show(R.string.ib_restart_app, null, false);
        });
        // Track and thumb drawables are resolved against the view's current theme.
        forceSLESSwitch.setTrackDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.switch_track, view.getContext().getTheme()));
        forceSLESSwitch.setThumbDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.switch_thumb, view.getContext().getTheme()));
        // Posted so it runs after the current message, once the view has been returned, and
        // re-selects the saved sample rate.
        view.post(() -> notifyDataRefreshed(false));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the show-view event on every resume, not only on first creation.
        AnswersManager.logEvent("show_view", "playback_options", null);
    }

    /**
     * Back presses are not handled by this fragment.
     */
    @Override
    public void backAction() {
    }

    @Override
    public void notifyDataRefreshed(final boolean isDataFetchAction) {
        // Only the sample-rate selection is refreshed; isDataFetchAction is not used.
        setSampleRate();
    }

    private void setSampleRate() {
        // Returns early before onCreateView has assigned the radio group.
        if (sampleRateRadioGroup == null) {
            return;
        }
        final String selectedSampleRate = Application.preferences().getSampleRate();
        int selectedItemIndex = 0;
        int itemIndex = 0;
        // Counts positions over the same filtered list the items were built from, so the index
        // matches. A stored rate not found among them selects item 0.
        for (int i = 0; i < PlayerParameters.sampleRates.length; i++) {
            if (!PlayerParameters.sampleRates[i].getRate().equals("file")) {
                if (PlayerParameters.sampleRates[i].getRate().equals(selectedSampleRate)) {
                    selectedItemIndex = itemIndex;
                }
                itemIndex++;
            }
        }
        sampleRateRadioGroup.setSelector(selectedItemIndex, false);
    }

    public void updateMuteUI() {
        // Does nothing until onCreateView has assigned the switch.
        if (muteSwitch != null) {
            muteSwitch.setChecked(Application.player().isMuted());
        }
    }

    // ---------------------------------------------------------------------------
    // Crossfade UI
    // ---------------------------------------------------------------------------

    private void updateCrossfadeSliderState() {
        // Position + 1 gives seconds, and the plural resource chooses the form for that count:
        // position 0 shows the 1-second wording.
        int newCrossFadeTime = crossfadeTimeSeekbar.getProgress() + 1;
        crossfadeTimeLabel.setText(getResources().getQuantityString(R.plurals.seconds, newCrossFadeTime, newCrossFadeTime));
    }

    private void updateTransitionVisibility() {
        // Only display crossfade time when gapless is off
        if (Application.preferences().getGapless()) { // Gapless
            // Each row's visibility is set only when it differs from the wanted one, and the two
            // rows are always set opposite to each other.
            if (trimGaplessSwitchLayout.getVisibility() != View.VISIBLE) {
                trimGaplessSwitchLayout.setVisibility(View.VISIBLE);
            }
            if (transitionCrossfadeTimeLayout.getVisibility() != View.GONE) {
                transitionCrossfadeTimeLayout.setVisibility(View.GONE);
            }
        } else { // Crossfade
            if (trimGaplessSwitchLayout.getVisibility() != View.GONE) {
                trimGaplessSwitchLayout.setVisibility(View.GONE);
            }
            if (transitionCrossfadeTimeLayout.getVisibility() != View.VISIBLE) {
                transitionCrossfadeTimeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Skip Ahead Duration
    // ---------------------------------------------------------------------------

    public void setSkipAheadSeekbar() {
        // Linear search for the saved duration: the first match sets the position and breaks, and
        // a miss leaves the position unchanged. It relies on onCreateView having assigned the
        // slider.
        Integer skipAheadDuration = Application.preferences().getSkipAheadDuration();
        for (int i = 0; i < skipAheadDurations.length; i++) {
            if (skipAheadDuration.equals(skipAheadDurations[i])) {
                skipAheadDurationSeekbar.setProgress(i);
                break;
            }
        }
    }

    private void updateSkipAheadDurationText() {
        // Formats the value at the current position, so position 0 shows 10.
        skipAheadDurationLabel.setText(
                String.format(
                        getResources().getString(R.string.ib_skip_ahead_current),
                        skipAheadDurations[skipAheadDurationSeekbar.getProgress()]
                )
        );
    }

    // ---------------------------------------------------------------------------
    // Playback Speed
    // ---------------------------------------------------------------------------

    private void setPlaybackSpeedSeekbar() {
        // Same search for the speed; because Double.equals compares exact values, a saved 1.0
        // matches position 2.
        Double playbackSpeed = Application.preferences().getPlaybackSpeed();
        for (int i = 0; i < playbackRates.length; i++) {
            if (playbackSpeed.equals(playbackRates[i])) {
                playbackSpeedSeekbar.setProgress(i);
                break;
            }
        }
    }

    private void updatePlaybackSpeedText() {
        // Uses the inflated view's context to format the rate at the current position.
        playbackSpeedLabel.setText(StringUtil.getPlaybackSpeed(view.getContext(), playbackRates[playbackSpeedSeekbar.getProgress()]));
    }

    // ---------------------------------------------------------------------------
    // Record Play Threshold
    // ---------------------------------------------------------------------------

    private void setRecordPlayThresholdSeekbar() {
        // Same search for the threshold; a saved 75 selects position 2.
        Integer recordPlayThreshold = Application.preferences().getRecordPlayThreshold();
        for (int i = 0; i < recordPlayThresholds.length; i++) {
            if (recordPlayThreshold.equals(recordPlayThresholds[i])) {
                recordPlayThresholdSeekbar.setProgress(i);
                break;
            }
        }
    }

    private void updateRecordPlayThresholdText() {
        // Formats the threshold at the current position with the same string used for the end
        // labels.
        recordPlayThresholdLabel.setText(String.format(getResources().getString(R.string.ib_recorded_play_current), recordPlayThresholds[recordPlayThresholdSeekbar.getProgress()]));
    }
}
