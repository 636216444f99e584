/*
 * Tag list row with a text view, a three-state checkbox and an image. setIsCreateNewTag switches
 * between the add-tag entry and a normal tag row. The add-tag entry shows the text set to
 * R.string.ib_add_tag plus the image, and hides the checkbox. A normal row shows only the
 * checkbox.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.controls.TripleStateCheckbox;

public class TagViewHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "TagViewHolder";

    public View view;
    public TextView tagText;
    public TripleStateCheckbox tagCheckbox;
    public LinearLayout tagLayout;
    public ImageView tagImageView;

    public TagViewHolder(View itemView) {
        super(itemView);
        view = itemView;

        tagText = (TextView) view.findViewById(R.id.tag_view_text);
        tagLayout = (LinearLayout) view.findViewById(R.id.tag_view_item_layout);
        tagImageView = (ImageView) view.findViewById(R.id.tag_view_new_image);
        tagCheckbox = (TripleStateCheckbox) view.findViewById(R.id.tag_view_checkbox);
    }

    public void setIsCreateNewTag(boolean createNew) {
        if (createNew) {
            tagText.setVisibility(View.VISIBLE);
            // Text is set only for the add-tag entry. A normal row leaves the earlier text in
            // place but hidden, so rebinding to add-tag overwrites it.
            tagText.setText(tagText.getContext().getString(R.string.ib_add_tag));
            tagCheckbox.setVisibility(View.GONE);
            tagImageView.setVisibility(View.VISIBLE);
        } else {
            // Each branch sets all three visibilities, so a recycled holder switching modes never
            // keeps views from the other mode.
            tagText.setVisibility(View.GONE);
            tagCheckbox.setVisibility(View.VISIBLE);
            tagImageView.setVisibility(View.GONE);
        }
    }
}
