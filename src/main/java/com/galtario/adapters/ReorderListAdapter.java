/*
 * Holds an ordered list for a drag-to-reorder RecyclerView and returns it, in its new order, from
 * getReorderedData. Given an array, it reorders exactly those entries. Given null, it builds a
 * jukebox view of the active queue: the current item first, then any play-next items under an Up
 * Next header, an In Queue header, and the rest of the rotated queue. Headers are stored as the
 * sentinel Longs -1 and -2 beside the track ids, and onBindViewHolder tells them apart by value.
 * The touch helper drives onItemMove and onItemDismiss, which edit the list and notify the view.
 */
package com.galtario.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.table.Track;
import com.galtario.iblib.queue.HidePlayedState;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.util.LongUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReorderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Mixes track ids with the header sentinels -1 (Up Next) and -2 (In Queue). In jukebox mode,
     * getReorderedData returns the sentinels along with the ids.
     */
    CopyOnWriteArrayList<Object> trackList = new CopyOnWriteArrayList<>();

    /**
     * True only when the list is built from the active queue. It hides the handle on the first
     * row.
     */
    boolean isJukebox = false;

    /**
     * Creates a list to reorder tracks.  If getTracks is null it builds a list from the active queue
     * @param getTracks - tracks to reorder, can be null which will read the active queue
     */
    public ReorderListAdapter(Object[] getTracks) {

        if (getTracks == null) {

            isJukebox = true;

            // Copies are made so that removing the current item below does not change the
            // collections the queue returned.
            CopyOnWriteArrayList<Object> upNext = new CopyOnWriteArrayList<>(Application.queue().getRotatedQueue(HidePlayedState.isHidden()));
            CopyOnWriteArrayList<Object> playNext = new CopyOnWriteArrayList<>(Application.queue().getPlayNext());

            // always set the first positon to the current item
            if (upNext.size() > 0) {
                trackList.add(upNext.get(0));
                upNext.remove(0);
            }

            // Example: rotated queue [10, 11, 12] with play next [20] gives [10, -1, 20, -2, 11,
            // 12]. With no play next and an UP_NEXT queue type it gives [10, -2, 11, 12], and
            // otherwise [10, 11, 12].
            if (playNext.size() > 0) {
                // add the up next header, the play next items and the in queue header
                trackList.add(Long.valueOf(-1));
                trackList.addAll(playNext);
                trackList.add(Long.valueOf(-2));
            } else if (Application.queue().getCurrentQueueType().equals(QueueType.UP_NEXT)) {
                // there's no play next items, add the in queue header if the current queue type is up next
                trackList.add(Long.valueOf(-2));
            }

            trackList.addAll(upNext);

        } else {

            trackList.addAll(Arrays.asList(getTracks));
        }
    }

    public Object[] getReorderedData() {
        return trackList.toArray();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.reorder_list_item_view, parent, false);
        return new ReorderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Each entry is turned into a Long through LongUtil.validateLong. Values above zero are
        // looked up as track ids, while -1 and -2 draw the two headers.
        Long trackId = LongUtil.validateLong(trackList.get(position));

        if (trackId > 0) {

            String trackTitle = JsonLookup.getString("tracks", trackId.toString(), Track.Columns.TITLE);
            String artistName = JsonLookup.getArtistName(trackId);
            String albumName = JsonLookup.getAlbumName(trackId);

            ((ReorderViewHolder)holder).titleTextView.setText(trackTitle);
            ((ReorderViewHolder)holder).subTitleTextView.setText(artistName + ", " + albumName);
            ((ReorderViewHolder)holder).subTitleTextView.setVisibility(View.VISIBLE);
            // In jukebox mode the first row is the current item and shows no reorder handle.
            if (isJukebox && position == 0) {
                ((ReorderViewHolder) holder).reorderHandle.setVisibility(View.GONE);
            } else {
                ((ReorderViewHolder) holder).reorderHandle.setVisibility(View.VISIBLE);
            }
            // allowReplaceFirst is set only on track rows of a caller-supplied list. Jukebox rows
            // keep the default of false.
            if (!isJukebox)
                ((ReorderViewHolder)holder).allowReplaceFirst = true;

        } else if (trackId == -1) {

            ((ReorderViewHolder)holder).titleTextView.setText("Up Next");
            ((ReorderViewHolder)holder).subTitleTextView.setVisibility(View.GONE);
            ((ReorderViewHolder)holder).reorderHandle.setVisibility(View.GONE);

            ((ReorderViewHolder)holder).view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

        } else if (trackId == -2) {
            ((ReorderViewHolder)holder).titleTextView.setText("In Queue");
            ((ReorderViewHolder)holder).subTitleTextView.setVisibility(View.GONE);
            ((ReorderViewHolder)holder).reorderHandle.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return trackList.size();
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes by index, so the position must match the list as it is currently shown.
        trackList.remove(position);

        notifyItemRemoved(position);
    }

    /**
     * Moves the item one adjacent swap at a time, so each entry between the two positions shifts
     * by one place. For example, moving from 1 to 3 in [a, b, c, d]: swapping 1 and 2 gives [a, c,
     * b, d], then swapping 2 and 3 gives [a, c, d, b].
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(trackList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(trackList, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Row views. reorderHandle is hidden for headers and, in jukebox mode, for the first track.
     */
    public class ReorderViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout view;
        public TextView titleTextView;
        public TextView subTitleTextView;
        public ImageView reorderHandle;

        public boolean allowReplaceFirst = false;

        public ReorderViewHolder(RelativeLayout view) {
            super(view);

            this.view = view;
            titleTextView = (TextView) view.findViewById(R.id.reorder_list_item_title);
            subTitleTextView = (TextView) view.findViewById(R.id.reorder_list_item_sub_title);
            reorderHandle = (ImageView) view.findViewById(R.id.reorder_list_item_handle);
        }
    }
}
