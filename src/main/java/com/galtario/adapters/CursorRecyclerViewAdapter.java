/*
 * Base RecyclerView adapter that shows the rows of a database Cursor, optionally after one extra
 * header row at position 0. Subclasses bind rows through the abstract onBindViewHolder(VH,
 * Cursor), which the position-based overload calls after moving the cursor to the matching row.
 * The cursor, its "_id" column index and the dataValid flag form shared state. The constructor and
 * swapCursor set them, and a registered DataSetObserver updates dataValid and refreshes the views
 * when the cursor reports changes. changeCursor swaps in a new cursor, closes the old one and
 * reloads the sticky-header item list.
 */
package com.galtario.adapters;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;
import com.galtario.iblib.types.ContainerData;

import java.util.List;

public abstract class CursorRecyclerViewAdapter <VH extends RecyclerView.ViewHolder>extends RecyclerView.Adapter<VH> implements StickyHeaderHandler {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_SECTION = 2;
    public static final int TYPE_PLAY_NEXT_HEADER = 3;
    public static final int TYPE_PLAY_NEXT_ITEM = 4;
    public static final int TYPE_QUEUE_HEADER = 5;

    /**
     * Owned by the adapter: changeCursor closes it once it is replaced.
     */
    Cursor cursor;
    /**
     * Index of the "_id" column, or -1 while there is no cursor.
     */
    int rowIdColumn;
    /**
     * False when there is no cursor or it was invalidated, in which case getItemCount counts no
     * data rows.
     */
    boolean dataValid;
    protected boolean useHeader = false;
    DataSetObserver dataSetObserver;
    List<?> items;

    abstract public void onBindViewHolder(VH viewHolder, Cursor cursor);
    abstract public void reQuery(ContainerData parentContainerData);
    abstract public void refreshViews();
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    };

    CursorRecyclerViewAdapter(Cursor cursor, boolean useHeader){
        this.cursor = cursor;
        this.useHeader = useHeader;
        dataValid = cursor != null;
        // getColumnIndex gives -1 for a missing "_id" column here, whereas swapCursor uses
        // getColumnIndexOrThrow and fails instead.
        rowIdColumn = dataValid ? cursor.getColumnIndex("_id") : -1;
        dataSetObserver = new NotifyingDataSetObserver();
        if (cursor != null) {
            cursor.registerDataSetObserver(dataSetObserver);
        }
    }


    public Cursor getCursor(){
        return cursor;
    }

    @Override
    public int getItemViewType(int position) {
        // With a header, only position 0 is a header and every later position is an item.
        if(useHeader)
            return (position == 0)? TYPE_HEADER : TYPE_ITEM;
        else
            return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The header row is counted even without data, so a header adapter over 5 rows reports 6
        // and one with no cursor reports 1.
        if(useHeader)
            if(dataValid)
                return cursor.getCount()+1;
            else
                return 1;
        else
        if (dataValid)
            return cursor.getCount();
        else
            return 0;
    }
    @Override
    public long getItemId(int position) {
        // Positions are shifted by the header: position 3 reads cursor row 2, and the header
        // itself (row -1) yields 0.
        if(useHeader){
            if (dataValid && cursor.moveToPosition(position-1))
                return cursor.getLong(rowIdColumn);
            else return 0;
        }
        else{
            if (dataValid && cursor.moveToPosition(position))
                return cursor.getLong(rowIdColumn);
            else return 0;
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Ignores the argument and always passes false, so the adapter never reports stable ids
        // even though getItemId returns row ids.
        super.setHasStableIds(false);
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // With a header, position p binds cursor row p - 1, and the header at position 0 is bound
        // with the cursor on row 0 when there is data.
        if (useHeader) {
                if (position > 0) {
                    if (cursor.getCount() > 0) {
                        if (!cursor.moveToPosition(position - 1)) {
                            throw new IllegalStateException("couldn't move cursor to position " + (position - 1));
                        }
                    }
                } else {
                    if (dataValid && cursor.getCount() > 0) {
                        if (!cursor.moveToPosition(0)) {
                            throw new IllegalStateException("couldn't move cursor to position " + 0);
                        }
                    }
                }
        }
        else{
            if(cursor.getCount() >= 0) {
                if(!cursor.moveToPosition(position)) {
                    throw new IllegalStateException("couldn't move cursor to position " + position);
                }
            }
        }

            onBindViewHolder(viewHolder, cursor);


    }

    public void changeCursor(Cursor cursor) {
        // swapCursor returns null when the same cursor is passed again, so a cursor still in use
        // is never closed.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
        // Reloaded after the swap so the sticky-header item list reflects the new cursor.
        items = getAdapterData();
    }
    private Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        // The observer moves from the old cursor to the new one, so only the current cursor can
        // trigger refreshes.
        if (oldCursor != null && dataSetObserver != null) {
            oldCursor.unregisterDataSetObserver(dataSetObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (dataSetObserver != null) {
                newCursor.registerDataSetObserver(dataSetObserver);
            }
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        return oldCursor;
    }
    /**
     * Keeps dataValid in step with the cursor's notifications and redraws the list after each
     * change or invalidation.
     */
    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
