/*
 * Deletes this app's tracks from the MediaStore in batches of up to 2000 rows. It sleeps one
 * second between batches for as long as deleteTracks reports more left. Rows that need user
 * consent throw RecoverableSecurityException. They are collected and handed to a single system
 * delete request launched from the given activity. The listener is notified when the loop ends.
 */
package com.galtario.iblib.cache.tasks;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.Collection;

public class ClearMediaStoreTask extends AsyncExecutor {

	private final Uri mediaUri;
	private final Activity activity;
	private final ClearMediaStoreListener listener;

	public static String TAG = "ClearMediaStoreTask";

	public ClearMediaStoreTask(Uri mediaUri, Activity activity, ClearMediaStoreListener listener) {
		this.mediaUri = mediaUri;
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void doInBackground() {
		super.doInBackground();
		// A null cursor also returns true, so the query is retried every second for as long as it
		// comes back null.
		while (deleteTracks()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}


	@Override
	public void onPostExecute() {
		super.onPostExecute();

		if (listener != null) {
			listener.onComplete();
		}

	}

	/**
	 * Delete a maximum of 2000 tracks.
	 *
	 * @return true if there is something left to remove (more than 2000)
	 */
	private boolean deleteTracks() {

		String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.MediaColumns.RELATIVE_PATH};
		String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + "=?";
		String[] selectionArgs = new String[]{"Music/iBroadcast/"};

		int maxDelete = 2000;
		boolean moreLeft = false;

		try {
			Collection<Uri> deleteRequestUris = new ArrayList<>();

			try (Cursor cursor = Application.getContext().getContentResolver().query(
					mediaUri,
					projection,
					selection,
					selectionArgs,
					null)) {

				if (cursor == null) {
					Application.log().addGeneral(TAG, "Unable to get MediaStore cursor for clearing tracks", DebugLogLevel.WARN);
					return true;
				}

				int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
				int deleted = 0;

				while (cursor.moveToNext()) {
					long id = cursor.getLong(idColumn);
					Uri contentUri = ContentUris.withAppendedId(mediaUri, id);
					try {
						// A null path throws inside this try and is logged by the generic catch,
						// so that row is skipped.
						String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
						if (!path.contains("Music/iBroadcast/")) {
							continue;
						}

						// The same selection is passed again, so a row is only removed while its
						// relative path still matches exactly.
						deleted += Application.getContext().getContentResolver().delete(contentUri, selection, selectionArgs);

					} catch (RecoverableSecurityException recoverableSecurityException) {

						deleteRequestUris.add(contentUri);
						// Queued rows count toward the batch limit. With 2000 hits of which 500
						// are queued, moreLeft is true. If all 2000 are queued, moreLeft stays
						// false, because a new query would return those same rows.
						deleted++;

					} catch (Exception e) {

						Application.log().addGeneral(TAG, "Unable to remove track " + e.getMessage(), DebugLogLevel.WARN);

					}

					// At 2000 the batch stops and reports more left only if some rows were removed
					// directly, so the caller queries again.
					if (deleted == maxDelete) {
						// Stop, and re-do
						moreLeft = deleted > deleteRequestUris.size();
						break;
					}
				}

				cursor.close();

				Application.log().addGeneral(TAG, "Removed or queued for removal " + deleted + " from MediaStore", DebugLogLevel.INFO);

				// Without an activity the queued entries are not requested and stay in the
				// MediaStore. They are requested once, on the last batch.
				if (!moreLeft && !deleteRequestUris.isEmpty() && activity != null) {

					Application.log().addGeneral(TAG, "Requesting permission to delete " + deleteRequestUris.size() + " items from media store.", DebugLogLevel.INFO);

					PendingIntent deleteRequest = MediaStore.createDeleteRequest(Application.getContext().getContentResolver(), deleteRequestUris);
					// The result arrives in the activity's onActivityResult under this request
					// code.
					activity.startIntentSenderForResult(deleteRequest.getIntentSender(), 4326, null, 0, 0, 0);

				}
				return moreLeft;
			}

		} catch (IntentSender.SendIntentException e) {
			Application.log().addGeneral(TAG, "Error clearing cache: " + e.getMessage(), DebugLogLevel.ERROR);
		}
		// Reached only after a SendIntentException. The request is sent only when moreLeft is
		// false, so this returns false and the outer loop stops.
		return moreLeft;
	}

	public interface ClearMediaStoreListener {
		void onComplete();
	}
}
