/*
 * Abstract base for the app's screens: it requires the host to implement ActionListener and gives
 * subclasses shared helpers. The helpers switch between the empty state and the library-load-error
 * state and build a list or grid layout manager. validateContent calls hideDBError first and may
 * then call showDBError, so only one of the two states is visible afterwards. Subclasses must
 * implement backAction and notifyDataRefreshed.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.SystemUtil;

import java.util.List;

public abstract class BaseFragment extends Fragment {

    public static final String TAG = "BaseFragment";

    protected ActionListener actionListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unlike the dialog base class, a missing listener is fatal here, so subclasses can rely
        // on a non-null actionListener.
        if(getContext() instanceof ActionListener) {
            actionListener = (ActionListener) getContext();
        } else {
            throw new RuntimeException("Parent must implement ActionListener");
        }
    }


    public abstract void backAction();

    // Refreshes cache-related UI; does nothing by default
    public void updateCacheUI() {
    }

    // Called when the data is refreshed
    public abstract void notifyDataRefreshed(boolean empty);

    /**
     * Does nothing if the fragment is detached. A null list leaves the empty view as it is, and a
     * non-empty list hides it.
     */
    protected void validateContent(View view, List<Object> items)
    {
        if(isAdded()) {
            View emptyView = view.findViewById(R.id.list_container_empty_layout);
            TextView emptyText = view.findViewById(R.id.empty_layout_text);

            // Clearing any earlier error first means a later successful load does not leave the
            // error showing.
            hideDBError(view);

            // Check for empty results
            if (items != null) {
                if (!items.isEmpty()) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    if (emptyView != null) {

                        // Precedence is library load error, then download-only filter, then
                        // not-downloaded filter, then the generic message; in the error case the
                        // empty view itself is not made visible.
                        if (Application.preferences().hasLibraryLoadError()) {
                            // We have a library load error
                            showDBError(view);
                        } else if (Application.preferences().getDownloadOnly()) {
                            emptyText.setText(getString(R.string.ib_display_tracks_empty_downloaded));
                            emptyView.setVisibility(View.VISIBLE);
                        } else if (Application.preferences().getNonDownloadedOnly()) {
                            emptyText.setText(getString(R.string.ib_display_tracks_empty_not_downloaded));
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyText.setText(getString(R.string.ib_no_tracks));
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        }
    }

    // Show the library load error UI
    public void showDBError(View view)
    {
        // Show the db error UI
        View error = view.findViewById(R.id.invalid_db_error);

        // Views missing from the layout are skipped, so screens without the error block are
        // unaffected.
        if(error != null)
        {
            error.setVisibility(View.VISIBLE);

            TextView errorText = view.findViewById(R.id.invalid_db_text);
            errorText.setText(Application.preferences().getLibraryLoadError());

            Button superRetryButton = view.findViewById(R.id.invalid_db_error_retry);

            if(superRetryButton != null) {
                superRetryButton.setOnClickListener(view1 -> {
                    Application.log().addUI(TAG, "Retry library download", DebugLogLevel.INFO);
                    // Retry asks the activity for a manual library refresh.
                    actionListener.manualLibraryRefresh();
                });
            }

            Button superLetUsKnowButton = view.findViewById(R.id.invalid_db_error_let_us_know);

            if(superLetUsKnowButton != null) {
                superLetUsKnowButton.setOnClickListener(view1 -> {
                    Application.log().addUI(TAG, "Let Us Know", DebugLogLevel.INFO);
                    actionListener.showFeedbackDialog();
                });
            }
        }
    }

    public void hideDBError(View view)
    {
        // Hide the db error UI
        View error = view.findViewById(R.id.invalid_db_error);

        if(error != null) {
            // Visibility is only changed when the view is not already gone.
            if (error.getVisibility() != View.GONE) {
                error.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses a grid only when tile mode is on and the caller does not force a list; otherwise it
     * returns a vertical linear layout.
     */
    protected RecyclerView.LayoutManager generateLayoutManager(boolean hasHeader, boolean forceList)
    {
        // If in tile mode, enable tile mode for this fragment
        if (BroadcastApplication.preferences().getTileMode() && !forceList) {
            int columns = SystemUtil.getTileColumns(getActivity());
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), columns);

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // A header at position 0 fills the whole row; with 3 columns it spans 3 cells,
                    // and every other item spans 1.
                    if (hasHeader && position == 0) {
                        return columns;
                    }

                    return 1;
                }
            });

            return gridLayoutManager;
        } else {
            return new LinearLayoutManager(getActivity());
        }
    }

}
