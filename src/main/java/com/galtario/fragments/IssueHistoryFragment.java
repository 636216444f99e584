/*
 * Shows the issue history list under a header with a Clear button. The adapter is attached once in
 * onCreateView. update refreshes the adapter, then shows either the list or an empty-text message,
 * depending on whether the adapter has any items. Clear, notifyDataRefreshed and onCreateView all
 * end in update.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.IssueHistoryAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class IssueHistoryFragment extends BaseFragment {

    public static final String TAG = "NotificationHistoryFragment";
    private View view;
    private RecyclerView recyclerView;
    private IssueHistoryAdapter issueHistoryAdapter;
    private TextView historyEmptyTextView;
    ImageButton backButton;

    @Override
    public void backAction() {

    }

    @Override
    public void notifyDataRefreshed(boolean clearSelection) {
        // Rebinds the rows and, through update, switches between the list and the empty
        // text.
        update();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_issue_history, container, false);
        FragmentHeader fragmentHeader = view.findViewById(R.id.issue_history_fragment_header);
        fragmentHeader.setListener((v, action) -> actionListener.headerAction(action));
        fragmentHeader.activateButton(getResources().getString(R.string.ib_issue_history_clear), v -> {
            Application.log().addUI(TAG, "Clear Issue History", DebugLogLevel.INFO);
            // The order matters: the history is replaced first, then the host clears the fatal
            // stoppage, and update runs last so the screen reflects the new history.
            Application.issueHistory().createNew();
            actionListener.clearFatalStoppage();
            update();
        });
        issueHistoryAdapter = new IssueHistoryAdapter(getActivity());
        recyclerView = view.findViewById(R.id.issue_history_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(issueHistoryAdapter);

        update();
        return view;
    }

    /**
     * Must run after onCreateView, since it dereferences the adapter, view and recyclerView
     * without null checks. The empty-text view is looked up again on each call.
     */
    public void update() {
        issueHistoryAdapter.notifyDataSetChanged();
        historyEmptyTextView = view.findViewById(R.id.issue_history_empty_text);
        // With zero items the list is hidden and the empty text takes its place; with one or more
        // items, the reverse.
        if (issueHistoryAdapter.getItemCount() == 0) {
            historyEmptyTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            historyEmptyTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
