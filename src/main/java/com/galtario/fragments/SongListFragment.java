/*
 * Shows the tracks of one container (an album, artist, genre, tag, playlist, the home view or the
 * play queue typed JUKEBOX) in a RecyclerView backed by a SongListAdapter, with a header, a
 * pull-down search bar, an options menu and drag or swipe editing. newInstance packs the
 * ContainerData and a navigation flag into the arguments. onCreateView reads them back and calls
 * initLayout, which wires the views and listeners and then asks the adapter to re-query; the
 * completion callback starts cache polling and runs validateContent to set the empty, error and
 * landscape header views. Later refreshes come through notifyDataRefreshed, which re-queries the
 * same way and, for the queue, scrolls to the current track unless the user dragged or is
 * reordering. A Handler polls the cache every 2 s while downloads are queued, and
 * ReorderTouchCallback turns drags and swipes into move, remove and reorder requests.
 */
package com.galtario.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.RoundedCornersTile;
import com.galtario.TrackScrollerViewProvider;
import com.galtario.adapters.ContainerListAdapter;
import com.galtario.adapters.SongListAdapter;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.adapters.holders.HeaderViewHolder;
import com.galtario.adapters.holders.SectionViewHolder;
import com.galtario.controls.ArtworkView;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.SearchBar;
import com.galtario.controls.UserRating;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.CacheStateItem;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.types.ViewSortPreference;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.tasks.CalculateRuntimeTask;
import com.galtario.types.OptionType;

import java.util.ArrayList;
import java.util.List;

import recyclerviewfastscroll.FastScroller;

/**
 * Every user action this fragment does not handle itself goes to the inherited actionListener;
 * showDBError and hideDBError are inherited as well.
 */
public class SongListFragment extends BaseFragment {
    public static final String TAG = "SongListFragment";
    /**
     * newInstance stores the serialized ContainerData under this key, and onCreateView casts it
     * back to ContainerData.
     */
    public static final String BUNDLE_CONTAINER_DATA = "containerData";
    public static final String BUNDLE_SUB_CONTAINER = "subContainer";
    /**
     * When this flag is false, initLayout hides the fragment header, but its listeners are still
     * wired.
     */
    public static final String BUNDLE_SHOW_NAVIGATION = "ShowNavigation";
    /**
     * The separator is searched for in the breadcrumb text; getBreadcrumbs builds that text with a
     * local ">" that must match this value.
     */
    public static final String BREADCRUMB_SEP = ">";

    /**
     * Per instance; initLayout sets it to the orientation of this fragment's last layout built.
     */
    private int layoutOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * initLayout replaces this with a new LinearLayoutManager on every rebuild, because a layout
     * manager belongs to a single RecyclerView and each rebuild inflates a new one.
     */
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Null until the first initLayout. A rotation always builds a new adapter. Most callers check
     * for null, but the getters below and several listeners assume it is set.
     */
    protected SongListAdapter adapter = null;
    protected FastScroller fastScroller;

    /**
     * Read from the arguments in onCreateView. Its sort preference, search term and track list are
     * changed in place by this fragment.
     */
    private ContainerData containerData;
    /**
     * The root that initLayout inflated into, kept so onConfigurationChanged can rebuild inside
     * the same container.
     */
    private ViewGroup viewGroup;
    private SearchBar searchBar;
    private TextView noResultsTextView;
    private LinearLayout noResultsLayout;
    private boolean showNavigation;
    private FragmentHeader fragmentHeader;
    /**
     * True while the search bar is slid into view. The item decoration also reads it to add extra
     * bottom padding under the last row.
     */
    private boolean isSearchVisible = false;
    /**
     * Running sum of vertical finger travel while the list is at its top. Pulling down makes it
     * negative, and it is reset to 0 on ACTION_UP or ACTION_CANCEL.
     */
    private float overscrollY = 0;
    private View songlistLayout;
    TrackScrollerViewProvider trackScrollerViewProvider;
    private RelativeLayout listButtonsLayout;
    private UserRating userRating;

    /**
     * Set by setReorderTracks. While true, notifyDataRefreshed and scrollToCurrentTrack do not
     * move the list to the current track.
     */
    boolean isReordering = false;
    /**
     * Queue index of the last automatic scroll. A refresh scrolls only when the current index
     * differs from it, and -1 forces the next refresh to scroll.
     */
    Integer lastScrollIndex = -1;
    /**
     * Set when the user starts dragging the list. It blocks scrollToCurrentTrack until onResume
     * clears it through resetDragState.
     */
    boolean hasDragged = false;
    /**
     * Starts true, so the first queue refresh uses scrollDirectToCurrentTrack. notifyDataRefreshed
     * clears it after its first queue pass, and onConfigurationChanged sets it again.
     */
    boolean updatingFromOrientationChange = true;

    /**
     * Shown from the start of initLayout until a reQuery callback hides it. validateContent reads
     * its visibility to decide whether the empty layout may appear.
     */
    View progressView;
    protected RecyclerView recyclerView;
    View navigationSpacerView;
    protected View view;
    /**
     * Found and made visible only for the queue container; it stays null for every other type.
     */
    public RelativeLayout optionsLayout;
    public ImageView optionsImage;

    /**
     * Both are created in onCreateView only for the queue and for non-system playlists, and are
     * null for every other container type.
     */
    ItemTouchHelper.Callback callback;
    ItemTouchHelper touchHelper;


    /**
     * These getters delegate to the adapter and so require initLayout to have run first.
     */
    public int getMultiSelectMax() {
        return adapter.getMultiSelectMax();
    }

    public Object[] getMultiSelectedIds() {
        return adapter.getSelectedIds();
    }

    public int getTrackCount() {
        return adapter.getFoundTracksCount();
    }

    public ContainerData getContainerData() {
        return containerData;
    }

    /**
     * Android calls this only when the activity declares that it handles the change itself;
     * otherwise the fragment is recreated and this method is never reached.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Each instance compares against the orientation of its own last layout built.
        // initLayout updates it.
        if (newConfig.orientation != layoutOrientation) {
            // Rebuilds the whole layout inside the saved root with a new adapter. Clearing
            // lastScrollIndex makes the next queue refresh scroll again even if the index is
            // unchanged.
            initLayout(getLayoutInflater(), viewGroup, true);
            lastScrollIndex = -1;

            // Posting defers the refresh until the rebuilt views are attached. The flag tells
            // notifyDataRefreshed to use scrollDirectToCurrentTrack for this pass.
            viewGroup.post(() -> {
                updatingFromOrientationChange = true;
                notifyDataRefreshed(false);
            });
        }
    }

    /**
     * The arguments Bundle is kept by the framework when the fragment is recreated, so the
     * container and flag survive recreation, unlike plain fields.
     */
    public static SongListFragment newInstance(ContainerData containerData, boolean showNavigation) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();

        args.putSerializable(BUNDLE_CONTAINER_DATA, containerData);
        args.putBoolean(BUNDLE_SHOW_NAVIGATION, showNavigation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires arguments created by newInstance; containerData is read from them and dereferenced
     * immediately afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            containerData = (ContainerData) getArguments().getSerializable(BUNDLE_CONTAINER_DATA);
            showNavigation = getArguments().getBoolean(BUNDLE_SHOW_NAVIGATION);
        }

        // The same condition guards attachToRecyclerView in initLayout. Both must stay in step,
        // because touchHelper is null whenever this block is skipped.
        if (containerData.getContainerType().equals(ContainerType.JUKEBOX) ||
                (containerData.getContainerType().equals(ContainerType.PLAYLIST) &&
                        !SystemPlaylistType.isSystemPlaylist(containerData.getContainerId()))) {
            callback = new ReorderTouchCallback();
            touchHelper = new ItemTouchHelper(callback);
        }

        // A new RelativeLayout is the fragment's root. initLayout inflates into it and can later
        // clear and refill it in place.
        RelativeLayout view = new RelativeLayout(getActivity());
        initLayout(inflater, view, false);

        AnswersManager.logSongListView(containerData);

        return view;
    }

    @Override
    public void onResume() {
        resetDragState();
        super.onResume();
    }

    /**
     * Stops cache polling so the handler does not keep posting a runnable that touches this
     * fragment's views.
     */
    @Override
    public void onDestroy() {
        stopCacheUpdates();
        // Unless the user chose to keep container sorts, the container's sort preference is reset
        // to a default ViewSortPreference when the fragment goes away.
        if (!Application.preferences().getSaveContainerSort() && containerData != null)
            containerData.setViewSortPreference(new ViewSortPreference());

        super.onDestroy();
    }

    /**
     * Only rows currently attached to the RecyclerView are visited; rows bound later pick up their
     * cache state when they are bound.
     */
    @Override
    public void updateCacheUI() {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i += 1) {
                View child = recyclerView.getChildAt(i);

                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);

                // Track rows refresh their own cache UI, and the header refreshes its rating when
                // it shows one.
                if (holder instanceof ContainerListViewHolder) {
                    ((ContainerListViewHolder) recyclerView.getChildViewHolder(child)).updateCacheUI();
                } else if (holder instanceof HeaderViewHolder) {
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) recyclerView.getChildViewHolder(child);
                    if (headerViewHolder.userRating != null)
                    headerViewHolder.userRating.update(containerData);
                }
            }
            // Re-validates afterwards, because cache changes can alter what the downloaded-only
            // and not-downloaded filters leave in the list.
            if (adapter != null)
                validateContent(view, adapter.getAdapterArray());
        }
    }

    /**
     * Builds or rebuilds the entire view tree. Steps run in order: record the orientation, clear
     * the root, inflate, wire the header and menus, set up the list, search and touch handling,
     * attach the adapter, then re-query. The createNewAdapter argument forces a fresh
     * SongListAdapter; otherwise an existing one is reused.
     */
    private void initLayout(LayoutInflater inflater, ViewGroup viewGroup, boolean createNewAdapter) {

        layoutOrientation = getResources().getConfiguration().orientation;
        // removeAllViewsInLayout drops the previous tree without requesting a layout pass, so a
        // rebuild does not lay out the old views first.
        viewGroup.removeAllViewsInLayout();

        this.viewGroup = viewGroup;
        // With a non-null root, inflate attaches the layout and returns that root, so view is the
        // root itself and findViewById searches the whole inflated tree.
        view = inflater.inflate(R.layout.fragment_song_list, viewGroup);

        fragmentHeader = view.findViewById(R.id.song_list_fragment_header);
        fragmentHeader.setTitleText(getResources().getString(containerData.getContainerType().getTextResourceId()));

        // The soft keyboard is hidden only for BACK, before the action is forwarded; every header
        // action is forwarded.
        fragmentHeader.setListener((v, type) -> {
            if (type.equals(FragmentHeader.HeaderActionType.BACK)) {
                actionListener.hideSoftKeyboard(v);
            }

            actionListener.headerAction(type);
        });

        // The option list is built at click time, so it reflects the adapter's current rows, cache
        // state and preferences rather than those present when the layout was built.
        fragmentHeader.activateOptions(v -> {
            BroadcastApplication.log().addUI(TAG, "optionsButton", DebugLogLevel.INFO);

            // An active multi-selection is ended before the menu opens.
            if (Application.preferences().isSelectingMultiple())
                actionListener.multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);

            // Container types with no case below keep this empty array, and showMoreOptions is
            // still called with it.
            OptionType[] options = new OptionType[0];

            switch (containerData.getContainerType()) {
                case ALBUM:
                case ALBUM_ARTIST:
                case ARTIST:
                case RELEASE_YEAR:
                case DATE_ADDED:
                case GENRE:
                case TAGS:
                case HOME: {
                    List<OptionType> optionList = new ArrayList<>();
                    optionList.add(OptionType.PLAY);
                    optionList.add(OptionType.SHUFFLE_PLAY);
                    optionList.add(OptionType.PLAY_NEXT);
                    optionList.add(OptionType.ADD_TO_QUEUE);
                    optionList.add(OptionType.ADD_TO_PLAYLIST);

                    // The cache toggle is added only once the adapter has rows. If every listed
                    // track is CACHED it offers UNCACHE_CONTAINER, otherwise DOWNLOAD_ALL_TRACKS.
                    if (adapter != null && adapter.getAdapterArray() != null) {
                        CacheState trackCacheState = Application.cache().getState(adapter.getAdapterArray().toArray());
                        optionList.add((trackCacheState.equals(CacheState.CACHED)) ?
                                OptionType.UNCACHE_CONTAINER : OptionType.DOWNLOAD_ALL_TRACKS);
                    }

                    // GO_TO_ALBUM_ARTIST is offered for albums only when the album-artist lookup
                    // returns a non-zero id.
                    if (containerData.getContainerType().equals(ContainerType.ALBUM) && !JsonLookup.getAlbumArtistId(containerData.getContainerId().toString()).equals(0L))
                        optionList.add(OptionType.GO_TO_ALBUM_ARTIST);
                    if (!containerData.getContainerType().equals(ContainerType.RELEASE_YEAR))
                        optionList.add(OptionType.EDIT_TAGS);

                    // Sectioned types get the toggle opposite to the current collapse preference:
                    // SHOW_TRACKS while collapsed, HIDE_TRACKS otherwise.
                    if (containerData.typeHasSection()) {
                        if (Application.preferences().getCollapseAlbums())
                            optionList.add(OptionType.SHOW_TRACKS);
                        else
                            optionList.add(OptionType.HIDE_TRACKS);
                    }

                    // HOME gets no sort option. Tags also get SHOW_TAG when archived, else
                    // HIDE_TAG.
                    if (!containerData.getContainerType().equals(ContainerType.HOME)) {
                        optionList.add(OptionType.SORT_VIEW);
                        if (containerData.getContainerType().equals(ContainerType.TAGS)) {
                            if (JsonLookup.isTagArchived(containerData))
                                optionList.add(OptionType.SHOW_TAG);
                            else
                                optionList.add(OptionType.HIDE_TAG);
                        }
                    }

                    if (containerData.getContainerType().equals(ContainerType.ALBUM))
                        optionList.add(OptionType.CHANGE_ARTWORK);

                    optionList.add(OptionType.MULTI_SELECT_OPTION_START_SELECTING);
                    optionList.add(OptionType.TRASH);
                    options = optionList.toArray(new OptionType[0]);
                    break;
                }
                // System playlists are matched by id first (trash, downloaded, all songs), each
                // with a fixed menu. User playlists with rows get the full menu, and an empty user
                // playlist gets only rename, sort and delete.
                case PLAYLIST: {
                    if (containerData.getContainerId().longValue() == SystemPlaylistType.TRASH.getId()) {
                        options = (new OptionType[]{OptionType.RESTORE_TRACKS, OptionType.EMPTY_TRASH});
                    } else if (containerData.getContainerId().longValue() == SystemPlaylistType.DOWNLOADED_SONGS.getId()) {
                        options = (new OptionType[]{OptionType.PLAY, OptionType.SHUFFLE_PLAY, OptionType.PLAY_NEXT, OptionType.ADD_TO_QUEUE, OptionType.CLEAR_DOWNLOADED_TRACKS, OptionType.SORT_VIEW});
                    } else if (containerData.getContainerId().longValue() == SystemPlaylistType.ALL_SONGS.getId()) {
                        options = (new OptionType[]{OptionType.PLAY, OptionType.SHUFFLE_PLAY, OptionType.DOWNLOAD_ALL_TRACKS, OptionType.SORT_VIEW});
                    } else if (adapter.getAdapterArray() != null && !adapter.getAdapterArray().isEmpty()) {
                        List<OptionType> optionList = new ArrayList<>();
                        optionList.add(OptionType.PLAY);
                        optionList.add(OptionType.SHUFFLE_PLAY);
                        optionList.add(OptionType.PLAY_NEXT);
                        optionList.add(OptionType.ADD_TO_QUEUE);

                        CacheState trackCacheState = Application.cache().getState(adapter.getAdapterArray().toArray());
                        optionList.add((trackCacheState.equals(CacheState.CACHED)) ?
                                OptionType.UNCACHE_CONTAINER : OptionType.DOWNLOAD_ALL_TRACKS);

                        if (containerData.getContainerType().equals(ContainerType.PLAYLIST) &&
                                !SystemPlaylistType.isSystemPlaylist(containerData.getContainerId())) {
                            optionList.add(OptionType.REORDER_PLAYLIST_TRACKS);
                        }

                        optionList.add(OptionType.SHARING_OPTIONS);
                        optionList.add(OptionType.RENAME_PLAYLIST);
                        optionList.add(OptionType.SORT_VIEW);
                        optionList.add(OptionType.CHANGE_ARTWORK);
                        optionList.add(OptionType.MULTI_SELECT_OPTION_START_SELECTING);
                        optionList.add(OptionType.TRASH);

                        optionList.add(OptionType.DELETE_PLAYLIST);

                        Context ctx = getContext();
                        if (ctx != null) {
                            // The pin option appears only when the launcher reports support for
                            // pinned shortcuts.
                            ShortcutManager shortcutManager = ctx.getSystemService(ShortcutManager.class);
                            if (shortcutManager.isRequestPinShortcutSupported())
                                optionList.add(OptionType.PIN_PLAYLIST_TO_HOME);
                        }

                        options = optionList.toArray(new OptionType[0]);

                    } else {
                        options = (new OptionType[]{OptionType.RENAME_PLAYLIST, OptionType.SORT_VIEW, OptionType.DELETE_PLAYLIST});
                    }
                    break;
                }
                // The header menu for the queue offers download, save and clear only while the
                // queue has tracks; an empty queue gets an empty menu.
                case JUKEBOX: {
                    if (Application.queue().getCount() != 0)
                        options = (new OptionType[]{
                                OptionType.DOWNLOAD_ALL_TRACKS,
                                OptionType.ADD_PQ_TO_PLAYLIST,
                                OptionType.CLEAR_JUKEBOX});
                    else
                        options = (new OptionType[]{});
                    break;
                }
            }

            actionListener.showMoreOptions(options, containerData);
        });

        // Without navigation the header is hidden but still configured, so its listeners exist if
        // it is shown again.
        if (!showNavigation) {
            fragmentHeader.setVisibility(View.GONE);
        }

        songlistLayout = view.findViewById(R.id.fragment_song_list_layout);

        // The queue gets a transparent background instead of a breadcrumb.
        boolean isJukebox = containerData.getContainerType().equals(ContainerType.JUKEBOX);

        if (isJukebox) {
            songlistLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.color.transparent, view.getContext().getTheme()));
        } else {
            String breadcrumb = getBreadcrumbs(containerData);
            Spannable span = new SpannableStringBuilder(breadcrumb);

            // With two or more separators both the first and last are marked at 0.8 size; with
            // exactly one, firstIndex equals lastIndex and only the first branch applies; with
            // none both are -1 and nothing is marked. For example, a breadcrumb with a sender type
            // has two separators, and one without has a single separator.
            int firstIndex = breadcrumb.indexOf(BREADCRUMB_SEP);
            int lastIndex = breadcrumb.lastIndexOf(BREADCRUMB_SEP);

            if (firstIndex != lastIndex) {
                if (lastIndex >= 0) {
                    span.setSpan(new RelativeSizeSpan(0.8f), lastIndex, lastIndex + 1, 0);
                }
            }

            if (firstIndex >= 0) {
                span.setSpan(new RelativeSizeSpan(0.8f), firstIndex, firstIndex + 1, 0);
            }
        }

        // Extra views for showing empty/no results layouts
        progressView = view.findViewById(R.id.progress_layout);

        // Padding is cleared because the bottom space comes from the item decoration.
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setHasFixedSize(true);

        if (containerData.getContainerType().equals(ContainerType.JUKEBOX) ||
                (containerData.getContainerType().equals(ContainerType.PLAYLIST) && !SystemPlaylistType.isSystemPlaylist(containerData.getContainerId()))) {

            // Attached under the same condition that created touchHelper in onCreateView; for
            // other types touchHelper is null.
            touchHelper.attachToRecyclerView(recyclerView);
        }

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Only the last adapter position gets a bottom offset: the basic padding, plus
                // player padding when a song is loaded, plus search padding while the bar is
                // visible. Offsets are computed during layout, so a change in these states shows
                // on the next layout pass.
                if (parent.getChildLayoutPosition(view) == adapter.getItemCount() - 1) {
                    int paddingBasic = getResources().getDimensionPixelSize(R.dimen.bottom_padding);
                    int paddingPlayer = getResources().getDimensionPixelSize(R.dimen.bottom_padding_player);
                    int paddingSearch = getResources().getDimensionPixelSize(R.dimen.bottom_padding_search);
                    outRect.bottom = paddingBasic;
                    if (Application.player().getCurrentSong() != null)
                        outRect.bottom += paddingPlayer;
                    if (isSearchVisible)
                        outRect.bottom += paddingSearch;
                }
            }
        });    // Adds extra padding below the last item to accommodate the player controls and search bar

        // Disabling change animations stops notifyItemRangeChanged calls from cache polling and
        // song changes from cross-fading every visible row.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (animator != null)
            animator.setSupportsChangeAnimations(false);

        // An empty ContainerListAdapter is attached here; setAdapter further down replaces it with
        // the SongListAdapter.
        recyclerView.setAdapter(new ContainerListAdapter(getContext(), new ArrayList<>(), null, containerData, false, false, listAdapterListener));

        searchBar = view.findViewById(R.id.container_contents_search_layout);
        // A saved search term is restored. Showing the bar is posted because showSearchView moves
        // views by the bar's height, which is 0 until it has been laid out.
        if (!containerData.getContentsSearch().isEmpty()) {
            searchBar.setSearchTerm(containerData.getContentsSearch());
            view.post(this::showSearchView);
        }
		// Each filter change, clear or scope change re-filters the adapter and, once filtering
		// finishes, checks for an empty result. onPlay plays the adapter's current track data, the
		// same array checkFilteredResults tests.
		searchBar.setListener(new SearchBar.SearchBoxListener() {
			@Override
			public void onSearchChanged(String filterString) {
				if (adapter != null)
					adapter.setFilter(filterString, () -> checkFilteredResults());
			}

			@Override
			public void onClearSearch() {
				adapter.setFilter("", () -> checkFilteredResults());
			}

			@Override
			public void onTagButton() {
			}

			@Override
			public void onPlay() {
				containerData.setTracks(adapter.getTrackData());
				actionListener.playContainer(containerData);
			}

			@Override
			public void onChangeSearchScope() {
                adapter.setFilter(searchBar.getSearchTerm(), () -> checkFilteredResults());
			}
		});


        // The no-results layout starts hidden; checkFilteredResults shows and hides it after each
        // filter.
        noResultsTextView = view.findViewById(R.id.song_list_no_results_text);
        noResultsLayout = view.findViewById(R.id.song_list_no_results_layout);
        noResultsLayout.setVisibility(View.GONE);

        // The overscroll glow is turned off; the touch listener below detects the pull at the top
        // instead.
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The listener returns false, so RecyclerView still handles scrolling. Outside the queue,
        // a move made while the list cannot scroll up adds the first historical Y minus the
        // current Y. For example, samples from 200 to 230 add -30, and four such moves reach -120,
        // which is below -100 and opens the search bar. Moves, ups and cancels are all forwarded
        // to notifyEditRatingMotion.
        recyclerView.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    if (!containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                        if (!recyclerView.canScrollVertically(-1)) {
                            overscrollY += event.getHistorySize() > 0 ?
                                    event.getHistoricalY(0)-event.getY() : 0;
                            if (!isSearchVisible && overscrollY < -100) {
                                showSearchView();
                            }
                        }
                    }

                    actionListener.notifyEditRatingMotion(event);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (!containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                        overscrollY = 0;
                    }
                    actionListener.notifyEditRatingMotion(event);
                    break;
                }
            }

            return false;
        });
        // Only a user drag sets hasDragged; programmatic scrolls never reach
        // SCROLL_STATE_DRAGGING. In onScrolled, a positive dy means the content moved up, and that
        // hides the search bar only when no term is typed, so an active filter stays visible.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    hasDragged = true;
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!containerData.getContainerType().equals(ContainerType.JUKEBOX) &&
                        dy > 0 &&
                        isSearchVisible) {
                    if (searchBar.getSearchTerm().isEmpty()) {
                        hideSearchView();
                    }
                }
            }
        });

        navigationSpacerView = view.findViewById(R.id.song_list_navigation_spacer);
        // For the queue, the navigation spacer height is set from inner_margin_micro passed
        // through MathUtil.convertDpToPixel. This is skipped when the fragment has no context.
        if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
            if (navigationSpacerView != null) {
                Context context = getContext();
                if (context != null) {
                    navigationSpacerView.getLayoutParams().height = (int) MathUtil.convertDpToPixel(getResources().getDimension(R.dimen.inner_margin_micro), context);
                }
            }
        }

        // Orientation is read from the application context. The header rating view is looked up
        // only in landscape and only for types outside TAGS, DATE_ADDED, GENRE, JUKEBOX and
        // PLAYLIST; validateContent repeats this type check before using it.
        if (BroadcastApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            if (!containerData.getContainerType().equals(ContainerType.TAGS)
                    && !containerData.getContainerType().equals(ContainerType.DATE_ADDED)
                    && !containerData.getContainerType().equals(ContainerType.GENRE)
                    && !containerData.getContainerType().equals(ContainerType.JUKEBOX)
                    && !containerData.getContainerType().equals(ContainerType.PLAYLIST)
                )
            {
                userRating = view.findViewById(R.id.list_item_header_user_rating);
            }
        }

        if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {

            // The button padding starts at the status bar height. The insets listener replaces it
            // with the stable top inset whenever that inset is positive, and returns the insets
            // with their stable part consumed.
            listButtonsLayout = view.findViewById(R.id.list_button_layout_padding);
            if (listButtonsLayout != null) {
                listButtonsLayout.getLayoutParams().height = SystemUtil.getStatusBarHeight(
                        view.getContext(),
                        ((Activity) view.getContext()).getWindow());

                view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        int statusBarHeight = insets.getStableInsetTop();
                        if (statusBarHeight > 0) {
                            if (listButtonsLayout != null) {
                                listButtonsLayout.getLayoutParams().height = statusBarHeight;
                            }
                        }
                        return insets.consumeStableInsets();
                    }
                });
            }

            // The queue's own options button. Its menu is also built at click time, and a null
            // result means nothing is shown.
            optionsImage = view.findViewById(R.id.list_now_playing_options);
            optionsLayout = view.findViewById(R.id.list_now_playing_options_layout);
            optionsLayout.setVisibility(View.VISIBLE);
            optionsLayout.setOnClickListener(v -> {
                Application.log().addUI(TAG, "optionsLayout", DebugLogLevel.INFO);

                OptionType[] options = null;

                switch (containerData.getContainerType()) {
                    case ALBUM:
                    case ALBUM_ARTIST:
                    case ARTIST:
                    case DATE_ADDED:
                    case RELEASE_YEAR:
                    case GENRE:
                    case TAGS:
                    case HOME: {
                        List<OptionType> optionList = new ArrayList<>();
                        optionList.add(OptionType.PLAY);
                        optionList.add(OptionType.SHUFFLE_PLAY);
                        optionList.add(OptionType.PLAY_NEXT);
                        optionList.add(OptionType.ADD_TO_QUEUE);
                        optionList.add(OptionType.ADD_TO_PLAYLIST);

                        CacheState trackCacheState = Application.cache().getState(adapter.getAdapterArray().toArray());
                        optionList.add((trackCacheState.equals(CacheState.CACHED)) ?
                                OptionType.UNCACHE_CONTAINER : OptionType.DOWNLOAD_ALL_TRACKS);

                        if (containerData.getContainerType().equals(ContainerType.ALBUM) && !JsonLookup.getAlbumArtistId(containerData.getContainerId().toString()).equals(0L))
                            optionList.add(OptionType.GO_TO_ALBUM_ARTIST);
                        if (!containerData.getContainerType().equals(ContainerType.RELEASE_YEAR))
                            optionList.add(OptionType.EDIT_TAGS);

                        if (containerData.typeHasSection()) {
                            if (Application.preferences().getCollapseAlbums())
                                optionList.add(OptionType.SHOW_TRACKS);
                            else
                                optionList.add(OptionType.HIDE_TRACKS);
                        }

                        if (!containerData.getContainerType().equals(ContainerType.HOME)) {
                            optionList.add(OptionType.SORT_VIEW);
                            if (containerData.getContainerType().equals(ContainerType.TAGS)) {
                                if (JsonLookup.isTagArchived(containerData))
                                    optionList.add(OptionType.SHOW_TAG);
                                else
                                    optionList.add(OptionType.HIDE_TAG);
                            }
                        }

                        if (containerData.getContainerType().equals(ContainerType.ALBUM))
                            optionList.add(OptionType.CHANGE_ARTWORK);

                        optionList.add(OptionType.MULTI_SELECT_OPTION_START_SELECTING);
                        optionList.add(OptionType.TRASH);
                        options = optionList.toArray(new OptionType[0]);

                        break;
                    }
                    case PLAYLIST: {
                        if (containerData.getContainerId().longValue() == SystemPlaylistType.TRASH.getId())
                            options = (new OptionType[]{OptionType.RESTORE_TRACKS, OptionType.EMPTY_TRASH});
                        else if (containerData.getContainerId().longValue() == SystemPlaylistType.DOWNLOADED_SONGS.getId())
                            options = (new OptionType[]{OptionType.PLAY, OptionType.SHUFFLE_PLAY, OptionType.PLAY_NEXT, OptionType.ADD_TO_QUEUE, OptionType.CLEAR_DOWNLOADED_TRACKS, OptionType.SORT_VIEW});
                        else if (containerData.getContainerId().longValue() == SystemPlaylistType.ALL_SONGS.getId())
                            options = (new OptionType[]{OptionType.PLAY, OptionType.SHUFFLE_PLAY, OptionType.DOWNLOAD_ALL_TRACKS, OptionType.SORT_VIEW});
                        else if (adapter.getAdapterArray() != null && !adapter.getAdapterArray().isEmpty()) {
                            List<OptionType> optionList = new ArrayList<>();
                            optionList.add(OptionType.PLAY);
                            optionList.add(OptionType.SHUFFLE_PLAY);
                            optionList.add(OptionType.PLAY_NEXT);
                            optionList.add(OptionType.ADD_TO_QUEUE);

                            CacheState trackCacheState = Application.cache().getState(adapter.getAdapterArray().toArray());
                            optionList.add((trackCacheState.equals(CacheState.CACHED)) ?
                                    OptionType.UNCACHE_CONTAINER : OptionType.DOWNLOAD_ALL_TRACKS);

                            if (containerData.getContainerType().equals(ContainerType.PLAYLIST) &&
                                        !SystemPlaylistType.isSystemPlaylist(containerData.getContainerId())) {
                                optionList.add(OptionType.REORDER_PLAYLIST_TRACKS);
                            }

                            optionList.add(OptionType.SHARING_OPTIONS);
                            optionList.add(OptionType.RENAME_PLAYLIST);
                            optionList.add(OptionType.SORT_VIEW);
                            optionList.add(OptionType.MULTI_SELECT_OPTION_START_SELECTING);
                            optionList.add(OptionType.CHANGE_ARTWORK);
                            optionList.add(OptionType.TRASH);
                            optionList.add(OptionType.DELETE_PLAYLIST);

                            ShortcutManager shortcutManager = v.getContext().getSystemService(ShortcutManager.class);
                            if (shortcutManager.isRequestPinShortcutSupported())
                                optionList.add(OptionType.PIN_PLAYLIST_TO_HOME);

                            options = optionList.toArray(new OptionType[0]);

                        } else {
                            options = (new OptionType[]{OptionType.RENAME_PLAYLIST, OptionType.SORT_VIEW, OptionType.DELETE_PLAYLIST});
                        }
                        break;
                    }
                    case JUKEBOX: {
                        // An empty queue offers only the random-add choices. A non-empty queue
                        // offers playback toggles, a cache toggle decided as in the header menu,
                        // and a reordering toggle opposite to the preference, so
                        // DISABLE_PQ_REORDERING appears while reordering is enabled.
                        if (Application.queue().getCount() == 0)
                            options = (new OptionType[]{
                                    OptionType.ADD_RANDOM_TRACKS, OptionType.ADD_RANDOM_ALL_TRACKS,
                                    OptionType.ADD_RANDOM_ALBUM, OptionType.ADD_RANDOM_ALBUM_ARTIST,
                                    OptionType.ADD_RANDOM_TRACK_ARTIST, OptionType.ADD_RANDOM_PLAYLIST,
                                    OptionType.ADD_RANDOM_GENRE, OptionType.ADD_RANDOM_DATE_UPLOADED,
                                    OptionType.ADD_RANDOM_TAG});
                        else
                            options = (new OptionType[]{
                                    OptionType.TOGGLE_REPEAT,
                                    OptionType.TOGGLE_SHUFFLE,
                                    OptionType.SHOW_RANDOM_OPTIONS,
                                    (Application.cache().getState(adapter.getAdapterArray().toArray()).equals(CacheState.CACHED) ?
                                            OptionType.UNCACHE_CONTAINER : OptionType.DOWNLOAD_ALL_TRACKS),
                                    OptionType.ADD_PQ_TO_PLAYLIST,
                                    OptionType.EDIT_ALL_TAGS,
                                    Application.preferences().getPlayQueueReordering() ? OptionType.DISABLE_PQ_REORDERING :
                                            OptionType.ENABLE_PQ_REORDERING,
                                    OptionType.MULTI_SELECT_OPTION_START_SELECTING,
                                    OptionType.CLEAR_JUKEBOX});
                        break;
                    }
                }

                if (options != null) {
                    actionListener.showMoreOptions(options, containerData);
                }
            });
        }

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The fast scroller uses a TrackScrollerViewProvider with its bubble turned off.
        fastScroller = view.findViewById(R.id.fast_scroller);
        trackScrollerViewProvider = new TrackScrollerViewProvider();
        trackScrollerViewProvider.setShowBubble(false);
        fastScroller.setViewProvider(trackScrollerViewProvider);

        // An existing adapter is kept unless a rebuild asks for a new one. firstAdapter records
        // whether this is the fragment's first adapter, so only that first queue adapter scrolls
        // to the current track, posted until after layout. Rotations scroll through
        // notifyDataRefreshed instead.
        if (adapter == null || createNewAdapter) {
            boolean firstAdapter = (adapter == null);

            adapter = new SongListAdapter(getContext(), containerData, listAdapterListener);

            if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                recyclerView.post(() -> {

                    if (firstAdapter)
                        scrollToCurrentTrack();
                });
            }
        }

        // The list stays hidden behind the progress view until a reQuery callback reveals it.
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        // The adapter is attached before the query runs, so the query's results are delivered to
        // the list that shows them.
        recyclerView.setAdapter(adapter);
        fastScroller.setRecyclerView(recyclerView);

        // Check if database is not loaded, and bail out if it isn't
        if (!Application.db().getLoaded()) return;

        // In the completion callback, cache polling starts first, then the empty and header state
        // is validated, then the progress view gives way to the list. If the database was not
        // loaded, none of this runs, and the progress stays until a later notifyDataRefreshed
        // callback hides it.
        adapter.reQuery(containerData, () -> {
            startCacheUpdates();
            validateContent(view, adapter.getAdapterArray());
            progressView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        });
    }

    /**
     * A null or zero-length filtered result shows the no-results message quoting the current
     * search term; any result hides it.
     */
    private void checkFilteredResults() {
        if (adapter.getTrackData() == null || adapter.getTrackData().length == 0) {
            noResultsLayout.setVisibility(View.VISIBLE);
            noResultsTextView.setText("Search for '" + searchBar.getSearchTerm() + "' found no tracks.");
        } else {
            noResultsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a trail of labels joined by a separator with two non-breaking spaces on each side.
     * HOME returns a fixed trail. Otherwise the parent is "Library", extended with the sender
     * type's label when there is one, and the container's own label is appended. For example, with
     * a sender type the result reads Library, then the sender label, then the container label. The
     * shortening checks compare exact English strings, so other label texts pass through
     * unchanged.
     */
    private String getBreadcrumbs(ContainerData containerData) {
        String bcParent = "Library";
        String bcChild = "";
        String back = ">";

        if (containerData.getContainerType().equals(ContainerType.HOME)) return "Home\u00a0\u00a0>\u00a0\u00a0Suggestion";

        // Set the parent type
        ContainerType parentType = containerData.getSenderContainerType();
        if (parentType != null) {
            bcParent = getResources().getString(containerData.getSenderContainerType().getTextResourceId());
            if (bcParent.equals("Date Uploaded")) bcParent = "Date"; // Short fix for long 'Date Uploaded'
            if (bcParent.equals("Album Artist")) bcParent = "Artist"; // Quick fix for long 'Album Artist'
            bcParent = "Library" + "\u00a0\u00a0" + back + "\u00a0\u00a0" + bcParent;
        }

        // Set the child type
        ContainerType childType = containerData.getContainerType();
        if (childType != null) {
            bcChild = getResources().getString(containerData.getContainerType().getTextResourceId());
            if (bcChild.equals("Date Uploaded")) bcChild = "Date";
            if (bcChild.equals("Album Artist")) bcChild = "Artist"; // Quick fix for long 'Album Artist'
            bcChild = bcParent + "\u00a0\u00a0" + back + "\u00a0\u00a0" + bcChild;
        } else bcChild = bcParent;

        return bcChild;
    }

    @Override
    public void backAction() {
    }

    /**
     * Re-queries the adapter and then validates the content. For the queue, when not reordering,
     * it scrolls only if the current index differs from lastScrollIndex: a move from 4 to 5
     * scrolls, but refreshes while 5 stays current leave the user's position alone. It does
     * nothing until an adapter exists.
     */
    @Override
    public void notifyDataRefreshed(boolean conserveUI) {
        if (adapter != null) {
            adapter.reQuery(containerData, () -> {
                validateContent(view, adapter.getAdapterArray());

                if (!isReordering &&
                        containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                    if (Application.queue().getCurrentPlaylistIndex() != null) {

                        // The list holds the queue rows before the current one and then the
                        // header, so in either lane the header's row is the current index.
                        Integer scrollPosition = Application.queue().getCurrentPlaylistIndex();

                        if (scrollPosition != null && !scrollPosition.equals(lastScrollIndex)) {
                            if (updatingFromOrientationChange) {
                                scrollDirectToCurrentTrack();
                            } else
                                scrollToCurrentTrack();
                        }
                    }
                    // Cleared after every queue pass, so only the first refresh after creation or
                    // rotation uses the direct scroll.
                    updatingFromOrientationChange = false;
                }
                progressView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Rebinds every row in place without re-querying, keeping positions and scroll offset.
     */
    public void notifyAdapterDataRefreshed() {
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    public void refreshViews() {
        if (adapter != null)
            validateContent(view, adapter.getAdapterArray());
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs the fragment, and the cache
     * runnable runs on that thread.
     */
    private Handler cacheUpdateHandler = new Handler();
    /**
     * doCacheUpdates prevents a second start from posting the runnable twice. finalCacheCheck
     * marks that one last refresh has run after the download queue emptied.
     */
    private boolean doCacheUpdates = false;
    private boolean finalCacheCheck = false;

    /**
     * Starting is idempotent: a call while polling is already active does nothing.
     */
    public void startCacheUpdates() {
        if (!doCacheUpdates) {
            doCacheUpdates = true;
            cacheUpdateHandler.post(cacheUpdateRunnable);
        }
    }

    /**
     * Removes any pending run, so polling stops even if a delayed post is waiting.
     */
    public void stopCacheUpdates() {
        doCacheUpdates = false;
        if (cacheUpdateHandler != null)
            cacheUpdateHandler.removeCallbacks(cacheUpdateRunnable);
    }

    /**
     * Traced with download queue counts 3, 1, 0 at each run: it refreshes at 0 s and 2 s and
     * reposts each time; at 4 s the count is 0, so it sets finalCacheCheck, refreshes once more
     * and stops. While the count stays above 0 it reposts every 2000 ms as long as polling is
     * enabled.
     */
    private Runnable cacheUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            if (Application.cache().queueCount() > 0) {
                finalCacheCheck = false;
                updateCacheButtons();

            } else if (Application.cache().queueCount() == 0 && !finalCacheCheck) {
                finalCacheCheck = true;
                updateCacheButtons();
            }

            if (finalCacheCheck) {
                stopCacheUpdates();
            } else if (doCacheUpdates) {
                cacheUpdateHandler.postDelayed(cacheUpdateRunnable, 2000);
            }
        }
    };

    /**
     * Only attached rows are updated, and each holder type looks up cache state differently: a
     * track row by its own container id, a section by its tracks, and the header by every row in
     * the adapter.
     */
    public void updateCacheButtons() {
        for (int i = 0; i < recyclerView.getChildCount(); i += 1) {
            View child = recyclerView.getChildAt(i);

            if (recyclerView.getChildViewHolder(child) instanceof ContainerListViewHolder) {
                ContainerListViewHolder holder = ((ContainerListViewHolder) recyclerView.getChildViewHolder(child));
                CacheStateItem cacheFile = Application.cache().getStateItem(new Object[]{holder.containerData.getContainerId()});

                holder.setupCacheButton(cacheFile);
                holder.setCacheIndicator(cacheFile);

            } else if (recyclerView.getChildViewHolder(child) instanceof SectionViewHolder) {
                SectionViewHolder holder = (SectionViewHolder) recyclerView.getChildViewHolder(child);
                CacheStateItem cacheFile = Application.cache().getStateItem(holder.getTracks());

                holder.setupCacheButton(cacheFile);
                // With the download-icon preference off, a section whose tracks are all NOT_CACHED
                // hides its button; any other state shows it.
                if (!Application.preferences().getShowTrackDownloadIcons() && Application.cache().getState(holder.getTracks()).equals(CacheState.NOT_CACHED)) {
                    holder.cacheButton.setVisibility(View.GONE);    // Download icon removed for showTrackDownloadIcons = false
                } else
                    holder.cacheButton.setVisibility(View.VISIBLE);

            } else if (recyclerView.getChildViewHolder(child) instanceof HeaderViewHolder) {
                HeaderViewHolder holder = (HeaderViewHolder) recyclerView.getChildViewHolder(child);
                CacheStateItem cacheFile = Application.cache().getStateItem(adapter.getAdapterArray().toArray());

                holder.setupCacheButton(cacheFile);
            }
        }
    }

    /**
     * Stores the preference on the container and asks the adapter to re-sort with no completion
     * callback. It does nothing when containerData is null and assumes the adapter exists.
     */
    public void setViewSortPreference(ViewSortPreference viewSortPreference) {
        if (containerData != null) {
            containerData.setViewSortPreference(viewSortPreference);
            Application.log().addGeneral(TAG, "Refreshing view sort " + containerData.toString(), DebugLogLevel.INFO);
            adapter.setViewSort(viewSortPreference, null);
        }
    }

    /**
     * Sets the fast scroller, the empty or error layouts and, in landscape, the header's type,
     * title, runtime, rating and artwork from the given rows. It is called after every re-query
     * and cache refresh, so each step must tolerate running repeatedly.
     */
    @Override
    protected void validateContent(View view, List<Object> contentList) {
        View emptyView = view.findViewById(R.id.list_container_empty_layout);
        TextView emptyViewTextView = view.findViewById(R.id.empty_layout_text);
        RelativeLayout playQueueControls = view.findViewById(R.id.empty_play_queue_controls);
        Button emptyPlayQueueControlsRandomPlayButton = view.findViewById(R.id.empty_play_queue_controls_random_play);

        if (!containerData.getContainerType().equals(ContainerType.JUKEBOX))
            hideDBError(view);

        // The fast scroller hides only when both conditions hold. With the scrollbar preference
        // off, 99 items hide it and 100 show it; with the preference on it always shows.
        if (adapter.getItemCount() < 100 && !Application.preferences().getShowScrollbar()) {
            fastScroller.setVisibility(View.GONE);
        } else {
            fastScroller.setVisibility(View.VISIBLE);
        }

        if (contentList == null || contentList.isEmpty()) {
            if (emptyView != null) {
                // A library load error shows the database error for everything but the queue; the
                // queue never shows it and keeps its empty layout hidden in that case.
                if (Application.preferences().hasLibraryLoadError()) {
                    if (!containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                        showDBError(view);
                    }
                } else {
                    if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {

                        // The empty queue shows its own text and a random-play button. The click
                        // listener is set again on every validation, replacing the previous one.
                        emptyViewTextView.setText(R.string.ib_empty_play_queue);

                        if (playQueueControls != null) {
                            playQueueControls.setVisibility(View.VISIBLE);

                            emptyPlayQueueControlsRandomPlayButton.setOnClickListener(v -> {
                                Application.log().addUI(TAG, "Play Queue Random Play Button", DebugLogLevel.INFO);
                                actionListener.showAddRandomTracksDialog();
                            });
                        }
                    } else if (containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) {
                        emptyViewTextView.setText(R.string.ib_no_playlists);
                    } else {
                        // For other containers the empty text reflects the active download filter:
                        // downloaded-only first, then not-downloaded-only, then the plain
                        // no-tracks text.
                        if (Application.preferences().getDownloadOnly()) {
                            emptyViewTextView.setText(view.getContext().getString(R.string.ib_display_tracks_empty_downloaded));
                        } else if (Application.preferences().getNonDownloadedOnly()) {
                            emptyViewTextView.setText(view.getContext().getString(R.string.ib_display_tracks_empty_not_downloaded));
                        } else
                            emptyViewTextView.setText(view.getContext().getString(R.string.ib_no_tracks));
                    }

                    // Do not show empty images until data is ready
                    if (progressView != null && progressView.getVisibility() != View.VISIBLE) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // With rows present, both the empty layout and the empty queue controls are hidden.
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }

            if (playQueueControls != null) {
                playQueueControls.setVisibility(View.GONE);
            }
        }

        // The landscape header is filled only when there are rows, because the title and artwork
        // are looked up from the first row's id.
        if (BroadcastApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (adapter != null && contentList != null && !contentList.isEmpty()) {
                ArtworkView artworkView = view.findViewById(R.id.list_item_artwork_view);
                if (userRating != null){
                    if (!containerData.getContainerType().equals(ContainerType.TAGS)
                            && !containerData.getContainerType().equals(ContainerType.DATE_ADDED)
                            && !containerData.getContainerType().equals(ContainerType.GENRE)
                            && !containerData.getContainerType().equals(ContainerType.JUKEBOX)
                            && !containerData.getContainerType().equals(ContainerType.PLAYLIST)

                    )
                    {
                        // The rating is refreshed and its listener replaced on every validation,
                        // sending rating clicks and edit requests to actionListener for this
                        // container.
                        userRating.update(containerData);

                        userRating.setListener(new UserRating.UserRatingListener() {
                            @Override
                            public void onRatingsClicked(Long userRating) {
                                actionListener.setRating(containerData, userRating);
                            }

                            @Override
                            public void showStarRating(ContainerData containerData, boolean editable) {
                                actionListener.showEditRating(containerData, editable);
                            }
                        });
                    }
                }

                // User playlists take their header artwork from the playlist itself; every other
                // type uses the artwork of the first row's track.
                Long headerTrackId = LongUtil.validateLong(contentList.get(0));

                String headerArtworkId;
                if ((containerData.getContainerType() == ContainerType.PLAYLIST) &&
                    !SystemPlaylistType.isSystemPlaylist(containerData.getContainerId().longValue())) {
                    headerArtworkId = JsonLookup.getPlaylistArtworkId(containerData.getContainerId().toString());
                } else {
                    headerArtworkId = JsonLookup.getArtworkId(headerTrackId);
                }

                TextView topText = view.findViewById(R.id.list_item_header_type);
                TextView titleText = view.findViewById(R.id.list_item_header_title);
                TextView subtitleText = view.findViewById(R.id.list_item_header_subtitle);

                // The type label is upper-cased from the container type's text resource; HOME
                // keeps the layout's own text.
                if (topText != null && !containerData.getContainerType().equals(ContainerType.HOME))
                    topText.setText(view.getResources().getString(containerData.getContainerType().getTextResourceId()).toUpperCase());

                // A new runtime task is started on each validation, and the subtitle is filled
                // whenever its callback delivers the runtime text.
                CalculateRuntimeTask task = new CalculateRuntimeTask(containerData, contentList, getContext(), runtime -> {
                    if (subtitleText != null) {
                        subtitleText.setText(runtime);
                    }
                });

                task.execute();

                if (titleText != null) {
                    // The title comes from the first track for albums and artists, from the first
                    // filter argument for date and genre (an empty genre argument shows the
                    // no-genre text), and from fixed or looked-up names for playlists. Types
                    // without a case keep the layout's title text.
                    switch (containerData.getContainerType()) {
                        case ALBUM:
                            titleText.setText(JsonLookup.getAlbumName(headerTrackId));
                            break;
                        case ALBUM_ARTIST:
                        case COMPOSER:
                        case ARTIST:
                            titleText.setText(JsonLookup.getArtistName(headerTrackId));
                            break;
                        case PLAYLIST:
                            if (SystemPlaylistType.isSystemPlaylist(containerData.getContainerId())) {
                                SystemPlaylistType type = SystemPlaylistType.getById(containerData.getContainerId());
                                if (type != null) {
                                    switch (type) {
                                        case ALL_SONGS:
                                            titleText.setText(view.getResources().getString(R.string.container_type_all_songs).toUpperCase());
                                            break;
                                        case DOWNLOADED_SONGS:
                                            titleText.setText(view.getResources().getString(R.string.container_type_downloaded_tracks).toUpperCase());
                                            break;
                                        case TRASH:
                                            titleText.setText(view.getResources().getString(R.string.container_type_trash).toUpperCase());
                                            break;
                                    }
                                }
                            } else {
                                titleText.setText(JsonLookup.getPlaylistName(containerData.getContainerId().toString()));
                            }
                            break;
                        case JUKEBOX:
                            if (topText != null) {
                                // For the queue the type label shows now playing or paused from
                                // the player state, replacing the label set above.
                                if (Application.player().getPlayState()) {
                                    topText.setText(view.getResources().getString(R.string.ib_now_playing).toUpperCase());
                                } else
                                    topText.setText(view.getResources().getString(R.string.ib_paused).toUpperCase());
                            }
                            titleText.setText(view.getResources().getString(containerData.getContainerType().getTextResourceId()));
                            break;
                        case DATE_ADDED:
                            titleText.setText(containerData.getFilterArgs().get(0));
                            break;
                        case GENRE:
                            if (containerData.getFilterArgs().get(0).isEmpty())
                                titleText.setText(view.getResources().getString(R.string.ib_no_genre));
                            else
                                titleText.setText(containerData.getFilterArgs().get(0));
                            break;
                    }
                }

                // Header artwork is set only for containers without sections.
                if (!containerData.typeHasSection() && artworkView != null)
                    artworkView.setImage(headerArtworkId, RoundedCornersTile.RoundingType.NONE, ImageSizeType.HUGE);

                // The queue hides the header artwork block; every other type shows it.
                if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                    View headerViewLayout = view.findViewById(R.id.header_artwork_layout_layout);
                    if (headerViewLayout != null)
                        headerViewLayout.setVisibility(View.GONE);
                } else {
                    View headerViewLayout = view.findViewById(R.id.header_artwork_layout_layout);
                    if (headerViewLayout != null)
                        headerViewLayout.setVisibility(View.VISIBLE);

                }
            }
        }
    }


    /**
     * Synchronized on the fragment. The queue re-queries, which can also scroll to the new current
     * track; other containers just rebind their rows.
     */
    public synchronized void updateCurrentSong() {
        if (adapter != null) {
            if (containerData.getContainerType().equals(ContainerType.JUKEBOX))
                notifyDataRefreshed(false);
            else
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    /**
     * A null image is ignored. The animation is applied even when the visibility value is neither
     * GONE nor VISIBLE.
     */
    private void setProgress(ImageView thumbnailImage, int visibility, Animation animation) {
        if (thumbnailImage == null) return;

        setVisibility(thumbnailImage, visibility);
        thumbnailImage.setAnimation(animation);
    }

    /**
     * Only GONE and VISIBLE are handled, and the view is written only when its visibility differs,
     * so INVISIBLE or any other value leaves it unchanged.
     */
    private void setVisibility(ImageView thumbnailImage, int visibility) {
        if (visibility == View.GONE) {
            if (thumbnailImage.getVisibility() != View.GONE)
                thumbnailImage.setVisibility(View.GONE);
        } else if (visibility == View.VISIBLE) {
            if (thumbnailImage.getVisibility() != View.VISIBLE)
                thumbnailImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turning reordering on puts a Done button in the header. Done sends the adapter's current row
     * order to reorderPlaylistTracks and then turns reordering off through this same method. The
     * full data-set change lets every row show or hide its reorder handle.
     */
    public void setReorderTracks(boolean isChecked) {
        isReordering = isChecked;

        if (isReordering) {
            fragmentHeader.activateButton(
                    view.getResources().getString(R.string.ib_done),
                    v -> {
                        Application.log().addUI(TAG, "Done", DebugLogLevel.INFO);

                        actionListener.reorderPlaylistTracks(containerData, adapter.getAdapterArray());
                        setReorderTracks(false);
                    });
        } else {
            fragmentHeader.deactivateButton();
        }

        adapter.enableReorderTracks(isReordering);
        adapter.notifyDataSetChanged();
    }

    /**
     * Skipped while reordering or after a user drag. stopScroll cancels any fling so the jump is
     * not overridden, and an offset of 0 puts the current row at the top of the list.
     */
    public void scrollToCurrentTrack() {
        if (!isReordering && !hasDragged) {
            recyclerView.stopScroll();

            Integer index = Application.queue().getCurrentPlaylistIndex();

            if (index != null) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (llm != null)
                    llm.scrollToPositionWithOffset(index, 0);

                lastScrollIndex = index;
            }
        }
    }

    /**
     * Unlike scrollToCurrentTrack, it ignores the reorder and drag flags, and scrollToPosition
     * only brings the row into view. It is skipped while a smooth scroll runs; lastScrollIndex is
     * then left unchanged, so the next refresh tries again.
     */
    public void scrollDirectToCurrentTrack() {
        Integer index = Application.queue().getCurrentPlaylistIndex();

        if (index != null) {
            if (recyclerView.getLayoutManager() != null && !recyclerView.getLayoutManager().isSmoothScrolling()) {
                recyclerView.stopScroll();

                recyclerView.getLayoutManager().scrollToPosition(index);
                lastScrollIndex = index;
            }
        }
    }

    public void resetDragState() {
        hasDragged = false;
    }


    /**
     * The header's Done button sends STOP_SELECTING through headerAction rather than changing the
     * selection here. All rows are rebound afterwards to show or hide their selection state.
     */
    public void updateMultiSelect() {
        if (adapter != null)
            adapter.updateMultiSelect();

        if (Application.preferences().isSelectingMultiple()) {
            fragmentHeader.activateButton(
                    view.getResources().getString(R.string.ib_done),
                    v -> {
                        Application.log().addUI(TAG, "doneButton - fragment: DONE SELECTING", DebugLogLevel.INFO);
                        actionListener.headerAction(FragmentHeader.HeaderActionType.STOP_SELECTING);
                    });
        } else {
            fragmentHeader.deactivateButton();
        }

        notifyAdapterDataRefreshed();
    }


    /**
     * Selection is followed by a full re-query rather than a plain rebind.
     */
    public void selectAll() {
        if (adapter != null)
            adapter.selectAll();

        notifyDataRefreshed(false);
    }


    /**
     * The flag is set before animating, so repeated calls during the 200 ms animation do nothing.
     * The list is shifted down by the bar's height as measured at call time.
     */
    private void showSearchView() {
        if (isSearchVisible)
            return;
        else
            isSearchVisible = true;

        searchBar.animate().translationY(0).setDuration(200).start();
        recyclerView.animate().translationY(searchBar.getHeight()).setDuration(200).start();
    }

    /**
     * The bar slides up by its own height and the list returns to 0, both over 200 ms.
     */
    private void hideSearchView() {
        if (!isSearchVisible)
            return;
        else
            isSearchVisible = false;

        searchBar.animate().translationY(-searchBar.getHeight()).setDuration(200).start();
        recyclerView.animate().translationY(0).setDuration(200).start();
    }


    /**
     * An inner class, so it reads the fragment's containerData, adapter and actionListener.
     * Long-press drag is off, and drags start only through onStartDragging. onMove sets
     * reordering, and onSelectedChanged consumes it to save the queue order once the drag ends.
     */
    public class ReorderTouchCallback extends ItemTouchHelper.Callback {
        boolean reordering = false;

        public boolean isReordering() {
            return reordering;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        /**
         * Only track rows can move, and every other holder gets no flags. A row can be dragged
         * only while its reorder handle is visible. Swiping left or right exists only in the queue
         * and never for the row whose id matches the current song, which can still be dragged.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

            if (viewHolder instanceof ContainerListViewHolder) {
                int dragFlags = 0;

                ContainerListViewHolder holder = (ContainerListViewHolder) viewHolder;

                if (holder.reorderHandle.getVisibility() == View.VISIBLE) {
                    dragFlags |= ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                }

                SongParcelable currentSong = Application.player().getCurrentSong();

                if (currentSong != null &&
                        currentSong.getTrackId().equals(holder.containerData.getContainerId())) {

                    return makeMovementFlags(dragFlags, 0);
                } else {
                    int moveFlags = 0;

                    if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                        moveFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                    }

                    return makeMovementFlags(dragFlags, moveFlags);
                }
            } else {
                return makeMovementFlags(0, 0);
            }
        }

        /**
         * Outside playlists, a missing queue index counts as 0. For example, with a current index
         * of 4, targets 4 and 5 are refused while 3 or 6 are accepted; an index of 0 refuses
         * targets 0 and 1. When either position is -1, nothing moves but true is still returned.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            if (!containerData.getContainerType().equals(ContainerType.PLAYLIST)) {
                Integer currentIndex = Application.queue().getCurrentPlaylistIndex();
                if (currentIndex == null) {
                    currentIndex = 0;
                }

                int targetPosition = target.getBindingAdapterPosition();
                int viewHolderPosition = viewHolder.getBindingAdapterPosition();

                if (targetPosition >= 0 && viewHolderPosition >= 0) {
                    if (targetPosition >= currentIndex && targetPosition < currentIndex + 2) {
                        return false; // Catering for the SectionInfo pairs in the queue
                    }

                    adapter.onItemMove(viewHolderPosition, targetPosition);
                    reordering = true;
                }

                return true;
            } else {
                if (target.getBindingAdapterPosition() > 0) { // Never allow the viewholder to replace the header
                    adapter.onItemMove(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                    reordering = true;
                    return true;
                }
                return false;
            }
        }

        /**
         * Removes the swiped track from the queue using the id at its adapter position. A position
         * of -1, meaning the holder is no longer bound, is only logged.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int position = viewHolder.getBindingAdapterPosition();

            if (position >= 0) {
                Long[] trackIds = new Long[]{LongUtil.validateLong(adapter.getAdapterArray().get(position))};

                actionListener.removeFromJukebox(trackIds, true, null, null);
            } else {
                Application.log().addGeneral(TAG, "Unable to find binding adapter position", DebugLogLevel.ERROR);
            }
        }

        /**
         * In the queue, when a drag that moved rows ends, the adapter rows are split into a main
         * list and an up-next list and sent to reorderJukebox. Outside the queue, starting a drag
         * only fades the dragged row.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && reordering) {
                    reordering = false;

                    Application.log().addGeneral(TAG, "Saving reordered queue ", DebugLogLevel.INFO);

                    List<Long> tracks = new ArrayList<>();
                    List<Long> upNext = new ArrayList<>();

                    boolean addingToUpNext = false;

                    List<Object> currentList = adapter.getAdapterArray();

                    // Adding the current track to up next when playing from up next
                    if (Application.queue().getCurrentQueueType().equals(QueueType.UP_NEXT) && Application.player().getCurrentSong() != null) {
                        upNext.add(Application.player().getCurrentSong().getTrackId());
                    }

                    // The row values 6, 5 and 3 act as markers. 6 makes the next row the track,
                    // which is skipped entirely when the current queue type is UP_NEXT. 5 sends
                    // later rows to the main list, and 3 sends them to up-next. For example, [3,
                    // 11, 12, 5, 20] gives up-next [11, 12] and main list [20].
                    for (int index = 0; index < currentList.size(); index++) {
                        Long trackId = LongUtil.validateLong(currentList.get(index));

                        if (trackId.intValue() == 6) {
                            index++;
                            trackId = LongUtil.validateLong(currentList.get(index));
                            if (Application.queue().getCurrentQueueType().equals(QueueType.UP_NEXT)) {
                                continue;
                            }
                        } else if (trackId.intValue() == 5) {
                            addingToUpNext = false;
                            continue;
                        } else if (trackId.intValue() == 3) {
                            addingToUpNext = true;
                            continue;
                        }

                        if (addingToUpNext)
                            upNext.add(trackId);
                        else
                            tracks.add(trackId);
                    }

                    actionListener.reorderJukebox(tracks.toArray(), upNext.toArray());
                }
            } else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                if (viewHolder != null)
                viewHolder.itemView.setAlpha(0.75f);
            }
        }

        /**
         * Restores full opacity at the end of every drag or swipe, undoing the 0.75 fade.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            viewHolder.itemView.setAlpha(1);
        }
    }


    /**
     * Created with the fragment and passed to both adapters. onStartDragging relies on
     * touchHelper, which exists only for the queue and user playlists.
     */
    ContainerListAdapter.ContainerListAdapterListener listAdapterListener = new ContainerListAdapter.ContainerListAdapterListener() {
        @Override
        public void onStartDragging(RecyclerView.ViewHolder viewHolder) {
            touchHelper.startDrag(viewHolder);
        }

        // Counts non-null ids against the array length; for example, [7, null, 9] reports 2
        // selected out of a maximum of 3. A null array reports 0 of 0.
        @Override
        public void onSelectStateUpdate(int multiSelectState) {
            int max = 0;
            int selectedTrackCount = 0;
            Object[] selectedTracks = getMultiSelectedIds();

            if (selectedTracks != null) {
                for (Object i : selectedTracks) {
                    if (i != null) selectedTrackCount++;
                }

                max = selectedTracks.length;
            }

            actionListener.setMultiSelectAllState(multiSelectState, selectedTrackCount, max);
        }
    };
}
