package com.galtario.adapters.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;

/**
 * Holds the views of one issue history row: the issue text and when it was recorded.
 */
public class IssueHistoryViewHolder extends RecyclerView.ViewHolder {
    private final TextView textView;
    private final TextView dateView;

    public TextView getTextView() {
        return textView;
    }

    public TextView getDateView() {
        return dateView;
    }

    public IssueHistoryViewHolder(View view) {
        super(view);
        this.textView = view.findViewById(R.id.issue_history_title);
        this.dateView = view.findViewById(R.id.issue_history_timestamp);
    }
}
