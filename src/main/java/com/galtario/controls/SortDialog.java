/*
 * Shows a bottom sheet where the user picks the library's sort order and switches between grid and
 * list display. The constructor inflates the layout and points every sort label at one shared
 * click listener, which turns the label's tag into a SortType. It also highlights the order
 * already stored for the LIBRARY tab. changeSortOrder is the central path. It flips a repeated
 * choice, saves it in preferences, recolors the old and new labels through selectItem, notifies
 * the listener and closes the sheet. The direction button reads the stored order, inverts it,
 * redraws its icon through setOrderButton and then goes through changeSortOrder too.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.NestedTabType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.ColorUtil;

public class SortDialog extends BottomSheetDialog {

    /**
     * Tag passed to the UI log calls so entries from this dialog can be told apart.
     */
    public final String TAG = "SortDialog";

    // region UI Components
    MixedRadioGroup displayModeRadioGroup;

    /**
     * Labels for the TRACK_* sort types; each label serves both the ascending and descending
     * constant of its field.
     */
    TextView list_view_title;
    TextView list_view_artist;
    TextView list_view_album;
    TextView list_view_time;
    TextView list_view_plays;
    TextView list_view_year;
    TextView list_view_genre;
    TextView list_view_tags;
    TextView list_view_rating;
    TextView list_view_date_added;

    /**
     * Labels for album, artist, genre, tag, year and date sorts; apart from the two added-date
     * labels, each label serves an ascending/descending pair.
     */
    TextView album_a_z;
    TextView artist_a_z;
    TextView artist_name_a_z;
    TextView genre_a_z;
    TextView date_added_desc;
    TextView date_added_asc;
    TextView album_rating_desc;
    TextView artist_rating_desc;
    TextView album_artist_asc;
    TextView album_artist_rating_desc;
    TextView tags_asc;
    TextView album_year_asc;
    TextView album_artist_year_asc;
    TextView album_date_uploaded;

    /**
     * Shows an ascending or descending icon chosen by setOrderButton; tapping it inverts the
     * stored order.
     */
    ImageButton sortDirectionButton;
    ImageButton closeButton;
    // endregion

    private final SortDialogListener listener;

    /**
     * Root of the inflated layout; kept so changeSortOrder can post the delayed dismiss on it.
     */
    View view;

    /**
     * Shared by every sort label. Each label's tag must be an integer string that SortType.fromId
     * understands; if fromId returns null the tap is logged and nothing else happens.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Application.log().addUI(TAG, "Sort Item selected " + view.getTag(), DebugLogLevel.INFO);

            // The tag is read as text and parsed; a tag that is not a number makes parseInt throw.
            SortType sortOrder = SortType.fromId(Integer.parseInt(view.getTag().toString()));

            if(sortOrder != null) {
                changeSortOrder(sortOrder);
            }
        }
    };

    /**
     * These hold resolved color values from the theme attributes, not resource ids, and go
     * straight into setTextColor.
     */
    int offColorId;
    int onColorId;

    /**
     * Wires the whole dialog in one pass. Layout inflation and setContentView come first, the
     * label lookups next, and the sheet behavior is configured last, once the content has a
     * parent.
     */
    public SortDialog(Context context,
                      SortDialogListener listener, MixedRadioGroup.MixedRadioGroupListener displayModeRadioGroupListener) {
        super(context, R.style.sort_dialog);

        this.listener = listener;

        // region Create View
        view = View.inflate(getContext(), R.layout.sort_dialog, null);

        // Colors are resolved against the inflated view's context so they follow the dialog
        // style's theme.
        offColorId = ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorBody);
        onColorId = ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorPrimary);

        setContentView(view);
        // endregion

        // region Set up Display Mode Radio Group
        displayModeRadioGroup = view.findViewById(R.id.settings_display_mode_radio_group);

        // true means tile mode; it decides which toggle item starts selected.
        boolean display_mode = Application.preferences().getTileMode(); // Current preference - grid/list

        MixedRadioGroupItem[] items = {
                new MixedRadioGroupItem(R.drawable.ic_tile),
                new MixedRadioGroupItem(R.drawable.ic_list),
        };

        //set offset to 0 if true, offset to 1 if false
        int toggleOffset = display_mode ? 0 : 1;
        // toggleOffset picks the starting item: 0 is the tile icon and 1 the list icon. For
        // example, a false preference starts on the list icon.
        displayModeRadioGroup.setItems(items, toggleOffset, false, false, true, false);

        // Toggle changes go straight to the caller's listener; this dialog neither saves nor reads
        // the display mode after setup.
        displayModeRadioGroup.setListener(displayModeRadioGroupListener);
        // endregion

        // region Connect Interactive Views
        list_view_title = view.findViewById(R.id.sort_list_view_title_text);
        // Every label below gets the same listener; the tag set on each label in the layout alone
        // decides which SortType a tap means.
        list_view_title.setOnClickListener(onClickListener);

        list_view_artist = view.findViewById(R.id.sort_list_view_artist_text);
        list_view_artist.setOnClickListener(onClickListener);

        list_view_album = view.findViewById(R.id.sort_list_view_album_text);
        list_view_album.setOnClickListener(onClickListener);

        list_view_time = view.findViewById(R.id.sort_list_view_time_text);
        list_view_time.setOnClickListener(onClickListener);

        list_view_plays = view.findViewById(R.id.sort_list_view_plays_text);
        list_view_plays.setOnClickListener(onClickListener);

        list_view_year = view.findViewById(R.id.sort_list_view_year_text);
        list_view_year.setOnClickListener(onClickListener);

        list_view_genre = view.findViewById(R.id.sort_list_view_genre_text);
        list_view_genre.setOnClickListener(onClickListener);

        list_view_tags = view.findViewById(R.id.sort_list_view_tags_text);
        list_view_tags.setOnClickListener(onClickListener);

        list_view_rating = view.findViewById(R.id.sort_list_view_rating_text);
        list_view_rating.setOnClickListener(onClickListener);

        list_view_date_added = view.findViewById(R.id.sort_list_view_date_added_text);
        list_view_date_added.setOnClickListener(onClickListener);

        album_a_z = view.findViewById(R.id.sort_album_name_a_z_text);
        album_a_z.setOnClickListener(onClickListener);

        artist_a_z = view.findViewById(R.id.sort_artist_name_a_z_text);
        artist_a_z.setOnClickListener(onClickListener);

        artist_name_a_z = view.findViewById(R.id.sort_album_artist_name_a_z_text);
        artist_name_a_z.setOnClickListener(onClickListener);

        genre_a_z = view.findViewById(R.id.sort_genre_a_z_text);
        genre_a_z.setOnClickListener(onClickListener);

        date_added_desc = view.findViewById(R.id.sort_date_added_desc_text);
        date_added_desc.setOnClickListener(onClickListener);

        date_added_asc = view.findViewById(R.id.sort_date_added_asc_text);
        date_added_asc.setOnClickListener(onClickListener);

        album_rating_desc = view.findViewById(R.id.sort_album_rating_desc_text);
        album_rating_desc.setOnClickListener(onClickListener);

        artist_rating_desc = view.findViewById(R.id.sort_artist_rating_desc_text);
        artist_rating_desc.setOnClickListener(onClickListener);

        album_artist_asc = view.findViewById(R.id.sort_album_artist_a_z_text);
        album_artist_asc.setOnClickListener(onClickListener);

        album_artist_rating_desc = view.findViewById(R.id.sort_album_artist_rating_z_a_text);
        album_artist_rating_desc.setOnClickListener(onClickListener);

        tags_asc = view.findViewById(R.id.sort_tags_asc_text);
        tags_asc.setOnClickListener(onClickListener);

        album_year_asc = view.findViewById(R.id.sort_album_year_asc_text);
        album_year_asc.setOnClickListener(onClickListener);

        album_artist_year_asc = view.findViewById(R.id.sort_album_artist_year_a_z_text);
        album_artist_year_asc.setOnClickListener(onClickListener);

        album_date_uploaded = view.findViewById(R.id.sort_album_uploaded_desc_text);
        album_date_uploaded.setOnClickListener(onClickListener);

        sortDirectionButton = view.findViewById(R.id.sort_direction_button);

        closeButton = view.findViewById(R.id.sort_close_button);
        // Closes the sheet without changing the sort order or calling the listener.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // endregion

        SortType sortingOrder = Application.preferences().getSortingOrder(NestedTabType.LIBRARY);

        // Highlights the label for the stored order, with its direction text, before the dialog is
        // shown.
        selectItem(sortingOrder, true);

        // Sets the direction icon to match the stored order at open time.
        setOrderButton(sortingOrder);

        sortDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Application.log().addUI(TAG, "Sort Direction Button", DebugLogLevel.INFO);

                // Reads the stored order again rather than a cached copy, so it reflects any label
                // tap made while the dialog was open.
                SortType sortingOrder = Application.preferences().getSortingOrder(NestedTabType.LIBRARY);

                if(sortingOrder != null) {

                    SortType inverse = sortingOrder.getInverse();

                    // The icon is updated here from the inverse; label taps that go through
                    // changeSortOrder do not redraw this icon.
                    setOrderButton(inverse);

                    // changeSortOrder then compares the inverse with the stored order under its
                    // own repeat-tap rule before saving it.
                    changeSortOrder(inverse);
                }
            }
        });

        // Must come after setContentView, because it looks up the behavior on the content view's
        // parent sheet container.
        configureBottomSheetBehavior(view);
    }

    /**
     * Ties the sheet's drag state to the dialog's lifetime and sets its starting height.
     */
    private void configureBottomSheetBehavior(final View contentView) {
        final BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from((View)contentView.getParent());
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Dragging the sheet fully down hides it; dismissing here keeps the dialog
                    // from staying open behind a hidden sheet.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss();
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
            });

            // The peek height is set on show because the content view has no measured height
            // before layout.
            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Peek is two thirds of the content height, truncated; for example a 900 px
                    // content view peeks at 594 px.
                    bottomSheetBehavior.setPeekHeight((int) (contentView.getHeight()*0.66));
                }
            });
        }
    }

    /**
     * Receives the final order after changeSortOrder has saved it, including any repeat-tap
     * inversion.
     */
    public interface SortDialogListener {
        void onSelect(SortType sortOrder);
    }

    /**
     * Sets one label's color and text for the given order, using the on color when isSelected is
     * true and the off color otherwise. Types with no case change nothing. changeSortOrder calls
     * it twice, first to turn off the old order and then to turn on the new one; both calls can
     * land on the same label.
     */
    public void selectItem(final SortType sortOrder, boolean isSelected) {
        int selectedColor = offColorId;
        if(isSelected) {
            selectedColor = onColorId;
        }
        switch (sortOrder)
        {
            // In each A-Z/Z-A pair the ascending case always writes the ascending text. The
            // descending case writes its own text only while selected, so turning it off puts the
            // label back to its ascending wording.
            case ALBUM_NAME_A_Z:
                album_a_z.setTextColor(selectedColor);
                album_a_z.setText(R.string.sort_album_name_a_z);
                break;
            // Example: ALBUM_NAME_Z_A selected turns the label on with the Z-A text; the same call
            // with false turns it off and puts back the A-Z text.
            case ALBUM_NAME_Z_A:
                album_a_z.setTextColor(selectedColor);
                if(isSelected) {
                    album_a_z.setText(R.string.sort_album_name_z_a);
                } else {
                    album_a_z.setText(R.string.sort_album_name_a_z);
                }
                break;
            case ALBUM_ARTIST_NAME_A_Z:
                artist_name_a_z.setTextColor(selectedColor);
                artist_name_a_z.setText(R.string.sort_album_artist_asc);
                break;
            case ALBUM_ARTIST_NAME_Z_A:
                artist_name_a_z.setTextColor(selectedColor);
                if(isSelected) {
                    artist_name_a_z.setText(R.string.sort_album_artist_desc);
                } else {
                    artist_name_a_z.setText(R.string.sort_album_artist_asc);
                }
                break;
            case ALBUM_ARTIST_YEAR_ASC:
                album_artist_year_asc.setTextColor(selectedColor);
                album_artist_year_asc.setText(R.string.sort_album_artist_year_a_z);
                break;
            case ALBUM_ARTIST_YEAR_DESC:
                album_artist_year_asc.setTextColor(selectedColor);
                if(isSelected) {
                    album_artist_year_asc.setText(R.string.sort_album_artist_year_z_a);
                } else {
                    album_artist_year_asc.setText(R.string.sort_album_artist_year_a_z);
                }
                break;
            case ALBUM_YEAR_ASC:
                album_year_asc.setTextColor(selectedColor);
                album_year_asc.setText(R.string.sort_album_year_asc);
                break;
            case ALBUM_YEAR_DESC:
                album_year_asc.setTextColor(selectedColor);

                if (isSelected) {
                    album_year_asc.setText(R.string.sort_album_year_desc);
                } else {
                    album_year_asc.setText(R.string.sort_album_year_asc);
                }
                break;
            // The rating and upload-date pairs run the other way. The _ASC constant shows the
            // descending text when selected, and the _DESC constant always writes the ascending
            // text. These match the inverted icon that setOrderButton draws for the same types.
            case ALBUM_RATING_ASC:
                album_rating_desc.setTextColor(selectedColor);

                if(isSelected) {
                    album_rating_desc.setText(R.string.sort_rating_desc);
                } else {
                    album_rating_desc.setText(R.string.sort_rating_asc);
                }
                break;
            case ALBUM_RATING_DESC:
                album_rating_desc.setTextColor(selectedColor);
                album_rating_desc.setText(R.string.sort_rating_asc);
                break;
            // Separate label from artist_name_a_z, though it uses the same album-artist strings.
            case ALBUM_ARTIST_ASC:
                album_artist_asc.setTextColor(selectedColor);
                album_artist_asc.setText(R.string.sort_album_artist_asc);
                break;
            case ALBUM_ARTIST_DESC:
                album_artist_asc.setTextColor(selectedColor);
                if(isSelected) {
                    album_artist_asc.setText(R.string.sort_album_artist_desc);
                } else {
                    album_artist_asc.setText(R.string.sort_album_artist_asc);
                }
                break;
            case ALBUM_ARTIST_RATING_ASC:
                album_artist_rating_desc.setTextColor(selectedColor);
                if(isSelected) {
                    album_artist_rating_desc.setText(R.string.sort_album_artist_rating_desc);
                } else {
                    album_artist_rating_desc.setText(R.string.sort_album_artist_rating_asc);
                }
                break;
            case ALBUM_ARTIST_RATING_DESC:
                album_artist_rating_desc.setTextColor(selectedColor);
                album_artist_rating_desc.setText(R.string.sort_album_artist_rating_asc);
                break;
            case ALBUM_UPLOAD_DATE_ASC:
                album_date_uploaded.setTextColor(selectedColor);

                if(isSelected) {
                    album_date_uploaded.setText(R.string.sort_album_date_uploaded_desc);
                } else {
                    album_date_uploaded.setText(R.string.sort_album_date_uploaded_asc);
                }
                break;
            case ALBUM_UPLOAD_DATE_DESC:
                album_date_uploaded.setTextColor(selectedColor);
                album_date_uploaded.setText(R.string.sort_album_date_uploaded_asc);
                break;
            case ARTIST_NAME_A_Z:
                artist_a_z.setTextColor(selectedColor);
                artist_a_z.setText(R.string.sort_artist_name_a_z);
                break;
            case ARTIST_NAME_Z_A:
                artist_a_z.setTextColor(selectedColor);
                if(isSelected) {
                    artist_a_z.setText(R.string.sort_artist_name_z_a);
                } else {
                    artist_a_z.setText(R.string.sort_artist_name_a_z);
                }
                break;
            case ARTIST_RATING_ASC:
                artist_rating_desc.setTextColor(selectedColor);
                if(isSelected) {
                    artist_rating_desc.setText(R.string.sort_rating_desc);
                } else {
                    artist_rating_desc.setText(R.string.sort_rating_asc);
                }
                break;
            case ARTIST_RATING_DESC:
                artist_rating_desc.setTextColor(selectedColor);
                artist_rating_desc.setText(R.string.sort_rating_asc);
                break;
            case GENRE_A_Z:
                genre_a_z.setTextColor(selectedColor);
                genre_a_z.setText(R.string.sort_genre_a_z);
                break;
            case GENRE_Z_A:
                genre_a_z.setTextColor(selectedColor);
                if(isSelected) {
                    genre_a_z.setText(R.string.sort_genre_z_a);
                } else {
                    genre_a_z.setText(R.string.sort_genre_a_z);
                }
                break;
            // Added date is the one field with two separate labels, one per direction, so neither
            // case toggles its text; changeSortOrder also skips its repeat-tap flip for these two.
            case ADDED_DATE_ASC:
                date_added_asc.setTextColor(selectedColor);
                date_added_asc.setText(R.string.sort_date_added_a_z);
                break;
            case ADDED_DATE_DESC:
                date_added_desc.setTextColor(selectedColor);
                date_added_desc.setText(R.string.sort_date_added_z_a);
                break;
            case TAGS_ASC:
                tags_asc.setTextColor(selectedColor);
                tags_asc.setText(R.string.sort_tags_asc);
                break;
            case TAGS_DESC:
                tags_asc.setTextColor(selectedColor);
                if(isSelected) {
                    tags_asc.setText(R.string.sort_tags_desc);
                } else {
                    tags_asc.setText(R.string.sort_tags_asc);
                }
                break;
            // Track labels follow the same pair pattern as the album labels: fixed ascending text,
            // descending text only while selected.
            case TRACK_TITLE_ASC:
                list_view_title.setTextColor(selectedColor);
                list_view_title.setText(R.string.sort_title_a_z);
                break;
            case TRACK_TITLE_DESC:
                list_view_title.setTextColor(selectedColor);
                if(isSelected) {
                    list_view_title.setText(R.string.sort_title_z_a);
                } else {
                    list_view_title.setText(R.string.sort_title_a_z);
                }
                break;
            case TRACK_ARTIST_ASC:
                list_view_artist.setTextColor(selectedColor);
                list_view_artist.setText(R.string.sort_artist_name_a_z);
                break;
            case TRACK_ARTIST_DESC:
                list_view_artist.setTextColor(selectedColor);
                if(isSelected) {
                    list_view_artist.setText(R.string.sort_artist_name_z_a);
                } else {
                    list_view_artist.setText(R.string.sort_artist_name_a_z);
                }
                break;
            case TRACK_ALBUM_ASC:
                list_view_album.setTextColor(selectedColor);
                list_view_album.setText(R.string.sort_album_name_a_z);
                break;
            case TRACK_ALBUM_DESC:
                list_view_album.setTextColor(selectedColor);
                if(isSelected) {
                    list_view_album.setText(R.string.sort_album_name_z_a);
                } else {
                    list_view_album.setText(R.string.sort_album_name_a_z);
                }
                break;
            case TRACK_TIME_ASC:
                list_view_time.setTextColor(selectedColor);
                list_view_time.setText(R.string.sort_time_a_z);
                break;
            case TRACK_TIME_DESC:
                list_view_time.setTextColor(selectedColor);
                if(isSelected) {
                    list_view_time.setText(R.string.sort_time_z_a);
                } else {
                    list_view_time.setText(R.string.sort_time_a_z);
                }
                break;
            case TRACK_PLAYS_ASC:
                list_view_plays.setTextColor(selectedColor);
                list_view_plays.setText(R.string.sort_plays_a_z);
                break;
            case TRACK_PLAYS_DESC:
                list_view_plays.setTextColor(selectedColor);
                if(isSelected) {
                    list_view_plays.setText(R.string.sort_plays_z_a);
                } else {
                    list_view_plays.setText(R.string.sort_plays_a_z);
                }
                break;
            case TRACK_YEAR_ASC:
                list_view_year.setTextColor(selectedColor);
                list_view_year.setText(R.string.sort_year_a_z);
                break;
            case TRACK_YEAR_DESC:
                list_view_year.setTextColor(selectedColor);
                if(isSelected) {
                    list_view_year.setText(R.string.sort_year_z_a);
                } else {
                    list_view_year.setText(R.string.sort_year_a_z);
                }
                break;
            case TRACK_GENRE_ASC:
                list_view_genre.setTextColor(selectedColor);
                list_view_genre.setText(R.string.sort_genre_a_z);
                break;
            case TRACK_GENRE_DESC:
                list_view_genre.setTextColor(selectedColor);
                if(isSelected) {
                    list_view_genre.setText(R.string.sort_genre_z_a);
                } else {
                    list_view_genre.setText(R.string.sort_genre_a_z);
                }
                break;
            // Track tags use the a_z/z_a strings, not the asc/desc strings used by the tags_asc
            // label.
            case TRACK_TAGS_ASC:
                list_view_tags.setTextColor(selectedColor);
                list_view_tags.setText(R.string.sort_tags_a_z);
                break;
            case TRACK_TAGS_DESC:
                list_view_tags.setTextColor(selectedColor);
                if(isSelected) {
                    list_view_tags.setText(R.string.sort_tags_z_a);
                } else {
                    list_view_tags.setText(R.string.sort_tags_a_z);
                }
                break;
            case TRACK_RATING_ASC:
                list_view_rating.setTextColor(selectedColor);
                list_view_rating.setText(R.string.sort_rating_a_z);
                break;
            case TRACK_RATING_DESC:
                list_view_rating.setTextColor(selectedColor);
                if(isSelected) {
                    list_view_rating.setText(R.string.sort_rating_z_a);
                } else {
                    list_view_rating.setText(R.string.sort_rating_a_z);
                }
                break;
            case TRACK_UPLOAD_DATE_ASC:
                list_view_date_added.setTextColor(selectedColor);
                list_view_date_added.setText(R.string.sort_date_added_a_z);
                break;
            case TRACK_UPLOAD_DATE_DESC:
                list_view_date_added.setTextColor(selectedColor);
                if(isSelected) {
                    list_view_date_added.setText(R.string.sort_date_added_z_a);
                } else {
                    list_view_date_added.setText(R.string.sort_date_added_a_z);
                }
                break;
        }
    }

    /**
     * Picks the direction icon from the enum's own ascending flag. For the types listed below the
     * flag is flipped first.
     */
    private void setOrderButton(SortType sortType) {

        boolean isAscending = sortType.isAscending();

        // Example: ALBUM_RATING_DESC reports not ascending, is flipped to ascending, and gets the
        // ascending icon. TRACK_ARTIST_ASC, by contrast, gets the descending icon.
        if(sortType.equals(SortType.ALBUM_ARTIST_RATING_ASC) ||
                sortType.equals(SortType.ALBUM_ARTIST_RATING_DESC) ||
                sortType.equals(SortType.ALBUM_RATING_ASC) ||
                sortType.equals(SortType.ALBUM_RATING_DESC) ||
                sortType.equals(SortType.ALBUM_UPLOAD_DATE_ASC) ||
                sortType.equals(SortType.ALBUM_UPLOAD_DATE_DESC) ||
                sortType.equals(SortType.TRACK_ARTIST_ASC) ||
                sortType.equals(SortType.TRACK_ARTIST_DESC) ||
                sortType.equals(SortType.ADDED_DATE_ASC) ||
                sortType.equals(SortType.ADDED_DATE_DESC) ||
                sortType.equals(SortType.TRACK_UPLOAD_DATE_ASC) ||
                sortType.equals(SortType.TRACK_UPLOAD_DATE_DESC)) {
            // These sort types show the inverted direction graphic
            isAscending = !isAscending;
        }

        if(isAscending) {
            // Drawables are loaded through ResourcesCompat with the dialog's theme so any theme
            // attributes in them resolve.
            sortDirectionButton.setImageDrawable(ResourcesCompat.getDrawable( getContext().getResources(), R.drawable.ic_groupsort_asc, getContext().getTheme()));
        } else {
            sortDirectionButton.setImageDrawable(ResourcesCompat.getDrawable( getContext().getResources(), R.drawable.ic_groupsort_desc, getContext().getTheme()));
        }
    }

    /**
     * Saves and shows a new order. Choosing the order already stored means its inverse, except for
     * the two added-date types, which have one label per direction.
     */
    private void changeSortOrder(SortType sortOrder) {
        // The previous order is read before saving; it is needed both for the repeat check and to
        // turn its label off afterwards.
        SortType currentSortOrder = Application.preferences().getSortingOrder(NestedTabType.LIBRARY);
        // Example: with ALBUM_NAME_A_Z stored, tapping the album label again saves its inverse.
        // Tapping ADDED_DATE_DESC while it is stored saves ADDED_DATE_DESC again.
        if((!sortOrder.equals(SortType.ADDED_DATE_ASC)) && (!sortOrder.equals(SortType.ADDED_DATE_DESC)) && sortOrder.equals(currentSortOrder)) {
            sortOrder = sortOrder.getInverse();
        }

        BroadcastApplication.preferences().setSortingOrder(NestedTabType.LIBRARY, sortOrder);
        // Records that the user has picked a sort order at least once.
        Application.preferences().setHasSortedOnce(true);

        // Turn-off runs before turn-on so that when both orders share one label, as with a flipped
        // pair, the selected color and text are what remain.
        selectItem(currentSortOrder, false);
        selectItem(sortOrder, true);

        // The 150 ms delay leaves the recolored label on screen briefly before the sheet closes.
        view.postDelayed(new Runnable() {
            public void run() {
                dismiss();
            }
        }, 150);

        // The listener is optional; when present it gets the order exactly as saved, before the
        // delayed dismiss runs.
        if(listener != null) {
            listener.onSelect(sortOrder);
        }
    }
}
