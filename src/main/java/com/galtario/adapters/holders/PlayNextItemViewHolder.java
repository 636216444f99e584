/*
 * Container-list row holder for play-next items that forwards its arguments to
 * ContainerListViewHolder and passes false as the last constructor flag.
 */
package com.galtario.adapters.holders;

import android.view.View;

import com.galtario.ActionListener;

public class PlayNextItemViewHolder extends ContainerListViewHolder {
    public PlayNextItemViewHolder(View itemView, ActionListener actionListener, ContainerListViewHolderListener containerListViewHolderListener) {
        super(itemView, actionListener, containerListViewHolderListener, false);
    }
}
