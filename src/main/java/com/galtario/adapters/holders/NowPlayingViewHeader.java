/*
 * Header row of the now playing list. It pads its top so that the title sits below the status bar,
 * first with a measured status bar height and then with the window's stable top inset once insets
 * arrive.
 */
package com.galtario.adapters.holders;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.iblib.util.SystemUtil;

public class NowPlayingViewHeader extends RecyclerView.ViewHolder {

    /**
     * Debug tag
     */
    public static final String TAG = "NowPlayingViewHeader";

    /**
     * View
     */
    public View view;

    /**
     * Header title
     */
    public TextView titleTextView;

    public NowPlayingViewHeader(View itemView) {
        super(itemView);

        this.view = itemView;
        titleTextView = itemView.findViewById(R.id.list_now_playing_title);

        // The cast requires the view to be inflated with an Activity context.
        view.setPadding(0, SystemUtil.getStatusBarHeight(itemView.getContext(), ((Activity) itemView.getContext()).getWindow()), 0, 0);

        // Use the stable top inset as padding once it is known
        itemView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                // A zero top inset keeps the earlier padding rather than removing it.
                if (windowInsets.getStableInsetTop() > 0) {
                    itemView.setPadding(0, windowInsets.getStableInsetTop(), 0, 0);
                }
                // The stable part of the insets is consumed in the returned value.
                return windowInsets.consumeStableInsets();
            }
        });
    }

}
