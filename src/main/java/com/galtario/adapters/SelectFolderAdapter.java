/*
 * Lets the user walk the file system one directory at a time: path holds the current directory,
 * and the list shows ".." for a readable parent, when one is offered, followed by its
 * subdirectories. Tapping an entry appends its name to path, or strips the last segment for "..",
 * then rebuilds the listing, redraws the whole list and reports the new path to the optional
 * listener.
 */
package com.galtario.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectFolderAdapter extends RecyclerView.Adapter<SelectFolderAdapter.ViewHolder> {

    public static String TAG = "SelectFolderAdapter";

    /**
     * Current directory; changed only by taps and used to rebuild directories.
     */
    private String path;
    /**
     * Replaced by a new list on each load; index 0 is ".." whenever a parent entry is offered.
     */
    List<String> directories;
    private SelectFolderListener listener;

    public interface SelectFolderListener {
        void onSelect(String pathName);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView itemPath;
        public ViewHolder(View itemView) {
            super(itemView);
            itemPath = itemView.findViewById(R.id.directory_folder_path);
        }
    }

    public SelectFolderAdapter(String selectedFolder, SelectFolderListener listener) {
        super();
        path = selectedFolder;
        this.listener = listener;
        loadDirectories();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.directory_folder_layout, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.itemPath.setText(directories.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "itemPath", DebugLogLevel.INFO);
                // ".." is recognised by the row's displayed text, not by its position.
                if (!holder.itemPath.getText().toString().equals("..")) {
                    // The holder's current position is used rather than the bind-time one; a
                    // negative value means the row is no longer bound, so the tap is logged and
                    // ignored without reloading.
                    int bindingAdapterPosition = holder.getBindingAdapterPosition();
                    if (bindingAdapterPosition >= 0) {
                        // e.g. path "/storage/music" and entry "rock" give "/storage/music/rock".
                        path += "/" + directories.get(bindingAdapterPosition);
                    } else {
                        Application.log().addGeneral(TAG, "Unable to find binding adapter position", DebugLogLevel.ERROR);
                        return;
                    }
                } else {
                    // Drops the last segment, e.g. "/storage/music/rock" becomes "/storage/music".
                    path = path.substring(0, path.lastIndexOf("/"));
                }
                loadDirectories();
                // A full refresh is needed because the whole listing was replaced.
                SelectFolderAdapter.this.notifyDataSetChanged();
                if (listener != null) {
                    listener.onSelect(path);
                }
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return directories.size();
    }

    private void loadDirectories() {
        directories = new ArrayList<>();
        File file = new File(path);
        // ".." is offered only when the parent exists, has its own parent and is readable, e.g.
        // "/storage/music" gets ".." (parent "/storage", grandparent "/"), but "/storage" does
        // not, since "/" has no parent.
        if (file.getParentFile() != null &&
                file.getParentFile().getParentFile() != null &&
                file.getParentFile().canRead()) {
            directories.add("..");
        }
        // listFiles returns null when path is not a listable directory, leaving at most ".."; only
        // subdirectories are added, in the order listFiles returns them.
        File[] files = file.listFiles();
        if (files != null) {
            for (File subFile : files) {
                if (subFile.isDirectory()) {
                    directories.add(subFile.getName());
                }
            }
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
