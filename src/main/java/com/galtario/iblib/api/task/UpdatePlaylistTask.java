/*
 * Changes a playlist's track list and name. It writes the change locally through JsonUpdate first,
 * then sends updatePlaylist, stores the last-modified time on success and logs the outcome at
 * debug level. The reply is then passed to Api.updateFromResponse. onPostExecute hands the
 * response, possibly null, to the listener, and getTracks and getResponse let a caller read the
 * input tracks and the result.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.UpdatePlaylistResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.List;

public class UpdatePlaylistTask extends AsyncExecutor {
	private static final String TAG = "UpdatePlaylistTask";
	private UpdatePlaylistResponse response;
	private final List<Long> tracks;
	private final String name;
	private final Long playlistId;
	private final UpdatePlaylistListener listener;

	public UpdatePlaylistTask(Long playlistId, List<Long> tracks, String name, UpdatePlaylistListener listener) {
		this.tracks = tracks;
		this.name = name;
		this.playlistId = playlistId;
		this.listener = listener;
	}

	public List<Long> getTracks() {
		return tracks;
	}

	public UpdatePlaylistResponse getResponse() {
		return response;
	}

	@Override
	public void doInBackground() {
		OAuth.validateTokenOrRefresh();

		// A null track list is passed on as null rather than as an empty array; playlistId must be
		// non-null for toString.
		JsonUpdate.updatePlaylist(playlistId.toString(), tracks != null ? tracks.toArray() : null, name);

		response = Application.api().updatePlaylist(playlistId, tracks, name);
		if (response != null && response.isSuccess()) {
			long currentTime = getResponse().getStatus().getLastModifiedDate().getTime();
			Application.preferences().setLibraryLastUpdated(currentTime);
			Application.log().addGeneral(TAG, "Successfully updated tracks to " + playlistId, DebugLogLevel.DEBUG);
		} else {
			Application.log().addGeneral(TAG, "Unable to update playlist " + playlistId, DebugLogLevel.DEBUG);
		}

        // Runs after logging on both success and failure.
        Api.updateFromResponse(response);
	}


	@Override
	public void onPostExecute() {
		super.onPostExecute();
		if (listener != null) {
			listener.onCompleted(response);
		}
	}

    public interface UpdatePlaylistListener {
		void onCompleted(UpdatePlaylistResponse response);
	}
}
