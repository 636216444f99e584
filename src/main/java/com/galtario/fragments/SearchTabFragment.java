/*
 * Shows the music library as a row of tabs, one per enabled library page, and runs searches
 * against the tab that is selected. Each tab owns one slot in several parallel arrays: ids,
 * ContainerData, adapter, saved scroll position and trashed count, all sized from
 * containerOptions. Search bar, tab and sort events call resetSearchInternals to drop stale slots
 * and then populateData, which reuses a cached adapter or starts one SearchDBTask whose callback
 * fills the slot and calls setSearchAdapter. A Handler loop refreshes visible rows while the cache
 * queue has work, and the multi-select methods act on the current tab's adapter.
 */
package com.galtario.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.TrackScrollerViewProvider;
import com.galtario.adapters.AlbumArtistListAdapter;
import com.galtario.adapters.AlbumListAdapter;
import com.galtario.adapters.ArtistListAdapter;
import com.galtario.adapters.ComposerListAdapter;
import com.galtario.adapters.ContainerListAdapter;
import com.galtario.adapters.DateAddedListAdapter;
import com.galtario.adapters.EmptyAdapter;
import com.galtario.adapters.GenreListAdapter;
import com.galtario.adapters.LibraryListAdapter;
import com.galtario.adapters.TagListAdapter;
import com.galtario.adapters.TrackListAdapter;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.controls.MixedRadioGroup;
import com.galtario.controls.MixedRadioGroupItem;
import com.galtario.controls.SearchBar;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.task.GetTracksFromContainerTask;
import com.galtario.iblib.database.task.SearchDBTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.sharedPreferences.LibraryViewSort;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.LibraryPage;
import com.galtario.iblib.types.LibraryPages;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.types.OptionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import recyclerviewfastscroll.FastScroller;

public class SearchTabFragment extends BaseFragment implements ContainerListAdapter.ContainerListAdapterListener {

    public static final String TAG = "SearchTabFragment";

    /**
     * Filled only by setContainerRadioGroup from the enabled library pages. Its length sizes every
     * per-tab array, so resetSearchInternals needs it set before it allocates them.
     */
    public ContainerType[] containerOptions = null;
    /**
     * Index into containerOptions and all per-tab arrays. libraryPagesChanged sets it to -1, and
     * populateData returns at once while it is negative.
     */
    int currentGroupIndex = 0;
    /**
     * Tab shown before the last switch. populateData reads its ContainerData to carry a search
     * relevance sort over to the new tab.
     */
    int previousGroupIndex = 0;

    RecyclerView recyclerView;
    protected FastScroller fastScroller;
    protected TrackScrollerViewProvider trackScrollerViewProvider;

    TextView progressText;
    View progressView;
    View view;

    SearchBar searchBar;

    /**
     * One entry per tab holding the ids found by the last load or search, or null until that tab
     * has loaded.
     */
    List<Object[]> ids;
    ContainerData[] containerDatas;
    ContainerListAdapter[] adapters;

    MixedRadioGroup containerRadioGroup;

    /**
     * First visible position saved per tab. populateData applies it once and then clears that
     * entry, so a later reload starts at the top.
     */
    Integer[] previousViewPosition;

    LibraryViewSort libraryViewSort;

    LinearLayout noResultsLayout;
    ImageView noResultsImage;
    TextView noResultsTextView;

    LinearLayout trashResultsLayout;
    TextView trashResultsText;
    Button openTrashButton;

    /**
     * Trashed-match count per tab from the last search. It is reset to zero on every
     * resetSearchInternals and only shown when a tab has no results.
     */
    Integer[] trashedCounts;

    public SearchTabFragment() {

    }


    TagSelection tagSelection = new TagSelection();

    /**
     * Non-null while a load is outstanding. populateData skips starting another load while it is
     * set, and the task's callback sets it back to null.
     */
    SearchDBTask searchDBTask = null;

    /**
     * Set once a refresh has run with an empty cache queue. It stays true after the loop stops, so
     * a restart while the queue is still empty ends without another refresh.
     */
    private boolean finalCacheCheck = false;
    /**
     * Guards against posting a second runnable chain and lets a pending repost be skipped after
     * stopCacheUpdates.
     */
    private boolean doCacheUpdates = false;
    private final Handler cacheUpdateHandler = new Handler();
    // Refreshes visible rows while the cache queue is busy, then once more after it empties
    private final Runnable cacheUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: with 3 queued items, rows refresh and the runnable reposts every 2000 ms.
            // When the queue drains to 0, one last refresh runs and the loop stops. In tile mode
            // no rows are refreshed, but the loop still runs.
            if(Application.cache().queueCount() > 0)
            {
                finalCacheCheck = false;
                if(!Application.preferences().getTileMode()) {
                    refreshViewableData();
                }
            }
            else if(Application.cache().queueCount() == 0 && ! finalCacheCheck)
            {
                finalCacheCheck = true;
                if(!Application.preferences().getTileMode()) {
                    refreshViewableData();
                }
            }
            if (finalCacheCheck) {
                stopCacheUpdates();
            } else if (doCacheUpdates) {
                cacheUpdateHandler.postDelayed(cacheUpdateRunnable, 2000);
            }
        }
    };

    /**
     * Keeps the current tab's scroll position and ids, but rebuilds every adapter and
     * ContainerData so the next populateData runs a fresh SearchDBTask for the current tab.
     */
    @Override
    public void notifyDataRefreshed(boolean alreadyLoaded)
    {
        if(recyclerView != null) {

            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (manager != null) {
                previousViewPosition[currentGroupIndex] = manager.findFirstVisibleItemPosition();
            }

            resetSearchInternals(true, false);
            if (view != null) {
                populateData(null);
            }
        }
    }

    @Override
    public void updateCacheUI()
    {
        // In tile mode, non-track tabs skip the row refresh. Track tabs and list mode refresh
        // every attached row.
        if (Application.preferences().getTileMode() &&  containerOptions[currentGroupIndex] != ContainerType.TRACK_LIST) {
        } else {
            refreshViewableData();
        }
    }

    LibraryListAdapter.LibraryListListener libraryListListener = new LibraryListAdapter.LibraryListListener() {

        @Override
        public void onToggleDisplayMode() {
            actionListener.setTile(!Application.preferences().getTileMode());
        }

        // Stores the new sort on the current tab, persists it, and drops only that tab's adapter.
        // populateData then sees a null adapter and searches again with the new sort.
        @Override
        public void onLibrarySort(SortType sortType) {

            containerDatas[currentGroupIndex].setSortType(sortType);

            libraryViewSort.setPreference(containerDatas[currentGroupIndex]);

            adapters[currentGroupIndex] = null;

            populateData(null);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        super.onConfigurationChanged(newConfig);
        // A track tab is always laid out as a list, so the layout manager is rebuilt with the
        // current tab's forced-list state.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(generateLayoutManager(true, shouldForceList()));
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the outstanding search and removes any queued cache runnable, so neither runs
        // against a destroyed fragment.
        super.onDestroy();
        cancelSearch();
        stopCacheUpdates();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_search_tab, container, false);

        RelativeLayout topPadding = view.findViewById(R.id.search_tab_top_padding);
        // Starts from the status bar height. The insets listener below replaces it with the stable
        // top inset whenever that inset is positive.
        topPadding.getLayoutParams().height = SystemUtil.getStatusBarHeight(view.getContext(), ((Activity) view.getContext()).getWindow());

        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                if (windowInsets.getStableInsetTop() > 0) {
                    RelativeLayout topPadding = SearchTabFragment.this.view.findViewById(R.id.search_tab_top_padding);
                    topPadding.getLayoutParams().height = windowInsets.getStableInsetTop();
                }
                // The stable insets are consumed so child views do not apply the top inset a
                // second time.
                return windowInsets.consumeStableInsets();
            }
        });

        noResultsLayout = view.findViewById(R.id.search_tab_no_results);
        noResultsTextView = view.findViewById(R.id.search_tab_no_results_text);
        noResultsImage = view.findViewById(R.id.search_tab_results_image);

        searchBar = view.findViewById(R.id.search_tab_search_bar);
        searchBar.setListener(new SearchBar.SearchBoxListener() {
            @Override
            public void onSearchChanged(String s) {

                // Any running search is for the old term, so it is cancelled before the tab state
                // changes.
                cancelSearch();

                containerDatas[currentGroupIndex].setSearchTerms(s);
                // An empty term is a full reset of every tab. Otherwise resetSearchInternals drops
                // each tab whose ContainerData holds search terms, which includes the current one
                // just given s. populateData then rebuilds it through
                // getSelectedContainerData(true).
                if (s.isEmpty()) {
                    clearSearch(true);
                    populateData(null);
                } else {
                    resetSearchInternals(false, false);
                    populateData(null);
                }
            }

            @Override
            public void onClearSearch() {

                cancelSearch();

                // Passing false drops only tabs that held a search. Tabs loaded without a term
                // keep their adapters and ids, so they show again without a reload.
                clearSearch(false);
                populateData(null);
            }

            @Override
            public void onPlay() {

                // Builds a fresh ContainerData for the current tab type and search term, so the
                // cached per-tab entry is left untouched.
                ContainerData data = getSelectedContainerData(true);
                // On a track tab the found ids are track ids already, so playback starts from the
                // first one directly.
                if(data.getContainerType().equals(ContainerType.TRACK_LIST)){
                    Object[] o = ids.get(currentGroupIndex);
                    if(o != null && o.length != 0){
                        data.setTracks(o);
                        actionListener.addToJukebox(data, true, !Application.preferences().getPlayQueueEnabled(),false);
                        actionListener.playSong(LongUtil.validateLong(o[0]), null);
                    } else {
                        Application.log().addGeneral(TAG, "No tracks to play (TRACK_LIST)", DebugLogLevel.WARN);
                    }
                } else {
                    // On other tabs the found ids are containers. This task resolves them, with
                    // the tag selection, to track ids before queuing and playing the first.
                    new GetTracksFromContainerTask(data, Arrays.asList(ids.get(currentGroupIndex)),
                            tagSelection, foundIds -> {
                        if (foundIds.length > 0) {
                            data.setTracks(foundIds);
                            actionListener.addToJukebox(data, true, !Application.preferences().getPlayQueueEnabled(),false);
                            actionListener.playSong(LongUtil.validateLong(foundIds[0]), null);
                        } else {
                            Application.log().addGeneral(TAG, "No tracks to play (CONTAINER)", DebugLogLevel.WARN);
                        }

                    }).execute();
                }
            }

            @Override
            public void onChangeSearchScope() {
                // The scope only changes the query, so with no search term there is nothing to
                // rerun.
                if (!SearchTabFragment.this.searchBar.getSearchTerm().isEmpty())
                {
                    resetSearchInternals(false, false);
                    populateData(null);
                }
            }

            @Override
            public void onTagButton() {

                actionListener.showSettingsFragment(new SelectLibraryTagsFragment(tagSelection, new SelectLibraryTagsFragment.SelectLibraryTagsListener() {
                    @Override
                    public void onSelected(TagSelection tagSelection) {
                        // The adapters were built with the old selection, so every tab is rebuilt
                        // with clearEverything true.
                        SearchTabFragment.this.tagSelection = tagSelection;
                        // The highlight is on only while the selection holds tags.
                        searchBar.setTagButtonHighlight(!SearchTabFragment.this.tagSelection.getTags().isEmpty());
                        resetSearchInternals(true, false);
                        // The settings fragment can report back after this view is gone. In that
                        // case only the state is reset and nothing is populated.
                        if (view != null) {
                            populateData(null);
                        }
                    }
                }), "SelectLibraryTagsFragment");
            }
        });

        containerRadioGroup = view.findViewById(R.id.search_tab_container_radio);

        libraryViewSort = new LibraryViewSort().getPreferences();

        progressView = view.findViewById(R.id.progress_layout);
        progressView.setVisibility(View.GONE);

        progressText =  view.findViewById(R.id.progress_text);
        progressText.setVisibility(View.GONE);

        trashResultsLayout =  view.findViewById(R.id.search_tab_trash_results_layout);

        trashResultsText = view.findViewById(R.id.search_tab_trash_results_text);

        openTrashButton = view.findViewById(R.id.search_tab_trash_results_open_button);
        // Opens the trash as its own container from the no-results panel, which only shows when
        // trashedCounts for the tab is above zero.
        openTrashButton.setOnClickListener(view -> {
            actionListener.openContainer(ContainerData.createTrashContainer(), null);
        });

        recyclerView = view.findViewById(R.id.search_tab_recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(generateLayoutManager(true, shouldForceList()));
        // An empty adapter keeps the list valid until the first load supplies a real adapter.
        recyclerView.setAdapter(new EmptyAdapter());

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds bottom padding under the last item of the current tab only, sized for tile
                // or list mode, so the end of the list is not covered.
                if(adapters[currentGroupIndex] != null && parent.getChildLayoutPosition(view) == adapters[currentGroupIndex].getItemCount() - 1) {
                    outRect.bottom = getResources().getDimensionPixelSize(Application.preferences().getTileMode() ? R.dimen.bottom_padding_container_list_tile : R.dimen.bottom_padding_container_list_list);
                }
            }
        });

        fastScroller = view.findViewById(R.id.search_tab_fast_scroller);
        trackScrollerViewProvider = new TrackScrollerViewProvider();
        // The bubble starts hidden. setSearchAdapter replaces this provider and decides on the
        // bubble from the tab's type and sort.
        trackScrollerViewProvider.setShowBubble(false);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewProvider(trackScrollerViewProvider);

        // Builds the tab bar and sizes the per-tab arrays before onViewCreated calls populateData,
        // which indexes them.
        resetSearchInternals(false, true);

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        populateData(null);
    }

    public int getMultiSelectMax()
    {
        // Assumes the current tab already has an adapter.
        return adapters[currentGroupIndex].getMultiSelectMax();
    }

    /**
     * The set of enabled pages may have changed, so all per-tab state, saved positions and the
     * search term are discarded. The tabs are rebuilt from the pages with resetRadioGroup true.
     */
    public void libraryPagesChanged()
    {
        if(recyclerView != null) {
            previousViewPosition = null;
            currentGroupIndex = -1;
            ids = null;
            containerDatas = null;
            searchBar.clearSearchTerm();
            resetSearchInternals(true, true);
            if (view != null) {
                populateData(null);
            }
        }
    }

    private void cancelSearch() {

        if (searchDBTask != null && ! searchDBTask.isCancelled()) {

            Application.log().addGeneral(TAG, "cancelSearch", DebugLogLevel.INFO);

            // The field is cleared as well, because populateData refuses to start a new load while
            // it is non-null.
            searchDBTask.cancel();
            searchDBTask = null;
        }
    }

    private void clearSearch(boolean resetAll) {
        if (isAdded()) {
            Application.log().addGeneral(TAG, "clearSearch", DebugLogLevel.INFO);
            resetSearchInternals(resetAll, false);

            // Selection spans the current results, so multi-select is ended once they are reset.
            if (Application.preferences().isSelectingMultiple()) {
                actionListener.multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
            }
        }
    }

    private void resetSearchInternals(boolean clearEverything, boolean resetRadioGroup) {

        // Every step touches views or resources, so nothing is reset while the fragment is
        // detached.
        if (isAdded()) {

            if (resetRadioGroup) {
                setContainerRadioGroup();
            }

            searchBar.showPlay(false);
            RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();
            // Visible holders may still be loading for the old data. Their tasks are cancelled
            // before the adapter is swapped out.
            if (mgr instanceof LinearLayoutManager) {
                LinearLayoutManager manager = (LinearLayoutManager) mgr;
                int first = manager.findFirstVisibleItemPosition();
                int last = manager.findLastVisibleItemPosition();

                for (int i = first; i <= last; i++) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder instanceof ContainerListViewHolder) {
                        ((ContainerListViewHolder) holder).cancelLoadingTasks();
                    }
                }
            }
            recyclerView.setAdapter(new EmptyAdapter());

            // A null adapters array exists only before the first call. clearEverything also
            // replaces it, which drops every cached tab.
            if (adapters == null || clearEverything) {
                adapters = new ContainerListAdapter[containerOptions.length];
            }

            // ids is kept across clearEverything. Entries go to null only for searched tabs in the
            // loop below.
            if(ids == null) {
                ids = new ArrayList<>();
                for(int i = 0; i < containerOptions.length; i++) {
                    ids.add(null);
                }
            }

            if (containerDatas == null || clearEverything) {
                containerDatas = new ContainerData[containerOptions.length];
            }

            if (previousViewPosition == null) {
                previousViewPosition = new Integer[containerOptions.length];
                Arrays.fill(previousViewPosition, null);
            }

            // Any tab that held a search term loses its data, adapter and ids. Its next visit then
            // searches again instead of showing stale results.
            for (int i = 0; i < containerDatas.length; i++) {
                ContainerData data = containerDatas[i];
                if (data != null) {
                    if(!data.getSearchTerms().isEmpty()) {
                        containerDatas[i] = null;
                        adapters[i] = null;
                        ids.set(i, null);
                    }
                }
            }

            trashedCounts = new Integer[containerOptions.length];
            for (int i = 0; i < containerOptions.length; i++) {
                trashedCounts[i] = 0;
            }

            noResultsLayout.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);

            // The visible rows are gone, so the cache refresh loop is stopped. setSearchAdapter
            // restarts it.
            stopCacheUpdates();

        }
    }

    private void populateData(SortType sortType) {

        // -1 is set by libraryPagesChanged. An empty containerDatas means no library page is
        // enabled.
        if (currentGroupIndex < 0)
            return;

        if(containerDatas.length == 0)
            return;

        noResultsLayout.setVisibility(View.GONE);

        progressView.setVisibility(View.VISIBLE);

        // While searching, the progress text names the term.
        if(!searchBar.getSearchTerm().isEmpty()) {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(getResources().getString(R.string.ib_cd_indexing_searching_for, searchBar.getSearchTerm()));

            // A relevance sort from the previous tab takes precedence over the sortType argument.
            // All calls shown here pass null, so only the carried-over sort can override the tab's
            // own sort.
            boolean overrideContainerDataSort = false;

            if (containerDatas[previousGroupIndex] != null && containerDatas[previousGroupIndex].getSortType().equalsOr(SortType.SEARCH_RELEVANCE_ASC)) {
                sortType = containerDatas[previousGroupIndex].getSortType();
                overrideContainerDataSort = true;
            } else if (sortType != null) {
                overrideContainerDataSort = true;
            }

            if(containerDatas[currentGroupIndex] == null) {
                containerDatas[currentGroupIndex] = getSelectedContainerData(true);
            }

            if (overrideContainerDataSort) {
                containerDatas[currentGroupIndex].setSortType(sortType);
            }

            Application.log().addGeneral(TAG, "Searching for " + searchBar.getSearchTerm() + " containerdata: " + containerDatas[currentGroupIndex].toString(), DebugLogLevel.INFO);
        } else {

            // Without a term the cached ContainerData, with its stored sort, is reused. A new one
            // is only created on the tab's first visit.
            if(containerDatas[currentGroupIndex] == null)
                containerDatas[currentGroupIndex] = getSelectedContainerData(false);

            Application.log().addGeneral(TAG, "Loading library for containerdata: " + containerDatas[currentGroupIndex].toString(), DebugLogLevel.INFO);
        }

        // ContainerData is prepared before this check, so a later call can load once the database
        // reports loaded.
        if (!Application.db().getLoaded()) {
            Application.log().addGeneral(TAG, "library not available - not populating data.", DebugLogLevel.WARN);
            return;
        }

        // Only one load runs at a time. A tab switch or new term calls cancelSearch first, which
        // clears this field so the new load can start.
        if (searchDBTask != null) {
            Application.log().addGeneral(TAG,"Skipping library updated, library already loading.", DebugLogLevel.WARN);
            return;
        }

        // A cached adapter already holds this tab's ids, so it is shown at once and its saved
        // scroll position is restored.
        if (adapters[currentGroupIndex] != null)
        {

            recyclerView.setLayoutManager(generateLayoutManager(true, containerDatas[currentGroupIndex].getContainerType().equals(ContainerType.TRACK_LIST)));

            setSearchAdapter(containerDatas[currentGroupIndex]);
            recyclerView.setVisibility(View.VISIBLE);

            if (previousViewPosition != null && previousViewPosition[currentGroupIndex] != null) {
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (manager != null) {
                    manager.scrollToPosition(previousViewPosition[currentGroupIndex]);
                    previousViewPosition[currentGroupIndex] = null;
                }
            }

        } else {

            // Hidden until results arrive, so the old content is not shown under the progress
            // view.
            recyclerView.setVisibility(View.INVISIBLE);

            searchDBTask = new SearchDBTask(searchBar.getSearchTerm(), containerDatas[currentGroupIndex], tagSelection, (foundIds, trashedCount, term, cancelled) -> {

                // The callback runs with the current value of currentGroupIndex and writes its
                // results into that tab's slots.
                Application.log().addGeneral(TAG, (searchBar.getSearchTerm().isEmpty() ? "Library loaded" : "Search term found " + searchBar.getSearchTerm()) + " " + foundIds.size() + " results", DebugLogLevel.INFO);

                // Cancelled results are dropped, but searchDBTask is still cleared below so later
                // loads are not blocked.
                if (!cancelled) {

                    ids.set(currentGroupIndex, foundIds.toArray(new Object[0]));
                    trashedCounts[currentGroupIndex] = trashedCount;

                    recyclerView.setLayoutManager(generateLayoutManager(true, containerDatas[currentGroupIndex].getContainerType().equals(ContainerType.TRACK_LIST)));

                    setSearchAdapter(containerDatas[currentGroupIndex]);
                    recyclerView.setVisibility(View.VISIBLE);

                    if (previousViewPosition != null && previousViewPosition[currentGroupIndex] != null) {
                        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                        if (manager != null) {
                            manager.scrollToPosition(previousViewPosition[currentGroupIndex]);
                            previousViewPosition[currentGroupIndex] = null;
                        }
                    }

                }
                searchDBTask = null;
            });
            searchDBTask.execute();

        }


    }

    public ContainerData getSelectedContainerData(boolean searchTerm) {

        // Sort comes from the stored preference for this tab type. The search term is the bar's
        // text, or null when the bar is empty.
        ContainerType option = containerOptions[currentGroupIndex];

        SortType so = libraryViewSort.getPreference(option);

        return new ContainerData(so, option, null, null, null, (searchTerm ? generateSearchTerm() : null));

    }

    public void setSearchAdapter(ContainerData containerData) {

        if (!isAdded())
            return;

        ContainerType option = containerOptions[currentGroupIndex];

        // Adapters are created lazily from the tab's ids. Types without a case, such as PLAYLIST,
        // get no adapter here.
        if (adapters[currentGroupIndex] == null)
        {
            switch (option) {
                case ALBUM:
                    adapters[currentGroupIndex] = new AlbumListAdapter(getContext(), Arrays.asList(ids.get(currentGroupIndex)), tagSelection, containerData, this, libraryListListener);
                    break;
                case ARTIST:
                    adapters[currentGroupIndex] = new ArtistListAdapter(getContext(), Arrays.asList(ids.get(currentGroupIndex)),  tagSelection, containerData, this, libraryListListener);
                    break;
                case ALBUM_ARTIST:
                    adapters[currentGroupIndex] = new AlbumArtistListAdapter(getContext(), Arrays.asList(ids.get(currentGroupIndex)), tagSelection, containerData, this, libraryListListener);
                    break;
                case GENRE:
                    adapters[currentGroupIndex] = new GenreListAdapter(getContext(), Arrays.asList(ids.get(currentGroupIndex)), tagSelection, containerData, this, libraryListListener);
                    break;
                case TRACK_LIST:
                    adapters[currentGroupIndex] = new TrackListAdapter(getContext(), Arrays.asList(ids.get(currentGroupIndex)), tagSelection, containerData, this, libraryListListener);
                    break;
                case COMPOSER:
                    adapters[currentGroupIndex] = new ComposerListAdapter(getContext(), Arrays.asList(ids.get(currentGroupIndex)), tagSelection, containerData, this, libraryListListener);
                    break;
                case DATE_ADDED:
                    adapters[currentGroupIndex] = new DateAddedListAdapter(getContext(), Arrays.asList(ids.get(currentGroupIndex)), tagSelection, containerData, this, libraryListListener);
                    break;
                case TAGS:
                    adapters[currentGroupIndex] = new TagListAdapter(getContext(), Arrays.asList(ids.get(currentGroupIndex)), tagSelection, containerData, this, libraryListListener);
                    break;
            }
        }

        progressView.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        recyclerView.setAdapter(adapters[currentGroupIndex]);

        // A new provider is built on each call. The bubble is hidden for playlist and date-added
        // tabs and for the listed sorts, and shown otherwise.
        trackScrollerViewProvider = new TrackScrollerViewProvider();
        trackScrollerViewProvider.setShowBubble(!(containerData.getContainerType().equals(ContainerType.PLAYLIST)
                || containerData.getContainerType().equals(ContainerType.DATE_ADDED)
                || containerData.getSortType().equalsOr(SortType.ALBUM_ARTIST_YEAR_ASC)
                || (containerData.getContainerType().equals(ContainerType.ALBUM) && containerData.getSortType().equalsOr(SortType.ALBUM_YEAR_ASC))
                || containerData.getSortType().equalsOr(SortType.TRACK_PLAYS_ASC)
                || containerData.getSortType().equalsOr(SortType.TRACK_RATING_ASC)
                || containerData.getSortType().equalsOr(SortType.TRACK_TIME_ASC)
                || containerData.getSortType().equalsOr(SortType.TRACK_YEAR_ASC)
                || containerData.getSortType().equalsOr(SortType.TRACK_GENRE_ASC)
                || containerData.getSortType().equalsOr(SortType.TRACK_UPLOAD_DATE_ASC)));
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewProvider(trackScrollerViewProvider);


        // Starting is a no-op while the loop already runs, so repeated adapter changes do not add
        // extra runnable chains.
        startCacheUpdates();

        // Play is offered only for a non-empty search with results. A plain library view never
        // shows it.
        if (ids.get(currentGroupIndex).length > 0) {

            if (!searchBar.getSearchTerm().isEmpty())
                searchBar.showPlay(true);

            noResultsLayout.setVisibility(View.GONE);
        }  else {
            searchBar.showPlay(false);
            noResultsLayout.setVisibility(View.VISIBLE);

            String noTracksText;
            // With no term the message reflects the download filters: download-only first, then
            // non-downloaded-only, else a generic empty message.
            if (searchBar.getSearchTerm().isEmpty()) {
                noResultsImage.setVisibility(View.GONE);
                if (Application.preferences().getDownloadOnly())
                    noTracksText = view.getResources().getString(R.string.ib_display_tracks_empty_downloaded);
                else if (Application.preferences().getNonDownloadedOnly())
                    noTracksText = view.getResources().getString(R.string.ib_display_tracks_empty_not_downloaded);
                else
                    noTracksText = view.getResources().getString(R.string.ib_no_tracks);
            } else {
                noResultsImage.setVisibility(View.VISIBLE);
                // The message names the tab label and whether all-fields search is on, filling the
                // placeholders with "on" or "off".
                noTracksText = getResources().getString(R.string.ib_no_tracks_search, getLabelForContainerType(containerOptions[currentGroupIndex]), Application.preferences().getSearchAllFields() ? "on" : "off");
            }

            noResultsTextView.setText(noTracksText);


            // Shown only with no visible results. For example, 2 matches that are only in the
            // trash yield the plural text for 2 and the open-trash button.
            if (trashedCounts[currentGroupIndex] > 0) {
                trashResultsLayout.setVisibility(View.VISIBLE);
                trashResultsText.setText(trashResultsText.getContext().getResources().getQuantityString(R.plurals.ib_trashed_tracks_found, trashedCounts[currentGroupIndex], trashedCounts[currentGroupIndex]));
            } else {
                trashResultsLayout.setVisibility(View.GONE);
            }

        }
    }

    public void changeTileMode() {

        // Setting the same adapter again makes the new layout manager bind its views in the new
        // mode.
        recyclerView.setLayoutManager(generateLayoutManager(true, shouldForceList()));

        recyclerView.setAdapter(adapters[currentGroupIndex]);
    }

    public String generateSearchTerm() {

        // An empty bar yields null, so a ContainerData built from it carries no search term.
        if (!searchBar.getSearchTerm().isEmpty())
            return searchBar.getSearchTerm();
        else
            return null;
    }

    @Override
    public void backAction()
    {

    }


    public void startCacheUpdates() {
        // The guard prevents a second runnable chain from being posted while one is already
        // running.
        if (! doCacheUpdates) {
            doCacheUpdates = true;
            cacheUpdateHandler.post(cacheUpdateRunnable);
        }
    }

    public void stopCacheUpdates() {
        doCacheUpdates = false;
        // Clearing the flag stops a runnable that is already executing from reposting, and
        // removeCallbacks drops one that is queued.
        cacheUpdateHandler.removeCallbacks(cacheUpdateRunnable);
    }

    public void refreshViewableData() {

        // Only attached child views are walked, so rows off screen update when they bind again.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {

            View v = recyclerView.getChildAt(i);

            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
            if(holder instanceof ContainerListViewHolder){
                ((ContainerListViewHolder)holder).updateCacheUI();
            }

        }
    }

    public void scrollToTop() {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if(manager != null){
            // A fling in progress is stopped first, so it cannot carry the list away from position
            // 0 after the jump.
            recyclerView.stopScroll();
            manager.scrollToPositionWithOffset(0,0);
        }
    }

    public String getLabelForContainerType(ContainerType type)
    {
        // Types without a case return an empty label.
        String result = "";

        switch(type)
        {
            case ALBUM -> result = getResources().getString(R.string.ib_albums);
            case ARTIST -> result = getResources().getString(R.string.ib_artists);
            case ALBUM_ARTIST -> result = getResources().getString(R.string.ib_album_artists);
            case GENRE -> result = getResources().getString(R.string.ib_genres);
            case TRACK_LIST -> result = getResources().getString(R.string.ib_tracks);
            case DATE_ADDED -> result = getResources().getString(R.string.ib_date_added);
            case TAGS -> result = getResources().getString(R.string.ib_tags);
            case PLAYLIST -> result = getResources().getString(R.string.ib_playlists);
            case COMPOSER -> result = getResources().getString(R.string.container_type_composer);
        }

        return result;
    }

    @Override
    public void onStartDragging(RecyclerView.ViewHolder holder) {}

    /**
     * Reports 0 and logs when the current tab has no adapter yet.
     */
    public int getAdapterSize() {

        ContainerListAdapter adapter = adapters[currentGroupIndex];
        if (adapter == null) {
            Application.log().addGeneral(TAG, "Unable to multiselect null adapter", DebugLogLevel.WARN);
            return 0;
        }

        return adapter.getItemCount();
    }

    public void notifyAdapterDataRefreshed() {

        // Every tab's cached adapter is rebound, not only the visible one, so switching tabs shows
        // current data.
        for (ContainerListAdapter adapter : adapters) {
            if (adapter != null) {
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        }
    }

    public void updateMultiSelect() {

        for (ContainerListAdapter adapter : adapters) {
            if (adapter != null) {
                adapter.updateMultiSelect();
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        }
        // Records the tab's ContainerData when selection mode changes. getMultiSelectContainerData
        // returns this even after the user switches tabs.
        mulitSelectContainerData = containerDatas[currentGroupIndex];
    }

    public void selectAll() {
        ContainerListAdapter adapter = adapters[currentGroupIndex];
        if (adapter == null) {
            Application.log().addGeneral(TAG, "Unable to select all on null adapter", DebugLogLevel.WARN);
            return;
        }

        adapter.selectAll();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    /**
     * Returns null with no adapter. Callers such as onSelectStateUpdate check for this.
     */
    public Object[] getMultiSelectedIds() {
        ContainerListAdapter adapter = adapters[currentGroupIndex];
        if (adapter == null) {
            Application.log().addGeneral(TAG, "Unable to select ids on null adapter", DebugLogLevel.WARN);
            return null;
        }

        return adapter.getSelectedIds();
    }

    ContainerData mulitSelectContainerData = null;
    public ContainerData getMultiSelectContainerData() {

       if(mulitSelectContainerData == null) {
            Application.log().addGeneral(TAG, "Unable to get container data from null adapter", DebugLogLevel.WARN);
            return null;
        }

        return mulitSelectContainerData;
    }

    private void updateSelectState() {

        ContainerListAdapter adapter = adapters[currentGroupIndex];
        if (adapter == null) {
            Application.log().addGeneral(TAG, "Unable to multiselect null adapter", DebugLogLevel.WARN);
            return;
        }

        Object[] foundIds = adapter.getSelectedIds();
        int selectedCount = 0;
        // Null slots in the selected-id array are not counted. For example, [a, null, b] counts as
        // 2 against the adapter's item count.
        for (Object id : foundIds) {
            if (id != null) {
                selectedCount++;
            }
        }

        actionListener.setMultiSelectAllState(0, selectedCount, adapter.getItemCount());

    }

    @Override
    public void onSelectStateUpdate(int selectState) {

        int selectedCount = 0;
        int itemCount = 0;
        // Here the total is the length of the selected-id array, nulls included: [a, null, b]
        // gives 2 selected out of 3. With no adapter both counts stay 0.
        Object[] foundIds = getMultiSelectedIds();
        if(foundIds != null) {
            for (Object id : foundIds) {
                if (id != null) {
                    selectedCount++;
                }
            }
            itemCount = foundIds.length;
        }

        actionListener.setMultiSelectAllState(selectState, selectedCount, itemCount);
    }

    public int getMultiselectTrackCount() {

        // Assumes the current tab already has an adapter.
        return adapters[currentGroupIndex].getFoundTracksCount();
    }

    private boolean shouldForceList() {
        // Reads the radio group's own index rather than currentGroupIndex. It is false before any
        // ContainerData exists, so the first layout is not forced to a list.
        return containerDatas != null &&
                containerDatas[containerRadioGroup.getIndex()] != null &&
                containerDatas[containerRadioGroup.getIndex()].getContainerType().equals(ContainerType.TRACK_LIST);
    }

    private ContainerType[] getLibraryGroups() {

        List<ContainerType> enabledTypes = new ArrayList<>();
        LibraryPages pages = new LibraryPages();
        // Pages are reloaded from storage on each call, so the tabs match the latest saved page
        // settings in their enabled order.
        pages.load();
        LibraryPage[] enabledPages = pages.getEnabledPages();
        for (LibraryPage page : enabledPages) {
            enabledTypes.add(page.getType());
        }

        return enabledTypes.toArray(new ContainerType[0]);
    }

    private void setContainerRadioGroup() {

        containerRadioGroup.removeAllViews();

        List<MixedRadioGroupItem> items = new ArrayList<>();
        containerOptions = getLibraryGroups();

        for (ContainerType type : containerOptions) items.add(new MixedRadioGroupItem(getLabelForContainerType(type)));

        // The last tab is restored and clamped to the new tab count. For example, saved tab 5 with
        // 3 pages becomes 2, and with no pages -1 becomes 0. The clamped value is saved back.
        currentGroupIndex = Application.preferences().getLastLibraryTab();
        previousGroupIndex = Application.preferences().getLastLibraryTab();

        if (currentGroupIndex >= containerOptions.length) {
            currentGroupIndex = containerOptions.length - 1;
            if (currentGroupIndex < 0) {
                currentGroupIndex = 0;
            }
            previousGroupIndex = currentGroupIndex;
            Application.preferences().setLastLibraryTab(currentGroupIndex);
        }

        containerRadioGroup.setItems(items.toArray(new MixedRadioGroupItem[0]), currentGroupIndex, true, true, false, false);
        containerRadioGroup.setListener(new MixedRadioGroup.MixedRadioGroupListener() {

            @Override
            public void onSelected(int newGroupIndex) {

                Application.log().addUI(TAG, "Selected library group: " + newGroupIndex, DebugLogLevel.INFO);
                previousGroupIndex = currentGroupIndex;
                currentGroupIndex = newGroupIndex;

                // The tab being left keeps its first visible position so populateData can restore
                // it on return.
                if ((previousGroupIndex != newGroupIndex) &&
                    (previousGroupIndex >= 0)) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (manager != null) {
                        previousViewPosition[previousGroupIndex] = manager.findFirstVisibleItemPosition();
                    }
                }

                cancelSearch();

                // If the new tab holds results for a different term, its terms are updated and a
                // reset drops every searched tab, this one included, so it searches again.
                if (!SearchTabFragment.this.searchBar.getSearchTerm().isEmpty()) {
                    if (containerDatas[newGroupIndex] != null && !containerDatas[newGroupIndex].getSearchTerms().equals(SearchTabFragment.this.searchBar.getSearchTerm())) {
                        containerDatas[newGroupIndex].setSearchTerms(SearchTabFragment.this.searchBar.getSearchTerm());
                        resetSearchInternals(false,false);
                    }
                }

                // Remembered so setContainerRadioGroup reopens this tab next time.
                Application.preferences().setLastLibraryTab(newGroupIndex);

                if (Application.preferences().isSelectingMultiple()) {
                    actionListener.multiSelectAction(null, OptionType.MULTI_SELECT_OPTION_STOP_SELECTING);
                }

                populateData(null);
            }

            @Override
            public void onReselected(int index) {}

            @Override
            public void onDisabled() {}
        });
    }

}
