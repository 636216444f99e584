/*
 * Builds the account and settings tab: it inflates the layout, wires section buttons to navigation
 * callbacks, shows library statistics and builds a user-chosen set of shortcut controls.
 * onCreateView looks up every view, sets static labels and placeholders, then calls setupShortcuts
 * to fill the shortcuts container. notifyDataRefreshed, also run from onViewStateRestored,
 * refreshes counts, badges, the play queue view and switch states. Two background tasks deliver
 * the artist count and library size later through callbacks. Shortcut switches exist only when
 * their shortcut is enabled, so code that touches them checks for null first.
 */
package com.galtario.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.TouchPulseAnimator;
import com.galtario.controls.EqualizerSetting;
import com.galtario.controls.MixedRadioGroup;
import com.galtario.controls.PlayQueueView;
import com.galtario.controls.SettingsSectionButton;
import com.galtario.controls.SettingsSwitch;
import com.galtario.controls.SettingsSwitchAudioQuality;
import com.galtario.controls.SettingsSwitchDisplayTracks;
import com.galtario.controls.SettingsSwitchNightMode;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.Application;
import com.galtario.iblib.Shortcuts;
import com.galtario.iblib.api.endpoints.EndpointManager;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.util.StringUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.tasks.CalculateArtistCountTask;
import com.galtario.tasks.CalculateLibrarySizeTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every navigation and setting change goes through actionListener, which this class uses but does
 * not declare; the fields below stay null until onCreateView assigns them.
 */
public class SettingsTabFragment extends BaseFragment {

    /**
     * Used as the tag for every UI log entry written here.
     */
    public static String TAG = SettingsTabFragment.class.getSimpleName();

    /**
     * Root view from onCreateView; notifyDataRefreshed treats null here as "views not built yet"
     * and does nothing.
     */
    private View view;

    private TextView emailTextView;

    private LinearLayout shortcutsLayout;
    private ImageButton shortcutsAddButton;
    private SettingsSectionButton shortcutsSectionButton;


    /**
     * Starts GONE in onCreateView and is then shown only while playQueueView reports it is
     * showing.
     */
    public View playQueueStatusPadding;
    private PlayQueueView playQueueView;

    /**
     * Statistic rows; onCreateView gives them placeholder values, which notifyDataRefreshed
     * replaces, the artist and size rows asynchronously. debugButton is only given a title and
     * click action for testers.
     */
    public SettingsSectionButton tracksButton, playlistsButton, downloadsButton, artistsButton,
            playsButton, albumsButton, sizeButton, debugButton;

    private SettingsSectionButton settingsButton;
    private SettingsSectionButton uploadButton;

    private SettingsSectionButton notificationButton;
    private SettingsSectionButton feedbackSectionButton;
    private SettingsSectionButton versionHistoryButton;

    private View premiumSeparator;
    private Button premiumButton;

    private Button logoutButton;

    /**
     * These are created in setupShortcuts only when the matching shortcut is enabled and stay null
     * otherwise.
     */
    private SettingsSwitchDisplayTracks settingsSwitchDisplayTracks;
    private SettingsSwitchAudioQuality settingsSwitchAudioQuality;
    private SettingsSwitch replayGainSettingsSwitch, settingsSwitchMono;
    private EqualizerSetting equalizerSetting;
    SettingsSwitch showOnlyDownloadedSettingsSwitch;
    private SettingsSectionButton manageAccount;


    /**
     * Refills all values after state restore, which would otherwise leave the placeholders set in
     * onCreateView.
     */
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        notifyDataRefreshed(false);
    }

    public void backAction() {
    }

    /**
     * Returns early when the fragment is detached (getResources needs an attached fragment) or
     * before onCreateView has run, since every field used below is looked up there.
     */
    public void notifyDataRefreshed(boolean scrollToTop) {
        if (!isAdded() || view == null)
            return;

        emailTextView.setText(getResources().getString(R.string.account_email, BroadcastApplication.preferences().getUserEmail()));

        // The track count comes from JsonLookup but only when a "tracks" table exists; with no
        // table the row shows "0".
        tracksButton.setValue(String.format(
                Locale.getDefault(),
                "%d",
                (BroadcastApplication.db().getTable("tracks") != null ? JsonLookup.getLibraryTrackCount() : 0)
        ));

        // Uses the size of the "playlists" table, or 0 when the table is missing.
        playlistsButton.setValue(String.format(
                Locale.getDefault(),
                "%d",
                (BroadcastApplication.db().getTable("playlists") != null ? BroadcastApplication.db().getTable("playlists").size() : 0)
        ));

        // Downloads are counted as the number of entries the cache reports.
        downloadsButton.setValue(String.format(Locale.getDefault(), "%d", BroadcastApplication.cache().getAllCached().size()));

        // A new task starts on every refresh; until the first result arrives the row keeps the
        // "Calculating..." placeholder, and each result overwrites the previous value.
        new CalculateArtistCountTask(
                (int result) -> {
                    if (artistsButton != null)
                        artistsButton.setValue(String.format(Locale.getDefault(), "%d", result));
                }
        ).execute();

        // Plays come from a stored counter in preferences, not from the database.
        playsButton.setValue(String.format(Locale.getDefault(), "%d", BroadcastApplication.preferences().getPlaysCount()));
        albumsButton.setValue(String.format(Locale.getDefault(), "%d",
                (BroadcastApplication.db().getTable("albums") != null ? BroadcastApplication.db().getTable("albums").size() : 0)
        ));

        // The size arrives asynchronously and is formatted by StringUtil.getFileSize before
        // display.
        new CalculateLibrarySizeTask(result -> {
            if (sizeButton != null) {
                sizeButton.setValue(StringUtil.getFileSize(result));
            }
        }).execute();

        manageAccount.set(getResources().getString(R.string.ib_manage_account_and_membership), null, null, (View v) -> actionListener.showManageAccount(null, false));

        // Hides the icon and redraws the queue before its visibility is read, so the padding below
        // matches the queue's current state.
        playQueueView.setShowIcon(false);
        playQueueView.update();

        if (playQueueView.isShowing()) {
            playQueueStatusPadding.setVisibility(View.VISIBLE);
        } else {
            playQueueStatusPadding.setVisibility(View.GONE);
        }

        // Collects labels for the active library filters in a fixed order; for example, with
        // download-only and hidden empty playlists on, the button gets those two labels, and with
        // none on it gets an empty array.
        List<String> activeList = new ArrayList<String>();

        if (Application.preferences().getDownloadOnly()) {
            activeList.add(getResources().getString(R.string.ib_show_only_downloaded_status));
        }

        if (Application.preferences().getHideEmptyPlaylists()) {
            activeList.add(getResources().getString(R.string.ib_empty_playlists_hidden_status));
        }

        if (Application.preferences().getNonDownloadedOnly()) {
            activeList.add(getResources().getString(R.string.ib_show_only_non_downloaded_status));
        }

        settingsButton.setActiveList(activeList.toArray(new String[0]));

        // Shows the unread count as a badge; with zero unread the badge is cleared by passing
        // null.
        int unreadMessageCount = Messages.countUnread();
        if (unreadMessageCount > 0) {
            feedbackSectionButton.setHighlight(String.format(Locale.getDefault(), "%d", unreadMessageCount));
        } else {
            feedbackSectionButton.setHighlight(null);
        }
        // Null when the show-only-downloaded shortcut is not enabled.
        if (settingsSwitchDisplayTracks != null)
            settingsSwitchDisplayTracks.update();

        // Same badge rule as the feedback button: a count above zero is shown, otherwise the badge
        // is cleared.
        int alertCount = BroadcastApplication.notificationHistory().getWaitingAlertCount();
        if (alertCount > 0) {
            notificationButton.setHighlight(String.format(Locale.getDefault(), "%d", alertCount));
        } else {
            notificationButton.setHighlight(null);
        }

        // Both calls do nothing when their shortcut switch was not created.
        updateReplayGain();
        updateMono();
    }

    /**
     * Inflates without attaching to the container (false), leaving attachment to the fragment
     * framework.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_tab, container, false);

        // Sizes the top spacer to the status bar height; the cast assumes the view's context is an
        // Activity.
        view.findViewById(R.id.settings_tab_top_padding).getLayoutParams().height = SystemUtil.getStatusBarHeight(view.getContext(), ((Activity) view.getContext()).getWindow());

        // When the system reports a positive stable top inset, it replaces the status bar height
        // set above; the insets are returned with the stable part consumed.
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                if (insets.getStableInsetTop() > 0)
                    view.findViewById(R.id.settings_tab_top_padding).getLayoutParams().height = insets.getStableInsetTop();
                return insets.consumeStableInsets();
            }
        });

        // Reserves a fixed bottom gap from a dimension resource.
        view.findViewById(R.id.settings_tab_bottom_padding).getLayoutParams().height =
                view.getResources().getDimensionPixelSize(R.dimen.bottom_padding_container_list_list);


        emailTextView = view.findViewById(R.id.settings_tab_email_value);

        // Buttons that only navigate get a title, no icon and no value; the four arguments of set
        // are title, drawable, value text and click listener, as the statistic rows below show.
        SettingsSectionButton myDevicesButton = view.findViewById(R.id.settings_tab_my_devices_button);
        myDevicesButton.set(getResources().getString(R.string.ib_my_devices), null, null, (View v) -> actionListener.showMyDevices());

        settingsButton = view.findViewById(R.id.settings_button);
        settingsButton.set(getResources().getString(R.string.ib_settings), null, null, (View v) -> actionListener.showSettings());

        manageAccount = view.findViewById(R.id.settings_tab_manage_account_button);
        manageAccount.set(getResources().getString(R.string.ib_manage_account_and_membership), null, null, (View v) -> actionListener.showManageAccount(null, false));

        notificationButton = view.findViewById(R.id.settings_tab_notification_history_button);
        notificationButton.set(getResources().getString(R.string.ib_notification_history), null, null, (View v) -> actionListener.showNotificationHistory());

        SettingsSectionButton achievementButton = view.findViewById(R.id.settings_tab_achievements_button);
        achievementButton.set(getResources().getString(R.string.ib_achievements), null, null, (View v) -> actionListener.showAchievements());

        feedbackSectionButton = view.findViewById(R.id.settings_tab_full_feedback_button);
        feedbackSectionButton.set(getResources().getString(R.string.ib_feedback), null, null, (View v) -> actionListener.showFeedbackDialog());

        versionHistoryButton = view.findViewById(R.id.settings_tab_version_history_button);
        // Opens the version history URL from EndpointManager in a web page titled with the same
        // string as the button.
        versionHistoryButton.set(getResources().getString(R.string.ib_version_history), null, null, (View v) -> actionListener.showWebPage(EndpointManager.getVersionHistoryUrl(), getResources().getString(R.string.ib_version_history), false));

        SettingsSectionButton faqButton = view.findViewById(R.id.settings_tab_faq_button);
        // The help centre address is read from the API's endpoint list when the button is clicked,
        // not when it is set up.
        faqButton.set(getResources().getString(R.string.ib_help_faq), null, null, (View v) -> actionListener.showWebBrowser(Application.api().getEndpointManager().getEndpoints().getHelpCenter()));

        playQueueView = view.findViewById(R.id.settings_tab_home_play_queue_view);

        logoutButton = view.findViewById(R.id.settings_tab_logout_button);
        // Logs the tap before delegating, so the log entry is written even if the logout screen
        // fails to open.
        logoutButton.setOnClickListener((View v) -> {
            Application.log().addUI(TAG, "Logout", DebugLogLevel.INFO);
            actionListener.showLogout();
        });

        // The touch listener adds the pulse effect; the click listener above still receives the
        // click.
        logoutButton.setOnTouchListener(new TouchPulseAnimator(logoutButton));

        // Hidden until notifyDataRefreshed finds the play queue showing.
        playQueueStatusPadding = view.findViewById(R.id.settings_tab_home_play_queue_view_padding);
        playQueueStatusPadding.setVisibility(View.GONE);

        // Both the section button and the compact add button open the shortcuts screen;
        // setupShortcuts decides which one is visible.
        shortcutsSectionButton = view.findViewById(R.id.settings_tab_add_shortcut_section_button);
        shortcutsSectionButton.set(getResources().getString(R.string.ib_add_shortcuts), null, null, (View v) -> actionListener.showShortcuts());

        shortcutsAddButton = view.findViewById(R.id.settings_tab_add_shortcut_image_button);
        shortcutsAddButton.setOnClickListener((View v) -> actionListener.showShortcuts());

        shortcutsLayout = view.findViewById(R.id.settings_tab_shortcuts_layout);

        tracksButton = view.findViewById(R.id.settings_tab_tracks_button);
        // The statistic rows show "0" until notifyDataRefreshed runs; artists show
        // "Calculating..." until its task returns.
        tracksButton.set(getResources().getString(R.string.ib_tracks), R.drawable.i_track, "0", null);

        playlistsButton = view.findViewById(R.id.settings_tab_playlists_button);
        playlistsButton.set(getResources().getString(R.string.ib_playlists), R.drawable.i_playlist, "0", null);

        downloadsButton = view.findViewById(R.id.settings_tab_downloads_button);
        downloadsButton.set(getResources().getString(R.string.ib_downloads), R.drawable.i_download_cloud, "0", null);

        artistsButton = view.findViewById(R.id.settings_tab_artists_button);
        artistsButton.set(getResources().getString(R.string.ib_artists), R.drawable.i_artists, "Calculating...", null);

        playsButton = view.findViewById(R.id.settings_tab_plays_button);
        playsButton.set(getResources().getString(R.string.ib_plays), R.drawable.i_play, "0", null);

        albumsButton = view.findViewById(R.id.settings_tab_albums_button);
        albumsButton.set(getResources().getString(R.string.ib_albums), R.drawable.i_album, "0", null);

        sizeButton = view.findViewById(R.id.settings_tab_size_button);
        sizeButton.set(getResources().getString(R.string.ib_size), R.drawable.i_library_size, "0", null);

        // Shows the client agent string; a long press opens the debug dialog for any user, and
        // returning false reports the long click as not consumed.
        TextView versionNumberTextView = view.findViewById(R.id.settings_tab_version);
        versionNumberTextView.setText(getResources().getString(R.string.application_title, BroadcastApplication.getClientAgent()));
        versionNumberTextView.setOnLongClickListener((View v) -> {
            Application.log().addUI(TAG, "Version", DebugLogLevel.INFO);
            actionListener.showDebugDialog();
            return false;
        });


        // Testers get a working debug log row; for everyone else the row is removed from layout
        // with GONE.
        debugButton = view.findViewById(R.id.settings_tab_debug_button);

        if (Application.preferences().getUserIsTester()) {
            debugButton.set(getResources().getString(R.string.ib_debug_log), null, null, (View v) -> {
                Application.log().addUI(TAG, "Debug", DebugLogLevel.INFO);
                actionListener.showDebugDialog();
            });

        } else {
            debugButton.setVisibility(View.GONE);
        }

        // Premium users see neither the separator nor the upgrade button; the button opens account
        // management with true as the second argument, unlike the false passed by the manage
        // account row.
        premiumSeparator = view.findViewById(R.id.settings_tab_premium_separator);

        premiumButton = view.findViewById(R.id.settings_tab_premium_button);
        premiumButton.setOnClickListener((View v) -> {
            Application.log().addUI(TAG, "Go Premium", DebugLogLevel.INFO);
            actionListener.showManageAccount(null, true);
        });

        if (Application.preferences().getUserIsPremium()) {
            premiumSeparator.setVisibility(View.GONE);
            premiumButton.setVisibility(View.GONE);
        }

        ((PlayQueueView) view.findViewById(R.id.settings_tab_home_play_queue_view)).setShowIcon(false);
        ((PlayQueueView) view.findViewById(R.id.settings_tab_home_play_queue_view)).update();

        // Must run last, because it uses shortcutsLayout, shortcutsAddButton and
        // shortcutsSectionButton assigned above.
        setupShortcuts();

        return view;
    }


    /**
     * Rebuilds the shortcut controls in a fixed order: display tracks, night mode, equalizer,
     * replay gain, audio quality, mono. count records how many controls were added, so a separator
     * goes before every control except the first; with only night_mode and mono enabled the result
     * is night mode, a separator, then mono.
     */
    public void setupShortcuts() {

        // toggle add/section
        if (Shortcuts.getCount() > 0) {
            // With at least one shortcut the compact add button is shown; with none the full
            // section button invites adding one.
            shortcutsAddButton.setVisibility(View.VISIBLE);
            shortcutsSectionButton.setVisibility(View.GONE);
        } else {
            shortcutsAddButton.setVisibility(View.GONE);
            shortcutsSectionButton.setVisibility(View.VISIBLE);
        }

        // Clearing first keeps repeated calls from stacking duplicate controls.
        shortcutsLayout.removeAllViews();

        // The dimension is truncated to whole pixels and used as top and bottom padding for each
        // control.
        int spacer = (int) getResources().getDimension(R.dimen.inner_margin_small);

        int count = 0;

        // libraries

        if (Shortcuts.isShortcut("show_only_downloaded")) {
            settingsSwitchDisplayTracks = new SettingsSwitchDisplayTracks(getContext());
            settingsSwitchDisplayTracks.setPadding(0, spacer, 0, spacer);
            shortcutsLayout.addView(settingsSwitchDisplayTracks);

            count++;
        }

        // themes

        if (Shortcuts.isShortcut("night_mode")) {

            if (count > 0)
                shortcutsLayout.addView(createSeparatorView());

            SettingsSwitchNightMode settingsSwitchNightMode = new SettingsSwitchNightMode(getContext());
            // Selection ids 0, 1 and 2 pass -1, 1 and 2 to setNightMode (logged as SYSTEM, DAY and
            // NIGHT); ids 3, 4 and 5 pass 1, 2 and 3 to setCustomTheme. Any other id matches no
            // case and does nothing.
            settingsSwitchNightMode.setListener(new MixedRadioGroup.MixedRadioGroupListener() {
                public void onSelected(int id) {
                    // ids 0-2 select a night mode, 3-5 a custom theme
                    switch (id) {
                        case 0:
                            Application.log().addUI(TAG, "Night mode changed to SYSTEM", DebugLogLevel.INFO);
                            actionListener.setNightMode(-1);
                            break;
                        case 1:
                            Application.log().addUI(TAG, "Night mode changed to DAY", DebugLogLevel.INFO);
                            actionListener.setNightMode(1);
                            break;
                        case 2:
                            Application.log().addUI(TAG, "Night mode changed to NIGHT", DebugLogLevel.INFO);
                            actionListener.setNightMode(2);
                            break;
                        case 3:
                            Application.log().addUI(TAG, "Theme set to LIGHTS OUT", DebugLogLevel.INFO);
                            actionListener.setCustomTheme(1);
                            break;
                        case 4:
                            Application.log().addUI(TAG, "Theme set to MATERIAL COLORS", DebugLogLevel.INFO);
                            actionListener.setCustomTheme(2);
                            break;
                        case 5:
                            Application.log().addUI(TAG, "Theme set to DYNAMIC COLORS", DebugLogLevel.INFO);
                            actionListener.setCustomTheme(3);
                            break;
                    }
                }

                public void onReselected(int id) {

                }

                public void onDisabled() {

                }
            });

            settingsSwitchNightMode.setPadding(0, spacer, 0, spacer);
            shortcutsLayout.addView(settingsSwitchNightMode);

            count++;
        }

        // audio

        if (Shortcuts.isShortcut("eq_settings")) {

            if (count > 0)
                shortcutsLayout.addView(createSeparatorView());

            // A local control whose listener opens the equalizer screen; no field keeps it.
            EqualizerSetting equalizerSetting = new EqualizerSetting(getContext());
            equalizerSetting.setListener(() -> actionListener.showEQ());
            equalizerSetting.setPadding(0, spacer, 0, spacer);
            shortcutsLayout.addView(equalizerSetting);

            count++;
        }

        if (Shortcuts.isShortcut("replay_gain")) {

            if (count > 0)
                shortcutsLayout.addView(createSeparatorView());

            // The field is assigned before updateReplayGain, which does nothing while it is null.
            replayGainSettingsSwitch = new SettingsSwitch(getContext());
            updateReplayGain();
            replayGainSettingsSwitch.setPadding(0, spacer, 0, spacer);
            shortcutsLayout.addView(replayGainSettingsSwitch);

            count++;
        }

        if (Shortcuts.isShortcut("audio_quality")) {

            if (count > 0)
                shortcutsLayout.addView(createSeparatorView());


            // Kept in a field but not refreshed by notifyDataRefreshed.
            settingsSwitchAudioQuality = new SettingsSwitchAudioQuality(getContext());
            settingsSwitchAudioQuality.setPadding(0, spacer, 0, spacer);
            shortcutsLayout.addView(settingsSwitchAudioQuality);

            count++;
        }

        if (Shortcuts.isShortcut("mono")) {

            if (count > 0)
                shortcutsLayout.addView(createSeparatorView());


            // Last in the order, so count is not increased afterwards; updateMono binds it once
            // the field is set.
            settingsSwitchMono = new SettingsSwitch(getContext());
            updateMono();
            settingsSwitchMono.setPadding(0, spacer, 0, spacer);
            shortcutsLayout.addView(settingsSwitchMono);
        }
    }


    /**
     * Wraps the context in the settings_separator style so the plain View picks up that style's
     * attributes, and sets a minimum height of one pixel.
     */
    public View createSeparatorView() {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.settings_separator);
        View view = new View(contextThemeWrapper, null, 0);
        view.setMinimumHeight(1);

        return view;
    }

    /**
     * Rebinds the switch to the current replay gain preference on each call, so
     * notifyDataRefreshed keeps it in step. The click handler reads the state from the clicked
     * view cast to SwitchThemed, passes it to setReplayGain and logs an "on" or "off" analytics
     * event.
     */
    public void updateReplayGain() {
        if (replayGainSettingsSwitch != null)
            replayGainSettingsSwitch.set(
                    R.string.ib_replay_gain,
                    R.string.ib_replay_gain_descr,
                    Application.preferences().getReplayGain(),
                    (View v) -> {

                        Application.log().addUI(TAG, "Replay Gain Settings: " + ((SwitchThemed) v).isChecked(), DebugLogLevel.INFO);
                        actionListener.setReplayGain(((SwitchThemed) v).isChecked());

                        if (((SwitchThemed) v).isChecked()) {
                            AnswersManager.logEvent("replay_gain", "library_display_options", "on");
                        } else {
                            AnswersManager.logEvent("replay_gain", "library_display_options", "off");
                        }

                    }
            );
    }

    /**
     * Like updateReplayGain but for mono playback, with a UI log entry and no analytics event.
     */
    public void updateMono() {
        if (settingsSwitchMono != null) {
            settingsSwitchMono.set(
                    R.string.ib_mono,
                    R.string.ib_mono_descr,
                    Application.preferences().getPlayMono(),
                    (View v) -> {

                        Application.log().addUI(TAG, "Mono Settings: " + ((SwitchThemed) v).isChecked(), DebugLogLevel.INFO);
                        actionListener.setMono(((SwitchThemed) v).isChecked());
                    }
            );
        }
    }
}
