/*
 * Lets the user enable, disable and reorder library pages, backed by a LibraryPages object loaded
 * when the adapter is built. A click on a row toggles it, updates the page and saves the pages.
 * The holder's OrderCheckboxListener also updates the pages and passes check changes and drag
 * starts on to the EditPagesAdapterListener. onItemMove takes the two positions of a drag and
 * swaps those pages.
 */
package com.galtario.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.adapters.holders.OrderCheckboxViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.LibraryPage;
import com.galtario.iblib.types.LibraryPages;

import java.util.ArrayList;
import java.util.Collections;

public class EditPagesAdapter extends RecyclerView.Adapter<OrderCheckboxViewHolder> {

    public static final String TAG = "EditPagesAdapter";

    LibraryPages pages = new LibraryPages();

    Context context;
    ActionListener actionListener;

    private EditPagesAdapterListener listener;

    public EditPagesAdapter(Context context, EditPagesAdapterListener listener) {
        this.context = context;
        this.listener = listener;

        if(context instanceof ActionListener) {
            actionListener = (ActionListener) context;
        }

        // Pages are loaded once here, and later edits change this object until save or
        // resetDefaults runs.
        pages.load();
    }

    @Override
    public OrderCheckboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.order_checkbox_selection_list_view, parent, false);


        // Every holder shares the same orderCheckboxListener, which works out the row from the
        // holder it is given at call time.
        return new OrderCheckboxViewHolder(v, orderCheckboxListener);
    }

    @Override
    public void onBindViewHolder(OrderCheckboxViewHolder holder, int position) {
        holder.label.setText(context.getResources().getString(pages.get(position).getLabelResourceId()));

        // State 1 marks an enabled page and 0 a disabled one, set together with the checked flag.
        holder.checkbox.setState(pages.get(position).isEnabled() ? 1 : 0);
        holder.checkbox.setChecked(pages.get(position).isEnabled());


        holder.layout.setOnClickListener(view -> {

            // Get current position
            int position1 = holder.getLayoutPosition();

            holder.checkbox.setChecked(!holder.checkbox.isChecked());

            // The page's enabled flag follows the checkbox's new state, and the whole set is then
            // saved.
            pages.get(position1).setEnabled(holder.checkbox.isChecked());

            Application.log().addUI(TAG, "Library Page: " + pages.get(position1).getType() + " set active: " + holder.checkbox.isChecked(), DebugLogLevel.INFO);

            // Save changes
            pages.save();

        });

    }

    @Override
    public int getItemCount() {
        return pages.getCount();
    }

    private OrderCheckboxViewHolder.OrderCheckboxListener orderCheckboxListener = new OrderCheckboxViewHolder.OrderCheckboxListener() {
        @Override
        public void onStartDragging(RecyclerView.ViewHolder viewHolder) {
            if(listener != null) {
                listener.onStartDragging(viewHolder);
            }
        }

        @Override
        public void onCheckChanged(RecyclerView.ViewHolder viewHolder, boolean isChecked) {
            // getBindingAdapterPosition gives the row's current adapter position, so this still
            // targets the right page after a move.
            pages.setEnabled(viewHolder.getBindingAdapterPosition(), isChecked);

            if(listener != null) {
                listener.onCheckChanged(viewHolder, isChecked);
            }
        }
    };

    public void onItemMove(int fromPosition, int toPosition) {

        // Set new order
        ArrayList<LibraryPage> swap = pages.getAvailablePagesList();

        // Collections.swap exchanges the two entries, so a drag from 2 to 3 swaps those pages,
        // matching the one-step move that notifyItemMoved reports.
        Collections.swap(swap, fromPosition, toPosition);

        pages.setPages(swap);

        notifyItemMoved(fromPosition, toPosition);

    }

    /**
     * After the defaults are restored every row is rebound, since the order and enabled flags may
     * all have changed.
     */
    public void resetDefaults() {
        pages.resetDefaults();

        notifyDataSetChanged();
    }

    public interface EditPagesAdapterListener {
        void onCheckChanged(RecyclerView.ViewHolder viewHolder, boolean isChecked);
        void onStartDragging(RecyclerView.ViewHolder viewHolder);
    }
}
