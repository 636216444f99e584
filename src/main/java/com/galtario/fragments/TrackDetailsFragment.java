/*
 * Shows one track's metadata and artwork, plus per-user data items for premium users. It lets the
 * user edit the title, artist, album, year, genre and track number and save them to the server.
 * onCreateView inflates the layout, wires the controls, fills them from JsonLookup by trackId and
 * starts the user-data request, and notifyDataRefreshed fills them again on later refreshes.
 * Unsaved edits survive refreshes: the text boxes report hasEdited, and two flags track artist and
 * album changes made in EditTrackFieldFragment. When combined sets are on, isLocked blocks every
 * edit path and shows a message; saving sends an update task and leaves the screen at once.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtario.AnswersManager;
import com.galtario.R;
import com.galtario.RoundedCornersTile;
import com.galtario.SnackbarManager;
import com.galtario.controls.ArtworkView;
import com.galtario.controls.EditTextBox;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.SettingsSectionButton;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.GetTrackUserDataTask;
import com.galtario.iblib.api.task.UpdateTrackTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.trackUserData.TrackUserDataItem;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.StringUtil;
import com.galtario.iblib.util.SystemUtil;

public class TrackDetailsFragment extends BaseFragment
{
    public static final String TAG = "TrackDetailsFragment";

    /**
     * Shown in the year box when the stored year is null, empty or "0", and turned back into "0"
     * on save.
     */
    public static final String UNKNOWN_YEAR = "Unknown";

    /**
     * Read from the arguments in onCreate and used by every lookup, task and ContainerData built
     * here, so the fragment must be created through newInstance.
     */
    private Long trackId;

    private View view;

    ArtworkView artworkView;

    long length;
    String trackTitle;
    String artistName;
    String albumName;
    String year;
    String genre;
    String trackNumber;

    RelativeLayout addToPlaylistButton;
    RelativeLayout trashButton;
    RelativeLayout restoreButton;
    ImageButton artistEditButton;
    ImageButton albumEditButton;

    RelativeLayout optionsButtonsLayout;
    RelativeLayout restoreButtonLayout;

    TextView headerTypeTextView;
    TextView headerTitleTextView;
    TextView headerSubtitleTextView;

    TextView albumTextView;
    TextView artistTextView;
    TextView timeTextView;
    LinearLayout albumLayout;
    LinearLayout artistLayout;

    EditTextBox titleEditTextBox;
    EditTextBox yearEditTextBox;
    EditTextBox genreEditTextBox;
    EditTextBox trackNumberTextBox;

    TextView userDataHintTextView;
    LinearLayout trackUserDataLayout;

    GetTrackUserDataTask getTrackUserDataTask;

    /**
     * Set when the album or artist is changed in EditTrackFieldFragment and never cleared, so
     * populateViews stops overwriting that label for the rest of this fragment's life.
     */
    boolean albumHasEdited = false;
    boolean artistHasEdited = false;

    public static TrackDetailsFragment newInstance(long trackId)
    {
        TrackDetailsFragment trackDetailsFragment = new TrackDetailsFragment();

        Bundle args = new Bundle();
        args.putLong("trackId", trackId);
        trackDetailsFragment.setArguments(args);

        return trackDetailsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            trackId = getArguments().getLong("trackId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_track_details, container, false);

        // The order matters: views must be found before the buttons get listeners and before
        // populateViews writes to them.
        initializeViews();
        initializeButtons();
        populateViews();
        populateUserData();

        AnswersManager.logEvent("show_view", "track_details", null);

        return view;
    }

    /**
     * Nothing happens on back, so edits are sent only when Save is pressed.
     */
    @Override
    public void backAction()
    {

    }

    @Override
    public void notifyDataRefreshed(boolean external)
    {
        // Refills the labels and boxes from JsonLookup; any field the user has edited keeps the
        // edited value.
        populateViews();
    }

    @Override
    public void onDestroy()
    {
        actionListener.hideSoftKeyboard(null);
        super.onDestroy();
    }

    private void initializeButtons()
    {
        // Header
        FragmentHeader fragmentHeader = view.findViewById(R.id.track_details_fragment_header);
        // Header actions go to the host unchanged, and the Save button is added with a label taken
        // from resources.
        fragmentHeader.setListener((view, headerActionType) -> this.actionListener.headerAction(headerActionType));
        fragmentHeader.activateButton(getResources().getString(R.string.ib_save), view ->
        {
            Application.log().addUI(TAG, "Save", DebugLogLevel.INFO);

            // Save is refused with a message when edits are locked. Otherwise the values currently
            // on screen are sent, not the fields loaded by populateViews.
            if (isLocked())
            {
                return;
            }

            // When data use is blocked, the save stops before any value is read or sent.
            if (SystemUtil.isBlockingData())
            {
                SnackbarManager.show(getResources().getString(R.string.ib_restrict_data_toast), null, false);
                return;
            }

            String trackTitle = titleEditTextBox.getText();
            String artistName = artistTextView.getText().toString();
            String albumName = albumTextView.getText().toString();
            // The placeholder is mapped back to "0", the same value populateViews treats as
            // unknown. For example, a box showing Unknown sends "0", and a box showing 1999 sends
            // "1999".
            String trackYear = yearEditTextBox.getText().equals(UNKNOWN_YEAR) ? "0" : yearEditTextBox.getText();
            String trackGenre = genreEditTextBox.getText();
            String trackNumber = trackNumberTextBox.getText();
            Application.log().addUI(TAG,"Updating Track Details Title: " + trackTitle + " artist: " + artistName + " album: " + albumName + " year: " + trackYear + " genre: " + trackGenre + " track: " + trackNumber, DebugLogLevel.INFO);

            // The response is handled later. On success a SaveJsonTask runs and then the cache and
            // host data are refreshed; on failure a connection error message is shown.
            UpdateTrackTask updateTrackTask = new UpdateTrackTask(trackId, trackTitle, artistName, albumName, trackYear, trackGenre, trackNumber, baseResponse ->
            {
                // The response can arrive after this screen is gone, so nothing here depends on
                // the fragment being added. A null response is ignored without any message.
                if (baseResponse != null)
                {
                    if (baseResponse.isSuccess())
                    {
                        // The cache refresh and the data reload run in SaveJsonTask's completion
                        // callback, after that task has finished its work.
                        new SaveJsonTask(() ->
                        {
                            Application.db().refreshCache();
                            actionListener.refreshData(false);
                        }).execute();
                    }
                    else
                    {
                        // Any response that is not a success shows the same connection error, and
                        // the response's details are not used.
                        SnackbarManager.show(R.string.ib_db__edit_error_check_connection, null, false);
                    }


                }
            });

            updateTrackTask.execute();
            // Navigates back right after starting the task, without waiting for the server; the
            // callback above handles the result later.
            actionListener.navigateBackAction();
        });

        // Tapping the row and tapping its edit button open the same editor. The value 1 selects
        // the artist field and 0 selects the album field, as in showEditField.
        artistLayout.setOnClickListener(v -> {
            if (isLocked())
            {
                return;
            }

            Application.log().addUI(TAG,"Artist", DebugLogLevel.INFO);
            showEditField(1, artistTextView.getText().toString());
        });

        albumLayout.setOnClickListener(v -> {
            if (isLocked())
            {
                return;
            }

            Application.log().addUI(TAG,"Album", DebugLogLevel.INFO);
            showEditField(0, albumTextView.getText().toString());
        });

        artistEditButton.setOnClickListener(v -> {
            if (isLocked())
            {
                return;
            }

            Application.log().addUI(TAG,"Edit Artist", DebugLogLevel.INFO);
            showEditField(1, artistTextView.getText().toString());
        });

        albumEditButton.setOnClickListener(v -> {
            if (isLocked())
            {
                return;
            }

            Application.log().addUI(TAG,"Edit Album", DebugLogLevel.INFO);
            showEditField(0, albumTextView.getText().toString());
        });

        // Add to playlist, trash and restore each pass the host a TRACK ContainerData built from
        // this track's id.
        addToPlaylistButton.setOnClickListener(view ->
        {
            Application.log().addUI(TAG, "Add To Playlist", DebugLogLevel.INFO);
            actionListener.showAddToPlaylistDialog(
                    new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.TRACK, null, this.trackId, null, null));
        });

        trashButton.setOnClickListener(view ->
        {
            Application.log().addUI(TAG, "Trash", DebugLogLevel.INFO);
            actionListener.trashContainer(
                    new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.TRACK, null, this.trackId, null, null));

            // Trash and restore switch which button row is visible straight after calling the
            // host, without waiting for a result, so the visible row is always the action that
            // undoes the last one.
            showRestoreButton();
        });

        restoreButton.setOnClickListener(view ->
        {
            Application.log().addUI(TAG, "Restore", DebugLogLevel.INFO);
            actionListener.restoreTracks(
                    new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.TRACK, null, this.trackId, null, null));
            showOptionButtons();
        });
    }

    /**
     * Returns true and shows a message when combined sets are on. Callers only need to return
     * early, because the check and the user notice happen in this one call.
     */
    private boolean isLocked()
    {
        if (Application.preferences().getCombineSets())
        {
            SnackbarManager.show(R.string.ib_unable_to_edit_combined_albums, null, false);
            return true;
        }

        return false;
    }

    private void initializeViews()
    {
        headerTypeTextView = view.findViewById(R.id.list_item_header_type);
        headerTitleTextView = view.findViewById(R.id.list_item_header_title);
        headerSubtitleTextView = view.findViewById(R.id.list_item_header_subtitle);
        albumTextView = view.findViewById(R.id.track_details_album);
        artistTextView = view.findViewById(R.id.track_details_artist);
        timeTextView = view.findViewById(R.id.track_details_time);

        artistEditButton = view.findViewById(R.id.track_details_edit_artist_button);
        albumEditButton = view.findViewById(R.id.track_details_edit_album_button);

        addToPlaylistButton = view.findViewById(R.id.track_details_add_to_playlist_button);
        trashButton = view.findViewById(R.id.track_details_trash_button);
        restoreButton = view.findViewById(R.id.track_details_restore_button);

        optionsButtonsLayout = view.findViewById(R.id.track_details_option_button_layout);
        restoreButtonLayout = view.findViewById(R.id.track_details_restore_button_layout);

        // Returning false leaves editor actions to the default handling.
        albumTextView.setOnEditorActionListener((v, actionId, event) -> false);
        artistTextView.setOnEditorActionListener((v, actionId, event) -> false);

        albumLayout = view.findViewById(R.id.track_details_album_layout);
        artistLayout = view.findViewById(R.id.track_details_artist_layout);

        titleEditTextBox = view.findViewById(R.id.track_details_title_edit_text_box);
        titleEditTextBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        titleEditTextBox.setListener(new EditTextBox.EditTextBoxListener() {
            @Override
            public void onShowSoftKeyboard(View view)
            {
                if (isLocked())
                {
                    return;
                }

                actionListener.showSoftKeyboard(null);
            }
        });
        // Each box is disabled while combined sets are on, which matches the isLocked check in its
        // listener.
        titleEditTextBox.setEnabled(!Application.preferences().getCombineSets());


        yearEditTextBox = view.findViewById(R.id.track_details_year_edit_text_box);
        yearEditTextBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        yearEditTextBox.setListener(v -> {
            if (isLocked())
            {
                return;
            }

            // Clears the placeholder when editing starts, so the user types a year instead of
            // adding to "Unknown".
            if (yearEditTextBox.getText().equals(UNKNOWN_YEAR))
            {
                yearEditTextBox.setText("");
            }
            actionListener.showSoftKeyboard(null);
        });
        yearEditTextBox.setEnabled(!Application.preferences().getCombineSets());

        genreEditTextBox = view.findViewById(R.id.track_details_genre_edit_text_box);
        genreEditTextBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        genreEditTextBox.setListener(v -> {
            if (isLocked())
            {
                return;
            }

            actionListener.showSoftKeyboard(null);
        });
        genreEditTextBox.setEnabled(!Application.preferences().getCombineSets());

        trackNumberTextBox = view.findViewById(R.id.track_details_track_number_edit_text_box);
        trackNumberTextBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        trackNumberTextBox.setListener(v -> {
            if (isLocked())
            {
                return;
            }

            actionListener.showSoftKeyboard(null);
        });
        trackNumberTextBox.setEnabled(!Application.preferences().getCombineSets());


        artworkView = view.findViewById(R.id.list_view_item_artwork_view);
        artworkView.setOnClickListener(v ->
        {
            if (isLocked())
            {
                return;
            }

            Application.log().addUI(TAG, "artworkImageView", DebugLogLevel.INFO);

            // Unlike the action buttons, the artwork editor gets a null sort type.
            ContainerData containerData = new ContainerData(
                    null, ContainerType.TRACK, null,
                    trackId, null, null);

            actionListener.showEditArt(containerData);
        });

        // User Data Items
        userDataHintTextView = view.findViewById(R.id.track_user_data_hint);
        trackUserDataLayout = view.findViewById(R.id.track_user_data_layout);

        // Hide unused item option bar
        View itemOptionBar = view.findViewById(R.id.list_item_option_bar_layout);
        itemOptionBar.setVisibility(View.GONE);
        View userRating = view.findViewById(R.id.list_item_header_user_rating);
        userRating.setVisibility(View.GONE);

    }

    private void populateViews()
    {
        // Track Info
        length = JsonLookup.getTrackLength(trackId).intValue();
        trackTitle = JsonLookup.getTrackTitle(trackId);
        artistName = JsonLookup.getArtistName(trackId);
        albumName = JsonLookup.getAlbumName(trackId);
        year = JsonLookup.getTrackYear(trackId);
        genre = JsonLookup.getGenre(trackId);
        trackNumber = JsonLookup.getTrackPosition(trackId);

        artworkView.setImage(JsonLookup.getArtworkId(trackId), RoundedCornersTile.RoundingType.FULL, ImageSizeType.LARGE);

        headerTypeTextView.setText(getResources().getString(R.string.container_type_track).toUpperCase());
        headerTitleTextView.setText(trackTitle);
        headerSubtitleTextView.setText(artistName);

        // Edited values are kept, so a refresh through notifyDataRefreshed does not replace
        // changes the user has not saved yet.
        if (!albumHasEdited)
        {
            albumTextView.setText(albumName);
        }
        if(!artistHasEdited)
        {
            artistTextView.setText(artistName);
        }
        timeTextView.setText(StringUtil.getDisplayTime(length, true));

        if (!titleEditTextBox.hasEdited())
        {
            titleEditTextBox.setText(trackTitle);
        }

        if (!yearEditTextBox.hasEdited())
        {
            // Null, empty and "0" all show the placeholder. For example, year "0" shows Unknown,
            // and year "2004" shows 2004.
            if(year == null || year.isEmpty() || year.equals("0"))
            {
                yearEditTextBox.setText(UNKNOWN_YEAR);
            }
            else {
                yearEditTextBox.setText(year);
            }
        }

        if (!genreEditTextBox.hasEdited())
        {
            genreEditTextBox.setText(genre);
        }

        if (!trackNumberTextBox.hasEdited())
        {
            trackNumberTextBox.setText(trackNumber);
        }
    }

    private void populateUserData()
    {
        // Non-premium users never see this section, and no request is made for them.
        if (!Application.preferences().getUserIsPremium())
        {
            trackUserDataLayout.setVisibility(View.GONE);
            userDataHintTextView.setVisibility(View.GONE);

            return;
        }

        // Cancels any earlier request, so only the newest callback can fill the layout.
        if (getTrackUserDataTask != null)
        {
            getTrackUserDataTask.cancel();
            getTrackUserDataTask = null;
        }

        getTrackUserDataTask = new GetTrackUserDataTask(trackId, trackUserDataItems ->
        {
            // Drops results from a request that was cancelled or replaced, and results that arrive
            // after the fragment is detached and its views may be gone.
            if (getTrackUserDataTask == null || getTrackUserDataTask.isCancelled())
            {
                return;
            }

            if (!isAdded())
            {
                return;
            }

            // A null result hides the section. An empty array hides it too, but still reaches the
            // loop, which then adds nothing.
            if (trackUserDataItems != null)
            {
                if (trackUserDataItems.length > 0)
                {
                    trackUserDataLayout.setVisibility(View.VISIBLE);
                    userDataHintTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    trackUserDataLayout.setVisibility(View.GONE);
                    userDataHintTextView.setVisibility(View.GONE);
                }

                // One LayoutParams with a 16dp left margin and no other margins is shared by every
                // button added below.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(
                        (int) MathUtil.convertDpToPixel(16, view.getContext()),
                        (int) MathUtil.convertDpToPixel(0, view.getContext()),
                        (int) MathUtil.convertDpToPixel(0, view.getContext()),
                        (int) MathUtil.convertDpToPixel(0, view.getContext()));

                for (int i = 0; i < trackUserDataItems.length; i++)
                {
                    // Items without an id are skipped. Each button captures its own item in
                    // listTrackItem, so a tap opens that item.
                    if (trackUserDataItems[i].getId() != null)
                    {
                        TrackUserDataItem listTrackItem = trackUserDataItems[i];
                        SettingsSectionButton trackUserButton = new SettingsSectionButton(this.view.getContext());
                        trackUserButton.setLayoutParams(layoutParams);
                        trackUserButton.set(
                                trackUserDataItems[i].getName(),
                                null, null, new SettingsSectionButton.SettingsSectionButtonListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        actionListener.showUserTrackData(listTrackItem);
                                    }
                                });
                        // Buttons are appended to the layout in array order.
                        trackUserDataLayout.addView(trackUserButton);
                    }
                }
            }
            else
            {
                userDataHintTextView.setVisibility(View.GONE);
                trackUserDataLayout.setVisibility(View.GONE);
            }
        });
        getTrackUserDataTask.execute();
    }

    // textFieldType: 0 = album, 1 = artist
    private void showEditField(int textFieldType, String text)
    {
        // Does nothing unless the fragment is attached to an activity. The editor's listener
        // writes the new text to the album or artist label and sets the matching edited flag. The
        // value reaches the server only when Save is pressed.
        if (getActivity() != null)
        {
            EditTrackFieldFragment editTrackFieldFragment = EditTrackFieldFragment.newInstance(textFieldType, text);
            editTrackFieldFragment.setListener(newText ->
            {
                if (textFieldType == 0)
                {
                    Application.log().addGeneral(TAG, "Changed album to: " + newText, DebugLogLevel.INFO);
                    albumTextView.setText(newText);
                    albumHasEdited = true;
                }
                else
                {
                    Application.log().addGeneral(TAG, "Changed artist to: " + newText, DebugLogLevel.INFO);
                    artistTextView.setText(newText);
                    artistHasEdited = true;
                }
            });

            // The editor is added over the activity's root_content view, using that view's id as
            // the container.
            int containerId = getActivity().findViewById(R.id.root_content).getId();

            // Slide animations are used for entering and leaving, and the editor goes on the back
            // stack so that back closes it.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down)
                    .add(containerId, editTrackFieldFragment)
                    .addToBackStack("EditTrackFieldFragment")
                    .commit();
            // Runs the transaction immediately, so the editor is added before this method returns.
            getActivity().getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void showOptionButtons()
    {
        // Shows the normal option row and hides the restore row; showRestoreButton does the
        // reverse, so exactly one row is visible after either call.
        optionsButtonsLayout.setVisibility(View.VISIBLE);
        restoreButtonLayout.setVisibility(View.GONE);
    }

    private void showRestoreButton()
    {
        optionsButtonsLayout.setVisibility(View.GONE);
        restoreButtonLayout.setVisibility(View.VISIBLE);
    }
}
