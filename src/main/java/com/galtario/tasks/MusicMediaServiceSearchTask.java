/*
 * Runs a media library search and reports the outcome to a listener. The constructor stores the
 * query, extras and listener. doInBackground fills a fresh result list through
 * MusicMediaData.doSearch and records its boolean result, which onPostExecute then passes on, so
 * it relies on doInBackground having run first.
 */
package com.galtario.tasks;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.services.MusicMediaData;

import java.util.ArrayList;

public class MusicMediaServiceSearchTask extends AsyncExecutor {

    public interface MusicMediaServiceSearchListener {
        void onComplete( boolean result, ArrayList<MediaBrowserCompat.MediaItem> searchResponse );
    }

    public final MusicMediaServiceSearchListener listener;

    private final String query;

    private final Bundle extras;

    private ArrayList<MediaBrowserCompat.MediaItem> searchResponse;

    private boolean succeeded;

    public MusicMediaServiceSearchTask(String query, Bundle extras, MusicMediaServiceSearchListener listener) {

        succeeded = false;

        this.listener = listener;

        this.query = query;

        this.extras = extras;
    }

    @Override
    public void doInBackground() {

        // A new list is made on each run, so the listener receives an empty list rather than null
        // when the search finds nothing or fails.
        searchResponse = new ArrayList<>();

        // succeeded stays false unless doSearch returns true.
        if ( MusicMediaData.doSearch( this.query, this.extras, searchResponse ))
            succeeded = true;
    }

    @Override
    public void onPostExecute() {

        super.onPostExecute();

        if ( this.listener != null )
            this.listener.onComplete( succeeded, searchResponse );
    }
}
