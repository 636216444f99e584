/*
 * Builds the ordered id lists behind each library view from tables read through ProviderHelper and
 * JsonLookup. getContainer hands each container type to a builder that walks a table's keys and
 * probes each candidate with getTracks, keeping only those that still yield a visible track.
 * getTracks gets raw ids from getSongs, which gathers, validates, searches and de-duplicates them,
 * then orders them with chains of stable comparator sorts. Search is substring matching on
 * normalized text, and edit-distance helpers sit alongside it. Long loops poll isCancelled and
 * return empty arrays once the task is cancelled.
 */
package com.galtario.iblib.database.task;

import android.util.Pair;

import com.google.gson.JsonElement;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.JsonTable;
import com.galtario.iblib.database.comparator.AlbumComparator;
import com.galtario.iblib.database.comparator.AlbumUploadDateComparator;
import com.galtario.iblib.database.comparator.ArtistComparator;
import com.galtario.iblib.database.comparator.ArtistNameComparator;
import com.galtario.iblib.database.comparator.DiscComparator;
import com.galtario.iblib.database.comparator.GenreComparator;
import com.galtario.iblib.database.comparator.GenreContainerComparator;
import com.galtario.iblib.database.comparator.IntegerComparator;
import com.galtario.iblib.database.comparator.KeyComparator;
import com.galtario.iblib.database.comparator.LengthComparator;
import com.galtario.iblib.database.comparator.PlaylistFolderComparator;
import com.galtario.iblib.database.comparator.PlaysComparator;
import com.galtario.iblib.database.comparator.RatingComparator;
import com.galtario.iblib.database.comparator.RatingViewSortComparator;
import com.galtario.iblib.database.comparator.RelevanceComparator;
import com.galtario.iblib.database.comparator.ShuffleComparator;
import com.galtario.iblib.database.comparator.TableStringComparator;
import com.galtario.iblib.database.comparator.TagNameComparator;
import com.galtario.iblib.database.comparator.TagsComparator;
import com.galtario.iblib.database.comparator.TrackComparator;
import com.galtario.iblib.database.comparator.TrackNameComparator;
import com.galtario.iblib.database.comparator.TrackUploadDateComparator;
import com.galtario.iblib.database.comparator.YearComparator;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.database.provider.RowNotFoundException;
import com.galtario.iblib.database.table.AdditionalAlbumArtist;
import com.galtario.iblib.database.table.AdditionalGenre;
import com.galtario.iblib.database.table.AdditionalTrackArtist;
import com.galtario.iblib.database.table.Album;
import com.galtario.iblib.database.table.Album_Artist;
import com.galtario.iblib.database.table.Artist;
import com.galtario.iblib.database.table.Composer;
import com.galtario.iblib.database.table.DateAdded;
import com.galtario.iblib.database.table.Genre;
import com.galtario.iblib.database.table.Playlist;
import com.galtario.iblib.database.table.Track_Artist;
import com.galtario.iblib.database.table.Trash;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.sharedPreferences.DefaultViewSort;
import com.galtario.iblib.suggestionEngine.HomeRowType;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineHome;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.types.ViewSortPreference;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.JsonUtil;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Runs as an AsyncExecutor task, which supplies the isCancelled() checks used throughout. The
 * builders answer a cancelled task with an empty array rather than a partial list.
 */
public class GetTracksAsyncExecutor extends AsyncExecutor {

	public static String TAG = "GetTracksAsyncExecutor";

	/**
	 * Assembles one playback record by looking up each field separately in JsonLookup, so every
	 * field costs its own lookup. The two literal arguments are the same for every track.
	 */
	public SongParcelable getSongParcelable(Long  trackId) {
		return new SongParcelable(  trackId,
									JsonLookup.getTrackFile(trackId),
									JsonLookup.getTrackTitle(trackId),
									JsonLookup.getAlbumName(trackId),
									JsonLookup.getAlbumId(trackId),
									JsonLookup.getArtistName(trackId),
									JsonLookup.getArtistId(trackId),
									JsonLookup.getArtworkId(trackId),
									JsonLookup.getTrackLength(trackId),
									0,
									0.0f,
									JsonLookup.getReplayGain(trackId));
	}

	/**
	 * Entry point for container views. shouldINetworkLookup is passed unchanged through every
	 * builder down to the track validation in getSongs.
	 */
	public Object[] getContainer (  ContainerData data,
									TagSelection selection,
									boolean shouldINetworkLookup) {

		// Both guards return an empty array, so a view requested before the database has loaded
		// shows nothing instead of failing on absent tables.
		if (!Application.db().getLoaded()) return new Object[]{};

		if (data == null || data.getContainerType() == null) return new Object[]{};

		// Each case hands off to one builder, and PLAYLIST passes false for
		// allowingPlaylistFolderIds, so the top-level playlist view hides playlists that sit
		// inside a folder. Types with no case here, such as TRACK, HOME or RELEASE_YEAR, reach the
		// null return below; getPlaylists tests for that null.
		switch (data.getContainerType()) {
			case ARTIST:
				return getArtists(data, selection, shouldINetworkLookup);
			case ALBUM:
				return getAlbums(data, selection, shouldINetworkLookup);
			case TAGS:
				return getTagged(data, selection, shouldINetworkLookup);
			case GENRE:
				return getGenres(data, selection, shouldINetworkLookup);
			case DATE_ADDED:
				return getDateAdded(data, selection, shouldINetworkLookup);
			case JUKEBOX:
				return getJukebox(shouldINetworkLookup);
			case ALBUM_ARTIST:
				return getAlbumArtist(data, selection, shouldINetworkLookup);
			case COMPOSER:
				return getComposers(data, selection, shouldINetworkLookup);
			case PLAYLIST:
				return getPlaylists(data, selection, false, shouldINetworkLookup);
			case PLAYLIST_FOLDER:
				return getPlaylistFolder(data, shouldINetworkLookup);
			case TRACK_LIST:
				return getTracks(data, selection, true, shouldINetworkLookup);
		}
		return null;
	}

	/**
	 * Lists the playlists held by a folder, whose own playlists row stores the member playlist ids
	 * in its TRACKS column. The method is static and touches no task state, so it does not observe
	 * cancellation.
	 */
	public static Object[] getPlaylistFolder(final ContainerData data, boolean shouldINetworkLookup) {
		final ArrayList<Object> containerIds = new ArrayList<>();

		try {
			// A missing folder row throws RowNotFoundException, which is caught below and leaves
			// the list empty. The null check also covers a row that returns no array.
			Object[] playlistIds = ProviderHelper.getArray("playlists", data.getContainerId().toString(), Playlist.Columns.TRACKS);

			if (playlistIds != null) {
							for (Object playlistId : playlistIds) {
								// Null entries and entries that LongUtil.validateLong turns into
								// 0L are skipped before any lookup.
								if (playlistId != null && !LongUtil.validateLong(playlistId).equals(0L)) {
									try {
										// The NAME lookup is only a probe and its value is
										// discarded. Any exception it throws means the member row
										// or its name cannot be read, and that id is left out.
										ProviderHelper.getColumn("playlists", playlistId.toString(), Playlist.Columns.NAME).toString();

										//ok to include.
										containerIds.add(playlistId);
									} catch (Exception e) {
										//invalid playlist
									}
								}
							}
						}

		} catch (RowNotFoundException e) {
			Application.log().silentFail(e);
		}

		// data.getSortType() is read even when the folder row was missing, so callers must supply
		// a sort type. PlaylistFolderComparator receives only the direction word of the order
		// string.
		return sortPlaylistFolder(containerIds.toArray(), data.getSortType().getOrder());
	}

	/**
	 * Lists the tag ids that have at least one visible track. Each tag is probed with an unsorted
	 * getTracks call carrying the caller's search terms, so while a search is active only tags
	 * holding a matching track survive.
	 */
	public Object[] getTagged( ContainerData data,
							   TagSelection selection,
							   boolean shouldINetworkLookup) {

		Application.log().addDB(TAG, "getTagged: " + data.getSortType().getOrder(), DebugLogLevel.INFO);
		// A null tags table means there is nothing to list. The warning records it and the empty
		// array leaves the view blank.
		if (ProviderHelper.getTable("tags") == null) {
			Application.log().addGeneral(TAG, "Unable to load tags - table is null", DebugLogLevel.WARN);
			return new Object[]{};
		}
		Object[] tagIds = ProviderHelper.getTable("tags").keySet().toArray(new Object[0]);
		List<Object> containerIds = new ArrayList<Object>();
		for (Object tagId : tagIds) {
			if (isCancelled()) return new Object[]{};
			Long tagIdLong = LongUtil.validateLong(tagId);
			// The probe puts the tag id in containerId, which is where getSongs looks for the
			// tag's row. Its sort type has no effect because the call below turns sorting off.
			ContainerData containerData = new ContainerData(SortType.TAGS_ASC, ContainerType.TAGS, null, tagIdLong, null, data.getSearchTerms());

			Object[] trackIds = getTracks(containerData, null, false, shouldINetworkLookup);
			if (trackIds.length > 0) {
				// With a tag selection active, a tag counts only if generateFilteredList keeps at
				// least one of its tracks. The contains checks keep each id from being added
				// twice. The same pattern recurs in every builder below.
				if (selection != null && selection.hasSelection()) {
					if (!selection.generateFilteredList(trackIds).isEmpty() && !containerIds.contains(tagId)) containerIds.add(tagId);
				} else {
					if (!containerIds.contains(tagId)) {
						containerIds.add(tagId);
					}
				}
			}
		}
		if (isCancelled()) return new Object[]{};
		// sortTagName has no try block, so a comparator failure here reaches the caller.
		return sortTagName(containerIds.toArray(), data.getSortType().getOrder());
	}

	/**
	 * Genre containers are keyed by genre name rather than numeric id. The name travels in
	 * filterArgs[0], which getSongs uses to read the cached-genre row.
	 */
	public Object[] getGenres( ContainerData data,
							   TagSelection selection,
							   boolean shouldINetworkLookup) {

		Application.log().addDB(TAG, "getGenres: " + data.getSortType().getOrder(), DebugLogLevel.INFO);
		Object[] genres = ProviderHelper.getTable("cached-genre").keySet().toArray(new Object[0]);
		List<Object> containerIds = new ArrayList<Object>();
		for (Object genre : genres) {
			if (isCancelled()) return new Object[]{};
			ContainerData containerData = new ContainerData(SortType.GENRE_A_Z, ContainerType.GENRE, null, null, null, data.getSearchTerms());
			containerData.getFilterArgs().add(genre.toString());
			// Sorting is switched on here, so each probe runs the GENRE view-sort path in
			// getTracks. The result is still only tested for emptiness and against the selection.
			Object[] trackIds = getTracks(containerData, null, true, shouldINetworkLookup);
			if (trackIds.length > 0) {
				if (selection != null && selection.hasSelection()) {
					if (!selection.generateFilteredList(trackIds).isEmpty() && !containerIds.contains(genre)) containerIds.add(genre);
				} else {
					if (!containerIds.contains(genre)) {
						containerIds.add(genre);
					}
				}
			}
		}
		if (isCancelled()) return new Object[]{};
		// Additional genres are merged only when that preference is on. A name already found in
		// cached-genre is not added again because of the contains checks. A failure while reading
		// the additional table is logged, and the primary genres are kept.
		if (Application.preferences().getShowAdditionalGenres()) {
			try {
				Map<String, Object> additionalGenres = ProviderHelper.getTable("cached-additional-genre");
				for (Map.Entry<String, Object> entry : additionalGenres.entrySet()) {
					if (isCancelled()) return new Object[]{};
					Object genre = entry.getKey();
					ContainerData containerData = new ContainerData(SortType.GENRE_A_Z, ContainerType.GENRE, null, null, null, data.getSearchTerms());
					containerData.getFilterArgs().add(genre.toString());
					Object[] trackIds = getTracks(containerData, null, true, shouldINetworkLookup);
					if (trackIds.length > 0) {
						if (selection != null && selection.hasSelection()) {
							if (!selection.generateFilteredList(trackIds).isEmpty() && !containerIds.contains(genre)) containerIds.add(genre);
						} else {
							if (!containerIds.contains(genre)) {
								containerIds.add(genre);
							}
						}
					}
				}
			} catch (Exception e) {
				Application.log().addGeneral(TAG, "Unable to load additional genres: " + e.getMessage(), DebugLogLevel.ERROR);
			}
		}
		Object[] genreNames =  containerIds.toArray();
		// GenreContainerComparator takes the whole order string, unlike the helpers below that
		// split off the direction word.
		Arrays.sort(genreNames, new GenreContainerComparator(data.getSortType().getOrderString()));
		// Libraries with fewer than ADD_MUSIC_MIN tracks get ADD_MUSIC_ID prepended after sorting,
		// so it stays first. For example, 9 tracks and sorted genres [g1, g2] give [-1000, g1,
		// g2]. The same step ends the other builders.
		if (ProviderHelper.getTable("tracks") != null
				&& ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
			genreNames = insertAddMusic(genreNames);
		}

		return genreNames;
	}

	/**
	 * Lists date keys of cached-date-added that still hold visible tracks. Each key is probed like
	 * a genre, with the key in filterArgs[0]. getSongs reads that key back when no ids are
	 * selected.
	 */
	public Object[] getDateAdded(   ContainerData data,
									TagSelection selection,
									boolean shouldINetworkLookup) {

		Application.log().addDB(TAG, "getDateAdded: " + data.toString(), DebugLogLevel.INFO);
		Object[] dates = ProviderHelper.getTable("cached-date-added").keySet().toArray(new Object[0]);
		List<Object> containerIds = new ArrayList<Object>();
		for (Object date : dates) {
			if (isCancelled()) return new Object[]{};
			ContainerData containerData = new ContainerData(SortType.ADDED_DATE_ASC, ContainerType.DATE_ADDED, null, null, null, data.getSearchTerms());
			containerData.getFilterArgs().add(date.toString());

			Object[] trackIds = getTracks(containerData, null, false, shouldINetworkLookup);
			if (trackIds.length > 0) {
				if (selection != null && selection.hasSelection()) {
					if (!selection.generateFilteredList(trackIds).isEmpty() && !containerIds.contains(date)) containerIds.add(date);
				} else {
					if (!containerIds.contains(date)) {
						containerIds.add(date);
					}
				}
			}
		}
		// sortKey orders the date keys with KeyComparator using the direction word. Like
		// sortTagName, it has no try block.
		Object[] dateIds =  sortKey(containerIds.toArray(), data.getSortType().getOrder());
		if (ProviderHelper.getTable("tracks") != null
				&& ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
			dateIds = insertAddMusic(dateIds);
		}

		return dateIds;
	}

	/**
	 * Sentinel id that insertAddMusic puts at the front of container lists while the tracks table
	 * is small.
	 */
	public static int ADD_MUSIC_ID = -1000;

	/**
	 * The sentinel is added only while the tracks table has fewer rows than this, so 9 tracks
	 * qualify and 10 do not.
	 */
	private static final int ADD_MUSIC_MIN = 10;

	/**
	 * Builds the playlist screen in two passes. The first collects every playlist id that sits
	 * inside some folder. The second filters all playlist rows by system status, folder
	 * membership, search and emptiness.
	 */
	public Object[] getPlaylists( 	ContainerData data,
									TagSelection selection,
									boolean allowingPlaylistFolderIds,
									boolean shouldINetworkLookup) {

		Application.log().addDB(TAG, "getPlaylists", DebugLogLevel.INFO);
		Object[] containerIds = ProviderHelper.getTable("playlists").keySet().toArray();
		if (containerIds == null) return new Object[]{};

		List<Long> playlistFolderIds = new ArrayList<Long>();

		//build list of playlist which cannot be selection subplaylists of a folder.
		for (Object containerId : containerIds) {
			Long containerIdLong = LongUtil.validateLong(containerId);
			if (JsonLookup.isPlaylistFolder(containerIdLong)) {
				// Each folder's members come from getContainer with PLAYLIST_FOLDER, which reaches
				// getPlaylistFolder. The contains check keeps playlistFolderIds free of duplicates
				// when a playlist appears in two folders.
				ContainerData containerData = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST_FOLDER, null, containerIdLong, null, null);
				Object[] playlistIds = getContainer(containerData, null, shouldINetworkLookup);
				if (playlistIds != null) {
					for (Object playlistId : playlistIds) {
						Long id = LongUtil.validateLong(playlistId);
						if (!playlistFolderIds.contains(id))
							playlistFolderIds.add(id);
					}
				}
			}
		}

		ArrayList<Object> finalContainerIds = new ArrayList<Object>();
		for (Object containerId : containerIds) {
			if (isCancelled()) return new Object[]{};

			Long containerIdLong = LongUtil.validateLong(containerId);

			// System playlists are left out here because their fixed ids are appended after
			// sorting.
			if (JsonLookup.isPlaylistSystem(containerIdLong)) {
				//System playlists handles separately.
				continue;
			}

			// When allowingPlaylistFolderIds is true, foldered playlists stay in the flat list.
			// getContainer always passes false.
			if (!allowingPlaylistFolderIds && playlistFolderIds.contains(containerIdLong)) {
				//it's in a folder, so we can't add it.
				continue;
			}

			// A search bypasses the hide-empty check. A playlist is kept when its name contains
			// the search text, compared in upper case either after StringUtil.normalize on both
			// sides or in raw form. For example, "Road Trip" matches "trip".
			if (!data.getSearchTerms().isEmpty()) {

				String searchTerms = data.getSearchTerms();
				if (data.getSearchTerms() == null) searchTerms = "";
				String normalizedSearchTerms = StringUtil.normalize(searchTerms);

				String playlistName = JsonLookup.getPlaylistName(containerId.toString());

				String normalizedTitle = StringUtil.normalize(playlistName);
				if (normalizedTitle.toUpperCase().contains(normalizedSearchTerms.toUpperCase()) ||
						playlistName.toUpperCase().contains(searchTerms.toUpperCase())) {
					finalContainerIds.add(containerId);
				}
			} else {
				// With hide-empty on, each playlist or folder is probed through getTracks with the
				// caller's selection. A folder counts as non-empty when any member playlist has a
				// track that survives validation in getSongs.
				if (Application.preferences().getHideEmptyPlaylists()) {

					if (JsonLookup.isPlaylistFolder(containerIdLong)) {
						ContainerData containerData = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST_FOLDER, null, containerIdLong, null, data.getSearchTerms());

						Object[] trackIds = getTracks(containerData, selection, false, shouldINetworkLookup);
						if (trackIds.length > 0 ) {
							finalContainerIds.add(containerId);
						}

					} else {
						ContainerData containerData = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, containerIdLong, null, data.getSearchTerms());

						Object[] trackIds = getTracks(containerData, selection, false, shouldINetworkLookup);
						if (trackIds.length > 0) {
							finalContainerIds.add(containerId);
						}
					}
				} else {
					finalContainerIds.add(containerId);
				}

			}
		}

		// Two stable sorts run here: by name in the requested direction, then by the SORT column
		// ascending. The stored SORT value therefore decides the order, and names only break ties.
		Object[] playlists = sortString("playlists", Playlist.Columns.NAME, finalContainerIds.toArray(), data.getSortType().getOrder());
		playlists = sortInteger("playlists", Playlist.Columns.SORT, playlists, "SORT ASC");

		// Search results hold only the matching user playlists, without the create-new entry or
		// the system entries.
		if (!data.getSearchTerms().isEmpty()) {
			return playlists;
		}

		// The framed array is four longer than the sorted list: create-new first, then the
		// playlists, then all-songs, downloaded and trash. With 2 playlists the length is 6, the
		// playlists land at indexes 1 and 2, and the system ids at 3, 4 and 5.
		Object[] returnPlaylists = new Object[playlists.length + 4];

		returnPlaylists[0] = SystemPlaylistType.CREATE_NEW_PLAYLIST.getId();
		System.arraycopy(playlists, 0, returnPlaylists, 1, playlists.length);
		returnPlaylists[returnPlaylists.length - 3] = SystemPlaylistType.ALL_SONGS.getId();
		returnPlaylists[returnPlaylists.length - 2] = SystemPlaylistType.DOWNLOADED_SONGS.getId();
		returnPlaylists[returnPlaylists.length - 1] = SystemPlaylistType.TRASH.getId();


		return returnPlaylists;
	}



	/**
	 * Collects album-artist ids from album_artist and then from cached-additional-album-artist, so
	 * an artist credited only as an additional album artist still appears. The contains checks
	 * keep an id found in both tables from appearing twice.
	 */
	public Object[] getAlbumArtist( ContainerData data,
									TagSelection selection,
									boolean shouldINetworkLookup) {

		Application.log().addDB(TAG, "getAlbumArtist: " + data.getSortType().getOrder(), DebugLogLevel.INFO);
		Object[] artistIds = ProviderHelper.getTable("album_artist").keySet().toArray();
		List<Object> containerIds = new ArrayList<Object>();

		// Relevance sorting is kept for the per-artist probes, and every other sort type becomes
		// ARTIST_NAME_A_Z. The probes run with sorting off, so this only changes the sort type
		// stored in each probe's ContainerData.
		SortType sortType = data.getSortType().equalsOr(SortType.SEARCH_RELEVANCE_ASC) ? data.getSortType() : SortType.ARTIST_NAME_A_Z;

		for (Object artistId : artistIds) {
			if (isCancelled()) return new Object[]{};
			Long artistIdLong = LongUtil.validateLong(artistId);
			String name = JsonLookup.getArtistNameFromId(artistIdLong);
			name = StringUtil.normalize(name);

			// The name filter needs every normalized term inside the normalized artist name; for
			// example, terms [the, band] match "the big band". With search-all-fields on, a miss
			// still lets the artist through, and the probe's field-by-field match in getSongs
			// decides instead.
			boolean searchHit = hasContainsMatchHit(splitSearchTerms(data.getSearchTerms()), name);
			if (!searchHit) {
				if (Application.preferences().getSearchAllFields()) {
					//do nothing.. allow through
				} else {
					continue;
				}
			}

			ContainerData containerData = new ContainerData(sortType, ContainerType.ALBUM_ARTIST, null, artistIdLong, null, data.getSearchTerms());
			Object[] trackIds = getTracks(containerData, null, false, shouldINetworkLookup);
			if (trackIds.length > 0) {
				if (selection != null && selection.hasSelection()) {
					if (!selection.generateFilteredList(trackIds).isEmpty() && !containerIds.contains(artistId)) containerIds.add(artistId);
				} else {
					if (!containerIds.contains(artistId)) {
						containerIds.add(artistId);
					}
				}
			}
		}

		Object[] additionalArtistIds = ProviderHelper.getTable("cached-additional-album-artist").keySet().toArray();

		for (Object id : additionalArtistIds) {
			if (isCancelled()) return new Object[]{};
			Long artistIdLong = LongUtil.validateLong(id);
			String name = JsonLookup.getArtistNameFromId(artistIdLong);

			name = StringUtil.normalize(name);

			boolean searchHit = hasContainsMatchHit(splitSearchTerms(data.getSearchTerms()), name);
			if (!searchHit) {
				if (Application.preferences().getSearchAllFields()) {
					//do nothing.. allow through
				} else {
					continue;
				}
			}

			ContainerData containerData = new ContainerData(sortType, ContainerType.ALBUM_ARTIST, null, artistIdLong, null, data.getSearchTerms());
			Object[] trackIds = getTracks(containerData, null, false, shouldINetworkLookup);
			if (trackIds.length > 0) {
				if (selection != null && selection.hasSelection()) {
					if (!selection.generateFilteredList(trackIds).isEmpty() && !containerIds.contains(id)) containerIds.add(id);
				} else {
					if (!containerIds.contains(id)) {
						containerIds.add(id);
					}
				}
			}
		}
		Object[] artists =  containerIds.toArray();
		// Relevance order uses RelevanceComparator with ContainerType.ARTIST for album artists
		// too.
		if (data.getSortType().equalsOr(SortType.SEARCH_RELEVANCE_ASC)) {
			Arrays.sort(artists, new RelevanceComparator(data, ContainerType.ARTIST));
		} else {
			// Rating order is a stable two-step sort: names A-Z first, then RatingComparator with
			// the inverse of the requested order. Artists with equal ratings therefore stay
			// alphabetical.
			if (data.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_RATING_ASC.getOrder()) ||
					data.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_RATING_DESC.getOrder())) {
				artists = sortString("artists", Artist.Columns.NAME, artists, SortType.ALBUM_ARTIST_NAME_A_Z.getOrder());
				artists = sortRating(artists, data.getSortType().getInverse().getOrder(), ContainerType.ALBUM_ARTIST);
			} else {
				artists = sortString("artists", Artist.Columns.NAME, artists, data.getSortType().getOrder());
			}
		}
		if (ProviderHelper.getTable("tracks") != null
				&& ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
			artists = insertAddMusic(artists);
		}
		return artists;
	}

	/**
	 * Unlike the artist builders, composers are not pre-filtered by name. Every composer row is
	 * probed, so search terms act only through the match in getSongs, which for COMPOSER compares
	 * composer names unless search-all-fields is on.
	 */
	public Object[] getComposers(   ContainerData data,
									TagSelection selection,
									boolean shouldINetworkLookup) {

		Application.log().addDB(TAG, "getComposers: " + data.getSortType().getOrder(), DebugLogLevel.INFO);
		Object[] composerIds = ProviderHelper.getTable("composer").keySet().toArray();
		List<Object> containerIds = new ArrayList<Object>();

		SortType sortType = data.getSortType().equalsOr(SortType.SEARCH_RELEVANCE_ASC) ? data.getSortType() : SortType.ARTIST_NAME_A_Z;

		for (Object composerId : composerIds) {
			if (isCancelled()) return new Object[]{};
			Long composerIdLong = LongUtil.validateLong(composerId);

			ContainerData containerData = new ContainerData(sortType, ContainerType.COMPOSER, null, composerIdLong, null, data.getSearchTerms());
			Object[] trackIds = getTracks(containerData, null, false, shouldINetworkLookup);
			if (trackIds.length > 0) {
				if (selection != null && selection.hasSelection()) {
					if (!selection.generateFilteredList(trackIds).isEmpty() && !containerIds.contains(composerId)) containerIds.add(composerId);
				} else {
					if (!containerIds.contains(composerId)) {
						containerIds.add(composerId);
					}
				}
			}
		}

		Object[] artists =  containerIds.toArray();
		if (data.getSortType().equalsOr(SortType.SEARCH_RELEVANCE_ASC)) {
			Arrays.sort(artists, new RelevanceComparator(data, ContainerType.COMPOSER));
		} else {
			// In the rating branch, composer names from the composer table set the A-Z tie-break
			// before the rating sort. Other orders sort by the NAME column of the artists table.
			if (data.getSortType().equalsOr(SortType.COMPOSER_RATING_ASC)) {
				artists = sortString("composer", Composer.Columns.NAME, artists, SortType.COMPOSER_ASC.getOrder());
				artists = sortRating(artists, data.getSortType().getInverse().getOrder(), ContainerType.COMPOSER);
			} else {
				artists = sortString("artists", Artist.Columns.NAME, artists, data.getSortType().getOrder());
			}
		}
		if (ProviderHelper.getTable("tracks") != null
				&& ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
			artists = insertAddMusic(artists);
		}
		return artists;
	}


	/**
	 * Same shape as getAlbumArtist, but over track_artist and cached-additional-track-artist, so
	 * it lists artists credited on tracks rather than on albums.
	 */
	public Object[] getArtists( ContainerData data,
								TagSelection selection,
								boolean shouldINetworkLookup) {

		Application.log().addDB(TAG, "getArtists: " + data.getSortType().getOrder(), DebugLogLevel.INFO);
		Object[] artistIds = ProviderHelper.getTable("track_artist").keySet().toArray();
		List<Object> containerIds = new ArrayList<Object>();

		SortType sortType = data.getSortType().equalsOr(SortType.SEARCH_RELEVANCE_ASC) ? data.getSortType() : SortType.ARTIST_NAME_A_Z;
		for (Object artistId : artistIds) {
			if (isCancelled()) return new Object[]{};
			Long artistIdLong = LongUtil.validateLong(artistId);
			String name = JsonLookup.getArtistNameFromId(artistIdLong);

			name = StringUtil.normalize(name);
			boolean searchHit = hasContainsMatchHit(splitSearchTerms(data.getSearchTerms()), name);
			if (!searchHit) {
				if (Application.preferences().getSearchAllFields()) {
					//do nothing.. allow through
				} else {
					continue;
				}
			}

			ContainerData containerData = new ContainerData(sortType, ContainerType.ARTIST, null, artistIdLong, null, data.getSearchTerms());
			Object[] trackIds = getTracks(containerData, null, false, shouldINetworkLookup);
			if (trackIds.length > 0) {
				if (selection != null && selection.hasSelection()) {
					if (!selection.generateFilteredList(trackIds).isEmpty() && !containerIds.contains(artistId)) containerIds.add(artistId);
				} else {
					if (!containerIds.contains(artistId)) {
						containerIds.add(artistId);
					}
				}
			}
		}

		Object[] additionalArtistIds = ProviderHelper.getTable("cached-additional-track-artist").keySet().toArray();

		for (Object artistId : additionalArtistIds) {
			if (isCancelled()) return new Object[]{};
			Long artistIdLong = LongUtil.validateLong(artistId);
			String name = JsonLookup.getArtistNameFromId(artistIdLong);

			name = StringUtil.normalize(name);

			boolean searchHit = hasContainsMatchHit(splitSearchTerms(data.getSearchTerms()), name);
			if (!searchHit) {
				if (Application.preferences().getSearchAllFields()) {
					//do nothing.. allow through
				} else {
					continue;
				}
			}

			ContainerData containerData = new ContainerData(sortType, ContainerType.ARTIST, null, artistIdLong, null, data.getSearchTerms());
			Object[] trackIds = getTracks(containerData, null, false, shouldINetworkLookup);
			if (trackIds.length > 0) {
				if (selection != null && selection.hasSelection()) {
					if (!selection.generateFilteredList(trackIds).isEmpty() && !containerIds.contains(artistId)) containerIds.add(artistId);
				} else {
					if (!containerIds.contains(artistId)) {
						containerIds.add(artistId);
					}
				}
			}
		}

		Object[] artists =  containerIds.toArray();
		if (data.getSortType().equalsOr(SortType.SEARCH_RELEVANCE_ASC)) {
			Arrays.sort(artists, new RelevanceComparator(data, ContainerType.ARTIST));
		} else {
			if (data.getSortType().equalsOr(SortType.ARTIST_RATING_ASC)) {
				artists = sortString("artists", Track_Artist.Columns.NAME, artists, SortType.ARTIST_NAME_A_Z.getOrder());
				artists = sortRating(artists, data.getSortType().getInverse().getOrder(), ContainerType.ARTIST);
			} else {
				artists = sortString("artists", Track_Artist.Columns.NAME, artists, data.getSortType().getOrder());
			}
		}
		if (ProviderHelper.getTable("tracks") != null
				&& ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
			artists = insertAddMusic(artists);
		}
		return artists;
	}

	/**
	 * Lists non-trashed albums that still have visible tracks, then applies one of several sort
	 * recipes. albumUpload and albumPairs are side tables, filled for the upload-date recipe and
	 * the artist recipes.
	 */
	public Object[] getAlbums(  ContainerData data,
								TagSelection selection,
								boolean shouldINetworkLookup) {

		Application.log().addDB(TAG, "getAlbums: " + data.getSortType().getOrder(), DebugLogLevel.INFO);
		Object[] albumIds = ProviderHelper.getTable("albums").keySet().toArray();
		List<Object> containerIds = new ArrayList<Object>();
		List<Pair<Long, Long>> albumPairs = new ArrayList<Pair<Long, Long>>();
		Hashtable<Object, Object> albumUpload = new Hashtable<Object, Object>();

		SortType sortType = data.getSortType().equalsOr(SortType.SEARCH_RELEVANCE_ASC) ? data.getSortType() : SortType.ALBUM_NAME_A_Z;
		for (Object albumId : albumIds) {
			if (isCancelled()) return new Object[]{};
			Long albumIdLong = LongUtil.validateLong(albumId);
			// Albums flagged by JsonLookup.isAlbumIdTrashed are skipped before any probe.
			if (!JsonLookup.isAlbumIdTrashed(albumIdLong)) {
				ContainerData containerData = new ContainerData(sortType,ContainerType.ALBUM, null, albumIdLong, null, data.getSearchTerms());
				Object[] trackIds = getTracks(containerData, null, false, shouldINetworkLookup);
				if (trackIds.length > 0) {
					if (selection != null && selection.hasSelection()) {
						if (!selection.generateFilteredList(trackIds).isEmpty() && !containerIds.contains(albumId)) {
							containerIds.add(albumId);
							//remember the track whose upload date sorts this album
							if (data.getSortType().getOrder().equals(SortType.ALBUM_UPLOAD_DATE_ASC.getOrder())) {
								// For ascending upload order an album is represented by the last
								// id of its unsorted probe result, and for descending by the
								// first. With tracks [t1, t2, t3] that is t3 or t1.
								albumUpload.put(albumId, trackIds[trackIds.length-1]);
							} else if (data.getSortType().getOrder().equals(SortType.ALBUM_UPLOAD_DATE_DESC.getOrder())) {
								albumUpload.put(albumId, trackIds[0]);
							}
						}
					} else {
						if (!containerIds.contains(albumId)) {
							containerIds.add(albumId);
							//remember the track whose upload date sorts this album
							if (data.getSortType().getOrder().equals(SortType.ALBUM_UPLOAD_DATE_ASC.getOrder())) {
								albumUpload.put(albumId, trackIds[trackIds.length-1]);
							} else if (data.getSortType().getOrder().equals(SortType.ALBUM_UPLOAD_DATE_DESC.getOrder())) {
								albumUpload.put(albumId, trackIds[0]);
							}
						}
					}
				}
			}
			if (isCancelled()) return new Object[]{};
		}

		Object[] albums =  containerIds.toArray();
		if (data.getSortType().equalsOr(SortType.SEARCH_RELEVANCE_ASC)) {
			Arrays.sort(albums, new RelevanceComparator(data, ContainerType.ALBUM));
		} else {
			// Artist-name recipe: disc, then album name, then artist, each a stable sort, so
			// artist is the primary key and disc breaks the final ties. Albums are wrapped as
			// (albumId, artistId) pairs for ArtistComparator, then unwrapped through Pair.first.
			// The disc sort's literal order string contributes only ASC.
			if (data.getSortType().equalsOr(SortType.ALBUM_ARTIST_NAME_A_Z)) {
				albums = sortInteger("albums", Album.Columns.DISC, albums, "ALBUM_NAME_A_Z ASC");
				// The name sort runs A-Z only when the order equals ALBUM_ARTIST_NAME_A_Z's
				// exactly; otherwise it runs Z-A.
				String sortString = data.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_NAME_A_Z.getOrder()) ? SortType.ALBUM_NAME_A_Z.getOrder() : SortType.ALBUM_NAME_Z_A.getOrder();
				albums = sortString("albums", Album.Columns.NAME, albums, sortString);
				Object[] ids = albums;
				for (Object id : ids) {
					Long artistId = JsonLookup.getLong("albums", id.toString(), Album.Columns.ARTIST_ID);
					Long albumId = LongUtil.validateLong(id);
					albumPairs.add(new Pair<>(albumId, artistId));
				}
				albums = sortArtist(albumPairs.toArray(), data.getSortType().getOrder());
				ids = new Object[albums.length];
				for (int i = 0; i < albums.length; i++) {
					ids[i] = ((Pair<Long, Long>) albums[i]).first;
				}
				albums = ids;
			} else if (data.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_YEAR_ASC.getOrder()) ||
					data.getSortType().getOrder().equals(SortType.ALBUM_ARTIST_YEAR_DESC.getOrder())) {
				// Artist-year recipe: disc, name, year, then artist, so albums group by artist and
				// run by year within each artist. The name sort reads only the direction word of
				// the string built here; for example, "ARTIST_NAME_A_Z DESC" gives DESC.
				albums = sortInteger("albums", Album.Columns.DISC, albums, "ALBUM_NAME_A_Z ASC");
				albums = sortString("albums", Album.Columns.NAME, albums, "ARTIST_NAME_A_Z ".concat(data.getSortType().isAscending() ? "ASC" : "DESC"));
				albums = sortInteger("albums", Album.Columns.YEAR, albums, data.getSortType().getOrder());
				Object[] ids = albums;
				for (Object id : ids) {
					Long artistId = JsonLookup.getLong("albums", id.toString(), Album.Columns.ARTIST_ID);
					Long albumId = LongUtil.validateLong(id);
					albumPairs.add(new Pair<>(albumId, artistId));
				}
				albums = sortArtist(albumPairs.toArray(), data.getSortType().getOrder());
				ids = new Object[albums.length];
				for (int i = 0; i < albums.length; i++) {
					ids[i] = ((Pair<Long, Long>) albums[i]).first;
				}
				albums = ids;
			} else if (data.getSortType().getOrder().equals(SortType.ALBUM_RATING_ASC.getOrder()) ||
					data.getSortType().getOrder().equals(SortType.ALBUM_RATING_DESC.getOrder())) {
				// The rating and year recipes break ties on name A-Z and disc before their primary
				// key. Rating again receives the inverse order.
				albums = sortInteger("albums", Album.Columns.DISC, albums, "ALBUM_NAME_A_Z ASC");
				albums = sortString("albums", Album.Columns.NAME, albums, SortType.ALBUM_NAME_A_Z.getOrder());
				albums = sortRating(albums, data.getSortType().getInverse().getOrder(), ContainerType.ALBUM);
			} else if (data.getSortType().getOrder().equals(SortType.ALBUM_YEAR_ASC.getOrder()) ||
					data.getSortType().getOrder().equals(SortType.ALBUM_YEAR_DESC.getOrder())) {
				albums = sortInteger("albums", Album.Columns.DISC, albums, "ALBUM_NAME_A_Z ASC");
				albums = sortString("albums", Album.Columns.NAME, albums, SortType.ALBUM_NAME_A_Z.getOrder());
				albums = sortInteger("albums", Album.Columns.YEAR, albums, data.getSortType().getOrder());

			} else if (data.getSortType().getOrder().equals(SortType.ALBUM_UPLOAD_DATE_ASC.getOrder()) ||
					data.getSortType().getOrder().equals(SortType.ALBUM_UPLOAD_DATE_DESC.getOrder())) {
				// Upload-date recipe: names A-Z, then AlbumUploadDateComparator in the inverse
				// direction. It uses the albumUpload map filled in the probe loop, which holds
				// every kept album in this branch.
				albums = sortString("albums", Album.Columns.NAME, albums, SortType.ALBUM_NAME_A_Z.getOrder());
				albums = sortAlbumByDateUploaded(albums, data.getSortType().getInverse().getOrder(), albumUpload);
			} else {
				// Any other order: disc ascending, then name in the requested direction.
				albums = sortInteger("albums", Album.Columns.DISC, albums, "ALBUM_NAME_A_Z ASC");
				albums = sortString("albums", Album.Columns.NAME, albums, data.getSortType().getOrder());
			}
		}
		if (ProviderHelper.getTable("tracks") != null
				&& ProviderHelper.getTable("tracks").size() < ADD_MUSIC_MIN) {
			albums = insertAddMusic(albums);
		}
		return albums;
	}

	/**
	 * The jukebox view is the play queue. getTracks returns JUKEBOX straight from getSongs, so the
	 * true flag causes no sorting.
	 */
	public Object[] getJukebox( boolean shouldINetworkLookup) {
		return getTracks(new ContainerData(SortType.JUKEBOX, ContainerType.JUKEBOX, null, null, null, null), null, true, shouldINetworkLookup);
	}

	/**
	 * Central track query: it resolves a container's ids through getSongs, then orders them.
	 * TRACK_LIST views follow data's SortType, and other containers follow a ViewSortPreference.
	 */
	public Object[] getTracks( ContainerData data,
							   TagSelection selection,
							   boolean shouldSort,
							   boolean shouldINetworkLookup) {

		if (!Application.db().getLoaded()) return new Object[]{};

		if (data == null || data.getContainerType() == null) return new Object[]{};

		//track types do not need to extract a trackId or check restrictions
		if (data.getContainerType().equals(ContainerType.TRACK) && data.getContainerId() != null) {
			return new Object[]{data.getContainerId()};
		} else if (data.getContainerType().equals(ContainerType.JUKEBOX) ||
				data.getContainerType().equals(ContainerType.HOME)) {
			return getSongs(data, selection, shouldINetworkLookup);
		}

		Object[] trackIds = getSongs(data, selection, shouldINetworkLookup);
		if (isCancelled()) return new Object[]{};

		if (shouldSort) {
			try {
				// Sorts are chained from least to most significant. Arrays.sort on objects is
				// stable, so the comparator applied last is the primary key and earlier ones break
				// its ties; TRACK_ARTIST, for example, groups by artist, then album, then
				// TrackComparator order. A sort type with no case here leaves the ids unsorted.
				if (data.getContainerType().equals(ContainerType.TRACK_LIST)) switch (data.getSortType()) {
					case TRACK_TITLE_ASC:
					case TRACK_TITLE_DESC:
						Arrays.sort(trackIds, new TrackNameComparator(data.getSortType().getOrderString()));
						return trackIds;
					case TRACK_ARTIST_ASC:
					case TRACK_ARTIST_DESC:
						//implicit sort
						Arrays.sort(trackIds, new TrackComparator("ASC"));
						Arrays.sort(trackIds, new AlbumComparator("ASC"));
						Arrays.sort(trackIds, new ArtistNameComparator(data.getSortType().getOrderString()));
						return trackIds;
					case TRACK_ALBUM_ASC:
					case TRACK_ALBUM_DESC:
						//implicit sort
						Arrays.sort(trackIds, new TrackComparator("ASC"));
						Arrays.sort(trackIds, new AlbumComparator(data.getSortType().getOrderString()));
						return trackIds;
					case TRACK_TIME_ASC:
					case TRACK_TIME_DESC:
						//implicit sort
						Arrays.sort(trackIds, new TrackComparator("ASC"));
						Arrays.sort(trackIds, new AlbumComparator("ASC"));
						Arrays.sort(trackIds, new LengthComparator(data.getSortType().getOrderString()));
						return trackIds;
					case TRACK_PLAYS_ASC:
					case TRACK_PLAYS_DESC:
						//implicit sort
						Arrays.sort(trackIds, new PlaysComparator(data.getSortType().getInverse().getOrderString()));

						return trackIds;
					case TRACK_YEAR_ASC:
					case TRACK_YEAR_DESC:
						//implicit sort
						Arrays.sort(trackIds, new TrackComparator("ASC"));
						Arrays.sort(trackIds, new AlbumComparator("ASC"));
						Arrays.sort(trackIds, new YearComparator(data.getSortType().getOrderString(), data.getContainerType()));
						return trackIds;
					case TRACK_GENRE_ASC:
					case TRACK_GENRE_DESC:
						//implicit sort
						Arrays.sort(trackIds, new TrackComparator("ASC"));
						Arrays.sort(trackIds, new AlbumComparator("ASC"));
						Arrays.sort(trackIds, new GenreComparator(data.getSortType().getOrderString()));
						return trackIds;
					case TRACK_TAGS_ASC:
					case TRACK_TAGS_DESC:
						//implicit sort
						Arrays.sort(trackIds, new TrackComparator("ASC"));
						Arrays.sort(trackIds, new AlbumComparator("ASC"));
						Arrays.sort(trackIds, new TagsComparator(data.getSortType().getOrderString()));
						return trackIds;

					case TRACK_RATING_ASC:
					case TRACK_RATING_DESC:
						//implicit sort
						Arrays.sort(trackIds, new TrackComparator("ASC"));
						Arrays.sort(trackIds, new AlbumComparator("ASC"));


						// Rating and upload-date sorts, like plays, pass the inverse order string
						// to their comparators.
						Arrays.sort(trackIds, new RatingComparator(data.getSortType().getInverse().getOrderString(), data.getContainerType()));
						return trackIds;

					case TRACK_UPLOAD_DATE_ASC:
					case TRACK_UPLOAD_DATE_DESC:
						//implicit sort
						Arrays.sort(trackIds, new TrackComparator("ASC"));
						Arrays.sort(trackIds, new AlbumComparator("ASC"));
						Arrays.sort(trackIds, new TrackUploadDateComparator(data.getSortType().getInverse().getOrderString()));
						return trackIds;

					case SEARCH_RELEVANCE_ASC:
					case SEARCH_RELEVANCE_DESC:
						Arrays.sort(trackIds, new RelevanceComparator(data, ContainerType.TRACK));
						return trackIds;
				} else {
				//Sort by preference

					if (data.getSortType().equalsOr(SortType.SEARCH_RELEVANCE_DESC)) {
						Arrays.sort(trackIds, new RelevanceComparator(data, ContainerType.TRACK));
						return trackIds;
					}

					// The preference comes from the saved per-container default when
					// getSaveContainerSort is on, else from the one carried by data, else from a
					// freshly constructed ViewSortPreference.
					ViewSortPreference pref = new ViewSortPreference();
					if (Application.preferences().getSaveContainerSort()) {
						pref = DefaultViewSort.getPreference(data.getContainerType());
					} else if (data.getViewSortPreference() != null) {
						pref = data.getViewSortPreference();
					}

					switch (pref.getSortType()) {
						// DEFAULT breaks out of the switch only for playlists. Every other
						// container falls through into ALBUM_TRACK_NUMBER.
						case DEFAULT:
							//playlists keep their stored order
							if (data.getContainerType().equals(ContainerType.PLAYLIST)) break;
						// ALBUM_TRACK_NUMBER and ALBUM_NAME run the same four sorts: album is
						// primary, then disc, then TrackComparator in the preferred direction,
						// then title.
						case ALBUM_TRACK_NUMBER:
							Arrays.sort(trackIds, new TrackNameComparator("ASC"));
							Arrays.sort(trackIds, new TrackComparator(pref.getTypeOrder().toString()));
							Arrays.sort(trackIds, new DiscComparator("ASC"));
							Arrays.sort(trackIds, new AlbumComparator("ASC"));
							return trackIds;
						case ARTIST_TRACK_NAME:
							//implicit sort
							Arrays.sort(trackIds, new TrackNameComparator("ASC"));
							Arrays.sort(trackIds, new ArtistNameComparator(pref.getTypeOrder().toString()));
							return trackIds;
						case TRACK_NAME:
							//implicit sort
							Arrays.sort(trackIds, new TrackNameComparator(pref.getTypeOrder().toString()));
							return trackIds;
						case ALBUM_NAME:
							//implicit sort
							Arrays.sort(trackIds, new TrackNameComparator("ASC"));
							Arrays.sort(trackIds, new TrackComparator(pref.getTypeOrder().toString()));
							Arrays.sort(trackIds, new DiscComparator("ASC"));
							Arrays.sort(trackIds, new AlbumComparator("ASC"));
							return trackIds;
						case RATING:
							//implicit sort
							Arrays.sort(trackIds, new TrackComparator("ASC"));
							Arrays.sort(trackIds, new AlbumComparator("ASC"));
							Arrays.sort(trackIds, new RatingViewSortComparator(pref.getTypeOrder().toString(), ContainerType.TRACK));
							return trackIds;
						case PLAYS:
							Arrays.sort(trackIds, new PlaysComparator(pref.getTypeOrder().toString()));
							return trackIds;
						case LENGTH:
							Arrays.sort(trackIds, new LengthComparator(pref.getTypeOrder().toString()));
							return trackIds;
						case YEAR:
							//implicit sort
							Arrays.sort(trackIds, new TrackComparator("ASC"));
							Arrays.sort(trackIds, new AlbumComparator("ASC"));
							Arrays.sort(trackIds, new YearComparator(pref.getTypeOrder().toString(), data.getContainerType()));
							return trackIds;
						case GENRE:
							Arrays.sort(trackIds, new GenreComparator(pref.getTypeOrder().toString()));
							return trackIds;
						case SHUFFLE:
							// The shuffle order comes from ShuffleComparator seeded with the
							// preference's getViewSortSeed value.
							Arrays.sort(trackIds, new ShuffleComparator(pref.getViewSortSeed()));
							return trackIds;
					}
				}
			} catch (Exception e) {
				// Any exception while sorting is logged, and the ids are returned in whatever
				// order the array holds at that point.
				Application.log().addGeneral(TAG, "Unable to sort tracks: " + e.getMessage(), DebugLogLevel.ERROR);
			}

		}

		return trackIds;
	}


	/**
	 * Produces the candidate ids for a container, then validates them. An active tag selection
	 * replaces the container's own contents entirely.
	 */
	public Object[] getSongs ( ContainerData data,
							   TagSelection selection,
							   boolean shouldINetworkLookup) {

		Object[] ids = new Object[]{};

		if (selection != null && selection.hasSelection()) {
			ids = selection.getSelectedTracks().toArray(new Object[0]);

		} else {

			switch (data.getContainerType()) {
				default:
					break;
				case COMPOSER:
					// Selected ids are visited from last to first, and each batch is inserted at
					// index 0, so the final list follows selection order. Selecting [A, B] stores
					// B's tracks first, then puts A's in front, giving A's then B's. The other
					// cases repeat this pattern.
					if (!data.getSelectedIds().isEmpty()) {
						List<Object> trackIds = new ArrayList<>();
						for (int i = data.getSelectedIds().size() - 1; i >= 0; i--) {
							try {
								Object[] tracks = ProviderHelper.getArray("composer",
										data.getSelectedIds().get(i).toString(),
										Composer.Columns.TRACKS);
								trackIds.addAll(0, Arrays.asList(tracks));
							} catch (RowNotFoundException e) {
								// A missing composer row is logged and skipped, keeping the other
								// selections' tracks.
								Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
							}

						}
						ids = trackIds.toArray(new Object[]{});
					} else {
						if (data.getContainerId() != null) {
							try {
								ids = ProviderHelper.getArray("composer", data.getContainerId().toString(), Composer.Columns.TRACKS);
							} catch (RowNotFoundException e) {
								Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
							}
						}
					}
					break;
				case TRACK_LIST:
				// Track lists and release-year views start from every track key. Release-year
				// filtering happens in the validation loop below.
				case RELEASE_YEAR:
					ids = ProviderHelper.getTable("tracks").keySet().toArray(new Object[]{});
					break;
				case ALBUM_ARTIST:
					if (!data.getSelectedIds().isEmpty()) {
						List<Object> trackIds = new ArrayList<>();
						for (int i = data.getSelectedIds().size() - 1; i >= 0; i--) {
							try {
								Object[] tracks = ProviderHelper.getArray("album_artist",
										data.getSelectedIds().get(i).toString(),
										Album_Artist.Columns.TRACKS);
								trackIds.addAll(0, Arrays.asList(tracks));
							} catch (RowNotFoundException e) {
								Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
							}

						}
						ids = trackIds.toArray(new Object[]{});
					} else {
						// Album-artist tracks come from the artist's own row plus every album
						// listed for it in cached-additional-album-artist. Each batch goes to the
						// front, so additional albums come first and the last listed album leads.
						// A missing album row ends that loop, keeping the batches already added.
						List<Object> trackIds = new ArrayList<>();
						if (data.getContainerId() != null) {
							try {
								Object[] tracks = ProviderHelper.getArray("album_artist",
										data.getContainerId().toString(),
										Album_Artist.Columns.TRACKS);
								trackIds.addAll(0, Arrays.asList(tracks));
							} catch (RowNotFoundException e) {
								//do nothing
							}

							//load additional album artist albums
							try {
								Object[] ids0 = ProviderHelper.getArray("cached-additional-album-artist",
										data.getContainerId().toString(),
										AdditionalAlbumArtist.Columns.ALBUMS);
								for (int i = 0; i < ids0.length; i++) {
									Object[] tracks = ProviderHelper.getArray("albums",
											ids0[i].toString(),
											Album.Columns.TRACKS);
									trackIds.addAll(0, Arrays.asList(tracks));
								}
							} catch (RowNotFoundException e) {
								//do nothing
							}

						}
						ids = trackIds.toArray(new Object[]{});
					}
					break;
				case ARTIST: {
					List<Object> trackIds = new ArrayList<>();

					if (!data.getSelectedIds().isEmpty()) {
						for (int i = data.getSelectedIds().size() - 1; i >= 0; i--) {
							try {
								Object[] ids0 = ProviderHelper.getArray("track_artist",
										data.getSelectedIds().get(i).toString(),
										Track_Artist.Columns.TRACKS);
								trackIds.addAll(0, Arrays.asList(ids0));
							} catch (RowNotFoundException e) {
								Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
							}

						}
						ids = trackIds.toArray(new Object[]{});

					} else {
						if (data.getContainerId() != null) {
							try {
								Object[] trackIds0 = ProviderHelper.getArray("track_artist",
										data.getContainerId().toString(),
										Track_Artist.Columns.TRACKS);
								trackIds.addAll(0, Arrays.asList(trackIds0));
							} catch (RowNotFoundException e) {

							}

							// Tracks on which the artist is an additional credit are inserted
							// ahead of the artist's own tracks. Either row may be missing without
							// error.
							try {
								Object[] trackIds0 = ProviderHelper.getArray("cached-additional-track-artist",
										data.getContainerId().toString(),
										AdditionalTrackArtist.Columns.TRACKS);
								trackIds.addAll(0, Arrays.asList(trackIds0));
							} catch (RowNotFoundException e) {

							}
						}
						ids = trackIds.toArray(new Object[]{});
					}
					break;
				}
				case ALBUM:
					if (!data.getSelectedIds().isEmpty()) {
						List<Object> trackIds = new ArrayList<>();
						for (int i = data.getSelectedIds().size() - 1; i >= 0; i--) {
							try {
								Object[] tracks = ProviderHelper.getArray("albums",
										data.getSelectedIds().get(i).toString(),
										Album.Columns.TRACKS);
								trackIds.addAll(0, Arrays.asList(tracks));
							} catch (RowNotFoundException e) {
								Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
							}

						}
						ids = trackIds.toArray(new Object[]{});
					} else {
						if (data.getContainerId() != null) {
							try {
								ids = ProviderHelper.getArray("albums", data.getContainerId().toString(), Album.Columns.TRACKS);
							} catch (RowNotFoundException e) {
								Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
							}
						}
					}
					break;
				case PLAYLIST_FOLDER:
					ids = new Object[]{};
					if (data.getContainerId() != null) {
						// Folder contents come from JsonQuery.getContainer, and each member
						// playlist's tracks are appended in folder order. A playlist without a row
						// adds nothing.
						Object[] playlistIds =  JsonQuery.getContainer(data, shouldINetworkLookup);

						if (playlistIds != null) {
							List<Object> trackIdsList = new ArrayList<>();
							for (Object playlistId : playlistIds) {
								try {
									Object[] tracks = ProviderHelper.getArray("playlists",
											playlistId.toString(),
											Playlist.Columns.TRACKS);
									if (tracks != null)
										trackIdsList.addAll(Arrays.asList(tracks));
								} catch (RowNotFoundException e) {
									// no tracks are ok for a playlist.
								}
							}
							ids = trackIdsList.toArray(new Object[0]);
						}
					}
					break;
				case DATE_ADDED:
					if (!data.getSelectedIds().isEmpty()) {
						List<Object> trackIds = new ArrayList<>();
						for (int i = data.getSelectedIds().size() - 1; i >= 0; i--) {
							try {
								Object[] tracks = ProviderHelper.getArray("cached-date-added",
										data.getSelectedIds().get(i).toString(),
										DateAdded.Columns.TRACKS);
								trackIds.addAll(0, Arrays.asList(tracks));
							} catch (RowNotFoundException e) {
								Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
							}

						}
						ids = trackIds.toArray(new Object[]{});
					} else {
						try {
							// With no selection, the date key travels in filterArgs[0], as set by
							// getDateAdded. Only RowNotFoundException is caught here.
							ids = ProviderHelper.getArray("cached-date-added", data.getFilterArgs().get(0), DateAdded.Columns.TRACKS);
						} catch (RowNotFoundException e) {
							Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
						}
					}
					break;
				case TAGS:
					if (!data.getSelectedIds().isEmpty()) {
						List<Object> trackIds = new ArrayList<>();
						for (int i = data.getSelectedIds().size() - 1; i >= 0; i--) {
							// Tag rows are read straight from the tags table as JsonTable objects
							// with a tracks entry, not through ProviderHelper.getArray. Missing
							// rows or entries are logged and skipped.
							JsonTable table = (JsonTable) ProviderHelper.getTable("tags").get(data.getSelectedIds().get(i).toString());
							if (table != null) {
								Object[] trackIdsArray = (Object[]) table.get("tracks");
								if (trackIdsArray != null) {
									trackIds.addAll(0, Arrays.asList(trackIdsArray));
								} else {
									Application.log().addDB(TAG, "tags unable to load null track table", DebugLogLevel.ERROR);
								}
							} else {
								Application.log().addDB(TAG, "tags unable to load tracks object / no tracks", DebugLogLevel.ERROR);
							}
						}
						ids = trackIds.toArray(new Object[]{});
					} else {
						if (data.getContainerId() != null) {
							JsonTable table = (JsonTable) ProviderHelper.getTable("tags").get(data.getContainerId().toString());
							if (table != null) {
								ids = (Object[]) table.get("tracks");
							} else {
								Application.log().addDB(TAG, "tags unable to load tracks object / no tracks", DebugLogLevel.ERROR);
							}
						}
					}
					break;
				case GENRE: {
					List<Object> trackIds0 = new ArrayList<>();
					if (!data.getSelectedIds().isEmpty()) {
						for (int i = data.getSelectedIds().size() - 1; i >= 0; i--) {
							try {
								Object[] tracks = ProviderHelper.getArray("cached-genre",
										data.getSelectedIds().get(i).toString(),
										Genre.Columns.TRACKS);
								trackIds0.addAll(0, Arrays.asList(tracks));
							} catch (RowNotFoundException e) {
								Application.log().addDB(TAG, "Genre: " + e.getMessage(), DebugLogLevel.ERROR);
							}

						}
						ids = trackIds0.toArray(new Object[0]);
					} else {
						try {
							// The primary genre lookup ignores every exception, so a missing
							// filter argument or row just yields no primary tracks.
							Object[] tracks = ProviderHelper.getArray("cached-genre",
									data.getFilterArgs().get(0),
									Genre.Columns.TRACKS);
							trackIds0.addAll(0, Arrays.asList(tracks));
						} catch (Exception e) {
							//ignore
						}

						if (Application.preferences().getShowAdditionalGenres()) {
							try {
								Object[] additionalTracks = ProviderHelper.getArray("cached-additional-genre",
										data.getFilterArgs().get(0),
										AdditionalGenre.Columns.TRACKS);
								// Additional-genre tracks already present are filtered out, and
								// the rest go in front of the primary ones. For example, primary
								// [1, 2] and additional [2, 3] give [3, 1, 2].
								trackIds0.addAll(0, Arrays.stream(additionalTracks).filter(e -> !trackIds0.contains(e)).collect(Collectors.toList()));
							} catch (Exception e) {
								//ignore
							}
						}

						ids = trackIds0.toArray(new Object[0]);
					}
					break;
				}
				case JUKEBOX:
					// Jukebox ids are a snapshot of the play queue, in queue order.
					ids = Application.queue().getQueue().toArray();

					break;
				case HOME:
					try {
						// filterArgs[0] is the home row index. Track rows list their track ids as
						// the row's items. Any other row type needs filterArgs[1], the item index,
						// whose decoded container supplies the tracks. A parse, index or decode
						// failure is logged and leaves the ids empty.
						int homeIndex = Integer.parseInt(data.getFilterArgs().get(0));

						SuggestionEngineHome home = Application.homeContentDataFile().getHomes()[homeIndex];
						if (home.getRowType() != null && home.getRowType().equals(HomeRowType.TRACK.getType())) {
							List<Object> itemList = new ArrayList<>();
							for (int i = 0; i < home.getItemCount(); i++) {

									JsonElement item = home.getItem(i);
									if (item != null) {

										itemList.add(item.getAsString());
									}
								}
							ids = itemList.toArray();
						} else {

							int homeRowIndexId = Integer.parseInt(data.getFilterArgs().get(0));
							int homeItemIndex = Integer.parseInt(data.getFilterArgs().get(1));
							JsonElement item = Application.homeContentDataFile().getHomes()[homeRowIndexId].getItem(homeItemIndex);
							if (item != null)
								ids = SuggestionEngineHome.decodeContainer(item).getTracks();
						}
					} catch (Exception e) {
						Application.log().addDB(TAG, "Unable to load home tracks: " + e.getMessage(), DebugLogLevel.ERROR);
					}
					break;
				case PLAYLIST:
					if (!data.getSelectedIds().isEmpty()) {
						List<Object> trackIds = new ArrayList<>();
						for (int i = data.getSelectedIds().size() - 1; i >= 0; i--) {
							try {
								Object[] tracks = ProviderHelper.getArray("playlists",
										data.getSelectedIds().get(i).toString(),
										Playlist.Columns.TRACKS);
								trackIds.addAll(0, Arrays.asList(tracks));
							} catch (RowNotFoundException e) {
								Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
							}
						}
						ids = trackIds.toArray(new Object[]{});

					} else {
						if (data.getContainerId() != null) {
							// System playlist ids map to built-in sources: create-new has no
							// tracks, all-songs is every track key, downloaded is the cache's
							// list, and trash reads the single trash row keyed "0" when a trash
							// exists.
							if (data.getContainerId().longValue() == SystemPlaylistType.CREATE_NEW_PLAYLIST.getId()) {
								ids = new Object[]{};
							} else if (data.getContainerId().longValue() == SystemPlaylistType.ALL_SONGS.getId()) {
								ids = ProviderHelper.getTable("tracks").keySet().toArray();
							} else if (data.getContainerId().longValue() == SystemPlaylistType.DOWNLOADED_SONGS.getId()) {
								ids = Application.cache().getAllCached().toArray();
							} else if (data.getContainerId().longValue() == SystemPlaylistType.TRASH.getId()) {
								if (ProviderHelper.hasTrash()) {
									try {
										ids = ProviderHelper.getArray("trash", "0", Trash.Columns.TRACKS);
									} catch (RowNotFoundException e) {
										Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
									}
								} else {
									ids = new Object[]{};
								}
							} else {
								try {
									ids = ProviderHelper.getArray("playlists", data.getContainerId().toString(), Playlist.Columns.TRACKS);
								} catch (RowNotFoundException e) {
									ids = new Object[]{};
								}
							}
						} else {
							ids = new Object[]{};
						}

						// JsonUtil.extractTrackId is applied only on this single-playlist path,
						// not to selected playlists.
						ids = JsonUtil.extractTrackId(ids);
					}
					break;
			}
		}


		// A null result from any source, or cancellation, resets the ids to an empty array before
		// validation.
		if (ids == null || isCancelled()) ids = new Object[]{};



		//Need to validate that tracks are still available.
		Map<String, Long> foundTracks = new LinkedHashMap<>();


		// foundTracks is keyed by each id's string form, so 3 and "3" collapse to the first
		// occurrence while insertion order is kept. The returned array holds those String keys.
		for (Object idk : ids) {
			// Cancellation ends validation early and keeps the tracks accepted so far. getTracks
			// then discards them when it sees the cancelled state.
			if (isCancelled()) break;
			if (idk == null || idk.equals("null")) continue;
			Long id = LongUtil.validateLong(idk);

			// A track is kept when it is in the trash view or canAddTrack accepts it. For
			// release-year views, its year must also equal filterArgs[0]. Content search takes
			// precedence over search terms, and only one of them is applied.
			if ((JsonQuery.isTrashContainer(data) || JsonLookup.canAddTrack(idk.toString(), shouldINetworkLookup))
					&& (!data.getContainerType().equals(ContainerType.RELEASE_YEAR)
					|| JsonLookup.getTrackYear(id).equals(data.getFilterArgs().get(0)))) {
				if (!data.getContentsSearch().isEmpty()) {
					if (isFuzzyMatch(data, id, data.getContentsSearch())) {
						foundTracks.put(idk.toString(), id);
					}
				} else if (!data.getSearchTerms().isEmpty()) {
					if (isFuzzyMatch(data, id, data.getSearchTerms())) {
						foundTracks.put(idk.toString(), id);
					}
				} else {
					foundTracks.put(idk.toString(), id);
				}
			}
		}



		return foundTracks.keySet().toArray();
	}




	/**
	 * The terms are whatever StringUtil.normalize leaves, cut at each single space.
	 */
	protected static String[] splitSearchTerms(String searchTerms) {
		String normalizedSearchTerms = StringUtil.normalize(searchTerms);
		return normalizedSearchTerms.split(" ");
	}

	/**
	 * Matching here is substring-based. A track matches when one examined field contains every
	 * term; terms spread across two fields do not match.
	 */
	protected static boolean isFuzzyMatch(ContainerData data, Long trackId, String searchTerms) {

		ContainerType containerType = data.getContainerType();
		String[] terms = splitSearchTerms(searchTerms);


		for (String term : terms) {
			if (term.length() >= MIN_FUZZY_LENGTH) {
			}
		}

		String title = JsonLookup.getTrackTitle(trackId);
		String normalizedTitle = StringUtil.normalize(title);
		String album = JsonLookup.getAlbumName(trackId);
		String normalizedAlbum = StringUtil.normalize(album);

		String artist = JsonLookup.getArtistName(trackId);
		String normalizedArtist = StringUtil.normalize(artist);

		String albumArtist = JsonLookup.getAlbumArtistName(trackId);
		String normalizedAlbumArtist = StringUtil.normalize(albumArtist);

		String genreStr = JsonLookup.getGenre(trackId);
		String normalizedGenre = StringUtil.normalize(genreStr);

		String[] additionalTrackArtistIds = JsonLookup.getTrackAdditionalArtistIds(trackId, false);
		String[] additionalAlbumArtistIds = JsonLookup.getAlbumAdditionalArtistIds(JsonLookup.getAlbumId(trackId), false);
		String[] additionalGenres = new String[0];

		// Additional genres are consulted only while the show-additional-genres preference is on,
		// in both branches below.
		if (Application.preferences().getShowAdditionalGenres()) {
			additionalGenres = JsonLookup.getTrackAdditionalGenres(trackId);
		}

		// With search-all-fields on, every field and every additional artist and genre name is
		// tried, whatever the container type.
		if (Application.preferences().getSearchAllFields()) {
			if (hasContainsMatchHit(terms, normalizedTitle)) {
				return true;
			}
			if (hasContainsMatchHit(terms, normalizedAlbum)) {
				return true;
			}
			if (hasContainsMatchHit(terms, normalizedArtist)) {
				return true;
			}
			if (hasContainsMatchHit(terms, normalizedAlbumArtist)) {
				return true;
			}
			if (hasContainsMatchHit(terms, normalizedGenre)) {
				return true;
			}

			for (String id : additionalTrackArtistIds) {
				String name = JsonLookup.getArtistNameFromId(LongUtil.validateLong(id));
				name = StringUtil.normalize(name);
				if (hasContainsMatchHit(terms, name)) {
					return true;
				}
			}

			for (String id: additionalAlbumArtistIds) {
				String name = JsonLookup.getArtistNameFromId(LongUtil.validateLong(id));
				name = StringUtil.normalize(name);
				if (hasContainsMatchHit(terms, name)) {
					return true;
				}
			}


			for (String id: additionalGenres) {
				String name = StringUtil.normalize(id);
				if (hasContainsMatchHit(terms, name)) {
					return true;
				}
			}
		} else {
			// Otherwise the container type picks the fields. Types without a case, such as
			// PLAYLIST, return false here, so a search inside them keeps no tracks.
			switch (containerType) {
				default:
					break;
				case TRACK_LIST:
				case TRACK:
					if (hasContainsMatchHit(terms, normalizedTitle)) {
						return true;
					}
					break;
				case COMPOSER:
					String[] composerIds = JsonLookup.getComposers(trackId);
					for (String id : composerIds) {
						String name = JsonLookup.getArtistNameFromId(LongUtil.validateLong(id));
						name = StringUtil.normalize(name);
						if (hasContainsMatchHit(terms, name)) {
							return true;
						}
					}
					break;
				case DATE_ADDED:
					if (hasContainsMatchHit(terms, normalizedTitle)) {
						return true;
					}
					if (hasContainsMatchHit(terms, normalizedAlbum)) {
						return true;
					}
					if (hasContainsMatchHit(terms, normalizedArtist)) {
						return true;
					}
					break;
				// Album-artist searches also accept additional track artists, and artist searches
				// also accept additional album artists.
				case ALBUM_ARTIST:
					if (hasContainsMatchHit(terms, normalizedAlbumArtist)) {
						return true;
					}

					for (String id: additionalAlbumArtistIds) {
						String name = JsonLookup.getArtistNameFromId(LongUtil.validateLong(id));
						name = StringUtil.normalize(name);
						if (hasContainsMatchHit(terms, name)) {
							return true;
						}
					}

					for (String id : additionalTrackArtistIds) {
						String name = JsonLookup.getArtistNameFromId(LongUtil.validateLong(id));
						name = StringUtil.normalize(name);
						if (hasContainsMatchHit(terms, name)) {
							return true;
						}
					}

					break;
				case ARTIST:
					if (hasContainsMatchHit(terms, normalizedArtist)) {
						return true;
					}
					for (String id: additionalTrackArtistIds) {
						String name = JsonLookup.getArtistNameFromId(LongUtil.validateLong(id));
						name = StringUtil.normalize(name);
						if (hasContainsMatchHit(terms, name)) {
							return true;
						}
					}

					for (String id: additionalAlbumArtistIds) {
						String name = JsonLookup.getArtistNameFromId(LongUtil.validateLong(id));
						name = StringUtil.normalize(name);
						if (hasContainsMatchHit(terms, name)) {
							return true;
						}
					}

					break;
				case ALBUM:
					if (hasContainsMatchHit(terms, normalizedAlbum)) {
						return true;
					}
					break;
				case GENRE:
					if (hasContainsMatchHit(terms, normalizedGenre)) {
						return true;
					}

					for (String id: additionalGenres) {
						String name = StringUtil.normalize(id);
						if (hasContainsMatchHit(terms, name)) {
							return true;
						}
					}

					break;


			}
		}
		return false;
	}

	/**
	 * A term counts when it passes the letter-count filter and lies within MAX_LEV_DISTANCE edits
	 * of some substring of the text. The && skips the distance computation when the filter fails.
	 * Every term must count: "beatls" against "the beatles" passes the filter and is 1 edit from
	 * "beatles".
	 */
	protected static boolean hasFuzzyMatchHit(String[] terms, String normalizedText) {
		int matches = 0;
		for (String term : terms) {
			if (passesPartialFrequencyFilter(term, normalizedText) && getPartialLevenshteinDistance(term, normalizedText) <= MAX_LEV_DISTANCE) {
				matches++;
			}
		}
		return matches >= terms.length; //the search must match ALL terms, but not necessarily field
	}

	/**
	 * Terms [love, song] against "love songs" give 2 matches, so true; against "love me" only 1,
	 * so false. String.contains is case-sensitive, and callers in this class normalize both sides.
	 */
	protected static boolean hasContainsMatchHit(String[] terms, String normalizedText) {
		int matches = 0;
		for (String term : terms) {
			if (normalizedText.contains(term)) {
				matches++;
			}
		}
		return matches >= terms.length; //the search must match ALL terms, but not necessarily field
	}

	/**
	 * Each term must equal the whole text, ignoring case. A single term [rock] matches "Rock", and
	 * two different terms can never both match one text.
	 */
	protected static boolean hasExactMatchHit(String[] terms, String normalizedText) {
		int matches = 0;
		for (String term : terms) {
			if (normalizedText.equalsIgnoreCase(term)) {
				matches++;
			}
		}
		return matches >= terms.length; //the search must match ALL terms, but not necessarily field
	}


	/**
	 * Edit budget shared by the frequency filter and hasFuzzyMatchHit: one missing letter or one
	 * edit.
	 */
	public static int MAX_LEV_DISTANCE = 1;
	public static int MIN_FUZZY_LENGTH = 3;


	/**
	 * Character frequency filter;
	 * Counts the letters of the first word that are missing from the second word (duplicates count separately)
	 * @param a first word
	 * @param b second word
	 * @return True if at most MAX_LEV_DISTANCE letters are missing, otherwise false.
	 */
	public static boolean passesPartialFrequencyFilter(String a, String b) {
		// Example: for a="abc" and b="axc", the counts a1 b1 c1 drop by a and c, leaving b at 1,
		// so the sum 1 passes. Letters found only in b are skipped by the containsKey check, so
		// extra text costs nothing.
		Map<Integer, Integer> freq = new HashMap<>();

		// Count up chars
		a.codePoints()
				.forEach(c -> freq.put(c, freq.getOrDefault(c, 0) + 1));

		//take away
		b.codePoints()
				.forEach(c -> {
					if (freq.containsKey(c)) {
						freq.put(c, freq.get(c) - 1);
					}
				});


		// Sum positive counts (extra difference)
		int positiveSum = 0;
		for (int count : freq.values()) {
			if (count > 0) positiveSum += count;
		}
		return positiveSum <= MAX_LEV_DISTANCE;
	}


	/**
	 * Edit distance between word and the closest substring of aword. The zero first row lets a
	 * match start anywhere for free, and the minimum over the last row lets it end anywhere. "cat"
	 * in "concat" gives 0, and "cst" gives 1. Only two rows of n+1 ints are kept.
	 */
	public static int getPartialLevenshteinDistance(String word, String aword) {
		int[] first = word.codePoints().toArray();
		int[] second = aword.codePoints().toArray();
		int m = first.length;
		int n = second.length;


		int[] prev = new int[n + 1];
		int[] curr = new int[n + 1];

// no cost for starting anywhere in the second
		for (int j = 0; j <= n; j++) prev[j] = 0;

		for (int i = 1; i <= m; i++) {
			curr[0] = i; // cost of deleting the first i characters of the first word
			for (int j = 1; j <= n; j++) {
				int cost = (first[i - 1] == second[j - 1]) ? 0 : 1;
				curr[j] = Math.min(Math.min(curr[j - 1] + 1,
						prev[j] + 1),
						prev[j - 1] + cost);
			}
			// Copying curr into prev makes the finished row the previous one, so after the last
			// pass prev holds row m.
			System.arraycopy(curr, 0, prev, 0, n + 1);
		}

// best ending position anywhere in the second string
		int best = Integer.MAX_VALUE;
		for (int j = 0; j <= n; j++) best = Math.min(best, prev[j]);
		return best;
	}


	/**
	 * Sums the absolute letter-count differences in both directions; "abc" against "abd" leaves
	 * c=+1 and d=-1, for 2. Letter order is ignored, so anagrams give 0.
	 */
	public static int getFrequencyFilterDistance(String a, String b) {
		Map<Integer, Integer> freq = new HashMap<>();

// Count up chars in a
		a.codePoints().forEach(c -> freq.put(c, freq.getOrDefault(c, 0) + 1));

// Decrease chars in b
		b.codePoints().forEach(c ->
				freq.put(c, freq.getOrDefault(c, 0) - 1)
		);

// Sum absolute frequency differences
		int distance = 0;
		for (int d : freq.values()) {
			distance += Math.abs(d);
		}

		return distance;
	}

	/**
	 * Full-string edit distance with two rolling rows; "kitten" to "sitting" gives 3. Unlike the
	 * partial version, row 0 counts j insertions and only prev[n] is returned, so both strings are
	 * matched end to end.
	 */
	public static int getLevenshteinDistance(String word, String aword) {
		int[] a = word.codePoints().toArray();
		int[] b = aword.codePoints().toArray();
		int m = a.length;
		int n = b.length;

		int[] prev = new int[n + 1];
		int[] curr = new int[n + 1];

		// init row 0
		for (int j = 0; j <= n; j++) prev[j] = j;

		for (int i = 1; i <= m; i++) {
			curr[0] = i; // first column
			for (int j = 1; j <= n; j++) {
				int cost = (a[i - 1] == b[j - 1]) ? 0 : 1;
				curr[j] = Math.min(Math.min(
						curr[j - 1] + 1,      // insertion
						prev[j] + 1),         // deletion
						prev[j - 1] + cost);  // substitution
			}
			// copy current row into previous
			System.arraycopy(curr, 0, prev, 0, n + 1);
		}
		return prev[n];
	}

	/**
	 * Expects an order like "SORT ASC", and only the word after the first space reaches
	 * TableStringComparator. The array is sorted in place and returned. A null or empty order
	 * leaves it untouched, and any exception, including an order with no space, goes to
	 * silentFail.
	 */
	private Object[] sortString(String table, Enum column, Object[] array, String order) {
		try {
			if (order != null && !order.isEmpty()) {
				String[] sort = order.split(" ");
				Arrays.sort(array, new TableStringComparator(table, column, sort[1]));
			}
		} catch (Exception e) {
			Application.log().silentFail(e);
		}
		return array;
	}

	/**
	 * Same contract as sortString, with IntegerComparator over a numeric column. getPlaylists
	 * passes the literal "SORT ASC".
	 */
	private Object[] sortInteger(String table, Enum column,Object[] array, String order) {
		try {
			if (order != null && !order.isEmpty()) {
				String[] sort = order.split(" ");
				Arrays.sort(array, new IntegerComparator(table, column, sort[1]));
			}
		} catch (Exception e) {
			Application.log().silentFail(e);
		}
		return array;
	}

	/**
	 * Same direction parsing as sortString but without a try block, so a comparator failure or an
	 * order lacking a space propagates to getTagged's caller.
	 */
	private Object[] sortTagName(Object[] array, String order) {
		if (order != null && !order.isEmpty()) {
			String[] sort = order.split(" ");
			Arrays.sort(array, new TagNameComparator(sort[1]));
		}
		return array;
	}

	/**
	 * Static so that the static getPlaylistFolder can use it. Failures are swallowed as in
	 * sortString.
	 */
	private static Object[] sortPlaylistFolder(Object[] containerArray, String order) {
		try {
			if (order != null && !order.isEmpty()) {
				String[] sort = order.split(" ");
				Arrays.sort(containerArray, new PlaylistFolderComparator(sort[1]));
			}
		} catch (Exception e) {
			Application.log().silentFail(e);
		}
		return containerArray;
	}

	/**
	 * Direction parsing as in sortTagName, likewise without a try block. getDateAdded uses it for
	 * the date keys.
	 */
	private Object[] sortKey(Object[] array, String order) {
		if (order != null && !order.isEmpty()) {
			String[] sort = order.split(" ");
			Arrays.sort(array, new KeyComparator(sort[1]));
		}
		return array;
	}

	private Object[] sortAlbum(Object[] array, String order) {
		if (order != null && !order.isEmpty()) {
			String[] sort = order.split(" ");
			try {
				Arrays.sort(array, new AlbumComparator(sort[1]));
			} catch (Exception e) {
				Application.log().addGeneral(TAG, "Unable top complete album sort", DebugLogLevel.WARN);
			}
		}
		return array;
	}

	/**
	 * Failures are logged as a warning, and the array is returned as it stands. getAlbums passes
	 * (albumId, artistId) pairs rather than ids.
	 */
	private Object[] sortArtist(Object[] array, String order) {
		if (order != null && !order.isEmpty()) {
			String[] sort = order.split(" ");
			try {
				Arrays.sort(array, new ArtistComparator(sort[1]));
			} catch (Exception e) {
				Application.log().addGeneral(TAG, "Unable top complete artist sort", DebugLogLevel.WARN);
			}
		}
		return array;
	}

	/**
	 * Callers pass the inverse of the requested order, so the direction word given to
	 * RatingComparator is the opposite of the one picked.
	 */
	private Object[] sortRating(Object[] array, String order, ContainerType type) {
		if (order != null && !order.isEmpty()) {
			String[] sort = order.split(" ");
			try {
				Arrays.sort(array, new RatingComparator(sort[1], type));
			} catch (Exception e) {
				Application.log().addGeneral(TAG, "Unable top complete rating sort", DebugLogLevel.WARN);
			}
		}
		return array;
	}

	/**
	 * Hands the albumUpload map from getAlbums' probe loop to AlbumUploadDateComparator, along
	 * with the direction word. Errors are logged as warnings.
	 */
	private static Object[] sortAlbumByDateUploaded(Object[] array, String order, Hashtable<Object, Object> albumUpload) {
		if (order != null && !order.isEmpty()) {
			String[] sort = order.split(" ");
			try {
				Arrays.sort(array, new AlbumUploadDateComparator(sort[1],albumUpload));
			} catch (Exception e) {
				Application.log().addGeneral(TAG, "Unable to complete artist sort: " + e.getMessage(), DebugLogLevel.WARN);
			}
		}
		return array;
	}

	/**
	 * Copies the ids into a new list, so the caller's array is not changed. Returns a new array
	 * one longer, with ADD_MUSIC_ID at index 0.
	 */
	private Object[] insertAddMusic(Object[] ids) {
		// Create a list
		List<Object> coList = new ArrayList(Arrays.asList(ids));
		coList.add(0, ADD_MUSIC_ID);
		return  coList.toArray();

	}
}
