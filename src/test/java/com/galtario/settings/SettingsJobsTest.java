/*
 * Robolectric tests that open each settings sub-screen from the profile tab, change one control
 * through SettingsScreen, and check where the change lands: the preferences from
 * Application.preferences(), the engine's settings text read by engine(), the preferences
 * StandInApplication.server() holds for the account, or the activity window. Each test starts from
 * settings(), which builds a new logged-in main screen with SettingsScreen.profile() and walks to
 * one section. The helpers flips and slide wrap the two common gestures. Each tap or drag is
 * followed by Screens.idle, so posted work has run before an assertion reads its result.
 */
package com.galtario.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.activities.LoginActivity;
import com.galtario.controls.MixedRadioGroup;
import com.galtario.fragments.DisplayTracksSelectionFragment;
import com.galtario.fragments.EQFragment;
import com.galtario.fragments.EQPresetsFragment;
import com.galtario.fragments.EditPagesFragment;
import com.galtario.fragments.FSPOptionSelectionFragment;
import com.galtario.fragments.KeepAwakeSelectionFragment;
import com.galtario.fragments.PlayQueueSettingsFragment;
import com.galtario.fragments.TrackSubtitleSelectionFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.equalizer.Preset;
import com.galtario.iblib.ndk.PlayerParameters;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.types.FSPOptions;
import com.galtario.iblib.types.LibraryPages;
import com.galtario.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

/** The settings screens (SettingsFragment and its sub-screens) and what each one changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** The settings the engine stand-in holds, as the playback tests read them. */
    static String engine() {
        try {
            // Finds the static no-argument method named settings on the engine class by name and
            // calls it with a null receiver; setAccessible lets the call reach it whatever its
            // declared visibility.
            java.lang.reflect.Method m = Class.forName("com.galtario.iblib.playback.Engine").getDeclaredMethod("settings");
            m.setAccessible(true);
            return (String) m.invoke(null);
        } catch (ReflectiveOperationException e) {
            // Any lookup or invocation failure is rethrown unchecked, so a test fails at the call
            // and needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static SettingsScreen settings(int section) {
        // Three taps in order: the profile tab's settings button, then the section tab; each tap
        // idles, so the section's views exist when this returns.
        return SettingsScreen.profile().tap(R.id.settings_button).tap(section);
    }

    /** Taps a switch twice and checks the setting it changes follows it. */
    private static void flips(SettingsScreen s, int id, Supplier<Boolean> setting) {
        // toggle returns the switch's checked state after the tap, so the expected setting value
        // is whatever the switch became, not a fixed true or false.
        boolean on = s.toggle(id);
        // The failure message is the switch's resource entry name, so a failing row in a loop of
        // switches names itself.
        assertEquals(s.main.getResources().getResourceEntryName(id), on, setting.get());
        // The second tap must return the opposite state, which proves the switch moved both ways,
        // and it leaves the switch as it was found.
        assertEquals(!on, s.toggle(id));
        assertEquals(!on, setting.get());
    }

    /** Moves a slider as a drag ending on the given step does. */
    private static void slide(SettingsScreen s, int id, int step) {
        SeekBar bar = s.view(id);
        // setProgress by itself reports only a progress change that did not come from the user and
        // never calls onStopTrackingTouch.
        bar.setProgress(step);
        // Calling the registered listener's onStopTrackingTouch delivers the end of a drag, with
        // the progress just set as its final step.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Screens.idle();
    }

    /** 108: shuffle, reset shuffle, repeat, play-queue mode with its prompt, and reordering. */
    @Test
    public void playQueueBehaviour() {
        SettingsScreen s = settings(R.id.settings_tab_play_queue_behavior_button);
        assertNotNull(s.shown(PlayQueueSettingsFragment.class));
        flips(s, R.id.playback_settings_shuffle, () -> Application.preferences().getPlayerShuffle());
        flips(s, R.id.playback_settings_shuffle_auto_disable, () -> Application.preferences().getPlayerResetShuffle());
        // Repeat is stored as an int that a tap moves to another value; only a change is asserted,
        // since how many repeat modes there are is not known here.
        int repeat = Application.preferences().getPlayerRepeat();
        s.tap(R.id.playback_settings_repeat);
        assertNotEquals(repeat, (int) Application.preferences().getPlayerRepeat());
        flips(s, R.id.playback_settings_pq_reorder, () -> Application.preferences().getPlayQueueReordering());
        // Whatever state the mode switch starts in, the preference must follow the first tap.
        boolean mode = s.toggle(R.id.settings_playback_mode_switch);
        assertEquals(mode, Application.preferences().getPlayQueueEnabled());
        // If that tap turned play-queue mode off, a second tap turns it back on, because the
        // prompt row is checked only with the mode on.
        if (!mode) {
            assertTrue(s.toggle(R.id.settings_playback_mode_switch));
        }
        assertEquals(View.VISIBLE, s.view(R.id.settings_playback_mode_prompt_layout).getVisibility());
        // The prompt switch is flipped only after its layout is confirmed visible.
        flips(s, R.id.playback_settings_prompt, () -> Application.preferences().getAskOnAdd());
    }

    /** 109: one queue and radio are sent to the server's preferences. */
    @Test
    public void serverQueueOptions() {
        SettingsScreen s = settings(R.id.settings_tab_play_queue_behavior_button);
        for (int id : new int[]{R.id.playback_settings_pq_one_queue, R.id.playback_settings_pq_use_radio}) {
            // Maps each switch to the key the server stores it under: "radio" for the use-radio
            // switch, "onequeue" for the one-queue switch.
            String name = id == R.id.playback_settings_pq_use_radio ? "radio" : "onequeue";
            Supplier<String> server = () -> StandInApplication.server().preferences(Screens.EMAIL).get(name).getAsString();
            // the value held before the tap: a library refresh during the tap may set the switch back to the stored setting
            String before = server.get();
            s.toggle(id);
            // The server's copy changes some time after the tap, so this polls for up to 20 s for
            // any value other than the one held before, in either direction.
            SettingsScreen.await(() -> !before.equals(server.get()));
        }
    }

    /** 110: replay gain, mono and mute reach the engine; skip low-rated is kept. */
    @Test
    public void soundProcessing() {
        SettingsScreen s = settings(R.id.settings_tab_playback_options_button);
        // Each sound switch is checked in two places: the stored preference and the engine text,
        // where the flag shows as key=1 or key=0.
        boolean gain = s.toggle(R.id.playback_settings_replay_gain);
        assertEquals(gain, Application.preferences().getReplayGain());
        assertTrue(engine(), engine().contains("replaygain=" + (gain ? 1 : 0)));
        boolean mono = s.toggle(R.id.playback_settings_mono);
        assertEquals(mono, Application.preferences().getPlayMono());
        assertTrue(engine(), engine().contains("mono=" + (mono ? 1 : 0)));
        boolean mute = s.toggle(R.id.playback_settings_mute);
        // Mute is read from the player rather than from preferences.
        assertEquals(mute, Application.player().isMuted());
        assertTrue(engine(), engine().contains("mute=" + (mute ? 1 : 0)));
        flips(s, R.id.playback_settings_skip_low_rated, () -> Application.preferences().getSkipLowRatedTracks());
    }

    /** 111: smart pause and its prompt, bypass ducking, Chromecast volume. */
    @Test
    public void smartPauseAndVolume() {
        SettingsScreen s = settings(R.id.settings_tab_playback_options_button);
        boolean on = s.toggle(R.id.playback_settings_smart_pause);
        assertEquals(on, Application.preferences().getSmartPause());
        // As with play-queue mode, a tap that turned smart pause off is undone, so the prompt row
        // is visible before its switch is flipped.
        if (!on) {
            assertTrue(s.toggle(R.id.playback_settings_smart_pause));
        }
        assertEquals(View.VISIBLE, s.view(R.id.playback_settings_smart_pause_prompt_layout).getVisibility());
        flips(s, R.id.playback_settings_smart_pause_prompt, () -> Application.preferences().getSmartPausePrompt());
        flips(s, R.id.playback_settings_duck_volume, () -> Application.preferences().getBypassVolumeDucking());
        flips(s, R.id.playback_settings_cc_volume_control, () -> Application.preferences().getCCVolumeControl());
    }

    /** 112: restrict data closes the play-queue socket and reopens it when lifted. */
    @Test
    public void restrictData() {
        SettingsScreen s = settings(R.id.settings_tab_playback_options_button);
        String session = Application.preferences().getDeviceSessionId();
        // Waits for the session's socket to connect first, so the disconnect awaited later is a
        // real change and not the state before connecting.
        SettingsScreen.await(() -> StandInApplication.server().isConnected(session));
        // Restrict data must be off at the start: the first tap has to turn it on.
        assertTrue(s.toggle(R.id.playback_settings_restrict_data));
        assertTrue(Application.preferences().getRestrictData());
        SettingsScreen.await(() -> !StandInApplication.server().isConnected(session));
        // Lifting the restriction must reopen the socket under the same device session id.
        assertTrue(!s.toggle(R.id.playback_settings_restrict_data));
        SettingsScreen.await(() -> StandInApplication.server().isConnected(session));
    }

    /** 113: notification controls, lock-screen art and auto-open are kept, and the media service is updated. */
    @Test
    public void notificationControls() {
        SettingsScreen s = settings(R.id.settings_tab_playback_options_button);
        // Runs the media service first, so the flip below can be followed by a service start
        // request that getNextStartedService returns.
        Screens.runService();
        flips(s, R.id.playback_settings_android_media_controls, () -> Application.preferences().getUseMediaControls());
        assertNotNull(shadowOf(s.main).getNextStartedService());
        flips(s, R.id.playback_settings_hide_lockscreen_artwork, () -> Application.preferences().getHideLockscreenArtwork());
        flips(s, R.id.playback_settings_auto_navigate_fsp, () -> Application.preferences().getAutoNagivateFsp());
    }

    /** 114-116: crossfade with its time, gapless with trim, skip step, speed, play threshold, sample rate, OpenSL ES. */
    @Test
    public void transitionsSpeedAndSampleRate() {
        SettingsScreen s = settings(R.id.settings_tab_playback_options_button);
        // Index 1 of the transition group is crossfade, as the preferences asserted below show.
        s.choose(R.id.settings_transition_radio_group, 1);
        slide(s, R.id.settings_crossfade_time_seekbar, 4);
        assertTrue(Application.preferences().getPlayerCrossfade());
        // Slider step 4 is expected to store a crossfade time of 5.
        assertEquals(5, (int) Application.preferences().getPlayerCrossfadeTime());
        // The trailing spaces stop a prefix match: "fade=5 " does not match text holding
        // "fade=50".
        assertTrue(engine(), engine().contains("gapless=0 crossfade=1 ") && engine().contains("fade=5 "));
        s.choose(R.id.settings_transition_radio_group, 0);
        assertTrue(Application.preferences().getGapless());
        assertTrue(engine(), engine().contains("gapless=1 crossfade=0 "));
        // The trim row is checked once gapless is chosen, and its switch state is then expected in
        // the engine text.
        assertEquals(View.VISIBLE, s.view(R.id.playback_settings_gapless_trim_layout).getVisibility());
        boolean trim = s.toggle(R.id.playback_settings_trim_gapless);
        assertTrue(engine(), engine().contains("trim=" + (trim ? 1 : 0)));

        slide(s, R.id.settings_skip_ahead_seekbar, 3);
        // Skip-ahead step 3 is expected to store 60; speed step 4 stores 1.5, and play-threshold
        // step 0 stores 25.
        assertEquals(60, (int) Application.preferences().getSkipAheadDuration());
        slide(s, R.id.settings_playback_speed_seekbar, 4);
        assertEquals(1.5, Application.preferences().getPlaybackSpeed(), 0);
        assertTrue(engine(), engine().contains("rate=1.5 "));
        slide(s, R.id.settings_recorded_play_seekbar, 0);
        assertEquals(25, (int) Application.preferences().getRecordPlayThreshold());

        s.choose(R.id.settings_sample_rate_radio_group, 1);
        // Radio index 1 is expected to store sampleRates[2]; the restart test expects the same
        // offset of one, with index 2 giving sampleRates[3].
        assertEquals(PlayerParameters.sampleRates[2].getRate(), Application.preferences().getSampleRate());
        // The engine text is compared with the rate a new PlayerParameters reports, not with the
        // stored preference.
        assertTrue(engine(), engine().contains("samplerate=" + new PlayerParameters().getSampleRate() + " "));
        flips(s, R.id.playback_settings_force_sles, () -> Application.preferences().getForceSLES());
    }

    /** 117: the equaliser: switched on, a preset chosen, a band dragged (saved as custom). */
    @Test
    public void equaliser() {
        SettingsScreen s = settings(R.id.settings_tab_playback_options_button).tap(R.id.playback_settings_eq);
        assertNotNull(s.shown(EQFragment.class));
        boolean on = s.toggle(R.id.equalizer_switch);
        assertEquals(on, Application.preferences().getEQEnabled());
        // startsWith requires the EQ flag to come first in the engine text.
        assertTrue(engine(), engine().startsWith("eq=" + (on ? 1 : 0)));
        s.tap(R.id.equalizer_presets);
        assertNotNull(s.shown(EQPresetsFragment.class));
        ViewGroup presets = s.view(R.id.eq_button_view);
        // Taps the third preset button and expects the third entry of Preset.getPresets() to
        // become current.
        presets.getChildAt(2).performClick();
        Screens.idle();
        assertEquals((int) Preset.getPresets()[2].getId(), (int) Application.preferences().getEQCurrent());

        View bar = s.view(R.id.eq_freq_03).findViewById(R.id.eq_seek_bar);
        // Touch-down point: one pixel below the top of band 3's thumb, so the touch lands on it.
        float y = bar.findViewById(R.id.eq_slider_bar_thumb).getY() + 1;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up at x 10, with the move and the release 40 px above the down point;
            // moving a band is expected to make the custom preset current.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? y : y - 40, 0));
        }
        Screens.idle();
        assertEquals((int) Preset.getPreset(Preset.CUSTOM).getId(), (int) Application.preferences().getEQCurrent());
        float db = Preset.loadCustom().getDB(3);
        // The engine text carries the band's dB with up to five decimals and no trailing zeros:
        // 3.5 appears as ":3.5" and 4.0 as ":4".
        assertTrue(engine(), engine().contains(":" + new java.text.DecimalFormat("0.#####").format(db)));
    }

    /** 118: the library, display and rating options are kept; display mode and rating types too. */
    @Test
    public void libraryDisplayAndRatingOptions() {
        SettingsScreen s = settings(R.id.settings_tab_library_display_options_button);
        var p = Application.preferences();
        // Pairs each switch id with the getter of its setting; the array holds Objects, so each
        // row is cast back before use.
        Object[][] switches = {
                {R.id.library_settings_hide_empty_playlists, (Supplier<Boolean>) p::getHideEmptyPlaylists},
                {R.id.library_settings_ignore_prefix, (Supplier<Boolean>) p::getIgnorePrefix},
                {R.id.library_settings_disable_marquee, (Supplier<Boolean>) p::getDisableMarquee},
                {R.id.library_settings_blur_effect, (Supplier<Boolean>) p::getBlurEffect},
                {R.id.library_settings_transparent_widget, (Supplier<Boolean>) p::getTransparentWidget},
                {R.id.library_settings_play_artist_artwork, (Supplier<Boolean>) p::getPlayArtwork},
                {R.id.library_settings_show_artist_artwork, (Supplier<Boolean>) p::getShowArtistArtwork},
                {R.id.library_settings_show_track_numbers, (Supplier<Boolean>) p::getShowTrackNumbers},
                {R.id.library_settings_show_track_numbers_as_float, (Supplier<Boolean>) p::getShowTrackNumbersAsFloat},
                {R.id.library_settings_hide_ratings_switch, (Supplier<Boolean>) p::getHideRatings},
                {R.id.library_settings_hide_ratings_player_switch, (Supplier<Boolean>) p::getHideRatingsPlayer},
                {R.id.library_settings_swap_ratings_switch, (Supplier<Boolean>) p::getSwapRatings},
                {R.id.library_settings_save_container_sort_switch, (Supplier<Boolean>) p::getSaveContainerSort},
                {R.id.library_settings_show_scrollbar, (Supplier<Boolean>) p::getShowScrollbar},
                {R.id.library_settings_show_additional_artists_switch, (Supplier<Boolean>) p::getShowAdditionalArtists},
                {R.id.library_settings_show_additional_genres_switch, (Supplier<Boolean>) p::getShowAdditionalGenres},
                {R.id.library_settings_show_track_download_icons, (Supplier<Boolean>) p::getShowTrackDownloadIcons},
        };
        for (Object[] row : switches) {
            @SuppressWarnings("unchecked") Supplier<Boolean> setting = (Supplier<Boolean>) row[1];
            flips(s, (Integer) row[0], setting);
        }
        // flips leaves every switch as it found it, so ignore prefix is turned on here if it
        // started off, before the prefix list is edited.
        if (!p.getIgnorePrefix()) {
            s.toggle(R.id.library_settings_ignore_prefix);
        }
        android.widget.EditText prefixes = s.view(R.id.library_settings_ignore_prefix_list);
        prefixes.requestFocus();
        prefixes.setText("the, a, le");
        // The assertion message is the stored list itself, so a failure shows what was actually
        // saved.
        assertTrue(p.getIgnorePrefixList(), p.getIgnorePrefixList().contains("le"));
        boolean tiles = p.getTileMode();
        // Index 0 is tile mode and index 1 is not: with tiles on, choosing 1 must turn them off.
        s.choose(R.id.settings_display_mode_radio_group, tiles ? 1 : 0);
        assertEquals(!tiles, p.getTileMode());
        int trackType = p.getTrackRatingType();
        // 1 - type swaps a rating type of 0 and 1, choosing whichever of the two radio entries is
        // not current.
        s.choose(R.id.settings_track_rating_mode_radio_group, 1 - trackType);
        assertEquals(1 - trackType, (int) p.getTrackRatingType());
        int albumType = p.getAlbumRatingType();
        s.choose(R.id.settings_album_rating_mode_radio_group, 1 - albumType);
        assertEquals(1 - albumType, (int) p.getAlbumRatingType());

        s.tap(R.id.library_settings_refresh_library_button);
        // Polls until no fragment tagged ProgressDialogFragment is left on the main screen.
        SettingsScreen.await(() -> s.main.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment") == null);
    }

    /** 119: track subtitles, full-screen player buttons and library pages are kept as chosen. */
    @Test
    public void subtitlesPlayerButtonsAndPages() {
        SettingsScreen s = settings(R.id.settings_tab_library_display_options_button).tap(R.id.settings_track_subtitle_layout);
        assertNotNull(s.shown(TrackSubtitleSelectionFragment.class));
        // Choosing subtitle row 1 must change the stored subtitle type.
        int subtitles = Application.preferences().getTrackSubtitleType();
        s.row(R.id.track_subtitle_selection_list_view, 1);
        assertNotEquals(subtitles, Application.preferences().getTrackSubtitleType());
        s.back().tap(R.id.settings_fsp_options_layout);
        assertNotNull(s.shown(FSPOptionSelectionFragment.class));
        // The full-screen player options are loaded from storage before and after the tap, so the
        // comparison reads the saved state, not the screen.
        FSPOptions before = new FSPOptions();
        before.load();
        s.row(R.id.fsp_option_selection_list_view, 0);
        FSPOptions after = new FSPOptions();
        after.load();
        assertNotEquals(before.get(0).isEnabled(), after.get(0).isEnabled());
        s.back().tap(R.id.settings_library_pages_layout);
        assertNotNull(s.shown(EditPagesFragment.class));
        LibraryPages pages = new LibraryPages();
        pages.load();
        boolean first = pages.get(0).isEnabled();
        s.row(R.id.edit_pages_list_view, 0);
        // Reloading the same LibraryPages object re-reads the stored pages after the tap.
        pages.load();
        assertEquals(!first, pages.get(0).isEnabled());
    }

    /** 120: show downloaded tracks only (uncached tracks leave the queue), then all; keep the screen awake always. */
    @Test
    public void showTracksAndKeepAwake() {
        SettingsScreen s = settings(R.id.settings_tab_library_display_options_button);
        // Two track ids are queued before the choice; neither is downloaded, so showing downloaded
        // tracks only must empty the queue.
        Application.queue().add(new Long[]{31L, 32L}, QueueType.QUEUE);
        s.tap(R.id.settings_display_tracks_layout);
        assertNotNull(s.shown(DisplayTracksSelectionFragment.class));
        s.row(R.id.display_tracks_list_view, 0);
        assertTrue(Application.preferences().getDownloadOnly());
        assertEquals(0, Application.queue().getPlaylist().size());
        // Row 2 is all tracks, which clears both the downloaded-only and the not-downloaded-only
        // setting.
        s.row(R.id.display_tracks_list_view, 2);
        assertTrue(!Application.preferences().getDownloadOnly() && !Application.preferences().getNonDownloadedOnly());
        s.back().tap(R.id.settings_keep_awake_layout);
        assertNotNull(s.shown(KeepAwakeSelectionFragment.class));
        // Row 2 stores keep-awake value 2, which must set the window's keep-screen-on flag, and
        // row 0 must clear it.
        s.row(R.id.keep_awake_list_view, 2);
        assertEquals(2, (int) Application.preferences().getKeepAwake());
        assertTrue((s.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        s.row(R.id.keep_awake_list_view, 0);
        assertEquals(0, s.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Settings kept across a restart: the new process shows them on the screen and starts the engine with them. */
    @Test
    public void settingsKeptAcrossRestart() {
        SettingsScreen s = settings(R.id.settings_tab_playback_options_button);
        // Three settings of three kinds are changed before the restart: a switch, a radio choice
        // and a slider.
        boolean mono = s.toggle(R.id.playback_settings_mono);
        s.choose(R.id.settings_sample_rate_radio_group, 2);
        slide(s, R.id.settings_skip_ahead_seekbar, 4);
        // Finishing the activity, ending the service and calling the application's onCreate again
        // make up the restart.
        s.main.finish();
        Application.player().setMono(!mono); // the new process's engine starts from its defaults
        Screens.endService();
        RuntimeEnvironment.getApplication().onCreate();
        Screens.launch(LoginActivity.class);
        // Uses of rather than profile, so the socket, Glide and storage set up by profile are not
        // reset before the restarted screen is read.
        SettingsScreen again = SettingsScreen.of(Screens.main().get()).tap(R.id.settings_button).tap(R.id.settings_tab_playback_options_button);
        assertEquals(mono, ((CompoundButton) again.view(R.id.playback_settings_mono)).isChecked());
        // Because the engine was set the other way before the restart, this passes only if startup
        // applies the kept mono setting.
        assertTrue(engine(), engine().contains("mono=" + (mono ? 1 : 0)));
        // Radio index 2 was chosen before the restart, so sampleRates[3] is expected.
        assertEquals(PlayerParameters.sampleRates[3].getRate(), Application.preferences().getSampleRate());
        // Idles before reading the radio group and the slider, which are then expected to show
        // index 2 and step 4.
        Screens.idle();
        assertEquals(2, ((MixedRadioGroup) again.view(R.id.settings_sample_rate_radio_group)).getIndex());
        assertEquals(4, ((SeekBar) again.view(R.id.settings_skip_ahead_seekbar)).getProgress());
    }
}
