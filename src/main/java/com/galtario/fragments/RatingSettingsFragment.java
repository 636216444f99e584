/*
 * Inflates the rating settings screen and passes header actions to the host's actionListener. On
 * back it asks for a data refresh only when updateLibraryOnBack is true, and that flag starts as
 * false. It has no data of its own to refresh.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtario.R;
import com.galtario.controls.FragmentHeader;

public class RatingSettingsFragment extends BaseFragment {
    public static final String TAG = "RatingSettingsFragment";

    private boolean updateLibraryOnBack = false;
    View view;

    @Override
    public void backAction() {

        // refreshData(true) is called only when the flag has been set. Otherwise leaving the
        // screen does nothing.
        if ( updateLibraryOnBack ) {
            actionListener.refreshData(true);
        }

    }

    public RatingSettingsFragment() {
    }

    @Override
    public void notifyDataRefreshed(boolean refreshed) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.fragment_rating_settings, container, false);
        // Set Title and Menu
        FragmentHeader header = view.findViewById(R.id.rating_settings_fragment_header);
        // The header's view argument is not used. Only the action type is passed on.
        header.setListener((view, type) -> actionListener.headerAction(type));
        return view;
    }
}
