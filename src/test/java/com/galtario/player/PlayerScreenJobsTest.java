package com.galtario.player;

import static com.galtario.player.PlayerSteps.await;
import static com.galtario.player.PlayerSteps.playAlbum;
import static com.galtario.player.PlayerSteps.playing;
import static com.galtario.player.PlayerSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.EQFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.fragments.MoreOptionsFragment;
import com.galtario.fragments.MyDevicesSelectorFragment;
import com.galtario.fragments.SelectPlaybackRateDialog;
import com.galtario.fragments.SleepTimerFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.SleepTimer;
import com.galtario.iblib.types.FSPOptionType;
import com.galtario.iblib.types.FSPOptions;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.util.StringUtil;
import com.google.android.material.tabs.TabLayout;
import com.galtario.start.Screens;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

/** The mini player and the full-screen player (Now Playing), from their views. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenJobsTest {

    /**
     * Assigned at the start of every test by playAlbum; the helpers below read it and would
     * dereference null before that.
     */
    private MainActivity main;

    /**
     * Shows Now Playing, lets the screens settle, and returns the added fragment, or null if it
     * never appeared.
     */
    private FullscreenPlayerFragment openPlayer() {
        main.showNowPlaying();
        Screens.idle();
        return shown(main, FullscreenPlayerFragment.class);
    }

    /**
     * Looks the id up in the whole activity window (root null), so the view must be shown there;
     * views inside a sheet need PlayerSteps.click with the sheet's own root.
     */
    private void click(int id) {
        PlayerSteps.click(main, null, id);
    }

    /** Pause from the mini player (a smart-pause bookmark is kept), play from Now Playing. */
    @Test
    public void playAndPause() {
        main = playAlbum();
        // With smart pause on, pausing keeps a bookmark for the paused track, which the check
        // below looks up by track 31.
        Application.preferences().setSmartPause(true);
        click(R.id.mini_player_control_pause);
        // Both the player stopping and the mini player swapping in its play button are awaited,
        // since the view catches up asynchronously.
        await(10, () -> !Application.player().isPlaying() && main.findViewById(R.id.mini_player_control_play).isShown());
        assertFalse(Application.player().getPlayState());
        assertNotNull(Application.smartPause().getPaused(31L));

        // Resume goes through Now Playing's play button, so both screens' controls are exercised.
        openPlayer();
        click(R.id.player_play_button);
        await(10, () -> playing(31));
    }

    /** Next and previous from Now Playing's buttons, and a swipe of its artwork, move through the queue. */
    @Test
    public void nextAndPrevious() {
        main = playAlbum();
        openPlayer();
        click(R.id.player_next_button);
        await(15, () -> playing(32));
        click(R.id.player_previous_button);
        await(15, () -> playing(31));
        // Paused first, so the wait below needs the swipe to move to track 32 and leave it
        // playing.
        click(R.id.player_pause_button);
        View art = main.findViewById(R.id.fullscreen_player_play_queue_swiper);
        // One down time t is shared by every event of the gesture, and the event times step 0, 50
        // and 100 ms.
        long t = SystemClock.uptimeMillis();
        float y = art.getHeight() / 2f;
        // Starting at 90% of the width and moving to 80% then 10% at mid height gives a
        // right-to-left drag of 80% of the width, awaited below to land on track 32.
        art.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, art.getWidth() * 0.9f, y, 0));
        for (float x : new float[]{0.8f, 0.1f}) {
            art.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, art.getWidth() * x, y, 0));
        }
        art.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, art.getWidth() * 0.1f, y, 0));
        await(15, () -> playing(32));
    }

    /** A tap on the seek bar seeks there; rewind and fast-forward step by the skip-ahead setting. */
    @Test
    public void seekAndSkip() {
        main = playAlbum();
        // Skip-ahead of 2 seconds, so from position 4 rewind should reach 2 and fast-forward
        // return to 4.
        Application.preferences().setSkipAheadDuration(2);
        openPlayer();
        // Paused so the position stays put while whole seconds are compared exactly.
        click(R.id.player_pause_button);
        SeekBar seek = main.findViewById(R.id.player_position_seekbar);
        // Progress is set directly and the click on the bar makes the screen seek to it; the wait
        // expects position 4 s from progress 4.
        seek.setProgress(4);
        click(R.id.player_position_seekbar);
        await(10, () -> Application.player().getPositionSeconds() == 4);
        click(R.id.player_fast_rewind_layout);
        await(10, () -> Application.player().getPositionSeconds() == 2);
        click(R.id.player_fast_forward_layout);
        await(10, () -> Application.player().getPositionSeconds() == 4);
    }

    /** The shuffle button shuffles the queue; the repeat button steps the repeat mode. */
    @Test
    public void shuffleAndRepeat() {
        main = playAlbum();
        openPlayer();
        // Read first so the repeat checks hold whatever mode the test starts in.
        int repeat = Application.preferences().getPlayerRepeat();
        click(R.id.player_shuffle_button);
        await(10, () -> Application.preferences().getPlayerShuffle()
                && Application.queue().getQueueShuffled().size() == 3);
        List<Long> shuffled = Application.queue().getPlaylist();
        // Compared as sets because the shuffled order is random; only membership and the current
        // index are checked.
        assertEquals(new HashSet<>(List.of(31L, 32L, 33L)), new HashSet<>(shuffled));
        // After shuffling, the current playlist index must still point at the track that is
        // playing.
        assertEquals(Application.player().getCurrentSong().getTrackId(), shuffled.get(Application.queue().getCurrentPlaylistIndex()));
        assertTrue(main.findViewById(R.id.player_shuffle_button).isSelected());

        click(R.id.player_repeat_button);
        assertFalse(repeat == Application.preferences().getPlayerRepeat());
        // The test expects the repeat mode to return to its starting value after three presses in
        // all.
        click(R.id.player_repeat_button);
        click(R.id.player_repeat_button);
        assertEquals(repeat, (int) Application.preferences().getPlayerRepeat());
    }

    /** A tap on the mini player opens Now Playing; its close button closes it. */
    @Test
    public void openAndCloseNowPlaying() {
        main = playAlbum();
        // Reset to 0 so the later check that it became 1 shows the tap on the mini player recorded
        // it.
        Application.preferences().setLastMainView(0);
        Screens.snap(main, "mini-player");
        // Tap, down and up, at (10, 10) inside the mini player.
        touch(main.findViewById(R.id.mini_player), 10, 10, true);
        assertNotNull(shown(main, FullscreenPlayerFragment.class));
        Screens.snap(main, "now-playing");
        assertEquals(1, (int) Application.preferences().getLastMainView());
        // Low Tide is the title of track 31, the one playAlbum started.
        assertEquals("Low Tide", ((TextView) main.findViewById(R.id.player_title)).getText().toString());

        click(R.id.fullscreen_player_close_button);
        assertNull(shown(main, FullscreenPlayerFragment.class));
    }

    /** The volume button shows the volume bar; a tap on it sets the music stream, the mute button mutes and unmutes. */
    @Test
    public void volumeAndMute() {
        main = playAlbum();
        openPlayer();
        click(R.id.player_volume_button);
        SeekBar bar = main.findViewById(R.id.fullscreen_player_volume_seekbar);
        assertTrue(bar.isShown());
        // x is the middle of the bar's track, padding excluded: a 300-px bar with 20-px padding
        // each side gives 20 + 260 / 2 = 150.
        touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f, bar.getHeight() / 2f, true);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The stream volume must equal the bar's progress, and that progress must lie strictly
        // inside the range, so the tap set a middle value rather than an end.
        assertEquals(bar.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());

        // Mute toggles, so a second press must unmute.
        click(R.id.fullscreen_player_mute_button);
        assertTrue(Application.player().isMuted());
        click(R.id.fullscreen_player_mute_button);
        assertFalse(Application.player().isMuted());
    }

    /** The speed button opens the rate sheet; a rate picked there reaches the player and its label. */
    @Test
    public void playbackSpeed() {
        main = playAlbum();
        openPlayer();
        click(R.id.player_rate_layout);
        SelectPlaybackRateDialog sheet = shown(main, SelectPlaybackRateDialog.class);
        ViewGroup rows = sheet.requireView().findViewById(R.id.playback_rate_options_layout);
        // The label comes from the app's own formatter for 2.0, so matching rows does not depend
        // on how speeds are written.
        String label = StringUtil.getPlaybackSpeed(main, 2.0);
        // Every row whose text equals the label is clicked; if none matches, the dialog stays open
        // and the wait below fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(label)) rows.getChildAt(i).performClick();
        }
        await(5, () -> shown(main, SelectPlaybackRateDialog.class) == null);
        assertEquals(2.0, Application.preferences().getPlaybackSpeed(), 0);
        assertEquals(label, ((TextView) main.findViewById(R.id.player_playback_rate_text)).getText().toString());
        await(10, () -> {
            JsonObject state = StandInApplication.server().queueState("user:" + Application.preferences().getUserId());
            return state != null && state.getAsJsonObject("data").get("playback_rate").getAsDouble() == 2.0;
        });
    }

    /** The sleep-timer sheet starts a timer the player shows and cancels it; while casting it is refused. */
    @Test
    public void sleepTimer() {
        main = playAlbum();
        openPlayer();
        click(R.id.player_sleep_button);
        SleepTimerFragment sheet = shown(main, SleepTimerFragment.class);
        ((NumberPicker) sheet.requireView().findViewById(R.id.time_select_hour_picker)).setValue(0);
        ((NumberPicker) sheet.requireView().findViewById(R.id.time_select_minute_picker)).setValue(2);
        // Start is found under the sheet's own view, with the pickers at 0 h 2 min.
        PlayerSteps.click(main, sheet.requireView(), R.id.sleep_timer_start);
        long left = SleepTimer.getTimeRemainingMS();
        // Two minutes is 120000 ms; the bounds allow up to 10 s of test time to pass between start
        // and this read.
        assertTrue(left > 110_000 && left <= 120_000);
        await(5, () -> main.findViewById(R.id.fullscreen_player_sleep_timer_layout).isShown());
        // Just under two minutes left shows as 01:5x.
        assertTrue(((TextView) main.findViewById(R.id.fullscreen_sleep_timer_text)).getText().toString().startsWith("01:5"));

        click(R.id.fullscreen_player_sleep_timer_layout);
        // Cancel must clear the target to 0 and hide the timer row.
        PlayerSteps.click(main, shown(main, SleepTimerFragment.class).requireView(), R.id.sleep_timer_cancel);
        assertEquals(0L, (long) Application.preferences().getSleepTimerTarget());
        await(5, () -> !main.findViewById(R.id.fullscreen_player_sleep_timer_layout).isShown());

        // With a cast auth token set, the sleep button must open no sheet and leave the target at
        // 0.
        Application.preferences().setChromecastAuthToken("cast-token");
        click(R.id.player_sleep_button);
        assertNull(shown(main, SleepTimerFragment.class));
        assertEquals(0L, (long) Application.preferences().getSleepTimerTarget());
    }

    /** The car button switches to the car layout and keeps the screen on while it shows. */
    @Test
    public void carMode() {
        main = playAlbum();
        openPlayer();
        // Window flags are masked with this bit so only keep-screen-on is compared.
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(0, main.getWindow().getAttributes().flags & keepOn);
        click(R.id.fullscreen_player_car_button);
        assertTrue(Application.preferences().getCarMode());
        assertEquals(keepOn, main.getWindow().getAttributes().flags & keepOn);
        // The car layout has no sleep button, so the window lookup returns null.
        assertNull(main.findViewById(R.id.player_sleep_button));
        click(R.id.fullscreen_player_car_button);
        assertFalse(Application.preferences().getCarMode());
        assertEquals(0, main.getWindow().getAttributes().flags & keepOn);
    }

    /** A tap on the duration switches it to the time left; the queue button opens the Queue tab. */
    @Test
    public void remainingTimeAndQueue() {
        main = playAlbum();
        openPlayer();
        // Read first so the toggle is checked against whatever value it had.
        boolean countDown = Application.preferences().getCountDownDuration();
        click(R.id.player_time_remaining);
        assertEquals(!countDown, Application.preferences().getCountDownDuration());
        TextView time = main.findViewById(R.id.player_time_remaining);
        // In count-down mode the time shows with a leading minus sign.
        assertEquals(!countDown, time.getText().toString().startsWith("-"));

        click(R.id.player_queue_button);
        assertNull(shown(main, FullscreenPlayerFragment.class));
        assertEquals(TabType.QUEUE.toInt(), ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    /** A long press on Now Playing offers the current track's options, edit among them. */
    @Test
    public void currentTrackOptions() {
        main = playAlbum();
        FullscreenPlayerFragment fsp = openPlayer();
        View scroll = fsp.requireView().findViewById(R.id.fullscreen_player_scrollview);
        // The window offsets of the scroll view and the title, subtracted and shifted by 5 px,
        // give a point just inside the title in scroll-view coordinates; title at (40, 300) and
        // scroll at (0, 200) gives (45, 105).
        int[] at = new int[2];
        int[] title = new int[2];
        scroll.getLocationInWindow(at);
        main.findViewById(R.id.player_title).getLocationInWindow(title);
        // Down without up holds the press, so the long press fires while the wait lets time pass.
        touch(scroll, title[0] - at[0] + 5, title[1] - at[1] + 5, false);
        await(2, () -> shown(main, MoreOptionsFragment.class) != null);
        List<String> options = Screens.options(main);
        // The list is the failure message, so a wrong count shows which rows were offered.
        assertEquals(options.toString(), 12, options.size());
        assertTrue(options.containsAll(List.of("Play Next", "Remove from Play Queue", "Edit Track", "Tag Track", "Change Artwork", "Player Options")));
        PlayerSteps.pick(main, "Edit Track");
        assertEquals("Low Tide", ((EditText) main.findViewById(R.id.track_details_title_edit_text_box).findViewById(R.id.edit_text_box)).getText().toString());
    }

    /** Lyrics stored for the track show in Now Playing for a premium account, and not for a free one. */
    @Test
    public void lyricsBehindPremium() throws IOException {
        main = playAlbum();
        // Lyrics for track 31 are stored on the server as another client of the user would do it.
        PlayerSteps.serve("settrackuserdata", "track_id", "31", "type", "lyrics", "name", "Lyrics", "value", "Low tide, low tide");
        assertFalse(Application.preferences().getUserIsPremium());
        openPlayer();
        assertFalse(main.findViewById(R.id.fullscreen_player_user_track_data_layout).isShown());

        // Closed and reopened after turning premium on, so the screen is built again with the new
        // flag.
        click(R.id.fullscreen_player_close_button);
        Application.preferences().setUserIsPremium(true);
        openPlayer();
        ViewGroup items = main.findViewById(R.id.fullscreen_player_user_track_data_layout);
        await(10, () -> items.isShown() && items.getChildCount() == 1);
        ViewGroup item = (ViewGroup) items.getChildAt(0);
        // The item's second child holds the value text.
        assertEquals("Low tide, low tide", ((TextView) item.getChildAt(1)).getText().toString());
    }

    /**
     * Now Playing shows the stream's bitrate (on Wi-Fi the cellular HLS setting has no say), and
     * opens the equalizer and the devices sheet.
     */
    @Test
    public void bitrateEqualizerAndDevices() {
        main = playAlbum();
        // The cell bitrate setting is changed, yet with Wi-Fi forced on the shown bitrate must
        // still contain 128.
        Application.preferences().setKBPSStreamingCell(1);
        // The equalizer option is enabled and saved before the screen opens, so its EQ button is
        // shown.
        FSPOptions options = new FSPOptions();
        options.load();
        options.get(FSPOptionType.EQ).setEnabled(true);
        options.save();
        // HAS_WIFI is a static flag shared across tests, so its old value is restored in finally
        // even if the wait fails.
        boolean wifi = NetworkConnectivity.HAS_WIFI;
        NetworkConnectivity.HAS_WIFI = true;
        try {
            openPlayer();
            await(10, () -> ((TextView) main.findViewById(R.id.player_track_kbps)).getText().toString().contains("128"));
        } finally {
            NetworkConnectivity.HAS_WIFI = wifi;
        }

        click(R.id.player_my_devices);
        assertNotNull(shown(main, MyDevicesSelectorFragment.class));
        // The devices sheet is dismissed and the looper is run once so it is gone before the EQ
        // button is clicked.
        shown(main, MyDevicesSelectorFragment.class).dismiss();
        await(1, () -> true);
        click(R.id.player_eq_button);
        assertNotNull(shown(main, EQFragment.class));
    }

    /** A finger put down on the view at (x, y), and lifted again at once if release. */
    private static void touch(View view, float x, float y, boolean release) {
        // Down at t and up 20 ms later at the same point make a tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (release) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        }
        // One poll of the looper and the service, so the gesture's effects have run before the
        // caller checks.
        await(1, () -> true);
    }
}
