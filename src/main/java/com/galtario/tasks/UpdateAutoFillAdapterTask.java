/*
 * Builds autocomplete suggestions from the library tables. Mode 0 walks album ids and labels each
 * one as album by artist, and any other mode walks artist ids. Each name is looked up through
 * JsonLookup and kept when it starts with the search text, ignoring case. onPostExecute then hands
 * the collected list to the listener.
 */
package com.galtario.tasks;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;
import com.galtario.types.AutoFillData;

import java.util.ArrayList;
import java.util.List;

public class UpdateAutoFillAdapterTask extends AsyncExecutor {

    public interface UpdateAutoFillAdapterListener {
        void onComplete(List<AutoFillData> list);
    }

    /**
     * Filled in doInBackground and then passed to the listener as this same list instance.
     */
    private final List<AutoFillData> newValueList = new ArrayList<>();

    private final UpdateAutoFillAdapterListener listener;
    private final int mode;
    private final String search;

    public UpdateAutoFillAdapterTask(int mode, String search, UpdateAutoFillAdapterListener listener) {
        this.mode = mode;
        this.search = search;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        // Load either album or artist ids, depending on the mode
        Object[] libraryData;

        if (mode == 0) {
            // Album by artist
            libraryData = ProviderHelper.getTable("albums").keySet().toArray();
        } else {
            // Artist only
            libraryData = ProviderHelper.getTable("artists").keySet().toArray();
        }

        if (libraryData != null) {
            for (final Object objectId : libraryData) {
                // Cancellation is checked once per id, so a cancelled search stops early and keeps
                // whatever matches it had already collected.
                if (isCancelled()) {
                    return;
                }

                // The resulting value is used for the name lookups and also as the suggestion's
                // id.
                final Long value = LongUtil.validateLong(objectId);

                String name;
                String extraInformation;

                if (mode == 0) {
                    final String albumName = JsonLookup.getAlbumNameFromId(value);
                    final String artistName = JsonLookup.getArtistNameFromId(JsonLookup.getArtistIdFromAlbumId(value));
                    name = albumName;
                    // For example, album X by artist Y gives the name X and the extra text "X by
                    // Y". In artist mode both fields hold the artist name.
                    extraInformation = albumName + " by " + artistName;
                } else {
                    name = JsonLookup.getArtistNameFromId(value);
                    extraInformation = name;
                }

                // Queries shorter than two characters match nothing, although the lookups above
                // still run for every id. For the search "ab", the name "Abbey Road" matches
                // because both sides are lowercased, but "Cabaret" does not, since only prefixes
                // count.
                if (this.search.length() >= 2) {
                    if (name.toLowerCase().startsWith(this.search.toLowerCase())) {
                        this.newValueList.add(new AutoFillData(value, name, extraInformation));
                    }
                }
            }
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {
            listener.onComplete(newValueList);
        }
    }
}
