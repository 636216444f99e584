/*
 * Deletes tracks on the server: the container's selected tracks or, when none are selected, the
 * tracks JsonQuery returns for it. Before the request it removes them from the queue and the cache
 * and notes whether the current song is among them. After success it marks them trashed through
 * JsonUpdate and stores the library update time. onPostExecute starts a SaveJsonTask on success,
 * unloads the current track if flagged and hands the response to the listener.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;

public class TrashTrackTask extends AsyncExecutor {
	private final ContainerData containerData;
	private final TrashTrackListener listener;
	/**
	 * Set in doInBackground and read in onPostExecute; it depends only on the ids, not on whether
	 * the deletion succeeded.
	 */
	private boolean unloadTrack = false;
	private SimpleResponse response;

	public TrashTrackTask(ContainerData containerData, TrashTrackListener listener) {
		this.containerData = containerData;
		this.listener = listener;
	}

	public SimpleResponse getResponse() {
		return response;
	}

	@Override
	public void doInBackground() { 
		OAuth.validateTokenOrRefresh();

		Object[] trackIds;
		List<Long> trackIdList = new ArrayList<Long>();

		// With tracks 5 and 9 selected only those two are deleted; with no selection the query's
		// full list is used.
		if (!containerData.getSelectedTrackIds().isEmpty()) {
			trackIds = containerData.getSelectedTrackIds().toArray(new Object[0]);
		} else {
			trackIds = JsonQuery.getTracks(containerData, null, true, true, false);
		}


		SongParcelable currentTrack = Application.player().getCurrentSong();


		for (Object trackId : trackIds) {
			Long id = LongUtil.validateLong(trackId);
			trackIdList.add(id);

			// With the current song's id among the trashed ids, the player unloads that track once
			// the task completes.
			if (currentTrack != null && currentTrack.getTrackId().equals(id)) {
				unloadTrack = true;
			}
		}

		// Queue and cache removal happen before the server call and whatever its result.
		Application.queue().remove(trackIds, null);
		Application.cache().remove(trackIdList, false);

		response = Application.api().deleteTracks(trackIdList);

        Api.updateFromResponse(response);
		
		if (response != null && response.isSuccess()) {
			JsonUpdate.trashTracks(trackIdList);			
			long currentTime = getResponse().getStatus().getLastModifiedDate().getTime();
			Application.preferences().setLibraryLastUpdated(currentTime);
		}
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();
		if (response != null && response.isSuccess()) {
			new SaveJsonTask(null).execute();
		}
		// Unloads even when the server call failed, because the flag was set from the ids alone.
		if (unloadTrack) {
			Application.player().unloadTrack(false, true);
		}
		if (listener != null) {
			listener.onComplete(response);
		}	
	}

    public interface TrashTrackListener {
		void onComplete(SimpleResponse response);
	}
}
