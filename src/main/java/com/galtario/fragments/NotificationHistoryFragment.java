/*
 * Lists the notification history in a RecyclerView, shows an empty-state message instead when
 * there are no entries, and offers an entry that opens the issue history. Header actions and the
 * issue history entry are forwarded to the inherited actionListener. On destroy, the history is
 * saved and the host is asked to update its menu values.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.adapters.NotificationHistoryAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.SettingsSectionButton;
import com.galtario.iblib.Application;

public class NotificationHistoryFragment extends BaseFragment {

    public static final String TAG = "NotificationHistoryFragment";

    ImageButton backButton;

    private View view;
    private RecyclerView recyclerView;
    private NotificationHistoryAdapter notificationHistoryAdapter;
    private TextView notificationEmptyTextView;
    private SettingsSectionButton issueHistoryLayout;

    @Override
    public void notifyDataRefreshed(boolean success) {
        // The whole list is redrawn, then exactly one of the list and the empty text is made
        // visible, based on the item count. The success flag is not read.
        notificationHistoryAdapter.notifyDataSetChanged();
        boolean empty = notificationHistoryAdapter.getItemCount() == 0;
        notificationEmptyTextView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater header,
            @Nullable
            ViewGroup viewGroup,
            @Nullable
            Bundle savedInstanceState) {

        this.view = header.inflate(R.layout.fragment_notification_history, viewGroup, false);

        FragmentHeader headerView = this.view.findViewById(R.id.notification_history_fragment_header);

        // Header actions are forwarded unchanged to the host, which decides what each type does.
        headerView.setListener((v, type) -> actionListener.headerAction(type));

        notificationHistoryAdapter = new NotificationHistoryAdapter(getActivity());
        recyclerView = view.findViewById(R.id.notification_history_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(notificationHistoryAdapter);

        notificationEmptyTextView = view.findViewById(R.id.notification_empty_text);

        // Visibility is decided by notifyDataRefreshed, here at creation and again whenever the
        // adapter is updated.
        notifyDataRefreshed(true);

        // Issue History
        issueHistoryLayout = view.findViewById(R.id.notification_history_issues_history);
        issueHistoryLayout.set(getResources().getString(R.string.ib_issue_history), null, null, (e) -> {
            // A click hands navigation to the host through actionListener.
            actionListener.showIssueHistory();
        });
        // The issue history entry is hidden when no issues are recorded. This is checked only
        // at creation.
        if (Application.issueHistory().getCount() == 0) {
            issueHistoryLayout.setVisibility(View.GONE);
        }

        return this.view;
    }

    @Override
    public void backAction() {
    }

    @Override
    public void onResume() {
        super.onResume();

        AnswersManager.logEvent("show_view", "notification_history", null);
    }

    @Override
    public void onDestroy() {

        // persist the notification history
        BroadcastApplication.notificationHistory().save();

        // Runs after the save and before super.onDestroy, while actionListener is still in use by
        // this fragment.
        actionListener.updateMenuValues();

        super.onDestroy();
    }

}
