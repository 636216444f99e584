/*
 * Server settings decoded by Gson. The artwork server and both polling intervals go through
 * ServerResponseValidator on every read, not once at decode time. The streaming server and
 * achievements are returned as stored.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.network.ServerResponseValidator;

public class Settings {

    @SerializedName("fast_polling")
    private Integer fastPolling;

    @SerializedName("slow_polling")
    private Integer slowPolling;

    @SerializedName("artwork_server")
    private String artworkServer;

    @SerializedName("streaming_server")
    private String streamingServer;

    @SerializedName("achievements")
    private Achievement[] achievements;

    /**
     * Private, so only Gson decoding or code inside this class creates instances. The streaming
     * server and achievements stay null here.
     */
    private Settings(String artworkServer, int slowPolling, int fastPolling) {
        this.artworkServer = artworkServer;
        this.slowPolling = slowPolling;
        this.fastPolling = fastPolling;
    }

    public String getArtworkServer() {
        return ServerResponseValidator.validateArtworkServer(artworkServer);
    }

    public int getSlowPolling() {
        return ServerResponseValidator.validateSlowPolling(slowPolling);
    }

    public int getFastPolling() {
        return ServerResponseValidator.validateFastPolling(fastPolling);
    }

    /**
     * Unlike the artwork server, returned raw with no validation, so it may be null.
     */
    public String getStreamingServer() {
        return streamingServer;
    }

    public Achievement[] getAchievements() {
        return this.achievements;
    }
}
