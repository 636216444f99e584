/*
 * Assigns one artwork id to a set of tracks: it records the artwork locally through JsonUpdate for
 * each track, then sends a single setArtwork request with the ids converted to longs.
 * onPostExecute reads the response that doInBackground stored, so it must run after it. On success
 * it stores the server's last-modified time as the library update time and starts a SaveJsonTask.
 * The listener gets a success flag and the server message.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

public class SetArtworkTask extends AsyncExecutor {
	private final SetArtworkListener listener;
	private final Object[] trackIds;
	private final String artworkId;
	private SimpleResponse simpleResponse;

	public SetArtworkTask(Object[] trackIds, String artworkId, SetArtworkListener listener) {
		this.trackIds = trackIds;
		this.artworkId = artworkId;
		this.listener = listener;
	}

    @Override
    public void doInBackground() { 
		OAuth.validateTokenOrRefresh();

        // Has the same length and order as trackIds, so artworks[i] matches trackIds[i]; an empty
        // array still sends one request, with no ids.
        long[] artworks = new long[trackIds.length];
        for (int i = 0; i < trackIds.length; i++) {
        	// The local update happens before the server call and does not depend on its result.
        	JsonUpdate.setTrackArtwork(trackIds[i], artworkId);
			artworks[i] = LongUtil.validateLong(trackIds[i]);
		}
		simpleResponse = Application.api().setArtwork(artworks, artworkId);
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();
		if (simpleResponse != null && simpleResponse.isSuccess()) {
			// Relies on a successful response carrying a status with a last-modified date.
			long currentTime = simpleResponse.getStatus().getLastModifiedDate().getTime();
			Application.preferences().setLibraryLastUpdated(currentTime);

			new SaveJsonTask(null).execute();
		}

		if (listener != null) {
			// Stays an empty string when no response came back at all.
			String msg = "";
			if (simpleResponse != null) {
				msg = simpleResponse.getMessage();
			}
			listener.onComplete(simpleResponse != null && simpleResponse.isSuccess(), msg);
		}
	}

    public interface SetArtworkListener {
		void onComplete(boolean success, String message);
	}
}
