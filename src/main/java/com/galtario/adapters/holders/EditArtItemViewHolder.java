package com.galtario.adapters.holders;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;

/**
 * Holder for a selectable artwork image
 */
public class EditArtItemViewHolder extends RecyclerView.ViewHolder{

    public ImageView imageView;

    /**
     * The constructor
     * @param view The view
     */
    public EditArtItemViewHolder(View view){
        super(view);
        // Uses the same artwork_image id as EditArtHeaderViewHolder.
        this.imageView = (ImageView)view.findViewById(R.id.artwork_image);
    }
}
