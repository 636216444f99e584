/*
 * Base adapter for lists of mixed objects that can reserve row 0 for a header or a sorter. When
 * either flag is on and the data is non-empty, one extra row is counted and positions are shifted
 * down by one before subclasses bind, so the data index is the position minus one. Subclasses
 * implement the three-argument bind, which receives the data object and its index. This class
 * returns only the header, sorter and item view types.
 */
package com.galtario.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.iblib.types.ContainerData;

import java.util.List;

public abstract class ObjectRecyclerListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>{
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_SECTION = 2;
    public static final int TYPE_PLAY_NEXT_HEADER = 3;
    public static final int TYPE_PLAY_NEXT_ITEM = 4;
    public static final int TYPE_QUEUE_HEADER = 5;
    public static final int TYPE_NOW_PLAYING_HEADER = 6;
    public static final int TYPE_FOOTER = 7;
    public static final int TYPE_SORTER = 8;

    protected final boolean useHeader;
    protected final boolean useSorter;
    List<Object> adapterData;

    ObjectRecyclerListAdapter(List<Object> adapterData, boolean useHeader, boolean useSorter) {
        super();
        this.useHeader = useHeader;
        this.useSorter = useSorter;
        this.adapterData = adapterData;
    }

    public abstract void onBindViewHolder(@NonNull VH viewHolder, Object data, int position);

    /**
     * The default performs no query and only reports completion; subclasses can override it to
     * reload data.
     */
    public void reQuery(final ContainerData requestData, final RequeryListener listener) {
        if (listener != null) {
            listener.onUpdated();
        }
    }

    public List<Object> getAdapterArray() {
        return adapterData;
    }

    @Override
    public int getItemViewType(int position) {
        // The header takes precedence: with both flags set, row 0 is TYPE_HEADER and never
        // TYPE_SORTER.
        if (useHeader) {
            if (position == 0) {
                return TYPE_HEADER;
            } else {
                return TYPE_ITEM;
            }
        } else {
            if (useSorter && position == 0) {
                return TYPE_SORTER;
            }

            return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        if (adapterData == null) {
            return 0;
        }

        // The extra row is added only when there is data, so an empty list shows no header or
        // sorter; 5 objects with a header give 6 rows.
        if ((useSorter || useHeader) && !adapterData.isEmpty()) {
            return adapterData.size() + 1;
        } else {
            return adapterData.size();
        }
    }

    @Override
    public long getItemId(int i) {
        // With a header or sorter the ids are shifted: row 0 gets -1 and row 3 gets 2.
        if (useSorter || useHeader) {
            return i - 1;
        } else {
            return i;
        }
    }

    public int getMultiSelectMax() {
        return adapterData.size();
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if (!useHeader && !useSorter) {
            this.onBindViewHolder(holder, adapterData.get(position), position);
        } else {
            // Position 3 binds adapterData.get(2) with index 2.
            if (position > 0) {
                onBindViewHolder(holder, adapterData.get(position -1), position -1);
            } else {
                // Row 0 receives the first data object and index 0, the same arguments as row 1;
                // subclasses can tell them apart by the holder's class, as LibraryListAdapter
                // does.
                onBindViewHolder(holder, adapterData.get(0), 0);
            }
        }
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void changeData(List<Object> adapterData) {
        this.adapterData = adapterData;
        notifyDataSetChanged();
    }

    public interface RequeryListener {
        void onUpdated();
    }
}
