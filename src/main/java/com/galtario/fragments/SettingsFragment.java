/*
 * Settings hub made of section buttons, each of which asks the host, through actionListener, to
 * open one settings screen. The library button also lists status strings for whichever library
 * filter preferences are on, read once from Application.preferences() when the view is built. On
 * back, a data refresh is requested only when updateLibraryOnBack is true.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtario.R;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.SettingsSectionButton;
import com.galtario.iblib.Application;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment {
    public static final String TAG = "DisplaySettingsFragment";

    View view;

    private SettingsSectionButton libraryDisplaySectionButton;
    private SettingsSectionButton displaySectionButton;

    private SettingsSectionButton ratingSectionButton;
    private SettingsSectionButton audioQualitySectionButton;
    private SettingsSectionButton downloadCacheSectionButton;

    /**
     * Starts false, so backAction triggers a refresh only if this flag has been set to true.
     */
    private boolean updateLibraryOnBack = false;

    @Override
    public void backAction() {
        if(updateLibraryOnBack) {
            // Passes true to refreshData when leaving the screen with the flag set.
            actionListener.refreshData(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);

        FragmentHeader fragmentHeader = view.findViewById(R.id.settings_fragment_header);
        // Every header action is forwarded unchanged to the host.
        fragmentHeader.setListener((view, type) -> actionListener.headerAction(type));

        SettingsSectionButton playQueueSectionButton = view.findViewById(R.id.settings_tab_play_queue_behavior_button);
        // Each section button is built the same way: a title from string resources and a click
        // lambda that opens the matching settings screen.
        playQueueSectionButton.set(getResources().getString(R.string.ib_play_queue), null, null, v -> actionListener.showPlayQueueSettings());

        SettingsSectionButton playbackSectionButton = view.findViewById(R.id.settings_tab_playback_options_button);
        playbackSectionButton.set(getResources().getString(R.string.ib_playback), null, null, v -> actionListener.showPlaybackSettings());

        libraryDisplaySectionButton = view.findViewById(R.id.settings_tab_library_display_options_button);
        libraryDisplaySectionButton.set(getResources().getString(R.string.ib_library), null, null,  v -> actionListener.showLibraryOptions());

        displaySectionButton = view.findViewById(R.id.settings_tab_display_options_button);
        displaySectionButton.set(getResources().getString(R.string.ib_display), null, null, v -> actionListener.showDisplayOptions());

        ratingSectionButton = view.findViewById(R.id.settings_tab_rating_options_button);
        ratingSectionButton.set(getResources().getString(R.string.ib_ratings), null, null, v -> actionListener.showRatingOptions());

        audioQualitySectionButton = view.findViewById(R.id.settings_tab_audio_quality_options_button);
        audioQualitySectionButton.set(getResources().getString(R.string.ib_audio_quality), null, null, v -> actionListener.showAudioQualityOptions());

        downloadCacheSectionButton = view.findViewById(R.id.settings_tab_download_cache_button);
        downloadCacheSectionButton.set(getResources().getString(R.string.ib_download_cache), null, null, v -> actionListener.showDownloadCacheSettings());

        // One status string is added for each enabled preference, in the order downloaded only,
        // empty playlists hidden, non-downloaded only. For example, with download-only and
        // hide-empty on, the button gets two strings in that order.
        List<String> activeLibraryOptions = new ArrayList<>();
        if(Application.preferences().getDownloadOnly()) {
            activeLibraryOptions.add(getResources().getString(R.string.ib_show_only_downloaded_status));
        }

        if(Application.preferences().getHideEmptyPlaylists()) {
            activeLibraryOptions.add(getResources().getString(R.string.ib_empty_playlists_hidden_status));
        }

        if(Application.preferences().getNonDownloadedOnly()) {
            activeLibraryOptions.add(getResources().getString(R.string.ib_show_only_non_downloaded_status));
        }

        // toArray(new String[0]) returns an array sized to the list, so the button gets a
        // zero-length array when no filter is on.
        libraryDisplaySectionButton.setActiveList(activeLibraryOptions.toArray(new String[0]));

        List<String> activeDownloadCacheOptions = new ArrayList<>();

        // The list is never filled, so this button always gets an empty array.
        downloadCacheSectionButton.setActiveList(activeDownloadCacheOptions.toArray(new String[0]));

        return view;
    }

    @Override
    public void notifyDataRefreshed(boolean hasData) {
    }
}
