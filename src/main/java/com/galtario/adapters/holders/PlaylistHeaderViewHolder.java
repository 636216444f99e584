/*
 * Header row of a playlist list whose title must sit below the status bar. Top padding first uses
 * the status bar height read from the hosting Activity's window. It is replaced by the stable top
 * inset once window insets are dispatched.
 */
package com.galtario.adapters.holders;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.iblib.util.SystemUtil;

public class PlaylistHeaderViewHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "PlaylistHeaderViewHolder";

    public View view;
    public TextView titleTextView;

    public PlaylistHeaderViewHolder(View itemView) {
        super(itemView);

        view = itemView;
        titleTextView = (TextView) view.findViewById(R.id.container_list_playlist_header);

        // Casts the item view's context to Activity, so the row must be inflated with an Activity
        // context or this throws ClassCastException.
        view.setPadding(0,
                SystemUtil.getStatusBarHeight(itemView.getContext(), ((Activity)itemView.getContext()).getWindow()),
                0,
                0);

        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // A zero inset keeps the status-bar padding set in the constructor, so the title
                // is not pulled up under the bar.
                if (insets.getStableInsetTop() > 0) {
                    view.setPadding(0, insets.getStableInsetTop(), 0, 0);
                }
                // Returns the insets with the stable part consumed, so views further down do not
                // pad for it again.
                return insets.consumeStableInsets();
            }
        });
    }
}
