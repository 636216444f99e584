/*
 * Adds a container's tracks to the up-next queue. The ids are chosen on the background step,
 * shuffled when the player's shuffle preference is on, and then handed to the queue. The listener
 * receives a count message and the final, possibly shuffled, array.
 */
package com.galtario.iblib.queue.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SetPlayNextQueueTask extends AsyncExecutor {

    private final SetPlayNextQueueListener listener;

    private final ContainerData containerData;
    private Object[] tracks;

    private String message = "";

    public SetPlayNextQueueTask(SetPlayNextQueueListener listener, ContainerData container) {
        this.listener = listener;
        this.containerData = container;
        // container must be non-null; tracks stays null when the container has no track list.
        if(container.getTracks() != null) this.tracks = container.getTracks();
    }

    @Override
    public void doInBackground() {
        // Selected ids take priority over everything else; getSelectedTrackIds must not return
        // null, because isEmpty is called on it.
        if(!containerData.getSelectedTrackIds().isEmpty()) {
            this.tracks = containerData.getSelectedTrackIds().toArray(new Long[0]);
        } else if(tracks == null || tracks.length == 0 || containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)){ //query track list
            this.tracks = JsonQuery.getTracks(containerData, null, true, true, false);
        }

        // The array is shuffled before it is added, so the queue and the listener both get the
        // shuffled order.
        if(Application.preferences().getPlayerShuffle()) {
            List<Object> tracks = new ArrayList<>(Arrays.asList(this.tracks));
            Collections.shuffle(tracks);

            this.tracks = tracks.toArray();
        }

        int addedTracks = Application.queue().add(tracks, QueueType.UP_NEXT);

        // Set message after adding
        if(addedTracks > 0) message = "Added " + addedTracks + " tracks to queue";

    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // Unlike the other tasks, this one has no null check, so the listener must be non-null.
        listener.onComplete(message, tracks);
    }

    public interface SetPlayNextQueueListener {
        void onComplete(String message, Object[] tracks);
    }
}
