/*
 * Shows the app's debug log as a scrolling list, with buttons that log their own taps and then
 * toggle line wrapping, clear, send, copy or share the log. onCreateView builds the header, the
 * list, its fast scroller and the buttons. While the fragment is resumed it registers itself with
 * the log's table listener so each log change refreshes the list. onPause removes that listener.
 * Clearing, sending and sharing are handed to the hosting activity through ActionListener, so that
 * activity must implement it or the cast in those click handlers fails.
 */
package com.galtario.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.TrackScrollerViewProvider;
import com.galtario.adapters.DebugLogAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import recyclerviewfastscroll.FastScroller;

public class DebugLogFragment extends BaseFragment {
    public static final String TAG = "DebugLogFragment";

    View view;

    // Recycler view
    DebugLogAdapter adapter;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    FastScroller fastScroller;
    TrackScrollerViewProvider trackScrollerViewProvider;

    // Wrap button
    Button wrapButton;

    // Clear button
    Button clearButton;

    // Send button
    Button sendButton;

    // Copy button
    Button copyButton;

    // Share button
    Button shareButton;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_debug_log, container, false);

        // Header
        final FragmentHeader fragmentHeader = view.findViewById(R.id.debug_log_fragment_header);
        // The header action goes to the context of the view passed in by the header, cast to
        // ActionListener, not to the inherited actionListener that the settings fragments use.
        fragmentHeader.setListener((view, type) -> ((ActionListener)view.getContext()).headerAction(type));

        // Recycler view
        recyclerView = view.findViewById(R.id.debug_list_recycler_view);
        // The list's own size does not depend on how many entries it holds, so the RecyclerView
        // can skip re-measuring itself on each data change.
        recyclerView.setHasFixedSize(true);

        fastScroller = view.findViewById(R.id.debug_list_fast_scroller);
        layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DebugLogAdapter();

        // Scroll to the last entry once the list is laid out
        recyclerView.post(() -> {
            if (recyclerView.getAdapter() != null) {
                recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
            }
        });

        recyclerView.setAdapter(adapter);

        fastScroller.setRecyclerView(recyclerView);

        trackScrollerViewProvider = new TrackScrollerViewProvider();
        // Only the track is drawn while fast scrolling; no position bubble appears.
        trackScrollerViewProvider.setShowBubble(false);
        fastScroller.setViewProvider(trackScrollerViewProvider);

        // Wrap button
        wrapButton = view.findViewById(R.id.debuglog_dialog_wrap);
        wrapButton.setOnClickListener(view -> {
            BroadcastApplication.log().addUI(TAG, "wrapButton", DebugLogLevel.INFO);
            wrap();
        });

        // Clear button
        clearButton = view.findViewById(R.id.debuglog_dialog_clear);
        clearButton.setOnClickListener(view -> {
            BroadcastApplication.log().addUI(TAG, "clearButton", DebugLogLevel.INFO);
            ((ActionListener)view.getContext()).showClearDebugLogDialog();
        });

        // Send button
        sendButton = view.findViewById(R.id.debuglog_dialog_send);
        sendButton.setOnClickListener(view -> {
            BroadcastApplication.log().addUI(TAG, "sendButton", DebugLogLevel.INFO);
            ((ActionListener)view.getContext()).showSendDebugLogDialog(false);
        });

        // Copy button
        copyButton = view.findViewById(R.id.debuglog_dialog_copy);
        copyButton.setOnClickListener(view -> {
            BroadcastApplication.log().addUI(TAG, "copyButton", DebugLogLevel.INFO);
            copy();
        });

        // Share button
        shareButton = view.findViewById(R.id.debuglog_dialog_share);
        shareButton.setOnClickListener(view -> {
            BroadcastApplication.log().addUI(TAG, "shareButton", DebugLogLevel.INFO);
            ((ActionListener)view.getContext()).showSendDebugLogDialog(true);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnswersManager.logEvent("show_view", "debug_log", null);

        Activity activity = getActivity();
        if (activity != null) {
            // The log may fire this listener off the main thread, and adapter notifications must
            // run on the UI thread, so the refresh is re-posted through the activity.
            Application.log().setTableListener(() -> activity.runOnUiThread(() -> {
                adapter.notifyDataSetChanged();
            }));
        }
    }

    @Override
    public void onPause() {
        // Cleared before the fragment pauses so the log stops calling into this adapter and
        // activity while they are not in the foreground.
        Application.log().setTableListener(null);
        super.onPause();
    }

    @Override
    public void backAction() {
    }

    @Override
    public void notifyDataRefreshed(boolean dataChanged) {
    }

    private void wrap() {
        // The wrap flag is kept on the log object, not in the fragment, and each tap flips it.
        // Notifying the adapter rebinds the visible rows so they can pick up the new setting.
        BroadcastApplication.log().setWrapText(!BroadcastApplication.log().isWrapText());
        adapter.notifyDataSetChanged();
    }

    private void copy() {
        try {
            // send via text
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The whole log file goes into a single text extra of a plain-text send intent. Any
            // exception while building the string or starting the activity is caught below and
            // recorded as the log being too large.
            sendIntent.putExtra(Intent.EXTRA_TEXT, BroadcastApplication.log().logFileToString());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Log is too large to be copied.", DebugLogLevel.ERROR);
        }
    }
}
