package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.FSPOptionSelectionAdapter;
import com.galtario.controls.FragmentHeader;

public class FSPOptionSelectionFragment extends BaseFragment {
    public static final String TAG = "FSPOptionSelectionFragment";
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    View view;

    @Override
    public void notifyDataRefreshed(boolean requestLibrary) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_fsp_option_selection, container, false);
        // The adapter gets only a context; no line in this fragment feeds it data or notifies it
        // afterwards.
        adapter = new FSPOptionSelectionAdapter(getContext());
        FragmentHeader fragmentHeader = view.findViewById(R.id.fsp_option_fragment_header);
        fragmentHeader.setListener((view, type) -> actionListener.headerAction(type));
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView = view.findViewById(R.id.fsp_option_selection_list_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void backAction() {

    }
}
