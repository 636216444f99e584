/*
 * Shows the display settings screen: its layout plus a header whose actions go to the inherited
 * actionListener. On back, it asks that listener to refresh data only if updateLibraryOnBack is
 * set.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.galtario.R;
import com.galtario.controls.FragmentHeader;

public class DisplaySettingsFragment extends BaseFragment {
    public static final String TAG = "DisplaySettingsFragment";

    View view;

    private boolean updateLibraryOnBack = false;

    @Override
    public void backAction() {
        if (updateLibraryOnBack) {
            // The true argument is passed through to refreshData unchanged.
            actionListener.refreshData(true);
        }
    }

    @Override
    public void notifyDataRefreshed(boolean dataChanged) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_display_settings, container, false);

        FragmentHeader fragmentHeader = view.findViewById(R.id.display_settings_fragment_header);
        fragmentHeader.setListener((view, type) -> actionListener.headerAction(type));

        return view;
    }
}
