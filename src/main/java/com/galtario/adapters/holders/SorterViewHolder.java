/*
 * Sort bar row of a container list, with a sort-type view and a display-mode toggle that both
 * forward clicks to a SorterViewListener. Every view lookup and all wiring happen in set rather
 * than in the constructor, so the view fields stay null until set is called. Each call rebinds
 * them for the given container.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.controls.SortViewLayout;
import com.galtario.iblib.Application;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.ColorUtil;

public class SorterViewHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "SorterViewHolder";

    ContainerData containerData;
    SorterViewListener listener;
    SortViewLayout sortViewLayout;

    ImageView displayMode;
    RelativeLayout displayModeLayout;

    public SorterViewHolder(View itemView) {
        super(itemView);
    }

    public interface SorterViewListener {
        void onDisplaySortMode();
        void onToggleDisplayMode();
    }

    public void set(ContainerData containerData, SorterViewListener listener) {
        this.containerData = containerData;
        this.listener = listener;

        sortViewLayout = itemView.findViewById(R.id.container_list_sort_view_layout);
        displayMode = itemView.findViewById(R.id.container_list_sorter_display_mode);
        displayModeLayout = itemView.findViewById(R.id.container_list_sorter_display_mode_layout);

        // The sort view takes its displayed sort type from the container.
        sortViewLayout.setSortType(containerData);
        // Clicks only notify the listener. Choosing the new sort order and rebinding are left to
        // the listener's owner.
        sortViewLayout.setOnClickListener(v -> {
            if (listener != null) listener.onDisplaySortMode();
        });

        // The icon shows the mode the toggle switches to: with tile mode on it shows the list
        // icon, and with tile mode off it shows the tile icon.
        displayMode.setImageDrawable(ResourcesCompat.getDrawable(
                itemView.getResources(),
                Application.preferences().getTileMode() ? R.drawable.i_display_mode_list : R.drawable.i_display_mode_tile,
                itemView.getContext().getTheme()));
        // The icon is tinted with the theme's headline color so it matches the current theme.
        displayMode.setColorFilter(ColorUtil.getAttrColor(itemView.getContext(), R.attr.themeColorHeadline));

        // The holder does not change the icon itself, so the new icon appears only when set runs
        // again after the preference changes.
        displayModeLayout.setOnClickListener(v -> {
            if (listener != null) listener.onToggleDisplayMode();
        });

        // Track lists get no display-mode toggle. Other container types show it.
        if (containerData.getContainerType().equals(ContainerType.TRACK_LIST)) {
            displayModeLayout.setVisibility(View.GONE);
        } else {
            displayModeLayout.setVisibility(View.VISIBLE);
        }
    }
}
