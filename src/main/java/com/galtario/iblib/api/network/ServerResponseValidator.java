package com.galtario.iblib.api.network;

import com.galtario.iblib.api.Api;

import java.util.Date;

/**
 * Gives a usable value for every response field that the server may leave out or send empty, so
 * the getters that use it never return null.
 */
public class ServerResponseValidator {

    public static final String DEFAULT_MESSAGE = "";
    public static final String DEFAULT_ARTWORK_SERVER = "https://artwork.galtario.com";

    public static boolean validateResult(boolean result) {
        return result;
    }

    public static String validateMessage(String message) {
        return message != null ? message : DEFAULT_MESSAGE;
    }

    public static String validateArtworkServer(String artworkServer) {
        return artworkServer != null && !artworkServer.isEmpty() ? artworkServer : DEFAULT_ARTWORK_SERVER;
    }

    /**
     * Seconds; a missing or non-positive value gives Api.DEFAULT_SLOW_POLLING.
     */
    public static int validateSlowPolling(Integer slowPolling) {
        return slowPolling != null && slowPolling > 0 ? slowPolling : Api.DEFAULT_SLOW_POLLING;
    }

    /**
     * Seconds; a missing or non-positive value gives Api.DEFAULT_FAST_POLLING.
     */
    public static int validateFastPolling(Integer fastPolling) {
        return fastPolling != null && fastPolling > 0 ? fastPolling : Api.DEFAULT_FAST_POLLING;
    }

    /**
     * A missing date gives the epoch (0 ms).
     */
    public static Date validateLastModifiedDate(Date lastModified) {
        return lastModified != null ? lastModified : new Date(0);
    }

    /**
     * The server sends the flag as text: "1" or "true" means show.
     */
    public static boolean validateShowWelcomeFlag(String showWelcome) {
        return "1".equals(showWelcome) || "true".equalsIgnoreCase(showWelcome);
    }

    public static boolean validateDropboxLinked(Boolean linked) {
        return linked != null && linked;
    }

    public static String validateDropboxMessage(String message) {
        return message != null ? message : DEFAULT_MESSAGE;
    }
}
