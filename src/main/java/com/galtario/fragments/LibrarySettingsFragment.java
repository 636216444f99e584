/*
 * Builds the library display settings screen, where each control starts from a stored preference
 * and sends the user's changes through actionListener or straight into Application.preferences().
 * onCreateView inflates the layout, reads the current values, and attaches listeners only after
 * setting each initial state, so those first values are not reported as user changes. Edits to the
 * ignore-prefix list are cleaned up on every keystroke and saved. They also raise a flag that
 * makes backAction request a full data refresh when the user leaves. Night mode and custom themes
 * share one six-option radio group, and two rating groups share one item array.
 */
package com.galtario.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.textfield.TextInputEditText;
import com.galtario.AnswersManager;
import com.galtario.R;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.MixedRadioGroup;
import com.galtario.controls.MixedRadioGroupItem;
import com.galtario.controls.SettingsSwitchNightMode;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for library display and theme options; it has no state of its own beyond the
 * widgets and the pending-refresh flag.
 */
public class LibrarySettingsFragment extends BaseFragment {

    /**
     * Log tag used by the ignore-prefix text watcher; the other log calls pass the same text as a
     * literal.
     */
    public static final String TAG = "LibrarySettingsFragment";

    View view;
    MixedRadioGroup nightModeRadioGroup;
    MixedRadioGroup displayModeRadioGroup;
    RelativeLayout keepAwakeLayout;
    RelativeLayout displayTracksLayout;
    TextView displayTracksStatusTextView;
    TextView keepAwakeStatusTextView;
    TextInputEditText ignorePrefixList;
    MixedRadioGroup thumbTracksRadioGroup;
    MixedRadioGroup thumbAlbumsRadioGroup;
    RelativeLayout trackSubtitlesLayout;
    RelativeLayout fspOptionsLayout;
    RelativeLayout pagesLayout;
    LinearLayout prefixesToIgnoreLayout;
    Button refreshLibrary;
    /**
     * Two-state tint: unchecked maps to the theme's greyscale colour, checked to its primary
     * colour.
     */
    ColorStateList colorStateList;

    SwitchThemed hideEmptyPlaylists;
    SwitchThemed ignorePrefix;
    SwitchThemed disableMarquee;
    SwitchThemed playArtwork;
    SwitchThemed blurEffectSwitch;
    SwitchThemed transparentWidget;
    SwitchThemed showArtistArtworkSwitch;
    SwitchThemed showTrackNumbers;
    SwitchThemed showTrackNumbersAsFloat;
    SwitchThemed hideRatingsSwitch;
    SwitchThemed hideRatingsPlayerSwitch;
    SwitchThemed swapRatingsSwitch;
    SwitchThemed saveContainerSortSwitch;
    SwitchThemed showScrollbarsSwitch;
    SwitchThemed showAdditionalArtists;
    SwitchThemed showAdditionalGenres;
    SwitchThemed showTrackDownloadIcons;

    /**
     * Kept in a field so the focus listener can add and remove the same instance as focus changes.
     */
    TextWatcher ignorePrefixListTextWatcher;

    /**
     * Set by any saved edit to the ignore-prefix list and read by backAction; it is never reset
     * here, so once set it holds for the life of this fragment instance.
     */
    private boolean updateLibraryOnBack = false;

    /**
     * Builds the whole screen in one pass. Each control's initial value is set before its listener
     * is attached, so that setup does not fire a change event. The inflated root is also stored in
     * the view field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment returns this view and the framework attaches
        // it to the container.
        view = inflater.inflate(R.layout.fragment_library_settings, container, false);

        FragmentHeader fragmentHeader = (FragmentHeader) view.findViewById(R.id.library_settings_fragment_header);
        // Header events go unchanged to the host's headerAction, which decides what the event type
        // means.
        fragmentHeader.setListener((eventView, eventType) -> actionListener.headerAction(eventType));

        refreshLibrary = (Button) view.findViewById(R.id.library_settings_refresh_library_button);
        // A tap logs the action, asks the host to refresh the library, and records an analytics
        // event with no value.
        refreshLibrary.setOnClickListener(eventView -> {
            Application.log().addUI("LibrarySettingsFragment", "Refresh Library", DebugLogLevel.INFO);
            actionListener.manualLibraryRefresh();
            AnswersManager.logEvent("refresh_library", "library_display_options", null);
        });

        hideEmptyPlaylists = (SwitchThemed) view.findViewById(R.id.library_settings_hide_empty_playlists);
        // setChecked runs before setOnCheckedChangeListener, so the stored value does not call
        // back into hideEmptyPlaylists; swapping these two lines would send a change on every
        // screen open.
        hideEmptyPlaylists.setChecked(Application.preferences().getHideEmptyPlaylists());
        hideEmptyPlaylists.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Hide Empty Playlists", DebugLogLevel.INFO);
            AnswersManager.logEvent("hide_empty_playlists", "library_display_options", isChecked ? "on" : "off");
            actionListener.hideEmptyPlaylists(isChecked);
        });

        ignorePrefix = (SwitchThemed) view.findViewById(R.id.library_settings_ignore_prefix);
        ignorePrefix.setChecked(Application.preferences().getIgnorePrefix());
        ignorePrefix.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Ignore Prefix " + isChecked, DebugLogLevel.INFO);
            AnswersManager.logEvent("ignore_prefix_when_sorting", "library_display_options", isChecked ? "on" : "off");
            actionListener.setIgnorePrefix(isChecked);
            // Visibility is recomputed after the host has been told about the change;
            // updatePrefixesVisibility reads the stored preference, not this switch.
            updatePrefixesVisibility();
        });

        ignorePrefixList = (TextInputEditText) view.findViewById(R.id.library_settings_ignore_prefix_list);
        // The saved list is loaded while no text watcher is attached, so this setText does not
        // write it back or set updateLibraryOnBack.
        ignorePrefixList.setText(Application.preferences().getIgnorePrefixList());
        // Only onTextChanged does work. Each change replaces the stored list with the cleaned
        // version of the whole field, so the preference always holds the last cleaned text, not
        // the raw input.
        ignorePrefixListTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the full current field text, not just the changed span, so the full text is
                // cleaned again on every keystroke. For example, "The, A" is stored as "the,a".
                String ignorePrefixListStr = formatIgnoreList(s.toString());
                Application.log().addGeneral(TAG, "Updating Ignore Prefix List: " + ignorePrefixListStr, DebugLogLevel.INFO);
                Application.preferences().setIgnorePrefixList(ignorePrefixListStr);
                // Defers the library refresh until the user leaves the screen, instead of
                // refreshing on every character typed.
                updateLibraryOnBack = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        // Only track edits while the field has focus, so the initial setText doesn't trigger a save
        ignorePrefixList.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ignorePrefixList.addTextChangedListener(ignorePrefixListTextWatcher);
            } else {
                ignorePrefixList.removeTextChangedListener(ignorePrefixListTextWatcher);
            }
        });

        // The layout must be looked up before updatePrefixesVisibility runs, because that method
        // dereferences this field.
        prefixesToIgnoreLayout = (LinearLayout) view.findViewById(R.id.library_settings_ignore_prefix_list_layout);
        // Sets the prefix list's first visibility from the stored preference, the same value used
        // for the ignorePrefix switch above.
        updatePrefixesVisibility();

        disableMarquee = (SwitchThemed) view.findViewById(R.id.library_settings_disable_marquee);
        disableMarquee.setChecked(Application.preferences().getDisableMarquee());
        disableMarquee.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Disable Marquee " + isChecked, DebugLogLevel.INFO);
            actionListener.setDisableMarquee(isChecked);
        });

        blurEffectSwitch = (SwitchThemed) view.findViewById(R.id.library_settings_blur_effect);
        blurEffectSwitch.setChecked(Application.preferences().getBlurEffect());
        blurEffectSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Blur Effect " + isChecked, DebugLogLevel.INFO);
            actionListener.setBlurEffect(isChecked);
        });

        transparentWidget = (SwitchThemed) view.findViewById(R.id.library_settings_transparent_widget);
        transparentWidget.setChecked(Application.preferences().getTransparentWidget());
        transparentWidget.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Transparent Widget " + isChecked, DebugLogLevel.INFO);
            actionListener.setTransparentWidget(isChecked);
        });

        playArtwork = (SwitchThemed) view.findViewById(R.id.library_settings_play_artist_artwork);
        playArtwork.setChecked(Application.preferences().getPlayArtwork());
        playArtwork.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Play Artwork " + isChecked, DebugLogLevel.INFO);
            // Unlike the other switches, this one writes straight to preferences and does not tell
            // the host.
            Application.preferences().setPlayArtwork(isChecked);
        });

        showArtistArtworkSwitch = (SwitchThemed) view.findViewById(R.id.library_settings_show_artist_artwork);
        showArtistArtworkSwitch.setChecked(Application.preferences().getShowArtistArtwork());
        showArtistArtworkSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Show Artist Artwork " + isChecked, DebugLogLevel.INFO);
            actionListener.showArtistArtwork(isChecked);
        });

        showTrackNumbers = (SwitchThemed) view.findViewById(R.id.library_settings_show_track_numbers);
        showTrackNumbers.setChecked(Application.preferences().getShowTrackNumbers());
        showTrackNumbers.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Show Track Numbers " + isChecked, DebugLogLevel.INFO);
            actionListener.showTrackNumbers(isChecked);
        });

        showTrackNumbersAsFloat = (SwitchThemed) view.findViewById(R.id.library_settings_show_track_numbers_as_float);
        showTrackNumbersAsFloat.setChecked(Application.preferences().getShowTrackNumbersAsFloat());
        showTrackNumbersAsFloat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Show Track Numbers As Float " + isChecked, DebugLogLevel.INFO);
            actionListener.showTrackNumbersAsFloat(isChecked);
        });

        // Greyscale when unchecked, primary colour when checked, both read from theme attributes
        // of the current context.
        colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale),
                        ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary),
                }
        );

        trackSubtitlesLayout = (RelativeLayout) view.findViewById(R.id.settings_track_subtitle_layout);
        trackSubtitlesLayout.setOnClickListener(eventView -> {
            Application.log().addUI("LibrarySettingsFragment", "Track Appearance", DebugLogLevel.INFO);
            actionListener.showTrackSubtitleSelection();
        });

        fspOptionsLayout = (RelativeLayout) view.findViewById(R.id.settings_fsp_options_layout);
        fspOptionsLayout.setOnClickListener(eventView -> {
            Application.log().addUI("LibrarySettingsFragment", "FSP Options", DebugLogLevel.INFO);
            actionListener.showFSPOptions();
        });

        pagesLayout = (RelativeLayout) view.findViewById(R.id.settings_library_pages_layout);
        pagesLayout.setOnClickListener(eventView -> {
            Application.log().addUI("LibrarySettingsFragment", "Library Pages", DebugLogLevel.INFO);
            actionListener.showEditPages();
        });

        nightModeRadioGroup = view.findViewById(R.id.settings_night_mode_radio_group);
        // The process-wide AppCompat night mode is used to find the selected option, rather than a
        // stored preference.
        int nightModePref = AppCompatDelegate.getDefaultNightMode();
        int nightModeCheckedId;
        // A stored theme of 0 means no custom theme, so the selection comes from the night mode.
        // Any other value selects one of the custom theme options.
        if (Application.preferences().getTheme().equals(0)) {
            // Map the AppCompat night mode to the option index (0 = system, 1 = day, 2 = night)
            switch (nightModePref) {
                case AppCompatDelegate.MODE_NIGHT_UNSPECIFIED:
                    nightModeCheckedId = 1;
                    break;
                case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                // A raw value of 0 shares the system option with MODE_NIGHT_FOLLOW_SYSTEM.
                case 0:
                    nightModeCheckedId = 0;
                    break;
                case AppCompatDelegate.MODE_NIGHT_NO:
                    nightModeCheckedId = 1;
                    break;
                case AppCompatDelegate.MODE_NIGHT_YES:
                    nightModeCheckedId = 2;
                    break;
                case AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY:
                    nightModeCheckedId = 0;
                    break;
                default:
                    // Any night mode not listed gives -1, which is passed on unchanged as the
                    // selected index.
                    nightModeCheckedId = -1;
                    break;
            }
        } else {
            // Custom themes follow the three night mode options
            nightModeCheckedId = Application.preferences().getTheme() + 2;
        }
        List<MixedRadioGroupItem> nightModeData = new ArrayList<>();
        // The list position of each option is its selection index. The order from
        // getNightModeOptions must match the 0–5 cases in onSelected below and the theme + 2
        // offset above.
        for (String item : SettingsSwitchNightMode.getNightModeOptions()) {
            nightModeData.add(new MixedRadioGroupItem(item));
        }
        nightModeRadioGroup.setItems(nightModeData.toArray(new MixedRadioGroupItem[0]), nightModeCheckedId, true, true, false, true);
        nightModeRadioGroup.setListener(new MixedRadioGroup.MixedRadioGroupListener() {
            @Override
            public void onSelected(int itemIndex) {
                // Indices 0–2 set an AppCompat night mode and 3–5 set custom themes 1–3. An index
                // outside 0–5 matches no case and does nothing.
                switch (itemIndex) {
                    case 0:
                        Application.log().addUI("LibrarySettingsFragment", "Night mode changed to SYSTEM", DebugLogLevel.INFO);
                        actionListener.setNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        break;
                    case 1:
                        Application.log().addUI("LibrarySettingsFragment", "Night mode changed to DAY", DebugLogLevel.INFO);
                        actionListener.setNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    case 2:
                        Application.log().addUI("LibrarySettingsFragment", "Night mode changed to NIGHT", DebugLogLevel.INFO);
                        actionListener.setNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                    case 3:
                        Application.log().addUI("LibrarySettingsFragment", "Theme set to LIGHTS OUT", DebugLogLevel.INFO);
                        actionListener.setCustomTheme(1);
                        break;
                    case 4:
                        Application.log().addUI("LibrarySettingsFragment", "Theme set to MATERIAL COLORS", DebugLogLevel.INFO);
                        actionListener.setCustomTheme(2);
                        break;
                    case 5:
                        Application.log().addUI("LibrarySettingsFragment", "Theme set to DYNAMIC COLORS", DebugLogLevel.INFO);
                        actionListener.setCustomTheme(3);
                        break;
                }
            }

            @Override
            public void onReselected(int itemIndex) {

            }

            @Override
            public void onDisabled() {
            }
        });

        displayModeRadioGroup = view.findViewById(R.id.settings_display_mode_radio_group);
        // Tile mode is index 0 and list mode is index 1, the same order as the icons in listData
        // and the branches in onSelected.
        int displayModePref = (Application.preferences().getTileMode()) ? 0 : 1;
        MixedRadioGroupItem[] listData = new MixedRadioGroupItem[]{
                new MixedRadioGroupItem(R.drawable.ic_tile),
                new MixedRadioGroupItem(R.drawable.ic_list)
        };
        // Indices other than 0 count as list mode in onSelected below.
        displayModeRadioGroup.setItems(listData, displayModePref, false, false, true, true);
        displayModeRadioGroup.setListener(new MixedRadioGroup.MixedRadioGroupListener() {
            @Override
            public void onSelected(int itemIndex) {
                // Index 0 maps to setTile(true); every other index maps to setTile(false).
                if (itemIndex == 0) {
                    Application.log().addUI("LibrarySettingsFragment", "Tile View", DebugLogLevel.INFO);
                    AnswersManager.logEvent("display_mode", "library_display_options", "tile");
                    actionListener.setTile(true);
                } else {
                    Application.log().addUI("LibrarySettingsFragment", "List View", DebugLogLevel.INFO);
                    AnswersManager.logEvent("display_mode", "library_display_options", "list");
                    actionListener.setTile(false);
                }
            }

            @Override
            public void onReselected(int itemIndex) {

            }

            @Override
            public void onDisabled() {

            }
        });

        displayTracksLayout = (RelativeLayout) view.findViewById(R.id.settings_display_tracks_layout);
        displayTracksStatusTextView = (TextView) view.findViewById(R.id.settings_display_tracks_status);
        // The status label is filled only here. A choice made in the selection that
        // showDisplayTracksSelection opens is not shown until this view is built again.
        displayTracksStatusTextView.setText(PreferenceUtil.getShowTracksLabel(view.getContext()));
        displayTracksLayout.setOnClickListener(eventView -> {
            Application.log().addUI("LibrarySettingsFragment", "Display Track Visibility options", DebugLogLevel.INFO);
            actionListener.showDisplayTracksSelection();
        });

        keepAwakeLayout = (RelativeLayout) view.findViewById(R.id.settings_keep_awake_layout);
        keepAwakeStatusTextView = (TextView) view.findViewById(R.id.settings_keep_awake_status);
        // Like the display-tracks label, this text is read once when the view is built.
        keepAwakeStatusTextView.setText(PreferenceUtil.getKeepAwakeLabel(view.getContext()));
        keepAwakeLayout.setOnClickListener(eventView -> {
            Application.log().addUI("LibrarySettingsFragment", "Keep Awake Options", DebugLogLevel.INFO);
            actionListener.showKeepAwakeSelection();
        });

        hideRatingsSwitch = (SwitchThemed) view.findViewById(R.id.library_settings_hide_ratings_switch);
        hideRatingsSwitch.setChecked(Application.preferences().getHideRatings());
        hideRatingsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Hide Ratings: " + isChecked, DebugLogLevel.INFO);
            actionListener.hideRatings(isChecked);
        });

        hideRatingsPlayerSwitch = (SwitchThemed) view.findViewById(R.id.library_settings_hide_ratings_player_switch);
        hideRatingsPlayerSwitch.setChecked(Application.preferences().getHideRatingsPlayer());
        hideRatingsPlayerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Hide Ratings Player: " + isChecked, DebugLogLevel.INFO);
            actionListener.hideRatingsPlayer(isChecked);
        });

        swapRatingsSwitch = (SwitchThemed) view.findViewById(R.id.library_settings_swap_ratings_switch);
        swapRatingsSwitch.setChecked(Application.preferences().getSwapRatings());
        swapRatingsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Application.log().addUI("LibrarySettingsFragment", "Swap Ratings: " + isChecked, DebugLogLevel.INFO);
            actionListener.swapRatings(isChecked);
        });

        // One array serves both rating groups. Index 0 is the thumb icon and index 1 is the star
        // icon, and that index is both the stored rating type and the selection.
        MixedRadioGroupItem[] ratingTypeData = new MixedRadioGroupItem[]{
                new MixedRadioGroupItem(R.drawable.ic_thumb),
                new MixedRadioGroupItem(R.drawable.ic_star)
        };

        thumbTracksRadioGroup = view.findViewById(R.id.settings_track_rating_mode_radio_group);
        // The stored track rating type is used directly as the selected index, so it must be 0 or
        // 1 to match ratingTypeData.
        int trackRatingModePref = Application.preferences().getTrackRatingType();
        thumbTracksRadioGroup.setItems(ratingTypeData, trackRatingModePref, false, false, true, true);
        thumbTracksRadioGroup.setListener(new MixedRadioGroup.MixedRadioGroupListener() {
            @Override
            public void onSelected(int itemIndex) {
                Application.log().addUI("LibrarySettingsFragment", "Track Rating Type: " + itemIndex, DebugLogLevel.INFO);
                // The selected index is passed on unchanged as the new track rating type.
                actionListener.setTrackRatingType(itemIndex);
            }

            @Override
            public void onReselected(int itemIndex) {

            }

            @Override
            public void onDisabled() {

            }
        });

        thumbAlbumsRadioGroup = view.findViewById(R.id.settings_album_rating_mode_radio_group);
        // Same mapping as the track group: the stored album rating type is the selected index.
        int albumRatingModePref = Application.preferences().getAlbumRatingType();
        thumbAlbumsRadioGroup.setItems(ratingTypeData, albumRatingModePref, false, false, true, true);
        thumbAlbumsRadioGroup.setListener(new MixedRadioGroup.MixedRadioGroupListener() {
            @Override
            public void onSelected(int itemIndex) {
                Application.log().addUI("LibrarySettingsFragment", "Album Rating Type: " + itemIndex, DebugLogLevel.INFO);
                // As with tracks, the index itself becomes the album rating type.
                actionListener.setAlbumRatingType(itemIndex);
            }

            @Override
            public void onReselected(int itemIndex) {

            }

            @Override
            public void onDisabled() {

            }
        });

        saveContainerSortSwitch = (SwitchThemed) view.findViewById(R.id.library_settings_save_container_sort_switch);
        saveContainerSortSwitch.setChecked(Application.preferences().getSaveContainerSort());
        // A click listener fires only on user taps, not on setChecked. isChecked() read here
        // already reflects the toggled state.
        saveContainerSortSwitch.setOnClickListener(eventView -> {
            Application.log().addUI("LibrarySettingsFragment", "Save Container Sort: " + saveContainerSortSwitch.isChecked(), DebugLogLevel.INFO);
            Application.preferences().setSaveContainerSort(saveContainerSortSwitch.isChecked());
        });

        showScrollbarsSwitch = (SwitchThemed) view.findViewById(R.id.library_settings_show_scrollbar);
        showScrollbarsSwitch.setChecked(Application.preferences().getShowScrollbar());
        showScrollbarsSwitch.setOnClickListener(eventView -> {
            Application.log().addUI("LibrarySettingsFragment", "Show scrollbar: " + showScrollbarsSwitch.isChecked(), DebugLogLevel.INFO);
            Application.preferences().setShowScrollbar(showScrollbarsSwitch.isChecked());
            // After the preference is saved, a refresh is requested with false, while backAction
            // passes true after prefix edits.
            actionListener.refreshData(false);

        });

        showAdditionalArtists = (SwitchThemed) view.findViewById(R.id.library_settings_show_additional_artists_switch);

        showAdditionalArtists.setChecked(Application.preferences().getShowAdditionalArtists());
        showAdditionalArtists.setOnClickListener(eventView -> {
            Application.log().addUI("LibrarySettingsFragment", "Show additional artists: " + showAdditionalArtists.isChecked(), DebugLogLevel.INFO);
            // Sends the toggled state to the host, unlike the two switches above, which write
            // preferences directly.
            actionListener.setShowAdditionalArtists(showAdditionalArtists.isChecked());
        });

        showAdditionalGenres = (SwitchThemed) view.findViewById(R.id.library_settings_show_additional_genres_switch);

        showAdditionalGenres.setChecked(Application.preferences().getShowAdditionalGenres());
        showAdditionalGenres.setOnClickListener(eventView -> {
            Application.log().addUI("LibrarySettingsFragment", "Show additional genres: " + showAdditionalGenres.isChecked(), DebugLogLevel.INFO);
            actionListener.setShowAdditionalGenres(showAdditionalGenres.isChecked());
        });

        showTrackDownloadIcons = (SwitchThemed) view.findViewById(R.id.library_settings_show_track_download_icons);

        showTrackDownloadIcons.setChecked(Application.preferences().getShowTrackDownloadIcons());
        showTrackDownloadIcons.setOnClickListener(eventView -> {
            Application.log().addUI("LibrarySettingsFragment", "Show track download icons: " + showTrackDownloadIcons.isChecked(), DebugLogLevel.INFO);
            actionListener.setShowTrackDownloadIcons(showTrackDownloadIcons.isChecked());
        });

        return view;

    }

    /**
     * Shows the prefix list editor only while ignore-prefix sorting is on in stored preferences;
     * otherwise uses GONE so it takes no layout space.
     */
    private void updatePrefixesVisibility() {
        if (Application.preferences().getIgnorePrefix()) {
            prefixesToIgnoreLayout.setVisibility(View.VISIBLE);
        } else {
            prefixesToIgnoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the user leaves the screen. It requests a full refresh only if the prefix list was
     * edited and saved here; otherwise nothing is refreshed.
     */
    @Override
    public void backAction() {
        if (updateLibraryOnBack) {
            actionListener.refreshData(true);
        }
    }

    /**
     * This screen shows no library data, so a data refresh needs no update here.
     */
    @Override
    public void notifyDataRefreshed(boolean fullRefresh) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so returning to this screen from another view records the event
        // again.
        AnswersManager.logEvent("show_view", "library_display_options", null);
    }

    /**
     * Turns a comma-separated field into a clean list: entries are trimmed and lower-cased, blank
     * entries are dropped, and entries are joined by single commas with no spaces. For example, "
     * The, A ,,An " gives "the,a,an". Empty or all-blank input gives "".
     */
    private String formatIgnoreList(String input) {
        String newInput = input.trim();
        // String.split drops trailing empty strings, and blank pieces still left in the middle are
        // skipped in the loop.
        String[] items = newInput.split(",");
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            // Entries that are only whitespace, such as the one between ",," or the single piece
            // from empty input, are skipped.
            if (items[i].trim().isEmpty()) {
                continue;
            }

            // A comma goes before an entry only when an earlier entry was kept, so skipped entries
            // add no separator.
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }
            // toLowerCase() without an argument uses the device's default locale.
            stringBuilder.append(items[i].trim().toLowerCase());
        }
        return stringBuilder.toString();
    }

}
