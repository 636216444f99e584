package com.galtario.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.types.TabType;
import com.galtario.start.Screens;
import com.galtario.types.OptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Selecting items in a list, then the bulk actions of the multi-select bar and its "more" sheet. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectJobsTest {

    private static final String BEN = "ben@example.com";

    /** Starts selecting from a track list's header options and selects these tracks' rows. */
    private static void select(MainActivity main, SongListFragment list, long... tracks) {
        Sheets.headerOptions(list);
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_START_SELECTING);
        assertTrue(main.findViewById(R.id.multi_select_actions).isShown());
        for (long track : tracks) {
            Sheets.row(list, track).multiSelectTouch.performClick();
        }
    }

    /** Selected tracks go behind the queue, then to Up Next, then replace the queue and play, from the "more" sheet. */
    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void selectedTracksQueueAndPlay() {
        MainActivity main = Sheets.main();
        Sheets.play(main, 42);
        SongListFragment list = Sheets.open(main, 41);
        select(main, list, 31, 36);
        // the row's touch area lies over the whole row, and its title stays in view beside the checkbox
        ContainerListViewHolder row = Sheets.row(list, 31);
        Sheets.await(() -> row.multiSelectTouch.getWidth() == row.itemView.getWidth());
        Rect title = new Rect();
        assertTrue(row.titleTextView.getGlobalVisibleRect(title) && title.width() > row.itemView.getWidth() / 3);
        assertTrue(row.multiSelectCheckbox.isShown());
        Screens.snap(main, "multi-select");
        main.findViewById(R.id.multi_select_more).performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_ADD_TO_QUEUE);
        Sheets.await(() -> Application.queue().getQueue().equals(Arrays.asList(35L, 33L, 31L, 36L)));
        main.findViewById(R.id.multi_select_more).performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_PLAY_NEXT);
        Sheets.await(() -> Application.queue().getPlayNext().containsAll(Arrays.asList(31L, 36L)));
        main.findViewById(R.id.multi_select_more).performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_PLAY);
        Sheets.await(() -> Application.queue().getQueue().equals(Arrays.asList(31L, 36L)) && Application.player().getCurrentSong().getTrackId() == 31L);
        main.findViewById(R.id.multi_select_more).performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
        assertEquals(View.GONE, main.findViewById(R.id.multi_select_actions).getVisibility());
    }


    /** Selected queue rows leave the queue with the bar's clear button (shown instead of trash). */
    @Test
    public void selectedQueueRowsAreRemoved() {
        MainActivity main = Sheets.main();
        Sheets.play(main, 41);
        SongListFragment queue = Sheets.tab(main, TabType.QUEUE, SongListFragment.class);
        queue.optionsLayout.performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_START_SELECTING);
        assertEquals(View.GONE, main.findViewById(R.id.multi_select_trash_tracks).getVisibility());
        Sheets.row(queue, 34).multiSelectTouch.performClick();
        main.findViewById(R.id.multi_select_clear_tracks).performClick();
        Sheets.await(() -> Application.queue().getQueue().equals(Arrays.asList(31L, 36L)));
    }

    /** The bar's add-to-playlist and remove-from-playlist (more sheet) act on the selection. */
    @Test
    public void selectedTracksAddAndRemove() {
        long bulk = Sheets.ownPlaylist(BEN, "Bulk", 33L, 35L);
        long target = Sheets.ownPlaylist(BEN, "Bulk Target", 31L);
        MainActivity main = Screens.loggedInMain(BEN, "cedar-road-42").get();
        SongListFragment list = Sheets.open(main, bulk);
        select(main, list, 35);
        main.findViewById(R.id.multi_select_add_to_playlist).performClick();
        Sheets.choosePlaylist(main, "Bulk Target");
        Sheets.await(() -> Sheets.served(BEN, "playlists", target, "tracks").toString().equals("[31,35]"));
        main.findViewById(R.id.multi_select_more).performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_REMOVE_FROM_PLAYLIST);
        Sheets.await(() -> Sheets.served(BEN, "playlists", bulk, "tracks").toString().equals("[33]"));
    }

    /**
     * The bar's trash button trashes the selection after its confirmation (in a test of its own: the
     * library update that a change on the server brings back renews the list, and its selection).
     */
    @Test
    public void selectedTracksTrash() {
        MainActivity main = Screens.loggedInMain(BEN, "cedar-road-42").get();
        SongListFragment list = Sheets.open(main, 41);
        select(main, list, 34);
        main.findViewById(R.id.multi_select_trash_tracks).performClick();
        Sheets.tap(main, "trash_tracks_dialog", R.id.confirmation_yes_no_ok_button);
        Sheets.await(() -> Sheets.served(BEN, "tracks", 34, "trashed").getAsBoolean());
    }

    /** Playlists selected on the Playlists tab play all their tracks. */
    @Test
    public void selectedPlaylistsPlay() {
        MainActivity main = Sheets.main();
        Sheets.playlistOptions(main, 42);
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_START_SELECTING);
        PlaylistListFragment tab = Sheets.tab(main, TabType.PLAYLIST, PlaylistListFragment.class);
        Sheets.row(tab, 41).multiSelectTouch.performClick();
        Sheets.row(tab, 42).multiSelectTouch.performClick();
        main.findViewById(R.id.multi_select_more).performClick();
        Sheets.pick(main, OptionType.MULTI_SELECT_OPTION_PLAY);
        Sheets.await(() -> Application.queue().getCount() == 5 && Application.player().getCurrentSong() != null);
    }
}
