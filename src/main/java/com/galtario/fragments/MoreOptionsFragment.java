/*
 * Shows a bottom-sheet menu of actions for one library item, built from an ordered array of option
 * types passed in through the fragment arguments. onCreate restores the item and the options and
 * takes the host activity as the action listener. onCreateView inflates the sheet and a detached
 * star or thumb rating row, and onViewCreated expands the sheet, wires the sort header and adds
 * one row per option. generateItem builds each text row and its click handler, and almost every
 * tap forwards the item to the listener and then closes the sheet after a short delay. Sort
 * options write the chosen order both to the per-container-type defaults and to the item itself
 * before asking the listener to re-sort.
 */
package com.galtario.fragments;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.controls.UserRating;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.ratings.RatingsUtil;
import com.galtario.iblib.sharedPreferences.DefaultViewSort;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.ViewSortPreference;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.iblib.types.ViewSortTypeOrder;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.tasks.BookmarksCheckTask;
import com.galtario.types.OptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MoreOptionsFragment extends BottomSheetDialogFragment
{
    /**
     * Used as the tag for every log entry written from this sheet.
     */
    public static final String TAG = "MoreOptionsFragment";

    /**
     * Receives every action chosen in the sheet. It is set in onCreate only when the host activity
     * implements ActionListener, and stays null otherwise.
     */
    private ActionListener actionListener;

    /**
     * Option types in the order their rows are added to the sheet; each entry becomes one row, or
     * the rating row for THUMB_RATING.
     */
    private OptionType[] options;
    /**
     * The item every row acts on; read by nearly every click handler and mutated in place by the
     * sort handlers before it is passed to the listener.
     */
    private ContainerData containerData;
    /**
     * Root of the inflated sheet, kept so later code can reach its resources, its theme and the
     * header text view.
     */
    private View view;
    /**
     * Header shown for ordinary option lists; showSortHeader hides it in favour of the sort
     * header.
     */
    private RelativeLayout moreOptionsHeaderLayout;
    private RelativeLayout sortHeaderLayout;
    /**
     * Rating row inflated in onCreateView but only attached in onViewCreated, and only when a
     * THUMB_RATING option is present and ratings are not hidden.
     */
    private LinearLayout ratingsLayout;
    /**
     * Container that receives the generated option rows, in the order of the options array.
     */
    private LinearLayout moreOptionsLayout;
    ImageButton optionsCloseButton;
    ImageButton sortCloseButton;
    ImageButton sortDirectionButton;
    /**
     * Width and height, in dp, that each option icon is sized to before conversion to pixels.
     */
    public static final int ICON_DP = 32;

    public MoreOptionsFragment()
    {
        // Required empty public constructor
    }

    /**
     * Packs the item and the options into the argument Bundle as Serializable values, so onCreate
     * can read them back even after the system recreates the fragment through the empty
     * constructor.
     */
    public static MoreOptionsFragment newInstance(ContainerData containerData, OptionType[] options)
    {
        MoreOptionsFragment fragment = new MoreOptionsFragment();

        Bundle args = new Bundle();
        args.putSerializable("containerData", containerData);
        args.putSerializable("options", options);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Restores the item and options from the arguments before any view is built; onCreateView and
     * onViewCreated both read containerData, so this must have run first, which the fragment
     * lifecycle order ensures.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            options = (OptionType[]) getArguments().getSerializable("options");
            containerData = (ContainerData) getArguments().getSerializable("containerData");
        }

        // The listener is looked up on the activity rather than passed in, so it can be found
        // again after recreation; when the activity does not implement it only a warning is
        // logged.
        if (getActivity() instanceof ActionListener)
        {
            actionListener = (ActionListener) getActivity();
        }
        else
        {
            BroadcastApplication.log().addGeneral(TAG, "MoreOptionsFragment unable to find action listener", DebugLogLevel.WARN);
        }
    }

    /**
     * Inflates the sheet without attaching it to the container, since the dialog places the
     * returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.more_options_layout, container, false);

        // Chooses between the star and thumb rating layouts once, up front; the chosen row is kept
        // detached here and added later only if an option asks for it.
        if (isStarRating())
        {
            ratingsLayout = (LinearLayout) inflater.inflate(R.layout.more_options_star_rating, container, false);
        }
        else
        {
            ratingsLayout = (LinearLayout) inflater.inflate(R.layout.more_options_thumb_rating, container, false);
        }

        return view;
    }

    /**
     * Lets the base class build the bottom-sheet dialog, then themes its window through SystemUtil
     * before it is shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();

        SystemUtil.setWindowTheme(window);

        return dialog;
    }

    /**
     * Decides which rating style applies: tracks follow the track rating type preference and every
     * other container type follows the album rating type preference. A stored value of 0 selects
     * thumbs; any other value selects stars.
     */
    private boolean isStarRating()
    {
        boolean isStarRating = true;

        if (containerData.getContainerType().equals(ContainerType.TRACK))
        {
            isStarRating = !Application.preferences().getTrackRatingType().equals(0);
        }
        else
        {
            isStarRating = !Application.preferences().getAlbumRatingType().equals(0);
        }

        return isStarRating;
    }

    /**
     * Runs after onCreateView, so the dialog and its bottom-sheet frame already exist; it expands
     * the sheet, wires the header buttons and adds one row per option.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Forces the sheet fully open rather than its default state. Any exception here, such as a
        // failed cast of the dialog, is logged as a warning and the rest of the setup still runs.
        try
        {
            BottomSheetDialog dialog = (BottomSheetDialog) getDialog();

            if (dialog != null)
            {
                FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                if (bottomSheet != null)
                {
                    BottomSheetBehavior behaviour = BottomSheetBehavior.from(bottomSheet);
                    behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        }
        catch (Exception ex)
        {
            Application.log().addGeneral(TAG, "unable to set bottom sheet: " + ex.getMessage(), DebugLogLevel.WARN);
        }

        moreOptionsLayout = (LinearLayout) view.findViewById(R.id.more_options_option_layout);
        moreOptionsHeaderLayout = view.findViewById(R.id.more_options_header_options_layout);
        sortHeaderLayout = view.findViewById(R.id.more_options_header_sort_layout);
        optionsCloseButton = view.findViewById(R.id.more_options_close_button);
        // Both close buttons dismiss at once, without the delayed pressed feedback the option rows
        // use.
        optionsCloseButton.setOnClickListener(view1 -> dismiss());

        sortCloseButton = (ImageButton) view.findViewById(R.id.more_options_header_sort_close_button);
        sortCloseButton.setOnClickListener(view1 -> dismiss());

        sortDirectionButton = (ImageButton) view.findViewById(R.id.more_options_header_sort_direction_button);

        // The initial arrow comes from the saved per-container-type default when container sorts
        // are saved, otherwise from the item's own preference; when the item has none the button
        // keeps the image from the layout.
        if (Application.preferences().getSaveContainerSort())
        {
            setSortIcon(DefaultViewSort.getPreference(containerData.getContainerType()).getTypeOrder().equals(ViewSortTypeOrder.ASC));
        }
        else
        {
            if (containerData.getViewSortPreference() != null)
            {
                setSortIcon(containerData.getViewSortPreference().getTypeOrder().equals(ViewSortTypeOrder.ASC));
            }
        }

        // Flips the sort direction. With saved container sorts the per-type default is loaded and
        // inverted; otherwise the item's own preference is inverted in place. When neither applies
        // a fresh ViewSortPreference is used without inversion.
        sortDirectionButton.setOnClickListener(view1 ->
        {
            setPressedAndDismiss(view1);

            ViewSortPreference preference = new ViewSortPreference();

            if (Application.preferences().getSaveContainerSort())
            {
                preference = DefaultViewSort.getPreference(containerData.getContainerType());
                preference.invertSortPreference();
            }
            else
            {
                if (containerData.getViewSortPreference() != null)
                {
                    preference = containerData.getViewSortPreference();
                    containerData.getViewSortPreference().invertSortPreference();
                }
            }

            // The icon is refreshed from the order after inversion, so a tap on an ascending sort
            // shows the arrow for whatever order the inverted preference now holds.
            setSortIcon(preference.getTypeOrder().equals(ViewSortTypeOrder.ASC));

            // The same preference is written to the saved defaults and to the item before the
            // listener is told to re-sort, so both stay in step.
            DefaultViewSort.updatePreferences(containerData, preference);
            containerData.setViewSortPreference(preference);
            actionListener.updateViewSort(containerData);
        });

        // Rows are added in array order; THUMB_RATING adds the prepared rating row instead of a
        // text row, and all other types go through generateItem.
        for (OptionType optionType : options)
        {
            if (optionType.equals(OptionType.THUMB_RATING))
            {
                if (!Application.preferences().getHideRatings())
                {
                    // The star control is looked up by id; in the thumb layout this lookup is
                    // expected to find nothing, which is why the star branch checks for null.
                    UserRating ratings = ratingsLayout.findViewById(R.id.btn_context_star_rating_control);

                    // Layout has either thumbs or stars, not both
                    if (isStarRating())
                    {
                        if (ratings != null)
                        {
                            ratings.update(containerData);
                            // Star taps pass the chosen rating straight to the listener and leave
                            // the sheet open; only the request for the full rating editor closes
                            // the sheet.
                            ratings.setListener(new UserRating.UserRatingListener()
                            {
                                @Override
                                public void onRatingsClicked(Long rating)
                                {
                                    actionListener.setRating(containerData, rating);
                                }

                                @Override
                                public void showStarRating(ContainerData containerData, boolean sort)
                                {
                                    MoreOptionsFragment.this.dismissDelayed();
                                    actionListener.showEditRating(containerData, sort);
                                }
                            });
                        }
                    }
                    else
                    {
                        ImageButton thumbsDown = ratingsLayout.findViewById(R.id.btn_context_options_thumb_down);
                        ImageButton thumbsUp = ratingsLayout.findViewById(R.id.btn_context_options_thumb_up);
                        // The current rating is read once when the row is built, and both thumb
                        // handlers compare against this captured value.
                        Long currentRating = JsonLookup.getStarRating(containerData.getContainerId(), containerData.getContainerType());

                        // Only one thumb is drawn filled: the up thumb when the rating counts as
                        // thumbs up, otherwise the down thumb when it counts as thumbs down, or
                        // neither.
                        if (RatingsUtil.isThumbsUp(currentRating))
                        {
                            thumbsUp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_up_fill, view.getContext().getTheme()));
                        }
                        else if (RatingsUtil.isThumbsDown(currentRating))
                        {
                            thumbsDown.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_down_fill, view.getContext().getTheme()));
                        }

                        // Thumbs down toggles between 1 and 0. For example, a current rating of 1
                        // clears to 0 and shows the empty icon, while a current rating of 5 or
                        // none sets 1 and shows the filled icon.
                        thumbsDown.setOnClickListener(view1 ->
                        {
                            if (currentRating != null && currentRating == 1L)
                            {
                                thumbsDown.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_down, view.getContext().getTheme()));
                                actionListener.setRating(containerData, 0L);
                            }
                            else
                            {
                                thumbsDown.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_down_fill, view.getContext().getTheme()));
                                actionListener.setRating(containerData, 1L);
                            }

                            dismissDelayed();
                        });

                        // Thumbs up toggles between 5 and 0 in the same way: a current rating of 5
                        // clears to 0, and any other value, including none, sets 5.
                        thumbsUp.setOnClickListener(view1 ->
                        {
                            if (currentRating != null && currentRating == 5L)
                            {
                                thumbsUp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_up, view.getContext().getTheme()));
                                actionListener.setRating(containerData, 0L);
                            }
                            else
                            {
                                thumbsUp.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_up_fill, view.getContext().getTheme()));
                                actionListener.setRating(containerData, 5L);
                            }

                            dismissDelayed();
                        });
                    }

                    // The rating row is attached here rather than in onCreateView so that it takes
                    // its place among the option rows in array order.
                    moreOptionsLayout.addView(ratingsLayout);
                }
            }
            else
            {
                 moreOptionsLayout.addView(generateItem(optionType));
            }
        }
    }

    /**
     * Builds one full-width, vertically centred text row for an option, sets its label and
     * optional icon, applies any per-option label or header change, and attaches the click handler
     * that performs the option.
     */
    private TextView generateItem(OptionType optionType)
    {
        TextView retv = new TextView(getContext());

        // The option's own title is the default label; later steps in this method may replace it
        // for tracks, toggles, tag editing and sort entries.
        retv.setText(getResources().getString(optionType.getTitle()));
        TextViewCompat.setTextAppearance(retv, R.style.more_options_item);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.weight = 1;

        retv.setLayoutParams(params);
        // Adds 8 dp of vertical padding above and below, converted to pixels for the row's
        // display.
        retv.setPadding(0, (int) MathUtil.convertDpToPixel(8, retv.getContext()), 0, (int) MathUtil.convertDpToPixel(8, retv.getContext()));
        retv.setGravity(Gravity.CENTER_VERTICAL);

        // Options without an icon resource get a text-only row.
        if (optionType.getIcon() != null)
        {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), optionType.getIcon(), view.getContext().getTheme());
            ScaleDrawable scaleDrawable = new ScaleDrawable(drawable, Gravity.NO_GRAVITY, 1, 1);

            Drawable icon = scaleDrawable.getDrawable();

            if (icon != null)
            {
                // The icon is given explicit ICON_DP-square bounds because
                // setCompoundDrawablesRelative uses the drawable's own bounds; it is then tinted
                // with the theme body colour using SRC_ATOP so only its drawn pixels take the
                // colour.
                icon.setBounds(0, 0, (int) MathUtil.convertDpToPixel(ICON_DP, retv.getContext()), (int) MathUtil.convertDpToPixel(ICON_DP, retv.getContext()));
                icon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ColorUtil.getAttrColor(getContext(), R.attr.themeColorBody), BlendModeCompat.SRC_ATOP));
                // Using the relative variant puts the icon at the start edge, so it moves to the
                // right in right-to-left layouts.
                retv.setCompoundDrawablesRelative(icon, null, null, null);
                retv.setCompoundDrawablePadding((int) MathUtil.convertDpToPixel(8, retv.getContext()));
            }
        }

        // For a single track the trash and edit rows use track-specific labels instead of the
        // option's default title.
        if (optionType == OptionType.TRASH && containerData.getContainerType().equals(ContainerType.TRACK))
        {
            retv.setText(R.string.ib_option_trash_track);
        }
        else if (optionType == OptionType.EDIT_TRACK && containerData.getContainerType().equals(ContainerType.TRACK))
        {
            retv.setText(R.string.ib_option_edit_track);
        }

        // Adjusts labels before the click handler is attached. Each sort entry is styled and
        // switches the sheet to the sort header; toggles show the state a tap would switch to; tag
        // editing names the container kind; random options retitle the sheet header.
        switch (optionType)
        {
            case SORT_VIEW_DEFAULT:
                styleViewSort(retv, containerData, ViewSortType.DEFAULT);
                showSortHeader();
                break;

            case SORT_VIEW_ALBUM_TRACK_NUMBER:
                styleViewSort(retv, containerData, ViewSortType.ALBUM_TRACK_NUMBER);
                showSortHeader();
                break;

            case SORT_VIEW_ARTIST_TRACK_NAME:
                styleViewSort(retv, containerData, ViewSortType.ARTIST_TRACK_NAME);
                showSortHeader();
                break;

            case SORT_VIEW_TRACK_NAME:
                styleViewSort(retv, containerData, ViewSortType.TRACK_NAME);
                showSortHeader();
                break;

            case SORT_VIEW_ALBUM_NAME:
                styleViewSort(retv, containerData, ViewSortType.ALBUM_NAME);
                showSortHeader();
                break;

            case SORT_VIEW_RATING:
                styleViewSort(retv, containerData, ViewSortType.RATING);
                showSortHeader();
                break;

            case SORT_VIEW_PLAYS:
                styleViewSort(retv, containerData, ViewSortType.PLAYS);
                showSortHeader();
                break;

            case SORT_VIEW_LENGTH:
                styleViewSort(retv, containerData, ViewSortType.LENGTH);
                showSortHeader();
                break;

            case SORT_VIEW_YEAR:
                styleViewSort(retv, containerData, ViewSortType.YEAR);
                showSortHeader();
                break;

            case SORT_VIEW_GENRE:
                styleViewSort(retv, containerData, ViewSortType.GENRE);
                showSortHeader();
                break;

            case SORT_VIEW_SHUFFLE:
                styleViewSort(retv, containerData, ViewSortType.SHUFFLE);
                showSortHeader();
                break;

            // The label reads On while shuffle is currently off, and Off while it is on, matching
            // what the click handler will set.
            case TOGGLE_SHUFFLE:
                String offText = "Off";
                retv.setText(String.format(Locale.getDefault(), getResources().getString(R.string.ib_toggle_shuffle_option), !Application.preferences().getPlayerShuffle() ? "On" : offText));
                break;

            case TOGGLE_REPEAT:
                {
                    String repeatOff = "Off";

                    // Shows On when repeat is currently NONE and Off for any other stored repeat
                    // state, which matches the click handler: NONE becomes ALL and anything else
                    // becomes NONE.
                    retv.setText(String.format(Locale.getDefault(), getResources().getString(R.string.ib_toggle_repeat_option), Application.preferences().getPlayerRepeat() == RepeatState.NONE.getId() ? "On" : repeatOff));
                }
                break;

            case EDIT_TAGS:
                // The tag-edit label follows the container kind; artist and album artist share one
                // label, and any type not listed, including tracks, falls back to the single-track
                // label.
                if (containerData != null)
                {
                    switch (containerData.getContainerType())
                    {
                        case ARTIST:
                        case ALBUM_ARTIST:
                            retv.setText(getResources().getString(R.string.ib_tag_artist));
                            break;
                        case ALBUM:
                            retv.setText(getResources().getString(R.string.ib_tag_album));
                            break;
                        case GENRE:
                            retv.setText(getResources().getString(R.string.ib_tag_genre));
                            break;
                        case PLAYLIST:
                            retv.setText(getResources().getString(R.string.ib_tag_playlist));
                            break;
                        case DATE_ADDED:
                            retv.setText(getResources().getString(R.string.ib_tag_uploaded));
                            break;
                        case TAGS:
                            retv.setText(getResources().getString(R.string.ib_tag_tracks));
                            break;
                        default:
                            retv.setText(getResources().getString(R.string.ib_tag_track));
                            break;
                    }
                }
                break;

            case ADD_RANDOM_TRACKS:
            case ADD_RANDOM_ALL_TRACKS:
            case ADD_RANDOM_ALBUM:
            case ADD_RANDOM_ALBUM_ARTIST:
            case ADD_RANDOM_TRACK_ARTIST:
            case ADD_RANDOM_PLAYLIST:
            case ADD_RANDOM_GENRE:
            case ADD_RANDOM_FOLDER:
            case ADD_RANDOM_RELEASE_YEAR:
            case ADD_RANDOM_DATE_UPLOADED:
            case ADD_RANDOM_TAG:
                // Any random-play option retitles the shared sheet header, so one such option in
                // the array is enough to change it for the whole sheet.
                TextView header = view.findViewById(R.id.more_options_header);
                header.setText(getResources().getString(R.string.ib_random_play));
                break;
        }

        // The option type is captured by the lambda, so each row performs its own action. Most
        // cases show pressed feedback and schedule the dismiss before calling the listener.
        retv.setOnClickListener(v ->
        {
            BroadcastApplication.log().addUI(TAG, "More option selected: " + optionType.name(), DebugLogLevel.INFO);

            switch (optionType)
            {
                // Removing a single downloaded track and removing a whole container from the cache
                // both pass the item to the same listener call.
                case UNCACHE_DOWNLOAD_TRACK:
                case UNCACHE_CONTAINER:
                    setPressedAndDismiss(v);
                    actionListener.uncacheContainer(containerData);
                    break;

                case CLEAR_DOWNLOADED_TRACKS:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("clear_downloaded_tracks", "context", null);
                    actionListener.clearCache();
                    break;
                case DOWNLOAD_TRACK:
                case DOWNLOAD_ALL_TRACKS:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("download_all_tracks", "context", null);
                    actionListener.cacheContainer(containerData);
                    break;

                case EXPORT_TRACK:
                    setPressedAndDismiss(v);
                    actionListener.exportTrack(containerData);
                    break;

                case EDIT_TRACK:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("edit_track", "context", null);
                    actionListener.showTrackDetails(containerData.getContainerId(), true);
                    break;

                case FSP_OPTIONS:
                    setPressedAndDismiss(v);
                    actionListener.showFSPOptions();
                    break;

                // Trash asks for confirmation first. The title and message differ for a single
                // track and for containers of tracks, and the actual trash call happens only in
                // onOk.
                case TRASH:
                    setPressedAndDismiss(v);
                    String title;
                    String message;

                    if (containerData.getContainerType().equals(ContainerType.TRACK))
                    {
                        title = getString(R.string.ib_option_trash_track);
                        message = getString(R.string.ib_option_trash_track_desc);
                    }
                    else
                    {
                        title = getString(R.string.ib_option_trash_tracks);
                        message = getString(R.string.ib_option_trash_tracks_desc);
                    }

                    ConfirmationDialogFragment trashConfirmDialog = ConfirmationDialogFragment.newInstance(title, message);

                    trashConfirmDialog.setListener(new ConfirmationDialogFragment.ConfirmationListener()
                    {
                        @Override
                        public void onOk()
                        {
                            Application.log().addUI(TAG, "OK", DebugLogLevel.INFO);
                            AnswersManager.logEvent("trash_track", "context", null);
                            actionListener.trashContainer(containerData);
                        }

                        @Override
                        public void onCancel()
                        {
                            Application.log().addUI(TAG, "Trash tracks dialog cancelled", DebugLogLevel.INFO);
                        }

                        @Override
                        public void onDismiss()
                        {
                            Application.log().addUI(TAG, "Trash tracks dialog dismissed", DebugLogLevel.INFO);

                        }
                    });

                    // The confirmation is shown through the activity's fragment manager rather
                    // than this fragment's, so it is not a child of this sheet, which is dismissed
                    // shortly afterwards; without an activity nothing is shown.
                    FragmentActivity activity = getActivity();

                    if (activity != null)
                    {
                        trashConfirmDialog.show(activity.getSupportFragmentManager(), "trash_tracks_dialog");
                    }
                    break;

                case EMPTY_TRASH:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("empty_trash", "context", null);
                    actionListener.emptyTrash();
                    break;

                case REORDER_PLAYLIST_TRACKS:
                    setPressedAndDismiss(v);
                    actionListener.enablePlaylistReorder(containerData);
                    break;

                case RESTORE_TRACKS:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("restore_track", "context", null);
                    actionListener.restoreTracks(containerData);
                    break;

                case CREATE_PLAYLIST_FROM_TRACK:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("create_playlist_from_track", "context", null);
                    actionListener.createNewPlaylist(null, false, null, containerData.getContainerId(), null, null);
                    break;

                case CLEAR_PLAYLIST:
                    setPressedAndDismiss(v);
                    // The container id is formatted with Locale.US and %d so that, for example, 42
                    // becomes the string 42 in ASCII digits whatever the device locale, matching
                    // the string key the playlist-name lookup takes.
                    ConfirmationDialogFragment clearPlaylistConfirmDialog = ConfirmationDialogFragment.newInstance("Clear Playlist", "Are you sure you want to remove all the tracks from the playlist \"" + JsonLookup.getPlaylistName(String.format(Locale.US, "%d", containerData.getContainerId())) + "\"? This cannot be undone.");

                    clearPlaylistConfirmDialog.setListener(new ConfirmationDialogFragment.ConfirmationListener()
                    {
                        @Override
                        public void onOk()
                        {
                            Application.log().addUI(TAG, "OK", DebugLogLevel.INFO);
                            // Clearing is done by replacing the playlist's track list with an
                            // empty list.
                            actionListener.updatePlaylist(containerData.getContainerId(), new ArrayList<>(), null);
                        }

                        @Override
                        public void onCancel()
                        {
                            Application.log().addUI(TAG, "Clear playlist dialog cancelled", DebugLogLevel.INFO);
                        }

                        @Override
                        public void onDismiss()
                        {
                            Application.log().addUI(TAG, "Clear playlist dialog dismissed", DebugLogLevel.INFO);

                        }
                    });

                    FragmentActivity fragmentActivity = getActivity();

                    if (fragmentActivity != null)
                    {
                        clearPlaylistConfirmDialog.show(fragmentActivity.getSupportFragmentManager(), "clear_playlist_dialog");
                    }

                    AnswersManager.logEvent("clear_playlist", "context", null);
                    break;

                case DELETE_PLAYLIST:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("delete_playlist", "context", null);
                    actionListener.deletePlaylist(containerData.getContainerId());
                    break;

                case RENAME_PLAYLIST:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("rename_playlist", "context", null);
                    actionListener.showRenamePlaylistDialog(containerData);
                    break;

                case ADD_PQ_TO_PLAYLIST:
                case ADD_TO_PLAYLIST:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("add_to_playlist", "context", null);
                    actionListener.showAddToPlaylistDialog(containerData);
                    break;

                case REMOVE_FROM_PLAYLIST:
                    setPressedAndDismiss(v);

                    // The track list of the parent playlist is fetched from the item with its
                    // contents search reset, then rebuilt without the selected track.
                    containerData.setContentsSearch("");
                    Object[] playlistTracks = JsonQuery.getTracks(containerData.demote(), null, false, false, true);
                    List<Long> trackIds = new ArrayList<>();

                    // Every entry whose id equals this track's id is dropped, so a track that
                    // appears several times in the playlist is removed from all positions; the
                    // remaining ids keep their order.
                    for (Object trackId : playlistTracks)
                    {
                        if (!containerData.getContainerId().equals(LongUtil.validateLong(trackId)))
                        {
                            trackIds.add(LongUtil.validateLong(trackId));
                        }
                    }

                    AnswersManager.logEvent("remove_from_playlist", "context", null);
                    Application.log().addGeneral(TAG, "Removing track from playlist: " + containerData, DebugLogLevel.INFO);
                    // The filtered list is written back to the parent container, since the item
                    // itself is the track and not the playlist.
                    actionListener.updatePlaylist(containerData.getParentContainerId(), trackIds, null);
                    break;

                case REMOVE_FROM_FOLDER:
                    setPressedAndDismiss(v);
                    actionListener.removePlaylistFromFolder(containerData.getParentContainerId(), containerData.getContainerId());
                    break;

                case ADD_TO_FOLDER:
                    setPressedAndDismiss(v);
                    actionListener.showAddToPlaylistDialog(containerData);
                    break;

                case REMOVE_FROM_QUEUE:
                    setPressedAndDismiss(v);
                    // The queue removal call takes an array of ids, so the single item id is
                    // wrapped in a one-element array.
                    Long[] containerIds = {LongUtil.validateLong(containerData.getContainerId())};
                    AnswersManager.logEvent("remove_from_queue", "context", null);
                    actionListener.removeFromJukebox(containerIds,true, null, null);
                    break;

                case CLEAR_JUKEBOX:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("clear_queue", "context", null);
                    actionListener.clearJukebox(true, true, true);

                    // After the queue is cleared, shuffle is also turned off when the
                    // reset-shuffle preference is set.
                    if (Application.preferences().getPlayerResetShuffle())
                    {
                        actionListener.setShuffle(false);
                    }
                    break;

                case ADD_TO_QUEUE:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("add_to_queue", "context", null);
                    actionListener.addToJukeboxContext(containerData, false, false,false);
                    break;

                case PLAY:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("play", "context", null);

                    // With smart pause on, a background bookmark check runs first; a non-null
                    // container id in its callback opens the smart-pause dialog, otherwise
                    // playback starts exactly as in the branch without smart pause.
                    if (Application.preferences().getSmartPause())
                    {
                        new BookmarksCheckTask(containerData, null, (containerId, bookmark, useSmartPause) ->
                        {
                            if (containerId != null)
                            {
                                actionListener.showSmartPauseDialog(containerData, containerId, bookmark, useSmartPause);
                            }
                            else
                            {
                                // The third argument is the inverse of the play-queue preference,
                                // so the same call is made from both branches and they behave
                                // alike.
                                actionListener.addToJukeboxContext(containerData, true, !Application.preferences().getPlayQueueEnabled(), false);
                            }
                        }).execute();
                    }
                    else
                    {
                        actionListener.addToJukeboxContext(containerData, true, !Application.preferences().getPlayQueueEnabled(), false);
                    }
                    break;

                case PLAY_NEXT:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("play_next", "context", null);
                    actionListener.addToJukeboxContext(containerData, false, false,true);
                    break;

                case REPLACE_QUEUE:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("replace_queue", "context", null);
                    actionListener.addToJukeboxContext(containerData, true, true,false);
                    break;

                case ADD_RANDOM_TRACKS:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("add_random_tracks", "context", null);
                    actionListener.addRandomContainer(ContainerType.TRACK);
                    break;

                case ADD_RANDOM_ALL_TRACKS:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("add_random_tracks", "context", null);
                    // A null container type is passed for the all-tracks variant, while
                    // ADD_RANDOM_TRACKS passes TRACK; both log the same event name.
                    actionListener.addRandomContainer(null);
                    break;

                case ADD_RANDOM_ALBUM:
                    setPressedAndDismiss(v);
                    actionListener.addRandomContainer(ContainerType.ALBUM);
                    break;

                case ADD_RANDOM_ALBUM_ARTIST:
                    setPressedAndDismiss(v);
                    actionListener.addRandomContainer(ContainerType.ALBUM_ARTIST);
                    break;

                case ADD_RANDOM_TRACK_ARTIST:
                    setPressedAndDismiss(v);
                    actionListener.addRandomContainer(ContainerType.ARTIST);
                    break;

                case ADD_RANDOM_PLAYLIST:
                    setPressedAndDismiss(v);
                    actionListener.addRandomContainer(ContainerType.PLAYLIST);
                    break;

                case ADD_RANDOM_GENRE:
                    setPressedAndDismiss(v);
                    actionListener.addRandomContainer(ContainerType.GENRE);
                    break;

                case ADD_RANDOM_DATE_UPLOADED:
                    setPressedAndDismiss(v);
                    actionListener.addRandomContainer(ContainerType.DATE_ADDED);
                    break;

                case ADD_RANDOM_TAG:
                    setPressedAndDismiss(v);
                    actionListener.addRandomContainer(ContainerType.TAGS);
                    break;

                case EDIT_ALL_TAGS:
                // Editing all tags and editing this item's tags open the same editor for the item.
                case EDIT_TAGS:
                    setPressedAndDismiss(v);
                    actionListener.showEditTags(containerData);
                    break;

                case SHUFFLE_PLAY:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("shuffle_play", "context", null);
                    actionListener.shufflePlay(containerData);
                    break;

                case SHOW_TRACKS:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("show_tracks", "context", "on");
                    actionListener.collapseAlbums(false);
                    break;

                case HIDE_TRACKS:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("show_tracks", "context", "off");
                    actionListener.collapseAlbums(true);
                    break;

                case SORT_VIEW:
                    setPressedAndDismiss(v);
                    AnswersManager.logEvent("sort_view", "context", null);
                    actionListener.showSortView(containerData);
                    break;

                // This and several later cases close the sheet without the pressed-background
                // feedback, calling the listener first and then scheduling the dismiss.
                case PLAY_SIMILAR_TRACKS:
                    actionListener.showPlaySimilarTracksDialog(containerData.getContainerId());
                    dismissDelayed();
                    break;

                case SHARING_OPTIONS:
                    setPressedAndDismiss(v);
                    actionListener.showSharingOptionsDialog(containerData);
                    break;

                case CHANGE_ARTWORK:
                    setPressedAndDismiss(v);
                    actionListener.showEditArt(containerData);
                    break;

                case DELETE_TAG:
                    setPressedAndDismiss(v);
                    actionListener.deleteTag(containerData);
                    break;

                case SHOW_TAG:
                    setPressedAndDismiss(v);
                    actionListener.archiveTag(containerData, false);
                    break;

                case HIDE_TAG:
                    setPressedAndDismiss(v);
                    actionListener.archiveTag(containerData, true);
                    break;

                // The artist id depends on the item kind: for an album it is looked up as the
                // album artist by the album id string, for an album artist it is the item's own
                // id, and for anything else it is looked up from the item id.
                case GO_TO_ARTIST:
                    Long artistId = null;

                    if (containerData.getContainerType().equals(ContainerType.ALBUM))
                    {
                        artistId = JsonLookup.getAlbumArtistId(containerData.getContainerId().toString());
                    }
                    else if (containerData.getContainerType().equals(ContainerType.ALBUM_ARTIST))
                    {
                        artistId = containerData.getContainerId();
                    }
                    else
                    {
                        artistId = JsonLookup.getArtistId(containerData.getContainerId());
                    }

                    Application.log().addUI(TAG, "Go to artist: " + artistId + " : " + containerData.toString(), DebugLogLevel.INFO);
                    // A new artist container sorted by artist name is opened; the current item's
                    // type is passed along with it.
                    ContainerData newContainerData = new ContainerData(SortType.ARTIST_NAME_A_Z, ContainerType.ARTIST, null, artistId, null, null);

                    actionListener.openContainer(newContainerData, containerData.getContainerType());
                    dismissDelayed();
                    break;

                // Resolves the id the same way as the artist case, but opens an album artist
                // container sorted by album artist name.
                case GO_TO_ALBUM_ARTIST:
                    Long aArtistId = null;

                    if (containerData.getContainerType().equals(ContainerType.ALBUM))
                    {
                        aArtistId = JsonLookup.getAlbumArtistId(containerData.getContainerId().toString());
                    }
                    else if (containerData.getContainerType().equals(ContainerType.ALBUM_ARTIST))
                    {
                        aArtistId = containerData.getContainerId();
                    }
                    else
                    {
                        aArtistId = JsonLookup.getArtistId(containerData.getContainerId());
                    }

                    Application.log().addUI(TAG, "Go to album artist: " + aArtistId + " : " + containerData.toString(), DebugLogLevel.INFO);
                    ContainerData newContainerData2 = new ContainerData(SortType.ALBUM_ARTIST_NAME_A_Z, ContainerType.ALBUM_ARTIST, null, aArtistId, null, null);

                    actionListener.openContainer(newContainerData2, containerData.getContainerType());
                    dismissDelayed();
                    break;

                case GO_TO_ALBUM:
                    Application.log().addUI(TAG, "Go to album: " + containerData.toString(), DebugLogLevel.INFO);
                    // The album is looked up from the item id and opened as a new album container
                    // sorted by album name.
                    Long albumId = JsonLookup.getAlbumId(containerData.getContainerId());
                    ContainerData newContainerData3 = new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.ALBUM, null, albumId, null, null);

                    actionListener.openContainer(newContainerData3, containerData.getContainerType());
                    dismissDelayed();
                    break;

                case ENABLE_PQ_REORDERING:
                    actionListener.setPlayQueueReordering(true);
                    dismissDelayed();
                    break;

                case DISABLE_PQ_REORDERING:
                    actionListener.setPlayQueueReordering(false);
                    dismissDelayed();
                    break;

                case PIN_PLAYLIST_TO_HOME:
                    actionListener.pinPlaylistToHome(containerData);
                    dismissDelayed();
                    break;

                case CREATE_NEW_PLAYLIST:
                    actionListener.showCreateNewPlaylistDialog(null);
                    dismissDelayed();
                    break;

                case CREATE_NEW_PLAYLIST_FOLDER:
                    actionListener.showCreateNewPlaylistFolderDialog(null);
                    dismissDelayed();
                    break;

                case TOGGLE_SHUFFLE:
                    setPressedAndDismiss(v);
                    // The new shuffle state is the opposite of the stored preference at the time
                    // of the tap.
                    boolean newState = !Application.preferences().getPlayerShuffle();
                    actionListener.setShuffle(newState);

                    break;

                case TOGGLE_REPEAT:
                    setPressedAndDismiss(v);

                    // Repeat only moves between two states: NONE becomes ALL, and any other stored
                    // state becomes NONE.
                    if (Application.preferences().getPlayerRepeat() == RepeatState.NONE.getId())
                    {
                        actionListener.setRepeat(RepeatState.ALL, true);
                    }
                    else{

                        actionListener.setRepeat(RepeatState.NONE, true);
                    }

                    break;

                // Each sort case restyles the tapped row first so the choice is highlighted before
                // the delayed dismiss, then stores the new order and asks the listener to re-sort
                // the item.
                case SORT_VIEW_DEFAULT:
                    styleViewSort((TextView) v, containerData, ViewSortType.DEFAULT);
                    setPressedAndDismiss(v);

                    AnswersManager.logEvent("sort_view_default", "context", null);
                    // Default sort resets the saved per-type default to DEFAULT ascending and
                    // gives the item a fresh ViewSortPreference built by its no-argument
                    // constructor.
                    DefaultViewSort.setPreference(containerData.getContainerType(), ViewSortType.DEFAULT, ViewSortTypeOrder.ASC);
                    containerData.setViewSortPreference(new ViewSortPreference());
                    actionListener.updateViewSort(containerData);

                    break;

                case SORT_VIEW_TRACK_NAME:
                    styleViewSort((TextView) v, containerData, ViewSortType.TRACK_NAME);
                    setPressedAndDismiss(v);

                    AnswersManager.logEvent("sort_view_track_name", "context", null);
                    // Named sorts always start ascending with a seed of 0, and the same preference
                    // values are written to the saved defaults and to the item.
                    DefaultViewSort.updatePreferences(containerData, new ViewSortPreference(ViewSortType.TRACK_NAME, ViewSortTypeOrder.ASC, 0L));
                    containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.TRACK_NAME, ViewSortTypeOrder.ASC, 0L));
                    actionListener.updateViewSort(containerData);

                    break;

                case SORT_VIEW_ARTIST_TRACK_NAME:
                    styleViewSort((TextView) v, containerData, ViewSortType.ARTIST_TRACK_NAME);
                    setPressedAndDismiss(v);

                    AnswersManager.logEvent("sort_view_artist_track_name", "context", null);
                    DefaultViewSort.updatePreferences(containerData, new ViewSortPreference(ViewSortType.ARTIST_TRACK_NAME, ViewSortTypeOrder.ASC, 0L));
                    containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.ARTIST_TRACK_NAME, ViewSortTypeOrder.ASC, 0L));
                    actionListener.updateViewSort(containerData);

                    break;

                case SORT_VIEW_ALBUM_NAME:
                    styleViewSort((TextView) v, containerData, ViewSortType.ALBUM_NAME);
                    setPressedAndDismiss(v);

                    AnswersManager.logEvent("sort_view_album_name", "context", null);
                    DefaultViewSort.updatePreferences(containerData, new ViewSortPreference(ViewSortType.ALBUM_NAME, ViewSortTypeOrder.ASC, 0L));
                    containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.ALBUM_NAME, ViewSortTypeOrder.ASC, 0L));
                    actionListener.updateViewSort(containerData);

                    break;

                case SORT_VIEW_ALBUM_TRACK_NUMBER:
                    styleViewSort((TextView) v, containerData, ViewSortType.ALBUM_TRACK_NUMBER);
                    setPressedAndDismiss(v);

                    AnswersManager.logEvent("sort_view_album_track_number", "context", null);
                    DefaultViewSort.updatePreferences(containerData, new ViewSortPreference(ViewSortType.ALBUM_TRACK_NUMBER, ViewSortTypeOrder.ASC, 0L));
                    containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.ALBUM_TRACK_NUMBER, ViewSortTypeOrder.ASC, 0L));
                    actionListener.updateViewSort(containerData);

                    break;

                case SORT_VIEW_RATING:
                    styleViewSort((TextView) v, containerData, ViewSortType.RATING);
                    setPressedAndDismiss(v);

                    DefaultViewSort.updatePreferences(containerData, new ViewSortPreference(ViewSortType.RATING, ViewSortTypeOrder.ASC, 0L));
                    containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.RATING, ViewSortTypeOrder.ASC, 0L));
                    actionListener.updateViewSort(containerData);

                    break;

                case SORT_VIEW_PLAYS:
                    styleViewSort((TextView) v, containerData, ViewSortType.PLAYS);
                    setPressedAndDismiss(v);

                    DefaultViewSort.updatePreferences(containerData, new ViewSortPreference(ViewSortType.PLAYS, ViewSortTypeOrder.ASC, 0L));
                    containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.PLAYS, ViewSortTypeOrder.ASC, 0L));
                    actionListener.updateViewSort(containerData);

                    break;

                case SORT_VIEW_LENGTH:
                    styleViewSort((TextView) v, containerData, ViewSortType.LENGTH);
                    setPressedAndDismiss(v);

                    DefaultViewSort.updatePreferences(containerData, new ViewSortPreference(ViewSortType.LENGTH, ViewSortTypeOrder.ASC, 0L));
                    containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.LENGTH, ViewSortTypeOrder.ASC, 0L));
                    actionListener.updateViewSort(containerData);

                    break;

                case SORT_VIEW_YEAR:
                    styleViewSort((TextView) v, containerData, ViewSortType.YEAR);
                    setPressedAndDismiss(v);

                    DefaultViewSort.updatePreferences(containerData, new ViewSortPreference(ViewSortType.YEAR, ViewSortTypeOrder.ASC, 0L));
                    containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.YEAR, ViewSortTypeOrder.ASC, 0L));
                    actionListener.updateViewSort(containerData);

                    break;

                case SORT_VIEW_GENRE:
                    styleViewSort((TextView) v, containerData, ViewSortType.GENRE);
                    setPressedAndDismiss(v);

                    DefaultViewSort.updatePreferences(containerData, new ViewSortPreference(ViewSortType.GENRE, ViewSortTypeOrder.ASC, 0L));
                    containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.GENRE, ViewSortTypeOrder.ASC, 0L));
                    actionListener.updateViewSort(containerData);

                    break;

                case SORT_VIEW_SHUFFLE:
                    styleViewSort((TextView) v, containerData, ViewSortType.SHUFFLE);
                    setPressedAndDismiss(v);

                    // Shuffle sort also sets the per-type default directly, then uses the current
                    // time in milliseconds as its seed; the one seed is written to both the
                    // defaults and the item so they describe the same order.
                    DefaultViewSort.setPreference(containerData.getContainerType(), ViewSortType.SHUFFLE, ViewSortTypeOrder.ASC);
                    long seed = System.currentTimeMillis();
                    DefaultViewSort.updatePreferences(containerData, new ViewSortPreference(ViewSortType.SHUFFLE, ViewSortTypeOrder.ASC, seed));
                    containerData.setViewSortPreference(new ViewSortPreference(ViewSortType.SHUFFLE, ViewSortTypeOrder.ASC, seed));
                    actionListener.updateViewSort(containerData);

                    break;

                case REORDER_PLAYLISTS:
                    actionListener.showPlaylistOrdering();
                    dismissDelayed();

                    break;

                case RESET_PLAYLIST_ORDER:
                    actionListener.alphabetizePlaylists();
                    dismissDelayed();
                    break;

                case SHOW_RANDOM_OPTIONS:
                    actionListener.showAddRandomTracksDialog();
                    dismissDelayed();
                    break;

                // Every multi-select option is forwarded unchanged together with the item, leaving
                // the listener to tell them apart.
                case MULTI_SELECT_OPTION_START_SELECTING:
                case MULTI_SELECT_OPTION_PLAY:
                case MULTI_SELECT_OPTION_SHUFFLE_PLAY:
                case MULTI_SELECT_OPTION_PLAY_NEXT:
                case MULTI_SELECT_OPTION_ADD_TO_QUEUE:
                case MULTI_SELECT_OPTION_DOWNLOAD_TRACKS:
                case MULTI_SELECT_OPTION_EXPORT_TRACKS:
                case MULTI_SELECT_OPTION_STOP_SELECTING:
                case MULTI_SELECT_OPTION_ADD_TO_PLAYLIST:
                case MULTI_SELECT_OPTION_EDIT_TAGS:
                case MULTI_SELECT_OPTION_TRASH:
                case MULTI_SELECT_OPTION_REMOVE_FROM_PLAYLIST:
                    actionListener.multiSelectAction(containerData, optionType);
                    dismissDelayed();
                    break;
            }

        });

        return retv;
    }

    /**
     * Paints the tapped row with the low primary theme colour as pressed feedback, then schedules
     * the dismiss.
     */
    private void setPressedAndDismiss(View view)
    {
        view.setBackgroundColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorPrimaryLow));
        dismissDelayed();
    }

    private void dismissDelayed()
    {
        // Delaying the dismiss gives the pressed feedback time to show before the dialog goes away
        final MoreOptionsFragment fragment = this;
        // A Handler created without a looper argument posts to the current thread's looper, here
        // the main thread running the click handlers, so dismiss runs there 20 ms later.
        Handler handler = new Handler();
        handler.postDelayed(fragment::dismiss, 20);
    }

    /**
     * Highlights the row in the primary colour when it matches the active sort and sets its label.
     * The active sort comes from the saved per-type default when container sorts are saved,
     * otherwise from the item; an item with no preference counts as DEFAULT.
     */
    private void styleViewSort(TextView tv, ContainerData containerData, ViewSortType viewSortType)
    {
        if (Application.preferences().getSaveContainerSort())
        {

            if (DefaultViewSort.getPreference(containerData.getContainerType()).getSortType().equals(viewSortType))
            {
                tv.setTextColor(ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
            }
        }
        else
        {
            if (containerData.getViewSortPreference() != null)
            {
                if (containerData.getViewSortPreference().getSortType().equals(viewSortType))
                {
                    tv.setTextColor(ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
                }
            }
            else if (viewSortType.equals(ViewSortType.DEFAULT))
            {
                tv.setTextColor(ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
            }
        }
        // The default entry's label is built from a format string filled with the container type's
        // display name; every other entry shows its sort type's display string.
        tv.setText(viewSortType.equals(ViewSortType.DEFAULT) ? tv.getContext().getResources().getString(R.string.ib_more_options_sort_order_default, DefaultViewSort.toContainerTypeString(containerData.getContainerType())) : DefaultViewSort.toDisplayString(viewSortType));
    }

    /**
     * Swaps the ordinary header for the sort header, which holds the close and direction buttons;
     * calling it once per sort row is harmless because it only sets visibility.
     */
    private void showSortHeader()
    {
        moreOptionsHeaderLayout.setVisibility(View.GONE);
        sortHeaderLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the ascending or descending group-sort image for the direction button, using the sheet
     * root's resources and theme.
     */
    private void setSortIcon(boolean isAsc)
    {
        if (isAsc)
        {
            sortDirectionButton.setImageDrawable(ResourcesCompat.getDrawable(view.getResources(), R.drawable.i_groupsort_asc, view.getContext().getTheme()));
        }
        else
        {
            sortDirectionButton.setImageDrawable(ResourcesCompat.getDrawable(view.getResources(), R.drawable.i_groupsort_desc, view.getContext().getTheme()));
        }
    }
}
