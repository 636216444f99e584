/*
 * Collects, in the background, every track contained in a list of adapter entries that share one
 * container type. Each entry becomes its own ContainerData, JsonQuery.getTracks is run on it, and
 * all results are appended in entry order into trackIds. onPostExecute then hands that array to
 * the optional listener. Duplicates are kept, so a track found under two entries appears twice. A
 * null adapterData gives an empty array.
 */
package com.galtario.iblib.database.task;

import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Given a set of container IDs get the list of all contained tracks.
 */
public class GetTracksFromContainerTask extends AsyncExecutor {

    public interface GetTracksFromContainerListener {
        void onComplete(Object[] trackIds);
    }

    private final ContainerData containerData;
    private final List<Object> adapterData;
    private final GetTracksFromContainerListener listener;

    /**
     * Filled by doInBackground. It stays null if that method never runs.
     */
    private Object[] trackIds;
    /**
     * The same tag selection is passed to every per-entry query.
     */
    private TagSelection tagSelection;

    public GetTracksFromContainerTask(ContainerData containerData, List<Object> adapterData, TagSelection itemTagSelection, GetTracksFromContainerListener listener) {
        this.containerData = containerData;
        this.adapterData = adapterData;
        this.listener = listener;
        this.tagSelection = itemTagSelection;
    }

    @Override
    public void doInBackground() {
        List<Object> tracks = new ArrayList<>();
        if (adapterData != null) {
            for (int i=0; i<adapterData.size(); i++) {
                ContainerData container;
                // The check uses the shared containerData type, so every entry in one run takes
                // the same branch.
                if (containerData.getContainerType().equals(ContainerType.DATE_ADDED) || containerData.getContainerType().equals(ContainerType.GENRE)) {
                    // These are different as they aren't a "real" container, rather we're just
                    // potentially getting subsets of unrelated stuff based on the text they contain.
                    // So we need to treat them a bit differently.
                    container = containerData.copy();
                    // The entry's text becomes the only filter argument. For example, an entry
                    // "Rock" gives the filter list ["Rock"].
                    List<String> filterArgs = Collections.singletonList(adapterData.get(i).toString());
                    container.setFilterArgs(filterArgs);
                }
                else {
                    // For other container types, the entry is converted with LongUtil.validateLong
                    // and promoted from the shared container to that id.
                    container = containerData.promote(LongUtil.validateLong(adapterData.get(i)));
                }
                // The returned array is wrapped in a list so addAll can append it in its original
                // order.
                ArrayList<Object> list = new ArrayList<>(Arrays.asList(JsonQuery.getTracks(container, tagSelection, true, true, false)));
                tracks.addAll(list);
            }
        }
        // toArray with a zero-length array yields an Object[] sized to the collected count. It is
        // empty when nothing was found.
        trackIds = tracks.toArray(new Object[0]);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // Without a listener, the collected ids are simply dropped.
        if (listener != null)
            listener.onComplete(trackIds);
    }

}
