/*
 * Lists found file paths as removable rows: tapping a path removes it from the list passed in,
 * animates the removal and reports the remaining count to the optional listener. The row layout is
 * shared with the upload progress list, so its progress bar and text are hidden here.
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
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.List;

public class UploadMusicResultsAdapter extends RecyclerView.Adapter<UploadMusicResultsAdapter.ViewHolder> {
    public static final String TAG = "UploadMusicResultsAdapter";

    /**
     * The caller's list is kept by reference, so removals made here change the caller's list as
     * well.
     */
    private List<String> foundFiles;
    private UploadMusicResultsListener listener;

    public interface UploadMusicResultsListener {
        void onRemove(int count);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView itemPath;
        public ProgressBar progressBar;
        public TextView progressText;

        public ViewHolder(View itemView) {
            super(itemView);
            itemPath = itemView.findViewById(R.id.found_music_item_path);
            progressBar = itemView.findViewById(R.id.found_music_item_progress_bar);
            // The progress widgets of the shared layout have no use in the results list, so they
            // are hidden.
            progressBar.setVisibility(View.GONE); // Hide this by default.
            progressText = itemView.findViewById(R.id.found_music_item_progress_text);
            progressText.setVisibility(View.GONE); // Hide this by default.
        }
    }

    public UploadMusicResultsAdapter(List<String> foundFiles, UploadMusicResultsListener listener) {
        super();
        this.foundFiles = foundFiles;
        this.listener = listener;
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
        holder.itemPath.setText(foundFiles.get(position));
        // Only the path text reacts to taps, not the whole row.
        holder.itemPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "Remove track from list", DebugLogLevel.INFO);
                // The current position is read at tap time because earlier removals shift rows,
                // e.g. after row 0 is removed the row bound at 3 sits at 2; a negative value means
                // the row is unbound and the tap is ignored.
                int bindingAdapterPosition = holder.getBindingAdapterPosition();
                if (bindingAdapterPosition >= 0) {
                    foundFiles.remove(bindingAdapterPosition);
                    // Notifies a single removal instead of redrawing everything, so the other rows
                    // keep their holders and shift into place.
                    notifyItemRemoved(bindingAdapterPosition);
                    // Reports the count after removal, e.g. five files and one tap give
                    // onRemove(4).
                    if (listener != null) listener.onRemove(foundFiles.size());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return foundFiles.size();
    }
}
