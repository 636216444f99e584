package com.galtario.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.controls.MixedRadioGroup;
import com.galtario.fragments.AddMusicInfoFragment;
import com.galtario.fragments.SearchHelpDialogFragment;
import com.galtario.fragments.SearchTabFragment;
import com.galtario.fragments.SelectLibraryTagsFragment;
import com.galtario.fragments.SongListFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.sharedPreferences.LibraryViewSort;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.TabType;
import com.galtario.start.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The Library tab on the stand-in's library (Ada's seed: 3 albums, 7 tracks, one trashed, tag "favourites"). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class LibraryTabJobsTest {

    @After
    public void settle() {
        Tabs.settle();
    }

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Ada on the Library tab, its first page (albums) loaded. */
    private View library() {
        controller = Screens.loggedInMain();
        main = controller.get();
        Tabs.tab(main, TabType.LIBRARY);
        View page = page();
        Tabs.await(page, "Harbor Lights");
        return page;
    }

    private View page() {
        return Tabs.page(main, SearchTabFragment.class);
    }

    private void show(String pageLabel) {
        Tabs.text(page(), pageLabel).performClick();
        Screens.idle();
    }

    private void search(String term) {
        ((EditText) page().findViewById(R.id.search_box_text)).setText(term);
        Screens.idle();
    }

    /** Waits for the list to show this row, then checks the rows that must not be there. */
    private void shows(String row, String... absent) {
        Tabs.await(page(), row);
        for (String a : absent) {
            assertNull(a, Tabs.text(page(), a));
        }
    }

    private void back() {
        main.getOnBackPressedDispatcher().onBackPressed();
        Screens.idle();
    }

    /** Each page lists the library by its kind. */
    @Test
    public void browseEachPage() {
        View page = library();
        Tabs.await(page, "Evergreen");
        Screens.snap(main, "library-tab");
        show("Artists");
        shows("Mira Okafor", "Harbor Lights");
        show("Tracks");
        shows("Window Seat", "Old Maps");
        Screens.snap(main, "library-tracks");
        show("Album Artists");
        shows("Northbound Lanterns");
        show("Genres");
        shows("Jazz");
        show("Date Uploaded");
        RecyclerView list = page.findViewById(R.id.search_tab_recycler_view);
        Screens.await(20, () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
        show("Tags");
        shows("favourites");
    }

    /** A search lists what matches; one that matches only trashed tracks says how many are in the trash. */
    @Test
    public void searchShowsMatchesAndTrashedCount() {
        library();
        search("harbor");
        shows("Harbor Lights", "Evergreen", "Small Hours");
        show("Tracks");
        Tabs.await(page(), "No " + main.getString(R.string.ib_tracks) + " matched your search (search all fields: off).");
        // Only a search of all fields looks into the trash's tracks (SearchDBTask reads it as a playlist).
        Application.preferences().setSearchAllFields(true);
        search("old maps");
        Tabs.await(page(), "1 matching track is in the trash");
        assertTrue(page().findViewById(R.id.search_tab_trash_results_open_button).isShown());
        Screens.snap(main, "library-search-trash");
    }

    /**
     * The help sheet's all-fields switch widens a search from names to artist, album and genre, and
     * the sheet keeps its search when the system rebuilds the screen.
     */
    @Test
    public void searchAllFieldsSwitch() {
        library();
        show("Tracks");
        search("jazz");
        Tabs.await(page(), "No " + main.getString(R.string.ib_tracks) + " matched your search (search all fields: off).");
        page().findViewById(R.id.search_box_help_icon).performClick();
        Screens.idle();
        SearchHelpDialogFragment help = (SearchHelpDialogFragment) main.getSupportFragmentManager().findFragmentByTag("SearchHelpDialogFragment");
        help.getView().findViewById(R.id.search_tab_all_fields_switch).performClick();
        Screens.idle();
        assertTrue(Application.preferences().getSearchAllFields());
        shows("Window Seat", "Low Tide");
        shows("Half Past Four");

        main = controller.recreate().get();
        Screens.idle();
        help = (SearchHelpDialogFragment) main.getSupportFragmentManager().findFragmentByTag("SearchHelpDialogFragment");
        assertEquals("Searching name, artist, album, genre for 'jazz' ",
                ((TextView) help.getView().findViewById(R.id.search_tab_interpret)).getText().toString());
    }

    /** The search bar's play button queues and plays every result. */
    @Test
    public void playAllSearchResults() {
        library();
        search("harbor");
        shows("Harbor Lights", "Evergreen");
        View play = page().findViewById(R.id.search_box_play_icon);
        assertTrue(play.isShown());
        play.performClick();
        Screens.await(20, () -> Application.queue().getPlaylist().containsAll(Arrays.asList(31L, 32L, 33L))
                && Application.queue().getCurrentSong() != null);
        assertEquals(Long.valueOf(31), Application.queue().getCurrentSong().getTrackId());
    }

    /** The tag screen filters the library by a tag, inverted on request, and drops an unchecked tag. */
    @Test
    public void filterByTags() {
        library();
        show("Tracks");
        shows("Low Tide");
        page().findViewById(R.id.search_box_tag_icon).performClick();
        Screens.idle();
        SelectLibraryTagsFragment tags = Tabs.fragment(main, SelectLibraryTagsFragment.class);
        Tabs.await(tags.getView(), "favourites").performClick();
        Screens.snap(main, "library-tags");
        back();
        shows("Signal Fires", "Low Tide", "Cedar Road");
        shows("Window Seat");

        page().findViewById(R.id.search_box_tag_icon).performClick();
        Screens.idle();
        tags = Tabs.fragment(main, SelectLibraryTagsFragment.class);
        tags.getView().findViewById(R.id.select_tags_action_invert_button).performClick();
        back();
        shows("Low Tide", "Signal Fires", "Window Seat");

        // unchecking the tag takes it out of the filter: its tracks are no longer held out
        page().findViewById(R.id.search_box_tag_icon).performClick();
        Screens.idle();
        tags = Tabs.fragment(main, SelectLibraryTagsFragment.class);
        Tabs.await(tags.getView(), "favourites").performClick();
        back();
        shows("Signal Fires");
        shows("Window Seat");
    }

    /** The sorter row re-sorts a page (kept as the page's setting) and switches tiles and list. */
    @Test
    public void sortPageAndSwitchTiles() {
        View page = library();
        RecyclerView list = page.findViewById(R.id.search_tab_recycler_view);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        page.findViewById(R.id.container_list_sort_view_layout).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        Tabs.row(Tabs.await(sort.getWindow().getDecorView(), main.getString(R.string.sort_type_album_artist_album))).performClick();
        Screens.idle();
        assertFalse(sort.isShowing());
        assertEquals(SortType.ALBUM_ARTIST_NAME_A_Z, new LibraryViewSort().getPreferences().getPreference(ContainerType.ALBUM));
        Tabs.await(page, "Small Hours");
        assertTrue(Tabs.position(page, "Small Hours") < Tabs.position(page, "Evergreen"));

        page.findViewById(R.id.container_list_sorter_display_mode_layout).performClick();
        Screens.idle();
        assertFalse(Application.preferences().getTileMode());
        Tabs.await(page, "Harbor Lights");
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        Screens.snap(main, "library-list-mode");
    }

    /** A row opens its album, artist or genre in the tab's own stack. */
    @Test
    public void openAlbumArtistAndGenre() {
        library();
        Tabs.row(Tabs.text(page(), "Harbor Lights")).performClick();
        Tabs.await(opened(), "Paper Boats");
        assertTrue(Tabs.position(opened(), "Signal Fires") < Tabs.position(opened(), "Paper Boats"));
        Screens.snap(main, "library-album");
        // the header's sort sheet re-sorts the album's tracks by title
        opened().findViewById(R.id.list_item_sort_view_layout).performClick();
        Screens.idle();
        View sorts = main.getSupportFragmentManager().findFragmentByTag("MoreOptionsFragment").getView();
        Tabs.await(sorts, main.getString(R.string.ib_option_sort_view_track_title)).performClick();
        Screens.await(20, () -> Tabs.position(opened(), "Paper Boats") >= 0
                && Tabs.position(opened(), "Paper Boats") < Tabs.position(opened(), "Signal Fires"));
        back();
        show("Artists");
        Tabs.row(Tabs.await(page(), "Mira Okafor")).performClick();
        Tabs.await(opened(), "Small Hours");
        back();
        show("Genres");
        Tabs.row(Tabs.await(page(), "Folk")).performClick();
        Tabs.await(opened(), "Evergreen");
        // the header's second choice lists the tracks instead of the albums
        ViewGroup choices = opened().findViewById(R.id.list_item_show_tracks_radio_group).findViewWithTag(MixedRadioGroup.CHOICES_TAG);
        choices.getChildAt(1).performClick();
        Tabs.await(opened(), "Cedar Road");
        Screens.snap(main, "library-genre-tracks");
    }

    /** The view of the container the tab opened. */
    private View opened() {
        SearchTabFragment tab = Tabs.fragment(main, SearchTabFragment.class);
        Screens.await(20, () -> Tabs.child(tab, SongListFragment.class) != null);
        return Tabs.child(tab, SongListFragment.class).getView();
    }

    /** The "open trash" button of a search shows the trash. */
    @Test
    public void openTheTrash() {
        library();
        show("Tracks");
        Application.preferences().setSearchAllFields(true);
        search("old maps");
        Tabs.await(page(), "1 matching track is in the trash");
        page().findViewById(R.id.search_tab_trash_results_open_button).performClick();
        Tabs.await(opened(), "Old Maps");
    }

    /** A small library's "Add Music" card explains adding music and sends to the companion app's store page. */
    @Test
    public void addMusicCard() {
        library();
        Tabs.row(Tabs.await(page(), main.getString(R.string.ib_add_music))).performClick();
        Screens.idle();
        AddMusicInfoFragment info = Tabs.fragment(main, AddMusicInfoFragment.class);
        assertNotNull(info);
        Screens.snap(main, "library-add-music");
        info.getView().findViewById(R.id.add_music_info_start_button).performClick();
        assertEquals("market://details?id=com.galtario.mediasynclite", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
