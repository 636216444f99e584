/*
 * Feeds the app-wide debug log into a RecyclerView, one row per entry, reading Application.log()
 * on every bind and count so the adapter keeps no list of its own. onCreateViewHolder inflates a
 * row, and the ViewHolder caches its two text views. onBindViewHolder then sets the timestamp,
 * message, line limit and color for the entry at that position.
 */
package com.galtario.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogItem;
import com.galtario.iblib.debug.DebugLogLevel;

import java.text.SimpleDateFormat;
import java.util.Locale;

import recyclerviewfastscroll.SectionTitleProvider;

public class DebugLogAdapter extends RecyclerView.Adapter<DebugLogAdapter.ViewHolder> implements SectionTitleProvider {

    @Override
    public DebugLogAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.debug_list_list_view, parent, false);

        return new ViewHolder(v);
    }

    /**
     * Each field below is set in both branches of its check because a recycled holder still shows
     * the previous entry's text, visibility and line limit.
     */
    @Override
    public void onBindViewHolder(DebugLogAdapter.ViewHolder holder, int position) {

        // Get log item
        DebugLogItem item = Application.log().get(position);

        // Format time
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());

        // Set Time
        if(item.getDate() != null) {
            // "HH" is a 24-hour clock, so a time of 13:05:09 shows its clock
            // part as 13:05:09.
            holder.timestamp.setText(format.format(item.getDate()));
        }else{
            // An entry without a date gets an empty timestamp rather than keeping the one this
            // holder showed before.
            holder.timestamp.setText("");
        }

        // Set Data
        if(!item.getData().toString().isEmpty()) {
            // The tag and the data's string form are inserted into the ib_debug_line_item string
            // resource, so that resource's placeholders decide how the line reads.
            holder.data.setText(holder.view.getContext().getResources().getString(R.string.ib_debug_line_item, item.getTag(), item.getData().toString()));

            // Show
            holder.data.setVisibility(View.VISIBLE);
        }else{
            // GONE rather than INVISIBLE frees the space, so an entry with empty data shows only
            // its timestamp.
            holder.data.setVisibility(View.GONE);
        }

        // Set max lines depending on the setting
        if(Application.log().isWrapText()) {
            // The wrap setting is read on each bind, so a change to it reaches a row only when
            // that row is bound again.
            holder.data.setMaxLines(Integer.MAX_VALUE);
        }else{
            holder.data.setMaxLines(1);
        }

        // Adjust color
        if(item.getLevel().equals(DebugLogLevel.ERROR)) {
            // The ERROR level takes priority over the type color: an ERROR entry of type NETWORK
            // is drawn in debuglog_error, not debuglog_network.
            holder.data.setTextColor(ResourcesCompat.getColor(Application.getContext().getResources(), R.color.debuglog_error, Application.getContext().getTheme()));
        }else {
            // Entries at other levels are colored by their type, and each color is resolved
            // against the application context's theme.
            switch(item.getType()) {
                case GENERAL:
                    holder.data.setTextColor(ResourcesCompat.getColor(Application.getContext().getResources(), R.color.debuglog_log, Application.getContext().getTheme()));
                    break;
                case NETWORK:
                    holder.data.setTextColor(ResourcesCompat.getColor(Application.getContext().getResources(), R.color.debuglog_network, Application.getContext().getTheme()));
                    break;
                case DEVICE:
                    holder.data.setTextColor(ResourcesCompat.getColor(Application.getContext().getResources(), R.color.debuglog_device, Application.getContext().getTheme()));
                    break;
                case UI:
                    holder.data.setTextColor(ResourcesCompat.getColor(Application.getContext().getResources(), R.color.debuglog_ui, Application.getContext().getTheme()));
                    break;
                case DB:
                    holder.data.setTextColor(ResourcesCompat.getColor(Application.getContext().getResources(), R.color.debuglog_db, Application.getContext().getTheme()));
                    break;
                case PLAYER:
                    holder.data.setTextColor(ResourcesCompat.getColor(Application.getContext().getResources(), R.color.debuglog_player, Application.getContext().getTheme()));
                    break;
                case PQ:
                    holder.data.setTextColor(ResourcesCompat.getColor(Application.getContext().getResources(), R.color.debuglog_ha, Application.getContext().getTheme()));
                    break;
            }
        }

    }

    @Override
    public int getItemCount() {
        // The count comes straight from the live log, so new entries appear once the adapter is
        // told the data changed.
        return Application.log().size();
    }

    @Override
    public String getSectionTitle(int position) {
        // Returning null gives the fast scroller no section title for any position.
        return null;
    }

    /**
     * Keeps the row root and looks up the timestamp and data views once per inflated row, so
     * binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout view;
        public TextView timestamp;
        public TextView data;

        public ViewHolder(RelativeLayout v) {
            super(v);

            view = v;

            timestamp = view.findViewById(R.id.debuglog_timestamp);
            data = view.findViewById(R.id.debuglog_data);
        }
    }
}
