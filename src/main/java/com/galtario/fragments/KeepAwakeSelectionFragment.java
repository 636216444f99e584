/*
 * Shows a header plus a list of keep-awake options supplied by KeepAwakeSelectionAdapter. The list
 * is bound only in onCreateView, because backAction and notifyDataRefreshed are empty and never
 * rebind or update it.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.KeepAwakeSelectionAdapter;
import com.galtario.controls.FragmentHeader;

public class KeepAwakeSelectionFragment extends BaseFragment {

    public static final String TAG = "KeepAwakeSelectionFragment";

    KeepAwakeSelectionAdapter adapter;

    @Override
    public void backAction() {

    }

    @Override
    public void notifyDataRefreshed(boolean clearSelection) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_keep_awake_selection, container, false);

        // A new adapter is created every time the view is built, replacing any earlier one in this
        // field.
        adapter = new KeepAwakeSelectionAdapter(getContext());

        FragmentHeader fragmentHeader = view.findViewById(R.id.keep_awake_fragment_header);
        // The fragment handles no header actions itself; each one goes to the host's headerAction.
        fragmentHeader.setListener((v, action) -> actionListener.headerAction(action));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        RecyclerView recyclerView = view.findViewById(R.id.keep_awake_list_view);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }
}
