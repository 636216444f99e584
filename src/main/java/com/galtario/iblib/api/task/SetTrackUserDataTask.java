/*
 * Sends one item of per-track user data (a type, name and value, plus a boxed id) to
 * setTrackUserData, then passes the reply to Api.updateFromResponse. The listener receives only
 * the response, with no success flag, so it must check for null and isSuccess itself.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SetTrackUserDataResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class SetTrackUserDataTask extends AsyncExecutor {
	private SetTrackUserDataListener listener;
	private SetTrackUserDataResponse response;
	private long trackId;
	private String type;
	private String name;
	private String value;
	/**
	 * Boxed, unlike trackId, so it can hold null; the value is passed to the API without a check.
	 */
	private Long id;
	
	
	
	public SetTrackUserDataTask(Long id, long trackId, String type, String name, String value, SetTrackUserDataListener listener) {
		this.id = id;
		this.trackId = trackId;
		this.type = type;
		this.name = name;
		this.value = value;
		this.listener = listener;
	}
	
	
    @Override
    public void doInBackground() {
		super.doInBackground();
		
		OAuth.validateTokenOrRefresh();
		response = Application.api().setTrackUserData(id, trackId, type, name, value);
		Api.updateFromResponse(response);
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();
		if (listener != null) {
			listener.onComplete(response);
		}
	}

	public interface SetTrackUserDataListener {
		void onComplete(SetTrackUserDataResponse response);
	}
}
