/*
 * Adds and removes tags on a set of tracks with one server request per tag: every tag to uncheck
 * is handled first, then every tag to check. For each tag it updates the local data through
 * JsonUpdate before calling tagTracks. On success it stores the last-modified time and applies
 * Api.updateFromResponse; on failure it logs an error and moves on to the next tag. Only the last
 * response is kept, so the listener's result reflects the final tag request, not the whole batch.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class TagTracksTask extends AsyncExecutor {
	public static final String TAG = "TagTracksTask";
	private final TagTracksListener listener;
	private final Object[] tagsToCheck;
	private final Object[] tagsToUncheck;
	private final Object[] tracks;
	private SimpleResponse simpleResponse;

	public TagTracksTask(Object[] tagsToCheck, Object[] tagsToUncheck, Object[] tracks, TagTracksListener listener) {
		this.listener = listener;
		this.tagsToCheck = tagsToCheck;
		this.tagsToUncheck = tagsToUncheck;
		this.tracks = tracks;
	}

	@Override
	public void doInBackground() { 
		OAuth.validateTokenOrRefresh();
		
		// Removals run before additions, so a tag that appears in both arrays ends up applied.
		for (Object tagToUncheck : tagsToUncheck) {
			// true is passed for tags being unchecked here and in the API call below; the check
			// loop passes false.
			JsonUpdate.setTagTracks(tagToUncheck.toString(), tracks, true);

			// Each request overwrites simpleResponse, discarding the previous tag's result.
			simpleResponse = Application.api().tagTracks(tagToUncheck, tracks, true);
			if (simpleResponse != null && simpleResponse.isSuccess()) {
				long currentTime = simpleResponse.getStatus().getLastModifiedDate().getTime();
				Application.preferences().setLibraryLastUpdated(currentTime);
				Api.updateFromResponse(simpleResponse);

			} else {
				String msg = "Unable to save unchecked tag (" + tagToUncheck + ") ";
				if (simpleResponse != null) {
					msg += simpleResponse.getMessage();
				} 

				// A failed tag is only logged and the remaining tags are still sent.
				Application.log().addGeneral(TAG, msg, DebugLogLevel.ERROR);
			}
		}
			

		for (Object tagToCheck : tagsToCheck) {
			JsonUpdate.setTagTracks(tagToCheck.toString(), tracks, false);

			simpleResponse = Application.api().tagTracks(tagToCheck, tracks, false);
			if (simpleResponse != null && simpleResponse.isSuccess()) {
				long currentTime = simpleResponse.getStatus().getLastModifiedDate().getTime();
				Application.preferences().setLibraryLastUpdated(currentTime);
				Api.updateFromResponse(simpleResponse);

			} else {
				String msg = "Unable to save tag (" + tagToCheck + ") ";
				if (simpleResponse != null) {
					msg += simpleResponse.getMessage();
				} 

				Application.log().addGeneral(TAG, msg, DebugLogLevel.ERROR);
			}
		}
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();
		if (listener != null) {
			// With both arrays empty no request is made, simpleResponse stays null, and the
			// listener receives false with an empty message.
			String msg = "";
			if (simpleResponse != null) {
				msg = simpleResponse.getMessage();
			}
			listener.onComplete(simpleResponse != null && simpleResponse.isSuccess(), msg);
		}	
	}

	public interface TagTracksListener {
		void onComplete(boolean success, String message);
	}
}
