/*
 * Drives drag-to-reorder for a RecyclerView backed by ReorderListAdapter: a long press starts a
 * drag, swiping is off, and only rows whose reorder handle is visible can move. Each move goes to
 * the adapter's onItemMove, unless it would land on leading positions the dragged row may not
 * replace, judged by whether the play-next queue is empty.
 */
package com.galtario.adapters.callbacks;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.adapters.ReorderListAdapter;
import com.galtario.iblib.Application;

public class ReorderTouchCallback extends ItemTouchHelper.Callback {

    private final ReorderListAdapter reorderListAdapter;

    public ReorderTouchCallback(ReorderListAdapter reorderListAdapter) {
        this.reorderListAdapter = reorderListAdapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Holders of any other type, or rows with a hidden handle, get zero flags, so they can
        // never start a drag.
        if (viewHolder instanceof ReorderListAdapter.ReorderViewHolder && ((ReorderListAdapter.ReorderViewHolder) viewHolder).reorderHandle.getVisibility() ==View.VISIBLE) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.END | ItemTouchHelper.START);
        } else {
            return makeMovementFlags(0, 0);
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // The cast relies on getMovementFlags, which only lets ReorderViewHolder rows be dragged.
        if (((ReorderListAdapter.ReorderViewHolder) source).allowReplaceFirst) {
            reorderListAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        } else {
            // With play-next entries present, positions 0 and 1 are protected, so a target of 1 is
            // ignored; with an empty play-next list only position 0 is protected.
            if (Application.queue().getPlayNext().size() > 0 && target.getAdapterPosition() > 1) {
                reorderListAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            } else if (Application.queue().getPlayNext().size() == 0 && target.getAdapterPosition() > 0) {
                reorderListAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            }
        }
        // Reports true whether or not the adapter was told to move the row.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
    }
}
