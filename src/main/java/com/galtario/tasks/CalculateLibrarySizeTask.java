package com.galtario.tasks;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.AsyncExecutor;

/**
 * Runs JsonLookup.getLibrarySize in the background and passes the result to the listener.
 */
public class CalculateLibrarySizeTask extends AsyncExecutor {

    /**
     * A boxed Long starting as null, so the listener may receive null rather than 0.
     */
    private Long size;

    private CalculateLibrarySizeListener listener;

    public CalculateLibrarySizeTask(CalculateLibrarySizeListener listener){
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        size = JsonLookup.getLibrarySize();
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null){ listener.onComplete(size); }
    }

    /**
     * <p><b>Callback once the library size query completes</b></p>
     * <ul>
     * <li>Methods:
     *     <ul>
     * <li>void onComplete(Long size)</li>
     *     </ul>
     * </li>
     * </ul>
     */
    public interface CalculateLibrarySizeListener {

        /**
         * The actions to take once the library size query is complete
         *
         * @param size The library size
         */
        void onComplete(Long size);

    }

}
