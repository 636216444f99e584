/*
 * Shows the app's debug log in a full-screen black dialog and gives buttons to wrap lines, clear,
 * send, copy and share it. onCreateView builds a RecyclerView with a fast scroller over a
 * DebugLogAdapter and wires each button to a private action; clear and send first ask for
 * confirmation. While resumed, a log data listener refreshes the list on the UI thread. onStart
 * and onStop set the log's debug-showing flag, and onResume and onPause set and then null the
 * listener, so both are paired across the lifecycle.
 */
package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.TrackScrollerViewProvider;
import com.galtario.adapters.DebugLogAdapter;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.SendDebugLogTask;
import com.galtario.iblib.debug.DebugLog;
import com.galtario.iblib.debug.DebugLogLevel;

import recyclerviewfastscroll.FastScroller;

public class DebugLogDialogFragment extends DialogFragment {

    /**
     * Used as the source tag in every log entry this dialog writes.
     */
    public static final String TAG = "DebugLogDialogFragment";
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private View view;
    private RecyclerView recyclerView;

    private Button wrapButton;
    private Button clearButton;
    private Button sendButton;
    private Button copyButton;
    private Button shareButton;
    private FastScroller fastScroller;

    /**
     * Kept so the scroller's view provider can be configured with no bubble before it is attached.
     */
    TrackScrollerViewProvider trackScrollerViewProvider;

    public DebugLogDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's inflater is used, not the one passed in. With this two-argument inflate,
        // the view is attached to container whenever container is non-null.
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_debug_log_dialog, container);
        recyclerView = view.findViewById(R.id.debug_list_recycler_view);
        recyclerView.setHasFixedSize(true);
        fastScroller = view.findViewById(R.id.debug_list_fast_scroller);
        // Items are laid out as a plain vertical list, so the last adapter position is the newest
        // visible row.
        layoutManager = new LinearLayoutManager(this.getActivity().getBaseContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DebugLogAdapter();
        // The scroll is posted rather than run now because the adapter is only set below. When the
        // runnable runs, getAdapter() is already set. With an empty log it scrolls to position -1.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
            }
        });
        recyclerView.setAdapter(adapter);

        // The scroller must be bound to the list before its view provider is replaced.
        fastScroller.setRecyclerView(recyclerView);
        trackScrollerViewProvider = new TrackScrollerViewProvider();
        trackScrollerViewProvider.setShowBubble(false);
        fastScroller.setViewProvider(trackScrollerViewProvider);

        wrapButton = view.findViewById(R.id.debuglog_dialog_wrap);
        wrapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button logs its own name as a UI event before acting, so the log records
                // which control was pressed.
                BroadcastApplication.log().addUI(TAG, "wrapButton", DebugLogLevel.INFO);
                wrap();
            }
        });

        clearButton = view.findViewById(R.id.debuglog_dialog_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BroadcastApplication.log().addUI(TAG, "clearButton", DebugLogLevel.INFO);
                // Clearing is destructive, so it runs only from the OK button. Cancel or back just
                // dismisses the prompt.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.base_dialog_style);
                builder.setMessage(R.string.ib_clear_log_display).setCancelable(true)
                        .setNegativeButton(R.string.ib_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ib_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                clear();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        sendButton = view.findViewById(R.id.debuglog_dialog_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BroadcastApplication.log().addUI(TAG, "sendButton", DebugLogLevel.INFO);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.base_dialog_style);
                builder.setMessage(R.string.ib_send_log_confirm).setCancelable(true)
                        .setNegativeButton(R.string.ib_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ib_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                send();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // resize dialog
                if (alert.getWindow() != null) {
                    Rect displayRectangle = new Rect();
                    Window window = getActivity().getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    alert.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), alert.getWindow().getAttributes().height);
                }
            }
        });

        copyButton = view.findViewById(R.id.debuglog_dialog_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BroadcastApplication.log().addUI(TAG, "copyButton", DebugLogLevel.INFO);
                copy();
            }
        });

        shareButton = view.findViewById(R.id.debuglog_dialog_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BroadcastApplication.log().addUI(TAG, "shareButton", DebugLogLevel.INFO);
                share();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so returning to the dialog counts as another view.
        AnswersManager.logEvent("show_view", "debug_log", null);
        // Change callbacks are forwarded to the UI thread, because adapter notifications must run
        // there. The whole list is redrawn, not single rows.
        Application.log().setTableListener(new DebugLog.DataListener() {
            @Override
            public void onChanged() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        // Passes null to undo the listener set in onResume. The listener calls getActivity(),
        // which returns null once the fragment is detached.
        Application.log().setTableListener(null);
        super.onPause();
    }

    private void clear() {
        BroadcastApplication.log().clear();
    }

    private void wrap() {
        // Flips the shared wrap flag, then redraws every row so the adapter can re-render with the
        // new setting.
        BroadcastApplication.log().setWrapText(!BroadcastApplication.log().isWrapText());
        adapter.notifyDataSetChanged();
    }

    private void copy() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The whole log is placed in the intent as one text extra. Any exception from building
            // or starting the intent is caught and written to the log as an error instead of
            // crashing the dialog.
            sendIntent.putExtra(Intent.EXTRA_TEXT, BroadcastApplication.log().logFileToString());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Log is too large to be copied.", DebugLogLevel.ERROR);
        }

    }

    private void share() {
        Intent shareIntent = new Intent();
        // Unlike copy, this sends the log as a stream Uri from toUri and always goes through a
        // chooser. There is no try/catch here, so a failure in startActivity propagates.
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_STREAM, BroadcastApplication.log().toUri(view.getContext()));
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.dialog_fragment_network_log_send_to)));
    }

    private void send() {
        // Issue history is recorded before the upload task starts, and the task is tagged "manual"
        // to mark a user-triggered send.
        Application.log().addIssueHistory();
        new SendDebugLogTask("manual").execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Both dimensions fill the parent, so the dialog covers the screen. The black
            // background replaces the default window frame behind the log list.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        // Stays true from onStart until onStop resets it, so the log can tell whether this dialog
        // is on screen.
        BroadcastApplication.log().setDebugShowing(true);

    }

    @Override
    public void onStop() {
        super.onStop();
        BroadcastApplication.log().setDebugShowing(false);
    }
}
