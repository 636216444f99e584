/*
 * Ranks ids by how well a text built from their looked-up names matches the search term, so the
 * best match comes first in an ascending sort. The constructor fixes a lowercased, trimmed term
 * and compiles two word-boundary patterns from it. compare builds one text per id according to the
 * container type, then decides by getPriority, then by two distance measures from
 * GetTracksAsyncExecutor, and finally by plain string order. Every lookup runs again on each
 * comparison because nothing is cached.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.task.GetTracksAsyncExecutor;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.Comparator;
import java.util.regex.Pattern;

public class RelevanceComparator implements Comparator<Object> {
    private final String searchTerm;
    /**
     * Its container type is read on every compare call rather than captured here; its search
     * fields pick the term in the constructor.
     */
    private final ContainerData containerData;
    /**
     * Only consulted for ALBUM containers, where it decides whether the ids are looked up as
     * albums (ALBUM) or as tracks (anything else).
     */
    ContainerType dataType;
    /**
     * Term at the very start followed by a word boundary; Pattern.quote makes regex characters in
     * the term match literally.
     */
    private final Pattern startsWithExactWord;

    private final Pattern containsExactWord;

    public RelevanceComparator(ContainerData containerData, ContainerType dataType) {

        //If there's a contentsSearch, we should use it since that's what's being searched across.
        if (!containerData.getContentsSearch().isEmpty()) {
            this.searchTerm = containerData.getContentsSearch().toLowerCase().trim();
        } else {
            this.searchTerm = containerData.getSearchTerms().toLowerCase().trim();
        }

        this.containerData = containerData;
        this.dataType = dataType;
        String quoted = Pattern.quote(searchTerm);
        this.startsWithExactWord = Pattern.compile("^" + quoted + "\\b.*");
        // Both patterns are case-sensitive, so they only match text written in the same case as
        // the lowercased term.
        this.containsExactWord = Pattern.compile(".*\\b" + quoted + "\\b.*");
    }

    /**
     * Returns a negative value when r1 is the better match; lower is better at every stage:
     * priority, then frequency filter distance, then edit distance.
     */
    @Override public int compare(Object r1, Object r2) {

        long id1 = LongUtil.validateLong(r1);
        long id2 = LongUtil.validateLong(r2);

            String username1;
            String username2;


            //TODO: We need better weighting here, including when there's a possibility that the search is on tags, lyrics or genres
            //TODO: So rather than intelligent sorting of the spec data, we need intelligent sorting of the relation of that
                //TODO: data to the containerType
        ContainerType containerType = containerData.getContainerType();
        if (containerType == null) {
            // Without a container type there is nothing to build text from, so every pair counts
            // as equal.
            return 0;
        }
        switch (containerType) {
            case ALBUM:
                if (dataType.equals(ContainerType.ALBUM)) { //searching albums by albumartist
                    // The album artist is found from the raw id text, while the album name uses
                    // the parsed long.
                    username1 = StringUtil.normalize(JsonLookup.getAlbumNameFromId(id1)) + " " + StringUtil.normalize(JsonLookup.getArtistNameFromId(JsonLookup.getAlbumArtistId(r1.toString())));
                    username2 = StringUtil.normalize(JsonLookup.getAlbumNameFromId(id2)) + " " + StringUtil.normalize(JsonLookup.getArtistNameFromId(JsonLookup.getAlbumArtistId(r2.toString())));
                } else {
                    // For an album search over other data, sort the track contents of those albums
                    username1 = StringUtil.normalize(JsonLookup.getAlbumName(id1)) + " " + StringUtil.normalize(JsonLookup.getArtistName(id1));
                    username2 = StringUtil.normalize(JsonLookup.getAlbumName(id2)) + " " + StringUtil.normalize(JsonLookup.getArtistName(id2));

                    // Here the ids are tracks, so the text is album name, artist and track title
                    // joined by single spaces.
                    username1 = username1 + " " + StringUtil.normalize(JsonLookup.getTrackTitle(id1));
                    username2 = username2 + " " + StringUtil.normalize(JsonLookup.getTrackTitle(id2));
                }
                break;
            case TRACK:
            case TRACK_LIST:
            // The title comes first, so a term matching the start of a title can reach priority 0
            // or 1, while one matching only the artist or album reaches 2 or 3 at best.
            username1 = StringUtil.normalize(JsonLookup.getTrackTitle(id1));
            username2 = StringUtil.normalize(JsonLookup.getTrackTitle(id2));

            username1 = username1 + " " + StringUtil.normalize(JsonLookup.getArtistName(id1));
            username2 = username2 + " " + StringUtil.normalize(JsonLookup.getArtistName(id2));

            username1 = username1 + " " + StringUtil.normalize(JsonLookup.getAlbumName(id1));
            username2 = username2 + " " + StringUtil.normalize(JsonLookup.getAlbumName(id2));
            break;
            case ALBUM_ARTIST:
                username1 = StringUtil.normalize(JsonLookup.getArtistName(id1));
                username2 = StringUtil.normalize(JsonLookup.getArtistName(id2));
                break;
            case ARTIST:
            case COMPOSER:
                username1 = StringUtil.normalize(JsonLookup.getArtistNameFromId(id1));
                username2 = StringUtil.normalize(JsonLookup.getArtistNameFromId(id2));
                break;
            default:
                // Other container types are left unranked by returning 0 for every pair.
                return 0;
        }

        int priority1 = getPriority(username1);
        int priority2 = getPriority(username2);
        if (priority1 != priority2) {
            return Integer.compare(priority1, priority2);
        }

        int filterDistance1 = GetTracksAsyncExecutor.getFrequencyFilterDistance(searchTerm, username1);
        int filterDistance2 = GetTracksAsyncExecutor.getFrequencyFilterDistance(searchTerm, username2);
        if (filterDistance1 != filterDistance2) {
            return Integer.compare(filterDistance1, filterDistance2);
        }

        int distance1 = GetTracksAsyncExecutor.getLevenshteinDistance(searchTerm, username1);
        int distance2 = GetTracksAsyncExecutor.getLevenshteinDistance(searchTerm, username2);
        if (distance1 != distance2) {
            return Integer.compare(distance1, distance2);
        }

        // Final tie-break by case-sensitive natural string order, so only identical texts compare
        // equal.
        return username1.compareTo(username2);
    }

    /**
     * With the term "love": "love song" gives 0, "lovely day" gives 1 (it starts with the term but
     * no word boundary follows), "my love" gives 2, "glove" gives 3 and "hello" gives 4.
     */
    private int getPriority(String username) {
        if (startsWithExactWord.matcher(username).matches()) {
            return 0;
        } else if (username.startsWith(searchTerm)) {
            return 1;
        } else if (containsExactWord.matcher(username).matches()) {
            return 2;
        } else if (username.contains(searchTerm)) {
            return 3;
        } else {
            return 4;
        }
    }
}
