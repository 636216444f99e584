/*
 * Builds ordered arrays of container ids (albums, artists, album artists, genres, date-added keys,
 * tags and playlists) and track ids from the in-memory JSON tables reached through ProviderHelper,
 * and hands track fetching to a new GetTracksAsyncExecutor on each call. Each container getter
 * reads a table's keys and probes each key with getTracks under the caller's search terms. It
 * keeps only keys that yield at least one track, orders them through the comparator-backed sort
 * helpers, and puts ADD_MUSIC_ID first when the tracks table has fewer than ADD_MUSIC_MIN rows.
 * Search text is parsed into SearchTerms by getSearchTermList, which getTaggedTracks uses to union
 * or intersect tag matches and optionally invert them. buildCursor turns any id array into
 * one-column MatrixCursor rows that match PROJECTION.
 */
package com.galtario.iblib.database.provider;

import android.database.MatrixCursor;
import android.util.Pair;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.JsonTable;
import com.galtario.iblib.database.comparator.AlbumComparator;
import com.galtario.iblib.database.comparator.AlbumUploadDateComparator;
import com.galtario.iblib.database.comparator.ArtistComparator;
import com.galtario.iblib.database.comparator.IntegerComparator;
import com.galtario.iblib.database.comparator.KeyComparator;
import com.galtario.iblib.database.comparator.PlaylistFolderComparator;
import com.galtario.iblib.database.comparator.RatingComparator;
import com.galtario.iblib.database.comparator.TableStringComparator;
import com.galtario.iblib.database.comparator.TagNameComparator;
import com.galtario.iblib.database.table.Album;
import com.galtario.iblib.database.table.Artist;
import com.galtario.iblib.database.table.Playlist;
import com.galtario.iblib.database.table.Tags;
import com.galtario.iblib.database.task.GetTracksAsyncExecutor;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only static members; no instance state is kept here, so every result is recomputed from the
 * shared tables and the Application singletons on each call.
 */
public class JsonQuery {
    public static final String TAG = "JsonQuery";

    /**
     * The single column that buildCursor fills, one id per row.
     */
    public static final String[] PROJECTION = new String[]{"_id"};

    /**
     * The tag selection argument is always null here, so folder and container lookups are never
     * narrowed by tags.
     */
    public static Object[] getContainer(ContainerData containerData, boolean isOffline) {
        return new GetTracksAsyncExecutor().getContainer(containerData, null, isOffline);
    }

    /**
     * Each call builds a fresh executor and returns its array as is; callers in this class test
     * only its length or iterate it, so an empty array means the container has no matching tracks.
     */
    public static Object[] getTracks(ContainerData containerData, TagSelection tagSelection, boolean needsFiltering, boolean checkAvailability, boolean isOffline) {
        return new GetTracksAsyncExecutor().getTracks(containerData, tagSelection, needsFiltering, isOffline);
    }

    /**
     * Draws up to limit random track ids from the All Songs system playlist that are not already
     * in the play queue. A limit of zero or less means no cap, because the break needs limit > 0.
     * For example, with limit 3 and 10 tracks of which 2 are queued, it returns the first 3
     * unqueued ids in shuffled order; with only 2 unqueued ids it returns those 2.
     */
    public static List<Long> getRandomJukeboxTracks(int limit, boolean isOffline) {

        ContainerData containerData = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, SystemPlaylistType.ALL_SONGS.getId(),
                null, null);

        Object[] tracksArray = getTracks(containerData, null, false, true, isOffline);
        List<Long> results = new ArrayList<Long>();

        int count = 0;
        // Copying first keeps the shuffle off the array from getTracks, because a list from
        // Arrays.asList writes straight through to its backing array.
        List<Object> tracks = new ArrayList<Object>(Arrays.asList(tracksArray));
        Collections.shuffle(tracks);

        for (Object o : tracks) {
            if (!Application.queue().containsTrack(LongUtil.validateLong(o), QueueType.QUEUE)) {
                results.add(LongUtil.validateLong(o));
                count++;
            }
            // The limit is checked after each element, so with a positive limit the loop stops as
            // soon as exactly limit ids are collected.
            if (count == limit && limit > 0) {
                break;
            }
        }

        return results;
    }

    /**
     * Picks one random container of the requested type and returns its track ids. It returns null
     * for unsupported types, for an empty container list, or when the pick is the add-music
     * placeholder. The passed containerData is changed in place: it gets a new container id, or
     * for genre and date-added one more filter argument. Callers reusing the object will see that
     * change.
     */
    public static List<Long> getRandomContainer(ContainerData containerData, boolean isOffline) {

        Object[] containers = null;

        switch (containerData.getContainerType()) {
            case ALBUM:
                containers = getAlbums(containerData, isOffline);
                break;
            case ALBUM_ARTIST:
                containers = getAlbumArtist(containerData, isOffline);
                break;
            case ARTIST:
                containers = getArtists(containerData, isOffline);
                break;
            case PLAYLIST:
                // With no search terms, getPlaylists also returns the create-new, all-songs,
                // downloaded and trash system entries, so any of these can be the random pick.
                containers = getPlaylists(containerData, false, true, isOffline);
                break;
            case GENRE:
                containers = getGenres(containerData, isOffline);
                break;
            case DATE_ADDED:
                containers = getDateAdded(containerData, isOffline);
                break;
            case TAGS:
                containers = getTagged(containerData, isOffline);
                break;
            default:
                break;
        }
        if (containers == null) {
            return null;
        }
        if (containers.length > 0) {
            Random random = new Random();
            // nextInt needs a positive bound; the length check above guarantees it.
            int randomTrack = random.nextInt(containers.length);
            // ADD_MUSIC_ID is -1000, so a pick of the inserted placeholder prints as "-1000"; with
            // n real containers plus the placeholder, this null return happens with chance
            // 1/(n+1).
            if (containers[randomTrack].toString().equals("-1000")) {
                return null;
            }
            // Genre and date-added containers are keys of cached string tables and are selected
            // through filter arguments, the same way getGenres and getDateAdded probe them; every
            // other type is selected by numeric id.
            if (!containerData.getContainerType().equals(ContainerType.GENRE) && !containerData.getContainerType().equals(ContainerType.DATE_ADDED)) {
                containerData.setContainerId(LongUtil.validateLong(containers[randomTrack]));
            } else {
                containerData.getFilterArgs().add(containers[randomTrack].toString());
            }
            // needsFiltering is true here, unlike the per-key probes in the getters, which pass
            // false.
            Object[] ncontainers = getTracks(containerData, null, true, true, isOffline);
            List<Long> results = new ArrayList<Long>();
            for (Object container : ncontainers) {
                results.add(LongUtil.validateLong(container));
            }
            return results;
        } else {
            return null;
        }
    }

    public static SongParcelable getSongParcelable(Long id) {
        return new GetTracksAsyncExecutor().getSongParcelable(id);
    }


    public static Object[] getJukebox(boolean isOffline) {
        return new GetTracksAsyncExecutor().getJukebox(isOffline);
    }

    /**
     * Lists the member playlists of the folder whose id is in containerData, read from the folder
     * row's TRACKS column. A missing folder row is logged silently and gives an empty array. The
     * result is sorted with PlaylistFolderComparator in the direction of the sort type.
     */
    public static Object[] getPlaylistFolder(ContainerData containerData) {

        List<Object> playlistsFiltered = new ArrayList<Object>();

        Object[] playlists;
        try {
            if ((playlists = ProviderHelper.getArray("playlists", containerData.getContainerId().toString(), Playlist.Columns.TRACKS)) != null) {
                for (Object playlistId : playlists) {
                    // Null and zero ids in the stored member list are dropped before the name
                    // check.
                    if (playlistId != null && !LongUtil.validateLong(playlistId).equals(0L)) {
                        try {
                            // Skip playlists without a readable name
                            ProviderHelper.getColumn("playlists", playlistId.toString(), Playlist.Columns.NAME).toString();
                            playlistsFiltered.add(playlistId);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (RowNotFoundException rex) {
            Application.log().silentFail(rex);
        }

        return sortPlaylistFolder(playlistsFiltered.toArray(), containerData.getSortType().getOrder());
    }

    /**
     * Returns tag ids, sorted by tag name. With search terms, a tag is kept only if its own track
     * query under those terms is non-empty, which costs one getTracks call per tag. A missing tags
     * table returns an empty array with no add-music entry.
     */
    public static Object[] getTagged(ContainerData containerData, boolean isOffline) {

        Application.log().addDB(TAG, "getTagged: " + containerData.getSortType().getOrder(), DebugLogLevel.INFO);
        Object[] tags;

        if (ProviderHelper.getTable("tags") == null) {
            Application.log().addGeneral(TAG, "Unable to load tags - table is null", DebugLogLevel.WARN);
            return new Object[0];
        }

        tags = ProviderHelper.getTable("tags").keySet().toArray();

        if (!containerData.getSearchTerms().isEmpty()) {
            List<Object> searchTags = new ArrayList<Object>();
            for (Object oTag : tags) {
                Long tagId = LongUtil.validateLong(oTag);
                Object[] tagged = getTracks(new ContainerData(SortType.TAGS_ASC, ContainerType.TAGS, null, tagId, null, containerData.getSearchTerms()), null, false, true, isOffline);
                if (tagged.length > 0) {
                    searchTags.add(oTag);
                }
            }
            tags = searchTags.toArray();
        }
        Object[] sortedTags = sortTagName(tags, containerData.getSortType().getOrder());

        // The placeholder goes in after sorting so it always stays at index 0.
        if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
            return insertAddMusic(sortedTags);
        } else {
            return sortedTags;
        }
    }

    /**
     * Unlike getTagged, this filters even with empty search terms, so genres whose track query
     * comes back empty are never listed. Each genre key becomes the single filter argument of its
     * own probe query.
     */
    public static Object[] getGenres(ContainerData containerData, boolean isOffline) {

        Application.log().addDB(TAG, "getGenres: " + containerData.getSortType().getOrder(), DebugLogLevel.INFO);
        Object[] genres;

        genres = ProviderHelper.getTable("cached-genre").keySet().toArray();

        List<Object> containerFiltered = new ArrayList<Object>();
        for (Object genre : genres) {
            ContainerData newData = new ContainerData(SortType.GENRE_A_Z, ContainerType.GENRE, null, null, null, containerData.getSearchTerms());
            newData.getFilterArgs().add(genre.toString());
            Object[] container = getTracks(newData, null, false, true, isOffline);
            if (container.length > 0) {
                containerFiltered.add(genre);
            }
        }
        // sortKey orders by the genre key itself, not by any looked-up column.
        Object[] sortedGenres = sortKey(containerFiltered.toArray(), containerData.getSortType().getOrder());
        if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
            return insertAddMusic(sortedGenres);
        } else {
            return sortedGenres;
        }
    }

    /**
     * Same pattern as getGenres over cached-date-added keys: one probe per key, empty keys
     * dropped, then key order in the caller's direction. The probe's own ADDED_DATE_ASC sort has
     * no effect on which keys survive.
     */
    public static Object[] getDateAdded(ContainerData containerData, boolean isOffline) {

        Application.log().addDB(TAG, "getDateAdded: " + containerData.toString(), DebugLogLevel.INFO);
        Object[] dates;

        dates = ProviderHelper.getTable("cached-date-added").keySet().toArray();

        List<Object> containerFiltered = new ArrayList<Object>();
        for (Object date : dates) {
            ContainerData newData = new ContainerData(SortType.ADDED_DATE_ASC, ContainerType.DATE_ADDED, null, null, null, containerData.getSearchTerms());
            newData.getFilterArgs().add(date.toString());
            Object[] container = getTracks(newData, null, false, true, isOffline);
            if (container.length > 0) {
                containerFiltered.add(date);
            }
        }
        Object[] sortedDates = sortKey(containerFiltered.toArray(), containerData.getSortType().getOrder());
        if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
            return insertAddMusic(sortedDates);
        } else {
            return sortedDates;
        }
    }

    /**
     * Returns user playlist ids, filtered and ordered. The first pass gathers the distinct ids
     * that belong to any playlist folder, so that members can be hidden from the top level unless
     * includeFolderMembers is set. The second pass drops system playlists, then keeps a playlist
     * by one of three rules: matching tracks when there are search terms, non-empty contents when
     * the hide-empty preference is on, otherwise always.
     */
    public static Object[] getPlaylists(ContainerData containerData, boolean includeFolderMembers, boolean includeSort, boolean isOffline) {
        Object[] playlists;

        playlists = ProviderHelper.getTable("playlists").keySet().toArray();

        if (playlists == null) {
            return new Object[0];
        }

        // Duplicates are avoided with contains on a list, so this pass is quadratic in the number
        // of folder members.
        List<Long> folderMembers = new ArrayList<Long>();
        // Find folder members
        for (Object playlist : playlists) {
            Long id = LongUtil.validateLong(playlist);
            if (JsonLookup.isPlaylistFolder(id)) {
                ContainerData folderData = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST_FOLDER, null,
                        id, null, null);
                Object[] foldered = getContainer(folderData, isOffline);
                if (foldered != null) {
                    for (Object folder : foldered) {
                        Long memberId = LongUtil.validateLong(folder);
                        if (!folderMembers.contains(memberId)) {
                            folderMembers.add(memberId);
                        }
                    }
                }
            }
        }

        List<Object> playlistsFiltered = new ArrayList<Object>();
        for (Object playlist : playlists) {
            Long playlistId = LongUtil.validateLong(playlist);
            if (!JsonLookup.isPlaylistSystem(playlistId) && (includeFolderMembers || !folderMembers.contains(playlistId))) {
                if (!containerData.getSearchTerms().isEmpty()) {
                    ContainerData newContainer = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, playlistId, null, containerData.getSearchTerms());
                    Object[] tracks = getTracks(newContainer, null, false, true, isOffline);
                    if (tracks.length > 0) {
                        playlistsFiltered.add(playlist);
                    }

                } else if (Application.preferences().getHideEmptyPlaylists()) {
                    // Folders are probed as PLAYLIST_FOLDER, so a folder counts as non-empty by
                    // the tracks gathered from its members rather than by its own row.
                    if (JsonLookup.isPlaylistFolder(playlistId)) {
                        ContainerData newContainer = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST_FOLDER, null, playlistId, null, containerData.getSearchTerms());
                        Object[] folderTracks = getTracks(newContainer, null, false, true, isOffline);
                        if (folderTracks.length > 0) {
                            playlistsFiltered.add(playlist);
                        }
                    } else {
                        ContainerData newContainer = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, playlistId, null, containerData.getSearchTerms());
                        Object[] playlistTracks = getTracks(newContainer, null, false, true, isOffline);
                        if (playlistTracks.length > 0) {
                            playlistsFiltered.add(playlist);
                        }
                    }
                } else {
                    playlistsFiltered.add(playlist);
                }
            }
        }
        playlists = playlistsFiltered.toArray();

        // Name order first, then an optional SORT-column pass; Arrays.sort on objects is stable,
        // so playlists with equal SORT values keep their name order.
        playlists = sortString("playlists", Playlist.Columns.NAME, playlists, containerData.getSortType().getOrder());

        if (includeSort) {
            // Only the word after the space matters to the sort helpers, so this is an ascending
            // SORT order.
            playlists = sortInteger("playlists", Playlist.Columns.SORT, playlists, "SORT ASC");
        }

        // Without search terms the list is wrapped in fixed system entries. With 3 user playlists
        // the result has 7 slots: create-new at 0, the playlists at 1 to 3, then all songs,
        // downloaded songs and trash at 4, 5 and 6.
        if (containerData.getSearchTerms().isEmpty()) {
            // Insert default playlists
            Object[] returnPlaylists = new Object[playlists.length + 4];
            returnPlaylists[0] = SystemPlaylistType.CREATE_NEW_PLAYLIST.getId();

            System.arraycopy(playlists, 0, returnPlaylists, 1, playlists.length);

            returnPlaylists[playlists.length + 1] = SystemPlaylistType.ALL_SONGS.getId();
            returnPlaylists[playlists.length + 2] = SystemPlaylistType.DOWNLOADED_SONGS.getId();
            returnPlaylists[playlists.length + 3] = SystemPlaylistType.TRASH.getId();

            return returnPlaylists;
        }
        return playlists;
    }

    /**
     * Counts distinct track ids across every key in the playlists table, system playlists
     * included, since nothing here filters them out. Ids are compared as strings; for example,
     * playlists {1,2} and {2,3} give 3.
     */
    public static int getPlaylistTracksCount(boolean isOffline) {

        Object[] playlists;

        playlists = ProviderHelper.getTable("playlists").keySet().toArray();
        HashSet<String> songs = new HashSet<String>();
        int count = 0;
        for (Object playlist : playlists) {
            Long playlistId = LongUtil.validateLong(playlist);
            ContainerData newContainer = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, playlistId, null, null);
            Object[] tracks = getTracks(newContainer, null, false, true, isOffline);
            for (Object track : tracks) {
                if (songs.add(track.toString())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Any exception from the lookup, including a missing tracks table, is reported as false rather
     * than thrown.
     */
    public static boolean trackExists(String id) {
        try {
            return ProviderHelper.getTable("tracks").containsKey(id);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Album-artist ids come from the album_artist table, but names are looked up in the artists
     * table by the same id. Artists whose probe query returns no tracks are dropped, whatever the
     * search terms.
     */
    public static Object[] getAlbumArtist(ContainerData containerData, boolean isOffline) {

        Object[] artists;

        Application.log().addDB(TAG, "getAlbumArtist: " + containerData.getSortType().getOrder(), DebugLogLevel.INFO);
        artists = ProviderHelper.getTable("album_artist").keySet().toArray();

        List<Object> containerFiltered = new ArrayList<Object>();
        for (Object artist : artists) {
            Long artId = LongUtil.validateLong(artist);
            Object[] container = getTracks(new ContainerData(SortType.ALBUM_ARTIST_ASC, ContainerType.ALBUM_ARTIST, null, artId, null, containerData.getSearchTerms()), null, false, false, isOffline);
            if (container.length > 0) {
                containerFiltered.add(artist);
            }
        }

        artists = containerFiltered.toArray();

        // Sort by rating if required
        if (containerData.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_RATING_ASC.getOrder()) ||
                containerData.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_RATING_DESC.getOrder())) {

            Object[] artistsName = sortString("artists", Artist.Columns.NAME, artists, SortType.ALBUM_ARTIST_NAME_A_Z.getOrder());

            Object[] sortedArtists = sortRating(artistsName, containerData.getSortType().getOrder(), ContainerType.ALBUM_ARTIST);
            if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
                return insertAddMusic(sortedArtists);
            } else {
                return sortedArtists;
            }
        }
        // Every non-rating order is treated as a name sort, with the direction taken from the sort
        // type.
        Object[] sortedArtists = sortString("artists", Artist.Columns.NAME, artists, containerData.getSortType().getOrder());

        if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
            return insertAddMusic(sortedArtists);
        } else {
            return sortedArtists;
        }
    }

    /**
     * Same filtering as getAlbumArtist, but over track_artist keys. Here the rating order is done
     * by string comparison of the artists table's RATING column through sortString, not through
     * sortRating.
     */
    public static Object[] getArtists(ContainerData containerData, boolean isOffline) {

        Application.log().addDB(TAG, "getArtists: " + containerData.getSortType().getOrder(), DebugLogLevel.INFO);
        Object[] artists;

        artists = ProviderHelper.getTable("track_artist").keySet().toArray();

        List<Object> containerFiltered = new ArrayList<Object>();
        for (Object artist : artists) {
            Long artId = LongUtil.validateLong(artist);
            Object[] container = getTracks(new ContainerData(SortType.ARTIST_NAME_A_Z, ContainerType.ARTIST, null, artId, null, containerData.getSearchTerms()), null, false, true, isOffline);
            if (container.length > 0) {
                containerFiltered.add(artist);
            }
        }

        artists = containerFiltered.toArray();

        // Sort by rating if required
        if (containerData.getSortType().getOrder().equals(SortType.ARTIST_RATING_ASC.getOrder()) ||
                containerData.getSortType().getOrder().equals(SortType.ARTIST_RATING_DESC.getOrder())) {

            // Sort artists by name
            Object[] artistsName = sortString("artists", Artist.Columns.NAME, artists, SortType.ARTIST_NAME_A_Z.getOrder());

            // Sort artists by rating
            Object[] artistsRating = sortString("artists", Artist.Columns.RATING, artistsName, containerData.getSortType().getOrder());

            if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
                return insertAddMusic(artistsRating);
            } else {
                return artistsRating;
            }
        }
        Object[] sortedArtists = sortString("artists", Artist.Columns.NAME, artists, containerData.getSortType().getOrder());
        if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
            return insertAddMusic(sortedArtists);
        } else {
            return sortedArtists;
        }
    }

    /**
     * Returns album ids, skipping trashed albums and albums whose probe query is empty. The
     * branches chain stable sorts from the least to the most significant key. Most start from a
     * disc-number pass, then add name, then year, rating, artist or upload date, so each later key
     * only reorders where the earlier keys differ.
     */
    public static Object[] getAlbums(ContainerData containerData, boolean isOffline) {

        Application.log().addDB(TAG, "getAlbums: " + containerData.getSortType().getOrder(), DebugLogLevel.INFO);
        Object[] albums;

        albums = ProviderHelper.getTable("albums").keySet().toArray();

        List<Object> containerFiltered = new ArrayList<Object>();
        List<Object> containerFilteredArtist = new ArrayList<Object>();

        // Maps each kept album to the last id in its probe result; only the upload-date branch
        // reads it, through AlbumUploadDateComparator.
        Hashtable<Object, Object> albumLastTrack = new Hashtable<Object, Object>();

        for (Object album : albums) {
            Long albumId = LongUtil.validateLong(album);
            if (!JsonLookup.isAlbumIdTrashed(albumId)) {
                Object[] container = getTracks(new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.ALBUM, null, albumId, null, containerData.getSearchTerms()), null, false, true, isOffline);
                if (container.length > 0) {
                    containerFiltered.add(album);
                    albumLastTrack.put(album, container[container.length - 1]);
                }
            }
        }

        albums = containerFiltered.toArray();

        if (containerData.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_NAME_A_Z.getOrder()) ||
                containerData.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_NAME_Z_A.getOrder())) {

            // Disc ascending, then name in the same direction as the artist order, so albums of
            // one artist come out name-ordered once the stable artist sort runs.
            Object[] albumsName = sortString("albums", Album.Columns.NAME, (sortInteger("albums", Album.Columns.DISC, albums, "ALBUM_NAME_A_Z ASC")),
                    containerData.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_NAME_A_Z.getOrder()) ?
                            SortType.ALBUM_NAME_A_Z.getOrder() : SortType.ALBUM_NAME_Z_A.getOrder());

            for (Object album : albumsName) {
                Long artistId = JsonLookup.getLong("albums", album.toString(), Album.Columns.ARTIST_ID);
                Long albumId = LongUtil.validateLong(album);
                // Albums are wrapped with their artist id because ArtistComparator sorts these
                // pairs; the album ids are taken back out of them just below.
                containerFilteredArtist.add(new Pair(albumId, artistId));
            }

            Object[] sortedArtist = sortArtist(containerFilteredArtist.toArray(), containerData.getSortType().getOrder());

            containerFiltered = new ArrayList<Object>();
            for (Object oArtist : sortedArtist) {
                containerFiltered.add(((Pair) oArtist).first);
            }
            albums = containerFiltered.toArray();

            if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
                return insertAddMusic(albums);
            } else {
                return albums;
            }
        } else if (containerData.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_YEAR_ASC.getOrder()) ||
                containerData.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_YEAR_DESC.getOrder())) {

            // The first words of these order strings are only labels; each helper splits on the
            // space and uses just the direction word, here "ASC".
            Object[] albumsArtist = sortInteger("albums", Album.Columns.DISC, albums,
                    "ALBUM_NAME_A_Z ASC");

            // Sort by name
            Object[] albumsName = sortString("albums", Album.Columns.NAME, albumsArtist,
                    "ARTIST_NAME_A_Z " + (containerData.getSortType().isAscending() ? "ASC" : "DESC"));

            // Sort by year
            Object[] albumsRating = sortInteger("albums", Album.Columns.YEAR, albumsName, containerData.getSortType().getOrder());
            // The pair list is still empty here, because only one branch runs per call.
            for (Object album : albumsRating) {
                Long artistId = JsonLookup.getLong("albums", album.toString(), Album.Columns.ARTIST_ID);
                Long albumId = LongUtil.validateLong(album);
                containerFilteredArtist.add(new Pair(albumId, artistId));
            }

            Object[] sortedArtist = sortArtist(containerFilteredArtist.toArray(), containerData.getSortType().getOrder());

            containerFiltered = new ArrayList<Object>();
            for (Object oArtist : sortedArtist) {
                containerFiltered.add(((Pair) oArtist).first);
            }

            albums = containerFiltered.toArray();

            if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
                return insertAddMusic(albums);
            } else {
                return albums;
            }
        } else if (containerData.getSortType().getOrder().equals(SortType.ALBUM_RATING_ASC.getOrder()) ||
                containerData.getSortType().getOrder().equals(SortType.ALBUM_RATING_DESC.getOrder())) {

            // Sort albums by name
            Object[] albumsName = (sortInteger("albums", Album.Columns.DISC, albums,
                    "ALBUM_NAME_A_Z ASC"));
            albumsName = sortString("albums", Album.Columns.NAME, albumsName, SortType.ALBUM_NAME_A_Z.getOrder());

            // Sort albums by album rating
            Object[] albumsRating = sortRating(albumsName, containerData.getSortType().getInverse()
                    .getOrder(), ContainerType.ALBUM);

            if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
                return insertAddMusic(albumsRating);
            } else {
                return albumsRating;
            }
        } else if (containerData.getSortType().getOrder().equals(SortType.ALBUM_YEAR_ASC.getOrder()) ||
                containerData.getSortType().getOrder().equals(SortType.ALBUM_YEAR_DESC.getOrder())) {

            // Sort albums by name
            Object[] albumsName = sortInteger("albums", Album.Columns.DISC, albums,
                    "ALBUM_NAME_A_Z ASC");
            albumsName = sortString("albums", Album.Columns.NAME, albumsName, SortType.ALBUM_NAME_A_Z.getOrder());

            // Sort albums by year
            Object[] sortedAlbums = sortInteger("albums", Album.Columns.YEAR, albumsName,
                    containerData.getSortType().getOrder());

            if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
                return insertAddMusic(sortedAlbums);
            } else {
                return sortedAlbums;
            }
        } else if (containerData.getSortType().getOrder().equals(SortType.ALBUM_UPLOAD_DATE_ASC.getOrder()) ||
                containerData.getSortType().getOrder().equals(SortType.ALBUM_UPLOAD_DATE_DESC.getOrder())) {

            // Sorted by name
            Object[] albumUploaded = sortString("albums", Album.Columns.NAME, albums, SortType.ALBUM_NAME_A_Z.getOrder());

            // Sorted by upload date
            albumUploaded = sortAlbumByDateUploaded(albumUploaded, containerData.getSortType().getOrder(),
                    albumLastTrack);
            if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
                return insertAddMusic(albumUploaded);
            } else {
                return albumUploaded;
            }
        }

        // Default path: disc ascending, then name in the requested direction; any order value not
        // matched above ends up here.
        Object[] sortedDiscs = sortInteger("albums", Album.Columns.DISC, albums,
                "ALBUM_NAME_A_Z ASC");

        Object[] albumsNames = sortString("albums", Album.Columns.NAME, sortedDiscs,
                containerData.getSortType().getOrder());

        if (ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
            return insertAddMusic(albumsNames);
        } else {
            return albumsNames;
        }
    }

    /**
     * Returns the normalized names of the tags whose normalized name equals a search term,
     * ignoring case, not their ids. A name can appear more than once if several tags or terms
     * normalize to the same text. A missing tags table gives an empty list.
     */
    public static List<String> getSearchedTags(SearchTerms searchTerms) {
        List<String> tags = new ArrayList<String>();

        // If there is no tags table
        if (ProviderHelper.getTable("tags") == null) {
            Application.log().addGeneral(TAG, "Unable to load tags - table is null", DebugLogLevel.WARN);
            return new ArrayList<String>();
        }

        Object[] tagsLookup = ProviderHelper.getTable("tags").values().toArray();

        for (String term : searchTerms.getTerms()) {
            String fixed = StringUtil.normalize(term);
            for (Object o : tagsLookup) {
                JsonTable table = (JsonTable) o;
                Object name = table.get(Tags.Columns.NAME.toString());
                if (name != null) {
                    String tagName = StringUtil.normalize(name.toString());
                    if (tagName.equalsIgnoreCase(fixed)) {
                        tags.add(tagName);
                    }
                }
            }
        }
        return tags;
    }

    /**
     * Resolves a search string into the ids of available, addable tracks carried by tags named in
     * it. hasAnd applies to the whole string: if AND appears anywhere, the first term's tracks
     * seed the list and each later term intersects it, even terms joined by OR. For example, rock
     * {1,2,3} AND live {2,3,4} gives {2,3}; without AND they give {1,2,3,4}.
     */
    public static HashSet<Object> getTaggedTracks(String search) {

        // The string is parsed before the table check, so an empty result for a missing tags table
        // still needs a non-null search string.
        SearchTerms searchTerms = getSearchTermList(search);

        // If there is no tags table
        if (ProviderHelper.getTable("tags") == null) {
            Application.log().addGeneral(TAG, "Unable to load tags - table is null", DebugLogLevel.WARN);
            return new HashSet<Object>();
        }

        Object[] tagsLookup = ProviderHelper.getTable("tags").values().toArray();

        List<Object> searchTags = null;

        List<Object> tracks = new ArrayList<Object>();
        boolean isFirstTerm = true;
        for (String term : searchTerms.getTerms()) {
            searchTags = new ArrayList<Object>();

            String fixed = StringUtil.normalize(term);

            for (Object o : tagsLookup) {
                JsonTable table = (JsonTable) o;
                Object name = table.get(Tags.Columns.NAME.toString());
                if (name != null) {
                    String tagName = StringUtil.normalize(name.toString());
                    // Empty names and empty terms never match, so a term left empty by a lone
                    // trailing comma adds nothing.
                    if (!tagName.isEmpty() && !fixed.isEmpty() && tagName.equalsIgnoreCase(fixed)) {
                        Object[] tagTracks = (Object[]) table.get(Tags.Columns.TRACKS.toString());
                        if (tagTracks != null) {
                            for (Object track : tagTracks) {
                                if (JsonLookup.isAvailable(track.toString()) && JsonLookup.canAddTrack(track.toString(), false)) {
                                    searchTags.add(track);
                                }
                            }
                        }
                    }
                }
            }
            if (!searchTerms.hasAnd()) {
                tracks.addAll(searchTags);
            } else {
                if (!isFirstTerm) {
                    // retainAll keeps the earlier order and drops every track missing from this
                    // term's matches; one term with no matching tag empties the result for good.
                    tracks.retainAll(searchTags);
                } else {
                    tracks.addAll(searchTags);
                }
            }
            isFirstTerm = false;
        }
        // Inversion returns every available, addable track that is not in the combined result, so
        // INVERT with no matching tags yields all such tracks.
        if (searchTerms.isInverted()) {
            Object[] trackIds = ProviderHelper.getTable("tracks").keySet().toArray();
            List<Object> all = new ArrayList<Object>();
            for (Object track : trackIds) {
                Long trackId = LongUtil.validateLong(track);
                if (!all.contains(trackId) && !tracks.contains(trackId) &&
                        JsonLookup.isAvailable(track.toString()) && JsonLookup.canAddTrack(track.toString(), false)) {
                    all.add(trackId);
                }
            }
            return new HashSet<Object>(all);
        }
        // The HashSet removes the duplicates that the OR union can build up.
        return new HashSet<Object>(tracks);
    }

    /**
     * True only for a PLAYLIST container whose id is -3; the null check comes first so that a
     * missing id gives false instead of throwing.
     */
    public static boolean isTrashContainer(ContainerData containerData) {
        return containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId() != null &&
                containerData.getContainerId().equals(-3L);
    }

    /**
     * Sorts the array in place by a string column of the named table, using only the direction
     * word after the first space. For example, "ALBUM_NAME_A_Z ASC" passes "ASC". A null or empty
     * order, an order with no space, or a throwing comparator leaves the array as it is or partly
     * sorted, logged silently, and the same array is always returned.
     */
    private static Object[] sortString(String table, Enum column, Object[] oContainer, String sortOrder) {

        try {
            if (sortOrder != null && !sortOrder.isEmpty()) {

                String[] order = sortOrder.split(" ");
                Arrays.sort(oContainer, new TableStringComparator(table, column, order[1]));
                return oContainer;
            }
        } catch (Exception e) {
            Application.log().silentFail(e);
        }
        return oContainer;
    }

    /**
     * Same contract as sortString, but the column values are compared through IntegerComparator.
     */
    private static Object[] sortInteger(String table, Enum column, Object[] oContainer, String sortOrder) {

        try {
            if (sortOrder != null && !sortOrder.isEmpty()) {

                String[] order = sortOrder.split(" ");
                Arrays.sort(oContainer, new IntegerComparator(table, column, order[1]));
                return oContainer;
            }
        } catch (Exception e) {
            Application.log().silentFail(e);
        }
        return oContainer;
    }

    /**
     * Sorts tag ids by tag name in place; failures are logged silently and the array comes back as
     * it is.
     */
    private static Object[] sortTagName(Object[] oContainer, String sortOrder) {

        try {
            if (sortOrder != null && !sortOrder.isEmpty()) {

                String[] order = sortOrder.split(" ");
                Arrays.sort(oContainer, new TagNameComparator(order[1]));
                return oContainer;
            }
        } catch (Exception e) {
            Application.log().silentFail(e);
        }
        return oContainer;
    }

    /**
     * Sorts folder member ids in place with PlaylistFolderComparator, with the same failure
     * handling as the other helpers.
     */
    private static Object[] sortPlaylistFolder(Object[] oContainer, String sortOrder) {

        try {
            if (sortOrder != null && !sortOrder.isEmpty()) {

                String[] order = sortOrder.split(" ");
                Arrays.sort(oContainer, new PlaylistFolderComparator(order[1]));
                return oContainer;
            }
        } catch (Exception e) {
            Application.log().silentFail(e);
        }
        return oContainer;
    }

    /**
     * Orders by the array elements themselves, which suits genre and date keys that are their own
     * display values.
     */
    private static Object[] sortKey(Object[] oContainer, String sortOrder) {

        try {
            if (sortOrder != null && !sortOrder.isEmpty()) {

                String[] order = sortOrder.split(" ");
                Arrays.sort(oContainer, new KeyComparator(order[1]));
                return oContainer;

            }
        } catch (Exception e) {
            Application.log().silentFail(e);
        }
        return oContainer;
    }

    /**
     * Unlike the helpers above, a failure is logged as a warning rather than a silent fail; the
     * index error from an order with no space is raised inside the try and caught as well.
     */
    private static Object[] sortAlbum(Object[] oContainer, String sortOrder) {

        if (sortOrder != null && !sortOrder.isEmpty()) {

            String[] order = sortOrder.split(" ");
            try {
                Arrays.sort(oContainer, new AlbumComparator(order[1]));
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable top complete album sort", DebugLogLevel.WARN);
            }
        }
        return oContainer;
    }

    /**
     * Expects elements that ArtistComparator can handle; getAlbums passes Pair objects of album id
     * and artist id, sorted in place.
     */
    private static Object[] sortArtist(Object[] oContainer, String sortOrder) {

        if (sortOrder != null && !sortOrder.isEmpty()) {

            String[] order = sortOrder.split(" ");
            try {
                Arrays.sort(oContainer, new ArtistComparator(order[1]));
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to complete artist sort", DebugLogLevel.WARN);
            }
        }
        return oContainer;
    }

    /**
     * albumLastTrack must hold an entry for each album in the array; getAlbums fills it for every
     * album it keeps, so the two stay consistent.
     */
    private static Object[] sortAlbumByDateUploaded(Object[] albums, String sortOrder,
                                                    Hashtable<Object, Object> albumLastTrack) {

        if (sortOrder != null && !sortOrder.isEmpty()) {

            String[] order = sortOrder.split(" ");
            try {
                Arrays.sort(albums, new AlbumUploadDateComparator(order[1], albumLastTrack));
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to complete artist sort: " + e.getMessage(), DebugLogLevel.WARN);
            }
        }
        return albums;
    }

    /**
     * Direction comes from the order string and the lookup kind from containerType; getAlbums
     * passes ALBUM and getAlbumArtist passes ALBUM_ARTIST.
     */
    private static Object[] sortRating(Object[] albums, String sortOrder, ContainerType containerType) {

        if (sortOrder != null && !sortOrder.isEmpty()) {
            String[] order = sortOrder.split(" ");
            try {
                Arrays.sort(albums, new RatingComparator(order[1], containerType));
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable top complete rating sort", DebugLogLevel.WARN);
            }
        }
        return albums;
    }


    /**
     * Appends one row per result to the given cursor and returns that same cursor. A null array
     * returns null and leaves the cursor untouched. A null element still adds a row, with its
     * column left null because nothing is added to it.
     */
    public static MatrixCursor buildCursor(MatrixCursor cursor, Object[] results) {
        if (results == null) {
            return null;
        }
        for (Object resultId : results) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            if (resultId != null) {
                builder.add(resultId.toString());
            }
        }
        return cursor;
    }

    /**
     * Parsed search query: the terms in input order, plus two flags that apply to the whole query.
     * The terms list is handed out directly, not copied.
     */
    public static class SearchTerms {
        private final boolean hasAnd;
        private final boolean isInverted;
        private final CopyOnWriteArrayList<String> terms;

        public boolean hasAnd() {
            return hasAnd;
        }

        public boolean isInverted() {
            return isInverted;
        }

        public CopyOnWriteArrayList<String> getTerms() {
            return terms;
        }

        public SearchTerms(boolean hasAnd, boolean isInverted, CopyOnWriteArrayList<String> terms) {
            this.hasAnd = hasAnd;
            this.isInverted = isInverted;
            this.terms = terms;
        }
    }


    /**
     * Placeholder id that the container getters put at index 0; getRandomContainer recognizes it
     * by its string form "-1000".
     */
    public static int ADD_MUSIC_ID = -1000; // Used when there are few songs
    /**
     * Compared with the row count of the tracks table; 9 or fewer tracks makes every container
     * getter insert the placeholder.
     */
    private static final int ADD_MUSIC_MIN = 10; // Track count below which the add music entry is shown

    /**
     * Returns a new array one longer than the input, with the placeholder first; for example, [5,
     * 7] becomes [-1000, 5, 7], and an empty input gives [-1000].
     */
    private static Object[] insertAddMusic(Object[] containers) {
        List<Object> containerAdd = new ArrayList<Object>(Arrays.asList(containers));
        containerAdd.add(0, ADD_MUSIC_ID);
        return containerAdd.toArray();
    }

    /**
     * Splits on single spaces and skips the empty tokens left by repeated spaces. The
     * case-sensitive words AND, OR and INVERT close the current term and set flags. Other words
     * join the current term with a space, and a trailing comma closes it. For example, "hard rock,
     * jazz AND live" gives the terms "hard rock", "jazz" and "live" with hasAnd true.
     */
    public static SearchTerms getSearchTermList(String s) {
        CopyOnWriteArrayList<String> strings = new CopyOnWriteArrayList<String>();
        String[] split = s.split(" ");

        boolean hasAnd = false;
        boolean isComma = false;
        boolean isNewTerm = true;
        boolean isInverted = false;

        for (String s1 : split) {
            if (!s1.isEmpty()) {
                switch (s1) {
                    case "AND":
                        isNewTerm = true;
                        hasAnd = true;
                        break;
                    case "OR":
                        isNewTerm = true;
                        break;
                    // INVERT sets the flag for the whole query wherever it appears, and like AND
                    // it also starts a new term.
                    case "INVERT":
                        isNewTerm = true;
                        isInverted = true;
                        break;
                    default:
                        if (s1.endsWith(",")) {
                            // The comma is removed before the word is stored; a bare "," token
                            // becomes an empty word, which getTaggedTracks later ignores.
                            s1 = s1.substring(0, s1.length() - 1);
                            isComma = true;
                        }
                        if (isNewTerm) {
                            strings.add(s1);
                            isNewTerm = false;
                        } else {
                            // Continuation words are appended to the last term, so consecutive
                            // plain words form one multi-word term.
                            strings.set(strings.size() - 1, strings.get(strings.size() - 1) + " " + s1);
                        }
                        if (isComma) {
                            isNewTerm = true;
                            isComma = false;
                        }
                        break;
                }
            }
        }
        return new SearchTerms(hasAnd, isInverted, strings);
    }
}
