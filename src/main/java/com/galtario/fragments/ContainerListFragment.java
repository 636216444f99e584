/*
 * Shows a list of music containers (artists, albums, playlists, genres, date-added groups, album
 * artists or tags) described by a ContainerData read from the fragment arguments. onCreateView
 * builds the layout manager, header and decorated RecyclerView, then calls updateData, which runs
 * an UpdateContainerListTask. The task's callback creates the adapter that matches the sort type's
 * container type, or passes the new list to the existing one. The adapter field is shared state:
 * null means the next result must build a new adapter, and the progress view is shown until it
 * arrives. Each load starts a Handler loop that refreshes cache buttons on visible rows.
 */
package com.galtario.fragments;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.TrackScrollerViewProvider;
import com.galtario.adapters.AlbumArtistListAdapter;
import com.galtario.adapters.AlbumListAdapter;
import com.galtario.adapters.ArtistListAdapter;
import com.galtario.adapters.ContainerListAdapter;
import com.galtario.adapters.DateAddedListAdapter;
import com.galtario.adapters.EmptyAdapter;
import com.galtario.adapters.GenreListAdapter;
import com.galtario.adapters.PlaylistListAdapter;
import com.galtario.adapters.SongListAdapter;
import com.galtario.adapters.TagListAdapter;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.CacheStateItem;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.tasks.UpdateContainerListTask;

import java.util.ArrayList;

import recyclerviewfastscroll.FastScroller;

public class ContainerListFragment extends BaseFragment {
	public static final String TAG = "ContainerListFragment";
	public static final String BUNDLE_CONTAINER_DATA = "containerData";
	protected ContainerData containerData;
	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	protected FastScroller fastScroller;
	protected RecyclerView.Adapter adapter;
	protected View view;
	TrackScrollerViewProvider trackScrollerViewProvider;
	View progressView;


	/**
	 * Set once the cache queue is seen empty and one last refresh has run, which makes the
	 * runnable stop the loop; reset to false whenever the queue has items again.
	 */
	private boolean finalCacheCheck = false;

	/**
	 * Listener for the placeholder adapter attached in onCreateView; it reports the selection
	 * against the item count of whatever adapter the field holds at that moment.
	 */
	ContainerListAdapter.ContainerListAdapterListener listAdapterListener = new ContainerListAdapter.ContainerListAdapterListener() {
		@Override
		public void onStartDragging(RecyclerView.ViewHolder viewHolder) { }
		@Override
		public void onSelectStateUpdate(int selectState) {
			// Only non-null entries in the selected-id array are counted; for example, [5, null,
			// 9] gives a count of 2.
			Object[] selectedIds = getMultiSelectedIds();
			int selectedCount = 0;
			for (Object selectedId : selectedIds) {
				if (selectedId != null)
					selectedCount++;
			}
			actionListener.setMultiSelectAllState(selectState, selectedCount, adapter.getItemCount());
		}
	};

	/**
	 * The ContainerData is stored as a Serializable argument, so onCreateView can read it back,
	 * including after the fragment is recreated.
	 */
	public static ContainerListFragment newInstance(ContainerData containerData) {
		ContainerListFragment fragment = new ContainerListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_CONTAINER_DATA, containerData);
		fragment.setArguments(bundle);
		return fragment;
	}

	public ContainerData getContainerData() {
		return this.containerData;
	}

	/**
	 * The cast requires the current adapter to be a ContainerListAdapter, so this is only usable
	 * once a load has assigned adapter.
	 */
	public Object[] getMultiSelectedIds() {
		return ((ContainerListAdapter)this.adapter).getSelectedIds();
	}

	public int getAdapterSize() {
		return adapter.getItemCount();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Get arguments and create adapter (each list will have a specific adapter)
		if (getArguments() != null) {
			containerData = (ContainerData)getArguments().getSerializable(BUNDLE_CONTAINER_DATA);
		}

		//Check layout manager
		// Playlist folders are not tiled
		layoutManager = generateLayoutManager((containerData == null || !containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)), false);
		//Inflate the view
		view = inflater.inflate(R.layout.fragment_container_list, container, false);

		//If we are viewing the contents of a playlist folder (the playlists should be limited to that folder) then we should display a header
		//bar (generally the contents of a folder may look like the Playlist home if we don't)
		if (containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) {
			// The header's actions are forwarded unchanged to the activity's actionListener.
			FragmentHeader header = (FragmentHeader) view.findViewById(R.id.container_list_fragment_header);
			header.setListener((v, actionType) -> actionListener.headerAction(actionType));
			header.setVisibility(View.VISIBLE);
			header.setTitleText(getResources().getString(R.string.ib_playlist_folder));
		}
		progressView = view.findViewById(R.id.progress_layout);

		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(false);
		recyclerView.setLayoutManager(layoutManager);

		// Gives extra bottom room to the last position only, sized from the tile or list dimension
		// according to the tile-mode preference at the time each row is laid out.
		RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				super.onDraw(c, parent, state);
			}

			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);

				int pos = parent.getChildLayoutPosition(view);
				// count is the last valid index: with 12 items, only position 11 gets padding. On
				// an empty list it is -1, which no child position matches.
				int count = adapter.getItemCount() - 1;
				int padding = 0;	//Default

				//If the view is the last row, add padding
				if (pos == count) {
					float pad = Application.preferences().getTileMode()
							? getResources().getDimension(R.dimen.bottom_padding_container_list_tile)
							: getResources().getDimension(R.dimen.bottom_padding_container_list_list);
					// The resource value is already converted to pixels for the display density,
					// so 50dp at density 2.0 gives 100 px.
					padding = (int) pad;
					outRect.bottom = padding;
				}
			}
		};

		//Add a decoration to give extra bottom padding to the last item on the grid
		recyclerView.addItemDecoration(decoration);

		// This placeholder adapter with an empty list is attached but not stored in adapter, so
		// the field stays null and the first updateData result builds the real adapter.
		recyclerView.setAdapter(new ContainerListAdapter(getContext(), new ArrayList<>(), null, containerData, false, false, listAdapterListener));

		fastScroller = view.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(recyclerView);
		setShowScrollBubble();
		// updateData runs only after progressView, recyclerView and fastScroller are assigned,
		// because both it and its callback use them.
		updateData();

		return view;
	}

	/**
	 * Destruction
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending runnable posts are removed before the view goes away, and EmptyAdapter detaches
		// the data adapter from the RecyclerView.
		stopCacheUpdates();
		if (adapter != null)
			recyclerView.setAdapter(new EmptyAdapter());
	}


	/**
	 * Toggle the updating of the UI at regular intervals when we are caching
	 */
	private boolean doCacheUpdates = false;
	/**
	 * Each completed load calls this, so the flag stops a second copy of the runnable from being
	 * posted, which would double the refresh rate.
	 */
	public void startCacheUpdates() {
		if (doCacheUpdates)
			return;
		doCacheUpdates = true;
		cacheUpdateHandler.post(cacheUpdateRunnable);

	}

	public void stopCacheUpdates() {
		doCacheUpdates = false;
		if (cacheUpdateHandler != null)
			cacheUpdateHandler.removeCallbacks(cacheUpdateRunnable);
	}

	private Handler cacheUpdateHandler = new Handler();
	private Runnable cacheUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			// Example: with queue counts 3, 1 and 0 on successive runs, the first two runs refresh
			// and reschedule, and the third sets finalCacheCheck, refreshes once more and stops.
			// If the loop is restarted while the queue is still empty and finalCacheCheck is
			// already true, neither branch runs and it stops at once without a refresh.
			if (Application.cache().queueCount() > 0) {
				finalCacheCheck = false;
				updateCacheButtons();
			} else if (Application.cache().queueCount() == 0 && !finalCacheCheck) {
				//Queue is empty: do one last update, then stop
				finalCacheCheck = true;
				updateCacheButtons();
			}

			//If we need to update the UI, reschedule
			if (finalCacheCheck) {
				// Clears doCacheUpdates as well, so the next startCacheUpdates can post again.
				stopCacheUpdates();
			} else
				if (doCacheUpdates)
					cacheUpdateHandler.postDelayed(cacheUpdateRunnable, 2000);
		}
	};

	/**
	 * (Re-)Calculate the expected cache state for any playlist in the list and update the UI
	 */
	public void updateCacheButtons() {
		// Only rows currently attached to the RecyclerView are visited; rows outside the visible
		// window are not touched here.
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			View view = recyclerView.getChildAt(i);
			RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);

			if (viewHolder instanceof ContainerListViewHolder) {
				ContainerListViewHolder containerListViewHolder = (ContainerListViewHolder) recyclerView.getChildViewHolder(view);

				//Playlists->All Songs needs to reflect the background caching cache state
				if (containerListViewHolder.containerData.getContainerType().equals(ContainerType.PLAYLIST) &&
						containerListViewHolder.containerData.getContainerId() != null &&
						SystemPlaylistType.isSystemPlaylist(containerListViewHolder.containerData.getContainerId())) {
					// All Songs takes the application-wide all-tracks cache state, other system
					// playlists are forced to CACHED, and any other container computes its state
					// from the tracks held on its view holder.
					if (SystemPlaylistType.ALL_SONGS.equals(SystemPlaylistType.getById(containerListViewHolder.containerData.getContainerId()))) {
						containerListViewHolder.setupCacheButton(BroadcastApplication.cache().getAllTracksState());
					} else {
						//Other "System" playlists are shown as cached
						containerListViewHolder.setupCacheButton(new CacheStateItem(CacheState.CACHED));
					}
				} else {
					containerListViewHolder.setupCacheButton(containerListViewHolder.tracks);
				}
			}
		}
	}

	private void setShowScrollBubble() {
		//Check scroller
		trackScrollerViewProvider = new TrackScrollerViewProvider();

		// The bubble is hidden for playlists and date-added lists, for albums sorted by album
		// year, and for the album-artist-year, plays, rating, time and year sorts (each compared
		// with equalsOr); every other combination shows it.
		boolean bubble = !containerData.getContainerType().equals(ContainerType.PLAYLIST) &&
				!containerData.getContainerType().equals(ContainerType.DATE_ADDED) &&
				!containerData.getSortType().equalsOr(SortType.ALBUM_ARTIST_YEAR_ASC) &&
				!(containerData.getContainerType().equals(ContainerType.ALBUM) && containerData.getSortType().equalsOr(SortType.ALBUM_YEAR_ASC)) &&
				!containerData.getSortType().equalsOr(SortType.TRACK_PLAYS_ASC) &&
				!containerData.getSortType().equalsOr(SortType.TRACK_RATING_ASC) &&
				!containerData.getSortType().equalsOr(SortType.TRACK_TIME_ASC) &&
				!containerData.getSortType().equalsOr(SortType.TRACK_YEAR_ASC);

		trackScrollerViewProvider.setShowBubble(bubble);
		fastScroller.setViewProvider(trackScrollerViewProvider);
	}

	@Override
	public void backAction() {

	}

	/**
	 * Change the sort order of the list (the user is applying a change)
	 */
	public void changeSortType(SortType newSortType) {
		// The container type is taken from the new sort type because the switch in updateData
		// selects the adapter by the sort type's container type. The list is cleared, but no
		// reload starts here, so a later updateData or notifyDataRefreshed builds the new adapter.
		containerData.setSortType(newSortType);
		containerData.setContainerType(newSortType.getContainerType());
		//The sort type changed, reset
		adapter = null;
		//Change the recyclerView adapter to empty to clear the content
		recyclerView.setAdapter(new EmptyAdapter());
	}

	/**
	 * Handle a configuration change
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeTileMode();
	}

	/**
	 * A new layout manager needs a new adapter as well, so adapter is cleared and updateData
	 * reloads, showing the progress view until data arrives.
	 */
	public void changeTileMode() {
		// Playlist folders are not tiled
		layoutManager = generateLayoutManager(
						(containerData == null || !containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)), false);
		recyclerView.setLayoutManager(layoutManager);
		adapter = null;
		recyclerView.setAdapter(new EmptyAdapter());
		updateData();
	}

	UpdateContainerListTask updateContainerListAsyncTask;

	/**
	 * Update the UI cache marks
	 */
	@Override
	public void updateCacheUI() {
		// This can be called before onCreateView has created the list, hence the null check.
		if (this.recyclerView == null)
			return;

		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			View view = recyclerView.getChildAt(i);
			RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);

			if (viewHolder instanceof ContainerListViewHolder) {
				ContainerListViewHolder containerListViewHolder = (ContainerListViewHolder) recyclerView.getChildViewHolder(view);
				containerListViewHolder.updateCacheUI();
			}
		}

		// Content is only revalidated once a real adapter exists; the placeholder list is skipped.
		if (adapter != null)
			validateContent(view, ((ContainerListAdapter)adapter).getAdapterArray());
	}

	/**
	 * Update the adapter data
	 */
	protected void updateData() {
		// Returns early when the fragment is not added, since the load and its callback need the
		// fragment's views and context.
		if (!isAdded())
			return;

		// A pending earlier task is cancelled and dropped, so it is not left running alongside the
		// new one.
		if (updateContainerListAsyncTask != null) {
			updateContainerListAsyncTask.cancel();
			updateContainerListAsyncTask = null;
		}

		// The progress view replaces the list only when a new adapter will be built; an ordinary
		// refresh keeps the current rows visible.
		if (adapter == null) {
			progressView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}

		//Apply update in background thread
		updateContainerListAsyncTask = new UpdateContainerListTask(containerData, (list) -> {
			//Make sure we are still attached
			if (!(getContext() instanceof ActionListener))
				return;

			if (adapter == null) {
				progressView.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			}

			//Create the adapter, assign and display once we have extracted the data (this happens
			//in the background)
			switch (containerData.getSortType().getContainerType()) {
				// Each case either creates and attaches the adapter class for this container type
				// or, when one exists, hands the list to changeData. The cast holds because
				// changeSortType and changeTileMode, the methods here that change the type or
				// layout, clear adapter first.
				case ARTIST:
					if (adapter == null) {
						adapter = new ArtistListAdapter(getContext(), list, null, containerData, null, null);
						recyclerView.setAdapter(adapter);
					} else
						((ArtistListAdapter)adapter).changeData(list);
					break;
				case ALBUM:
					if (adapter == null) {
						adapter = new AlbumListAdapter(getContext(), list, null, containerData, null, null);
						recyclerView.setAdapter(adapter);
					} else
						((AlbumListAdapter)adapter).changeData(list);
					break;
				case PLAYLIST:
					if (adapter == null) {
						// The playlist adapter gets its own listener, whose total is the number of
						// selectable playlists rather than the item count.
						adapter = new PlaylistListAdapter(getContext(), list, null, containerData,
								new ContainerListAdapter.ContainerListAdapterListener() {
									@Override
									public void onStartDragging(RecyclerView.ViewHolder viewHolder) {
										return;
									}

									@Override
									public void onSelectStateUpdate(int selectState) {
										Object[] selectedIds = getMultiSelectedIds();
										int selectedCount = 0;
										for (Object selectedId : selectedIds) {
											if (selectedId != null)
												selectedCount++;
										}
										actionListener.setMultiSelectAllState(selectState, selectedCount, ((PlaylistListAdapter) adapter).getMultiSelectMax());
									}
								});

						recyclerView.setAdapter(adapter);
					} else
						((PlaylistListAdapter)adapter).changeData(list);
					break;
				case GENRE:
					if (adapter == null) {
						adapter = new GenreListAdapter(getContext(), list, null, containerData, null, null);
						recyclerView.setAdapter(adapter);
					} else
						((GenreListAdapter)adapter).changeData(list);
					break;
				case DATE_ADDED:
					if (adapter == null) {
						adapter = new DateAddedListAdapter(getContext(), list, null, containerData, null, null);
						recyclerView.setAdapter(adapter);
					} else
						((DateAddedListAdapter)adapter).changeData(list);
					break;
				case ALBUM_ARTIST:
					if (adapter == null) {
						adapter = new AlbumArtistListAdapter(getContext(), list, null, containerData, null, null);
						recyclerView.setAdapter(adapter);
					} else
						((AlbumArtistListAdapter)adapter).changeData(list);
					break;
				case TAGS:
					if (adapter == null) {
						adapter = new TagListAdapter(getContext(), list, null, containerData, null, null);
						recyclerView.setAdapter(adapter);
					} else
						((TagListAdapter)adapter).changeData(list);
					break;
			}

			// Validation runs after the adapter is set, so it sees the same list that is
			// displayed.
			validateContent(view, list);

			adapter.notifyDataSetChanged();
			setShowScrollBubble();
			// The scroller is bound again after a possible adapter swap, and the bubble setting is
			// recomputed because the sort may have changed.
			fastScroller.setRecyclerView(recyclerView);

			// Hide FastScroller if the list is too short to justify it
			if (adapter.getItemCount() >= 100 || Application.preferences().getShowScrollbar())
				fastScroller.setVisibility(View.VISIBLE);
			else
				fastScroller.setVisibility(View.GONE);

			// Every completed load restarts the cache refresh loop; the guard in startCacheUpdates
			// keeps it to a single copy.
			startCacheUpdates();
		});

		//Attempt execution
		try {
			// If starting the task throws, the failure is only logged, and the progress view stays
			// up while adapter is null.
			updateContainerListAsyncTask.execute();
		} catch (Exception e) {
			Application.log().addGeneral(TAG, "Unable to start UI update thread (container list fragment)", DebugLogLevel.WARN);
		}
	}

	/**
	 * With resetData false, the existing adapter is kept and receives the new list through
	 * changeData; with true, the list is cleared and rebuilt behind the progress view.
	 */
	@Override
	public void notifyDataRefreshed(boolean resetData) {
		//Change the recyclerView adapter to empty to clear the content
		if (resetData) {
			if (adapter != null)
				recyclerView.setAdapter(new EmptyAdapter());
			adapter = null;
		}
		updateData();
	}

	public void scrollToTop() {
		// The cast accepts LinearLayoutManager and its subclasses, such as GridLayoutManager, so
		// both list and tiled layouts work.
		LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
		if (layoutManager != null) {
			recyclerView.stopScroll();
			// The list is stopped before the jump so a fling in progress does not carry it away;
			// offset 0 puts the first item flush with the top.
			layoutManager.scrollToPositionWithOffset(0, 0);
		}
	}

	public int getTrackCount() {
		return ((ContainerListAdapter)adapter).getFoundTracksCount();
	}

	public void updateMultiSelect() {
		if (adapter instanceof SongListAdapter)
			((SongListAdapter)adapter).updateMultiSelect();
		else if (adapter instanceof ContainerListAdapter)
			((ContainerListAdapter)adapter).updateMultiSelect();
		// Every row from 0 to count-1 is rebound so each one redraws its selection state.
		if (adapter != null)
			adapter.notifyItemRangeChanged(0, adapter.getItemCount());
	}

	public void selectAll() {
		if (adapter != null) {
			if (adapter instanceof SongListAdapter)
				((SongListAdapter)adapter).selectAll();
			else if (adapter instanceof ContainerListAdapter)
				((ContainerListAdapter)adapter).selectAll();
			adapter.notifyItemRangeChanged(0, adapter.getItemCount());
		}
	}
}
