package com.galtario.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.smartPause.Bookmark;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

/**
 * Finds the first track of a container that has a smart-pause bookmark, clears that bookmark, and
 * reports it together with the track list that was searched.
 */
public class BookmarksCheckTask extends AsyncExecutor {

    public static final String TAG = "BookmarksCheckTask";

    private BookmarkCheckListener listener;

    private Object[] tracks;
    private ContainerData containerData;

    /**
     * bookmarkedTrackId and bookmarkData are either both null or both set.
     */
    private Long bookmarkedTrackId = null;

    private Bookmark bookmarkData = null;

    public BookmarksCheckTask(ContainerData containerData, Object[] tracks , BookmarkCheckListener listener) {
        this.tracks = tracks;
        this.listener = listener;
        this.containerData = containerData;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        Bookmark bookmark;
        // if the container is a track, we can check that one ID directly
        if (containerData.getContainerType().equals(ContainerType.TRACK_LIST) ||
                containerData.getContainerType().equals(ContainerType.TRACK) ||
                (containerData.getParentContainerType() != null && (
                containerData.getParentContainerType().equals(ContainerType.JUKEBOX) ||
                containerData.getParentContainerType().equals(ContainerType.TRACK_LIST)))){

            // In this branch the container ID is taken as the track ID, and tracks stays as passed
            // in, possibly null.
            Long id = containerData.getContainerId();
            bookmark = Application.smartPause().getPaused(id);
            if (bookmark != null){
                bookmarkedTrackId = id;
                bookmarkData = bookmark;
                // The bookmark is cleared as soon as it is found, so running again for the same
                // track reports nothing.
                Application.smartPause().clearPaused(id);
            }

        } else {
            // otherwise each track of the container is checked until a bookmark is found
            if (tracks == null)
                tracks = JsonQuery.getTracks(containerData, null, true, false, false);

            // When tracks was null it is queried above, and the queried array goes to the listener
            // so the caller can reuse it. Only the first bookmarked track in list order is taken;
            // any later bookmarks stay in place.
            for (Object o : tracks){
                Long id = LongUtil.validateLong(o);
                bookmark = Application.smartPause().getPaused(id);
                if (bookmark != null){
                    bookmarkedTrackId = id;
                    bookmarkData = bookmark;
                    Application.smartPause().clearPaused(id);
                    break;
                }
            }
        }

    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // Logging happens in onPostExecute, only when a bookmark was found.
        if (bookmarkedTrackId != null){
            Application.log().addGeneral(TAG, "Found bookmark for track " + JsonLookup.getTrackTitle(bookmarkedTrackId) + " " + bookmarkedTrackId, DebugLogLevel.INFO);
        }

        if (listener != null){
            listener.onComplete(bookmarkedTrackId, bookmarkData, tracks);
        }
    }

    /**
     * <p><b>Callback for checking for a bookmarked file</b></p>
     * <ul>
     * <li>Methods:
     *     <ul>
     * <li>void onComplete(Long bookmarkedTrackId, Bookmark bookmarkData, Object[] tracks)</li>
     *     </ul>
     * </li>
     * </ul>
     */
    public interface BookmarkCheckListener {

        /**
         * The bookmarked track data, if one was found
         *
         * @param bookmarkedTrackId The bookmarked track ID (or null)
         * @param bookmarkData      The bookmark data (or null)
         * @param tracks            The tracks that were searched
         */
        void onComplete(Long bookmarkedTrackId, Bookmark bookmarkData, Object[] tracks);

    }
}
