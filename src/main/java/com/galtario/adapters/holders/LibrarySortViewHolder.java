/*
 * Holds the single text view of a library sort list item, found once by id and exposed both as a
 * public field and through a getter.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;

/**
 * Basic class for sort item view
 */
public class LibrarySortViewHolder extends RecyclerView.ViewHolder {

    /**
     * Main text view
     */
    public TextView sortTextView;

    public LibrarySortViewHolder(View v) {
        super(v);
        sortTextView = v.findViewById(R.id.library_sort_view_text);
    }

    public TextView getSortTextView() {
        return sortTextView;
    }

}
