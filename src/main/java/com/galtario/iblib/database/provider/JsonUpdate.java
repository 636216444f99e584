/*
 * Static helpers that change the library tables in place: trash, tracks, playlists, tags, artists,
 * albums and album_artist. Each table is reached through Application.db() or ProviderHelper. Most
 * rows are Object arrays, and each column's slot is found with ProviderHelper.getColumnMap, so new
 * rows are sized to the column enum and filled slot by slot; tags are the exception and are stored
 * as JsonTable maps. Some writes go through setColumnValue or setRow, while others assign straight
 * into the array returned by getRow. Trash is a single row keyed "0" whose track list is kept in
 * step with each track's TRASHED flag. Most failures are logged and swallowed, so only the two
 * create methods report success to the caller.
 */
package com.galtario.iblib.database.provider;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.JsonTable;
import com.galtario.iblib.database.table.Album;
import com.galtario.iblib.database.table.Album_Artist;
import com.galtario.iblib.database.table.Artist;
import com.galtario.iblib.database.table.Playlist;
import com.galtario.iblib.database.table.Track;
import com.galtario.iblib.database.table.Trash;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ratings.RatingsUtil;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds no instance state; every call reads and writes the shared tables directly, so calls made
 * from different places see each other's changes.
 */
public class JsonUpdate {
    public static final String TAG = "JsonUpdate";

    /**
     * Move a set of tracks to the trash
     *
     * @param ids track ids
     */
    public static void trashTracks(final List<Long> ids) {
        Application.log().addDB(TAG, "Trashing " + ids.size() + " tracks", DebugLogLevel.INFO);
        // Stays null when no trash row exists; the appending flag guards every later read of it.
        Object[] items = null;
        boolean appending;
        try {
            // The hasTrash result decides between merging into row "0" and building that row from
            // scratch further down.
            appending = ProviderHelper.hasTrash();
            if (appending) {
                items = ProviderHelper.getArray("trash", "0", Trash.Columns.TRACKS);
            }
        } catch (RowNotFoundException e) {
            // On lookup failure the method returns before anything is written, so no TRASHED flag
            // is set either.
            Application.log().addGeneral(TAG, "Error trashing track: " + e.getMessage(), DebugLogLevel.ERROR);
            return;
        }

        // A HashSet drops repeats between old and new ids but loses order: trash [5,7] plus ids
        // [7,9] is stored as {5,7,9} in hash order.
        final Set<Object> updated = new HashSet<>();

        if (appending) {
            for (Object item : items) {
                // validateLong turns stored entries into Long values, so they compare equal to the
                // Long ids added next and are not counted twice.
                updated.add(LongUtil.validateLong(item));
            }
        }

        Collections.addAll(updated, ids.toArray());

        if (appending) {
            Application.db().setColumnValue("trash", Trash.Columns.TRACKS, "0", updated.toArray());
        } else {
            // The fresh row is sized to the Trash column count; any slot not set below stays null.
            Object[] trash = new Object[Trash.Columns.values().length];
            try {
                trash[ProviderHelper.getColumnMap("trash", Trash.Columns.NAME)] = "0";
                trash[ProviderHelper.getColumnMap("trash", Trash.Columns.TRACKS)] = updated.toArray();
            } catch (RowNotFoundException e) {
                // A failed column lookup is only logged, and the row is still written with
                // whatever slots were filled.
                Application.log().silentFail(e);

            }
            Application.db().getTable("trash").setRow("0", trash);
        }

        // Flags are set after the trash list is saved, once for each requested id, even if that
        // track was already trashed.
        for (Long id : ids) {
            Application.db().setColumnValue("tracks", Track.Columns.TRASHED, id.toString(), true);
        }
    }

    /**
     * Restore a set of tracks
     *
     * @param ids track ids
     */
    public static void restoreTracks(final List<Long> ids) {
        Application.log().addDB(TAG, "Restoring " + ids.size() + " tracks", DebugLogLevel.INFO);
        Object[] items;
        try {
            // With no trash row the method returns before the flag loop, so TRASHED flags are left
            // unchanged as well.
            if (!ProviderHelper.hasTrash()) {
                return;
            }
            items = ProviderHelper.getArray("trash", "0", Trash.Columns.TRACKS);
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, "Error restoring track: " + e.getMessage(), DebugLogLevel.ERROR);
            return;
        }

        // Keeps the trash entries not being restored, in their stored order: trash [5,7,9] with
        // ids [7] becomes [5,9]. Entries go through validateLong, so their Long values compare
        // equal to the Long ids.
        List<Object> stillTrashed = new ArrayList<>();
        for (Object item : items) {
            if (!ids.contains(LongUtil.validateLong(item))) {
                stillTrashed.add(LongUtil.validateLong(item));
            }
        }
        Application.db().setColumnValue("trash", Trash.Columns.TRACKS, "0", stillTrashed.toArray());

        // Every requested id is flagged as not trashed, including ids that were absent from the
        // trash list.
        for (Long id : ids) {
            Application.db().setColumnValue("tracks", Track.Columns.TRASHED, id.toString(), false);
        }
    }

    /**
     * Empty trash; only logged, local data is left unchanged
     *
     * @param ids Ids
     */
    public static void emptyTrash(final List<Long> ids) {
        Application.log().addDB(TAG, "Emptying Trash", DebugLogLevel.INFO);
    }

    /**
     * Delete playlist
     *
     * @param id playlist id
     */
    public static void deletePlaylist(final String id) {
        // Any exception from lookup or removal goes to silentFail, so callers cannot tell whether
        // the playlist existed.
        try {
            ProviderHelper.getTable("playlists").remove(id);
        } catch (Exception e) {
            Application.log().silentFail(e);
        }
    }

    /**
     * Writes the public id straight into the PUBLIC_ID column of the given playlist row; there is
     * no exception handling here.
     */
    public static void setSharedPlaylistId(String playlistId, String publicId) {
        Application.db().setColumnValue("playlists", Playlist.Columns.PUBLIC_ID, playlistId, publicId);
    }

    /**
     * Builds a full-width playlist row keyed by localId, with SORT 0 and SYSTEM false; columns not
     * set here, such as TYPE, stay null. Returns false after logging if anything throws, including
     * a null localId, and true only once setRow has returned.
     */
    public static boolean createPlaylist(final String name, final String publicId, final Object[] tracks, final Long localId, final String description) {
        try {
            Object[] playlist = new Object[Playlist.Columns.values().length];
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.NAME)] = name;
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.TRACKS)] = tracks;
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.PUBLIC_ID)] = publicId;
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.DESCRIPTION)] = description;
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.SORT)] = 0;
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.SYSTEM)] = false;
            Application.db().getTable("playlists").setRow(localId.toString(), playlist);

        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Error creating playlist: " + e.getMessage(), DebugLogLevel.ERROR);
            return false;
        }
        return true;
    }

    /**
     * Like createPlaylist, but TYPE "folder" marks the row, both ids are null, and TRACKS holds a
     * one-element array with trackId, even when trackId is null.
     */
    public static boolean createPlaylistFolder(final String name, final Long localId, final Long trackId) {
        try {
            Object[] playlist = new Object[Playlist.Columns.values().length];
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.NAME)] = name;
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.TRACKS)] = new Object[]{trackId};
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.PUBLIC_ID)] = null;
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.DESCRIPTION)] = null;
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.SORT)] = 0;
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.TYPE)] = "folder";
            playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.SYSTEM)] = false;
            Application.db().getTable("playlists").setRow(localId.toString(), playlist);
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Error creating playlist folder: " + e.getMessage(), DebugLogLevel.ERROR);
            return false;
        }
        return true;
    }

    /**
     * A missing row is logged but not fatal: the list is treated as empty and setColumnValue is
     * still called with only the new ids.
     */
    public static void appendPlaylist(final String playlistId, final Object[] trackIds) {
        // Get existing tracks
        Object[] existingTracks = null;
        try {
            existingTracks = (Object[]) ProviderHelper.getColumn("playlists", playlistId, Playlist.Columns.TRACKS);
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, "Error row not found while appending playlist: " + e.getMessage(), DebugLogLevel.ERROR);
        }

        Object[] items = existingTracks != null ?
                existingTracks : new Object[0];

        // The set merge drops repeats but not order: [3,1] plus [1,4] is stored as three ids in
        // hash order. Equality is by equals, so Long 1 and String "1" both stay.
        Set<Object> updated = new HashSet<>();
        Collections.addAll(updated, items);
        Collections.addAll(updated, trackIds);

        Application.db().setColumnValue("playlists", Playlist.Columns.TRACKS, playlistId, updated.toArray());
    }

    /**
     * A tag is a JsonTable with keys archived, name and tracks; put under an existing id replaces
     * that tag with an empty one.
     */
    public static void createTag(String id, String name) {
        JsonTable table = new JsonTable();
        table.put("archived", false);
        table.put("name", name);
        table.put("tracks", new Object[0]);

        ProviderHelper.getTable("tags").put(id, table);
    }

    public static void deleteTag(String tagId) {
        ProviderHelper.getTable("tags").remove(tagId);
    }

    /**
     * Adds or removes track ids in a tag's tracks array, depending on removeFromTag. A missing tag
     * or a missing tracks array is only logged as a warning.
     */
    public static void setTagTracks(String tagId, Object[] items, final boolean removeFromTag) {
        JsonTable table = (JsonTable) ProviderHelper.getTable("tags").get(tagId);

        if (table != null) {
            Object[] trackIds = items;
            // Convert to a long list
            List<Long> idsToAdd = new ArrayList<>();
            for (Object trackId : trackIds) {
                // Items become Long values here, so only stored entries that are Long values can
                // match them in removeAll and contains.
                idsToAdd.add(LongUtil.validateLong(trackId));
            }

            // Tracks currently in the tag
            Object[] tagTracks = (Object[]) table.get("tracks");

            if (tagTracks != null) {
                // Copied into an ArrayList because the list from Arrays.asList has a fixed size,
                // and removeAll or add would throw on it.
                List<Object> items1 = new ArrayList<>(Arrays.asList(tagTracks));
                if (removeFromTag) {
                    // Remove
                    items1.removeAll(idsToAdd);
                } else {
                    // Add
                    for (int i = 0; i < idsToAdd.size(); i++) {
                        // The linear contains check keeps entries unique and appends new ids in
                        // the given order: tag [1,2] plus [2,3] gives [1,2,3].
                        if (!items1.contains(idsToAdd.get(i))) {
                            items1.add(idsToAdd.get(i));
                        }
                    }
                }
                table.put("tracks", items1.toArray(new Object[0]));

                // The same JsonTable, changed in place, is put back under its id.
                ProviderHelper.getTable("tags").put(tagId, table);
            } else {
                Application.log().addGeneral(TAG, "setTagTracks unable to load tracks from tag table", DebugLogLevel.WARN);
            }
        } else {
            Application.log().addGeneral(TAG, "setTagTracks unable to load null tag table", DebugLogLevel.WARN);
        }
    }

    /**
     * A null argument leaves that column as it is; if both are null the call does nothing.
     */
    public static void updatePlaylist(final String localId, final Object[] tracks, final String name) {
        if (tracks != null) {
            Application.db().setColumnValue("playlists", Playlist.Columns.TRACKS, localId, tracks);
        }
        if (name != null) {
            Application.db().setColumnValue("playlists", Playlist.Columns.NAME, localId, name);
        }
    }

    /**
     * Creates an album_artist row keyed by the id's string, with rating 0L; ARTIST_ID repeats the
     * same id inside the row.
     */
    public static void addAlbumArtist(Long id, String name, Object[] tracks) {
        try {
            Object[] artist = new Object[Album_Artist.Columns.values().length];
            artist[ProviderHelper.getColumnMap("album_artist", Album_Artist.Columns.NAME)] = name;
            artist[ProviderHelper.getColumnMap("album_artist", Album_Artist.Columns.RATING)] = 0L;
            artist[ProviderHelper.getColumnMap("album_artist", Album_Artist.Columns.TRACKS)] = tracks;
            artist[ProviderHelper.getColumnMap("album_artist", Album_Artist.Columns.ARTIST_ID)] = id;
            ProviderHelper.getTable("album_artist").setRow(id.toString(), artist);
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    public static void addTrackToArtist(String id, String artistId) {
        try {
            // getArray is expected to return the current TRACKS array; any RowNotFoundException
            // goes to the log below.
            Object[] tracks = ProviderHelper.getArray("artists", artistId, Artist.Columns.TRACKS);
            // Appends to a copy one slot longer, with no duplicate check: [a,b] becomes [a,b,id],
            // and the id is stored as the String passed in.
            Object[] updated = Arrays.copyOf(tracks, tracks.length + 1);
            updated[updated.length - 1] = id;
            // The copy is stored by assigning into the array returned by getRow, not through
            // setColumnValue.
            ProviderHelper.getTable("artists").getRow(artistId)[ProviderHelper.getColumnMap("artists", Artist.Columns.TRACKS)] = updated;
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    public static void removeTrackFromArtist(String id, String artistId) {
        try {
            Object[] tracks = ProviderHelper.getArray("artists", artistId, Artist.Columns.TRACKS);

            List<Object> updated = new ArrayList<>();
            for (Object track : tracks) {
                // Matching uses toString, so a stored Long 5 and a String "5" are both removed for
                // id "5", along with every repeat.
                if (!track.toString().equals(id)) {
                    updated.add(track);
                }
            }

            ProviderHelper.getTable("artists").getRow(artistId)[ProviderHelper.getColumnMap("artists", Artist.Columns.TRACKS)] = updated.toArray(new Object[0]);
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * New album rows start with rating 0L, TRASHED false and DISC 1, and are keyed by the given
     * id.
     */
    public static void addAlbum(String id, String name, String artistId, Object[] tracks, String year) {
        try {
            Object[] album = new Object[Album.Columns.values().length];
            album[ProviderHelper.getColumnMap("albums", Album.Columns.NAME)] = name;
            album[ProviderHelper.getColumnMap("albums", Album.Columns.RATING)] = 0L;
            album[ProviderHelper.getColumnMap("albums", Album.Columns.TRACKS)] = tracks;
            album[ProviderHelper.getColumnMap("albums", Album.Columns.TRASHED)] = false;
            album[ProviderHelper.getColumnMap("albums", Album.Columns.ARTIST_ID)] = artistId;
            album[ProviderHelper.getColumnMap("albums", Album.Columns.YEAR)] = year;
            album[ProviderHelper.getColumnMap("albums", Album.Columns.DISC)] = 1;
            ProviderHelper.getTable("albums").setRow(id, album);
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Same append-to-copy as addTrackToArtist, applied to the album's TRACKS column; duplicates
     * are not checked.
     */
    public static void addTrackToAlbum(String id, String albumId) {
        try {
            Object[] tracks = ProviderHelper.getArray("albums", albumId, Album.Columns.TRACKS);
            Object[] updated = Arrays.copyOf(tracks, tracks.length + 1);
            updated[updated.length - 1] = id;
            ProviderHelper.getTable("albums").getRow(albumId)[ProviderHelper.getColumnMap("albums", Album.Columns.TRACKS)] = updated;
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Same toString match as removeTrackFromArtist: every entry whose text equals id is dropped
     * and the order of the rest is kept.
     */
    public static void removeTrackFromAlbum(String id, String albumId) {
        try {
            Object[] tracks = ProviderHelper.getArray("albums", albumId, Album.Columns.TRACKS);

            List<Object> updated = new ArrayList<>();
            for (Object track : tracks) {
                if (!track.toString().equals(id)) {
                    updated.add(track);
                }
            }

            ProviderHelper.getTable("albums").getRow(albumId)[ProviderHelper.getColumnMap("albums", Album.Columns.TRACKS)] = updated.toArray(new Object[0]);
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * New artist rows start with rating 0L and TRASHED false; ARTWORK_ID and ICATID are left null
     * until setArtistArtwork fills them.
     */
    public static void addArtist(String id, String name, Object[] tracks) {
        try {
            Object[] artist = new Object[Artist.Columns.values().length];
            artist[ProviderHelper.getColumnMap("artists", Artist.Columns.NAME)] = name;
            artist[ProviderHelper.getColumnMap("artists", Artist.Columns.RATING)] = 0L;
            artist[ProviderHelper.getColumnMap("artists", Artist.Columns.TRASHED)] = false;
            artist[ProviderHelper.getColumnMap("artists", Artist.Columns.TRACKS)] = tracks;
            ProviderHelper.getTable("artists").setRow(id, artist);
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Writes six track columns into the row, then renames the artist and album rows the ids point
     * to. The rename therefore affects every track that shares that artist or album.
     */
    public static void updateTrack(String id, Long artistId, String artistName, Long albumId, String albumName, String title, String year, String genre, String track) {
        try {
            // Each line fetches the row again; if the track row is missing, nothing in this method
            // is written.
            ProviderHelper.getTable("tracks").getRow(id)[ProviderHelper.getColumnMap("tracks", Track.Columns.ARTIST_ID)] = artistId;
            ProviderHelper.getTable("tracks").getRow(id)[ProviderHelper.getColumnMap("tracks", Track.Columns.ALBUM_ID)] = albumId;
            ProviderHelper.getTable("tracks").getRow(id)[ProviderHelper.getColumnMap("tracks", Track.Columns.TITLE)] = title;
            ProviderHelper.getTable("tracks").getRow(id)[ProviderHelper.getColumnMap("tracks", Track.Columns.YEAR)] = year;
            ProviderHelper.getTable("tracks").getRow(id)[ProviderHelper.getColumnMap("tracks", Track.Columns.GENRE)] = genre;
            ProviderHelper.getTable("tracks").getRow(id)[ProviderHelper.getColumnMap("tracks", Track.Columns.TRACK)] = track;

            // Runs only after the track columns are already set, so a missing artist or album row
            // leaves the track updated but that name unchanged.
            ProviderHelper.getTable("artists").getRow(artistId.toString())[ProviderHelper.getColumnMap("artists", Artist.Columns.NAME)] = artistName;
            ProviderHelper.getTable("albums").getRow(albumId.toString())[ProviderHelper.getColumnMap("albums", Album.Columns.NAME)] = albumName;

        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to update track: " + e.getMessage(), DebugLogLevel.ERROR);
        }

    }

    /**
     * trackId goes through toString, so Long and String ids reach the same row key.
     */
    public static void setTrackArtwork(Object trackId, String artworkId) {
        try {
            ProviderHelper.getTable("tracks").getRow(trackId.toString())[ProviderHelper.getColumnMap("tracks", Track.Columns.ARTWORK_ID)] = artworkId;
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    public static void setPlaylistArtwork(Object playlistId, String artworkId) {
        try {
            ProviderHelper.getTable("playlists").getRow(playlistId.toString())[ProviderHelper.getColumnMap("playlists", Playlist.Columns.ARTWORK_ID)] = artworkId;
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Sets an artist's ARTWORK_ID. A missing row is logged as a warning; any other failure is
     * logged as an error.
     */
    public static void setArtistArtwork(Object artistId, String artworkId) {
        try {
            Object[] oldArtist = ProviderHelper.getTable("artists").getRow(artistId.toString());
            // Older rows lack the artwork columns, rebuild them at full width
            if (oldArtist.length < 6) {
                Object[] newArtist = new Object[6];
                newArtist[ProviderHelper.getColumnMap("artists", Artist.Columns.NAME)] = oldArtist[ProviderHelper.getColumnMap("artists", Artist.Columns.NAME)];
                newArtist[ProviderHelper.getColumnMap("artists", Artist.Columns.TRASHED)] = oldArtist[ProviderHelper.getColumnMap("artists", Artist.Columns.TRASHED)];
                newArtist[ProviderHelper.getColumnMap("artists", Artist.Columns.RATING)] = oldArtist[ProviderHelper.getColumnMap("artists", Artist.Columns.RATING)];
                newArtist[ProviderHelper.getColumnMap("artists", Artist.Columns.TRACKS)] = oldArtist[ProviderHelper.getColumnMap("artists", Artist.Columns.TRACKS)];
                newArtist[ProviderHelper.getColumnMap("artists", Artist.Columns.ARTWORK_ID)] = artworkId;
                // ICATID is given the literal string "undefined" because the old row has no value
                // for it.
                newArtist[ProviderHelper.getColumnMap("artists", Artist.Columns.ICATID)] = "undefined";
                ProviderHelper.getTable("artists").setRow(artistId.toString(), newArtist);
            } else {
                ProviderHelper.getTable("artists").getRow(artistId.toString())[ProviderHelper.getColumnMap("artists", Artist.Columns.ARTWORK_ID)] = artworkId;

            }
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.WARN);
        } catch (Exception e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Stores the rating as given, with no range check, in the array returned by getRow.
     */
    public static void setAlbumRating(Long albumId, Long rating) {
        try {
            ProviderHelper.getTable("albums").getRow(albumId.toString())[ProviderHelper.getColumnMap("albums", Album.Columns.RATING)] = rating;
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * The artist row is updated first; the album_artist row is then updated inside its own try, so
     * a failure there is logged and the artist rating stays set.
     */
    public static void setArtistRating(Long artistId, Long rating) {
        try {
            ProviderHelper.getTable("artists").getRow(artistId.toString())[ProviderHelper.getColumnMap("artists", Artist.Columns.RATING)] = rating;
            try {
                ProviderHelper.getTable("album_artist").getRow(artistId.toString())[ProviderHelper.getColumnMap("album_artist", Artist.Columns.RATING)] = rating;
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to setArtistRating: " + e.getMessage(), DebugLogLevel.ERROR);
            }
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to setArtistRating: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Creates the thumbs-up playlist if its id is missing, seeding it with tracks. Then it
     * prepends trackIds when the rating counts as thumbs up, or removes them otherwise.
     */
    public static void updateThumbsUpPlaylist(Long[] trackIds, Long rating, Object playlistId, Object[] tracks) {
        Application.log().addGeneral(TAG, "Update thumbs up playlist: " + trackIds.length + " tracks - rating: " + rating, DebugLogLevel.INFO);

        try {

            // Only this creation branch sets UID and TYPE "thumbsup"; an existing row is used as
            // it is.
            if (!ProviderHelper.hasPlaylist(playlistId.toString())) {
                Application.log().addGeneral(TAG, "thumbs up playlist not found, creating - tracks: " + tracks.length, DebugLogLevel.INFO);
                Object[] playlist = new Object[Playlist.Columns.values().length];
                playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.NAME)] = "Thumbs Up";
                playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.TRACKS)] = tracks;
                playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.UID)] = "1234-1234-1234-1234";
                playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.SYSTEM)] = false;
                playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.PUBLIC_ID)] = null;
                playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.TYPE)] = "thumbsup";
                playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.DESCRIPTION)] = null;
                playlist[ProviderHelper.getColumnMap("playlists", Playlist.Columns.SORT)] = 0;
                Application.db().getTable("playlists").setRow(playlistId.toString(), playlist);

            }

            Object[] playlistTracks;
            try {
                // The row is read again after creation, so the list worked on below is the one
                // just stored.
                playlistTracks = ProviderHelper.getArray("playlists", playlistId.toString(), Playlist.Columns.TRACKS);
            } catch (RowNotFoundException e) {
                Application.log().addGeneral(TAG, "Unable to locate thumbs up playlist: " + e.getMessage(), DebugLogLevel.ERROR);
                return;
            }

            if (RatingsUtil.isThumbsUp(rating)) {
                // Prepend the track
                if (playlistTracks != null) {
                    // Prepends one id at a time and saves after each, so the last id ends up
                    // first: [9] with ids [1,2] becomes [2,1,9]. There is no duplicate check.
                    for (Long id : trackIds) {
                        Object[] newTracks = new Object[playlistTracks.length + 1];
                        newTracks[0] = id;
                        System.arraycopy(playlistTracks, 0, newTracks, 1, playlistTracks.length);
                        Application.db().setColumnValue("playlists", Playlist.Columns.TRACKS, playlistId.toString(), newTracks);
                        playlistTracks = newTracks;
                    }
                }
            } else {
                // A mutable copy of the list, because the list from Arrays.asList cannot shrink.
                List<Object> toRemove = new ArrayList<>(Arrays.asList(playlistTracks));
                Application.log().addGeneral(TAG, "removing previously thumbed up track", DebugLogLevel.INFO);
                for (Long id : trackIds) {
                    // remove(Object) drops only the first equal entry, and the list is saved only
                    // when something was removed.
                    if (toRemove.remove(id)) {
                        Application.db().setColumnValue("playlists", Playlist.Columns.TRACKS, playlistId.toString(), toRemove.toArray());
                    }
                }

            }
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Thumbs up creating error: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    public static void setTrackRating(Long trackId, Long rating) {
        Application.log().addGeneral(TAG, "Set track rating: " + trackId + " rating: " + rating, DebugLogLevel.INFO);
        try {
            // Stores the rating as given in the array returned by getRow; a missing track is only
            // logged.
            ProviderHelper.getTable("tracks").getRow(trackId.toString())[ProviderHelper.getColumnMap("tracks", Track.Columns.RATING)] = rating;
        } catch (RowNotFoundException e) {
            Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    public static void reorderPlaylist(Object[] order) {
        // The array index becomes SORT: ["b","a"] gives b 0 and a 1. Playlists not listed keep
        // their old SORT, and a missing id is logged while the loop goes on.
        for (int i = 0; i < order.length; i++) {
            try {
                ProviderHelper.getTable("playlists").getRow(order[i].toString())[ProviderHelper.getColumnMap("playlists", Playlist.Columns.SORT)] = i;
            } catch (RowNotFoundException e) {
                Application.log().addGeneral(TAG, e.getMessage(), DebugLogLevel.ERROR);
            }
        }
    }

    /**
     * Add a (local) play against a track
     *
     * @param trackId track id to play
     */
    public static void addPlay(Long trackId) {
        // Increments the track's PLAYS count, then prepends the track to the first playlist whose
        // TYPE is "recently-played".
        try {
            int t;

            try {
                Object o = ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.PLAYS);
                // PLAYS is read through toString, so both numbers and strings parse; an empty
                // string counts as 0. Stored "4" becomes the Integer 5, and an empty value becomes
                // 1.
                String str = o.toString();
                t = !str.isEmpty() ? Integer.parseInt(str)
                        : 0;
                t++;
                ProviderHelper.getTable("tracks").getRow(trackId.toString())[ProviderHelper.getColumnMap("tracks", Track.Columns.PLAYS)] = t;
            } catch (RowNotFoundException e) {
                // Fall through
            } catch (Exception e) {
                Application.log().addDB(TAG, "Unable to get track: " + e.getMessage(), DebugLogLevel.ERROR);
                return;
            }

            // Find the play list
            Object[] oids = ProviderHelper.getTable("playlists").keySet().toArray();
            Object id = null;
            Object[] recentTracks = null;
            for (Object oid : oids) {
                Object type;
                try {
                    type = ProviderHelper.getColumn("playlists", oid.toString(), Playlist.Columns.TYPE);
                } catch (RowNotFoundException e) {
                    Application.log().silentFail(e);
                    return;
                }

                // equals on a String literal matches only a String TYPE value; null and other
                // types are skipped.
                if (type != null && type.equals("recently-played")) {
                    id = oid;
                    break;
                }
            }

            if (id != null) {
                try {
                    recentTracks = ProviderHelper.getArray("playlists", id.toString(), Playlist.Columns.TRACKS);
                } catch (RowNotFoundException e) {
                    Application.log().silentFail(e);
                    return;
                } catch (Exception e) {
                    Application.log().addDB(TAG, "Unable to get current recently played tracks: " + e.getMessage(), DebugLogLevel.ERROR);
                    return;
                }
            }

            // Stays null when no recently played playlist exists, so nothing further happens.
            if (recentTracks != null) {
                try {
                    Object[] newTracks = new Object[recentTracks.length + 1];
                    // Prepends without removing older plays or capping length: [3,4] after playing
                    // 4 becomes [4,3,4].
                    newTracks[0] = trackId;
                    System.arraycopy(recentTracks, 0, newTracks, 1, recentTracks.length);
                    Application.db().setColumnValue("playlists", Playlist.Columns.TRACKS, id.toString(), newTracks);
                } catch (Exception e) {
                    Application.log().addDB(TAG, "Unable to get update recently played tracks: " + e.getMessage(), DebugLogLevel.ERROR);
                }
            }

        } catch (Exception e) {
            Application.log().addDB(TAG, "Unable to get playlist: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }
}
