/*
 * Deletes one tag on the server and, only when the server reports success, removes it from the
 * local JSON store and saves the server's last-modified time as the library's last-updated value.
 * doInBackground stores the response in a field, and onPostExecute reads that field to tell an
 * optional listener the outcome.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class DeleteTagTask extends AsyncExecutor {
    private final DeleteTagListener listener;
    private final Long tagId;

    private SimpleResponse response;

    public DeleteTagTask(Long tagId, DeleteTagTask.DeleteTagListener listener) {
        this.listener = listener;
        this.tagId = tagId;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();
        response = Application.api().deleteTag(tagId);
        Api.updateFromResponse(response);

        if (response != null && response.isSuccess()) {
            JsonUpdate.deleteTag(tagId.toString());
            // Uses the server's last-modified time in milliseconds, not a device time.
            long responseLastModified = response.getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(responseLastModified);
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {
            // With no response, the listener gets false and an empty string instead of a message.
            String message = response != null ? response.getMessage() : "";
            listener.onComplete(response != null && response.isSuccess(), message);
        }
    }

    public interface DeleteTagListener {
        void onComplete(boolean success, String message);
    }

}
