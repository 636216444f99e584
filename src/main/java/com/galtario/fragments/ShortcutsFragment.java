/*
 * Shows a screen of toggles that choose which settings appear as shortcuts, plus a feedback prompt
 * with a tappable link. Each time onStart runs, it rebinds the header and the six switches. A
 * switch's starting state is read from Shortcuts under a fixed key, and toggling it writes the new
 * value back under the same key and then asks the host's action listener to refresh its shortcuts.
 * Only the link words of the feedback sentence open the feedback dialog.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtario.R;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.SettingsSwitch;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.Application;
import com.galtario.iblib.Shortcuts;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.ColorUtil;

public class ShortcutsFragment extends BaseFragment {

    public static final String TAG = "ShortcutsFragment";

    View view;

    TextView feedbackTextView;
    SettingsSwitch settingsSwitchShowOnlyDownloaded;
    SettingsSwitch settingsSwitchNightMode;
    SettingsSwitch settingsSwitchEQ;
    SettingsSwitch settingsSwitchReplayGain;
    SettingsSwitch settingsSwitchSampleRate;
    SettingsSwitch settingsSwitchMono;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_shortcuts, container, false);
        return view;
    }

    /**
     * Binding happens here rather than in onCreateView, so the switch states are read again from
     * Shortcuts every time the fragment starts, which picks up changes made elsewhere.
     */
    @Override
    public void onStart() {
        super.onStart();

        ((FragmentHeader) view.findViewById(R.id.shortcut_settings_fragment_header)).setListener((v, type) -> {
            actionListener.headerAction(type);
        });

        settingsSwitchShowOnlyDownloaded = view.findViewById(R.id.shortcut_settings_show_only_downloaded);
        // For each switch, the key passed to isShortcut must match the key passed to set;
        // otherwise the switch would show one key's state while toggling another.
        settingsSwitchShowOnlyDownloaded.set(R.string.ib_display_tracks, null, Shortcuts.isShortcut("show_only_downloaded"), (v) -> {
            Shortcuts.set("show_only_downloaded", ((SwitchThemed) v).isChecked());
            actionListener.updateShortcuts();
        });

        settingsSwitchNightMode = view.findViewById(R.id.shortcut_settings_night_mode);
        settingsSwitchNightMode.set(R.string.ib_night_mode, null, Shortcuts.isShortcut("night_mode"), (v) -> {
            Shortcuts.set("night_mode", ((SwitchThemed) v).isChecked());
            actionListener.updateShortcuts();
        });

        settingsSwitchEQ = view.findViewById(R.id.shortcut_settings_eq);
        settingsSwitchEQ.set(R.string.ib_eq, null, Shortcuts.isShortcut("eq_settings"), (v) -> {
            Shortcuts.set("eq_settings", ((SwitchThemed) v).isChecked());
            actionListener.updateShortcuts();
        });

        settingsSwitchReplayGain = view.findViewById(R.id.shortcut_settings_replay_gain);
        settingsSwitchReplayGain.set(R.string.ib_replay_gain, null, Shortcuts.isShortcut("replay_gain"), (v) -> {
            Shortcuts.set("replay_gain", ((SwitchThemed) v).isChecked());
            actionListener.updateShortcuts();
        });

        settingsSwitchSampleRate = view.findViewById(R.id.shortcut_settings_audio_quality);
        settingsSwitchSampleRate.set(R.string.ib_audio_quality, null, Shortcuts.isShortcut("audio_quality"), (v) -> {
            Shortcuts.set("audio_quality", ((SwitchThemed) v).isChecked());
            actionListener.updateShortcuts();
        });

        settingsSwitchMono = view.findViewById(R.id.shortcut_settings_mono);
        settingsSwitchMono.set(R.string.ib_mono, null, Shortcuts.isShortcut("mono"), (v) -> {
            Shortcuts.set("mono", ((SwitchThemed) v).isChecked());
            actionListener.updateShortcuts();
        });

        feedbackTextView = view.findViewById(R.id.shortcut_settings_feedback_text);

        // The link runs from the start of "Send" to one character before "and let us know", which
        // drops the space. "Send" is at index 55 and "and" at 72, so the span covers 55 to 71, the
        // words "Send us Feedback". If the sentence is reworded, both phrases must still occur in
        // it, or indexOf returns -1 and setSpan receives an invalid range.
        SpannableString spannableString = new SpannableString("Don't see a shortcut here you would like to see added? Send us Feedback and let us know.");

        spannableString.setSpan(clickableSpan, spannableString.toString().indexOf("Send"), spannableString.toString().indexOf("and let us know") - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour span uses the same range as the clickable span, so the link words stand out
        // in the theme's headline colour.
        spannableString.setSpan(new ForegroundColorSpan(ColorUtil.getAttrColor(getContext(), R.attr.themeColorHeadline)), spannableString.toString().indexOf("Send"), spannableString.toString().indexOf("and let us know") - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        feedbackTextView.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpan would be drawn, but taps on it would never
        // reach onClick.
        feedbackTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Logs the tap and then asks the host's action listener to show the feedback dialog.
     */
    ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(@NonNull View view) {
            Application.log().addUI(TAG, "Show Feedback Dialog", DebugLogLevel.INFO);
            actionListener.showFeedbackDialog();
        }
    };

    /**
     * Both callbacks are left empty, so back presses and data refreshes do nothing on this screen.
     */
    @Override
    public void backAction() {

    }

    @Override
    public void notifyDataRefreshed(boolean silentRefresh) {

    }
}
