/*
 * Shows the display-tracks options from a string array as single-choice checkbox rows, with the
 * checked row derived from stored preferences rather than kept in the adapter. A row click reports
 * the choice to the ActionListener taken from the Context. It then rebinds every row so the checks
 * follow the preferences again.
 */
package com.galtario.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.adapters.holders.CheckboxViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class DisplayTracksSelectionAdapter extends RecyclerView.Adapter<CheckboxViewHolder> {

    public static final String TAG = "DisplayTracksSelectionAdapter";

    Context context;
    ActionListener actionListener;

    String[] stringArray;

    public DisplayTracksSelectionAdapter(Context context) {
        this.context = context;

        // actionListener stays null when the context does not implement ActionListener.
        if(context instanceof ActionListener) {
            actionListener = (ActionListener) context;
        }

        stringArray = context.getResources().getStringArray(R.array.ib_display_tracks_options);
    }

    @Override
    public CheckboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.checkbox_selection_list_view, parent, false);

        return new CheckboxViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CheckboxViewHolder holder, int position) {
        holder.label.setText(stringArray[position]);

        // The row at the index from getPreferenceIndex is checked and every other row is cleared,
        // which also resets checks left on recycled holders.
        holder.checkbox.setChecked(position == getPreferenceIndex());

        holder.layout.setOnClickListener(view -> {
            // The tapped row is checked at once, and the notifyDataSetChanged below then rebinds
            // all rows from the preferences.
            holder.checkbox.setChecked(true);

            Application.log().addUI(TAG, "DisplayTracksSelectionAdapter: " + stringArray[position], DebugLogLevel.INFO);

            // The cases depend on the array order: position 0 is downloaded only, 1 is cached only
            // and 2 is show all, while any other position is only logged.
            switch (position) {
                case 0: // Downloaded Only
                    Application.log().addUI(TAG, "Show Downloaded Only", DebugLogLevel.INFO);

                    actionListener.setShowDownloadedOnly(true);
                    break;

                case 1: // Cached Only
                    Application.log().addUI(TAG, "Show Cached Only", DebugLogLevel.INFO);

                    actionListener.setShowNonDownloadedOnly(true);
                    break;

                case 2: // Show All
                    Application.log().addUI(TAG, "Show All Tracks", DebugLogLevel.INFO);

                    actionListener.setShowDownloadedOnly(false);
                    break;
            }

            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return stringArray.length;
    }

    /**
     * Downloaded-only is tested first, so when both preferences are true the index is 0. With both
     * false it falls through to 2, the Show All row.
     */
    private int getPreferenceIndex() {
        if(Application.preferences().getDownloadOnly()) {
            return 0;
        }else if(Application.preferences().getNonDownloadedOnly()) {
            return 1;
        }

        return 2;
    }
}
