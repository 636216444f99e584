/*
 * Saves one named preference value on the server and passes the reply to Api.updateFromResponse.
 * The listener receives the success flag and the whole response, which is null when the call
 * returned nothing.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class SetPreferenceTask extends AsyncExecutor {
	private final SetPreferenceListener listener;
	private final String preference;
	private final String value;
	private SimpleResponse simpleResponse;

	public SetPreferenceTask(String preference, String value, SetPreferenceListener listener) {
		this.preference = preference;
		this.value = value;
		this.listener = listener;
	}

    @Override
    public void doInBackground() {
		// Runs the base class's background work before the token check and the request.
		super.doInBackground();
		
		OAuth.validateTokenOrRefresh();
		simpleResponse = Application.api().setPreference(preference, value);
		Api.updateFromResponse(simpleResponse);
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();
		if (listener != null) {
			listener.onComplete(simpleResponse != null && simpleResponse.isSuccess(), simpleResponse);
		}
	}

    public interface SetPreferenceListener {
		void onComplete(boolean success, SimpleResponse simpleResponse);
	}
}
