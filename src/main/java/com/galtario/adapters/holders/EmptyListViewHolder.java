/*
 * Holder for the row shown when a list is empty; it keeps its root view, and the ContainerData
 * passed in is not stored.
 */
package com.galtario.adapters.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.iblib.types.ContainerData;

public class EmptyListViewHolder extends RecyclerView.ViewHolder {

    View view;

    public EmptyListViewHolder(@NonNull View view, ContainerData containerData) {
        super(view);
        this.view = view;
    }
}
