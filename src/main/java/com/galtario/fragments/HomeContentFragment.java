/*
 * Shows home content in a RecyclerView and switches it between three states: a progress message
 * while data loads, the list, and a tappable timeout panel when loading fails. onCreateView builds
 * the views, then calls startRefresh if the home content data file still needs data, or
 * notifyDataRefreshed if it does not. onResume repeats that check after the view is posted and, if
 * data is still missing, fetches it with GetHomeContentTask. The swipe-to-refresh path uses the
 * same callback logic as onResume: it calls updateFailed on a failure with no data, and
 * notifyDataRefreshed otherwise. The adapter is created on the first successful refresh and reused
 * after that.
 */
package com.galtario.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtario.R;
import com.galtario.adapters.HomeContentListAdapter;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.suggestionEngine.GetHomeContentTask;

public class HomeContentFragment extends BaseFragment {
    private View view;
    private RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    HomeContentListAdapter adapter = null;
    TextView progressText;
    View progressView;
    private LinearLayout timeoutLayout;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinding after a configuration change redraws the rows and also hides the progress and
        // timeout views.
        notifyDataRefreshed(false);
    }

    @Override
    public void backAction() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutManager = new LinearLayoutManager(getActivity());
        view = inflater.inflate(R.layout.fragment_home_container, container, false);
        progressView = view.findViewById(R.id.progress_layout);
        progressText = view.findViewById(R.id.progress_text);
        progressText.setVisibility(View.GONE);
        timeoutLayout = (LinearLayout) view.findViewById(R.id.home_timeout_layout);

        // Tapping the timeout panel asks the host to reload home content and hides the panel; this
        // handler does not show the progress view.
        timeoutLayout.setOnClickListener(view -> {
            actionListener.refreshHome(true);
            timeoutLayout.setVisibility(View.GONE);
        });

        swipeRefreshLayout = view.findViewById(R.id.home_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            Application.log().addUI("BaseFragment", "Swipe Refresh Home", DebugLogLevel.INFO);
            new GetHomeContentTask(false, success -> {
                swipeRefreshLayout.setRefreshing(false);
                // The timeout panel appears only when the fetch failed and there is still no data;
                // a failed fetch while older data exists keeps showing that data.
                if (!success && Application.homeContentDataFile().needsData()) {
                    updateFailed();
                } else {
                    notifyDataRefreshed(false);
                }
            }).execute();
        });

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);

        recyclerView.setLayoutManager(layoutManager);

        // On first display with no data, only the progress message is shown and no fetch is
        // started here; the onResume check starts it.
        if (Application.homeContentDataFile().needsData()) {
            startRefresh();
        } else {
            notifyDataRefreshed(false);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting defers the check until after onResume returns. The fetch runs only while data is
        // missing, so resuming with data already loaded does nothing.
        view.post(() -> {
           if (Application.homeContentDataFile().needsData()) {
              new GetHomeContentTask(false, success -> {
                  swipeRefreshLayout.setRefreshing(false);
                  if (!success && Application.homeContentDataFile().needsData()) {
                      updateFailed();
                  } else {
                      notifyDataRefreshed(false);
                  }
              }).execute();
           }
        });
    }

    /**
     * Hides the list and scrolls it back to item 0, so the list opens at the top when it is shown
     * again; then shows the personalizing message.
     */
    public void startRefresh() {
        recyclerView.setVisibility(View.GONE);
        recyclerView.scrollToPosition(0);
        progressView.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(getResources().getString(R.string.ib_personalizing));
    }

    /**
     * Hides the list and the progress views, leaving only the timeout panel, whose tap listener
     * retries the load.
     */
    public void updateFailed() {
        recyclerView.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        timeoutLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyDataRefreshed(boolean clearSelection) {

        if (adapter == null) {
            adapter = new HomeContentListAdapter(getContext(), this.actionListener);
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
            } else {
                Application.log().addGeneral("BaseFragment", "RecyclerView not available for HomeContent", DebugLogLevel.WARN);
                adapter = null;
            }
        } else {
            adapter.notifyDataSetChanged();
        }
        if (recyclerView != null) {
            // Posted so the inset request runs after the current adapter change has been handled.
            recyclerView.post(() -> recyclerView.requestApplyInsets());
        }
        if (timeoutLayout != null) {
            timeoutLayout.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (progressText != null) {
            progressText.setVisibility(View.GONE);
        }
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Stops any fling first so it cannot carry on past the jump, then puts item 0 flush with the
     * top edge.
     */
    public void scrollToTop() {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        if (layoutManager != null) {
            recyclerView.stopScroll();
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

}
