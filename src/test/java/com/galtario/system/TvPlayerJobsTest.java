/*
 * Checks the leanback player the app shows on a TV. signInOnTv switches Robolectric to a
 * television configuration and UI mode, then signs in through the device-code screen with the test
 * server approving the shown code. It returns the main screen that follows. The test then drives
 * the player's own buttons, seek bar and menu, and checks results through the queue, the player
 * and the views.
 */
package com.galtario.system;

import static com.galtario.system.Host.await;
import static com.galtario.system.Host.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.activities.LoginTVActivity;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.LeanbackPlayerFragment;
import com.galtario.iblib.Application;
import com.galtario.start.Screens;
import com.galtario.types.OptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The TV (leanback) player. */
@RunWith(RobolectricTestRunner.class)
public class TvPlayerJobsTest {

    /** On a TV, after signing in with a device code, the main screen is the leanback player. */
    private static MainActivity signInOnTv() {
        // Qualifiers and UI mode are both set, one for resource selection and one for the UI-mode
        // service.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television");
        UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        LoginTVActivity login = Screens.launch(LoginTVActivity.class).get();
        login.findViewById(R.id.leanback_landing_sign_in_button).performClick();
        TextView code = login.findViewById(R.id.leanback_oauth_user_code);
        // The code arrives asynchronously from the server, so the test waits up to 20 for the
        // field to fill.
        Screens.await(20, () -> code.getText().length() > 0);
        // Approving the shown code on the server for Screens.EMAIL completes the sign-in, which
        // leads on to the main screen returned next.
        StandInApplication.server().approveDeviceCode(code.getText().toString(), Screens.EMAIL);
        return Screens.main().get();
    }

    /** Play with an empty queue offers random music; then pause, play, next, previous, seek; the menu logs out. */
    @Test
    public void tvPlayer() {
        MainActivity main = signInOnTv();
        main.clearJukebox(true, true, true);
        // Clearing is awaited so the empty-queue state is in place before Play is pressed.
        await(() -> Application.queue().getTotalCount() == 0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.root_content) instanceof LeanbackPlayerFragment);
        assertEquals(main.getString(R.string.ib_nothing_playing), ((TextView) main.findViewById(R.id.leanback_player_title)).getText().toString());

        main.findViewById(R.id.leanback_player_controls_play).performClick();
        Screens.idle();
        // With nothing queued, Play opens a list of options; picking the random-tracks one fills
        // the queue.
        Screens.pick(main, main.getString(OptionType.ADD_RANDOM_TRACKS.getTitle()));
        // Six random tracks queued and one of them playing.
        await(() -> Application.queue().getTotalCount() == 6 && Host.song() != null && Host.playingTrack(Host.song()));
        TextView title = main.findViewById(R.id.leanback_player_title);
        await(() -> title.getText().toString().equals(Application.player().getCurrentSong().getTrackTitle()));

        main.findViewById(R.id.leanback_player_controls_pause).performClick();
        await(() -> !playing());
        main.findViewById(R.id.leanback_player_controls_play).performClick();
        await(Host::playing);
        // Saved so that Next can be shown to change the song and Previous to return to it.
        Long before = Host.song();
        main.findViewById(R.id.leanback_player_controls_next).performClick();
        await(() -> Host.song() != null && !before.equals(Host.song()) && Host.playingTrack(Host.song()));
        main.findViewById(R.id.leanback_player_controls_previous).performClick();
        await(() -> Host.playingTrack(before));
        // Paused first so the position read after the seek is not moved on by playback.
        main.findViewById(R.id.leanback_player_controls_pause).performClick();
        await(() -> !playing());
        SeekBar position = main.findViewById(R.id.leanback_player_position);
        // Progress 2 leads to 2000 ms in the player, so the bar counts whole seconds.
        position.setProgress(2);
        position.performClick();
        await(() -> Application.player().getPositionMs() == 2000.0);

        // Back on the player opens its menu rather than leaving the screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.leanback_player_menu_layout).getVisibility());
        main.findViewById(R.id.leanback_player_menu_logout).performClick();
        Intent login = Host.started(LoginTVActivity.class);
        // The login screen is told that it follows a logout.
        assertTrue(login.getBooleanExtra("logged_out_extra", false));
        assertTrue(main.isFinishing());
    }
}
