/*
 * Bare holder for a play-next row that only wraps the given item view and binds no widgets.
 */
package com.galtario.adapters.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PlayNextViewHolder extends RecyclerView.ViewHolder {

    public PlayNextViewHolder(View itemView) {
        super(itemView);
    }
}
