package com.galtario.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.galtario.NetworkNotificationState;
import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.IssueHistoryFragment;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.WebDisplayFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.MediaCommandType;
import com.galtario.iblib.types.TabType;
import com.galtario.types.OptionType;
import com.galtario.stubs.server.StubServer;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** The main shell, run from the main screen after a login, with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    private final StubServer server = StandInApplication.server();

    /** Plays an album as its row's play button does, runs the service's intents, and waits until it sounds. */
    private static void play(MainActivity main, long album) {
        main.playContainer(ContainerData.createAlbumContainer(album));
        Screens.await(20, () -> {
            Screens.runService();
            return Application.player().getCurrentSong() != null && Application.player().getPlayState();
        });
    }

    /** Lets the main screen's one-second app timer run a few times. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static TabLayout tabs(MainActivity main) {
        return main.findViewById(R.id.tabs);
    }

    /** Tabs switch and are remembered; re-tapping pops the tab's stack; back pops, then asks for a second press to exit. */
    @Test
    public void switchTabsAndNavigateBack() {
        MainActivity main = Screens.loggedInMain().get();
        tabs(main).getTabAt(TabType.PLAYLIST.toInt()).select();
        Screens.idle();
        assertEquals(TabType.PLAYLIST.toInt(), ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(TabType.PLAYLIST.toInt(), (int) Application.preferences().getLastMainTab());

        Fragment playlists = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlaylistListFragment).findFirst().get();
        main.openContainer(ContainerData.createPlaylistContainer(41L), null);
        Screens.idle();
        assertEquals(1, playlists.getChildFragmentManager().getBackStackEntryCount());
        tabs(main).getTabAt(TabType.PLAYLIST.toInt()).select();
        Screens.idle();
        assertEquals(0, playlists.getChildFragmentManager().getBackStackEntryCount());

        main.openContainer(ContainerData.createPlaylistContainer(41L), null);
        Screens.idle();
        main.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
        assertEquals(0, playlists.getChildFragmentManager().getBackStackEntryCount());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** A playback stoppage shows the banner; tapping it shows the issue history; its close button clears it. */
    @Test
    public void playbackProblemBanner() {
        MainActivity main = Screens.loggedInMain().get();
        play(main, 21);
        View banner = main.findViewById(R.id.fatal_notification_layer);
        Application.preferences().setFatalStoppage(true); // as the player sets it when a stream fails for good
        tick();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(main.getString(NetworkNotificationState.PLAYBACK_HICCUP.getTextResourceId()),
                ((TextView) main.findViewById(R.id.fatal_notification_text)).getText().toString());
        banner.performClick();
        Screens.idle();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof IssueHistoryFragment));
        main.findViewById(R.id.fatal_notification_clear_layout).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(Application.preferences().getFatalStoppage());
    }

    /** A long press on the Queue tab offers the queue's actions (random picks while it is empty). */
    @Test
    public void queueTabLongPressOffersQueueActions() {
        MainActivity main = Screens.loggedInMain().get();
        View queueTab = tabs(main).getTabAt(TabType.QUEUE.toInt()).getCustomView();
        queueTab.performLongClick();
        Screens.dialog(main, "MoreOptionsFragment").dismiss();
        play(main, 21);
        queueTab.performLongClick();
        assertTrue(Screens.options(main).contains(main.getString(OptionType.CLEAR_JUKEBOX.getTitle())));
    }

    /** While a Chromecast plays, the volume keys step its volume by 0.05 and send it; otherwise they are the phone's. */
    @Test
    public void volumeKeysStepTheChromecastVolume() {
        MainActivity main = Screens.loggedInMain().get();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        Application.preferences().setChromecastLastVolume(0.5f);
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        Application.preferences().setChromecastActive(true);
        Application.preferences().setCCVolumeControl(false);
        Application.preferences().setConnectedSessionId("chromecast-session");
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertEquals(0.55, Application.preferences().getChromecastLastVolume(), 0.001);
        String queue = "1".equals(server.preferences(Screens.EMAIL).get("onequeue").getAsString())
                ? "user:" + server.userId(Screens.EMAIL) : Application.preferences().getDeviceSessionId();
        Screens.await(20, () -> server.queueState(queue) != null && server.queueState(queue).has("volume")
                && Math.abs(server.queueState(queue).get("volume").getAsDouble() - 0.55) < 0.001);
    }

    /** "library changed, update?" — No keeps the announced time; Yes downloads the library again. */
    @Test
    public void acceptALibraryUpdate() {
        MainActivity main = Screens.loggedInMain().get();
        long announced = server.lastModified(Screens.EMAIL) + 60_000;
        main.showUpdateLibrary(announced);
        Screens.tap(Screens.dialog(main, "ConfirmationDialogFragment"), R.id.confirmation_yes_no_cancel_button);
        assertEquals(announced, (long) Application.preferences().getLibraryLastUpdated());
        main.showUpdateLibrary(announced);
        Screens.tap(Screens.dialog(main, "ConfirmationDialogFragment"), R.id.confirmation_yes_no_ok_button);
        Screens.await(20, () -> Application.preferences().getLibraryLastUpdated() == server.lastModified(Screens.EMAIL));
    }

    /** On resume after controlling another device, the user may keep listening there or switch to this one. */
    @Test
    public void keepListeningElsewhereOrSwitchHere() throws Exception {
        ActivityController<MainActivity> controller = Screens.loggedInMain();
        MainActivity main = controller.get();
        String other = otherDevice();
        Screens.await(20, () -> HomeAudio.sessionManager.findSession(other) != null);
        controller.pause();
        Server.close();
        Application.preferences().setConnectedSessionId(other);
        controller.resume();
        controller.postResume();
        Screens.tap(Screens.dialog(main, "ConfirmationDialogFragment"), R.id.confirmation_yes_no_cancel_button);
        assertEquals(Application.preferences().getDeviceSessionId(), Application.preferences().getConnectedSessionId());
        Screens.await(20, Server::isConnected);
    }

    /** A smart-pause bookmark is offered when the album is played again; Yes resumes the paused track at its place. */
    @Test
    public void resumeFromASmartPauseBookmark() {
        MainActivity main = Screens.loggedInMain().get();
        play(main, 21);
        long track = Application.player().getCurrentSong().getTrackId();
        Screens.await(20, () -> Application.player().getPositionMs() > 1000);
        main.findViewById(R.id.mini_player_control_pause).performClick();
        Screens.await(20, () -> {
            Screens.runService();
            return !Application.player().getPlayState();
        });
        double paused = Application.smartPause().getPaused(track).getPosition();
        assertTrue(paused > 1);

        main.showMoreOptions(new OptionType[]{OptionType.PLAY}, ContainerData.createAlbumContainer(21L));
        Screens.pick(main, main.getString(OptionType.PLAY.getTitle()));
        Screens.tap(Screens.dialog(main, "BookmarkPromptDialog"), R.id.bookmark_prompt_yes_button);
        Screens.await(20, () -> {
            Screens.runService();
            return Application.player().getPlayState() && Application.player().getCurrentSong().getTrackId() == track
                    && Application.player().getPositionMs() >= paused * 1000 - 100;
        });
    }

    /** With the play queue on, a second album asks add or replace; after an hour idle a confirmation asks the same. */
    @Test
    public void chooseAddOrReplaceTheQueue() {
        MainActivity main = Screens.loggedInMain().get();
        Application.preferences().setPlayQueueEnabled(true);
        play(main, 21);
        int first = Application.queue().getPlaylist().size();
        main.playContainer(ContainerData.createAlbumContainer(22L));
        Screens.tap(Screens.dialog(main, "PlaybackModeDialog"), R.id.playback_mode_add_to_jukebox);
        Screens.await(20, () -> Application.queue().getPlaylist().size() == first + 2);

        main.pause();
        Screens.await(20, () -> {
            Screens.runService();
            return !Application.player().isPlaying();
        });
        ReflectionHelpers.setField(main, "lastUserInteraction", System.currentTimeMillis() - 2 * 3600_000L);
        long now = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        main.playContainer(ContainerData.createAlbumContainer(23L));
        Screens.tap(Screens.dialog(main, "ConfirmationDialogFragment"), R.id.confirmation_yes_no_cancel_button);
        Screens.await(20, () -> Application.queue().getPlaylist().equals(Arrays.asList(36L)));
    }

    /** A newer app version offers the store (market link) after a stats update; a pause with review promotion on asks Play for a review. */
    @Test
    public void updateTheAppAndRateIt() {
        server.announce("9.0.0", null, true);
        try {
            MainActivity main = Screens.loggedInMain().get();
            play(main, 21); // the play is uploaded with the stats, and the stats update shows the notice
            Screens.tap(Screens.dialog(main, "NewVersionNotificationFragment"), R.id.new_version_go_to_store);
            Intent store = Screens.startedActivity(null, 5);
            assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

            assertTrue(Application.preferences().getPromoteReview());
            main.findViewById(R.id.mini_player_control_pause).performClick();
            assertTrue(System.currentTimeMillis() - Application.preferences().getPromoteReviewLast() < 60_000);
            Screens.await(20, () -> {
                Screens.runService();
                return !Application.player().getPlayState();
            });
        } finally {
            server.announce("1.0.0", null, false);
        }
    }

    /** Maintenance shows the server's message in the banner; the maintenance dialog links to the status page. */
    @Test
    public void maintenanceStatus() {
        server.announce("1.0.0", "Back at 10:00 UTC", false);
        try {
            MainActivity main = Screens.loggedInMain().get();
            tick();
            assertEquals(View.VISIBLE, main.findViewById(R.id.fatal_notification_layer).getVisibility());
            assertEquals("Back at 10:00 UTC", ((TextView) main.findViewById(R.id.fatal_notification_text)).getText().toString());
            main.showMaintenanceModeDialog();
            Screens.tap(Screens.dialog(main, "ConfirmationDialogFragment"), R.id.maintenance_status_link);
            Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.root_content);
            assertTrue(page instanceof WebDisplayFragment);
        } finally {
            server.announce("1.0.0", null, false);
        }
    }

    /** Adding to the queue offers UNDO in the snackbar; undo takes the tracks out again. */
    @Test
    public void undoFromTheSnackbar() {
        MainActivity main = Screens.loggedInMain().get();
        play(main, 21);
        main.addToJukeboxContext(ContainerData.createAlbumContainer(22L), false, false, false);
        Screens.await(20, () -> Application.queue().getPlaylist().containsAll(Arrays.asList(34L, 35L)) && main.getSnackbar() != null);
        View undo = main.getSnackbar().getView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(main.getString(R.string.ib_undo), ((TextView) undo).getText().toString());
        undo.performClick();
        Screens.await(20, () -> !Application.queue().getPlaylist().contains(34L) && !Application.queue().getPlaylist().contains(35L));
    }

    /** A failed load in airplane mode shows the interruption notice; Skip moves to the next track. */
    @Test
    public void airplaneModeInterruption() {
        MainActivity main = Screens.loggedInMain().get();
        play(main, 21);
        long playing = Application.player().getCurrentSong().getTrackId();
        Settings.Global.putInt(main.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.galtario.iblib.media.command")
                .putExtra("com.galtario.iblib.media.command.type", MediaCommandType.UPDATE)
                .putExtra("com.galtario.iblib.media.command.status.code", 2));
        Screens.tap(Screens.dialog(main, "AirplaneModeDialogFragment"), R.id.airplane_mode_skip_button);
        Screens.await(20, () -> Application.player().getCurrentSong().getTrackId() != playing);
    }

    /** Ada signs in on another device (a plain HTTP login); returns that device's session. */
    private String otherDevice() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/s/JSON/login").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"email_address\":\"" + Screens.EMAIL + "\",\"password\":\"" + Screens.PASSWORD + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        JsonObject answer = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        return answer.getAsJsonObject("user").getAsJsonObject("session").get("session_uuid").getAsString();
    }
}
