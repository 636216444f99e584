/*
 * Applies a rating change in AsyncExecutor's background step. The step records the rating through
 * the shared Ratings object, which updates the JSON database and saves the ratings file, and then
 * runs a SaveJsonTask directly in the same step. onPostExecute then calls the listener, if one was
 * given.
 */
package com.galtario.iblib.ratings;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.AsyncExecutor;

public class SetRatingTask extends AsyncExecutor {
		public final static String TAG = "SetRatingTask";
		
		private final SetRatingListener listener;
		private final Long rating;
		private final ContainerData containerData;
		
		public interface SetRatingListener {
			public void onComplete();
		}
		
		public SetRatingTask(ContainerData containerData, Long rating, SetRatingListener listener){
			this.listener = listener;
			this.containerData = containerData;
			this.rating = rating;
		}
		
		@Override
		public void doInBackground(){
			super.doInBackground();
			Application.ratings().setRating(containerData.getContainerId(), rating, containerData.getContainerType());
			SaveJsonTask json = new SaveJsonTask(null);
			json.doInBackground();
		}
		
		@Override
		public void onPostExecute(){
			super.onPostExecute();
			if (listener != null){
				listener.onComplete();
			}
		}
	
}
