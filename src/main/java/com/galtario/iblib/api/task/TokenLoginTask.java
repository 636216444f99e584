/*
 * Logs in with a login token without the OAuth validation the other tasks do, then passes the
 * reply to Api.updateFromResponse. If the server reports an authenticated user whose email differs
 * from the one stored in preferences, it calls Application.logoutUser. The listener gets the
 * success flag and the whole response.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.TokenLoginResponse;
import com.galtario.iblib.util.AsyncExecutor;

public class TokenLoginTask extends AsyncExecutor {
	public static final String TAG = "TokenLoginTask";
	private final TokenLoginListener listener;
	private final String loginToken;
	private TokenLoginResponse tokenLoginResponse;

	public TokenLoginTask(String loginToken, TokenLoginListener listener) {
		this.loginToken = loginToken;
		this.listener = listener;
	}

    @Override
    public void doInBackground() {
		tokenLoginResponse = Application.api().tokenLogin(loginToken);
        Api.updateFromResponse(tokenLoginResponse);
		
		if (tokenLoginResponse != null && tokenLoginResponse.isSuccess() && tokenLoginResponse.getAuthenticated()) {
			// equals is called on the response's email, so an authenticated reply must carry a
			// user with a non-null email.
			if (!tokenLoginResponse.getUser().getEmail().equals(Application.preferences().getUserEmail())) {
				Application.logoutUser();
			}
		}
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();
		if (listener != null) {
			listener.onComplete(tokenLoginResponse != null && tokenLoginResponse.isSuccess(), tokenLoginResponse);
		}	
	}

    public interface TokenLoginListener {
		void onComplete(boolean success, TokenLoginResponse response);
	}
}
