/*
 * Drives the Playlists tab of a logged-in main screen through its rows, search bar, create row and
 * options sheet. Each test then checks the result in the app's views, its queue and player, or the
 * server's library. Each test logs in afresh and reaches the tab through playlists. The Sheets
 * helpers it calls run the main looper until a condition holds, so assertions after an await see
 * the state the app settled into. Order on the server is compared through sort, which reads one
 * cell per playlist.
 */
package com.galtario.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.CreateNewPlaylistFragment;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.types.TabType;
import com.galtario.start.Screens;
import com.galtario.types.OptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Playlists tab, from its rows, its search bar and its options button. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTabJobsTest {

    /**
     * Selects the tab only when another is selected, since a re-tap would pop its stack, then
     * returns the first PlaylistListFragment held by the activity's fragment manager.
     */
    private static PlaylistListFragment playlists(MainActivity main) {
        return Sheets.tab(main, TabType.PLAYLIST, PlaylistListFragment.class);
    }

    /** A tapped playlist opens its tracks on the tab's stack. */
    @Test
    public void tappedPlaylistOpensItsTracks() {
        MainActivity main = Sheets.main();
        PlaylistListFragment tab = playlists(main);
        // Sheets.row waits until a bound row with container id 41 is on screen, scrolling the list
        // towards it when its id is in the adapter's data.
        Sheets.row(tab, 41).view.performClick();
        // The opened track list is looked for on the tab's child stack, not the activity's, and
        // only once it has a view.
        SongListFragment list = Sheets.child(tab, SongListFragment.class);
        assertEquals(Long.valueOf(41), list.getContainerData().getContainerId());
        // Passes only once track 36 is bound in the opened list.
        Sheets.row(list, 36);
    }

    /** The search bar filters playlists by name, and its play button queues and plays the matches. */
    @Test
    public void filteredPlaylistsPlay() {
        MainActivity main = Sheets.main();
        PlaylistListFragment tab = playlists(main);
        // Tapping the search layout comes before the query is typed.
        tab.getView().findViewById(R.id.container_list_search_layout).performClick();
        ((EditText) tab.getView().findViewById(R.id.container_list_search_text)).setText("late");
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        // The play icon being shown is the signal that the filtered list is in place.
        Sheets.await(() -> tab.getView().findViewById(R.id.container_list_search_play_icon).isShown());
        List<Object> shown = ((com.galtario.adapters.ContainerListAdapter) list.getAdapter()).getAdapterArray();
        assertTrue(shown.contains(42L));
        assertFalse(shown.contains(41L));
        tab.getView().findViewById(R.id.container_list_search_play_icon).performClick();
        // Waits until the queue holds exactly two tracks and something is playing, which must be
        // track 35.
        Sheets.await(() -> Application.queue().getCount() == 2 && Application.player().getCurrentSong() != null);
        assertEquals(Long.valueOf(35), Application.player().getCurrentSong().getTrackId());
    }

    /** The "create new playlist" row leads to the form, whose playlist the server then holds. */
    @Test
    public void newPlaylistFormCreatesPlaylist() {
        MainActivity main = Sheets.main();
        PlaylistListFragment tab = playlists(main);
        // The row with container id 0 is the create row, whose tap opens the options sheet that
        // offers CREATE_NEW_PLAYLIST.
        Sheets.row(tab, 0).view.performClick();
        Sheets.pick(main, OptionType.CREATE_NEW_PLAYLIST);
        CreateNewPlaylistFragment form = Sheets.shown(main, CreateNewPlaylistFragment.class);
        ((EditText) form.getView().findViewById(R.id.create_playlist_playlist_name)).setText("Morning Run");
        ((EditText) form.getView().findViewById(R.id.create_playlist_description)).setText("Early miles");
        // The served playlist's public_id is expected to be non-null after the shared switch is
        // flipped.
        form.getView().findViewById(R.id.create_playlist_shared_switch).performClick();
        form.getView().findViewById(R.id.create_playlist_ok).performClick();
        Sheets.await(() -> !Sheets.servedPlaylists("Morning Run").isEmpty());
        // servedPlaylists scans every key of the playlists table except "map", so the id is the
        // first match by name.
        long id = Sheets.servedPlaylists("Morning Run").get(0);
        assertEquals("Early miles", Sheets.served("playlists", id, "description").getAsString());
        assertFalse(Sheets.served("playlists", id, "public_id").isJsonNull());
        // playlists(main) looks the tab up again, and row waits until the new playlist is listed
        // there.
        Sheets.row(playlists(main), id);
    }

    /** A folder made from the same row opens as a list of playlists. */
    @Test
    public void newFolderIsCreatedAndOpens() {
        MainActivity main = Sheets.main();
        PlaylistListFragment tab = playlists(main);
        Sheets.row(tab, 0).view.performClick();
        Sheets.pick(main, OptionType.CREATE_NEW_PLAYLIST_FOLDER);
        EditText name = Sheets.dialog(main, "TextInputDialog", androidx.fragment.app.DialogFragment.class)
                .getDialog().findViewById(R.id.text_input_edit_text);
        name.setText("Commute");
        Sheets.tap(main, "TextInputDialog", R.id.text_input_ok_button);
        Sheets.await(() -> !Sheets.servedPlaylists("Commute").isEmpty());
        long id = Sheets.servedPlaylists("Commute").get(0);
        assertEquals("folder", Sheets.served("playlists", id, "type").getAsString());
        Sheets.row(tab, id).view.performClick();
        PlaylistListFragment folder = Sheets.child(tab, PlaylistListFragment.class);
        assertEquals(Long.valueOf(id), folder.getContainerData().getContainerId());
    }

    /** Reordering from the tab's options, a dragged playlist keeps its new place on the server. */
    @Test
    public void draggedPlaylistOrderIsSaved() {
        MainActivity main = Sheets.main();
        PlaylistListFragment tab = playlists(main);
        // Reads the server's current order so the test works whichever of 41 and 42 starts first;
        // equal sort values count 42 as first.
        long first = sort(Screens.EMAIL, 41) < sort(Screens.EMAIL, 42) ? 41 : 42;
        long second = first == 41 ? 42 : 41;
        tab.getView().findViewById(R.id.container_list_options_layout).performClick();
        Sheets.pick(main, OptionType.REORDER_PLAYLISTS);
        assertTrue(tab.isSorting());
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        // Moving the later row onto the earlier one while sorting is on swaps them in the list.
        Sheets.touchCallback(tab).onMove(list, Sheets.row(tab, second), Sheets.row(tab, first));
        // A second tap on the options layout ends sorting; the server's sort values are then
        // polled until second comes ahead of first.
        tab.getView().findViewById(R.id.container_list_options_layout).performClick();
        assertFalse(tab.isSorting());
        Sheets.await(() -> sort(Screens.EMAIL, second) < sort(Screens.EMAIL, first));
    }

    /** Resetting the order, after its confirmation, sorts the served playlists A-Z. */
    @Test
    public void resetOrderSortsPlaylistsAtoZ() {
        // Logs in a second user whose library starts with 41 before 42, so the reset shows as 42
        // moving ahead.
        MainActivity main = Screens.loggedInMain("ben@example.com", "cedar-road-42").get();
        PlaylistListFragment tab = playlists(main);
        assertTrue(sort("ben@example.com", 41) < sort("ben@example.com", 42));
        tab.getView().findViewById(R.id.container_list_options_layout).performClick();
        Sheets.pick(main, OptionType.RESET_PLAYLIST_ORDER);
        Sheets.tap(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_ok_button);
        Sheets.await(() -> sort("ben@example.com", 42) < sort("ben@example.com", 41));
    }

    /**
     * Finds the playlist's row in that user's served playlists table and reads its "sort" cell, at
     * the index the table's "map" object gives for that column.
     */
    private static int sort(String email, long playlist) {
        return Sheets.served(email, "playlists", playlist, "sort").getAsInt();
    }
}
