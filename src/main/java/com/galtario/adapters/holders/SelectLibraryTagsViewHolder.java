/*
 * Holder whose item view is itself a TagBox. Each bind passes a TagHolder and its listener
 * straight to TagBox.set through setTagBox.
 */
package com.galtario.adapters.holders;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.controls.TagBox;

public class SelectLibraryTagsViewHolder extends RecyclerView.ViewHolder {
    TagBox tagBox;

    public SelectLibraryTagsViewHolder(TagBox layout) {
        super(layout);

        this.tagBox = layout;
    }

    public  void setTagBox(TagHolder tagHolder, TagBox.TagBoxListener tagBoxListener) {
        tagBox.set(tagHolder, tagBoxListener);
    }
}
