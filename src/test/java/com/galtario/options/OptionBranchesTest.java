/*
 * Drives the main screen under Robolectric through option sheets and dialogs, then checks the
 * results in the app's play queue or in the library the test server holds. Options are picked by
 * their OptionType and dialog buttons are tapped by the dialog's tag. Changes that arrive later
 * are waited on with Sheets.await rather than asserted at once. The titles helper turns option
 * types into the strings a sheet shows, so lists of offered options compare as text.
 */
package com.galtario.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.start.Screens;
import com.galtario.types.OptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The branches the option jobs rest on: the add-or-replace question, confirmations, and the options each container offers. */
@RunWith(RobolectricTestRunner.class)
public class OptionBranchesTest {

    /** With the play-queue setting on and a queue playing, a tapped track asks "add or play now": add appends, play now replaces. */
    @Test
    public void playbackModeDialogAddsOrReplaces() {
        MainActivity main = Sheets.main();
        // The add-or-play-now question depends on this setting, so it is turned on before any
        // track is tapped.
        Application.preferences().setPlayQueueEnabled(true);
        Sheets.play(main, 41);
        SongListFragment late = Sheets.open(main, 42);
        Sheets.row(late, 35).view.performClick();
        Sheets.tap(main, "PlaybackModeDialog", R.id.playback_mode_add_to_jukebox);
        // Add appends, so playlist 41's tracks 31, 34 and 36 stay and 35 joins them.
        Sheets.await(() -> Application.queue().getQueue().containsAll(Arrays.asList(31L, 34L, 36L, 35L)));
        Sheets.row(late, 33).view.performClick();
        Sheets.tap(main, "PlaybackModeDialog", R.id.playback_mode_play_now);
        // Play now replaces the queue: 31, from the first playlist, is gone and 33 is in.
        Sheets.await(() -> !Application.queue().getQueue().contains(31L) && Application.queue().getQueue().contains(33L));
    }

    /** Cancelling the trash, delete and empty-trash confirmations leaves the server's library as it was. */
    @Test
    public void cancelledConfirmationsChangeNothing() {
        long id = Sheets.ownPlaylist("Keep Me", 36L);
        MainActivity main = Sheets.main();
        // A long press on track 36's row opens its options, where trash is picked by its shown
        // title.
        Sheets.row(Sheets.open(main, id), 36).view.performLongClick();
        Screens.pick(main, main.getString(R.string.ib_option_trash_track));
        Sheets.tap(main, "trash_tracks_dialog", R.id.confirmation_yes_no_cancel_button);
        // Back closes the playlist opened above, so the next options are taken from the Playlists
        // tab.
        main.getOnBackPressedDispatcher().onBackPressed();
        Sheets.playlistOptions(main, id);
        Sheets.pick(main, OptionType.DELETE_PLAYLIST);
        Sheets.tap(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_cancel_button);
        Sheets.headerOptions(Sheets.open(main, -3));
        Sheets.pick(main, OptionType.EMPTY_TRASH);
        Sheets.tap(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_cancel_button);
        // A cancelled dialog leaves nothing to await, so a fixed idle gives any request that was
        // sent time to reach the server.
        Sheets.idle(2000);
        assertFalse(Sheets.served("tracks", 36, "trashed").getAsBoolean());
        assertEquals("Keep Me", Sheets.served("playlists", id, "name").getAsString());
        // Track 37 still being trashed shows that cancelling empty-trash kept the trash as it was.
        assertTrue(Sheets.served("tracks", 37, "trashed").getAsBoolean());
    }

    /** The options offered follow the container: a user playlist, the Trash and All Songs. */
    @Test
    public void optionsFollowTheContainer() {
        MainActivity main = Sheets.main();
        Sheets.playlistOptions(main, 41);
        // This uses containsAll, not equals, so a user playlist may offer more than these three
        // options.
        assertTrue(Screens.options(main).containsAll(titles(main, OptionType.RENAME_PLAYLIST, OptionType.DELETE_PLAYLIST, OptionType.ADD_TO_FOLDER)));
        Sheets.close(main);
        Sheets.playlistOptions(main, -3);
        assertEquals(titles(main, OptionType.RESTORE_TRACKS, OptionType.EMPTY_TRASH), Screens.options(main));
        Sheets.close(main);
        Sheets.playlistOptions(main, -2);
        assertEquals(titles(main, OptionType.PLAY, OptionType.SHUFFLE_PLAY, OptionType.DOWNLOAD_ALL_TRACKS, OptionType.PIN_PLAYLIST_TO_HOME), Screens.options(main));
    }

    private static List<String> titles(MainActivity main, OptionType... options) {
        // Looks up each option's title resource in the activity and keeps the order given, so
        // equals also checks the order in which the sheet lists them.
        return Arrays.stream(options).map(o -> main.getString(o.getTitle())).toList();
    }
}
