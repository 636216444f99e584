/*
 * Home screen list made of a header row, one row per home entry, then a footer row.
 * getItemViewType maps position 0 to the header, positions 1 through homes.length to items and
 * anything past that to the footer. Item rows call setData(position - 1), so position 1 shows home
 * 0. The header pads itself below the status bar, and the footer's refresh button asks the
 * listener for new suggestions.
 */
package com.galtario.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.adapters.holders.HomeContainerViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.SystemUtil;

public class HomeContentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "HomeContentListAdapter";
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_FOOTER = 2;

    Context context;
    ActionListener actionListener;

    public HomeContentListAdapter(Context context, ActionListener actionListener) {
        this.context = context;
        this.actionListener = actionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HomeContainerHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.container_home_header, parent, false), actionListener, context);
        } else if (viewType == TYPE_ITEM) {
            return new HomeContainerViewHolder(LayoutInflater.from(context).inflate(R.layout.container_home, parent, false), actionListener, context);
        } else if (viewType == TYPE_FOOTER) {
            return new HomeContainerFooterViewHolder(LayoutInflater.from(context).inflate(R.layout.container_home_footer, parent, false), actionListener, context);
        } else {
            // Any other view type falls back to an item row.
            return new HomeContainerViewHolder(LayoutInflater.from(context).inflate(R.layout.container_home, parent, false), actionListener, context);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Header and footer rows need no per-position binding.
        if (holder instanceof HomeContainerViewHolder) {
            HomeContainerViewHolder lhHolder = (HomeContainerViewHolder) holder;
            // Minus one because the header takes position 0.
            lhHolder.setData(position-1);
        }

    }

    @Override
    public int getItemCount() {
        // Example: 3 homes give 5 rows, with the header at 0, items at 1 to 3 and the footer at 4;
        // no homes give 2 rows, header then footer.
        if (Application.homeContentDataFile().getHomes().length > 0) {
            return Application.homeContentDataFile().getHomes().length + 2;
        }
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else if (position > Application.homeContentDataFile().getHomes().length) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    public static class HomeContainerHeaderViewHolder extends RecyclerView.ViewHolder  {
        View view;
        ActionListener actionListener;
        Context context;
        public HomeContainerHeaderViewHolder(View itemView, ActionListener actionListener, Context context) {
            super(itemView);
            this.actionListener = actionListener;
            this.context = context;
            view = itemView;

            // view.getContext() is cast to Activity, so the list must be inflated with an Activity
            // context.
            view.setPadding(0, SystemUtil.getStatusBarHeight(view.getContext(), ((Activity)view.getContext()).getWindow()), 0, 0);
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // A positive stable top inset replaces the first padding; the stable insets
                    // are then consumed.
                    if (insets.getStableInsetTop() > 0) {
                        view.setPadding(0, insets.getStableInsetTop(), 0, 0);
                    }
                    return insets.consumeStableInsets();
                }
            });
        }
    }

    public static class HomeContainerFooterViewHolder extends RecyclerView.ViewHolder  {
        View view;
        ActionListener actionListener;
        Context context;
        private RelativeLayout refreshButton;

        public HomeContainerFooterViewHolder(View itemView, ActionListener actionListener, Context context) {
            super(itemView);
            this.actionListener = actionListener;
            this.context = context;
            view = itemView;
            refreshButton = view.findViewById(R.id.container_home_layout_refresh_button);
            refreshButton.setOnClickListener(v -> {
                Application.log().addUI(TAG,"Get new suggestions", DebugLogLevel.INFO);
                // Passes true to refreshHome to get new suggestions.
                actionListener.refreshHome(true);
            });
        }
    }
}
