package com.galtario.iblib.api.request;

/**
 * Body of the library download. Its users serialize it with a plain Gson, so the user id goes out
 * as a number here, not as a string.
 */
public class JsonDatabaseRequest extends BaseRequest {

    public JsonDatabaseRequest() {
        super("library");
    }
}
