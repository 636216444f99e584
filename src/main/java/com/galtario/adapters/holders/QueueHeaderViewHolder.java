/*
 * Bare holder for the queue header row that keeps only the item view and binds no widgets.
 */
package com.galtario.adapters.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class QueueHeaderViewHolder extends RecyclerView.ViewHolder {

    public QueueHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
