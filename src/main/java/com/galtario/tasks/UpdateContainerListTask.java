/*
 * Loads the items of one container through JsonQuery.getContainer in the background and delivers
 * them to a listener as a list. doInBackground stores the list in a field that onPostExecute
 * reads. When there is no listener, a warning is logged instead.
 */
package com.galtario.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateContainerListTask extends AsyncExecutor {
    public static final String TAG = "UpdateContainerListTask";

    public  interface UpdateContainerListListener {
        void onPostExecute(List<Object> objectList);
    }

    private final ContainerData containerData;
    private final UpdateContainerListListener listener;

    private List<Object> dataList;

    public UpdateContainerListTask(ContainerData containerData, UpdateContainerListListener listener) {
        this.containerData = containerData;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        final Object[] containerList = JsonQuery.getContainer(containerData, false);
        // A null result becomes an empty list, so after doInBackground the listener never receives
        // null.
        if (containerList != null) {
            // The items are copied into an ArrayList because Arrays.asList returns a fixed-size
            // list, and this lets the listener add or remove items.
            dataList = new ArrayList<>(Arrays.asList(containerList));
        } else {
            dataList = new ArrayList<>();
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {
            listener.onPostExecute(dataList);
        } else {
            Application.log().addGeneral(TAG, "Unable to updateListAsyncTaskListener.onPostExecute", DebugLogLevel.WARN);
        }
    }
}
