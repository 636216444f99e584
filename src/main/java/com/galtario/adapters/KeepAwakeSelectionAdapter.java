/*
 * Shows the keep-screen-awake options from a string array resource as a checkbox list, and checks
 * the row whose index equals the stored keep-awake preference. Tapping a row stores that row's
 * index as the new preference, asks the hosting context to apply it through ActionListener, and
 * rebinds every row so only the new choice stays checked. The row position is also the stored
 * preference value, so the order of the resource array must match the values 0, 1 and 2 written in
 * the click handler.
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

public class KeepAwakeSelectionAdapter extends RecyclerView.Adapter<CheckboxViewHolder> {

    public static final String TAG = "KeepAwakeSelectionAdapter";

    ActionListener actionListener;

    String[] stringArray;

    Context context;

    /**
     * actionListener is set only when the context implements ActionListener; otherwise it stays
     * null.
     */
    public KeepAwakeSelectionAdapter(Context context){
        this.context= context;
        if (context instanceof ActionListener){
            actionListener = (ActionListener) context;
        }
        stringArray = context.getResources().getStringArray(R.array.ib_keep_screen_awake_options);

    }

    @NonNull
    @Override
    public CheckboxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_selection_list_view, parent, false);
        return new CheckboxViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull CheckboxViewHolder holder, int position) {
        holder.label.setText(stringArray[position]);

        // The checked state is derived on each bind, not stored per row: with a stored value of 1,
        // only the row at position 1 is checked.
        holder.checkbox.setChecked(position == Application.preferences().getKeepAwake());

        holder.layout.setOnClickListener(v -> {
            // Checks the tapped box at once; the previously selected row is cleared by the full
            // rebind at the end of the click.
            holder.checkbox.setChecked(true);

            Application.log().addUI(TAG, TAG + ": " + stringArray[position], DebugLogLevel.INFO);

            // Positions outside 0 to 2 only log and rebind, and the preference is left unchanged.
            switch(position){
                case 0:
                    Application.log().addUI(TAG, "Set Keep Awake: NEVER", DebugLogLevel.INFO);
                    Application.preferences().setKeepAwake(0);
                    actionListener.updateKeepAwake();
                    break;

                case 1:
                    Application.log().addUI(TAG, "Set Keep Awake: CAR MODE", DebugLogLevel.INFO);
                    Application.preferences().setKeepAwake(1);
                    actionListener.updateKeepAwake();
                    break;

                case 2:
                    Application.log().addUI(TAG, "Set Keep Awake: ALWAYS", DebugLogLevel.INFO);
                    Application.preferences().setKeepAwake(2);
                    actionListener.updateKeepAwake();
                    break;

                default:
                    break;

            }
            // Rebinding every row makes each one re-read the preference, which unchecks the row
            // that was selected before.
            notifyDataSetChanged();
        });

    }

    @Override
    public int getItemCount() {
        return stringArray.length;
    }
}
