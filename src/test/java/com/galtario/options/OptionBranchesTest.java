package com.galtario.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.types.TabType;
import com.galtario.start.Screens;
import com.galtario.types.OptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The branches the option jobs rest on: the add-or-replace questions, confirmations, and the options each container offers. */
@RunWith(RobolectricTestRunner.class)
public class OptionBranchesTest {

    /** With the play-queue setting on and a queue playing, a tapped track asks "add or play now": add appends, play now replaces. */
    @Test
    public void playbackModeDialogAddsOrReplaces() {
        MainActivity main = Sheets.main();
        Application.preferences().setPlayQueueEnabled(true);
        Sheets.play(main, 41);
        SongListFragment late = Sheets.open(main, 42);
        Sheets.row(late, 35).view.performClick();
        Sheets.tap(main, "PlaybackModeDialog", R.id.playback_mode_add_to_jukebox);
        Sheets.await(() -> Application.queue().getQueue().containsAll(Arrays.asList(31L, 34L, 36L, 35L)));
        Sheets.row(late, 33).view.performClick();
        Sheets.tap(main, "PlaybackModeDialog", R.id.playback_mode_play_now);
        Sheets.await(() -> !Application.queue().getQueue().contains(31L) && Application.queue().getQueue().contains(33L));
    }

    /** After an hour without a touch, starting a track with a queue waiting asks "add or replace"; replace clears the old queue. */
    @Test
    public void idleQueueAsksAddOrReplace() {
        MainActivity main = Sheets.main();
        Application.preferences().setPlayQueueEnabled(true);
        Sheets.play(main, 41);
        main.pause();
        Screens.runService();
        Sheets.await(() -> !Application.player().isPlaying());
        SongListFragment late = Sheets.open(main, 42);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        long now = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Sheets.row(late, 35).view.performClick();
        Sheets.idle(2000);
        for (com.galtario.iblib.debug.DebugLogItem it : new java.util.ArrayList<>(Application.log().getItems())) if ("ActionActivity".equals(it.getTag()) || "ConfirmationDialogFragment".equals(it.getTag())) System.out.println("DBGLOG " + it.getData());
        assertEquals("Play Queue", ((android.widget.TextView) Sheets.dialog(main, "ConfirmationDialogFragment",
                androidx.fragment.app.DialogFragment.class).getDialog().findViewById(R.id.confirmation_header)).getText().toString());
        Sheets.tap(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_cancel_button);
        Sheets.await(() -> !Application.queue().getQueue().contains(31L) && Application.queue().getQueue().contains(35L));
    }

    /** Cancelling the trash, delete and empty-trash confirmations leaves the server's library as it was. */
    @Test
    public void cancelledConfirmationsChangeNothing() {
        long id = Sheets.ownPlaylist("Keep Me", 36L);
        MainActivity main = Sheets.main();
        Sheets.row(Sheets.open(main, id), 36).view.performLongClick();
        Sheets.pick(main, main.getString(R.string.ib_option_trash_track));
        Sheets.tap(main, "trash_tracks_dialog", R.id.confirmation_yes_no_cancel_button);
        main.getOnBackPressedDispatcher().onBackPressed();
        Sheets.playlistOptions(main, id);
        Sheets.pick(main, OptionType.DELETE_PLAYLIST);
        Sheets.tap(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_cancel_button);
        Sheets.headerOptions(Sheets.open(main, -3));
        Sheets.pick(main, OptionType.EMPTY_TRASH);
        Sheets.tap(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_cancel_button);
        Sheets.idle(2000);
        assertFalse(Sheets.served("tracks", 36, "trashed").getAsBoolean());
        assertEquals("Keep Me", Sheets.served("playlists", id, "name").getAsString());
        assertTrue(Sheets.served("tracks", 37, "trashed").getAsBoolean());
    }

    /** The options offered follow the container: a user playlist, the Trash, All Songs, and a queued track. */
    @Test
    public void optionsFollowTheContainer() {
        MainActivity main = Sheets.main();
        Sheets.playlistOptions(main, 41);
        assertTrue(Sheets.titles(main).containsAll(titles(main, OptionType.RENAME_PLAYLIST, OptionType.DELETE_PLAYLIST, OptionType.ADD_TO_FOLDER)));
        Sheets.close(main);
        Sheets.playlistOptions(main, -3);
        assertEquals(titles(main, OptionType.RESTORE_TRACKS, OptionType.EMPTY_TRASH), Sheets.titles(main));
        Sheets.close(main);
        Sheets.playlistOptions(main, -2);
        assertEquals(titles(main, OptionType.PLAY, OptionType.SHUFFLE_PLAY, OptionType.DOWNLOAD_ALL_TRACKS, OptionType.PIN_PLAYLIST_TO_HOME), Sheets.titles(main));
        Sheets.close(main);
        Sheets.play(main, 41);
        SongListFragment queue = Sheets.tab(main, TabType.QUEUE, SongListFragment.class);
        Sheets.idle(2000);
        System.out.println("DBG q " + Application.queue().getQueue() + " " + ((com.galtario.adapters.ObjectRecyclerListAdapter<?>) ((androidx.recyclerview.widget.RecyclerView) queue.getView().findViewById(R.id.recycler_view)).getAdapter()).getAdapterArray());
        Sheets.row(queue, 34).view.performLongClick();
        assertTrue(Sheets.titles(main).containsAll(titles(main, OptionType.PLAY_NEXT, OptionType.REMOVE_FROM_QUEUE)));
        assertFalse(Sheets.titles(main).contains(main.getString(OptionType.RENAME_PLAYLIST.getTitle())));
    }

    private static List<String> titles(MainActivity main, OptionType... options) {
        return Arrays.stream(options).map(o -> main.getString(o.getTitle())).toList();
    }
}
