package com.galtario.system;

import static com.galtario.system.Host.await;
import static com.galtario.system.Host.playing;
import static com.galtario.system.Host.song;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.galtario.iblib.Application;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.services.MusicMediaService;
import com.galtario.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The media session behind the notification, headset buttons and Android Auto. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionJobsTest {

    /** Ada logged in, with Road Trip (31, 34, 36) played as Android Auto plays a playlist. */
    private static void playRoadTrip() {
        Host.main();
        // The media id becomes "playlists_41", the same form the browse tree lists for playlists;
        // the trailing null is the extras argument, after the caller fields Host.session prepends.
        Host.session("onPlayFromMediaId", "playlists_" + Host.ROAD_TRIP, null);
        // playingTrack also needs play state on and opening finished, so later taps act on a
        // settled player.
        await(() -> Host.playingTrack(31));
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is looked up by its id, 1337, in the shadow's record of
        // posted notifications.
        return shadowOf(nm).getNotification(1337);
    }

    private static List<String> actions() {
        List<String> titles = new ArrayList<>();
        // Titles keep the notification's order, which the list assertions depend on.
        for (Notification.Action a : notification().actions) {
            titles.add(a.title.toString());
        }
        return titles;
    }

    private static void tap(String action) throws PendingIntent.CanceledException {
        // The action is found by title on each call, because the set changes (Pause becomes Play);
        // a missing title gives index -1 and the array access throws.
        notification().actions[actions().indexOf(action)].actionIntent.send();
    }

    /**
     * The notification (and lock screen) shows the track and runs previous, play/pause,
     * next and the thumbs; a thumb down skips the track (skipping low-rated tracks is on by default).
     */
    @Test
    public void notificationControls() throws Exception {
        playRoadTrip();
        // Road Trip is 31, 34, 36, so Next from 31 must reach 34.
        tap("Next");
        await(() -> Host.playingTrack(34));
        tap("Previous");
        await(() -> Host.playingTrack(31));
        tap("Pause");
        // Waiting for "Play" as well ensures the notification was rebuilt before it is read below.
        await(() -> !playing() && actions().contains("Play"));
        Notification n = notification();
        assertEquals(Arrays.asList("Thumb Down", "Previous", "Play", "Next", "Thumb Up"), actions());
        assertEquals("Low Tide", n.extras.getString(Notification.EXTRA_TITLE));
        // Public visibility lets the lock screen show the track.
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
        tap("Thumb Down");
        // awaitRating waits for rating 1 on the server and an empty outgoing rating queue.
        Host.awaitRating(31, 1);
        // With low-rated skipping on by default, the thumb down moves playback from 31 to 34.
        await(() -> Host.playingTrack(34));
        tap("Pause");
        await(() -> !playing() && actions().contains("Play"));
        tap("Play");
        await(Host::playing);
    }

    /** Headset and Bluetooth keys, through the MEDIA_BUTTON receiver and the active session; after stop, keys are dropped. */
    @Test
    public void headsetButtons() {
        playRoadTrip();
        // Host.button sends only an ACTION_DOWN event, addressed to the app's package.
        Host.button(KeyEvent.KEYCODE_MEDIA_PAUSE);
        await(() -> !playing());
        // After the pause, the hook key resumes play.
        Host.button(KeyEvent.KEYCODE_HEADSETHOOK);
        await(Host::playing);
        Application.preferences().setPlayerRepeat(RepeatState.ONE.getId());
        Host.button(KeyEvent.KEYCODE_MEDIA_NEXT);
        await(() -> Host.playingTrack(34));
        // With repeat set to ONE, the next key still advances to 34, and afterwards repeat reads
        // ALL.
        assertEquals((Object) RepeatState.ALL.getId(), Application.preferences().getPlayerRepeat());
        Host.button(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        await(() -> Host.playingTrack(31));
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The same play/pause intent goes through the session binder instead of the broadcast
        // receiver; the second call resumes play.
        Host.session("onMediaButton", key, 1, null);
        await(() -> !playing());
        Host.session("onMediaButton", key, 2, null);
        await(Host::playing);
        Host.button(KeyEvent.KEYCODE_MEDIA_STOP);
        // Stop must both halt play and set the service's stopping flag.
        await(() -> !playing() && MusicMediaService.IsStopping());
        // Drains service starts already queued, so the check below sees only what the play key
        // causes.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
        Host.button(KeyEvent.KEYCODE_MEDIA_PLAY);
        Screens.idle();
        // After stop, a play key must start no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    /** Unplugging headphones pauses. */
    @Test
    public void pausesWhenHeadphonesUnplugged() {
        playRoadTrip();
        // The broadcast Android sends when audio output is about to leave headphones.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        await(() -> !playing());
    }

    /** A media browser (Android Auto) browses the library tree; Bluetooth and recent-media requests get an empty root. */
    @Test
    public void browsesTheLibrary() {
        Host.main();
        MediaBrowserCompat browser = Host.browser();
        assertEquals(MusicMediaService.MY_MEDIA_ROOT_ID, browser.getRoot());
        // The root's extras advertise search, which play-from-search below relies on.
        assertTrue(browser.getExtras().getBoolean(MusicMediaService.EXTRA_MEDIA_SEARCH_SUPPORTED));
        Bundle recent = new Bundle();
        recent.putBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT, true);
        // onGetRoot is called on the service instance directly, so the Bluetooth and recent-media
        // requests bypass the browser connection.
        assertEquals("root_id", Screens.service().get().onGetRoot("com.android.bluetooth", 1002, null).getRootId());
        assertEquals("root_id", Screens.service().get().onGetRoot("com.example.car", 1003, recent).getRootId());
        // Category nodes come back in this fixed order.
        assertEquals(Arrays.asList("home", "playlists", "queue", "albums", "artists", "albumartists", "genres", "tags"), Host.children(browser, "root"));
        assertEquals(Arrays.asList("shuffle_500", "shuffle_album", "shuffle_albumartist", "shuffle_trackartist", "shuffle_playlist", "shuffle_genre", "shuffle_dateuploaded"),
                Host.children(browser, "shuffle"));
        assertEquals("shuffle", Host.children(browser, "home").get(0));
        assertTrue(Host.children(browser, "playlists").containsAll(Arrays.asList("playlists_41", "playlists_42")));
        assertTrue(Host.children(browser, "genres").contains("genres_Jazz"));
        assertEquals(2, Host.children(browser, "genres_Jazz").size());
        assertTrue(Host.children(browser, "artists").contains("artists_11"));
        assertEquals(Arrays.asList("artists_11", "albums_21"), Host.children(browser, "artists_11"));
        assertTrue(Host.children(browser, "albums").contains("albums_22"));
        // Category nodes carry prefixed ids, while album 22's children are bare track ids.
        assertEquals(Arrays.asList("34", "35"), Host.children(browser, "albums_22"));
        assertTrue(Host.children(browser, "albumartists").contains("albumartists_12"));
        assertEquals(Arrays.asList("tags_51"), Host.children(browser, "tags"));
        assertEquals(Arrays.asList("tags_32_51", "tags_34_51"), Host.children(browser, "tags_51"));
        // Late Night is 35, 33; waiting on song 35 confirms the new queue loaded.
        Host.session("onPlayFromMediaId", "playlists_" + Host.LATE_NIGHT, null);
        await(() -> Long.valueOf(35).equals(song()));
        // Queue nodes carry a "queue_" prefix, in play order.
        assertEquals(Arrays.asList("queue_35", "queue_33"), Host.children(browser, "queue"));
    }

    /** Search from Auto, and voice play-from-search (a query, nothing found, which leaves the session's error, and "play something"). */
    @Test
    public void searchesAndPlaysFromSearch() {
        Host.main();
        MediaBrowserCompat browser = Host.browser();
        AtomicReference<List<MediaBrowserCompat.MediaItem>> found = new AtomicReference<>();
        browser.search("low tide", null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String query, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                found.set(items);
            }
        });
        await(() -> found.get() != null);
        assertEquals("31", found.get().get(0).getMediaId());
        // "low tide" must match only track 31.
        assertEquals(1, found.get().size());
        Host.session("onPlayFromSearch", "Signal Fires", null);
        await(() -> Host.playingTrack(32));
        // Play-from-search replaces the queue with the matches, here just 32.
        assertEquals(Arrays.asList(32L), Host.queue());
        Host.session("onPlayFromSearch", "no such song", null);
        // No await is needed: Host.session idles after the call, and a failed search leaves the
        // queue as it was.
        assertEquals(Arrays.asList(32L), Host.queue());
        PlaybackStateCompat state = new MediaControllerCompat(RuntimeEnvironment.getApplication(), browser.getSessionToken()).getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_ERROR, state.getState());
        // The error message quotes the query.
        assertEquals("Unable to find tracks for 'no such song'", state.getErrorMessage().toString());
        Host.session("onPause");
        await(() -> !playing());
        // An empty query after a pause resumes the current track, 32, instead of starting new
        // music.
        Host.session("onPlayFromSearch", "", null);
        await(Host::playing);
        assertEquals(Long.valueOf(32), song());
    }

    /** From Auto, play an item, skip to a queue item (at its smart-pause bookmark), rate, seek, toggle shuffle and repeat. */
    @Test
    public void playsSkipsRatesAndToggles() {
        Host.main();
        Host.session("onPlayFromMediaId", "albums_21", null);
        // Album 21 queues 31, 32, 33.
        await(() -> Host.playingTrack(31) && Host.queue().equals(Arrays.asList(31L, 32L, 33L)));
        Application.preferences().setSmartPause(true);
        // A smart-pause bookmark at 2500 ms for track 33.
        Application.smartPause().pause(33L, 2500.0);
        // 2L picks 33, the third entry of the queue [31, 32, 33].
        Host.session("onSkipToTrack", 2L);
        await(() -> Host.playingTrack(33));
        // The skip resumes at or past the 2500 ms bookmark.
        assertTrue(Application.player().getPositionMs() >= 2500.0);
        Host.session("onPause");
        await(() -> !playing());
        Host.session("onCustomAction", MusicMediaService.CUSTOM_ACTION_THUMB_UP, null);
        // Thumb up stores rating 5, thumb none stores 0.
        Host.awaitRating(33, 5);
        Host.session("onCustomAction", MusicMediaService.CUSTOM_ACTION_THUMB_NONE, null);
        Host.awaitRating(33, 0);
        Host.session("onSeekTo", 2500L);
        await(() -> Application.player().getPositionMs() == 2500.0);
        boolean shuffle = Application.preferences().getPlayerShuffle();
        Host.session("onCustomAction", MusicMediaService.CUSTOM_ACTION_SHUFFLE, null);
        // Each toggle is checked against the value read before it, so the test holds whatever the
        // starting preferences are.
        assertEquals(!shuffle, Application.preferences().getPlayerShuffle());
        Integer repeat = Application.preferences().getPlayerRepeat();
        Host.session("onCustomAction", MusicMediaService.CUSTOM_ACTION_REPEAT, null);
        // Repeat advances one step through RepeatState.getNextState.
        assertEquals((Object) RepeatState.getNextState(repeat).getId(), Application.preferences().getPlayerRepeat());
        // A bare track id plays that single track.
        Host.session("onPlayFromMediaId", "36", null);
        await(() -> Host.playingTrack(36));
    }
}
