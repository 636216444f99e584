/*
 * Holds one row of the track/subtitle selection list by looking up its layout, label and checkbox
 * once by id, so binding code can set them directly. It also declares a listener interface with a
 * single onSelected callback.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;

public class TrackSubtitleViewHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "TrackSubtitleViewHolder";

    public View view;

    public TextView label;
    public CheckBox checkbox;
    public RelativeLayout layout;

    public TrackSubtitleViewHolder(View convertView) {
        super(convertView);

        view = convertView;

        this.layout = convertView.findViewById(R.id.track_subtitle_selection_list_view_layout);
        this.label = view.findViewById(R.id.track_subtitle_selection_list_view_label);
        this.checkbox = view.findViewById(R.id.track_subtitle_selection_list_view_checkbox);
    }

    public interface TrackSubtitleViewHolderListener {
        void onSelected();
    }
}
