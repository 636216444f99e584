/*
 * Shows autofill suggestions while a track field is edited, with one row per suggestion showing
 * its display value. Tapping a row hands the index, raw value and display value to the listener.
 * update(value) cancels any pending UpdateAutoFillAdapterTask and starts a new one with this
 * adapter's mode. When that task delivers a non-null list, the list replaces valueList and the
 * whole view is redrawn.
 */
package com.galtario.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.tasks.UpdateAutoFillAdapterTask;
import com.galtario.types.AutoFillData;

import java.util.ArrayList;
import java.util.List;

public class EditTrackAutoFillAdapter extends RecyclerView.Adapter<EditTrackAutoFillAdapter.ViewHolder> {

    public static final String TAG = "EditTrackAutoFillAdapter";
    /**
     * Holds the name text, checkmark and row layout found in the inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTextView;
        public ImageView checkmarkView;
        public RelativeLayout view;
        public ViewHolder(RelativeLayout itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.edit_track_field_value);
            checkmarkView = itemView.findViewById(R.id.edit_track_field_checkmark);
            view = itemView;

        }
    }
    public interface EditTrackAutoFillListener {
        void onSelect(int index, String value, String displayValue);
    }
    /**
     * Optional; while it is null, row taps are only logged.
     */
    private EditTrackAutoFillListener editTrackAutoFillListener;
    public void setListener(EditTrackAutoFillListener editTrackAutoFillListener) {
        this.editTrackAutoFillListener = editTrackAutoFillListener;
    }

    List<AutoFillData> valueList;
    /**
     * Passed unchanged to every update task.
     */
    private final int mode;

    public EditTrackAutoFillAdapter(int mode) {
        valueList = new ArrayList<>();
        this.mode = mode;
    }

    @Override
    public EditTrackAutoFillAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_track_field_list_view, parent, false);
        return new EditTrackAutoFillAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EditTrackAutoFillAdapter.ViewHolder holder, int position) {
        String value = valueList.get(position).getValue();
        String displayValue = valueList.get(position).getDisplayValue();
        holder.nameTextView.setText(displayValue);
        // The checkmark is hidden on every row this adapter binds.
        holder.checkmarkView.setVisibility(View.GONE);
        // The lambda captures the position and values from bind time.
        holder.view.setOnClickListener(v -> {
            Application.log().addUI(TAG, "viewholder", DebugLogLevel.INFO);
            if (editTrackAutoFillListener != null){
                editTrackAutoFillListener.onSelect(position, value, displayValue);
            }
        });
    }

    @Override
    public int getItemCount() {
        return valueList.size();
    }

    private UpdateAutoFillAdapterTask updateAdapterTask;
    public void update(String value) {
        // Any earlier task is cancelled before a new one is made, and the field then refers to the
        // new task.
        if (updateAdapterTask != null) {
            updateAdapterTask.cancel();
        }
        updateAdapterTask = new UpdateAutoFillAdapterTask(mode, value, valueList -> {
            // A null result leaves the old list shown and the task reference set, so the next
            // update cancels it.
            if (valueList !=null) {
                EditTrackAutoFillAdapter.this.valueList = valueList;
                notifyDataSetChanged();
                updateAdapterTask = null;
            }
        });
        updateAdapterTask.execute();
    }
}
