/*
 * Uploads the bookmark list held by Application.smartPause() and applies the reply inside
 * doInBackground. The reply goes to Api.updateFromResponse, its bookmarks last-modified value is
 * stored in preferences, and any returned messages are passed to Messages.replace. onPostExecute
 * only reports the success flag and the raw response, which may be null, to the listener.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class SetBookmarksTask extends AsyncExecutor {
    public static final String TAG = "SetBookmarks";
    private final SetBookmarksListener listener;
    private SimpleResponse simpleResponse;

    public SetBookmarksTask(SetBookmarksListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {		
		OAuth.validateTokenOrRefresh();
				
		simpleResponse = Application.api().setBookmarks(Application.smartPause().getBookmarks());

        Api.updateFromResponse(simpleResponse);
		
		// All follow-up work is skipped when the call returned null.
		if (simpleResponse != null) {
			// Both the status and its timestamp are checked because either may be absent; the
			// stored value is then left as it was.
			if (simpleResponse.getStatus() != null && simpleResponse.getStatus().getBookmarksLastModified() != null) {
				Application.preferences().setBookmarksLastUpdated(simpleResponse.getStatus().getBookmarksLastModified());
			}

			if (simpleResponse.getMessages() != null) {
				Messages.replace(simpleResponse.getMessages());
			}
		}
	}

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {
            listener.onComplete(simpleResponse != null && simpleResponse.isSuccess(), simpleResponse);
        }
    }

    public interface SetBookmarksListener {
        void onComplete(boolean success, SimpleResponse result);
    }
}
