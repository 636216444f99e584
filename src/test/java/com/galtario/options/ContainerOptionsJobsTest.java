package com.galtario.options;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.PlaylistListFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.sharedPreferences.DefaultViewSort;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.TabType;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.start.Screens;
import com.galtario.types.OptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Actions from the options of a container's header (trash, playlist, artist, tag). */
@RunWith(RobolectricTestRunner.class)
public class ContainerOptionsJobsTest {

    private static final String BEN = "ben@example.com";

    /** Opens the Trash row of the Playlists tab and taps its header's options. */
    private static void trashOptions(MainActivity main) {
        SongListFragment trash = Sheets.open(main, -3);
        Sheets.row(trash, 37);
        Sheets.headerOptions(trash);
    }

    /** "restore tracks", after its confirmation, takes the trashed tracks out of the server's trash. */
    @Test
    public void restoreTrash() {
        MainActivity main = Sheets.main();
        trashOptions(main);
        Sheets.pick(main, OptionType.RESTORE_TRACKS);
        Sheets.tap(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_ok_button);
        Sheets.await(() -> !Sheets.served("tracks", 37, "trashed").getAsBoolean());
    }

    /** "empty trash", after its confirmation, deletes the trashed tracks on the server. */
    @Test
    public void emptyTrash() {
        MainActivity main = Screens.loggedInMain(BEN, "cedar-road-42").get();
        trashOptions(main);
        Sheets.pick(main, OptionType.EMPTY_TRASH);
        Sheets.tap(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_ok_button);
        Sheets.await(() -> Sheets.served(BEN, "tracks", 37, "title") == null);
    }

    /** Sorting a playlist by track title from its header orders its rows by title. */
    @Test
    public void sortByTitle() {
        MainActivity main = Sheets.main();
        SongListFragment list = Sheets.open(main, 41);
        Sheets.row(list, 34);
        Sheets.headerOptions(list);
        Sheets.pick(main, OptionType.SORT_VIEW);
        Screens.pick(main, DefaultViewSort.toDisplayString(ViewSortType.TRACK_NAME));
        Sheets.await(() -> tracks(list).equals(List.of(36L, 31L, 34L)));
    }

    /** An artist shows its albums only; "show tracks" lists the tracks too, "hide tracks" folds them again. */
    @Test
    public void showAndHideTracks() {
        MainActivity main = Sheets.main();
        PlaylistListFragment tab = Sheets.tab(main, TabType.PLAYLIST, PlaylistListFragment.class);
        main.openContainer(new ContainerData(SortType.ARTIST_NAME_A_Z, ContainerType.ARTIST, null, 11L, null, null), null);
        SongListFragment artist = Sheets.opened(tab, ContainerType.ARTIST, 11);
        Sheets.headerOptions(artist);
        Sheets.pick(main, OptionType.SHOW_TRACKS);
        assertFalse(Application.preferences().getCollapseAlbums());
        Sheets.await(() -> tracks(artist).containsAll(List.of(31L, 32L, 33L)));
        Sheets.row(artist, 31);
        Sheets.headerOptions(artist);
        Sheets.pick(main, OptionType.HIDE_TRACKS);
        assertTrue(Application.preferences().getCollapseAlbums());
        Sheets.await(() -> !tracks(artist).contains(33L) && !shown(artist, 31));
    }


    private static com.google.gson.JsonElement tagField(String email, String field) {
        com.google.gson.JsonObject tag = com.galtario.StandInApplication.server().library(email).getAsJsonObject("tags").getAsJsonObject("51");
        return tag == null ? null : tag.get(field);
    }

    /** The track ids a track list shows, in order. */
    private static List<Long> tracks(SongListFragment list) {
        List<Long> ids = new ArrayList<>();
        for (Object o : ((com.galtario.adapters.ObjectRecyclerListAdapter<?>) ((RecyclerView) list.getView().findViewById(R.id.recycler_view)).getAdapter()).getAdapterArray()) {
            ids.add(com.galtario.iblib.util.LongUtil.validateLong(o));
        }
        return ids;
    }

    private static boolean shown(SongListFragment list, long track) {
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            RecyclerView.ViewHolder h = rows.getChildViewHolder(rows.getChildAt(i));
            if (h instanceof com.galtario.adapters.holders.ContainerListViewHolder
                    && Long.valueOf(track).equals(((com.galtario.adapters.holders.ContainerListViewHolder) h).containerData.getContainerId())) {
                return true;
            }
        }
        return false;
    }

    /** A tag's header hides it (after a confirmation) and shows it again. */
    @Test
    public void hideAndShowTag() {
        MainActivity main = Sheets.main();
        PlaylistListFragment tab = Sheets.tab(main, TabType.PLAYLIST, PlaylistListFragment.class);
        main.openContainer(new ContainerData(SortType.TAGS_ASC, ContainerType.TAGS, null, 51L, null, null), null);
        SongListFragment tag = Sheets.opened(tab, ContainerType.TAGS, 51);
        Sheets.headerOptions(tag);
        Sheets.pick(main, OptionType.HIDE_TAG);
        Sheets.tap(main, "ConfirmationDialogFragment", R.id.confirmation_yes_no_ok_button);
        Sheets.await(() -> tagField(Screens.EMAIL, "archived").getAsBoolean());
        // the server tells the app its library changed; the app updates it, and the header then offers "show tag"
        Sheets.await(60, () -> com.galtario.iblib.database.provider.JsonLookup.isTagArchived(tag.getContainerData()));
        Sheets.headerOptions(tag);
        Sheets.pick(main, OptionType.SHOW_TAG);
        Sheets.await(() -> !tagField(Screens.EMAIL, "archived").getAsBoolean());
    }

    /** A tag's row in the tag editor deletes it. */
    @Test
    public void deleteTagFromTagEditor() {
        MainActivity ben = Screens.loggedInMain(BEN, "cedar-road-42").get();
        Sheets.playlistOptions(ben, 41);
        Screens.pick(ben, ben.getString(R.string.ib_tag_playlist));
        RecyclerView tags = Sheets.shown(ben, com.galtario.fragments.EditTagsFragment.class).getView().findViewById(R.id.edit_tags_list_view);
        Sheets.await(() -> tags.getChildCount() > 1);
        for (int i = 0; i < tags.getChildCount(); i++) {
            View box = tags.getChildAt(i).findViewById(R.id.tag_view_checkbox);
            if ("favourites".equals(((android.widget.TextView) tags.getChildAt(i).findViewById(R.id.tag_view_text)).getText().toString())) {
                box.performLongClick();
            }
        }
        Sheets.pick(ben, OptionType.DELETE_TAG);
        Sheets.await(() -> tagField(BEN, "name") == null);
    }
}
