/*
 * Computes off the main thread what a container row or tile shows: its tracks, its track, album
 * and queue counts, whether it holds the playing song, its cache state, artwork ids, shared
 * playlist id and three display strings. doInBackground chooses how to load tracks from the
 * container type and id, then fills the fields stage by stage. It checks isCancelled between
 * stages, so a cancelled task stops early and leaves the later fields at their defaults.
 * onPostExecute passes every field to the listener in one call unless the task was cancelled.
 */
package com.galtario.tasks;

import android.util.Pair;

import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.CacheStateItem;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.task.GetTracksAsyncExecutor;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.SystemPlaylistType;

public class LoadContainerViewHolderTask extends GetTracksAsyncExecutor {

    public static String TAG = "LoadContainerViewHolderTask";

    /**
     * Stays null unless the cache-state step runs; getCacheStateItem exposes it to callers after
     * the run.
     */
    private CacheStateItem cacheStateItem;

    private Object[] tracks;

    /**
     * Boxed fields start non-null, so the listener gets 0 or false rather than null when a stage
     * is skipped.
     */
    private Integer trackCount = 0;
    private Integer albumCount = 0;
    private Integer jukeboxCount = 0;
    private Boolean containsPlaying = false;
    private Boolean containsExact = false;

    private String sharedPlaylistId = null;

    private String artworkIds;

    private String additionalInfoText = "";
    private String discNumberText = "";
    private String subtitleText = "";

    private final ContainerData containerData;

    private final LoadContainerViewHolderListener listener;

    private final TagSelection tagSelection;

    public LoadContainerViewHolderTask(ContainerData containerData, TagSelection tagSelection, LoadContainerViewHolderListener listener) {
        this.containerData = containerData;
        this.listener = listener;
        this.tagSelection = tagSelection;
    }

    public interface LoadContainerViewHolderListener {
        void onComplete(Object[] tracks, CacheStateItem cacheStateItem, String artworkIds, Integer trackCount, Integer albumCount, Integer jukeboxCount, Boolean containsPlaying, Boolean containsExact, String sharedPlaylistId, String additionalInfoText, String discNumberText, String subtitleText);
    }

    public CacheStateItem getCacheStateItem() {
        return cacheStateItem;
    }

    @Override
    public void doInBackground() {

        if (!isCancelled()) {

            // Reset before loading because the system-playlist branch sets the count without
            // filling tracks.
            trackCount = 0;

            // The add-music placeholder gets an empty track array, so its track count comes out as
            // 0.
            if (containerData.getContainerId() != null && containerData.getContainerId() == JsonQuery.ADD_MUSIC_ID) {
                tracks = new Object[0];
            } else if ((containerData.getContainerType().equals(ContainerType.PLAYLIST)
                    || containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) && JsonLookup.isPlaylistFolder(containerData.getContainerId())) {
                // Works on a copy so the caller's ContainerData keeps its own type. The copy is
                // switched to folder type so getTracks gathers the folder's tracks, and albumCount
                // is reused to hold the number of entries in the folder.
                final ContainerData copyContainerData = containerData.copy();
                copyContainerData.setContainerType(ContainerType.PLAYLIST_FOLDER);
                tracks = getTracks(copyContainerData, tagSelection, true, false);
                albumCount = JsonQuery.getPlaylistFolder(copyContainerData).length;
            } else if (containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) {
                // A folder-typed container whose id is not a playlist folder is loaded as a plain
                // playlist, again through a copy.
                final ContainerData copyContainerData = containerData.copy();
                copyContainerData.setContainerType(ContainerType.PLAYLIST);
                tracks = getTracks(copyContainerData, tagSelection, true, false);
            } else if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && SystemPlaylistType.isSystemPlaylist(containerData.getContainerId())) {
                SystemPlaylistType systemPlaylistType = SystemPlaylistType.getById(containerData.getContainerId());
                if (systemPlaylistType != null && systemPlaylistType.equals(SystemPlaylistType.ALL_SONGS)) {
                    boolean hasDownload = Application.preferences().getDownloadOnly();

                    if (hasDownload) {
                        trackCount = getTracks(containerData, tagSelection, false, false).length;
                    } else {
                        trackCount = JsonLookup.getLibraryTrackCount();
                    }
                } else {
                    trackCount = getTracks(containerData, tagSelection, false, false).length;
                }
            } else {
                tracks = getTracks(containerData, tagSelection, true, false);
            }

            // Replaces trackCount with the array length whenever tracks were loaded; the
            // system-playlist count survives only because tracks is null in that branch.
            if (tracks != null) {
                trackCount = tracks.length;
            }

            if (!isCancelled()) {
                //Process tracks

                SongParcelable currentSong = Application.queue().getCurrentSong();
                // Null when nothing is playing, and containsContainerTracks receives it as the
                // selected id.
                Long selectedTrackId = null;
                if (currentSong != null)
                    selectedTrackId = currentSong.getTrackId();

                // The pair's first value becomes jukeboxCount, and its two flags become
                // containsPlaying and containsExact, in that order.
                Pair<Integer, Boolean[]> pair = Application.queue().containsContainerTracks(tracks, selectedTrackId);

                jukeboxCount = pair.first;
                containsPlaying = pair.second[0];
                containsExact = pair.second[1];

                //Only load when we are in default list mode
                if (!BroadcastApplication.preferences().getTileMode() || (containerData.getParentContainerType() != null && containerData.getParentContainerType().equals(ContainerType.TRACK_LIST))) {
                    if (containerData.getContainerId() != null && SystemPlaylistType.isSystemPlaylist(containerData.getContainerId())) {
                        //Fix the cache state image for the all songs playlist
                        if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId() != null && containerData.getContainerId().equals(SystemPlaylistType.ALL_SONGS.getId())) {
                            if (Application.preferences().getDownloadOnly()) {
                                cacheStateItem = new CacheStateItem(CacheState.CACHED);
                            } else {
                                cacheStateItem = BroadcastApplication.cache().getAllTracksState();
                            }
                        } else {
                            cacheStateItem = new CacheStateItem(CacheState.CACHED);
                        }
                    } else {
                        cacheStateItem = Application.cache().getStateItem(tracks);
                    }
                }

                if (!isCancelled()) {
                    artworkIds = JsonLookup.getArtworkIds(tracks);

                    if (!isCancelled()) {
                        switch (containerData.getContainerType()) {

                            case ARTIST:
                            case ALBUM_ARTIST:
                            case COMPOSER:
                            case DATE_ADDED:
                            case GENRE:
                            case TAGS:

                                // For the all-songs id, the album count is the size of the albums
                                // table, or 0 when that table is absent; other containers count
                                // the albums among their tracks.
                                if (containerData.getContainerId() != null && containerData.getContainerId().equals(SystemPlaylistType.ALL_SONGS.getId())) {
                                    albumCount = Application.db().getTable("albums") != null ? Application.db().getTable("albums").size() : 0;
                                } else {
                                    albumCount = JsonLookup.getAlbumCount(tracks);
                                }
                                break;

                            case PLAYLIST:
                                if(containerData.getContainerId() != null){
                                    // Only playlists look up a public id; for every other type it
                                    // stays null.
                                    sharedPlaylistId = JsonLookup.getPlaylistPublicId(containerData.getContainerId().toString());
                                }
                                break;
                        }

                        //Fix add text
                        if (containerData.getContainerType() != ContainerType.TRACK) {
                            // Playlist folders show a playlist count taken from albumCount; for
                            // example, 4 picks the plural form for 4 playlists.
                            if ((containerData.getContainerType().equals(ContainerType.PLAYLIST)
                                    || containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) && JsonLookup.isPlaylistFolder(containerData.getContainerId())) {
                                additionalInfoText = Application.getContext().getResources().getQuantityString(R.plurals.container_playlist_count, albumCount, albumCount);
                            } else {

                                String yearSuffix = "";

                                // The year suffix is added only for albums other than the
                                // add-music placeholder, and only under one of the album sort
                                // orders listed here.
                                if (containerData.getContainerType().equals(ContainerType.ALBUM) && containerData.getContainerId() != JsonQuery.ADD_MUSIC_ID &&
                                        (containerData.getSortType().equals(SortType.ALBUM_ARTIST_YEAR_ASC) || containerData.getSortType().equals(SortType.ALBUM_ARTIST_YEAR_DESC) || containerData.getSortType().equals(SortType.ALBUM_YEAR_ASC) || containerData.getSortType().equals(SortType.ALBUM_YEAR_DESC)
                                                || containerData.getSortType().equals(SortType.ALBUM_NAME_A_Z) || containerData.getSortType().equals(SortType.ALBUM_NAME_Z_A) || containerData.getSortType().equals(SortType.ALBUM_ARTIST_NAME_A_Z) || containerData.getSortType().equals(SortType.ALBUM_ARTIST_NAME_Z_A)
                                                || containerData.getSortType().equals(SortType.ALBUM_RATING_ASC) || containerData.getSortType().equals(SortType.ALBUM_RATING_DESC)
                                                || containerData.getSortType().equals(SortType.ALBUM_UPLOAD_DATE_ASC) || containerData.getSortType().equals(SortType.ALBUM_UPLOAD_DATE_DESC))) {
                                    try {
                                        String yearString = JsonLookup.getAlbumYear(containerData.getContainerId());
                                        // An empty year or "0" means no year is known, so no
                                        // suffix is shown; a lookup that throws is logged and also
                                        // leaves the suffix empty.
                                        if (!yearString.isEmpty() && !yearString.equals("0")) {
                                            yearSuffix = " \u2022 " + yearString;
                                        }
                                    } catch (Exception e) {
                                        Application.log().addGeneral(TAG, "Error parsing year " + e.getMessage(), DebugLogLevel.ERROR);
                                    }
                                }

                                // Albums and playlists show only the track count, while other
                                // types get the album count first. A genre with 3 albums and 25
                                // tracks yields the albums plural for 3, a bullet, then the tracks
                                // plural for 25.
                                if (!containerData.getContainerType().equals(ContainerType.ALBUM) && !containerData.getContainerType().equals(ContainerType.PLAYLIST) && !containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER))
                                    additionalInfoText = Application.getContext().getResources().getQuantityString(R.plurals.albums, albumCount, albumCount) + " \u2022 ";

                                // Appended with += so it follows the album prefix when one was
                                // set; for an album whose year is 1999, the text ends in " •
                                // 1999".
                                additionalInfoText += Application.getContext().getResources().getQuantityString(R.plurals.container_tracks_count, trackCount, trackCount) + yearSuffix;
                            }
                        }

                        //Fix disc text
                        switch (containerData.getContainerType()) {
                            case ARTIST:
                            case ALBUM_ARTIST:
                            case COMPOSER:
                            case DATE_ADDED:
                            case GENRE:
                            case TAGS:

                                //Checking for add music button not to do anything on it
                                if ((containerData.getContainerId() != null && (containerData.getContainerId() != null && containerData.getContainerId() == JsonQuery.ADD_MUSIC_ID))) {
                                    break;
                                } else {
                                    // Archived tags get the archived label as their subtitle.
                                    if (containerData.getContainerType().equals(ContainerType.TAGS)) {
                                        if (JsonLookup.isTagArchived(containerData)) {
                                            subtitleText = Application.getContext().getResources().getString(R.string.ib_tag_archived);
                                        }
                                    }
                                }
                                break;
                            case ALBUM:

                                //Checking for add music button not to do anything on it
                                if (containerData.getContainerId() == null || containerData.getContainerId() == JsonQuery.ADD_MUSIC_ID) {
                                    break;
                                }

                                Integer discNumber = JsonLookup.getAlbumDisc(containerData.getContainerId());
                                Boolean isMultiDiscAlbum = JsonLookup.getIsMultiDiscAlbum(containerData.getContainerId());
                                // A disc number above 1, or an album flagged as multi-disc, gets
                                // disc text; disc 2, for example, formats the template with 2.
                                // Tile mode and list mode use different templates.
                                if (discNumber > 1 || isMultiDiscAlbum) {
                                    if (Application.preferences().getTileMode()) {
                                        discNumberText = String.format(Application.getContext().getResources().getString(R.string.container_disc_number), discNumber);
                                    } else {
                                        discNumberText = String.format(Application.getContext().getResources().getString(R.string.container_list_disc_number), discNumber);
                                    }
                                }
                                break;
                        }

                        // Runs after the text steps, so an archived tag shows only the archived
                        // subtitle and its info text is cleared.
                        if (containerData.getContainerType().equals(ContainerType.TAGS)) {
                            if (JsonLookup.isTagArchived(containerData)) {
                                subtitleText = Application.getContext().getResources().getString(R.string.ib_tag_archived);
                                additionalInfoText = "";
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        // A cancelled task never reaches the listener, even if doInBackground ran to the end.
        if (listener != null && !isCancelled()) {
            listener.onComplete(tracks, cacheStateItem, artworkIds, trackCount, albumCount, jukeboxCount, containsPlaying, containsExact, sharedPlaylistId, additionalInfoText, discNumberText, subtitleText);
        }
    }

}
