package com.galtario.iblib.queue.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.Locale;

/**
 * Adds a container's tracks to the play queue. The wider twin of AddTracksToPlayQueueTask: the
 * tracks come from the container (its selection first, then the tracks it carries, else a query).
 * With autoPlay the container replaces the queue (play-next is kept), and the listener is told to
 * start playing the new tracks; otherwise they are appended and the add can be undone.
 */
public class AddToPlayQueueTask extends AsyncExecutor {
    private final AddToPlayQueueListener listener;

    private final boolean autoPlay;
    private final ContainerData containerData;
    private Long[] tracks = new Long[0];

    private String message;
    private boolean playTrack = false;
    private boolean showUndoOption = false;

    public AddToPlayQueueTask(boolean autoPlay, ContainerData containerData, AddToPlayQueueListener listener) {
        this.autoPlay = autoPlay;
        this.containerData = containerData;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        // A selection takes priority. Playlist folders are always queried again, even if tracks
        // were supplied.
        Object[] found;
        if (!containerData.getSelectedTrackIds().isEmpty()) {
            found = containerData.getSelectedTrackIds().toArray(new Long[0]);
        } else if (containerData.getTracks() != null && containerData.getTracks().length > 0
                && !ContainerType.PLAYLIST_FOLDER.equals(containerData.getContainerType())) {
            found = containerData.getTracks();
        } else {
            found = JsonQuery.getTracks(containerData, null, true, true, false);
        }
        tracks = LongUtil.toList(found).toArray(new Long[0]);

        if (isCancelled() || tracks.length == 0) {
            return;
        }

        if (autoPlay) {
            Application.queue().clearQueueOnly();
        }
        int actuallyAdded = Application.queue().add(tracks, QueueType.QUEUE);
        // A single track always gets a message. For several, the message stays null when nothing
        // was added.
        if (tracks.length == 1)
            message = "Track added to the Play Queue";
        else {
            if (actuallyAdded != 0)
                message = String.format(Locale.getDefault(), "%d tracks added to the Play Queue", actuallyAdded);
        }
        playTrack = autoPlay;
        showUndoOption = !autoPlay && actuallyAdded > 0;
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null && !isCancelled()) {
            listener.onComplete(message, tracks, playTrack, showUndoOption);
        }
    }

    public interface AddToPlayQueueListener {
        /**
         * @param playTrack      the tracks replaced the queue and should start playing
         * @param showUndoOption the tracks were appended and the add can be undone
         */
        void onComplete(String message, Long[] tracks, boolean playTrack, boolean showUndoOption);
    }
}
