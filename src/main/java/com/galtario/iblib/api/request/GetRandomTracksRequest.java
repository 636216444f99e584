package com.galtario.iblib.api.request;

/**
 * Asks for a random selection of the library's tracks; only the mode is sent.
 */
public class GetRandomTracksRequest extends BaseRequest {

    public GetRandomTracksRequest() {
        super("random_tracks");
    }
}
