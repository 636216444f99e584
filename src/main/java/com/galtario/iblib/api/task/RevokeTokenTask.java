/*
 * Ends a session by removing it from HomeAudio's session manager and ending it by its UUID. It
 * then asks the server to revoke the token for that UUID and passes the reply to
 * Api.updateFromResponse. The local removal comes first and is not undone if the server call
 * fails, and the listener gets the reply, which may be null.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class RevokeTokenTask extends AsyncExecutor {

    public interface RevokeTokenListener {
        void onComplete(SimpleResponse response);
    }

    private final RevokeTokenListener listener;
    /**
     * Must be non-null, since its UUID is read in the background step.
     */
    private final Session session;

    private SimpleResponse response;

    public SimpleResponse getResponse() {
        return response;
    }

    public RevokeTokenTask(Session session, RevokeTokenListener listener) {
        super();

        this.listener = listener;
        this.session = session;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        HomeAudio.sessionManager.removeSession(session);

        HomeAudio.endSession(session.getSessionUuid());

        response = Application.api().revokeToken(session.getSessionUuid());

        Api.updateFromResponse(response);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {
            listener.onComplete(response);
        }
    }
}
