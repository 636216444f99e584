/*
 * Loads a cloud queue into a Sonos session and reports the result to a listener. The constructor
 * captures the session, the track metadata and item, a position in milliseconds, the queue base
 * URL with its HTTP authorization, a play-on-completion flag and a queue version. doInBackground
 * forwards all of them unchanged, in that order, to a single loadCloudQueue call and keeps the
 * result. onPostExecute then logs that result and passes it on.
 */
package com.galtario.iblib.sonos.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sonos.SonosApi;
import com.galtario.iblib.sonos.model.HttpAuthorization;
import com.galtario.iblib.sonos.model.TrackMetadata;
import com.galtario.iblib.sonos.response.LoadCloudQueueResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class LoadCloudQueueTask extends AsyncExecutor
{
    /* * * * * * * *
     *  Constants  *
     * * * * * * * */
    public static final String TAG = "LoadCloudQueueTask";

    /* * * * * * *
     *  Members  *
     * * * * * * */
    LoadCloudQueueResponse loadCloudQueueResponse;
    private final LoadCloudQueueListener listener;

    String sessionId;
    TrackMetadata trackMetadata;
    String itemId;
    /**
     * positionMillis, playOnCompletion and queueVersion are boxed types, so any of them may be
     * null, and that null goes straight into the API call.
     */
    Long positionMillis;
    String queueBaseUrl;
    HttpAuthorization httpAuthorization;
    Boolean playOnCompletion;
    Long queueVersion;

    private final SonosApi sonosApi;

    public LoadCloudQueueTask(String sessionId, TrackMetadata trackMetadata, String itemId, Long positionMillis, String queueBaseUrl, HttpAuthorization httpAuthorization, Boolean playOnCompletion, Long queueVersion, LoadCloudQueueListener in_listener) {
        listener = in_listener;

        sonosApi = new SonosApi();

        this.sessionId = sessionId;
        this.trackMetadata = trackMetadata;
        this.itemId = itemId;
        this.positionMillis = positionMillis;
        this.queueBaseUrl = queueBaseUrl;
        this.httpAuthorization = httpAuthorization;
        this.playOnCompletion = playOnCompletion;
        this.queueVersion = queueVersion;
    }

    public void doInBackground() {
        // Argument order must match loadCloudQueue's parameters; several are Strings, so swapping
        // sessionId, itemId or queueBaseUrl would still compile.
        loadCloudQueueResponse = sonosApi.loadCloudQueue(sessionId, trackMetadata, itemId, positionMillis, queueBaseUrl, httpAuthorization, playOnCompletion, queueVersion);
    }

    public void onPostExecute() {
        super.onPostExecute();

        if (loadCloudQueueResponse != null && loadCloudQueueResponse.isSuccess()) {
            Application.log().addGeneral(TAG, "Sonos cloud queue loaded", DebugLogLevel.INFO);
            this.listener.onComplete(loadCloudQueueResponse);
        } else {
            Application.log().addGeneral(TAG, "error loading cloud queue: " + (loadCloudQueueResponse != null ? loadCloudQueueResponse.getMessage() : "null message"), DebugLogLevel.ERROR);
            // On failure the listener still receives the response, which may be null.
            this.listener.onComplete(loadCloudQueueResponse);
        }
    }

    public interface LoadCloudQueueListener
    {
        void onComplete(LoadCloudQueueResponse response);
    }
}
