/*
 * Lists the storage volumes reported by MediaStoreManager for the media cache, and marks the one
 * stored as the cache location in preferences. The volume list is fetched on construction and
 * again on each notifyDataSetChanged, so every refresh reflects the current volumes. Choosing a
 * different volume shows a progress dialog, stops downloads and runs SetMediaStoreDirectoryTask.
 * When the task completes, the dialog is hidden, the host refreshes its data and the list is
 * rebuilt so the selected icon moves. The hosting activity must implement ActionListener or the
 * constructor throws.
 */
package com.galtario.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.FileUtil;
import com.galtario.tasks.SetMediaStoreDirectoryTask;

import java.util.List;

public class MediaStoreListAdapter extends BaseAdapter {
    public static final String TAG = "MediaStoreListAdapter";

    ActionListener actionListener;
    private Activity activity;
    List<String> volumeList;

    public MediaStoreListAdapter(Activity activity) {
        this.activity = activity;
        if (activity instanceof ActionListener) {
            actionListener = (ActionListener) activity;
        } else {
            throw new RuntimeException("Parent must implement ActionListener");
        }

        loadData();
    }

    /**
     * Reloads the volumes before the base call so getCount and getItem see the new list when the
     * views are redrawn.
     */
    @Override
    public void notifyDataSetChanged() {
        loadData();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return volumeList.size();
    }

    @Override
    public Object getItem(int i) {
        return volumeList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private View view;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);

            if (inflater != null) {
                view = inflater.inflate(R.layout.sd_card_item, null);
            }
        }

        TextView textView = view.findViewById(R.id.sd_card_name);
        TextView space = view.findViewById(R.id.sd_card_space);
        ImageView icon = view.findViewById(R.id.sd_card_selected_icon);

        // A description that contains a hyphen gets an SD card prefix; a name such as X-Y becomes
        // "SD Card: X-Y".
        String name = FileUtil.getCacheMediaStorageDescription(MediaStoreManager.getVolumeNames().get(position));
        if (name.contains("-")) {
            name = "SD Card: " + name;
        }

        textView.setText(name);
        // Free space is not computed here; every row shows the fixed text "n/a".
        space.setText("n/a");

        // Compares the stored location with this row's volume name to decide whether the selected
        // icon is shown.
        if (Application.preferences().getMediaStoreCacheLocation().equals(getItem(position))) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        view.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Storage location", DebugLogLevel.INFO);

            String selectedVolumeName = MediaStoreManager.getVolumeNames().get(position);
            // Tapping the volume already in use does nothing beyond the log line, and no task
            // runs.
            if (selectedVolumeName.equals(Application.preferences().getMediaStoreCacheLocation())) {
                return;
            }

            // The progress dialog is shown before the task starts and is hidden only in the task's
            // completion callback.
            actionListener.showProgressDialog(R.string.ib_changing_cache, null);
            actionListener.stopDownloads(false);

            new SetMediaStoreDirectoryTask(selectedVolumeName, () -> {
                if (actionListener != null) {
                    actionListener.hideProgressDialog();
                    actionListener.refreshData(false);
                }
                // Rebuilds the list from MediaStoreManager so the selected icon follows the new
                // location.
                notifyDataSetChanged();
            }).execute();
        });

        return view;
    }

    private void loadData() {
        volumeList = MediaStoreManager.getVolumeNames();
    }
}
