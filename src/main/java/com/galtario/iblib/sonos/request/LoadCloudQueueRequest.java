/*
 * Request body that points a player at a cloud queue. It gives the queue base URL, the item to
 * start from with its track metadata and start position, an authorization string, whether to play
 * once loading finishes, and a queue version.
 */
package com.galtario.iblib.sonos.request;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.sonos.model.TrackMetadata;

@SuppressWarnings("unused")
public class LoadCloudQueueRequest {


    @SerializedName("trackMetadata")
    TrackMetadata trackMetadata;

    @SerializedName("itemId")
    String itemId;

    @SerializedName("positionMillis")
    Long positionMillis;

    @SerializedName("queueBaseUrl")
    String queueBaseUrl;

    /**
     * Sent as a plain string rather than an HttpAuthorization object, so the caller must encode
     * any structure in it beforehand.
     */
    @SerializedName("httpAuthorization")
    String httpAuthorization;

    @SerializedName("playOnCompletion")
    Boolean playOnCompletion;

    @SerializedName("queueVersion")
    Long queueVersion;

    /**
     * Each argument is stored as given; Gson leaves null Long or Boolean values out of the output
     * by default.
     */
    public LoadCloudQueueRequest(TrackMetadata trackMetadata, String itemId, Long positionMillis, String queueBaseUrl, String httpAuthorization, Boolean playOnCompletion, Long queueVersion) {
        this.trackMetadata = trackMetadata;
        this.itemId = itemId;
        this.positionMillis = positionMillis;
        this.queueBaseUrl = queueBaseUrl;
        this.httpAuthorization = httpAuthorization;
        this.playOnCompletion = playOnCompletion;
        this.queueVersion = queueVersion;
    }
}
