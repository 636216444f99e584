/*
 * Loads the user's bookmarks from the server and passes the response to Api.updateFromResponse. It
 * replaces the stored messages with any messages the response carries. onPostExecute tells an
 * optional listener whether a response exists and succeeded, and passes the response itself.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.BookmarksResponse;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class GetBookmarksTask extends AsyncExecutor {
    public static final String TAG = "GetBookmarks";

    private final GetBookmarksListener listener;

    private BookmarksResponse bookmarksResponse;

    public GetBookmarksTask(GetBookmarksListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        bookmarksResponse = Application.api().getBookmarks();
        Api.updateFromResponse(bookmarksResponse);

        // Messages are replaced whenever the response has them, even if it did not succeed.
        if (bookmarksResponse != null && bookmarksResponse.getMessages() != null) {
            Messages.replace(bookmarksResponse.getMessages());
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        // A null response counts as failure, and the listener then gets false and null.
        boolean isSuccess = bookmarksResponse != null && bookmarksResponse.isSuccess();

        if (listener != null) {
            listener.onComplete(isSuccess, bookmarksResponse);
        }

    }

    public interface GetBookmarksListener {
        void onComplete(boolean success, BookmarksResponse bookmarksResponse);
    }

}
