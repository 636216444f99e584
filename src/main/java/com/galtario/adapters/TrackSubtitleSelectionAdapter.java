/*
 * Lists every TrackSubtitleType as a checkbox row and lets the user choose which parts make up a
 * track subtitle. Each row's checked state is read from the stored selection through
 * TrackSubtitleType.hasTypeSelected, and clicks change that selection through setFlag, addFlag and
 * removeFlag. The first row acts as a reset to NONE, and any change that sets or clears NONE
 * rebinds the whole list so every checkbox matches the stored flags. hasChanges tells the owner
 * whether any row was clicked.
 */
package com.galtario.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.adapters.holders.CheckboxViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.TrackSubtitleType;

public class TrackSubtitleSelectionAdapter extends RecyclerView.Adapter<CheckboxViewHolder> {

    public static final String TAG = "TrackSubtitleSelectionAdapter";

    Context context;
    /**
     * Stays null when the context does not implement ActionListener.
     */
    ActionListener actionListener;

    /**
     * Set to true by any row click, even a click that ends up restoring the earlier selection.
     */
    boolean hasChanges = false;

    public TrackSubtitleSelectionAdapter(@NonNull Context context) {
        super();
        this.context = context;

        if (context instanceof ActionListener) {
            actionListener = (ActionListener) context;
        }
    }

    @NonNull
    @Override
    public CheckboxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_selection_list_view, parent, false);
        return new CheckboxViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CheckboxViewHolder viewHolder, int position) {
        // The row position indexes TrackSubtitleType.values() directly, which stays in range
        // because getItemCount returns that array's length.
        viewHolder.label.setText(TrackSubtitleType.values()[position].getLabel());
        viewHolder.checkbox.setChecked(TrackSubtitleType.hasTypeSelected(position));
        viewHolder.layout.setOnClickListener((view) -> {
            this.hasChanges = true;
            // The holder's current layout position is read at click time rather than the bound
            // position, because a recycled holder may now sit at another row.
            int listPosition = viewHolder.getLayoutPosition();
            // The checkbox is toggled first; its new state then decides whether the type is added
            // or removed.
            viewHolder.checkbox.setChecked(!viewHolder.checkbox.isChecked());
            // Clicking the first row sets the flag to NONE and rebinds all rows so the other
            // checkboxes reflect that stored selection.
            if (listPosition == 0) {
                Application.log().addUI(TAG, "TrackSubtitleViewHolder: None", DebugLogLevel.INFO);
                TrackSubtitleType.setFlag(TrackSubtitleType.NONE);
                notifyDataSetChanged();
                return;
            }

            String flags = viewHolder.checkbox.isChecked() ? "Add" : "Remove";
            Application.log().addUI(TAG, "TrackSubtitleViewHolder: " + TrackSubtitleType.values()[listPosition].getLabel() + " " + flags, DebugLogLevel.INFO);

            if (viewHolder.checkbox.isChecked()) {
                TrackSubtitleType.addFlag(TrackSubtitleType.values()[listPosition]);
            } else {
                TrackSubtitleType.removeFlag(TrackSubtitleType.values()[listPosition]);
            }

            // If we have other types enabled, we don't need to display "None";
            if (TrackSubtitleType.hasTypeSelected(TrackSubtitleType.NONE)) {
                TrackSubtitleType.removeFlag(TrackSubtitleType.NONE);
                notifyDataSetChanged();
            }

            // If nothing is checked... Set it back to none.
            if (Application.preferences().getTrackSubtitleType() == 0) {
                TrackSubtitleType.setFlag(TrackSubtitleType.NONE);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return TrackSubtitleType.values().length;
    }

    public boolean hasChanges() {
        return hasChanges;
    }
}
