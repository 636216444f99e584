/*
 * Shows one row per upload item held by the application's upload music manager, with the file
 * path, a percentage text and a progress bar. No data is kept here; each bind and each count query
 * reads the manager again, so the rows show its state as of the last refresh.
 */
package com.galtario.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.upload.UploadItem;

import java.util.concurrent.CopyOnWriteArrayList;

public class UploadMusicProgressAdapter extends RecyclerView.Adapter<UploadMusicProgressAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView itemPath;
        public ProgressBar progressBar;
        public TextView progressText;

        public ViewHolder(View itemView) {
            super(itemView);
            itemPath = itemView.findViewById(R.id.found_music_item_path);
            progressBar = itemView.findViewById(R.id.found_music_item_progress_bar);
            progressText = itemView.findViewById(R.id.found_music_item_progress_text);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // Create a new view
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.found_music_view, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The list is fetched again on every bind; position must fall within it, which relies on
        // getCount matching the size of getAll.
        CopyOnWriteArrayList<UploadItem> uploadList = Application.uploadMusicManager().getAll();
        holder.itemPath.setText(uploadList.get(position).filePath);
        // The text formats progress through the ib_percent string using its toString form, while
        // the bar takes its intValue.
        holder.progressText.setText(holder.progressText.getContext().getString(R.string.ib_percent, uploadList.get(position).progress.toString()));
        holder.progressBar.setProgress(uploadList.get(position).progress.intValue());
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counted from the manager each time, so it changes as soon as the manager's list changes,
        // before any notify call.
        return Application.uploadMusicManager().getCount();
    }

}
