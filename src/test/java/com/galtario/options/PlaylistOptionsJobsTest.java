package com.galtario.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.TabType;
import com.galtario.start.Screens;
import com.galtario.types.OptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** Actions from a playlist's options (its row on the Playlists tab, or its header). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistOptionsJobsTest {

    private static final String BEN = "ben@example.com";

    /** PLAY queues the playlist and plays its first track. */
    @Test
    public void playQueuesAndPlays() {
        MainActivity main = Sheets.main();
        Sheets.play(main, 41);
        assertEquals(Arrays.asList(31L, 34L, 36L), Application.queue().getQueue());
        assertEquals(Long.valueOf(31), Application.player().getCurrentSong().getTrackId());
    }

    /** Shuffle play queues the playlist's tracks and plays one of them. */
    @Test
    public void shufflePlayQueuesAndPlays() {
        MainActivity main = Sheets.main();
        Sheets.playlistOptions(main, 41);
        Sheets.pick(main, OptionType.SHUFFLE_PLAY);
        Sheets.await(() -> Application.player().getCurrentSong() != null);
        assertEquals(new HashSet<>(Arrays.asList(31L, 34L, 36L)), new HashSet<>(Application.queue().getQueue()));
    }

    /** "add to play queue" appends a playlist behind what plays; "play next" puts it in Up Next. */
    @Test
    public void addToQueueAndPlayNext() {
        MainActivity main = Sheets.main();
        Sheets.play(main, 41);
        Sheets.playlistOptions(main, 42);
        Sheets.pick(main, OptionType.ADD_TO_QUEUE);
        Sheets.await(() -> Application.queue().getQueue().equals(Arrays.asList(31L, 34L, 36L, 35L, 33L)));
        Sheets.playlistOptions(main, 42);
        Sheets.pick(main, OptionType.PLAY_NEXT);
        Sheets.await(() -> Application.queue().getPlayNext().containsAll(Arrays.asList(35L, 33L)));
        assertEquals(Long.valueOf(31), Application.player().getCurrentSong().getTrackId());
    }

    /** Sharing makes the playlist public on the server; the dialog then offers to revoke it. */
    @Test
    public void shareThenRevoke() {
        MainActivity main = Sheets.main();
        Sheets.playlistOptions(main, 41);
        Sheets.pick(main, OptionType.SHARING_OPTIONS);
        Sheets.tap(main, "SharingOptionsDialogFragment", R.id.sharing_options_share_button);
        Sheets.await(() -> !Sheets.served("playlists", 41, "public_id").isJsonNull());
        Sheets.await(() -> Sheets.served("playlists", 41, "public_id").getAsString()
                .equals(com.galtario.iblib.database.provider.JsonLookup.getPlaylistPublicId("41")));
        Sheets.playlistOptions(main, 41);
        Sheets.pick(main, OptionType.SHARING_OPTIONS);
        Sheets.tap(main, "SharingOptionsDialogFragment", R.id.sharing_options_shared_revoke_button);
        Sheets.await(() -> Sheets.served("playlists", 41, "public_id").isJsonNull());
    }

    /** A name typed into the rename dialog becomes the playlist's name on the server. */
    @Test
    public void renameFromDialog() {
        MainActivity main = Screens.loggedInMain(BEN, "cedar-road-42").get();
        Sheets.playlistOptions(main, 42);
        Sheets.pick(main, OptionType.RENAME_PLAYLIST);
        EditText name = Sheets.dialog(main, "TextInputDialog", androidx.fragment.app.DialogFragment.class)
                .getDialog().findViewById(R.id.text_input_edit_text);
        assertEquals("Late Night", name.getText().toString());
        name.setText("Night Drive");
        Sheets.tap(main, "TextInputDialog", R.id.text_input_ok_button);
        Sheets.await(() -> "Night Drive".equals(Sheets.served(BEN, "playlists", 42, "name").getAsString()));
    }


    /**
     * No screen offers CREATE_PLAYLIST_FROM_TRACK in its options (only the unused
     * OptionDialogFragment did), so the sheet is opened with it for a track as the screens open theirs:
     * the playlist made is named after the track and seeded with it; it is then deleted after its confirmation.
     */
    @Test
    public void playlistFromTrackIsCreatedThenDeleted() {
        MainActivity main = Screens.loggedInMain(BEN, "cedar-road-42").get();
        main.showMoreOptions(new OptionType[]{OptionType.CREATE_PLAYLIST_FROM_TRACK},
                new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.TRACK, ContainerType.PLAYLIST, 34L, 41L, null));
        Sheets.pick(main, OptionType.CREATE_PLAYLIST_FROM_TRACK);
        Sheets.await(() -> !Sheets.servedPlaylists(BEN, "Window Seat Playlist").isEmpty());
        long id = Sheets.servedPlaylists(BEN, "Window Seat Playlist").get(0);
        assertTrue(Sheets.served(BEN, "playlists", id, "tracks").toString().contains("34"));
        Sheets.playlistOptions(main, id);
        Sheets.pick(main, OptionType.DELETE_PLAYLIST);
        Sheets.tap(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_ok_button);
        Sheets.await(() -> Sheets.servedPlaylists(BEN, "Window Seat Playlist").isEmpty());
    }

    /**
     * "add to folder" on a playlist makes a new folder holding it; another playlist joins that
     * folder on the server; inside the opened folder, "remove from folder" takes it out again.
     */
    @Test
    public void playlistsMoveIntoAndOutOfFolder() {
        MainActivity main = Sheets.main();
        Sheets.playlistOptions(main, 41);
        Sheets.pick(main, OptionType.ADD_TO_FOLDER);
        Sheets.choosePlaylist(main, "Add to New Folder");
        ((EditText) Sheets.dialog(main, "TextInputDialog", androidx.fragment.app.DialogFragment.class)
                .getDialog().findViewById(R.id.text_input_edit_text)).setText("Drives");
        Sheets.tap(main, "TextInputDialog", R.id.text_input_ok_button);
        Sheets.await(() -> !Sheets.servedPlaylists("Drives").isEmpty());
        long folder = Sheets.servedPlaylists("Drives").get(0);
        Sheets.playlistOptions(main, 42);
        Sheets.pick(main, OptionType.ADD_TO_FOLDER);
        Sheets.choosePlaylist(main, "Drives");
        Sheets.await(() -> Sheets.served("playlists", folder, "tracks").toString().contains("42"));
        PlaylistListFragment tab = Sheets.tab(main, TabType.PLAYLIST, PlaylistListFragment.class);
        Sheets.row(tab, folder).view.performClick();
        PlaylistListFragment inside = Sheets.child(tab, PlaylistListFragment.class);
        Sheets.row(inside, 42).view.performLongClick();
        Sheets.pick(main, OptionType.REMOVE_FROM_FOLDER);
        Sheets.await(() -> !Sheets.served("playlists", folder, "tracks").toString().contains("42"));
    }

    /** Pinning asks the launcher for a shortcut that opens the playlist. */
    @Test
    public void pinToHomeRequestsShortcut() {
        MainActivity main = Sheets.main();
        Sheets.playlistOptions(main, 42);
        Sheets.pick(main, OptionType.PIN_PLAYLIST_TO_HOME);
        ShortcutManager shortcuts = main.getSystemService(ShortcutManager.class);
        Sheets.await(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        assertEquals("ibshortcut://launch_playlist/42", shortcuts.getPinnedShortcuts().get(0).getIntent().getDataString());
        assertEquals("Late Night", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
    }

    /** From the header's options, reordering shows handles; a dragged track's new place is saved with Done. */
    @Test
    public void reorderedTracksAreSaved() {
        MainActivity main = Screens.loggedInMain(BEN, "cedar-road-42").get();
        SongListFragment list = Sheets.open(main, 41);
        Sheets.headerOptions(list);
        Sheets.pick(main, OptionType.REORDER_PLAYLIST_TRACKS);
        Sheets.await(() -> Sheets.row(list, 36).reorderHandle.isShown());
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        // as a drag does, the row passes its neighbours one by one
        Sheets.touchCallback(list).onMove(rows, Sheets.row(list, 36), Sheets.row(list, 34));
        Sheets.touchCallback(list).onMove(rows, Sheets.row(list, 36), Sheets.row(list, 31));
        list.getView().findViewById(R.id.header_control_button).performClick();
        Sheets.await(() -> Sheets.served(BEN, "playlists", 41, "tracks").toString().equals("[36,31,34]"));
    }
}
