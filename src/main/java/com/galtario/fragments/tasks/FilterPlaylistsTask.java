/*
 * Filters a list of playlist ids by a case-insensitive substring of their names, looking one level
 * into playlist folders. doInBackground walks originalData. For each positive id that is a folder,
 * it fetches the folder's contents and adds the matching children, then it tests the entry's own
 * name. Results collect in filteredData in that order, and onPostExecute hands them to the
 * listener unless the task was cancelled.
 */
package com.galtario.fragments.tasks;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.task.GetTracksAsyncExecutor;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;

public class FilterPlaylistsTask extends AsyncExecutor {

    String searchTerm;
    List<Object> originalData;
    List<Object> filteredData = new ArrayList<>();
    FilterPlaylistsListener listener;

    public FilterPlaylistsTask(List<Object> originalData, String searchTerm, FilterPlaylistsListener listener) {

        this.originalData = originalData;
        this.searchTerm = searchTerm;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        if (originalData != null) {
            for (int i = 0; i < originalData.size(); i++) {
                // Checked once per top-level entry; a cancelled task stops here, and onPostExecute
                // then skips the listener.
                if (isCancelled()) {
                    return;
                }
                Long playlistId = LongUtil.validateLong(originalData.get(i));
                // Ids of zero or less are skipped entirely.
                if (playlistId > 0) {
                    if (JsonLookup.isPlaylistFolder(playlistId)) {
                        ContainerData containerData = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST_FOLDER, null, playlistId, null, searchTerm);
                        // The folder container carries searchTerm, but each returned entry is
                        // still matched by name below.
                        Object[] folderTracks = new GetTracksAsyncExecutor().getContainer(containerData, null, false);
                        for (Object track : folderTracks) {
                            String trackName = JsonLookup.getPlaylistName(track.toString()).toUpperCase();
                            // Case-insensitive because both sides are upper-cased: the term "rock"
                            // matches a name "Classic Rock". searchTerm must be non-null, and an
                            // empty term matches every name.
                            if (trackName.contains(searchTerm.toUpperCase())) {
                                filteredData.add(LongUtil.validateLong(track));
                            }
                        }
                    }
                    // The folder itself is tested too, so a matching folder appears after its
                    // matching children. A playlist found both inside a folder and at the top
                    // level can appear twice.
                    String name = JsonLookup.getPlaylistName(playlistId.toString()).toUpperCase();
                    if (name.contains(searchTerm.toUpperCase())) {
                        filteredData.add(playlistId);
                    }

                }
            }
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null && !isCancelled()) {
            listener.onComplete(filteredData);
        }
    }

    public interface FilterPlaylistsListener {
        void onComplete(List<Object> data);
    }
}
