/*
 * Asks the server for tracks similar to one track, passing the track id, maximum count, favor
 * value and similar-artists flag unchanged. It then hands the response to Api.updateFromResponse
 * and to an optional listener. No success check happens here, so the listener must handle null or
 * failed responses.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.PlaySimilarTracksResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class PlaySimilarTracksTask extends AsyncExecutor {

    /**
     * These package-private request parameters are set once in the constructor. As boxed types
     * they may be null and are forwarded as they are.
     */
    Long trackId;
    Integer max;
    String favor;
    Boolean similarArtists;

    /**
     * Written in doInBackground and read in onPostExecute.
     */
    PlaySimilarTracksResponse response;

    private PlaySimilarTracksTaskListener listener;

    public PlaySimilarTracksTask(Long trackId, Integer max, String favor, Boolean similarArtists, PlaySimilarTracksTaskListener listener) {
        this.trackId = trackId;
        this.max = max;
        this.favor = favor;
        this.similarArtists = similarArtists;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        OAuth.validateTokenOrRefresh();

        response = Application.api().playSimilarTracks(trackId, max, favor, similarArtists);

        Api.updateFromResponse(response);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            listener.onComplete(response);
        }
    }

    public interface PlaySimilarTracksTaskListener {
        void onComplete(PlaySimilarTracksResponse response);
    }
}
