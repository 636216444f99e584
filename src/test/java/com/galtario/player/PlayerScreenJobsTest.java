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

import android.view.View;
import android.widget.SeekBar;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.iblib.Application;
import com.galtario.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;

/** Jobs 72-84: the mini player and the full-screen player (Now Playing), from their views. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenJobsTest {

    private MainActivity main;

    private FullscreenPlayerFragment openPlayer() {
        main.showNowPlaying();
        Screens.idle();
        return shown(main, FullscreenPlayerFragment.class);
    }

    private void click(int id) {
        PlayerSteps.click(main, null, id);
    }

    /** Job 72: pause from the mini player (a smart-pause bookmark is kept), play from Now Playing. */
    @Test
    public void playAndPause() {
        main = playAlbum();
        Application.preferences().setSmartPause(true);
        click(R.id.mini_player_control_pause);
        await(10, () -> !Application.player().isPlaying());
        assertFalse(Application.player().getPlayState());
        assertNotNull(Application.smartPause().getPaused(31L));
        assertTrue(main.findViewById(R.id.mini_player_control_play).isShown());

        openPlayer();
        click(R.id.player_play_button);
        await(10, () -> playing(31));
    }

    /** Job 73: next and previous from Now Playing's buttons move through the queue. */
    @Test
    public void nextAndPrevious() {
        main = playAlbum();
        openPlayer();
        click(R.id.player_next_button);
        await(15, () -> playing(32));
        click(R.id.player_next_button);
        await(15, () -> playing(33));
        click(R.id.player_previous_button);
        await(15, () -> playing(32));
    }

    /** Job 74: a tap on the seek bar seeks there; rewind and fast-forward step by the skip-ahead setting. */
    @Test
    public void seekAndSkip() {
        main = playAlbum();
        Application.preferences().setSkipAheadDuration(2);
        openPlayer();
        click(R.id.player_pause_button);
        SeekBar seek = main.findViewById(R.id.player_position_seekbar);
        seek.setProgress(4);
        click(R.id.player_position_seekbar);
        await(10, () -> Application.player().getPositionSeconds() == 4);
        click(R.id.player_fast_rewind_layout);
        await(10, () -> Application.player().getPositionSeconds() == 2);
        click(R.id.player_fast_forward_layout);
        await(10, () -> Application.player().getPositionSeconds() == 4);
    }

    /** Job 75: the shuffle button shuffles the queue; the repeat button steps the repeat mode. */
    @Test
    public void shuffleAndRepeat() {
        main = playAlbum();
        openPlayer();
        int repeat = Application.preferences().getPlayerRepeat();
        click(R.id.player_shuffle_button);
        await(10, () -> Application.preferences().getPlayerShuffle()
                && Application.queue().getQueueShuffled().size() == 3);
        List<Long> shuffled = Application.queue().getPlaylist();
        assertEquals(new HashSet<>(List.of(31L, 32L, 33L)), new HashSet<>(shuffled));
        assertEquals(Application.player().getCurrentSong().getTrackId(), shuffled.get(Application.queue().getCurrentPlaylistIndex()));
        assertTrue(main.findViewById(R.id.player_shuffle_button).isSelected());

        click(R.id.player_repeat_button);
        assertFalse(repeat == Application.preferences().getPlayerRepeat());
        click(R.id.player_repeat_button);
        click(R.id.player_repeat_button);
        assertEquals(repeat, (int) Application.preferences().getPlayerRepeat());
    }

    /** Job 76: a tap on the mini player opens Now Playing; its close button closes it. */
    @Test
    public void openAndCloseNowPlaying() {
        main = playAlbum();
        Application.preferences().setLastMainView(0);
        View mini = main.findViewById(R.id.mini_player);
        long t = android.os.SystemClock.uptimeMillis();
        mini.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        mini.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        Screens.idle();
        assertNotNull(shown(main, FullscreenPlayerFragment.class));
        assertEquals(1, (int) Application.preferences().getLastMainView());
        assertEquals("Low Tide", ((android.widget.TextView) main.findViewById(R.id.player_title)).getText().toString());

        click(R.id.fullscreen_player_close_button);
        assertNull(shown(main, FullscreenPlayerFragment.class));
    }
}
