/*
 * Holds a row made of a label and a TripleStateCheckbox inside a RelativeLayout, looked up once
 * when the holder is created. TrackSubtitleSelectionAdapter sets the label and checked state and
 * attaches its click listener to layout.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.controls.TripleStateCheckbox;

public class CheckboxViewHolder extends RecyclerView.ViewHolder {

    public static final String TAG = "TrackSubtitleViewHolder";

    public RelativeLayout layout;
    public TextView label;
    public TripleStateCheckbox checkbox;
    /**
     * The same root view the superclass stores as itemView.
     */
    public View view;

    public CheckboxViewHolder(@NonNull View view) {
        super(view);
        this.view = view;
        layout = (RelativeLayout) view.findViewById(R.id.track_subtitle_selection_list_view_layout);
        label = (TextView) this.view.findViewById(R.id.track_subtitle_selection_list_view_label);
        checkbox = (TripleStateCheckbox) this.view.findViewById(R.id.track_subtitle_selection_list_view_checkbox);
    }
}
