/*
 * Shows entries from the application's notification history with their title and time. Highlighted
 * entries not yet viewed get a marker, and entries that still allow it get an undo button. Binding
 * a row marks that entry's alert as read by position. Undo is handed to the hosting activity,
 * which must implement ActionListener or construction throws, and the whole list is then rebound.
 */
package com.galtario.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.adapters.holders.NotificationHistoryViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.notificationHistory.NotificationHistoryItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NotificationHistoryAdapter extends RecyclerView.Adapter<NotificationHistoryViewHolder> {
    public static final String TAG = "NotificationHistoryAdapter";

    ActionListener actionListener;

    /**
     * Formats the hour and minute with an AM/PM marker, then month/day, in the default locale; the
     * year is not shown.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a, MM/dd", Locale.getDefault());

    private Activity activity;

    public NotificationHistoryAdapter(Activity activity) {
        this.activity = activity;
        if (this.activity instanceof ActionListener) {
            actionListener = (ActionListener) this.activity;
        } else {
            throw new RuntimeException("Parent must implement ActionListener");
        }
    }

    @NonNull
    @Override
    public NotificationHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView = inflater.inflate(R.layout.notification_history_list_item, parent, false);

        return new NotificationHistoryViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationHistoryViewHolder holder, int position) {
        NotificationHistoryItem item = BroadcastApplication.notificationHistory().get(position);
        holder.getTextView().setText(item.getTitle());
        holder.getDateView().setText(simpleDateFormat.format(item.getDate()));

        // This check runs before markAlertRead at the end of the method, so it sees the entry's
        // state from before this bind.
        if (item.isHighlighted() && !item.wasViewed()) {
            holder.getHighlightIcon().setVisibility(View.VISIBLE);
        } else {
            holder.getHighlightIcon().setVisibility(View.GONE);
        }

        if (item.canUndo()) {
            holder.getUndoView().setVisibility(View.VISIBLE);
            holder.getUndoView().setOnClickListener((v) -> {
                Application.log().addUI(TAG, "Undo: " + item.getTitle(), DebugLogLevel.INFO);
                // canUndo is checked again at tap time because the item may have changed since the
                // row was bound.
                if (item.canUndo()) {
                    actionListener.undo(item);
                    notifyDataSetChanged();
                }
            });
            holder.getUndoView().setText(item.getUndoable().getMessage());

        } else {
            holder.getUndoView().setVisibility(View.GONE);
            // Clears the listener so a recycled row cannot trigger undo for an item bound earlier.
            holder.getUndoView().setOnClickListener(null);
        }

        // Marks the entry by position, so the history's order must match the adapter positions.
        BroadcastApplication.notificationHistory().markAlertRead(position);
    }

    @Override
    public int getItemCount() {
        return BroadcastApplication.notificationHistory().getCount();
    }

    /**
     * Returns the position as the id, so ids shift whenever entries are inserted or removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }
}
