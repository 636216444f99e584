/*
 * Binds one library container (an album, artist, genre, playlist, tag, track and so on) to a
 * reusable list or tile row. load sets the title and subtitle from the caller's strings, wires the
 * click, long-click and cache-button handlers, then starts a LoadContainerViewHolderTask. That
 * task's callback stores the track set and flags, then chooses the artwork, cache indicator, share
 * icon, colours and subtitle visibility by container type. updateCacheUI reruns only the cache
 * part through an UpdateContainerViewHolderCacheTask. The inherited containerData must be assigned
 * before load runs. Each task type has at most one running instance per holder, and older ones are
 * cancelled before a new one starts.
 */
package com.galtario.adapters.holders;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.CacheViewHolder;
import com.galtario.R;
import com.galtario.RoundedCornersTile;
import com.galtario.TouchPulseAnimator;
import com.galtario.controls.ArtworkView;
import com.galtario.controls.CacheButton;
import com.galtario.controls.TripleStateCheckbox;
import com.galtario.controls.UserRating;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.CacheStateItem;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;
import com.galtario.tasks.BookmarksCheckTask;
import com.galtario.tasks.LoadContainerViewHolderTask;
import com.galtario.tasks.UpdateContainerViewHolderCacheTask;
import com.galtario.types.OptionType;

import java.util.ArrayList;
import java.util.List;

public class ContainerListViewHolder extends CacheViewHolder {
    /**
     * Used as the tag for every log entry this holder writes.
     */
    public static final String TAG = "ContainerListViewHolder";
    public TextView titleTextView;
    public TextView subTitleTextView;
    public TextView additionalInfoTextView;
    public ArtworkView artworkView;
    public TextView discNumberTextView;
    public ImageView downloadedImageView;
    public UserRating userRating;
    public View sectionSpacer;
    public LinearLayout tileButtonLayout;
    public RelativeLayout shareIconLayout;
    public ImageView reorderHandle;
    public TripleStateCheckbox multiSelectCheckbox;
    public RelativeLayout multiSelectTouch;
    public RelativeLayout multiSelectIconBackground;
    /**
     * Flipped by a tap on the multi-select overlay and overwritten by updateMultiSelect;
     * setMultiSelectState copies it into the checkbox.
     */
    public boolean isSelected = false;
    /**
     * These five fields stay null until a load callback fills them, so the getters below and the
     * click handlers read null on a freshly bound row.
     */
    public Integer jukeboxCount = null;
    public Boolean containsPlaying = null;
    public Boolean containsExact = null;
    /**
     * This track set goes to the cache task, to the bookmark check, and to
     * Application.cache().getState when building options, and is attached to containerData before
     * play or options are shown.
     */
    public Object[] tracks = null;
    /**
     * A non-null value makes the load callback show the share icon layout, and null hides it.
     */
    public String sharedPlaylistId = null;
    private ActionListener actionListener;
    /**
     * Only setCursorPosition changes this value, and only getCursorPosition reads it.
     */
    private int cursorPosition = 0;
    private TagSelection tagSelection = null;

    /**
     * Each task field is null when no task of that kind is pending, because every callback clears
     * its own field when it finishes.
     */
    private LoadContainerViewHolderTask loadViewHolderTask;
    private UpdateContainerViewHolderCacheTask updateViewHolderCacheTask;

    /**
     * Set once in the constructor and used for drag start and selection callbacks, and setListener
     * does not replace it.
     */
    private ContainerListViewHolderListener listener;

    /**
     * Replaces only the ActionListener that the click, rating and cache handlers call, while the
     * drag and selection listener from the constructor is kept.
     */
    public void setListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Looks up the row's child views, some of which exist only in certain layouts, so the reorder
     * handle, multi-select overlay and tile background are checked for null before use.
     * enableReorderHandle selects the square tile sizing applied after layout.
     */
    public ContainerListViewHolder(View itemView, ActionListener actionListener, ContainerListViewHolderListener listener, boolean enableReorderHandle) {
        super(itemView);
        this.actionListener = actionListener;
        this.listener = listener;
        titleTextView = itemView.findViewById(R.id.list_item_title);
        subTitleTextView = itemView.findViewById(R.id.list_item_sub_title);
        additionalInfoTextView = itemView.findViewById(R.id.list_item_additional_info);
        artworkView = itemView.findViewById(R.id.list_view_item_artwork_view);

        discNumberTextView = itemView.findViewById(R.id.list_item_disc_number);

        downloadedImageView = itemView.findViewById(R.id.list_item_downloaded_icon);
        userRating = itemView.findViewById(R.id.list_item_rating);
        sectionSpacer = itemView.findViewById(R.id.list_item_track_spacer);
        tileButtonLayout = itemView.findViewById(R.id.tile_item_text_layout);
        shareIconLayout = itemView.findViewById(R.id.list_item_shared_layout);

        // Pulse on artwork press
        artworkView.setOnTouchListener(new TouchPulseAnimator(itemView));

        // The handle starts a drag on ACTION_DOWN, without waiting for a long press. Returning
        // true consumes every touch event on it, so the handle never passes taps through to the
        // row.
        reorderHandle = itemView.findViewById(R.id.list_item_reorder_handle);
        if (reorderHandle != null) {
            reorderHandle.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    listener.onStartDragging(this);
                }
                return true;
            });
        }

        multiSelectCheckbox = itemView.findViewById(R.id.list_item_select);
        multiSelectTouch = itemView.findViewById(R.id.list_item_select_touch);
        multiSelectIconBackground = itemView.findViewById(R.id.list_item_select_tile_layout);
        // A layout that has the tile icon background switches the checkbox to its white style.
        if (multiSelectIconBackground != null) {
            multiSelectCheckbox.forceWhite();
        }
        if (multiSelectTouch != null) {
            // Each tap flips the selection, redraws the checkbox and then notifies the listener if
            // one was given.
            multiSelectTouch.setOnClickListener(view -> {
                isSelected = !isSelected;

                setMultiSelectState();
                if (listener != null) {
                    listener.onItemSelected(this);
                }
            });
        }

        // containerData starts out null, so the adapter must assign it before calling load, which
        // dereferences it on its first condition.
        containerData = null;

        // Posting delays this code until after the first layout pass, so getWidth and getHeight
        // return measured sizes instead of 0.
        itemView.post(() -> {
            int parentWidth = itemView.getWidth();
            int parentHeight = itemView.getHeight();

            // In reorder mode the artwork, the touch overlay and the handle become squares whose
            // side equals the row width. The row height becomes that width plus 80dp; for example,
            // a 300px wide row where 80dp converts to 160px gets a height of 460px. The overlay
            // and the handle are used here without null checks, so a layout with this flag set
            // needs both views.
            if (enableReorderHandle) {
                artworkView.setImageSizePixels(parentWidth);

                multiSelectTouch.getLayoutParams().width = parentWidth;
                multiSelectTouch.getLayoutParams().height = parentWidth;
                itemView.getLayoutParams().height = (int) MathUtil.convertDpToPixel(80, itemView.getContext()) + parentWidth;

                if (multiSelectIconBackground != null) {
                    // The tile background is sized from the artwork view's current width, not from
                    // the row width.
                    multiSelectIconBackground.getLayoutParams().width = artworkView.getWidth();
                    multiSelectIconBackground.getLayoutParams().height = artworkView.getWidth();
                }

                reorderHandle.getLayoutParams().width = parentWidth;
                reorderHandle.getLayoutParams().height = parentWidth;
                return;
            } else if (multiSelectTouch != null) {
                multiSelectTouch.getLayoutParams().width = parentWidth;
                multiSelectTouch.getLayoutParams().height = parentHeight;
            }
        });
    }

    public Integer getJukeboxCount() {
        return jukeboxCount;
    }

    public Boolean getContainsPlaying() {
        return containsPlaying;
    }

    public Boolean getContainsExact() {
        return containsExact;
    }

    public Object[] getTracks() {
        return tracks;
    }

    /**
     * The cursor position is stored for the caller and is not used by the binding logic.
     */
    public int getCursorPosition() {
        return cursorPosition;
    }

    public void setCursorPosition(int position) {
        cursorPosition = position;
    }

    /**
     * The cache button is first set to CACHED as a starting state, and the load callback replaces
     * it with the real state in list mode. The tag selection is stored but does not affect
     * anything drawn here.
     */
    public void load(String leftInfo, String rightInfo, TagSelection tagSelection) {
        this.tagSelection = tagSelection;
        setupCacheButton(new CacheStateItem(CacheState.CACHED));

        // A genre row that is not the add-music entry takes its title from the first filter
        // argument, so such rows need at least one filter arg. An empty first argument shows the
        // localised no-genre text, and every other type uses leftInfo.
        if (containerData.getContainerType().equals(ContainerType.GENRE) && (containerData.getContainerId() == null || containerData.getContainerId() != JsonQuery.ADD_MUSIC_ID)) {
            if (containerData.getFilterArgs().get(0).isEmpty()) {
                titleTextView.setText(Application.getContext().getResources().getString(R.string.ib_no_genre));
            } else {
                titleTextView.setText(containerData.getFilterArgs().get(0));
            }
        } else {
            titleTextView.setText(leftInfo);
        }

        // A null rightInfo hides the subtitle for now, though the load callback may show it again
        // or replace its text by container type.
        if (rightInfo != null) {
            subTitleTextView.setVisibility(View.VISIBLE);
            subTitleTextView.setText(rightInfo);
        } else {
            subTitleTextView.setVisibility(View.GONE);
        }

        // Max lines and auto-sizing are reset on every bind because RecyclerView reuses this
        // holder for rows that may have left the views in another state.
        if (titleTextView != null) {
            titleTextView.setMaxLines(2);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(titleTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            titleTextView.invalidate();
        }

        if (subTitleTextView != null) {
            subTitleTextView.setMaxLines(2);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(subTitleTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            subTitleTextView.invalidate();
        }

        // The handlers are wired before the task starts, so a tap that arrives before the callback
        // finishes sees null tracks.
        setupButtons();

        startLoadTask();
    }

    /**
     * Cancels and drops both pending tasks, leaving the holder with no task references until load
     * or updateCacheUI starts a new one.
     */
    public void cancelLoadingTasks() {
        if (updateViewHolderCacheTask != null) {
            updateViewHolderCacheTask.cancel();
            updateViewHolderCacheTask = null;
        }
        if (loadViewHolderTask != null) {
            loadViewHolderTask.cancel();
            loadViewHolderTask = null;
        }
    }

    /**
     * Refreshes only the download state, cancelling any older cache task first. In tile mode no
     * cache task runs at all, but the rating view is still updated right away in both modes.
     */
    public void updateCacheUI() {
        if (updateViewHolderCacheTask != null) {
            updateViewHolderCacheTask.cancel();
            updateViewHolderCacheTask = null;
        }

        if (!BroadcastApplication.preferences().getTileMode()) {
            updateViewHolderCacheTask = new UpdateContainerViewHolderCacheTask(tracks, containerData, item -> {
                // The create-new-playlist entry never shows cache details, so it hides its text
                // views instead of drawing a cache button.
                if (containerData.getContainerId() != null && SystemPlaylistType.getById(containerData.getContainerId()) == SystemPlaylistType.CREATE_NEW_PLAYLIST) {
                    subTitleTextView.setVisibility(View.GONE);
                    additionalInfoTextView.setVisibility(View.GONE);
                } else {
                    setupCacheButton(item);
                    setCacheIndicator(item);
                }

                // Clearing the reference marks the task finished, so the next call does not cancel
                // a task that has already completed.
                updateViewHolderCacheTask = null;
            });

            updateViewHolderCacheTask.execute();
        }

        if (userRating != null) {
            userRating.update(containerData);
        }
    }

    /**
     * Both tasks are cancelled because the load callback draws the cache button and indicator
     * itself, and an older cache task could otherwise overwrite them.
     */
    private void startLoadTask() {
        if (updateViewHolderCacheTask != null) {
            updateViewHolderCacheTask.cancel();
            updateViewHolderCacheTask = null;
        }

        if (loadViewHolderTask != null) {
            loadViewHolderTask.cancel();
            loadViewHolderTask = null;
        }

        // The callback parameters shadow the fields of the same names, which is why the
        // assignments below use this.
        loadViewHolderTask = new LoadContainerViewHolderTask(containerData, null, (tracks, cacheStateItem, artworkId, playingTrackId, riskyTrackId, jukeboxCount, containsPlaying, containsExact, sharedPlaylistId, rightInfo, discNumber, subTitle) -> {
            this.tracks = tracks;
            this.jukeboxCount = jukeboxCount;
            this.containsPlaying = containsPlaying;
            this.containsExact = containsExact;
            this.sharedPlaylistId = sharedPlaylistId;

            // The folder and system-playlist lookups run only for playlists that have an id, and
            // both flags stay false for every other row.
            Boolean isPlaylistFolder = false;
            boolean isSystemPlaylist = false;

            if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId() != null) {
                isPlaylistFolder = JsonLookup.isPlaylistFolder(containerData.getContainerId());
                isSystemPlaylist = SystemPlaylistType.isSystemPlaylist(containerData.getContainerId());
            }

            if (userRating != null) {
                userRating.update(containerData);

                // A new rating listener is set on each load, forwarding star clicks and
                // edit-rating requests to the current actionListener for this container.
                userRating.setListener(new UserRating.UserRatingListener() {
                    @Override
                    public void onRatingsClicked(Long rating) {
                        actionListener.setRating(containerData, rating);
                    }

                    @Override
                    public void showStarRating(ContainerData containerData, boolean showRemove) {
                        actionListener.showEditRating(containerData, showRemove);
                    }
                });
            }

            // Artwork is chosen in priority order: the add-music image, then the playlist folder
            // image, then the track and system playlist rules, and finally the general artwork id
            // with per-type overrides.
            if (containerData.getContainerId() != null && containerData.getContainerId() == JsonQuery.ADD_MUSIC_ID) {
                artworkView.setAddMusic();
            } else if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && isPlaylistFolder) {
                artworkView.setPlaylistFolderImage(Application.preferences().getTileMode() ? 50 : 20);
            } else if (containerData.getContainerType() == ContainerType.TRACK || (containerData.getContainerId() != null && containerData.getContainerType().equals(ContainerType.PLAYLIST) && isSystemPlaylist)) {
                // System playlists keep their default artwork; tracks outside a jukebox show their own
                if (containerData.getContainerType().equals(ContainerType.TRACK) && (containerData.getParentContainerType() == null || !containerData.getParentContainerType().equals(ContainerType.JUKEBOX))) {
                    // Tile mode rounds only the top corners of the artwork, and list mode rounds
                    // all four.
                    if (BroadcastApplication.preferences().getTileMode()) {
                        artworkView.setImage(artworkId, RoundedCornersTile.RoundingType.TOP, ImageSizeType.LARGE);
                    } else {
                        artworkView.setImage(artworkId, RoundedCornersTile.RoundingType.FULL, ImageSizeType.LARGE);
                    }
                }
            } else {

                // A stored playlist artwork id replaces the id from the task, and a null lookup
                // keeps the task's id.
                if (containerData.getContainerType() == ContainerType.PLAYLIST || containerData.getContainerType() == ContainerType.PLAYLIST_FOLDER) {
                    String usePlaylistArtworkId = JsonLookup.getPlaylistArtworkId(containerData.getContainerId().toString());
                    if (usePlaylistArtworkId != null) {
                        artworkId = usePlaylistArtworkId;
                    }
                }

                // With artist artwork turned on, artist, album-artist and composer rows use the
                // artist image. A lookup result of null or "0" counts as none and keeps the
                // previous id.
                if (Application.preferences().getShowArtistArtwork() && (containerData.getContainerType().equals(ContainerType.ALBUM_ARTIST) || containerData.getContainerType().equals(ContainerType.ARTIST) || containerData.getContainerType().equals(ContainerType.COMPOSER))) {
                    String artistArtworkId = JsonLookup.getArtistArtworkId(containerData.getContainerId());
                    if (artistArtworkId != null && !artistArtworkId.equals("0")) {
                        artworkId = artistArtworkId;
                    }
                }

                // An album artwork id can hold several space-separated ids, and only the first is
                // kept; for example "12 34" becomes "12", while a single id passes through
                // unchanged.
                if (containerData.getContainerType().equals(ContainerType.ALBUM)) {
                    if (artworkId != null) {
                        String[] artworkIdSplit = artworkId.split(" ");

                        if (artworkIdSplit.length > 1) {
                            artworkId = artworkIdSplit[0];
                        }
                    }
                }

                if (BroadcastApplication.preferences().getTileMode()) {
                    artworkView.setImage(artworkId, RoundedCornersTile.RoundingType.TOP, ImageSizeType.LARGE);
                } else {
                    artworkView.setImage(artworkId, RoundedCornersTile.RoundingType.FULL, ImageSizeType.LARGE);
                }
            }

            // Cache UI is drawn only outside tile mode, which matches updateCacheUI.
            if (!BroadcastApplication.preferences().getTileMode()) {
                setupCacheButton(cacheStateItem);
                setCacheIndicator(cacheStateItem);
            }

            // The share icon is visible exactly when a shared playlist id came back. Its
            // visibility is only set when it differs from the current value.
            if (shareIconLayout != null) {
                if (this.sharedPlaylistId != null) {
                    if (shareIconLayout.getVisibility() != View.VISIBLE) {
                        shareIconLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shareIconLayout.getVisibility() != View.GONE) {
                        shareIconLayout.setVisibility(View.GONE);
                    }
                }
            }

            if (subTitleTextView != null) {
                // A non-track row highlights its title in the primary theme colour only when it
                // holds the playing track exactly, the playing track id is positive and the player
                // is playing. Otherwise it uses the body colour, and the subtitle stays greyscale
                // in both cases.
                if (containerData.getContainerType() != ContainerType.TRACK) {
                    if (this.containsExact && playingTrackId > 0 && Application.player().getPlayState()) {
                        titleTextView.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorPrimary));
                        subTitleTextView.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorGreyscale));
                    } else {
                        titleTextView.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorBody));
                        subTitleTextView.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorGreyscale));
                    }

                    additionalInfoTextView.setText(rightInfo);
                    additionalInfoTextView.setVisibility(View.VISIBLE);
                }

                // The disc label starts hidden on every bind and is shown again only in the album
                // case below.
                if (discNumberTextView != null) {
                    discNumberTextView.setVisibility(View.GONE);
                }

                switch (containerData.getContainerType()) {
                    case ALBUM:
                        subTitleTextView.setVisibility(View.VISIBLE);

                        if (containerData.getContainerId() != null && containerData.getContainerId() != JsonQuery.ADD_MUSIC_ID) {
                            Integer discId = JsonLookup.getAlbumDisc(containerData.getContainerId());
                            Boolean isMultiDisc = JsonLookup.getIsMultiDiscAlbum(containerData.getContainerId());

                            // The disc label appears when the album's disc number is above 1 or
                            // the album is marked multi-disc; for example, a single-disc album on
                            // disc 1 keeps it hidden.
                            if (discId > 1 || isMultiDisc) {
                                discNumberTextView.setText(discNumber);
                                discNumberTextView.setVisibility(View.VISIBLE);
                            } else {
                                discNumberTextView.setVisibility(View.GONE);
                            }
                        }

                        break;
                    case DATE_ADDED:
                    case GENRE:
                    case COMPOSER:
                    case ARTIST:
                    case ALBUM_ARTIST:
                    case TAGS:
                        // This condition is true unless the id equals the add-music id, so rows
                        // without an id also get the task's subtitle. An empty or null subtitle
                        // hides the subtitle view.
                        if (!(containerData.getContainerId() != null && (containerData.getContainerId() == null || containerData.getContainerId() == JsonQuery.ADD_MUSIC_ID))) {
                            if (subTitle != null && !subTitle.isEmpty()) {
                                subTitleTextView.setText(subTitle);
                            } else {
                                subTitleTextView.setVisibility(View.GONE);
                            }

                            additionalInfoTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A playlist or folder row always ends with its subtitle hidden. In list mode
                    // the downloaded icon is hidden for the create-new, trash and downloaded-songs
                    // entries, and this overrides setCacheIndicator because it runs afterwards.
                    case PLAYLIST_FOLDER:
                    case PLAYLIST:
                        if (containerData.getContainerId() != null && containerData.getContainerType().equals(ContainerType.PLAYLIST)) {
                            if (SystemPlaylistType.getById(containerData.getContainerId()) == SystemPlaylistType.CREATE_NEW_PLAYLIST) {
                                subTitleTextView.setVisibility(View.GONE);
                                additionalInfoTextView.setVisibility(View.GONE);
                            }

                            if (!Application.preferences().getTileMode() && (SystemPlaylistType.getById(containerData.getContainerId()) == SystemPlaylistType.CREATE_NEW_PLAYLIST || SystemPlaylistType.getById(containerData.getContainerId()) == SystemPlaylistType.TRASH || SystemPlaylistType.getById(containerData.getContainerId()) == SystemPlaylistType.DOWNLOADED_SONGS)) {
                                downloadedImageView.setVisibility(View.GONE);
                            }
                        }

                        subTitleTextView.setVisibility(View.GONE);
                        break;
                }

                // The add-music entry never shows additional info, whatever the type switch set.
                if (containerData.getContainerId() != null && containerData.getContainerId() == JsonQuery.ADD_MUSIC_ID) {
                    additionalInfoTextView.setVisibility(View.GONE);
                }

                // Archived tags show their subtitle and no additional info
                if (containerData.getContainerType().equals(ContainerType.TAGS) && JsonLookup.isTagArchived(containerData)) {
                    subTitleTextView.setText(subTitle);
                    additionalInfoTextView.setText("");
                }
            }

            // Clearing the field lets the next load or cancel skip a task that has already
            // finished.
            loadViewHolderTask = null;
        });

        // If execute throws, the error is logged and not rethrown, and the row keeps the text and
        // cached state set in load.
        try {
            loadViewHolderTask.execute();
        } catch (Exception ex) {
            Application.log().silentFail(ex);
            Application.log().addGeneral(TAG, "Unable to start UI update thread (container list adapter) " + ex.getMessage(), DebugLogLevel.WARN);
        }
    }

    /**
     * Wires all click paths again on each load, so every handler reads the holder's current
     * containerData and tracks when it fires.
     */
    private void setupButtons() {
        if (cacheButton != null) {
            cacheButton.setListener(new CacheButton.CacheButtonListener() {
                @Override
                public void onCache() {
                    Application.log().addUI(TAG, "cacheButton", DebugLogLevel.INFO);

                    // The button shows QUEUED when other downloads are waiting and DOWNLOADING
                    // otherwise, before the listener is asked to cache the container.
                    if (BroadcastApplication.cache().queueCount() > 0) {
                        setupCacheButton(new CacheStateItem(CacheState.QUEUED));
                    } else {
                        setupCacheButton(new CacheStateItem(CacheState.DOWNLOADING));
                    }

                    if (actionListener != null) {
                        actionListener.cacheContainer(containerData);
                    }
                }

                @Override
                public void onOptions() {
                    actionListener.showCacheOptionsDialog(containerData);
                }

                @Override
                public void onRemove() {
                }

                // A prompt to remove opens the downloaded-options dialog instead of removing the
                // files directly.
                @Override
                public void onPromptRemove() {
                    if (actionListener != null) {
                        actionListener.showDownloadedOptionsDialog(containerData);
                    }
                }
            });
        }

        // Tapping the row shows add-music info for that entry, plays a track, or opens any other
        // container.
        view.setOnClickListener(view -> {
            if (containerData.getContainerId() != null && containerData.getContainerId() == JsonQuery.ADD_MUSIC_ID) {
                Application.log().addUI(TAG, "item - add Music", DebugLogLevel.INFO);

                if (actionListener != null) {
                    actionListener.showAddMusicInfo();
                }
            } else {
                if (containerData.getContainerType().equals(ContainerType.TRACK)) {
                    Application.log().addUI(TAG, "item - track", DebugLogLevel.INFO);

                    // With smart pause on, the bookmark check decides first. A resume position
                    // shows the smart pause dialog, and otherwise the tracks it returns are
                    // attached and played.
                    if (Application.preferences().getSmartPause()) {
                        BookmarksCheckTask bookmarksCheckTask = new BookmarksCheckTask(containerData, tracks, (resumePosition, bookmark, tracks) -> {
                            if (resumePosition != null) {
                                if (actionListener != null) {
                                    actionListener.showSmartPauseDialog(containerData, resumePosition, bookmark, tracks);
                                }
                            } else if (Application.preferences().getPlayArtwork() || containerData.getContainerType().equals(ContainerType.TRACK) || containerData.getContainerType().equals(ContainerType.TRACK_LIST)) {
                                Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);

                                containerData.setTracks(tracks);
                                if (actionListener != null) {
                                    actionListener.playContainer(containerData);
                                }
                            }
                        });
                        bookmarksCheckTask.execute();
                    } else {
                        Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);

                        containerData.setTracks(tracks);
                        if (actionListener != null) {
                            actionListener.playContainer(containerData);
                        }
                    }
                } else {
                    if (actionListener != null) {
                        // The row opens a copy of the container, while the artwork path below
                        // passes containerData itself.
                        ContainerData workingContainer = containerData.copy();
                        Application.log().addUI(TAG, "item: " + workingContainer.toString(), DebugLogLevel.INFO);
                        actionListener.openContainer(workingContainer, null);
                    }
                }
            }
        });

        // Long press shows the options menu, with the current tracks attached, for every row
        // except add-music. Returning true consumes the press, so the row's click does not fire
        // after it.
        view.setOnLongClickListener(view -> {
            if (containerData.getContainerId() == null || containerData.getContainerId() != JsonQuery.ADD_MUSIC_ID) {
                Application.log().addUI(TAG, "item options", DebugLogLevel.INFO);

                if (actionListener != null) {
                    containerData.setTracks(getTracks());
                    actionListener.showMoreOptions(generateOptionFlags(), containerData);
                }
            }
            return true;
        });

        // The artwork's touch listener is set again here, pulsing the holder's root view.
        artworkView.setOnTouchListener(new TouchPulseAnimator(view));
        artworkView.setOnClickListener(view -> {
            if (containerData.getContainerId() != null && containerData.getContainerId() == JsonQuery.ADD_MUSIC_ID) {
                Application.log().addUI(TAG, "artworkImageView - add Music", DebugLogLevel.INFO);
                if (actionListener != null) {
                    actionListener.showAddMusicInfo();
                }
            } else {
                // The artwork plays when play-on-artwork is on or the row is a track or track
                // list, and otherwise opens the container; for example, an album with the
                // preference off opens. Unlike the row handlers, these paths call actionListener
                // without a null check.
                boolean needsToPlay = Application.preferences().getPlayArtwork() || containerData.getContainerType().equals(ContainerType.TRACK) || containerData.getContainerType().equals(ContainerType.TRACK_LIST);
                if (needsToPlay && Application.preferences().getSmartPause()) {
                    BookmarksCheckTask bookmarksCheckTask = new BookmarksCheckTask(containerData, tracks, (resumePosition, bookmark, tracks) -> {
                        if (resumePosition != null) {
                            actionListener.showSmartPauseDialog(containerData, resumePosition, bookmark, tracks);
                        } else if (Application.preferences().getPlayArtwork() || containerData.getContainerType().equals(ContainerType.TRACK) || containerData.getContainerType().equals(ContainerType.TRACK_LIST)) {
                            Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);

                            containerData.setTracks(tracks);
                            actionListener.playContainer(containerData);
                        }
                    });
                    bookmarksCheckTask.execute();
                } else if (needsToPlay) {
                    Application.log().addUI(TAG, "artworkImageView playContainer " + containerData.toString(), DebugLogLevel.INFO);

                    containerData.setTracks(tracks);
                    actionListener.playContainer(containerData);
                } else {
                    Application.log().addUI(TAG, "artworkImageView openContainer " + containerData.toString(), DebugLogLevel.INFO);

                    actionListener.openContainer(containerData, null);
                }
            }
        });

        // Mirrors the row's long press so that the artwork and the row open the same options menu.
        artworkView.setOnLongClickListener(view -> {
            if (containerData.getContainerId() == null || containerData.getContainerId() != JsonQuery.ADD_MUSIC_ID) {
                Application.log().addUI(TAG, "artworkImageView item options", DebugLogLevel.INFO);

                if (actionListener != null) {
                    containerData.setTracks(getTracks());
                    actionListener.showMoreOptions(generateOptionFlags(), containerData);
                }
            }
            return true;
        });
    }

    /**
     * Shows the downloaded icon only for a CACHED state that is not a preload; for example, a
     * preloaded cached item keeps the icon hidden.
     */
    public void setCacheIndicator(CacheStateItem cacheStateItem) {
        if (downloadedImageView != null) {
            if (cacheStateItem.getCacheState().equals(CacheState.CACHED) && !cacheStateItem.isPreload()) {
                downloadedImageView.setVisibility(View.VISIBLE);
            } else {
                downloadedImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only when the layout has a multi-select overlay. While multiple selection is active,
     * init becomes the stored selection and toggle hides the checkbox, background and overlay
     * while keeping that value. When selection is inactive, all three views are hidden and
     * isSelected is left as it was.
     */
    public void updateMultiSelect(boolean init, boolean toggle) {
        if (multiSelectTouch != null) {
            if (Application.preferences().isSelectingMultiple()) {
                isSelected = init;

                if (toggle) {
                    multiSelectCheckbox.setVisibility(View.GONE);
                    if (multiSelectIconBackground != null) {
                        multiSelectIconBackground.setVisibility(View.GONE);
                    }
                } else {
                    multiSelectCheckbox.setVisibility(View.VISIBLE);
                    if (multiSelectIconBackground != null) {
                        multiSelectIconBackground.setVisibility(View.VISIBLE);
                    }
                }

                setMultiSelectState();

                if (toggle) {
                    multiSelectTouch.setVisibility(View.GONE);
                } else {
                    multiSelectTouch.setVisibility(View.VISIBLE);
                }
            } else {
                multiSelectTouch.setVisibility(View.GONE);
                multiSelectCheckbox.setVisibility(View.GONE);
                if (multiSelectIconBackground != null) {
                    multiSelectIconBackground.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Copies isSelected into the checkbox, using only the checked and unchecked values of its
     * three states.
     */
    private void setMultiSelectState() {
        // 1 = checked, 0 = unchecked
        if (isSelected) {
            multiSelectCheckbox.setState(1);
        } else {
            multiSelectCheckbox.setState(0);
        }
    }

    /**
     * Builds the long-press menu in display order. For example, a cached TRACK whose parent is a
     * TRACK_LIST, on Android 11 or later with MediaStore off, gets 16 entries: the five play and
     * playlist entries, similar tracks, album, artist, edit, export, uncache, edit tags, change
     * artwork, start selecting, trash and thumb rating.
     */
    private OptionType[] generateOptionFlags() {
        List<OptionType> options = new ArrayList<>();

        // Play
        options.add(OptionType.PLAY);
        options.add(OptionType.SHUFFLE_PLAY);
        options.add(OptionType.PLAY_NEXT);
        options.add(OptionType.ADD_TO_QUEUE);

        options.add(OptionType.ADD_TO_PLAYLIST);

        if (containerData.getParentContainerType() != null && containerData.getParentContainerType().equals(ContainerType.TRACK_LIST)) {
            options.add(OptionType.PLAY_SIMILAR_TRACKS);
        }

        if (containerData.getContainerType().equals(ContainerType.TRACK)) {
            options.add(OptionType.GO_TO_ALBUM);
            options.add(OptionType.GO_TO_ARTIST);
            options.add(OptionType.EDIT_TRACK);

            // Export is offered only on API level R or higher and only when the MediaStore
            // preference is off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Application.preferences().getUseMediaStore()) {
                options.add(OptionType.EXPORT_TRACK);
            }

            // The cache state of the stored track set decides whether a remove or a download
            // option is offered.
            if (Application.cache().getState(tracks).equals(CacheState.CACHED)) {
                options.add(OptionType.UNCACHE_DOWNLOAD_TRACK);
            } else {
                options.add(OptionType.DOWNLOAD_TRACK);
            }
        } else {
            if (Application.cache().getState(tracks).equals(CacheState.CACHED)) {
                options.add(OptionType.UNCACHE_CONTAINER);
            } else {
                options.add(OptionType.DOWNLOAD_ALL_TRACKS);
            }
        }
        options.add(OptionType.EDIT_TAGS);

        // Tag rows offer show for an archived tag and hide for any other.
        if (containerData.getContainerType().equals(ContainerType.TAGS)) {
            if (JsonLookup.isTagArchived(containerData)) {
                options.add(OptionType.SHOW_TAG);
            } else {
                options.add(OptionType.HIDE_TAG);
            }
        }

        if (containerData.getContainerType().equals(ContainerType.TRACK) || containerData.getContainerType().equals(ContainerType.ALBUM) || containerData.getContainerType().equals(ContainerType.ALBUM_ARTIST) || containerData.getContainerType().equals(ContainerType.ARTIST)) {
            options.add(OptionType.CHANGE_ARTWORK);
        }

        options.add(OptionType.MULTI_SELECT_OPTION_START_SELECTING);
        options.add(OptionType.TRASH);

        if (containerData.getContainerType().equals(ContainerType.TRACK)) {
            options.add(OptionType.THUMB_RATING);
        }

        // Passing a zero-length array lets toArray allocate a result of the right size and type.
        OptionType[] optionsArr = new OptionType[0];
        return options.toArray(optionsArr);
    }

    /**
     * Callbacks to the holder's owner: onStartDragging fires on the reorder handle's ACTION_DOWN,
     * and onItemSelected fires after each multi-select tap.
     */
    public interface ContainerListViewHolderListener {
        void onStartDragging(RecyclerView.ViewHolder viewHolder);

        void onItemSelected(RecyclerView.ViewHolder holder);
    }
}
