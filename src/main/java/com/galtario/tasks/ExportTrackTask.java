/*
 * Exports tracks through MediaStoreManager in doInBackground. It uses the selected track ids when
 * any ids are selected, and otherwise the container's own id when the container is a single track.
 * A track already fully cached is exported from a path taken from MediaStore or from the cache
 * location. The listener then gets the export message once per exported track, from doInBackground
 * rather than onPostExecute. A track that isn't cached is only queued for caching.
 */
package com.galtario.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.AsyncExecutor;

public class ExportTrackTask extends AsyncExecutor {

    public static final String TAG = "ExportTrackTask";

    private ContainerData containerData;

    private ExportTrackListener listener;

    String message = "";


    public ExportTrackTask(ContainerData containerData,  ExportTrackListener listener) {
        this.containerData = containerData;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        // A selection takes priority; the container id is used only when nothing is selected and
        // the container type is TRACK.
        if (!containerData.getSelectedIds().isEmpty()){
            for (int i = 0; i < containerData.getSelectedTrackIds().size(); i ++){
                saveTrack(containerData.getSelectedTrackIds().get(i));
            }
        } else if (containerData.getContainerType().equals(ContainerType.TRACK)){
            saveTrack(containerData.getContainerId());
        }
    }

    private void saveTrack(Long id){
        if (Application.cache().containsTrackFinished(id)){
            String path;
            if(Application.preferences().getUseMediaStore()) {
                path = MediaStoreManager.getPath(id.toString(), false);
                Application.log().addGeneral(TAG, "Got track path from mediastore: " + path, DebugLogLevel.INFO);
            } else {
                // The "file:" scheme text is stripped so that export receives a plain file path.
                path = Application.cache().getLocationUri(id, true).toString().replace("file:", "");
                Application.log().addPlayer(TAG, "Got track path from cache: " + path, DebugLogLevel.INFO);
            }
            message = MediaStoreManager.export(id, path, false);
            if (listener != null){ listener.onComplete(message); }
        } else {
            // An uncached track is only added to the cache; no export and no callback happen for
            // it on this run.
            Application.cache().add(id, true, false, false, true);
        }
    }


    public interface ExportTrackListener {

        /**
         * The actions to take once the track has been exported
         *
         * @param message The error/completion message for the export task
         */
        void onComplete(String message);

    }

}
