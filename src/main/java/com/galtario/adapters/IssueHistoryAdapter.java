/*
 * Lists issue history entries from BroadcastApplication.issueHistory(), showing each title and its
 * timestamp. Items and the count are read from the shared history at bind time. The constructor
 * throws unless the Activity implements ActionListener.
 */
package com.galtario.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.adapters.holders.IssueHistoryViewHolder;
import com.galtario.iblib.debug.IssueHistoryItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class IssueHistoryAdapter extends RecyclerView.Adapter<IssueHistoryViewHolder> {

    public static final String TAG = "IssueHistoryAdapter";
    private Activity activity;
    /**
     * Hour without leading zero, minutes, AM/PM marker, then two-digit month and day, in the
     * default locale.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a, MM/dd", Locale.getDefault());
    ActionListener actionListener;

    // constructor for the adapter
    public IssueHistoryAdapter(Activity activity) {
        this.activity = activity;
        // Any other Activity makes the constructor throw a RuntimeException.
        if (activity instanceof ActionListener) {
            this.actionListener = (ActionListener) activity;
        } else {
            throw new RuntimeException("Parent must implement ActionListener");
        }
    }

    @Override
    public IssueHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IssueHistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_history_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(IssueHistoryViewHolder holder, int position) {
        // The position indexes straight into the shared history.
        IssueHistoryItem item = BroadcastApplication.issueHistory().get(position);
        holder.getTextView().setText(item.getTitle());
        holder.getDateView().setText(simpleDateFormat.format(item.getTimestamp()));
    }

    @Override
    public int getItemCount() {
        return BroadcastApplication.issueHistory().getCount();
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position.
        return position;
    }
}
