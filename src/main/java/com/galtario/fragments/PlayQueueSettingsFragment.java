/*
 * Builds a settings screen for play-queue behaviour from saved preferences and forwards each user
 * change to actionListener, except the ask-on-add switch, which writes its preference directly.
 * onCreateView inflates the layout and loads each control's state before attaching its listener.
 * Each handler logs the change to the UI debug log, and the shuffle, repeat, append-mode and
 * ask-on-add handlers also send an analytics event. notifyDataRefreshed can later reload the
 * repeat, radio and one-queue controls through the same setters used at creation. The
 * remember-decision row is visible only while append-to-play-queue mode is on, both at creation
 * and after a toggle.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.RepeatButton;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.queue.RepeatState;

public class PlayQueueSettingsFragment extends BaseFragment {

    public static final String TAG = "PlayQueueSettingsFragment";

    /**
     * Root view inflated in onCreateView; every control field below is bound from it there, so the
     * helper setters need that call to have run first.
     */
    View view;

    SwitchThemed shuffleSwitch;
    SwitchThemed resetShuffleSwitch;
    TextView repeatDescription;
    RepeatButton repeatButton;
    SwitchThemed playbackMode;
    LinearLayout rememberDecision;
    SwitchThemed rememberDecisionSwitch;
    View rememberDecisionSeparator;
    SwitchThemed playQueueReorderingSwitch;
    SwitchThemed oneQueueSwitch;
    SwitchThemed useRadioSwitch;

    @Override
    public void backAction() {
        // We can ignore an back action
    }

    /**
     * Re-reads only the repeat, radio and one-queue preferences into views bound in onCreateView.
     * The radio and one-queue switches react to clicks rather than to checked-state changes, so
     * setting them here sends nothing back to actionListener.
     */
    @Override
    public void notifyDataRefreshed(boolean isRead) {
        setRepeatState();
        setRadioState();
        setOneQueueState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_play_queue_settings, container, false);

        FragmentHeader header = view.findViewById(R.id.play_queue_settings_fragment_header);
        // Header actions are passed through unchanged; headerTitle is ignored.
        header.setListener((headerTitle, action) -> actionListener.headerAction(action));

        //Enable shuffle
        shuffleSwitch = view.findViewById(R.id.playback_settings_shuffle);
        // The saved state is set before the listener is attached, so loading it is neither logged
        // nor forwarded as a user change.
        shuffleSwitch.setChecked(BroadcastApplication.preferences().getPlayerShuffle());
        shuffleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Shuffle: " + shuffleSwitch.isChecked(), DebugLogLevel.INFO);
            actionListener.setShuffle(shuffleSwitch.isChecked());

            if (shuffleSwitch.isChecked()) { //shuffle is on
                AnswersManager.logEvent("shuffle", "play_queue_behavior", "on");
            } else { //shuffle is off
                AnswersManager.logEvent("shuffle", "play_queue_behavior", "off");
            }
        });

        //Reset shuffle after queue changed
        resetShuffleSwitch = view.findViewById(R.id.playback_settings_shuffle_auto_disable);
        // Uses the same load-then-listen order as shuffle; this switch sends no analytics event.
        resetShuffleSwitch.setChecked(BroadcastApplication.preferences().getPlayerResetShuffle());
        resetShuffleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Auto Disable Shuffle: " + resetShuffleSwitch.isChecked(), DebugLogLevel.INFO);
            actionListener.setResetShuffle(resetShuffleSwitch.isChecked());
        });

        //Set Repeat setting
        repeatDescription = view.findViewById(R.id.playback_settings_repeat_queue_descr);
        repeatButton = view.findViewById(R.id.playback_settings_repeat);
        // Loads the button and its description from the saved repeat preference before the click
        // listener exists.
        setRepeatState();
        repeatButton.setOnClickListener((RepeatButton.RepeatButtonListener) state -> {
            //Log repeat state
            BroadcastApplication.log().addUI(TAG, "Repeat: " + state, DebugLogLevel.INFO);

            //Analytics
            switch (state) {
                case NONE:
                    AnswersManager.logEvent("repeat_queue", "play_queue_behavior", "off");
                    break;
                case ALL:
                    AnswersManager.logEvent("repeat_queue", "play_queue_behavior", "queue");
                    break;
                case ONE:
                    AnswersManager.logEvent("repeat_queue", "play_queue_behavior", "track");
                    break;
                default: break;
            }

            // The description is updated from the clicked state rather than read back from
            // preferences.
            setRepeatDescription(state);
            actionListener.setRepeat(state, true);
        });

        playbackMode = view.findViewById(R.id.settings_playback_mode_switch);
        playbackMode.setChecked(BroadcastApplication.preferences().getPlayQueueEnabled());
        playbackMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Append to Play Queue: " + playbackMode.isChecked(), DebugLogLevel.INFO);
            actionListener.setPlaybackMode(playbackMode.isChecked());

            // Toggling append mode shows or hides the remember-decision row and its separator
            // together. These fields are bound further down, which works because this handler runs
            // only on a later change, after onCreateView has returned.
            if (playbackMode.isChecked()) { //play queue playback mode is on
                AnswersManager.logEvent("append_mode", "play_queue_behavior", "on");
                //remember decision option is visible now
                rememberDecision.setVisibility(View.VISIBLE);
                rememberDecisionSeparator.setVisibility(View.VISIBLE);
            } else { //play queue playback mode is off
                AnswersManager.logEvent("append_mode", "play_queue_behavior", "off");
                rememberDecision.setVisibility(View.GONE);
                rememberDecisionSeparator.setVisibility(View.GONE);
            }
        });

        // These three views must be bound before the visibility check below and before any
        // append-mode change.
        rememberDecisionSeparator = view.findViewById(R.id.settings_playback_mode_prompt_separator);
        rememberDecisionSwitch = view.findViewById(R.id.playback_settings_prompt);
        rememberDecision = view.findViewById(R.id.settings_playback_mode_prompt_layout);

        //Hide the remember decision option when play queue mode is off
        if (!BroadcastApplication.preferences().getPlayQueueEnabled()) {
            rememberDecision.setVisibility(View.GONE);
            rememberDecisionSeparator.setVisibility(View.GONE);
        }

        //Ask on add
        rememberDecisionSwitch.setChecked(Application.preferences().getAskOnAdd());
        // Unlike the other switches, this one saves its preference here instead of going through
        // actionListener.
        rememberDecisionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Ask on Add: " + isChecked, DebugLogLevel.INFO);
            Application.preferences().setAskOnAdd(isChecked);

            AnswersManager.logEvent("prompt_replace_append", "play_queue_behavior", isChecked ? "on" : "off");
        });

        //Play queue reordering
        playQueueReorderingSwitch = view.findViewById(R.id.playback_settings_pq_reorder);
        playQueueReorderingSwitch.setChecked(Application.preferences().getPlayQueueReordering());
        playQueueReorderingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BroadcastApplication.log().addUI(TAG, "Play Queue Reordering: " + isChecked, DebugLogLevel.INFO);
            actionListener.setPlayQueueReordering(isChecked);
        });

        //One queue only
        oneQueueSwitch = view.findViewById(R.id.playback_settings_pq_one_queue);
        setOneQueueState();
        // A click listener rather than a checked-change listener, so setOneQueueState can set the
        // switch during a refresh without echoing the value back to actionListener.
        oneQueueSwitch.setOnClickListener(v -> {
            Application.log().addUI(TAG, "One Queue: " + oneQueueSwitch.isChecked(), DebugLogLevel.INFO);
            actionListener.setOneQueue(oneQueueSwitch.isChecked());
        });

        //Use radio
        useRadioSwitch = view.findViewById(R.id.playback_settings_pq_use_radio);
        setRadioState();
        // Same click-only wiring as the one-queue switch, for the same reason.
        useRadioSwitch.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Use Radio: " + useRadioSwitch.isChecked(), DebugLogLevel.INFO);
            actionListener.setRadio(useRadioSwitch.isChecked());
        });

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, not only on the first display.
        AnswersManager.logEvent("show_view", "play_queue_behavior", null);
    }

    /**
     * The button takes the raw stored value, while the description needs it converted through
     * RepeatState.getRepeatState.
     */
    private void setRepeatState() {
        repeatButton.setRepeatState(Application.preferences().getPlayerRepeat());
        setRepeatDescription(RepeatState.getRepeatState(Application.preferences().getPlayerRepeat()));
    }

    private void setRadioState() {
        useRadioSwitch.setChecked(Application.preferences().getUseRadio());
    }

    private void setOneQueueState() {
        oneQueueSwitch.setChecked(Application.preferences().getOneQueue());
    }

    /**
     * Picks the explanatory string for the state; a state other than NONE, ALL or ONE leaves the
     * current text unchanged.
     */
    private void setRepeatDescription(RepeatState state) {
        switch (state) {
            case NONE:
                repeatDescription.setText(R.string.ib_repeat_off_desc);
                break;
            case ALL:
                repeatDescription.setText(R.string.ib_repeat_all_desc);
                break;
            case ONE:
                repeatDescription.setText(R.string.ib_repeat_one_desc);
                break;
        }
    }

}
