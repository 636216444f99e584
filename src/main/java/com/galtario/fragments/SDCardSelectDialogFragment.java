/*
 * Shows a list of storage locations in a ListView under a header whose actions go to the host's
 * actionListener. The list adapter is chosen when the view is created. A refresh notification asks
 * that adapter to redraw.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.galtario.R;
import com.galtario.adapters.MediaStoreListAdapter;
import com.galtario.adapters.SDCardListAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;

public class SDCardSelectDialogFragment extends BaseFragment {
    public static final String TAG = "SDCardSelectDialogFragment";


    private ListView listView;
    private ImageButton backButton;
    private BaseAdapter sdCardListAdapter;
    private View view;


    public SDCardSelectDialogFragment() {
    }

    /**
     * Needs onCreateView to have run first, because sdCardListAdapter is assigned only there.
     */
    @Override
    public void notifyDataRefreshed(boolean refreshed) {
        sdCardListAdapter.notifyDataSetChanged();
    }

    @Override
    public void backAction() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_sd_card_select_dialog, container, false);
        listView = view.findViewById(R.id.sd_card_select_list_view);

        FragmentHeader header = view.findViewById(R.id.sd_card_select_fragment_header);
        header.setListener((view, type) -> actionListener.headerAction(type));

        // The use-MediaStore preference is read each time the view is created. It selects
        // MediaStoreListAdapter when set and SDCardListAdapter otherwise, and both are handled as
        // a BaseAdapter.
        if ( Application.preferences().getUseMediaStore() ) {
            sdCardListAdapter = new MediaStoreListAdapter(getActivity());
        } else {
            sdCardListAdapter = new SDCardListAdapter(getActivity());
        }

        listView.setAdapter(sdCardListAdapter);
        return view;
    }
}
