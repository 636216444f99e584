package com.galtario.tasks;

import android.content.Context;

import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.StringUtil;

import java.util.List;

/**
 * Builds the runtime text for the given adapter data and container with StringUtil.getRuntime in
 * the background.
 */
public class CalculateRuntimeTask extends AsyncExecutor {

    /**
     * Starts as an empty string, so the listener gets "" rather than null if the result was never
     * set.
     */
    private String runtime = "";

    private ContainerData containerData;
    private List<Object> adapterData;
    /**
     * The context is held by this task until it completes.
     */
    private Context context;

    private CalculateRuntimeListener listener;

    public CalculateRuntimeTask(ContainerData containerData, List<Object> adapterData, Context context, CalculateRuntimeListener listener){
        this.listener = listener;
        this.containerData = containerData;
        this.adapterData = adapterData;
        this.context = context;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        runtime = StringUtil.getRuntime(context, adapterData, containerData);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // The callback here is complete, not onComplete as in the other tasks.
        if (listener != null){ listener.complete(runtime); }
    }

    /**
     * <p><b>Callback for calculating the runtime of the container</b></p>
     * <ul>
     * <li>Methods:
     *     <ul>
     * <li>void complete(String runtime)</li>
     *     </ul>
     * </li>
     * </ul>
     */
    public interface CalculateRuntimeListener {

        /**
         * The actions to take once the container runtime query completes
         *
         * @param runtime The total runtime of the active container
         */
        void complete(String runtime);

    }

}
