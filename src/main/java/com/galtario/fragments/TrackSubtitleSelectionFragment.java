/*
 * Shows track subtitle options in a RecyclerView driven by TrackSubtitleSelectionAdapter, with a
 * header whose actions are passed to the host. On back, the host is told to refresh data only when
 * the adapter reports changes, so nothing reloads if the user changed nothing.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.TrackSubtitleSelectionAdapter;
import com.galtario.controls.FragmentHeader;

public class TrackSubtitleSelectionFragment extends BaseFragment
{
    public static final String TAG = "TrackSubtitleSelectionFragment";

    /**
     * Created in onCreateView and read in backAction, so back must not run before the view has
     * been created.
     */
    TrackSubtitleSelectionAdapter adapter;

    @Override
    public void backAction()
    {
        if (adapter.hasChanges())
        {
            // Passes true, unlike the save path in TrackDetailsFragment, which passes false.
            this.actionListener.refreshData(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_track_subtitle_selection, container, false);

        adapter = new TrackSubtitleSelectionAdapter(this.getContext());

        FragmentHeader fragmentHeader = view.findViewById(R.id.track_subtitle_fragment_header);
        fragmentHeader.setListener((headerView, headerActionType) -> this.actionListener.headerAction(headerActionType));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        RecyclerView trackSubtitleSelectionListView = view.findViewById(R.id.track_subtitle_selection_list_view);
        trackSubtitleSelectionListView.setLayoutManager(layoutManager);
        trackSubtitleSelectionListView.setAdapter(adapter);

        return view;
    }

    @Override
    public void notifyDataRefreshed(boolean external)
    {
        // Nothing to do here
    }
}
