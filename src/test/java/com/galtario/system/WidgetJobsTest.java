package com.galtario.system;

import static com.galtario.system.Host.await;
import static com.galtario.system.Host.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.activities.LoginActivity;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.Application;
import com.galtario.start.Screens;
import com.galtario.widget.PlaybackWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/** The home-screen widget, its views and the PendingIntents it hands the launcher. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private int widgetId;

    /** Places the widget on the home screen (the launcher binds it and the provider draws it). */
    private void place() {
        widgetId = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(PlaybackWidgetProvider.class, R.layout.playback_widget_layout);
    }

    private View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId).findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
    }

    private boolean shows(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Redraws the widget as the app does after a change, with fresh PendingIntents: Robolectric's
     * FLAG_UPDATE_CURRENT adds the new extras to the old ones, where Android replaces them (the
     * thumbs' intents differ only in their extras).
     */
    private void redraw() {
        ShadowPendingIntent.reset();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), PlaybackWidgetProvider.class)));
        Screens.idle();
    }

    /** Ada logged in with Road Trip (31, 34, 36) playing, and the widget placed. */
    private void playRoadTrip() {
        Host.main();
        place();
        Host.session("onPlayFromMediaId", "playlists_" + Host.ROAD_TRIP, null);
        await(() -> Host.playingTrack(31) && shows(R.id.playback_widget_control_pause));
    }

    /** The artwork opens the app, which goes on to the main screen for the stored user. */
    @Test
    public void opensTheApp() {
        Host.main();
        place();
        tap(R.id.playback_widget_small_artwork_layout);
        Intent open = Host.started(LoginActivity.class);
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertNotNull(Host.launch(open).findViewById(R.id.tabs));
    }

    /** Play, pause, next and previous from the widget. */
    @Test
    public void playPauseNextPrevious() {
        playRoadTrip();
        assertEquals("Low Tide", ((TextView) view(R.id.playback_widget_title)).getText().toString());
        tap(R.id.playback_widget_control_pause);
        await(() -> !playing() && shows(R.id.playback_widget_control_play));
        tap(R.id.playback_widget_control_play);
        await(() -> playing() && shows(R.id.playback_widget_control_pause));
        tap(R.id.playback_widget_control_next);
        await(() -> Host.playingTrack(34));
        tap(R.id.playback_widget_control_previous);
        await(() -> Host.playingTrack(31));
    }

    /** The thumbs rate the current track; the thumb matching the rating clears it. */
    @Test
    public void thumbsUpAndDown() {
        playRoadTrip();
        tap(R.id.playback_widget_control_pause);
        await(() -> !playing() && shows(R.id.playback_widget_control_play));
        Long track = Host.song();
        tap(R.id.playback_widget_control_thumbs_right);
        Host.awaitRating(track, 5);
        await(() -> image(R.id.playback_widget_control_thumbs_right) == R.drawable.ic_remote_icon_thumb_up_fill);
        redraw();
        tap(R.id.playback_widget_control_thumbs_right);
        Host.awaitRating(track, 0);
        await(() -> image(R.id.playback_widget_control_thumbs_right) == R.drawable.ic_remote_icon_thumb_up);
        redraw();
        tap(R.id.playback_widget_control_thumbs_left);
        Host.awaitRating(track, 1);
    }

    /** With nothing loaded, play opens the app on the shuffle choices. */
    @Test
    public void shufflesWhenNothingIsLoaded() {
        MainActivity main = Host.main();
        main.clearJukebox(true, true, true);
        place();
        await(() -> Application.queue().getCount() == 0 && shows(R.id.playback_widget_control_play));
        tap(R.id.playback_widget_control_play);
        Intent open = Host.started(LoginActivity.class);
        assertTrue(Application.preferences().getShowShuffleOnResume());
        main.finish();
        MainActivity shown = Host.launch(open);
        await(() -> shown.getSupportFragmentManager().findFragmentByTag("MoreOptionsFragment") != null);
    }
}
