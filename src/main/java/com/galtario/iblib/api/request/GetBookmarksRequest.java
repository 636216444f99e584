package com.galtario.iblib.api.request;

/**
 * Counterpart of SetBookmarksRequest; only the mode is sent.
 */
public class GetBookmarksRequest extends BaseRequest {

    public GetBookmarksRequest() {
        super("getbookmarks");
    }
}
