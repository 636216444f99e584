/*
 * Tests of the queries behind the Library tab's pages, run through SearchDBTask against Ada's
 * library and compared as ordered lists of ids. page() starts the task and waits for its callback.
 * The tests also change preferences in between calls: searching all fields, ignored name prefixes,
 * and the AND and invert switches on a TagSelection. So the later assertions in each test depend
 * on the earlier ones.
 */
package com.galtario.library;

import static org.junit.Assert.assertEquals;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.task.SearchDBTask;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.start.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The rules the Library tab's pages rest on, through SearchDBTask (the query each page runs) on
 * Ada's library: which fields a search reads, how names sort, how tag filters combine.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @After
    public void settle() {
        Tabs.settle();
    }

    /** The ids a page of this type lists for the term, sort and tags; the "Add Music" card left out. */
    private static List<String> page(ContainerType type, SortType sort, String term, TagSelection tags) {
        // Ids are stored as strings so that numeric ids and genre names (a genre page yields
        // "Jazz") compare in the same way.
        List<String> ids = new ArrayList<>();
        // The array lets the callback lambda set the flag, because a local boolean captured by a
        // lambda could not be changed.
        boolean[] done = {false};
        new SearchDBTask(term, new ContainerData(sort, type, null, null, null, term), tags, (found, trashed, selection, cancelled) -> {
            // Only found is collected; the trashed argument is ignored, so trashed tracks never
            // appear in these lists.
            found.forEach(id -> ids.add(String.valueOf(id)));
            done[0] = true;
        }).execute();
        Screens.await(20, () -> done[0]);
        // Only one "-1000" entry is removed; if there is none, the list is unchanged.
        ids.remove("-1000");
        return ids;
    }

    private static List<String> tracks(String term, TagSelection tags) {
        return page(ContainerType.TRACK_LIST, SortType.TRACK_TITLE_ASC, term, tags);
    }

    @Test
    public void searchReadsTheFieldsTheSettingNames() {
        Tabs.start();
        // By default only names are searched: "jazz" matches no track title, and "okafor" matches
        // the artist 12 but no album name.
        assertEquals(List.of("34"), tracks("window", null));
        assertEquals(List.of(), tracks("jazz", null));
        assertEquals(List.of(), page(ContainerType.ALBUM, SortType.ALBUM_NAME_A_Z, "okafor", null));
        assertEquals(List.of("12"), page(ContainerType.ARTIST, SortType.ARTIST_NAME_A_Z, "okafor", null));
        assertEquals(List.of("Jazz"), page(ContainerType.GENRE, SortType.GENRE_A_Z, "jaz", null));

        Application.preferences().setSearchAllFields(true);
        // With all fields on, "jazz" matches tracks 35 and 34, listed by title ascending, and
        // "okafor" reaches album 22 through its artist. "old maps" still gives nothing, because
        // its match comes back only as trashed.
        assertEquals(List.of("35", "34"), tracks("jazz", null));
        assertEquals(List.of("22"), page(ContainerType.ALBUM, SortType.ALBUM_NAME_A_Z, "okafor", null));
        assertEquals(List.of("32"), tracks("tomas", null));
        assertEquals(List.of(), tracks("old maps", null));
    }

    @Test
    public void namesSortWithoutTheIgnoredPrefixes() {
        Tabs.start();
        assertEquals(List.of("12", "11", "13"), page(ContainerType.ARTIST, SortType.ARTIST_NAME_A_Z, "", null));
        Application.preferences().setIgnorePrefix(true);
        Application.preferences().setIgnorePrefixList("the,northbound");
        // Once "the" and "northbound" are ignored, 11 sorts before 12. Z_A then gives the exact
        // reverse.
        assertEquals(List.of("11", "12", "13"), page(ContainerType.ARTIST, SortType.ARTIST_NAME_A_Z, "", null));
        assertEquals(List.of("13", "12", "11"), page(ContainerType.ARTIST, SortType.ARTIST_NAME_Z_A, "", null));
    }

    @Test
    public void tagFiltersCombine() {
        Tabs.start();
        TagSelection tags = new TagSelection();
        tags.setTag(51L, new Object[]{32L, 34L});
        tags.setTag(52L, new Object[]{31L, 32L});
        // Without AND, the tags combine as a union: {32,34} ∪ {31,32} gives 31, 32 and 34.
        assertEquals(List.of("31", "32", "34"), tracks("", tags));
        assertEquals(List.of("21", "22"), page(ContainerType.ALBUM, SortType.ALBUM_NAME_A_Z, "", tags));
        // Albums filtered by tags keep the upload-date order of the whole page.
        List<String> byUpload = page(ContainerType.ALBUM, SortType.ALBUM_UPLOAD_DATE_ASC, "", null);
        // Album 23 is dropped because the tag filter leaves it out; every other album must keep
        // its unfiltered upload-date position.
        byUpload.remove("23");
        assertEquals(byUpload, page(ContainerType.ALBUM, SortType.ALBUM_UPLOAD_DATE_ASC, "", tags));
        // Tag names typed as search terms: with AND, a term that names no tag leaves nothing.
        assertEquals(Set.of(32L, 34L), JsonQuery.getTaggedTracks("favourites"));
        assertEquals(Set.of(), JsonQuery.getTaggedTracks("nosuchtag AND favourites"));
        tags.setAnd(true);
        // With AND, the tags combine as an intersection: {32,34} ∩ {31,32} gives only 32, which
        // belongs to album 21.
        assertEquals(List.of("32"), tracks("", tags));
        assertEquals(List.of("21"), page(ContainerType.ALBUM, SortType.ALBUM_NAME_A_Z, "", tags));
        tags.setInvert(true);
        // Inverted AND gives every track except 32.
        assertEquals(List.of("36", "35", "31", "33", "34"), tracks("", tags));
        tags.setAnd(false);
        // Inverted OR gives every track except the union 31, 32 and 34. Each of the three albums
        // still holds one of those remaining tracks.
        assertEquals(List.of("36", "35", "33"), tracks("", tags));
        assertEquals(List.of("23", "21", "22"), page(ContainerType.ALBUM, SortType.ALBUM_NAME_A_Z, "", tags));
    }
}
