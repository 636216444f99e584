/*
 * Sorts all playlists by name and pushes the new order both locally and to the server.
 * doInBackground reads the ignored-prefix list, collects the playlist ids, sorts them by their
 * names with leading prefixes removed, writes the order into the local JSON data, starts a save
 * task, and then sends the same order to the API. On a successful response, the server's
 * last-modified time becomes the library's last-updated time. onPostExecute hands the stored
 * response, which may be null, to the listener.
 */
package com.galtario.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AlphabetizePlaylistsTask extends AsyncExecutor {

    private SimpleResponse response;
    String[] ignoreList;
    private AlphabetizePlaylistsListener listener;

    public AlphabetizePlaylistsTask(AlphabetizePlaylistsListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        // The built-in determiners stay in use if the preference can't be read or split; that
        // failure is logged silently and the sort still runs.
        ignoreList = StringUtil.determiners;
        try {
            ignoreList = Application.preferences().getIgnorePrefixList().split(",");
        } catch (Exception e) {
            Application.log().silentFail(e);
        }

        Object[] playlistObj = JsonQuery.getPlaylists(ContainerData.createPlaylistContainer(null), true, false, false);
        List<Long> playlistIds = new ArrayList<>();

        for (Object o : playlistObj) {
            Long id = LongUtil.validateLong(o);
            // Only ids above zero are kept, so entries that don't validate never reach the local
            // reorder or the API call.
            if (id > 0)
                playlistIds.add(id);
        }

        // Each comparison looks up both playlist names again, strips ignored leading words and
        // punctuation with deDeterminer, then compares without regard to case.
        Collections.sort(playlistIds, (lhs, rhs) -> {
            String leftName = JsonLookup.getPlaylistName(lhs.toString());
            String rightName = JsonLookup.getPlaylistName(rhs.toString());
            String left = StringUtil.deDeterminer(leftName, ignoreList, StringUtil.punctuationPattern);
            String right = StringUtil.deDeterminer(rightName, ignoreList, StringUtil.punctuationPattern);
            return left.compareToIgnoreCase(right);
        });


        JsonUpdate.reorderPlaylist(playlistIds.toArray());
        new SaveJsonTask(null).execute();

        // The response is kept in a field because onPostExecute reads it after the background work
        // ends.
        response = Application.api().reorderPlaylist(playlistIds);
        Api.updateFromResponse(response);
        // The last-updated preference changes only when the response is non-null and successful.
        if (response != null && response.isSuccess()) {
            Date serverUpdated = response.getStatus().getLastModifiedDate();
            long serverTime = serverUpdated.getTime();
            Application.preferences().setLibraryLastUpdated(serverTime);
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            listener.onComplete(response);
        }
    }

    /**
     * <p><b>Callback once alphabetizing the playlists has completed</b></p>
     * <ul>
     * <li>Methods:
     *     <ul>
     * <li>void onComplete(SimpleResponse response)</li>
     *     </ul>
     * </li>
     * </ul>
     */
    public interface AlphabetizePlaylistsListener {

        /**
         * The action to take once alphabetizing the playlists are complete
         *
         * @param response The response from the server
         */
        void onComplete(SimpleResponse response);

    }

}
