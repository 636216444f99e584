/*
 * Asks the server to share a playlist. On success it records the returned public id against the
 * playlist through JsonUpdate, stores the reply's last-modified time as the library update time
 * and starts a SaveJsonTask. The listener has two callbacks: onCreated on success, onFailed
 * otherwise, where the response may be null. getResponse exposes the same result to a caller once
 * the task has run.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SharePlaylistResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class SharePlaylistTask extends AsyncExecutor {
	private SharePlaylistResponse sharePlaylistResponse;

	private final Long playlistId;
	private final SharePlaylistListener listener;

	/**
	 * Null until doInBackground has stored the reply.
	 */
	public SharePlaylistResponse getResponse() {
		return sharePlaylistResponse;
	}

	public SharePlaylistTask(Long playlistId, SharePlaylistListener listener) {
		this.playlistId = playlistId;
		this.listener = listener;
	}

	@Override
	public void doInBackground() {
		OAuth.validateTokenOrRefresh();
		this.sharePlaylistResponse = Application.api().sharePlaylist(this.playlistId);
		Api.updateFromResponse(this.sharePlaylistResponse);
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();

		if (this.sharePlaylistResponse != null && this.sharePlaylistResponse.isSuccess()) {
			long currentTime = this.sharePlaylistResponse.getStatus().getLastModifiedDate().getTime();
			Application.preferences().setLibraryLastUpdated(currentTime);
			// The playlist id is passed as a string key, so playlistId must be non-null here or
			// toString throws.
			JsonUpdate.setSharedPlaylistId(playlistId.toString(), this.sharePlaylistResponse.getPublicId());
			new SaveJsonTask(null).execute();
			if (this.listener != null) {
				listener.onCreated(this.sharePlaylistResponse);
			}
		} else {
			if (this.listener != null) {
				listener.onFailed(this.sharePlaylistResponse);
			}
		}
	}

	public interface SharePlaylistListener {
		void onCreated(SharePlaylistResponse sharePlaylistResponse);

		void onFailed(SharePlaylistResponse sharePlaylistResponse);
	}
}
