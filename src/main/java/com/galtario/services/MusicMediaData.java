/*
 * Builds the browse tree and session queue that a media browser client sees. It covers root
 * categories, home suggestion rows, shuffle choices, the play queue, search results, and library
 * lists of playlists, albums, artists, album artists, genres and tags. Every item is assembled
 * from library lookups into a MediaMetadataCompat through the seven-argument getMetadata, and that
 * object's description then becomes a MediaItem or QueueItem. Media ids encode the path as a
 * prefix constant plus underscore-joined ids, and getMetadata(String) parses the second segment
 * back into a track id. Long lists are thinned per first letter, with 'Show all' index items that
 * lead to the letter-filtered form of the same method, and all state is read from the shared
 * Application singletons.
 */
package com.galtario.services;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.task.SearchDBTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.suggestionEngine.HomeRowType;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineContainer;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineHome;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.types.MediaCommandType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.ViewSortPreference;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.iblib.types.ViewSortTypeOrder;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;
import com.galtario.iblib.util.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MusicMediaData
{
	/**
	 * Entry count above which the album, artist, album-artist and genre lists switch to per-letter
	 * sections when no index letter is given; at 1000 entries or fewer every entry is listed.
	 */
	public static final int LONG_LIST_LIMIT = 1000;
	/**
	 * Run length within a letter section after which further entries are skipped and a browsable
	 * 'Show all' index item for that letter is added; getAlbumsMediaItems has a traced example.
	 */
	public static final int LONG_LIST_SECTION_LIMIT = 38;

	public static final String UPGRADE_TITLE = "In Preview Mode";
	public static final String UPGRADE_DETAIL = "To unlock all features upgrade to premium";

	/**
	 * Log tag passed to every Application.log() call in this class.
	 */
	public static final String TAG = "MusicMediaData";

	// Base
	public static final String HOME_MEDIA_ID = "home";
	public static final String HOME_MEDIA_TITLE = "Home";
	public static final String SHUFFLE_MEDIA_ID = "shuffle";
	public static final String QUEUE_MEDIA_ID = "queue";
	public static final String QUEUE_MEDIA_TITLE = "Queue";
	public static final String PLAYLISTS_MEDIA_ID = "playlists";
	public static final String PLAYLISTS_MEDIA_TITLE = "Playlists";
	/**
	 * Category ids double as media-id prefixes: the list methods append an underscore and an item
	 * id, so album 42 becomes "albums_42", and getMetadata(String) splits on that underscore for
	 * queue ids.
	 */
	public static final String ALBUMS_MEDIA_ID = "albums";
	public static final String ALBUMS_MEDIA_TITLE = "Albums";
	public static final String ARTISTS_MEDIA_ID = "artists";
	public static final String ARTISTS_MEDIA_TITLE = "Artists";
	public static final String ALBUM_ARTISTS_MEDIA_ID = "albumartists";
	public static final String ALBUM_ARTISTS_MEDIA_TITLE = "Album Artists";
	public static final String GENRES_MEDIA_ID = "genres";
	public static final String GENRES_MEDIA_TITLE = "Genres";
	public static final String TAGS_MEDIA_ID = "tags";
	public static final String TAGS_MEDIA_TITLE = "Tags";
	/**
	 * Ids of the options row that getHomeItems appends last and of the single entry that
	 * getOptionItems handles.
	 */
	public static final String OPTIONS_ROOT = "options";
	public static final String OPTIONS_GET_SUGGESTIONS = "options_get_suggestions";

	// Alphabetical
	public static final String ALBUMS_MEDIA_INDEX = "albumsindex";
	/**
	 * Index ids are followed by "_" and the section letter as found in the data, e.g.
	 * "artistsIndex_b"; they name the 'Show all' items built by the long-list methods.
	 */
	public static final String ARTISTS_MEDIA_INDEX = "artistsIndex";
	public static final String ALBUM_ARTISTS_MEDIA_INDEX = "albumartistsIndex";
	public static final String GENRE_MEDIA_INDEX = "genresIndex";

	// Extras
	public static final String EXTRA_IS_DOWNLOADED = "android.media.extra.DOWNLOAD_STATUS";
	@SuppressWarnings("WeakerAccess")
	public static final String EXTRA_IS_EXPLICIT = "android.media.IS_EXPLICIT";

	// Shuffle
	public static final String SHUFFLE_500 = "500";
	/**
	 * Shuffle types become the suffix of "shuffle_<type>" ids built in generateShuffleMediaItem,
	 * e.g. "shuffle_album".
	 */
	public static final String SHUFFLE_ALBUM = "album";
	public static final String SHUFFLE_ALBUM_ARTIST = "albumartist";
	public static final String SHUFFLE_TRACK_ARTIST = "trackartist";
	public static final String SHUFFLE_PLAYLIST = "playlist";
	public static final String SHUFFLE_GENRE = "genre";
	public static final String SHUFFLE_DATE_UPLOADED = "dateuploaded";


	/**
	 * Values for use as extra KEY_DOWNLOADED_STATUS metadata.
	 */
	public static final long EXTRA_METADATA_ENABLED_VALUE = 1;
	public static final long EXTRA_METADATA_DISABLED_VALUE = 0;

	/**
	 * Returns its argument unchanged, so every cap computed through it equals the full count it
	 * was given.
	 */
	private static int getMaxNonPremiumCount(int normalCount) {
        return normalCount;
    }

	/**
	 * Returns the eight browsable top-level categories in fixed order, or an empty list while the
	 * stored user email is empty. Each entry carries only an id, a title and a drawable icon that
	 * getURLForResource turns into an android.resource URI.
	 */
	public static List<MediaBrowserCompat.MediaItem> getRootMediaItems() {

		List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

		if(!Application.preferences().getUserEmail().isEmpty()) {

			// Home
			MediaBrowserCompat.MediaItem homeMediaItem;
			homeMediaItem = new MediaBrowserCompat.MediaItem(getMetadata(HOME_MEDIA_ID, HOME_MEDIA_TITLE, null, null, null, getURLForResource(R.drawable.i_auto_home), 0L).getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
			mediaItems.add(homeMediaItem);

			// Playlists
			MediaBrowserCompat.MediaItem playlistMediaItem;
			playlistMediaItem = new MediaBrowserCompat.MediaItem(getMetadata(PLAYLISTS_MEDIA_ID, PLAYLISTS_MEDIA_TITLE, null, null, null, getURLForResource(R.drawable.i_auto_playlist), 0L).getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
			mediaItems.add(playlistMediaItem);

			// Queue
			MediaBrowserCompat.MediaItem queueMediaItem;
			queueMediaItem = new MediaBrowserCompat.MediaItem(getMetadata(QUEUE_MEDIA_ID, QUEUE_MEDIA_TITLE, null, null, null, getURLForResource(R.drawable.i_auto_queue), 0L).getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
			mediaItems.add(queueMediaItem);

			// Albums
			MediaBrowserCompat.MediaItem AlbumsMediaItem;
			AlbumsMediaItem = new MediaBrowserCompat.MediaItem(getMetadata(ALBUMS_MEDIA_ID, ALBUMS_MEDIA_TITLE, null, null, null, getURLForResource(R.drawable.i_auto_albums), 0L).getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
			mediaItems.add(AlbumsMediaItem);

			// Artists
			MediaBrowserCompat.MediaItem ArtistsMediaItem;
			ArtistsMediaItem = new MediaBrowserCompat.MediaItem(getMetadata(ARTISTS_MEDIA_ID, ARTISTS_MEDIA_TITLE, null, null, null, getURLForResource(R.drawable.i_auto_artists), 0L).getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
			mediaItems.add(ArtistsMediaItem);

			// Album Artists
			MediaBrowserCompat.MediaItem AlbumArtistsMediaItem;
			AlbumArtistsMediaItem = new MediaBrowserCompat.MediaItem(getMetadata(ALBUM_ARTISTS_MEDIA_ID, ALBUM_ARTISTS_MEDIA_TITLE, null, null, null, getURLForResource(R.drawable.i_auto_artist), 0L).getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
			mediaItems.add(AlbumArtistsMediaItem);

			// Genres
			MediaBrowserCompat.MediaItem genreMediaItem;
			// Genres reuses the playlist drawable as its icon.
			genreMediaItem = new MediaBrowserCompat.MediaItem(getMetadata(GENRES_MEDIA_ID, GENRES_MEDIA_TITLE, null, null, null, getURLForResource(R.drawable.i_auto_playlist), 0L).getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
			mediaItems.add(genreMediaItem);

			// Tags
			MediaBrowserCompat.MediaItem tagsMediaItem;
			tagsMediaItem = new MediaBrowserCompat.MediaItem(getMetadata(TAGS_MEDIA_ID, TAGS_MEDIA_TITLE, null, null, null, getURLForResource(R.drawable.i_auto_tags), 0L).getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
			mediaItems.add(tagsMediaItem);
		}

		return mediaItems;
	}
	/**
	 * Wraps getHomeItems: an entry whose media id equals "upgrade" is flagged playable, and every
	 * other row, including shuffle and options, is flagged browsable.
	 */
	public static List<MediaBrowserCompat.MediaItem> getHomeMediaItems() {

		List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
		for (MediaSessionCompat.QueueItem homeItem: getHomeItems()) {

			if(homeItem.getDescription().getMediaId() != null && homeItem.getDescription().getMediaId().equals("upgrade")) {
				mediaItems.add(new MediaBrowserCompat.MediaItem(homeItem.getDescription(),
						MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
			}
			else {
				mediaItems.add(new MediaBrowserCompat.MediaItem(homeItem.getDescription(),
						MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
			}
		}

		return mediaItems;
	}
	/**
	 * homeId is the row's index in the home content array, the same i that getHomeItems encodes in
	 * its "home_<i>" ids; every item of that row is flagged playable.
	 */
	public static List<MediaBrowserCompat.MediaItem> getHomeMediaItems(int homeId) {

		List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
		for (MediaSessionCompat.QueueItem homeItem: getHomeContainerItems(homeId)) {
			mediaItems.add(new MediaBrowserCompat.MediaItem(homeItem.getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}

		return mediaItems;
	}
	/**
	 * Seven fixed playable shuffle modes, each with id "shuffle_<type>" and its label in the title
	 * slot, e.g. "shuffle_500" titled "500 Tracks".
	 */
	public static List<MediaBrowserCompat.MediaItem> getShuffleItems() {
		List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
		mediaItems.add(new MediaBrowserCompat.MediaItem(generateShuffleMediaItem(SHUFFLE_500,"500 Tracks").getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		mediaItems.add(new MediaBrowserCompat.MediaItem(generateShuffleMediaItem(SHUFFLE_ALBUM,"Album").getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		mediaItems.add(new MediaBrowserCompat.MediaItem(generateShuffleMediaItem(SHUFFLE_ALBUM_ARTIST,"Album Artist").getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		mediaItems.add(new MediaBrowserCompat.MediaItem(generateShuffleMediaItem(SHUFFLE_TRACK_ARTIST,"Track Artist").getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		mediaItems.add(new MediaBrowserCompat.MediaItem(generateShuffleMediaItem(SHUFFLE_PLAYLIST,"Playlist").getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		mediaItems.add(new MediaBrowserCompat.MediaItem(generateShuffleMediaItem(SHUFFLE_GENRE,"Genre").getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		mediaItems.add(new MediaBrowserCompat.MediaItem(generateShuffleMediaItem(SHUFFLE_DATE_UPLOADED,"Date Uploaded").getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

		return mediaItems;
	}
	/**
	 * Only id and title are set; the duration of 0 keeps the builder's putLong from unboxing a
	 * null.
	 */
	private static MediaMetadataCompat generateShuffleMediaItem(String type, String title) {

		return getMetadata(SHUFFLE_MEDIA_ID + "_" + type, null, null, null, title, null, 0L);
	}
	/**
	 * Same entries as getQueueItems, rewrapped as playable browse items, so the QueueItem queue
	 * ids are dropped.
	 */
	public static List<MediaBrowserCompat.MediaItem> getQueueMediaItems() {

		List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

		for (MediaSessionCompat.QueueItem trackItem : getQueueItems())
		{
			mediaItems.add(new MediaBrowserCompat.MediaItem(trackItem.getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}

		return mediaItems;
	}
	/**
	 * Lists playlists as playable items with ids "playlists_<playlistId>" and the looked-up
	 * playlist name in the album slot. Artwork is the first track's huge image, or none when the
	 * playlist is empty or SystemUtil.isBlockingData() is true.
	 */
	public static List<MediaBrowserCompat.MediaItem> getPlaylistsMediaItems() {

		List<MediaBrowserCompat.MediaItem> playlistMediaItems = new ArrayList<>();

		Object[] playlists = JsonQuery.getPlaylists(ContainerData.createPlaylistContainer(null), false, true, false);
		// Because the cap equals the count, max starts one past the end and is clamped back to
		// playlists.length; with 5 playlists the loop covers indices 1 to 4.
		int max = getMaxNonPremiumCount(playlists.length) + 1;
		if (max > playlists.length) {
			max = playlists.length;
		}

        // The first playlist entry is skipped.
		for (int i = 1; i < max; ++i)
		{
			String artworkUrl = null;
			Long id = LongUtil.validateLong(playlists[i]);

			Object[] trackIds = JsonQuery.getTracks(new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, id, null, null), null, false, true, false);
			if (trackIds != null && trackIds.length > 0 && !SystemUtil.isBlockingData()) {

				artworkUrl = getArtworkUrl(LongUtil.validateLong(trackIds[0]));

			}

			MediaMetadataCompat playlistMetadata = getMetadata(PLAYLISTS_MEDIA_ID + "_" + playlists[i].toString(), JsonLookup.getPlaylistNameFromId(id), null, null, null, artworkUrl, 0L);
			playlistMediaItems.add(new MediaBrowserCompat.MediaItem(playlistMetadata.getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}

		return playlistMediaItems;
	}
	/**
	 * Normalizes the spoken query, runs search and appends one playable item per track to the
	 * caller's result list, which is not cleared first. It returns true only when at least one
	 * track was found, and a null query is searched as the empty string.
	 */
	public static boolean doSearch(String searchRequest, Bundle extras,
					 ArrayList<MediaBrowserCompat.MediaItem> result) {

		String cleanedSearchRequest = "";

		if (searchRequest != null) {
			cleanedSearchRequest = prepSearchString(searchRequest);
		}

		Application.log().addUI(TAG,
				"doSearch (parsed request): `" + cleanedSearchRequest + "` (raw query): `" + searchRequest + "`", DebugLogLevel.INFO);

		Object[] trackIds = search(cleanedSearchRequest);

		if (trackIds != null && trackIds.length > 0) {
			for (int i = 0; i < trackIds.length; ++i) {

				Object id = trackIds[i];
				Long trackId = LongUtil.validateLong(id);
				String artworkUrl = null;

				if (!SystemUtil.isBlockingData())
				{
					artworkUrl = getArtworkUrl(trackId);
				}

				int length = JsonLookup.getTrackLength(trackId).intValue();

				// The media id is the bare track id with no category prefix; album, artist and
				// title go through androidAutoSortBlocker, while the genre is passed as stored.
				result.add(new MediaBrowserCompat.MediaItem(getMetadata(id.toString(),
						StringUtil.androidAutoSortBlocker(JsonLookup.getAlbumName(trackId)),
						StringUtil.androidAutoSortBlocker(JsonLookup.getArtistName(trackId)),
						JsonLookup.getGenre(trackId),
						StringUtil.androidAutoSortBlocker(JsonLookup.getTrackTitle(trackId)),
						artworkUrl,
						(long) length).getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
			}

			return true;
		}

		return false;
	}
	/**
	 * Parses a prefixed media id such as "queue_123": the segment after the first underscore is
	 * the track id, so the input must contain an underscore. Lookups fill album, artist, genre and
	 * title, and the stored length in seconds is converted, e.g. 245 s becomes 245000 ms. The full
	 * prefixed id is kept as the media id.
	 */
	public static MediaMetadataCompat getMetadata(String trackId) {

		String[] mediaIdParts = trackId.split("_");

		String artworkUrl = null;
		Long id = LongUtil.validateLong(mediaIdParts[1]);

		if (!SystemUtil.isBlockingData())
		{
			artworkUrl = getArtworkUrl(id);
		}

		int length = JsonLookup.getTrackLength(id).intValue(); // In seconds
		long durationMs = TimeUnit.MILLISECONDS.convert(length, TimeUnit.SECONDS); // Converted to Milliseconds

		return getMetadata(trackId, StringUtil.androidAutoSortBlocker(JsonLookup.getAlbumName(id)),
				StringUtil.androidAutoSortBlocker(JsonLookup.getArtistName(id)),
				JsonLookup.getGenre(id),
				StringUtil.androidAutoSortBlocker(JsonLookup.getTrackTitle(id)),
				artworkUrl,
				durationMs);
	}
	/**
	 * Builds an android.resource URI from a resource id as package/type/entry, e.g. one ending in
	 * "/drawable/i_auto_home" for R.drawable.i_auto_home, so a client can load the bundled icon by
	 * URI.
	 */
	public static String getURLForResource (int resourceId) {
		return Uri.parse("android.resource://"+ Application.getContext().getResources().getResourcePackageName(resourceId)+"/" +
				Application.getContext().getResources().getResourceTypeName(resourceId) +"/"+ Application.getContext().getResources().getResourceEntryName(resourceId) ).toString();
	}
	/**
	 * Central builder used by every list in this class. Null strings are stored as given, but
	 * duration is unboxed for putLong, so it must not be null.
	 */
	public static MediaMetadataCompat getMetadata(String id,
										   String album,
										   String artist,
										   String genre,
										   String title,
										   String artUri,
										   Long duration) {
		return new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
				.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
				.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
				.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
				.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUri)
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
				.build();
	}
	/**
	 * Create a List of SessionCompat.QueueItems for the media session queue.
	 */
	public static List<MediaSessionCompat.QueueItem> getQueueItems() {

		// Reads the combined queue from Application.queue() and builds at most 22 session items:
		// full metadata for positions 0 to 20, then one summary item in place of the rest.
		List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();

		Object[] trackIds = Application.queue().getCombinedQueue(true, true);

		if (trackIds != null)
		{
			Application.log ().addGeneral (TAG, "Updating media session queue with " + trackIds.length + " items.", DebugLogLevel.DEBUG);
            int max = getMaxNonPremiumCount (trackIds.length);
			for (int i = 0; i < max; ++i)
			{
				Long id = LongUtil.validateLong(trackIds[i]);

				// Past index 20, a single placeholder ends the list; its text counts the tracks
				// after this one and it borrows this track's id. For example, 30 tracks give "8
				// songs remaining" at i = 21.
				if (i > 20) {
					String tracksRemaining = trackIds.length - 1 - i + " songs remaining";
					MediaMetadataCompat tracksRemainingMetadata = getMetadata(QUEUE_MEDIA_ID + "_" + id, "", "", "", tracksRemaining, null, 0L);
					// The loop index doubles as the QueueItem id, so each id matches its queue
					// position.
					queueItems.add(new MediaSessionCompat.QueueItem(tracksRemainingMetadata.getDescription(), i));
					break;
				}

				// Built through getMetadata(String), which splits "queue_<id>" back into the track
				// id for the lookups.
				MediaMetadataCompat metadata = getMetadata(QUEUE_MEDIA_ID + "_" + id);
				queueItems.add(new MediaSessionCompat.QueueItem(metadata.getDescription(), i));
			}
		}
		else
		{
			Application.log().addGeneral(TAG, "[getQueueItems] Found NULL queue items to list.", DebugLogLevel.DEBUG);
		}

		return queueItems;
	}
	/**
	 * Builds the home rows in order: a fixed shuffle row first, then one row per suggestion home
	 * with a usable row type, then an options row last. Row ids are "home_<i>", with i the index
	 * in getHomes(), so skipped rows leave gaps and the index can be passed straight to
	 * getHomeContainerItems.
	 */
	public static List<MediaSessionCompat.QueueItem> getHomeItems() {
		List<MediaSessionCompat.QueueItem> homeItems = new ArrayList<>();

		//add shuffle item - will always be the first item
		MediaMetadataCompat shuffleMetaData = getMetadata("shuffle", "Shuffle tracks from your library", null, null, "Shuffle Tracks", null, 0L);
		// Queue id 1 is shared by the shuffle, container and options rows, and track rows use 2,
		// so these ids are not unique positions.
		homeItems.add(new MediaSessionCompat.QueueItem(shuffleMetaData.getDescription(), 1));

		int max = getMaxNonPremiumCount (Application.homeContentDataFile().getHomes().length);
		for(int i=0; i < max; i++) {
			SuggestionEngineHome suggestionHome = Application.homeContentDataFile().getHomes()[i];
			if(suggestionHome.getRowType() == null) {
				// skip rows without a row type
				continue;
			}

			// Rows whose type matches neither TRACK nor CONTAINER fall through both branches and
			// are left out.
			boolean isTrackHome = suggestionHome.getRowType().equals(HomeRowType.TRACK.getType());
			boolean isContainerHome = suggestionHome.getRowType().equals(HomeRowType.CONTAINER.getType());

			if(isTrackHome) {
				// [] single track item
				JsonElement item = suggestionHome.getItem(0);
				if(item == null) {
					Application.log().addGeneral(TAG, "TrackId is null", DebugLogLevel.WARN);
					continue;
				}

				// use track artwork
				Long trackId = item.getAsLong();
				String artworkUrl = getArtworkUrl(trackId);

				// The home's main title goes in the album slot and no title is set; the artwork
				// URL is built without checking SystemUtil.isBlockingData().
				MediaMetadataCompat track = getMetadata(HOME_MEDIA_ID + "_" + i, suggestionHome.getMaintitle(), null, null, null, artworkUrl, 0L);
				homeItems.add(new MediaSessionCompat.QueueItem(track.getDescription(), 2));
			} else if(isContainerHome) {
				// [] container item
				JsonElement sugContainer = suggestionHome.getItem(0);
				// Only the row's first item is decoded. Its own artwork wins; otherwise the first
				// track's huge artwork is used when the row has items and the container lists
				// tracks.
				SuggestionEngineContainer container = SuggestionEngineHome.decodeContainer(sugContainer);

				// get artwork url
				String artworkUrl = container.getArtwork();// use provided artwork
				if(artworkUrl==null && suggestionHome.getItemCount() > 0) {
					// get artwork from first track art id
					if(container.getTracks() != null && container.getTracks().length > 0) {
						artworkUrl = getArtworkUrl(LongUtil.validateLong(container.getTracks()[0]));
					}
				}

				// split title into containername/title
				String containerName = null;
				// A title such as "Evening, Calm Mix" splits at its first comma into title
				// "Evening" and container name "Calm Mix", skipping the comma and the following
				// space. A comma at index 0 leaves the title whole. A trailing comma makes
				// substring throw, which the catch logs, leaving the title whole and containerName
				// null.
				String title = suggestionHome.getMaintitle();
				try {
					if(title!=null) {
						int commaIdx = title.indexOf(",");
						if(commaIdx > 0) {
							containerName = title.substring(commaIdx+2);
							title = title.substring(0, commaIdx);
						}
					}
				} catch (Exception ex) {
					Application.log().addGeneral(TAG, "Unable to parse title " + ex.getMessage(), DebugLogLevel.WARN);
				}

				// The container name goes to the album slot and the part before the comma to the
				// title slot.
				MediaMetadataCompat container_home = getMetadata(HOME_MEDIA_ID + "_" + i, containerName, null, null, title, artworkUrl, 0L);
				homeItems.add(new MediaSessionCompat.QueueItem(container_home.getDescription(), 1));
			}
		}

		// The options row follows all suggestion rows, with an empty title and "Options" in the
		// album slot.
		MediaMetadataCompat options = getMetadata(OPTIONS_ROOT, "Options", null, null, "", null, 0L);
		homeItems.add(new MediaSessionCompat.QueueItem(options.getDescription(), 1));

		return homeItems;
	}
	/**
	 * Serves the options branch. A null id returns the single browsable "Get New Suggestions"
	 * entry, and browsing that entry's id posts a local GET_NEW_SUGGESTIONS command broadcast and
	 * returns a placeholder telling the user to go back. Any other id returns an empty list.
	 */
	public static List<MediaBrowserCompat.MediaItem> getOptionItems(String itemId) {

		List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

		if(itemId==null) {

			// Get new suggestions
			MediaBrowserCompat.MediaItem newSuggestions;
			newSuggestions = new MediaBrowserCompat.MediaItem(getMetadata(OPTIONS_GET_SUGGESTIONS, null, null, null, "Get New Suggestions", null, 0L).getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
			mediaItems.add(newSuggestions);

		} else if(itemId.equals(OPTIONS_GET_SUGGESTIONS)) {

			Application.log().addDB (TAG, "Loaded new suggestions", DebugLogLevel.INFO);

			// Sent through LocalBroadcastManager, so only receivers registered in this process for
			// this action see it; the placeholder is returned without waiting for any result.
			Intent intent = new Intent("com.galtario.iblib.media.command");
			intent.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.GET_NEW_SUGGESTIONS);
			LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);

			MediaBrowserCompat.MediaItem newSuggestions;
			// The placeholder carries the plain "options" id, the same value as OPTIONS_ROOT.
			newSuggestions = new MediaBrowserCompat.MediaItem(getMetadata("options", null, "Press back or X to return", null, "Loading new suggestions", null, 0L).getDescription(),
					MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
			mediaItems.add(newSuggestions);
		}

		return mediaItems;
	}
	/**
	 * Builds the items of one home row, where homeId indexes getHomes() directly and must be in
	 * range. Each item id is "home_<homeId>_<x>", with x its position in the row, and null items
	 * or a missing row type are skipped. Track rows look up title and huge artwork; other rows
	 * decode each item as a container and fall back to its first track's artwork.
	 */
	public static List<MediaSessionCompat.QueueItem> getHomeContainerItems(int homeId) {
		List<MediaSessionCompat.QueueItem> containerItems = new ArrayList<>();


		SuggestionEngineHome homeContainer = Application.homeContentDataFile().getHomes()[homeId];
		int max = getMaxNonPremiumCount (homeContainer.getItemCount());
		for(int x=0; x < max; x++) {
			JsonElement item = homeContainer.getItem(x);

			if(item == null) {
				continue;
			}
			if(homeContainer.getRowType() == null) {
				continue;
			}

			if(homeContainer.getRowType().equals(HomeRowType.TRACK.getType())) {
				// add track item
				Long trackId = item.getAsLong();
				String title = JsonLookup.getTrackTitle(trackId);
				String artwork = getArtworkUrl(trackId);
				// The track title is placed in the album slot with no title set, the same layout
				// getHomeItems uses for track rows.
				MediaMetadataCompat track = getMetadata(HOME_MEDIA_ID + "_" + homeId + "_" + x, title, null, null, null, artwork, 0L);
				containerItems.add(new MediaSessionCompat.QueueItem(track.getDescription(), 2));
			} else {
				// add container item
				SuggestionEngineContainer container = SuggestionEngineHome.decodeContainer(item);
				String artwork = container.getArtwork();
				if(artwork == null) {
					// getTracksFromContainer never returns null, so the length check alone is
					// enough.
					Object[] trackIds = getTracksFromContainer(container);
					if(trackIds.length > 0) {
						artwork = getArtworkUrl(LongUtil.validateLong(trackIds[0]));
					}
				}
				MediaMetadataCompat home = getMetadata(HOME_MEDIA_ID + "_" + homeId + "_" + x, container.getTitle(), null, null, null, artwork, 0L);
				containerItems.add(new MediaSessionCompat.QueueItem(home.getDescription(), 2));
			}
		}

		return containerItems;
	}
	/**
	 * Converts a container's track entries to validated Longs in order; a null container or a null
	 * track array gives an empty array, never null.
	 */
	public static Object[] getTracksFromContainer(SuggestionEngineContainer rowItem) {

		List<Object> tracks = new ArrayList<>();

		if(rowItem!=null && rowItem.getTracks()!=null) {
			for (int x = 0; x < rowItem.getTracks().length; x++) {
				tracks.add(LongUtil.validateLong(rowItem.getTracks()[x]));
			}
		}

		return tracks.toArray();
	}
	/**
	 * Builds the huge artwork URL as endpoint base, then artwork id, then size suffix; a null
	 * track id gives null. It does not consult SystemUtil.isBlockingData, so callers that honour
	 * that setting check before calling.
	 */
	public static String getArtworkUrl(Long trackId) {
		String artworkUrl = null;
		// return track 'huge' artwork
		if(trackId!=null) {
			String artId = JsonLookup.getArtworkId(trackId);
			artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork() + artId + ImageSizeType.HUGE.getSuffix();
		}
		return artworkUrl;
	}
	/**
	 * Returns track ids for a normalized query and requires non-null criteria. The phrases "all
	 * downloaded tracks" and "downloaded tracks" must match exactly, so the lower-casing in
	 * prepSearchString matters; they read playlist container id -1 and are always shuffled. Any
	 * other text searches tracks sorted by album track number, shuffled only when the player
	 * shuffle preference is on.
	 */
	public static Object[] search(String criteria)
	{
		Object[] result;
		// Handle the all downloaded tracks and downloaded tracks request first.
		if (criteria.equals("all downloaded tracks") || criteria.equals("downloaded tracks"))
		{
			ContainerData containerData = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, -1L, null, null);
			// The shuffle view sort is stamped with the current time, and the result list is also
			// shuffled below.
			ViewSortPreference vsp = new ViewSortPreference(ViewSortType.SHUFFLE, ViewSortTypeOrder.ASC, System.currentTimeMillis());
			containerData.setViewSortPreference(vsp);

			SearchDBTask searchDBTask = new SearchDBTask(criteria, containerData, null, null);
			result = searchDBTask.getTracks(containerData, null, false, false);

			// The result is copied into an ArrayList, shuffled in place and turned back into an
			// Object array, leaving the array returned by getTracks unchanged.
			List<Object> resultList = new ArrayList<>(Arrays.asList(result));
			Collections.shuffle(resultList);
			result = resultList.toArray();
		}
		else
		{
			ContainerData cData = new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.TRACK_LIST, null, null, null, criteria);
			cData.setViewSortPreference(new ViewSortPreference(ViewSortType.ALBUM_TRACK_NUMBER, ViewSortTypeOrder.ASC, 0L));
			result = new SearchDBTask(criteria, cData, null, null).getTracks(cData, null, true, false);

			if (Application.preferences().getPlayerShuffle())
			{
				List<Object> resultList = new ArrayList<>(Arrays.asList(result));
				Collections.shuffle(resultList);
				result = resultList.toArray();
			}
		}
		return result;
	}
	/**
	 * Normalizes a voice search query: lower-cases it, unifies the spellings of
	 * "ibroadcast", strips "on ibroadcast" / "sur ibroadcast" and removes
	 * joining words such as "by", "and", "&", "de", "des" and "par".
	 */
	public static String prepSearchString(String criteria)
	{
		// Order matters: the spaced and misheard spellings are first rewritten to the single
		// service name so the "on" and "sur" removals catch them. For example, "jazz on i
		// broadcast" becomes "jazz on" plus the name, and then "jazz ".
		String result = criteria;
		result = result.toLowerCase().replace(" i broadcast", " ibroadcast");
		result = result.toLowerCase().replace(" broadcast", " ibroadcast");
		result = result.toLowerCase().replace(" ibro cast", " ibroadcast");
		result = result.toLowerCase().replace(" ibrat cast", " ibroadcast");
		result = result.toLowerCase().replace("on ibroadcast", "");
		result = result.toLowerCase().replace("sur ibroadcast", "");

		// Joining words are removed only when surrounded by spaces, so a leading or trailing one
		// stays: "songs by the river" gives "songs the river", but "by the river" is unchanged.
		result = result.toLowerCase().replace(" by ", " ");
		result = result.toLowerCase().replace(" and ", " ");
		result = result.toLowerCase().replace(" & ", " ");
		result = result.toLowerCase().replace(" de ", " ");
		result = result.toLowerCase().replace(" des ", " ");
		result = result.toLowerCase().replace(" par ", " ");

		// Trim removes the spaces left where a phrase was cut at either end.
		return result.trim();
	}
	/**
	 * Lists albums in the order getContainer returns them. With more than LONG_LIST_LIMIT albums
	 * and no letter, each first-letter section is cut to 39 albums followed by a 'Show all' index
	 * item. With a letter, every album whose sort letter matches is listed.
	 */
	public static List<MediaBrowserCompat.MediaItem> getAlbumsMediaItems(String indexLetter) {

		List<MediaBrowserCompat.MediaItem> albumMediaItems = new ArrayList<>();

		ContainerData parentContainer = new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.ALBUM, null, null, null, null);
		Object[] albumIds = JsonQuery.getContainer(parentContainer, false);

		if (albumIds != null)
		{
			boolean showIndex = (albumIds.length > LONG_LIST_LIMIT);

			String lastSectionName = "";
			int sectionRuns = 0;

			for (Object albumId : albumIds)
			{
				Long id = LongUtil.validateLong(albumId);
				Long artistId = JsonLookup.getArtistIdFromAlbumId(id);
				String sectionName = StringUtil.androidAutoSortBlocker(JsonLookup.getAlbumNameFromId(id));
				String sortField = "";
				if (!sectionName.isEmpty())
				{
					// The section letter comes from deDeterminer's result; an empty name leaves
					// sortField empty, so it never matches a letter filter and never starts a
					// section.
					sortField = StringUtil.deDeterminer(sectionName).substring(0, 1);
				}
				// sectionRuns counts albums since the current section's first album, which reset
				// it to 0.
				sectionRuns++;

				if (showIndex && indexLetter == null)
				{
					// Trace with 50 albums under "A": the first resets the run to 0 and is shown,
					// the next 38 are shown, and runs 39 to 49 are skipped. The first "B" album
					// brings the run to 50, so a "Show all 50 albums" item titled "A" is added
					// after the shown "A" albums.
					if (!sectionName.isEmpty() && !lastSectionName.equalsIgnoreCase(sortField))
					{
						// Add the last section index.
						if (sectionRuns > LONG_LIST_SECTION_LIMIT)
						{
							MediaMetadataCompat albumIndexMetadata = getMetadata(ALBUMS_MEDIA_INDEX + "_" + lastSectionName, "", "Show all " + sectionRuns + " albums", null, lastSectionName.toUpperCase(), null, 0L);
							albumMediaItems.add(
									new MediaBrowserCompat.MediaItem(albumIndexMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
						}

						lastSectionName = sortField;
						sectionRuns = 0;
					}
					else if (sectionRuns > LONG_LIST_SECTION_LIMIT)
					{
						// Section update is blocked
						continue;
					}
				}

				// With a letter, this condition alone filters, since the section logic above runs
				// only when indexLetter is null.
				if (indexLetter == null || sortField.equalsIgnoreCase(indexLetter))
				{
					ContainerData cd = new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.ALBUM, null, id, null, null);

					String artworkUrl = null;
					Object[] trackIds = JsonQuery.getTracks(cd, null, false, true, false);
					// Large artwork comes from the album's first track and is skipped while data
					// is blocked or the album has no tracks.
					if (trackIds != null && trackIds.length > 0 && !SystemUtil.isBlockingData())
					{
						artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork()
								+ JsonLookup.getArtworkId(LongUtil.validateLong(trackIds[0]))
								+ ImageSizeType.LARGE.getSuffix();
					}

					// The album name fills both the album and title slots, with the artist's name
					// in the artist slot.
					MediaMetadataCompat albumMetadata = getMetadata(ALBUMS_MEDIA_ID + "_" + albumId.toString(), StringUtil.androidAutoSortBlocker(sectionName),
							StringUtil.androidAutoSortBlocker(JsonLookup.getArtistNameFromId(artistId)), null,
							StringUtil.androidAutoSortBlocker(JsonLookup.getAlbumNameFromId(id)), artworkUrl, 0L);
					albumMediaItems.add(new MediaBrowserCompat.MediaItem(albumMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

				}
			}
		}

		return albumMediaItems;
	}
	/**
	 * Lists an album's tracks as playable items whose media id is the bare track id. All items
	 * share the first track's artwork, so a non-null result is expected to hold at least one
	 * track; the URL is built without checking data blocking.
	 */
	public static List<MediaBrowserCompat.MediaItem> getAlbumMediaItems(long idInUse) {

		List<MediaBrowserCompat.MediaItem> albumMediaItems = new ArrayList<>();

		ContainerData cd = new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.ALBUM, null, idInUse, null, null);
		Object[] trackIds = JsonQuery.getTracks(cd, null, false, true, false);

		if (trackIds != null)
		{
			String artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork()
					+ JsonLookup.getArtworkId(LongUtil.validateLong(trackIds[0]))
					+ ImageSizeType.LARGE.getSuffix();
			for (Object trackId : trackIds)
			{
				Long id = LongUtil.validateLong(trackId);
				MediaMetadataCompat albumMetadata = getMetadata(trackId.toString(), StringUtil.androidAutoSortBlocker(JsonLookup.getAlbumName(id)),
						StringUtil.androidAutoSortBlocker(JsonLookup.getArtistName(id)), null,
						StringUtil.androidAutoSortBlocker(JsonLookup.getTrackTitle(id)), artworkUrl, 0L);
				albumMediaItems.add(new MediaBrowserCompat.MediaItem(albumMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
			}
		}

		return albumMediaItems;
	}
	/**
	 * Applies the same sectioning as getAlbumsMediaItems to artists, producing browsable
	 * "artists_<id>" items with the name in the album slot.
	 */
	public static List<MediaBrowserCompat.MediaItem> getArtistsMediaItems(String indexLetter) {

		List<MediaBrowserCompat.MediaItem> artistMediaItems = new ArrayList<>();

		ContainerData containerData = new ContainerData(SortType.ARTIST_NAME_A_Z, ContainerType.ARTIST, null, null, null, null);
		Object[] artistIds = JsonQuery.getContainer(containerData, false);

		if (artistIds != null)
		{
			boolean showIndex = (artistIds.length > LONG_LIST_LIMIT);

			String lastSectionName = "";
			int sectionRuns = 0;

			for (Object artistId : artistIds)
			{
				Long id = LongUtil.validateLong(artistId);
				String sectionName = StringUtil.androidAutoSortBlocker(JsonLookup.getArtistNameFromId(id));
				String sortField = "";
				if (!sectionName.isEmpty())
				{
					sortField = StringUtil.deDeterminer(sectionName);
				}
				// The letter is taken only from a non-empty result, so a name that deDeterminer
				// reduces to nothing gets an empty sortField.
				if (!sortField.isEmpty())
				{
					sortField = sortField.substring(0, 1);
				}
				sectionRuns++;

				if (showIndex && indexLetter == null)
				{
					if (!sectionName.isEmpty() && !lastSectionName.equalsIgnoreCase(sortField))
					{
						// Add the last section index.
						if (sectionRuns > LONG_LIST_SECTION_LIMIT)
						{
							MediaMetadataCompat albumIndexMetadata = getMetadata(ARTISTS_MEDIA_INDEX + "_" + lastSectionName, "", "Show all " + sectionRuns + " artists", null, lastSectionName.toUpperCase(), null, 0L);
							artistMediaItems.add(new MediaBrowserCompat.MediaItem(albumIndexMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
						}

						lastSectionName = sortField;
						sectionRuns = 0;
					}
					else if (sectionRuns > LONG_LIST_SECTION_LIMIT)
					{
						// Section update is blocked
						continue;
					}
				}

				if (indexLetter == null || sortField.equalsIgnoreCase(indexLetter))
				{
					ContainerData cd = new ContainerData(SortType.ARTIST_NAME_A_Z, ContainerType.ARTIST, null, id, null, null);

					String artworkUrl = null;
					Object[] trackIds = JsonQuery.getTracks(cd, null, false, true, false);
					if (trackIds != null && trackIds.length > 0)
					{
						// Artist artwork is used when one exists and the show-artist-artwork
						// preference is on; otherwise the first track's artwork is used. This
						// method does not check data blocking.
						String artworkId = JsonLookup.getArtistArtworkId(id);

						if (artworkId == null || !Application.preferences().getShowArtistArtwork())
						{
							artworkId = JsonLookup.getArtworkId(LongUtil.validateLong(trackIds[0]));
						}

						artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork()
								+ artworkId
								+ ImageSizeType.LARGE.getSuffix();
					}

					MediaMetadataCompat artistMetadata = getMetadata(ARTISTS_MEDIA_ID + "_" + id, StringUtil.androidAutoSortBlocker(sectionName),
							null, null, null, artworkUrl, 0L);
					artistMediaItems.add(new MediaBrowserCompat.MediaItem(artistMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
				}
			}
		}

		return artistMediaItems;
	}
	/**
	 * Shows one artist: a 'Play All' item reusing the "artists_<id>" media id, then one playable
	 * "albums_<albumId>" item per album in ascending year order. The year, left blank when missing
	 * or "0", goes in the artist slot.
	 */
	public static List<MediaBrowserCompat.MediaItem> getArtistsMediaItems(long idInUse) {

		List<MediaBrowserCompat.MediaItem> artistMediaItems = new ArrayList<>();

		MediaMetadataCompat albumAllMetadata = getMetadata(ARTISTS_MEDIA_ID + "_" + idInUse, "Play all albums by this artist",
				null, null, "Play All", null, 0L);
		artistMediaItems.add(new MediaBrowserCompat.MediaItem(albumAllMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

		ContainerData containerData = new ContainerData(SortType.ARTIST_NAME_A_Z, ContainerType.ARTIST, null, idInUse, null, null);
		containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.YEAR, ViewSortTypeOrder.ASC, 0L));
		Object[] trackIds = JsonQuery.getTracks(containerData, null, true, false, false);

		if(trackIds.length > 0) {
			Long previousAlbum = 0L;

			for (Object trackId : trackIds) {
				Long id = LongUtil.validateLong(trackId);
				Long albumId = JsonLookup.getAlbumId(id);
				String album = StringUtil.androidAutoSortBlocker(JsonLookup.getAlbumName(id));
				// Only adjacent tracks of the same album collapse into one item, so this relies on
				// the year sort keeping each album's tracks together; previousAlbum starts at 0.
				if (!albumId.equals(previousAlbum)) {
					String year = JsonLookup.getAlbumYear(albumId);
					if (year == null || year.isEmpty() || year.equals("0")) {
						year = "";
					}
					// The album's artwork comes from its first track encountered in the sorted
					// list.
					String artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork()
							+ JsonLookup.getArtworkId(id)
							+ ImageSizeType.LARGE.getSuffix();

					MediaMetadataCompat albumMetadata = getMetadata(ALBUMS_MEDIA_ID + "_" + albumId, "", year,
							null, StringUtil.androidAutoSortBlocker(album), artworkUrl, 0L);
					artistMediaItems.add(new MediaBrowserCompat.MediaItem(albumMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
					previousAlbum = albumId;
				}
			}
		}

		return artistMediaItems;
	}
	/**
	 * Album-artist counterpart of getArtistsMediaItems(String). Ids are "albumartists_" plus the
	 * raw container entry, artwork is skipped while data is blocked, and the artist and title
	 * slots are empty strings.
	 */
	public static List<MediaBrowserCompat.MediaItem> getAlbumArtistMediaItems(String indexLetter) {

		List<MediaBrowserCompat.MediaItem> artistMediaItems = new ArrayList<>();

		ContainerData containerData = new ContainerData(SortType.ALBUM_ARTIST_NAME_A_Z, ContainerType.ALBUM_ARTIST, null, null, null, null);
		Object[] artistIds = JsonQuery.getContainer(containerData, false);

		if (artistIds != null)
		{
			boolean showIndex = (artistIds.length > LONG_LIST_LIMIT);

			String lastSectionName = "";
			int sectionRuns = 0;

			for (Object artistId : artistIds)
			{
				Long id = LongUtil.validateLong(artistId);
				String sectionName = StringUtil.androidAutoSortBlocker(JsonLookup.getArtistNameFromId(id));
				String sortField = "";
				if (!sectionName.isEmpty())
				{
					sortField = StringUtil.deDeterminer(sectionName).substring(0, 1);
				}
				sectionRuns++;

				if (showIndex && indexLetter == null)
				{
					if (!sectionName.isEmpty() && !lastSectionName.equalsIgnoreCase(sortField))
					{
						// Add the last section index.
						if (sectionRuns > LONG_LIST_SECTION_LIMIT)
						{
							MediaMetadataCompat artistIndexMetadata = getMetadata(ALBUM_ARTISTS_MEDIA_INDEX + "_" + lastSectionName, "", "Show all " + sectionRuns + " album artists", null, lastSectionName.toUpperCase(), null, 0L);
							artistMediaItems.add(
									new MediaBrowserCompat.MediaItem(artistIndexMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
						}

						lastSectionName = sortField;
						sectionRuns = 0;
					}
					else if (sectionRuns > LONG_LIST_SECTION_LIMIT)
					{
						// Section update is blocked
						continue;
					}
				}

				if (indexLetter == null || sortField.equalsIgnoreCase(indexLetter))
				{
					ContainerData cd = new ContainerData(SortType.ALBUM_ARTIST_NAME_A_Z, ContainerType.ALBUM_ARTIST, null, id, null, null);

					String artworkUrl = null;
					Object[] trackIds = JsonQuery.getTracks(cd, null, false, true, false);
					if (trackIds != null && trackIds.length > 0)
					{
						if (!SystemUtil.isBlockingData())
						{
							String artworkId = JsonLookup.getArtistArtworkId(id);

							if (artworkId == null || !Application.preferences().getShowArtistArtwork())
							{
								artworkId = JsonLookup.getArtworkId(LongUtil.validateLong(trackIds[0]));
							}

							artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork()
									+ artworkId
									+ ImageSizeType.LARGE.getSuffix();
						}
					}

					MediaMetadataCompat artistMetadata = getMetadata(ALBUM_ARTISTS_MEDIA_ID + "_" + artistId.toString(), StringUtil.androidAutoSortBlocker(sectionName),
							"", null, "", artworkUrl, 0L);
					artistMediaItems.add(new MediaBrowserCompat.MediaItem(artistMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
				}
			}
		}

		return artistMediaItems;
	}
	/**
	 * Like getArtistsMediaItems(long), but for album artists: the year goes in the album slot and
	 * the artist slot is an empty string.
	 */
	public static List<MediaBrowserCompat.MediaItem> getAlbumArtistsMediaItems(long idInUse) {

		List<MediaBrowserCompat.MediaItem> artistMediaItems = new ArrayList<>();

		MediaMetadataCompat albumAllMetadata = getMetadata(ALBUM_ARTISTS_MEDIA_ID + "_" + idInUse, "Play all albums by this artist",
				null, null, "Play All", null, 0L);
		artistMediaItems.add(new MediaBrowserCompat.MediaItem(albumAllMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

		ContainerData containerData = new ContainerData(SortType.ALBUM_ARTIST_NAME_A_Z, ContainerType.ALBUM_ARTIST, null, idInUse, null, null);
		containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.YEAR, ViewSortTypeOrder.ASC, 0L));
		Object[] trackIds = JsonQuery.getTracks(containerData, null, true, false, false);

		if(trackIds.length > 0) {
			Long previousAlbum = 0L;
			for (Object trackId : trackIds) {
				Long id = LongUtil.validateLong(trackId);
				Long albumId = JsonLookup.getAlbumId(id);
				String year = JsonLookup.getAlbumYear(albumId);
				if (year == null || year.isEmpty() || year.equals("0")) {
					year = "";
				}
				// Album ids of adjacent tracks are compared, so only runs of the same album
				// collapse into one item.
				if (!albumId.equals(previousAlbum)) {
					String artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork()
							+ JsonLookup.getArtworkId(id)
							+ ImageSizeType.LARGE.getSuffix();

					MediaMetadataCompat albumMetadata = getMetadata(ALBUMS_MEDIA_ID + "_" + albumId, year, "",
							null, StringUtil.androidAutoSortBlocker(JsonLookup.getAlbumName(id)), artworkUrl, 0L);
					artistMediaItems.add(new MediaBrowserCompat.MediaItem(albumMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
					previousAlbum = albumId;

				}
			}
		}

		return artistMediaItems;
	}
	/**
	 * Genre containers come back as names, so each entry serves as section name, filter argument
	 * and id suffix, e.g. "genres_Rock". An empty name is labelled "No Genre" and, having no
	 * letter, never appears under a letter filter.
	 */
	public static List<MediaBrowserCompat.MediaItem> getGenresMediaItems(String indexLetter) {

		List<MediaBrowserCompat.MediaItem> genreMediaItems = new ArrayList<>();

		ContainerData cd = new ContainerData(SortType.GENRE_A_Z, ContainerType.GENRE, null, null, null, null);
		Object[] genreIds = JsonQuery.getContainer(cd, false);

		if (genreIds != null)
		{
			boolean showIndex = (genreIds.length > LONG_LIST_LIMIT);

			String lastSectionName = "";
			int sectionRuns = 0;

			for (Object genreId : genreIds)
			{
				String sectionName = genreId.toString();
				String sortField = "";
				if (!sectionName.isEmpty())
				{
					sortField = StringUtil.deDeterminer(sectionName).substring(0, 1);
				}
				sectionRuns++;

				if (showIndex && indexLetter == null)
				{
					if (!sectionName.isEmpty() && !lastSectionName.equalsIgnoreCase(sortField))
					{
						// Add the last section index.
						if (sectionRuns > LONG_LIST_SECTION_LIMIT)
						{
							MediaMetadataCompat genreIndexMetadata = getMetadata(GENRE_MEDIA_INDEX + "_" + lastSectionName, "", "Show all " + sectionRuns + " genres", null, lastSectionName.toUpperCase(), null, 0L);
							genreMediaItems.add(
									new MediaBrowserCompat.MediaItem(genreIndexMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
						}

						lastSectionName = sortField;
						sectionRuns = 0;
					}
					else if (sectionRuns > LONG_LIST_SECTION_LIMIT)
					{
						// Section update is blocked
						continue;
					}
				}

				if (indexLetter == null || sortField.equalsIgnoreCase(indexLetter))
				{
					// Filtering by genre is done through a filter argument with a null container
					// id.
					ContainerData containerData = new ContainerData(SortType.GENRE_A_Z, ContainerType.GENRE, null, null, null, null);
					containerData.getFilterArgs().add(sectionName);

					String artworkUrl = null;
					Object[] trackIds = JsonQuery.getTracks(containerData, null, false, true, false);
					if (trackIds != null && trackIds.length > 0)
					{
						artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork()
								+ JsonLookup.getArtworkId(LongUtil.validateLong(trackIds[0]))
								+ ImageSizeType.LARGE.getSuffix();
					}

					MediaMetadataCompat genreMetadata = getMetadata(GENRES_MEDIA_ID + "_" + genreId.toString(), sectionName.isEmpty() ? "No Genre" : sectionName, null, null, null,
							artworkUrl, 0L);
					genreMediaItems.add(new MediaBrowserCompat.MediaItem(genreMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
				}
			}
		}

		return genreMediaItems;
	}
	/**
	 * Lists a genre's tracks, with idInUse as the genre name used both as filter and as genre
	 * metadata. Ids are "genres_<trackId>_<genre>", so the track id is the second underscore
	 * segment, and a genre name containing underscores adds further segments after it.
	 */
	public static List<MediaBrowserCompat.MediaItem> getGenreMediaItems(String idInUse) {

		List<MediaBrowserCompat.MediaItem> genreMediaItems = new ArrayList<>();

		ContainerData containerData = new ContainerData(SortType.GENRE_A_Z, ContainerType.GENRE, null, null, null, null);
		containerData.getFilterArgs().add(idInUse);
		Object[] trackIds = JsonQuery.getTracks(containerData, null, false, true, false);
		if (trackIds != null)
		{


			for (Object trackId : trackIds)
			{
				Long id = LongUtil.validateLong(trackId);
				String artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork()
						+ JsonLookup.getArtworkId(id)
						+ ImageSizeType.LARGE.getSuffix();
				MediaMetadataCompat trackMetadata = getMetadata(GENRES_MEDIA_ID + "_" + trackId.toString() + "_" + idInUse, JsonLookup.getAlbumName(id),
						JsonLookup.getArtistName(id), idInUse,
						JsonLookup.getTrackTitle(id), artworkUrl, 0L);
				genreMediaItems.add(new MediaBrowserCompat.MediaItem(trackMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
			}
		}

		return genreMediaItems;
	}

	/**
	 * Lists all tags with no letter sections. Each entry is the string form of a tag's numeric id;
	 * a non-empty one is converted back to a Long to look up the display name, and an empty one is
	 * labelled "No Tag". Artwork is the first tagged track's large image, built without a
	 * data-blocking check.
	 */
	public static List<MediaBrowserCompat.MediaItem> getTagsMediaItems() {

		List<MediaBrowserCompat.MediaItem> tagMediaItems = new ArrayList<>();

		ContainerData containerData = new ContainerData(SortType.TAGS_ASC, ContainerType.TAGS, null, null, null, null);
		Object[] tagIds = JsonQuery.getContainer(containerData, false);

		if (tagIds != null)
		{
			for (Object tagId : tagIds)
			{
				String sectionName = tagId.toString();

				ContainerData cd = new ContainerData(SortType.TAGS_ASC, ContainerType.TAGS, null, null, null, null);
				cd.getFilterArgs().add(sectionName);

				String artworkUrl = null;
				Object[] trackIds = JsonQuery.getTracks(cd, null, false, true, false);
				if (trackIds != null && trackIds.length > 0)
				{
					artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork()
							+ JsonLookup.getArtworkId(LongUtil.validateLong(trackIds[0]))
							+ ImageSizeType.LARGE.getSuffix();
				}

				String tagName;
				if(!sectionName.isEmpty()) {
					tagName = JsonLookup.getTagName(LongUtil.validateLong(sectionName));
				} else {
					tagName = "No Tag";
				}
				MediaMetadataCompat tagMetadata = getMetadata(TAGS_MEDIA_ID + "_" + tagId.toString(), tagName, null, null, null,
						artworkUrl, 0L);
				tagMediaItems.add(new MediaBrowserCompat.MediaItem(tagMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
			}
		}

		return tagMediaItems;
	}
	/**
	 * Lists the tracks carrying one tag: the id is passed both as the container id and as a filter
	 * argument, and the tag name fills the genre slot. Media ids are "tags_<trackId>_<tagId>".
	 */
	public static List<MediaBrowserCompat.MediaItem> getTagMediaItems(String tagIdAsString) {

		Long tagId = LongUtil.validateLong(tagIdAsString);
		List<MediaBrowserCompat.MediaItem> tagMediaItems = new ArrayList<>();

		ContainerData containerData = new ContainerData(SortType.TAGS_ASC, ContainerType.TAGS, null, tagId, null, null);
		containerData.getFilterArgs().add(tagIdAsString);
		Object[] trackIds = JsonQuery.getTracks(containerData, null, false, true, false);
		if (trackIds != null)
		{


			for (Object trackId : trackIds)
			{
				Long id = LongUtil.validateLong(trackId);
				String artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork()
						+ JsonLookup.getArtworkId(id)
						+ ImageSizeType.LARGE.getSuffix();
				MediaMetadataCompat trackMetadata = getMetadata(TAGS_MEDIA_ID + "_" + trackId.toString() + "_" + tagIdAsString, JsonLookup.getAlbumName(id),
						JsonLookup.getArtistName(id), JsonLookup.getTagName(tagId),
						JsonLookup.getTrackTitle(id), artworkUrl, 0L);
				tagMediaItems.add(new MediaBrowserCompat.MediaItem(trackMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
			}
		}

		return tagMediaItems;
	}
}
