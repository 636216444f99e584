/*
 * Answers read-only questions about the music library by reading single columns from in-memory
 * tables that ProviderHelper looks up by name ("tracks", "albums", "artists", "album_artist",
 * "playlists", "tags", "multi_disc"), with each row keyed by its id as a string. Nearly every
 * accessor converts the raw column value and, instead of throwing, falls back to a fixed default:
 * an empty string, 0, null, "Various Artists", or true for the trash checks. RowNotFoundException
 * is mostly swallowed or logged silently, while other failures are logged at ERROR level.
 * Composite lookups chain the simple ones, for example track id to album id to album artist id to
 * name, and artist id 0 stands for "Various Artists" throughout. The class holds no state of its
 * own, so calls can come in any order.
 */
package com.galtario.iblib.database.provider;

import android.database.Cursor;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.JsonTable;
import com.galtario.iblib.database.comparator.StringComparator;
import com.galtario.iblib.database.table.Album;
import com.galtario.iblib.database.table.Album_Artist;
import com.galtario.iblib.database.table.Artist;
import com.galtario.iblib.database.table.ArtistAdditionalMap;
import com.galtario.iblib.database.table.Playlist;
import com.galtario.iblib.database.table.Track;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * All members are static, and each call reads the current contents of the tables it names.
 */
public class JsonLookup {

	/**
	 * Tag passed to every Application.log() call in this class.
	 */
	public static final String TAG = "JsonLookup";

	/**
	 * Serves as the display fallback for artist id 0 and for failed artist lookups, and
	 * getArtistIdFromName maps this exact name back to id 0, so the two directions agree.
	 */
	public static final String VARIOUS_ARTISTS = "Various Artists";

	/**
	 * Generic string read: a null column value makes toString throw, which lands in the general
	 * catch, is logged, and yields "".
	 */
	public static String getString(String table, String id, Enum column) {

		try {
			return ProviderHelper.getColumn(table, id, column).toString();
		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getString (" + table + "." + column + "." + id + "): " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return "";
	}

	/**
	 * Parses the column's text form, so a value such as "12" gives 12, and a non-numeric or null
	 * value is logged and gives 0L.
	 */
	public static Long getLong(String table, String id, Enum column) {
		try {
			return Long.parseLong(ProviderHelper.getColumn(table, id, column).toString());
		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getLong: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return 0L;
	}

    /**
     * When RowNotFoundException is thrown, the id is tried as a built-in system playlist, and its
     * localized name comes from the app resources; any other id with no row gives "".
     */
    public static String getPlaylistNameFromId(Long playlistId) {
        try {
            return ProviderHelper.getColumn("playlists", playlistId.toString(), Playlist.Columns.NAME).toString();
        } catch (RowNotFoundException e) {
            SystemPlaylistType systemPlaylistType = SystemPlaylistType.getById(playlistId);
            if (systemPlaylistType != null) {
                return Application.getContext().getResources().getString(systemPlaylistType.getTextResourceId());
            }
        } catch (Exception e) {
            Application.log().addDB(TAG, "Unable to getPlaylistNameFromId: " + e.getMessage(), DebugLogLevel.ERROR);
        }

		return "";
	}

	/**
	 * Unlike getPlaylistNameFromId, a missing row here is logged as an error and returns "N/A",
	 * and there is no fallback to system playlist names.
	 */
	public static String getPlaylistName(String playlistId) {

		try {
			return ProviderHelper.getColumn("playlists", playlistId, Playlist.Columns.NAME).toString();
		} catch (RowNotFoundException e) {
			Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
			return "N/A";
		} catch(Exception e) {
			Application.log().addDB(TAG, "Unable to getPlaylistName: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return "";
	}

	public static Boolean isPlaylistSystem(Long id) {
		try {
			// Boolean.parseBoolean is true only for the text "true" in any letter case, so a null,
			// numeric or other value reads as not a system playlist.
			return Boolean.parseBoolean(ProviderHelper.getColumn("playlists", id.toString(), Playlist.Columns.SYSTEM).toString());
		} catch (RowNotFoundException e) {
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to isPlaylistSystem: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return false;
	}

	public static Boolean isPlaylistFolder(Long id) {
		try {
			// A null TYPE value skips the comparison and falls through to false. Only the exact
			// lower-case text "folder" counts.
			Object result = ProviderHelper.getColumn("playlists", id.toString(), Playlist.Columns.TYPE);

			if (result != null) {
				return result.toString().equals("folder");
			}
		} catch (RowNotFoundException e) {
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to isPlaylistSystem: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return false;
	}

	public static int getLibraryTrackCount() {

        // getTable is called a second time below, so the null check and the size come from two
        // separate lookups.
        if (ProviderHelper.getTable("tracks") == null) {
            return 0;
        }

        return ProviderHelper.getTable("tracks").size();
	}

	public static int getArtistCount() {
        // Counts the entries of the "track_artist" table. Any exception from size() is logged and
        // reported as 0.
        if (ProviderHelper.getTable("track_artist") == null) {
            return 0;
        }

        try {
            return ProviderHelper.getTable("track_artist").size();
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to get artist count: " + e.getMessage(), DebugLogLevel.ERROR);
        }
        return 0;
	}

	public static Long getLibrarySize() {

		if (ProviderHelper.getTable("tracks") == null) {
			return 0L;
		}

		// Running total of the SIZE column over every track. Tracks whose value can't be read or
		// cast are left out of the sum.
		Long size = 0L;

		try {
			// Iterates over an array copy of the key set, so the loop does not walk the live key
			// set while it reads columns.
			for (Object k : ProviderHelper.getTable("tracks").keySet().toArray()) {
				try {

					// The cast needs a Long. A null value throws on unboxing in the addition and
					// an Integer throws ClassCastException; both are swallowed for that track
					// only. For example, sizes 100, null and 250 add up to 350.
					Long tmpSize = (Long) ProviderHelper.getColumn("tracks", k.toString(), Track.Columns.SIZE);

					size = size + tmpSize;

				} catch (Exception e) {
					Application.log().silentFail(e);
				}
			}

		} catch (Exception e) {
			Application.log().addGeneral(TAG, "Unable to get library size: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return size;
	}

	public static Long getAlbumArtistId(Long albumId) {
		try {
			// The argument goes through getAlbumId, which reads ALBUM_ID from the tracks table,
			// and the ARTIST_ID of that album row is returned. A missing row at either step gives
			// 0L, which callers read as "Various Artists".
			return Long.parseLong(ProviderHelper.getColumn("albums", getAlbumId(albumId).toString(), Album.Columns.ARTIST_ID).toString());
		} catch (RowNotFoundException e) {
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumArtistId: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return 0L;
	}

    public static String getArtistNameFromId(Long artistId) {

        // Id 0 is the placeholder for "Various Artists" and is answered without touching the
        // table. A missing row or a failure also returns that name.
        if (artistId == 0) {
            return VARIOUS_ARTISTS;
        }

        try {
            return ProviderHelper.getColumn("artists", artistId.toString(), Artist.Columns.NAME).toString();
        } catch (RowNotFoundException e) {
            // Row not found
        } catch (Exception e) {
            Application.log().addDB(TAG, "Unable to getArtistNameFromId: " + e.getMessage(), DebugLogLevel.ERROR);
        }

        return VARIOUS_ARTISTS;
    }

	/**
	 * Reads the album row directly by album id, unlike getAlbumArtistId(Long), which first
	 * resolves a track id to an album.
	 */
	public static Long getArtistIdFromAlbumId(Long albumId) {
		try {
			return Long.parseLong(ProviderHelper.getColumn("albums", albumId.toString(), Album.Columns.ARTIST_ID).toString());
		} catch (RowNotFoundException e) {
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getArtistIdFromAlbumId: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return 0L;
	}

	public static Long getArtistIdFromName(String artistName) {
		// The key set is copied before the name check, so the "artists" table is looked up even
		// for the "Various Artists" shortcut.
		Object[] list = ProviderHelper.getTable("artists").keySet().toArray();

		if (artistName.equals(VARIOUS_ARTISTS)) return 0L;

		if (list == null) return null;

		// Linear scan with one getArtistNameFromId lookup per artist. The first key whose name
		// matches exactly, by case-sensitive equals, wins, in whatever order the key set returns.
		for (Object k : list) {

			Long artistId = LongUtil.validateLong(k);

			if (getArtistNameFromId(artistId).equals(artistName)) {
				return artistId;
			}

		}

		return null;
	}

	/**
	 * Both the album name and its ARTIST_ID must match, so two albums with the same title by
	 * different artists resolve separately. Returns null when nothing matches.
	 */
	public static Long getAlbumIdFromName(Long artistId, String albumName) {
		Object[] list = ProviderHelper.getTable("albums").keySet().toArray();

		if (list == null) return null;

		for (Object k : list) {

			Long albumId = LongUtil.validateLong(k);

			// Long.equals compares values, so a null artistId never matches and the method returns
			// null.
			if (getAlbumNameFromId(albumId).equals(albumName) && getAlbumArtistId(k.toString()).equals(artistId)) {
				return albumId;
			}
		}

		return null;
	}

	/**
	 * Reads the track's own ARTIST_ID. A missing row or a non-numeric value gives 0L, which
	 * getArtistName turns into "Various Artists".
	 */
	public static Long getArtistId(Long trackId) {
		try {
			return Long.parseLong(ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.ARTIST_ID).toString());
		} catch (RowNotFoundException e) {
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getArtistId: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return 0L;
	}

	/**
	 * String-keyed variant that reads the album row directly by album id. getAlbumIdFromName and
	 * getIsMultiDiscAlbum use it.
	 */
	public static Long getAlbumArtistId(String albumId) {
		try {
			return Long.parseLong(ProviderHelper.getColumn("albums", albumId, Track.Columns.ARTIST_ID).toString());
		}  catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumArtistId: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return 0L;
	}

	public static Boolean isArtistIdTrashed(Long artistId) {
		try {
            // The "Various Artists" placeholder id is never treated as trashed.
            if (artistId == 0L) return false;

			// A stored null counts as not trashed. A missing row or any failure falls through to
			// return true, so an artist that can't be read is treated as trashed.
			return Objects.requireNonNullElse((Boolean) ProviderHelper.getColumn("artists", artistId.toString(), Artist.Columns.TRASHED), false);
		}  catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to isArtistIdTrashed: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return true;
	}

	public static String getArtistName(Long trackId) {
		// Resolves the track's artist first. Id 0, a missing artist row or a failure all give
		// "Various Artists".
		Long artistId = getArtistId(trackId);

		if (artistId == 0L) return VARIOUS_ARTISTS;

		try {
			return ProviderHelper.getColumn("artists", artistId.toString(), Artist.Columns.NAME).toString();
		} catch (RowNotFoundException e) {
			// Failed to find row.
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getArtistName: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return VARIOUS_ARTISTS;
	}

	public static String getArtistArtworkId(Long artistId) {

		Object result = null;

		// Only RowNotFoundException is caught here, so other exceptions, such as one from a null
		// artistId, reach the caller. Returns null when there is no artwork value.
		try {
			result = ProviderHelper.getColumn("artists", artistId.toString(), Artist.Columns.ARTWORK_ID);
		} catch (RowNotFoundException e) {
			// Row not found.
		}

		return (result != null) ? result.toString() : null;
	}

	public static String getAlbumArtistName(Long trackId) {

		// The argument is a track id. It is resolved to its album and then to that album's
		// ARTIST_ID.
		Long artistId = getAlbumArtistId(trackId);

		if (artistId == 0L) {
			return VARIOUS_ARTISTS;
		}

		try {
			// The name comes from the "album_artist" table, not from "artists", even though the id
			// is taken from the album's ARTIST_ID column.
			return ProviderHelper.getColumn("album_artist", artistId.toString(), Album_Artist.Columns.NAME).toString();
		} catch (RowNotFoundException e) {
			// Failed to find row.
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumArtistName: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return VARIOUS_ARTISTS;
	}

	public static String getTrackTitle(Long trackId) {
		try {
			return ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.TITLE).toString();
		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getTrackTitle: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return "";
	}

	public static String getGenre(Long trackId) {
		try {
			return ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.GENRE).toString();
		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getGenre: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return "";
	}

	public static String getDateAdded(Long trackId) {
		try {

			// String concatenation turns a null column into the text "null", so the result is
			// always the two column values joined by a single space.
			String uploadedOn = ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.UPLOADED_ON) + " ";
			uploadedOn += ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.UPLOADED_TIME);

			return uploadedOn;

		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getDateAdded: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return "";
	}

	public static Long getAlbumId(Long trackId) {
		try {
			// Every track-to-album lookup in this class goes through here, and a missing track
			// gives album id 0L.
			return Long.parseLong(ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.ALBUM_ID).toString());
		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumId: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return 0L;
	}

	public static Boolean isAlbumIdTrashed(Long albumId) {
		try {
			// A null TRASHED value is logged and read as not trashed. A missing row or a failed
			// cast falls through to return true.
			Boolean result = (Boolean) ProviderHelper.getColumn("albums", albumId.toString(), Album.Columns.TRASHED);

			if (result != null) {
				return result;
			} else {
				Application.log().addGeneral(TAG, "Unable to parse trash value (albumId)" + albumId, DebugLogLevel.ERROR);
				return false;
			}
		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to isAlbumIdTrashed: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return true;
	}

	public static String getAlbumName(Long trackId) {
		try {
			// If the track has no row, getAlbumId returns 0L, and the name is then looked up under
			// album "0".
			return ProviderHelper.getColumn("albums", getAlbumId(trackId).toString(), Album.Columns.NAME).toString();
		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumName: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return "";
	}

	public static String getAlbumYear(Long albumId) {
		try {
			// A null YEAR gives "" rather than "null", so callers can compare the result with "0"
			// and "" safely.
			Object year = ProviderHelper.getColumn("albums", albumId.toString(), Album.Columns.YEAR);

			return (year != null) ? year.toString() : "";
		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumYear: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return "";
	}

	public static String getAlbumNameFromId(Long albumId) {
		try {
			return ProviderHelper.getColumn("albums", albumId.toString(), Album.Columns.NAME).toString();
		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumNameFromId: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return "";
	}

	/**
	 * Each element is treated as a track id and mapped to its album, and distinct album ids are
	 * counted; tracks in albums 5, 5 and 7 give 2. Tracks that can't be resolved all map to 0L and
	 * together add one to the count.
	 */
	public static Integer getAlbumCount(Object[] albumIds) {
		List<Long> airplaneTunes = new ArrayList<>();

		for (Object plist : albumIds) {

			Long albumId = getAlbumId(LongUtil.validateLong(plist));

			// List.contains makes the de-duplication quadratic in the number of ids.
			if (!airplaneTunes.contains(albumId)) {
				airplaneTunes.add(albumId);
			}
		}

		return airplaneTunes.size();
	}

	public static Integer getAlbumDisc(Long albumId) {
		try {
			// Falls back to disc 1 when the row is missing or DISC isn't an integer.
			return Integer.parseInt(ProviderHelper.getColumn("albums", albumId.toString(), Album.Columns.DISC).toString());
		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumNameFromId: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return 1;
	}

	public static Boolean getIsMultiDiscAlbum(Long albumId) {

		// Album name, artist, year
		try {

			// The key is album name, artist name and album year, each separated by one space. An
			// album "Blue" by "Band" with no year gives "Blue Band " with a trailing space, so
			// stored keys must be built the same way. Any failure reads as not multi-disc.
			return ProviderHelper.getContainsRow("multi_disc",
					getAlbumNameFromId(albumId) + " " + getArtistNameFromId(getAlbumArtistId(albumId.toString())) + " " + getAlbumYear(albumId));

		} catch (Exception e) {
			Application.log().silentFail(e);
		}

		return false;
	}

	public static String[] getAlbumAdditionalArtists(Long albumId) {

		List<String> artists = new ArrayList<>();

		try {

			// The database's "albums_artists_additional_map" gives the index of each field inside
			// one additional-artist entry. The (int) (long) cast needs a Long in the map; a
			// missing key or an Integer value throws and is logged.
			int artistIdIndex = (int) (long) Application.db().getMap("albums_artists_additional_map").get(ArtistAdditionalMap.Columns.ARTIST_ID.toString());
			int typeIndex = (int) (long) Application.db().getMap("albums_artists_additional_map").get(ArtistAdditionalMap.Columns.TYPE.toString());
			// Index of the ARTIST_ADDITIONAL column within an "albums" row. That cell holds an
			// array of entries, and each entry is itself an Object[] laid out by the map above.
			int position = ProviderHelper.getColumnMap("albums", Album.Columns.ARTIST_ADDITIONAL);

			Object[] row = ProviderHelper.getTable("albums").getRow(albumId.toString());

			Object[] additionalArtists = (Object[]) row[position];

			if (additionalArtists != null) {
				for (Object additionalArtist : additionalArtists) {
					Object[] additionalArtistArray = (Object[]) additionalArtist;

					// Every entry that is not a composer is kept, whatever its type. Ids become
					// names through getArtistNameFromId, so id 0 or an unknown id shows as
					// "Various Artists".
					if (!additionalArtistArray[typeIndex].equals("composer")) {
						artists.add(getArtistNameFromId(LongUtil.validateLong(additionalArtistArray[artistIdIndex])));
					}
				}
			}

		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumAdditionalArtists (getAlbumAdditionalArtists): " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return artists.toArray(new String[0]);
	}

	/**
	 * Same walk as getAlbumAdditionalArtists, but over the track row, using the
	 * "tracks_artists_additional_map" layout.
	 */
	public static String[] getTrackAdditionalArtists(Long trackId) {

		List<String> artists = new ArrayList<>();

		try {
			int artistIdIndex = (int) (long) Application.db().getMap("tracks_artists_additional_map").get(ArtistAdditionalMap.Columns.ARTIST_ID.toString());
			int typeIndexPosition = (int) (long) Application.db().getMap("tracks_artists_additional_map").get(ArtistAdditionalMap.Columns.TYPE.toString());
			int position = ProviderHelper.getColumnMap("tracks", Track.Columns.ARTIST_ADDITIONAL);

			Object[] row = ProviderHelper.getTable("tracks").getRow(trackId.toString());

			Object[] additionalArtists = (Object[]) row[position];

			if (additionalArtists != null) {
                for (Object additionalArtist : additionalArtists) {
                    Object[] additionalArtistArray = (Object[]) additionalArtist;

                    if (!additionalArtistArray[typeIndexPosition].equals("composer")) {
                        artists.add(getArtistNameFromId(LongUtil.validateLong(additionalArtistArray[artistIdIndex])));
                    }
                }
			}

		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumAdditionalArtists (getTrackAdditionalArtists): " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return artists.toArray(new String[0]);
	}

	/**
	 * Returns raw artist ids as strings rather than names.
	 */
	public static String[] getTrackAdditionalArtistIds(Long trackId, boolean composers) {

		List<String> artists = new ArrayList<>();

		try {

			int artistIdIndex = (int) (long) Application.db().getMap("tracks_artists_additional_map").get(ArtistAdditionalMap.Columns.ARTIST_ID.toString());
			int typeIndexPosition = (int) (long) Application.db().getMap("tracks_artists_additional_map").get(ArtistAdditionalMap.Columns.TYPE.toString());
			int position = ProviderHelper.getColumnMap("tracks", Track.Columns.ARTIST_ADDITIONAL);

			Object[] row = ProviderHelper.getTable("tracks").getRow(trackId.toString());

			Object[] additionalArtists = (Object[]) row[position];

			if (additionalArtists != null) {
                for (Object additionalArtist : additionalArtists) {
                    Object[] additionalArtistArray = (Object[]) additionalArtist;

                    // Composers are added here only when the flag is set. With the flag off, they
                    // can still be added by the next branch when the "search all fields"
                    // preference is on.
                    if (additionalArtistArray[typeIndexPosition].equals("composer") && composers) {
                        artists.add(additionalArtistArray[artistIdIndex].toString());
                    } else if ((additionalArtistArray[typeIndexPosition]).equals("artist") || Application.preferences().getSearchAllFields()) {
                        artists.add(additionalArtistArray[artistIdIndex].toString());
                    }
                }
			}

		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumAdditionalArtists (getTrackAdditionalArtistIds): " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return artists.toArray(new String[0]);
	}

	/**
	 * Album-row counterpart of getTrackAdditionalArtistIds, with the same inclusion rules over the
	 * "albums_artists_additional_map" layout.
	 */
	public static String[] getAlbumAdditionalArtistIds(Long albumId, boolean composers) {

		List<String> artists = new ArrayList<>();

		try {

			int artistIdIndex = (int) (long) Application.db().getMap("albums_artists_additional_map").get(ArtistAdditionalMap.Columns.ARTIST_ID.toString());
			int typeIndexPosition = (int) (long) Application.db().getMap("albums_artists_additional_map").get(ArtistAdditionalMap.Columns.TYPE.toString());
			int position = ProviderHelper.getColumnMap("albums", Album.Columns.ARTIST_ADDITIONAL);

			Object[] row = ProviderHelper.getTable("albums").getRow(albumId.toString());

			Object[] additionalArtists = (Object[]) row[position];

			if (additionalArtists != null) {
                for (Object additionalArtist : additionalArtists) {
                    Object[] additionalArtistArray = (Object[]) additionalArtist;

                    if (additionalArtistArray[typeIndexPosition].equals("composer") && composers) {
                        artists.add(additionalArtistArray[artistIdIndex].toString());
                    } else if ((additionalArtistArray[typeIndexPosition]).equals("artist") || Application.preferences().getSearchAllFields()) {
                        artists.add(additionalArtistArray[artistIdIndex].toString());
                    }
                }
			}

		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumAdditionalArtists (getTrackAdditionalArtistIds): " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return artists.toArray(new String[0]);
	}

	public static String[] getTrackAdditionalGenres(Long trackId) {

		List<String> artists = new ArrayList<>();

		try {

			// The GENRES_ADDITIONAL cell is a flat array of values, not tuples, so each element's
			// text form is added directly.
			int position = ProviderHelper.getColumnMap("tracks", Track.Columns.GENRES_ADDITIONAL);

			Object[] row = ProviderHelper.getTable("tracks").getRow(trackId.toString());

			Object[] additionalGenres = (Object[]) row[position];

			if (additionalGenres != null) {
				for (Object additionalGenre : additionalGenres) {
					// A null element throws here, and genres gathered before it are still
					// returned.
					artists.add(additionalGenre.toString());
				}
			}

		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getTrackAdditionalGenres: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return artists.toArray(new String[0]);
	}

	/**
	 * Collects composer ids, as strings, from the track's additional artists first and then from
	 * its album's, without removing duplicates. An id listed on both appears twice.
	 */
	public static String[] getComposers(Long trackId) {

		List<String> artists = new ArrayList<>();

		try {
			int artistIdIndex = (int) (long) Application.db().getMap("tracks_artists_additional_map").get(ArtistAdditionalMap.Columns.ARTIST_ID.toString());
			int typeIndexPosition = (int) (long) Application.db().getMap("tracks_artists_additional_map").get(ArtistAdditionalMap.Columns.TYPE.toString());
			int position = ProviderHelper.getColumnMap("tracks", Track.Columns.ARTIST_ADDITIONAL);

			Object[] row = ProviderHelper.getTable("tracks").getRow(trackId.toString());

			Object[] additionalArtists = (Object[]) row[position];

			if (additionalArtists != null) {
                for (Object additionalArtist : additionalArtists) {
                    Object[] additionalArtistArray = (Object[]) additionalArtist;

                    if (additionalArtistArray[typeIndexPosition].equals("composer")) {
                        artists.add(additionalArtistArray[artistIdIndex].toString());
                    }
                }
			}

			// The index lookups are repeated because the album tuples have their own layout map,
			// which need not match the track one.
			artistIdIndex = (int) (long) Application.db().getMap("albums_artists_additional_map").get(ArtistAdditionalMap.Columns.ARTIST_ID.toString());
			typeIndexPosition = (int) (long) Application.db().getMap("albums_artists_additional_map").get(ArtistAdditionalMap.Columns.TYPE.toString());
			position = ProviderHelper.getColumnMap("albums", Album.Columns.ARTIST_ADDITIONAL);

			// The album comes from getAlbumId, so a track without a row is looked up under album
			// "0". A failure in the track pass skips this album pass entirely.
			row = ProviderHelper.getTable("albums").getRow(getAlbumId(trackId).toString());

			additionalArtists = (Object[]) row[position];

			if (additionalArtists != null) {
                for (Object additionalArtist : additionalArtists) {
                    Object[] additionalArtistArray = (Object[]) additionalArtist;

                    if (additionalArtistArray[typeIndexPosition].equals("composer")) {
                        artists.add(additionalArtistArray[artistIdIndex].toString());
                    }
                }
			}

		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getAlbumAdditionalArtists (getTrackAdditionalArtistIds): " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return artists.toArray(new String[0]);
	}

	public static String getTrackPosition(Long trackId) {

		try {
			return ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.TRACK).toString();
		} catch (RowNotFoundException e) {
			// Failed to find row.
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getTrackPosition: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		// "0" is the fallback position when the row is missing or the read fails.
		return "0";
	}

	public static String getTrackFile(Long trackId) {

		try {
			return ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.FILE).toString();
		} catch (RowNotFoundException e) {
			// Failed to find row.
		} catch(Exception e) {
			Application.log().addDB(TAG, "Unable to getTrackFile: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return "";
	}

	public static Integer getTrackLength(Long trackId) {
		try {
			return Integer.parseInt(ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.LENGTH).toString());
		} catch (RowNotFoundException e) {
			// Row not found
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getTrackLength: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return 0;
	}

	/**
	 * Every failure, including a null column value, returns null without logging. An empty string
	 * also means no gain value, and a value such as "-6.5" parses to -6.5f.
	 */
	public static Float getReplayGain(Long trackId) {
		try {
			String gainValue = ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.REPLAY_GAIN).toString();

			if (!gainValue.isEmpty()) {
				return Float.parseFloat(gainValue);
			}
		} catch (Exception e) {
			// Row not found.
		}

		return null;
	}

	public static String getTrackYear(Long trackId) {

		try {
			String trackYear = ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.YEAR).toString();

			// A track year of "0" counts as unset, and the album year is tried instead.
			if (trackYear.equals("0")) {

				Long albumId = getAlbumId(trackId);

				// The album year is used only when the album's ARTIST_ID is non-zero and its year
				// isn't "0". An album year of "" is returned as is, because "" is not equal to
				// "0".
				if (getArtistIdFromAlbumId(albumId) != 0L) {
					String albumYear = getAlbumYear(albumId);
					if (!albumYear.equals("0")) {
						return albumYear;
					}
				}
			}

			return trackYear;

		} catch (RowNotFoundException e) {
			// Failed to find row.
		} catch(Exception e) {
			Application.log().addDB(TAG, "Unable to getTrackYear: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return "";
	}

	public static Integer getTrackPlays(Long trackId) {
		try {

			String plays = ProviderHelper.getColumn("tracks", trackId.toString(), Track.Columns.PLAYS).toString();

			// An empty PLAYS value counts as zero plays, and a non-numeric one is logged and also
			// gives 0.
			if (!plays.isEmpty()) {
				return Integer.parseInt(plays);
			}

		} catch(RowNotFoundException e) {
			// Row not found.
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getTrackYear: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return 0;
	}

	public static Long getStarRating(Long id, ContainerType containerType) {

		try {

			// Each supported container type reads RATING from its own table. A null column value
			// is returned as null rather than 0, and a null containerType throws inside the try
			// and gives 0L.
			switch(containerType) {
				case TRACK:
					return (Long) ProviderHelper.getColumn("tracks", id.toString(), Track.Columns.RATING);

				case ARTIST:
					return (Long) ProviderHelper.getColumn("artists", id.toString(), Artist.Columns.RATING);

				case ALBUM:
					return (Long) ProviderHelper.getColumn("albums", id.toString(), Album.Columns.RATING);

                case ALBUM_ARTIST:
                    return (Long) ProviderHelper.getColumn("album_artist", id.toString(), Album_Artist.Columns.RATING);

			}

			// Reached for container types other than the four above.
			return null;
		} catch (RowNotFoundException e) {
			// A missing row means unrated, 0, while other failures such as a non-Long value are
			// logged before also returning 0.
			return 0L;
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getStarRating: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return 0L;
	}

	/**
	 * Get tag by Id
	 * @param tagId Tag Id as Long
	 * @return String tag
	 */
	public static String getTagName(Long tagId) {
		// Each entry of the "tags" table is itself a JsonTable, holding at least "name" and a
		// "tracks" array of ids.
		JsonTable tags = (JsonTable) ProviderHelper.getTable("tags").get(tagId.toString());

		if (tags != null) {
			Object o = tags.get("name");

			return (o != null) ? o.toString() : "";
		}

		Application.log().addDB(TAG, "tags unable to load tracks object: " + tagId, DebugLogLevel.ERROR);
		return "";
	}

	/**
	 * Builds a comma-separated, sorted list of the names of all tags whose "tracks" array contains
	 * this id, for example "chill, rock"; it returns "" when none match.
	 */
	public static String getTags(Long id) {

		try {

			Object[] tagIds = ProviderHelper.getTable("tags").keySet().toArray();

			Object value;
			JsonTable table;

			JsonTable tags = ProviderHelper.getTable("tags");

			StringBuilder currentTag = new StringBuilder();
			List<String> list = new ArrayList<>();

			for (Object tagId: tagIds) {
				try {
					table = (JsonTable) tags.get(tagId.toString());

					if (table != null) {
						value = table.get("name");

						Object[] tracks = table.getRow("tracks");

						if (value != null) {
							for (Object track : tracks) {
								// Object.equals is used against a Long, so an element matches only
								// if it is a Long with the same value. A track listed twice under
								// one tag adds the tag name twice.
								if (track.equals(id)) {
									list.add(value.toString());
								}
							}
						}
					}

				} catch (Exception e) {
					// A failure in one tag, such as a missing "tracks" array, is logged and that
					// tag is skipped without stopping the rest.
					Application.log().addGeneral(TAG, "unable to get tag for " + tagId.toString() + " " + e.getMessage(), DebugLogLevel.ERROR);
				}
			}

			String[] listArray = list.toArray(new String[0]);

            // Sorted with StringComparator in its "ASC" mode before joining.
            Arrays.sort(listArray, new StringComparator("ASC"));

			for (String listItem : listArray) {
				// The separator goes only before the second and later names, so there is no
				// leading or trailing comma.
				if (currentTag.length() > 0) currentTag.append(", ");
				currentTag.append(listItem);
			}

			return currentTag.toString();

		} catch (Exception e) {
			Application.log().addGeneral(TAG, "Exception loading tag: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return "";
	}

	/**
	 * The three public artwork methods delegate to the private getUniqueArtworkIds overloads,
	 * which return one id, four space-separated ids, or null.
	 */
	public static String getArtworkIds(Object[] trackIds) {
		return getUniqueArtworkIds(trackIds);
	}

	public static String getArtworkId(Long trackId) {
		return getUniqueArtworkIds(new Object[]{trackId});
	}

	public static String getArtworkIds(Cursor cursor) {
		return getUniqueArtworkIds(cursor);
	}

	public static boolean isTrashed(String trackId) {

		try {
			// A null TRASHED value counts as trashed, as do a missing row and a failed read, so
			// only a stored false makes a track usable.
			Object result = ProviderHelper.getColumn("tracks", trackId, Track.Columns.TRASHED);

			return (result != null) ? (Boolean) result : true;
		} catch (RowNotFoundException e) {
			// Row not found.
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to isTrashed: (" + trackId + ") "+ e.getMessage(), DebugLogLevel.ERROR);
		}

		return true;
	}

	public static boolean isAvailable(String track) {
		try {
			// Checks for the key in Application.db()'s "tracks" table rather than reading a
			// column, and any exception reads as unavailable.
			return Application.db().getTable("tracks").containsKey(track);
		} catch (Exception e) {
			return false;
		}
	}

	public static String getType(String trackId) {

		try {
			// Returns the TYPE column's text, or null when it is absent or unreadable. isWAV and
			// shouldDecode rely on this.
			Object result = ProviderHelper.getColumn("tracks", trackId, Track.Columns.TYPE);

			return (result != null) ? result.toString() : null;
		} catch (RowNotFoundException e) {
			// Row not found.
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getType: " + trackId + " error: "+ e.getMessage(), DebugLogLevel.ERROR);
		}

		return null;
	}

    public static String getPlaylistPublicId(String playlistId) {

        try {
            Object result = ProviderHelper.getColumn("playlists", playlistId, Playlist.Columns.PUBLIC_ID);

            return (result != null) ? result.toString() : null;
        } catch (RowNotFoundException e) {
            // Row not found.
        } catch (Exception e) {
            Application.log().addDB(TAG, "Unable to getPlaylistPublicId: " + e.getMessage(), DebugLogLevel.ERROR);
        }

        return null;
    }

	public static String getPlaylistArtworkId(String playlistId) {
		try {
			Object result = ProviderHelper.getColumn("playlists", playlistId, Playlist.Columns.ARTWORK_ID);

			return (result != null) ? result.toString() : null;
		} catch (RowNotFoundException e) {
			// Row not found.
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getPlaylistArtworkId: " + playlistId + " error: "+ e.getMessage(), DebugLogLevel.ERROR);
		}

		return null;
	}

	public static String getPlaylistDescription(String playlistId) {
		try {
			Object result = ProviderHelper.getColumn("playlists", playlistId, Playlist.Columns.DESCRIPTION);

			return (result != null) ? result.toString() : null;
		} catch (RowNotFoundException e) {
			// Row not found.
		} catch (Exception e) {
			Application.log().addDB(TAG, "Unable to getPlaylistDescription: " + e.getMessage(), DebugLogLevel.ERROR);
		}

		return null;
	}

	public static boolean isCached(String trackId) {
		// Reads the cache's record of finished tracks, using the id converted by
		// LongUtil.validateLong.
		return Application.cache().containsTrackFinished(LongUtil.validateLong(trackId));
	}

	public static boolean canAddTrackOnlyCached(String trackId) {

		// The download-only preference is checked first and wins when both preferences are on.
		// With neither set, every track passes.
		final boolean canDownload = Application.preferences().getDownloadOnly();
		final boolean nonDownload = Application.preferences().getNonDownloadedOnly();

		if (canDownload) {
			return isCached(trackId);
		}

		if (nonDownload) {
			return !isCached(trackId);
		}

		return true;

	}

	public static boolean canAddTrack(String trackId, boolean skipCache) {

		// The trash check runs first, so a trashed track is rejected even when skipCache is true.
		if (isTrashed(trackId)) {
			return false;
		}

        return skipCache || canAddTrackOnlyCached(trackId);
	}

	public static boolean isTagArchived(ContainerData containerData) {
		JsonTable tagsTable = ProviderHelper.getTable("tags");

		if (tagsTable == null) return false;

		JsonTable currentTag = (JsonTable) tagsTable.get(containerData.getContainerId().toString());

		if (currentTag != null) {
			// Only a stored Boolean true counts as archived. An absent key or a missing tag reads
			// as not archived.
			Boolean archived = (Boolean) currentTag.get("archived");
			return archived != null && archived;
		}

		return false;
	}

	/**
	 * Collects distinct artwork ids in input order and stops at four. Exactly four gives them
	 * joined by spaces, fewer gives only the first, and none gives null; tracks with artwork a, b,
	 * a, c give "a", while a, b, c, d give "a b c d".
	 */
	private static String getUniqueArtworkIds(Object[] trackIds) {

		if (trackIds != null && trackIds.length != 0) {
			List<String> artworksIds = new ArrayList<>();

			for (Object k : trackIds) {

				if (k == null) continue;

				String trackId = k.toString();

				// Null entries and ids with no track are skipped without logging, so they don't
				// count toward the four.
				if (JsonQuery.trackExists(trackId)) {
					try {
						String artworkId = ProviderHelper.getString("tracks", trackId, Track.Columns.ARTWORK_ID);

						if (!artworksIds.contains(artworkId)) {
							artworksIds.add(artworkId);
						}

						if (artworksIds.size() == 4) {
							break;
						}

					} catch (RowNotFoundException e) {
						Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
					}
				}
			}

			if (artworksIds.size() == 4) {

				StringBuilder artworkIdsBuilder = new StringBuilder();

				for (String id : artworksIds) {
					artworkIdsBuilder.append(id).append(" ");
				}

				return artworkIdsBuilder.toString().trim();

			} else if (!artworksIds.isEmpty()) {

				return artworksIds.get(0);
			}
		}

		return null;
	}

	/**
	 * Cursor form of the artwork collection. Column 0 of each row must hold the track id, and the
	 * cursor must already be positioned on its first row, because that row is read before any
	 * move.
	 */
	private static String getUniqueArtworkIds(Cursor cursor) {

		if (cursor != null && cursor.getCount() != 0) {

			List<String> artworksIds = new ArrayList<>();

			String artworkId;

			if (cursor.getCount() > 0) {
				String trackId = Long.toString(cursor.getLong(0));

				try {
					artworkId = ProviderHelper.getString("tracks", trackId, Track.Columns.ARTWORK_ID);
				} catch (RowNotFoundException e1) {
					Application.log().addDB(TAG, e1.getMessage(), DebugLogLevel.ERROR);
					artworkId = "";
				}

				// An empty artwork id from the first row is not collected. Later rows are only
				// checked for duplicates.
				if (!artworkId.isEmpty()) {
					artworksIds.add(artworkId);
				}


				// Advances from the first row. The cursor is neither reset nor closed, so the
				// caller owns it and finds it wherever the loop stopped.
				while (cursor.moveToNext()) {

					String trackIdE = Long.toString(cursor.getLong(0));

					try {
						artworkId = ProviderHelper.getString("tracks", trackIdE, Track.Columns.ARTWORK_ID);
					} catch (RowNotFoundException e) {
						Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
						continue;
					}

					if (!artworksIds.contains(artworkId)) {
						artworksIds.add(artworkId);
					}

					if (artworksIds.size() == 4) {
						break;
					}
				}
			}

			// Same output rule as the array version: four ids joined by spaces, otherwise only the
			// first collected id.
			if (artworksIds.size() == 4) {
				StringBuilder artworkIdsBuilder = new StringBuilder();

				for (String id : artworksIds) {
					artworkIdsBuilder.append(id).append(" ");
				}

				return artworkIdsBuilder.toString().trim();

			} else if (!artworksIds.isEmpty()) {
				return artworksIds.get(0);
			}
		}

		return null;
	}

	public static boolean isWAV(Long id) {
		String fileType = getType(id.toString());

		if (fileType != null) {
			// Substring match on the TYPE text, so any value containing "flac" or "wav" counts,
			// and a missing type counts as neither.
			return (fileType.contains("flac") || fileType.contains("wav"));
		} else {
			return false;
		}
	}

	public static boolean shouldDecode(Long id) {
		String fileType = getType(id.toString());

		if (fileType != null) {
			// Only types containing "flac" qualify, so "wav" tracks pass isWAV but return false
			// here.
			return (fileType.contains("flac"));
		} else {
			return false;
		}
	}
}
