/*
 * Adds the given track ids to the main play queue on the background step, builds a user message
 * from the result, and afterwards gives that message with the original array to an optional
 * listener.
 */
package com.galtario.iblib.queue.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.Locale;

public class AddTracksToPlayQueueTask extends AsyncExecutor {
    private AddTracksToPlayQueueListener listener;

    private Long[] tracks;

    private String message;
    public AddTracksToPlayQueueTask(Long[] tracks, AddTracksToPlayQueueListener listener) {
        this.tracks = tracks;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        int actuallyAdded = Application.queue().add(tracks, QueueType.QUEUE);
        // A single track always gets the fixed text whatever add returned; for several tracks the
        // message is set only when the returned count is non-zero, otherwise it stays null.
        if (tracks.length == 1)
            message = "Track added to the Play Queue";
        else {
            if (actuallyAdded != 0)
                message = String.format(Locale.getDefault(),"%d tracks added to the Play Queue", actuallyAdded);
        }
        // Runs after the queue has changed, so it sees the newly added tracks.
        Application.player().validateTransition();
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if(listener != null) {
            listener.onComplete(message, tracks);
        }
    }

    public interface AddTracksToPlayQueueListener{
        void onComplete(String message, Long[] tracks);
    }
}
