/*
 * Loads the track rows for a container in doInBackground and passes them to the listener in
 * onPostExecute. A jukebox container reads the app queue rotated; any other container type is
 * queried through JsonQuery.
 */
package com.galtario.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.AsyncExecutor;

public class UpdateListTask extends AsyncExecutor
{
    private final UpdateListListener updateListAsyncTaskListener;
    private final ContainerData containerData;
    /**
     * Written only in doInBackground and read in onPostExecute, so it holds the most recent load.
     */
    private Object[] data;

    public UpdateListTask(ContainerData containerData, UpdateListListener updateListAsyncTaskListener)
    {
        this.updateListAsyncTaskListener = updateListAsyncTaskListener;
        this.containerData = containerData;
    }

    @Override
    public void doInBackground()
    {
        // getContainerType must not return null, or equals throws.
        if (containerData.getContainerType().equals(ContainerType.JUKEBOX))
        {
            data = Application.queue().getRotatedQueue(true);
        }
        else
        {
            data = JsonQuery.getTracks(containerData, null, true, true, false);
        }
    }

    @Override
    public void onPostExecute()
    {
        // The listener must be non-null; unlike the MD5 task, there is no null check here.
        updateListAsyncTaskListener.onPostExecute(data);
    }

    public interface UpdateListListener
    {
        void onPostExecute(Object[] data);
    }
}
