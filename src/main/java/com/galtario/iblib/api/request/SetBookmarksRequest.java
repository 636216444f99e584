/*
 * Sends a map of Bookmark objects keyed by Long under "bookmarks" and passes "setbookmarks" to
 * BaseRequest.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.smartPause.Bookmark;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Request to send bookmarks to the server
 */
public class SetBookmarksRequest extends BaseRequest {

    /**
     * The caller's map is kept and returned by reference, so later writes to it change what gets
     * serialized; Gson writes the Long keys as JSON object names in string form.
     */
    @SerializedName("bookmarks")
    private ConcurrentHashMap<Long, Bookmark> bookmarks;

    public ConcurrentHashMap<Long, Bookmark> getBookmarks() {
        return bookmarks;
    }

    public SetBookmarksRequest(ConcurrentHashMap<Long, Bookmark> bookmarks) {
        super("setbookmarks");
        this.bookmarks = bookmarks;
    }
}
