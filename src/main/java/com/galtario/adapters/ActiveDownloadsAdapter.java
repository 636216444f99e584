/*
 * Shows the cache's active downloads in a RecyclerView, one row per CacheItem. The rows come from
 * a list taken from BroadcastApplication.cache().getActiveDownloads() in the constructor and again
 * on each refresh(); getItemCount and every bind read that list. Each ViewHolder looks up its item
 * in the outer adapter's list when bound. It shows title, artist, percent complete, transfer speed
 * and cache state. A click asks the hosting context, if it implements ActionListener, to cancel
 * that track.
 */
package com.galtario.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.controls.CacheButton;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheItem;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActiveDownloadsAdapter extends RecyclerView.Adapter<ActiveDownloadsAdapter.ViewHolder> {
    public final static String TAG = "ActiveDownloadsAdapter";

    /**
     * Replaced as a whole by refresh; the count and every row are read from whichever list is
     * current.
     */
    List<CacheItem> returnList = new ArrayList<>();
    View view;
    Context context;
    ActionListener actionListener;

    public ActiveDownloadsAdapter(Context context){
        super();
        this.context = context;
        // The listener is only set when the context implements ActionListener; otherwise a row
        // click only writes the log entry.
        if(context instanceof ActionListener) {
            this.actionListener = (ActionListener) context;
        }
        refresh();
    }

    public void refresh(){
        // Nothing here notifies the RecyclerView, so rows change on screen only after the caller
        // triggers a notify.
        returnList = BroadcastApplication.cache().getActiveDownloads();
    }

    @NonNull
    @Override
    public ViewHolder
    onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The inflated root is cast to RelativeLayout, so the layout's root element has to be one.
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.active_download_list_view, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        // Set the data of the download at this position.
        holder.update(position);
    }

    @Override
    public int getItemCount()
    {
        return returnList.size();
    }

    // Holds references to the views of one download row.
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView artist;
        public TextView title;
        public TextView percentage;
        public TextView tracksRemaining;
        public TextView transferSpeed;
        public CacheButton cacheButton;
        public RelativeLayout view;

        /**
         * The item last bound to this row; the click handler reads it when the click happens.
         */
        private CacheItem cacheItem;

        public ViewHolder(RelativeLayout view) {
            super(view);
            this.view = view;

            artist = view.findViewById(R.id.active_download_artist);
            title = view.findViewById(R.id.active_download_title);
            percentage = view.findViewById((R.id.active_download_percent_complete));
            tracksRemaining = view.findViewById(R.id.active_download_tracks_remaining);
            transferSpeed = view.findViewById(R.id.active_download_transfer_speed);
            cacheButton = view.findViewById((R.id.active_download_cache_button));

        }

        /**
         * Stores the item without touching any view; the next update call overwrites it from the
         * list.
         */
        public void set(CacheItem cacheItem){
            this.cacheItem = cacheItem;
        }

        public void update(int position){
            // A position past the end of the current list leaves the row's views and item
            // unchanged.
            if(returnList.size() > position){
                cacheItem = returnList.get(position);

                title.setText(cacheItem.getTrackTitle());
                artist.setText(cacheItem.getTrackArtist());
                // Zero or less shows N/A; 42 is formatted as "42%", with the doubled percent sign
                // giving a literal percent.
                if(cacheItem.getPercentComplete() > 0) {
                    percentage.setText(String.format(Locale.getDefault(),"%1d%%",cacheItem.getPercentComplete()));
                } else {
                    percentage.setText("N/A");
                }

                // Quantity 1 is always passed, so the plural form for a single track is used for
                // every row.
                tracksRemaining.setText(Application.getContext().getResources().getQuantityString(R.plurals.tracks, 1, 1));
                transferSpeed.setText(StringUtil.getTransferSpeed(cacheItem.getBytesPerSecond()));
                cacheButton.setCacheState(cacheItem.getCacheState());

                //Add the on click listener to the entire view.
                view.findViewById(R.id.active_downloads_item_layout).setOnClickListener((e) -> {
                    // Runs at click time and reads the cacheItem field then, so it cancels
                    // whichever item this holder was last bound to.
                    Application.log().addUI(TAG, "Cancel download " + cacheItem.getTrackId(), DebugLogLevel.INFO);
                    if(actionListener != null) {
                        // The single track id is wrapped in a one-element array.
                        actionListener.cancelDownload(new Long[]{cacheItem.getTrackId()}, true);
                    }
                });
            }
        }
    }
}
