/*
 * Binds one row of a reorderable checkbox list: a label, a three-state checkbox and an optional
 * drag handle. Touching down on the handle asks the listener to start dragging this holder.
 * Checkbox changes keep the three-state value in step with the checked flag, and only user presses
 * are reported to the listener. The callbacks use the listener passed to the constructor.
 */
package com.galtario.adapters.holders;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.controls.TripleStateCheckbox;

public class OrderCheckboxViewHolder extends RecyclerView.ViewHolder  {
    public static final String TAG = "OrderCheckboxViewHolder";

    public View view;
    public RelativeLayout layout;
    public TextView label;
    public TripleStateCheckbox checkbox;
    public RelativeLayout reorderLayout;
    private OrderCheckboxListener listener;

    public OrderCheckboxViewHolder(View itemView, OrderCheckboxListener orderCheckboxListener) {
        super(itemView);
        final OrderCheckboxViewHolder viewHolder = this;
        this.view = itemView;

        layout = (RelativeLayout) view.findViewById(R.id.order_checkbox_selection_layout);
        label = (TextView) view.findViewById(R.id.order_checkbox_selection_label);
        checkbox = (TripleStateCheckbox) view.findViewById(R.id.order_checkbox_selection_checkbox);
        reorderLayout = (RelativeLayout) view.findViewById(R.id.order_checkbox_selection_reorder_handle_layout);

        // The handle is optional, so layouts without it simply get no drag wiring.
        if (reorderLayout != null) {
            reorderLayout.setOnTouchListener(
                    (view1, event) -> {
                        if (orderCheckboxListener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            orderCheckboxListener.onStartDragging(viewHolder );
                        }
                        // Returning true consumes every touch on the handle, including moves and
                        // ups, so the handle view's own touch handling never runs.
                        return true;
                    }
            );
        }

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newValue) {
                // Maps the boolean onto the three-state control, with 1 for checked and 0 for
                // unchecked, so a row shown in its third state leaves it once toggled.
                checkbox.setState(newValue ? 1 : 0);
                checkbox.setChecked(newValue);

                // isPressed is true only during a user press, so programmatic setChecked calls
                // made while binding do not reach the listener.
                if (orderCheckboxListener != null && compoundButton.isPressed()) {
                    orderCheckboxListener.onCheckChanged(viewHolder, newValue);
                }
            }
        });
    }

    /**
     * Implemented by the owning adapter or screen: onCheckChanged receives user toggles and
     * onStartDragging receives drag starts from the handle.
     */
    public interface OrderCheckboxListener {
        void onCheckChanged(RecyclerView.ViewHolder itemViewHolder, boolean value);
        void onStartDragging(RecyclerView.ViewHolder itemViewHolder);
    }
}
