/*
 * Sets a playlist's artwork on the server. Only after a successful reply does it mirror the change
 * through JsonUpdate, store the reply's last-modified time as the library update time and start a
 * SaveJsonTask. The listener then gets the success flag and the server message, or an empty string
 * when no response came back.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class SetPlaylistArtworkTask extends AsyncExecutor {
	private final SetPlaylistArtworkListener listener;
	private final Long playlistId;
	private final String artworkId;
	private SimpleResponse simpleResponse;

	public SetPlaylistArtworkTask(Long playlistId, String artworkId, SetPlaylistArtworkListener listener) {
		this.playlistId = playlistId;
		this.artworkId = artworkId;
		this.listener = listener;
	}

    @Override
    public void doInBackground() { 
		OAuth.validateTokenOrRefresh();
		simpleResponse = Application.api().setPlaylistArtwork(playlistId, artworkId);
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();
		if (simpleResponse != null && simpleResponse.isSuccess()) {
			// Unlike SetArtworkTask, this local change waits for server success and is made in
			// onPostExecute rather than in doInBackground.
			JsonUpdate.setPlaylistArtwork(playlistId, artworkId);
			long currentTime = simpleResponse.getStatus().getLastModifiedDate().getTime();
			Application.preferences().setLibraryLastUpdated(currentTime);

			new SaveJsonTask(null).execute();
		}

		if (listener != null) {
			String msg = "";
			if (simpleResponse != null) {
				msg = simpleResponse.getMessage();
			}
			listener.onComplete(simpleResponse != null && simpleResponse.isSuccess(), msg);
		}
	}

    public interface SetPlaylistArtworkListener {
		void onComplete(boolean success, String message);
	}
}
