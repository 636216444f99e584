package com.galtario.tasks;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Runs JsonLookup.getArtistCount in the background and passes the result to the listener.
 */
public class CalculateArtistCountTask extends AsyncExecutor {

    /**
     * Stays 0 if doInBackground did not set it.
     */
    private int count;

    private CalculateArtistCountListener listener;

    public CalculateArtistCountTask(CalculateArtistCountListener listener){
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        count = JsonLookup.getArtistCount();
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null){ listener.onComplete(count); }
    }

    /**
     * <p><b>Callback for the artist count</b></p>
     * <ul>
     * <li>Methods:
     *     <ul>
     * <li>void onComplete(int count)</li>
     *     </ul>
     * </li>
     * </ul>
     */
    public interface CalculateArtistCountListener {

        /**
         * The actions to take once the artist count query is complete
         *
         * @param count The count of artists
         */
        void onComplete(int count);

    }

}
