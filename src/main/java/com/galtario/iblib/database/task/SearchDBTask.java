/*
 * Searches a container in the background and reports the matching ids. If the container has search
 * terms, tracks tagged with them replace the caller's tag selection. getContainer then returns the
 * matching ids. Only when it finds nothing is the trash playlist scanned, counting trashed tracks
 * that fuzzy-match the lower-cased search term. The listener receives the ids, that count and the
 * selection actually used, and it is called only when the task was not cancelled.
 */
package com.galtario.iblib.database.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SearchDBTask extends GetTracksAsyncExecutor {
    public static final String TAG = "SearchDBTask";

    public interface SearchDBListener {
            void onComplete(List<Object> idList, Integer trashedCount, TagSelection tagSelection, boolean isCancelled);
    }
    
    final private String searchTerm;
    final private ContainerData containerData;
    /**
     * Holds an empty list until a non-cancelled search fills it.
     */
    private List<Object> idList = new ArrayList<>();
    private final SearchDBListener listener;
    /**
     * Starts as an empty array so it is never null, even before doInBackground runs.
     */
    Object[] idArray = {};
    /**
     * Stays 0 unless the main search returns no ids.
     */
    private Integer trashedCount = 0;
    TagSelection tagSelection;

    public SearchDBTask(String searchTerm, ContainerData containerData, TagSelection tagSelection, SearchDBListener listener) {
        // The term is lower-cased once here. A null searchTerm throws NullPointerException.
        this.searchTerm = searchTerm.toLowerCase();
        this.containerData = containerData.copy();
        this.listener = listener;
        this.tagSelection = tagSelection;
    }

    @Override
    public void doInBackground() {
        if(!containerData.getSearchTerms().isEmpty()) {
            HashSet<Object> taggedTracks = JsonQuery.getTaggedTracks(containerData.getSearchTerms());
            // An empty tagged set leaves the caller's tagSelection unchanged.
            if(!taggedTracks.isEmpty()) {
                tagSelection = new TagSelection();
                tagSelection.setSelectedTracks(taggedTracks);
            }
        }

        idArray = getContainer(containerData, tagSelection, false);

        // If the task was cancelled, idList stays empty and trashedCount stays 0.
        if (!isCancelled()) {
            idList = new ArrayList<>(Arrays.asList(idArray));

            if (idArray.length == 0) {
                Application.log().addGeneral(TAG, "No tracks found, checking trash for tracks", DebugLogLevel.INFO);

                // The trash is queried as the system trash playlist, using a copy of the search
                // container with its type and id replaced.
                ContainerData trashContainer = this.containerData.copy();
                trashContainer.setContainerType(ContainerType.PLAYLIST);
                trashContainer.setContainerId(SystemPlaylistType.TRASH.getId());
                Object[] trashIds = getTracks(trashContainer, null, false, false);

                for (Object token : trashIds) {
                    // Each trash id is converted to a Long and counted when it fuzzy-matches the
                    // search term. For example, three matching trashed tracks give trashedCount 3.
                    if (isFuzzyMatch(trashContainer, LongUtil.validateLong(token), searchTerm))
                        trashedCount++;
                }
            }
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // Because cancellation is checked here, the isCancelled argument handed to the listener is
        // always false.
        if (listener != null && !isCancelled())
            listener.onComplete(idList, trashedCount, tagSelection, isCancelled());
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        Application.log().addGeneral(TAG, "Search cancelled: " + searchTerm, DebugLogLevel.INFO);
    }
}
