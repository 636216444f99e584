package com.galtario.adapters.holders;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;

/**
 * Holder for displaying the main artwork
 */
public class EditArtHeaderViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;

    /**
     * The constructor
     *
     * @param view The view
     */
    public EditArtHeaderViewHolder(View view) {
        super(view);
        // The same artwork_image id is used by EditArtItemViewHolder, so both layouts share it.
        this.imageView = (ImageView) view.findViewById(R.id.artwork_image);
    }
}
