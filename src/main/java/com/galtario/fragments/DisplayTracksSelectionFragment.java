/*
 * Shows a vertical list of display track choices, filled by a DisplayTracksSelectionAdapter built
 * from the fragment's context. The screen header forwards its actions to the inherited
 * actionListener. Back presses and data refresh notices are both ignored here.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.DisplayTracksSelectionAdapter;
import com.galtario.controls.FragmentHeader;

public class DisplayTracksSelectionFragment extends BaseFragment {
    public static final String TAG = "DisplayTracksSelectionFragment";

    /**
     * A new adapter is created every time the view is created, so list state is not carried over
     * from an earlier view.
     */
    DisplayTracksSelectionAdapter adapter;

    @Override
    public void backAction() {
    }

    @Override
    public void notifyDataRefreshed(boolean dataChanged) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_display_tracks_selection, container, false);

        // getContext() is non-null here because onCreateView runs while the fragment is attached.
        adapter = new DisplayTracksSelectionAdapter(getContext());

        FragmentHeader fragmentHeader = view.findViewById(R.id.display_tracks_fragment_header);
        fragmentHeader.setListener((view1, type) -> actionListener.headerAction(type));

        // The list is laid out vertically by default, one choice per row.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        RecyclerView recyclerView = view.findViewById(R.id.display_tracks_list_view);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }
}
