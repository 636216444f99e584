/*
 * Adds a map of Bookmark objects keyed by Long, read from "bookmarks", to the shared response
 * fields; getBookmarks returns that map itself.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.smartPause.Bookmark;

import java.util.concurrent.ConcurrentHashMap;

public class BookmarksResponse extends BaseResponse {

    @SerializedName("bookmarks")
    private ConcurrentHashMap<Long, Bookmark> bookmarks;

    public ConcurrentHashMap<Long, Bookmark> getBookmarks() {
        return bookmarks;
    }

    public BookmarksResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }
}
