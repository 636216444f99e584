/*
 * Holds the views of one notification history row: the row itself, its title, timestamp, undo text
 * and highlight icon. The constructor finds them by id once, and the setters only replace the
 * stored references without changing anything on screen.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;

public class NotificationHistoryViewHolder extends RecyclerView.ViewHolder {
    private View view;
    private TextView textView;
    private TextView dateView;
    private TextView undoView;
    private ImageView highlightIcon;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public TextView getDateView() {
        return dateView;
    }

    public void setDateView(TextView dateView) {
        this.dateView = dateView;
    }

    public TextView getUndoView() {
        return undoView;
    }

    public void setUndoView(TextView undoView) {
        this.undoView = undoView;
    }

    public ImageView getHighlightIcon() {
        return highlightIcon;
    }

    public void setHighlightIcon(ImageView highlightIcon) {
        this.highlightIcon = highlightIcon;
    }

    /**
     * findViewById returns null for an id missing from the inflated layout, so each field is only
     * present when the given layout contains it.
     */
    public NotificationHistoryViewHolder(View view) {
        super(view);
        this.view = view;
        this.textView = view.findViewById(R.id.notification_history_title);
        this.dateView = view.findViewById(R.id.notification_history_timestamp);
        this.undoView = view.findViewById(R.id.notification_history_undo);
        this.highlightIcon = view.findViewById(R.id.notification_history_icon);
    }
}
