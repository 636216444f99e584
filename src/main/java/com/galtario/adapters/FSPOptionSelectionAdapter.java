/*
 * Lists FSPOptions as checkbox rows, loading them once in the constructor. Tapping a row flips its
 * checkbox, writes the new state into the matching option and saves all options at once. Labels,
 * states and the row count all come from options.
 */
package com.galtario.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.adapters.holders.CheckboxViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.FSPOptions;

public class FSPOptionSelectionAdapter extends RecyclerView.Adapter<CheckboxViewHolder> {

    public static final String TAG = "FSPOptionSelectionAdapter";
    Context context;
    ActionListener actionListener;
    FSPOptions options = new FSPOptions();

    public FSPOptionSelectionAdapter(Context context) {
        this.context = context;
        // If the context does not implement ActionListener, the field stays null.
        if (context instanceof ActionListener) {
            actionListener = (ActionListener) context;
        }
        options.load();
    }

    @Override
    public CheckboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_selection_list_view, parent, false);
        return new CheckboxViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CheckboxViewHolder holder, int position) {
        holder.label.setText(options.get(position).getTitle());
        holder.checkbox.setChecked(options.get(position).isEnabled());

        holder.layout.setOnClickListener(c -> {
            // The position is read when the tap happens, so it is current for that tap.
            int pos = holder.getLayoutPosition();
            holder.checkbox.setChecked(!holder.checkbox.isChecked());
            options.get(pos).setEnabled(holder.checkbox.isChecked());
            Application.log().addUI(TAG, "FSP Option: " + options.get(pos).getTitle() + " set active: " + holder.checkbox.isChecked(), DebugLogLevel.INFO);
            // Options are saved on every toggle, so no separate save step is needed.
            options.save();
        });
    }

    @Override
    public int getItemCount() {
        return options.getCount();
    }
}
