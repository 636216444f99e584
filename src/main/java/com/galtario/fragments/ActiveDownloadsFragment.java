/*
 * Lists queued downloads and polls the download cache every 500 ms to refresh the list, a progress
 * line and an empty-state view. onViewCreated starts updateRunnable on updateHandler; each pass
 * refreshes while the cache queue is non-empty and, once it reaches zero, does a final refresh and
 * stops by clearing doCacheUpdates and removing pending posts. finalCacheCheck and doCacheUpdates
 * are the state shared between the runnable and stopCacheUpdates, and onDestroyView and onDestroy
 * remove the callback so no pass touches views after they are gone.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.AnswersManager;
import com.galtario.R;
import com.galtario.adapters.ActiveDownloadsAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.text.NumberFormat;
import java.util.Locale;

public class ActiveDownloadsFragment extends BaseFragment {
    public static final String TAG = "ActiveDownloadsFragment";

    /**
     * Milliseconds between polling passes of updateRunnable.
     */
    public static final int UPDATE_DELAY = 500;
    TextView downloadActivityTextView;

    View emptyLayout;

    View view;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private RecyclerView.Adapter<ActiveDownloadsAdapter.ViewHolder> adapter;

    /**
     * Set once a pass sees an empty queue; the pass that sets it is the last one.
     */
    private boolean finalCacheCheck = false;
    /**
     * When false, a running pass does not repost itself; onViewCreated sets it back to true before
     * restarting.
     */
    private boolean doCacheUpdates = true;

    /**
     * Reloads the adapter, asks each attached row holder to update itself with its index among the
     * visible children, rewrites the progress text and toggles the empty layout from the current
     * queue count; forceClose is not read.
     */
    @Override
    public void notifyDataRefreshed(boolean forceClose) {
        ((ActiveDownloadsAdapter) adapter).refresh();

        final int childCount = recyclerView.getChildCount();

        for (int i = 0; i < childCount; i++) {
            if (recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) instanceof ActiveDownloadsAdapter.ViewHolder) {
                ((ActiveDownloadsAdapter.ViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))).update(i);
            }
        }

        updateDownloadActivityTextView();

        // The empty layout is shown while the queue is empty and hidden otherwise.
        if (Application.cache().queueCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restored here because stopCacheUpdates may have cleared it during an earlier view
        // lifetime.
        doCacheUpdates = true;
        updateHandler.post(updateRunnable);
    }

    @Override
    public void onDestroyView() {
        updateHandler.removeCallbacks(updateRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        updateHandler.removeCallbacks(updateRunnable);
    }

    @Override
    public void backAction() {
        // not implemented
    }


    Handler updateHandler = new Handler();

    /**
     * Trace with a queue of 3: finalCacheCheck is cleared, the view refreshes and the pass reposts
     * itself. When the queue drops to 0, finalCacheCheck becomes true, the view refreshes twice
     * and updates stop; in this class only onViewCreated starts the loop again.
     */
    Runnable updateRunnable = new Runnable(){

        @Override
        public void run() {

            if (Application.cache().queueCount() > 0) {
                finalCacheCheck = false;
                notifyDataRefreshed(false);
            }
            else if (Application.cache().queueCount() == 0 && !finalCacheCheck) {
                finalCacheCheck = true;
                notifyDataRefreshed(false);
            }

            if (finalCacheCheck) {
                notifyDataRefreshed(false);
                stopCacheUpdates();
            }
            else if (doCacheUpdates)
            {
                updateHandler.postDelayed(updateRunnable, UPDATE_DELAY);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_active_downloads, container, false);

        adapter = new ActiveDownloadsAdapter(getContext());

        FragmentHeader mainLayoutHeader = view.findViewById(R.id.active_download_fragment_header);

        mainLayoutHeader.setListener((sender, action) -> actionListener.headerAction(action));

        downloadActivityTextView = view.findViewById(R.id.active_downloads_current_download_activity);

        emptyLayout = view.findViewById(R.id.active_downloads_empty_layout);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(view.getContext());

        recyclerView =  view.findViewById(R.id.active_downloads_list_view);

        recyclerView.setLayoutManager(layoutManager);



        // specify an adapter
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);


        // Only the empty case is set here; a non-empty queue keeps the layout's own default
        // visibility until the first refresh.
        if (Application.cache().queueCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        }


        view.findViewById(R.id.active_downloads_stop_all_downloads_button).setOnClickListener(v -> {
            Application.log().addUI(TAG, "Stop Downloads", DebugLogLevel.INFO);

            AnswersManager.logEvent("stop_downloading", "active_downloads", null);

            actionListener.stopDownloads(true);

        });

        return view;
    }

    /**
     * An empty queue gives blank text; otherwise lastTotalBytes of 0 reads as completed, -1 as
     * starting, and any other value shows byte counts with US grouping regardless of device
     * locale, e.g. 1234567 of 5000000 becomes "Downloaded 1,234,567 / 5,000,000 bytes".
     */
    private void updateDownloadActivityTextView() {
        String text;

        if (Application.cache().queueCount() > 0) {
            if (Application.cache().getLastTotalBytes() == 0) {
                text = "Download Completed";
            }
            else if (Application.cache().getLastTotalBytes() == -1) {
                text = "Starting Download";
            }
            else {
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
                text = "Downloaded " + numberFormat.format(Application.cache().getLastDownloadedBytes()) + " / " + numberFormat.format(Application.cache().getLastTotalBytes()) + " bytes";
            }
        }
        else {
            text = "";
        }
        downloadActivityTextView.setText(text);

    }

    @Override
    public void onResume() {
        super.onResume();

        AnswersManager.logEvent("show_view", "active_downloads", null);
    }

    /**
     * Clears the flag first so a pass already running does not repost, then drops any pass still
     * waiting on the handler.
     */
    public void stopCacheUpdates() {
        doCacheUpdates = false;

        if (updateHandler != null)
            updateHandler.removeCallbacks(updateRunnable);

    }
}
