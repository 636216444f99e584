/*
 * Shows the items of one home entry, picked by homeIndex from
 * Application.homeContentDataFile().getHomes(). Each row inflates container_home_item and is bound
 * through HomeContainerListViewHolder.setData with homeIndex, the row position and isContainer.
 * The item count is read from the data file on every call, and an index past the end of the homes
 * gives zero rows.
 */
package com.galtario.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.adapters.holders.HomeContainerListViewHolder;
import com.galtario.iblib.Application;

public class HomeContentContainerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    ActionListener actionListener;
    Integer homeIndex;
    Boolean isContainer;

    public HomeContentContainerListAdapter(Context context, ActionListener actionListener, Integer homeIndex, boolean isContainer) {
        this.context = context;
        this.actionListener = actionListener;
        this.homeIndex = homeIndex;
        this.isContainer = isContainer;
    }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the stored context rather than the parent's.
            return new HomeContainerListViewHolder(LayoutInflater.from(context).inflate(R.layout.container_home_item, parent, false), actionListener, context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HomeContainerListViewHolder lhHolder = (HomeContainerListViewHolder) holder;

            lhHolder.setData(homeIndex, position, isContainer);
        }

        @Override
        public int getItemCount() {
            // Guards against homeIndex reaching past the current homes array.
            if (Application.homeContentDataFile().getHomes().length > homeIndex) {
                return Application.homeContentDataFile().getHomes()[homeIndex].getItemCount();
            }
            return 0;
        }
}
