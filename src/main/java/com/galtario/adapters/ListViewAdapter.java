/*
 * Binds track rows of a container list: each adapter item is turned into a track id, and row
 * clicks, long clicks and cache-button events each derive a TRACK-level ContainerData from the
 * adapter's containerData and hand it to actionListener. A click plays the track at once, or, when
 * the smart pause preference is on, first runs BookmarksCheckTask and lets its result choose
 * between the smart pause dialog and playback. getSectionTitle gives a one-letter index heading
 * that follows the current sort type.
 */
package com.galtario.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.adapters.holders.ContainerListViewViewHolder;
import com.galtario.controls.CacheButton;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.table.Track;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.smartPause.Bookmark;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;
import com.galtario.types.OptionType;
import com.galtario.tasks.BookmarksCheckTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Typical adapter for list items.
 */
public class ListViewAdapter extends ContainerListAdapter {

	public ListViewAdapter(Context context, List<Object> adapterData, ContainerData containerData, ContainerListAdapterListener actionListener) {
		// The null and the two false arguments take their meaning from ContainerListAdapter;
		// adapterData, containerData and actionListener used below are inherited from it.
		super(context, adapterData, null, containerData, false, false, actionListener);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Delegates unchanged, so the holder comes from the base class, and onBindViewHolder
		// relies on it being a ContainerListViewViewHolder.
		return super.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, Object item, final int position) {
        // The base binding runs first; the listeners set below then replace any it put on the same
        // views.
        super.onBindViewHolder(rawHolder, item, position);
		final ContainerListViewViewHolder holder = (ContainerListViewViewHolder)rawHolder;
		// The item is expected to hold a track id; it is captured as final so every listener of
		// this binding uses the same id.
		final Long trackId = LongUtil.validateLong(item);

		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Application.log().addUI("ContainerListAdapter", "titleTextView: " + containerData.toString(), DebugLogLevel.INFO);
				// Derived once per click from the list's containerData so the dialog or playback
				// receives a container narrowed to this track.
				final ContainerData listViewClickContainerData = containerData.inherit(ContainerType.TRACK, trackId);
				// With smart pause on, playback waits for the asynchronous bookmark check;
				// otherwise it starts immediately.
				if (Application.preferences().getSmartPause()) {
					BookmarksCheckTask bookmarkCheckTask = new BookmarksCheckTask(listViewClickContainerData, new Object[]{trackId}, new BookmarksCheckTask.BookmarkCheckListener() {
						@Override
						public void onComplete(Long bookmarkTrackId, Bookmark bookmark, Object[] readValues) {
							// A non-null track id from the task comes with a bookmark, so the
							// smart pause dialog decides what happens; a null id falls back to
							// plain playback.
							if (bookmarkTrackId != null) {
								actionListener.showSmartPauseDialog(listViewClickContainerData, bookmarkTrackId, bookmark, readValues);
							} else {
								actionListener.playContainer(listViewClickContainerData);
							}
						}
					});
					bookmarkCheckTask.execute();
				} else {
					actionListener.playContainer(listViewClickContainerData);
				}
			}
		});

		holder.view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Application.log().addUI("ContainerListAdapter", "titleTextView context", DebugLogLevel.INFO);
				showTrackOptions(trackId);
				// Returning true consumes the long press, so the row's click listener is not fired
				// as well.
				return true;
			}
		});

		holder.cacheButton.setListener(new CacheButton.CacheButtonListener() {
			@Override
			public void onCache() {
				actionListener.cacheContainer(containerData.inherit(ContainerType.TRACK, trackId));
			}

			// onRemove and onPromptRemove are left empty, so those cache-button events do nothing
			// on track rows.
			@Override
			public void onRemove() {
			}

			@Override
			public void onPromptRemove() {
			}

			@Override
			public void onOptions() {
				actionListener.showCacheOptionsDialog(containerData.inherit(ContainerType.TRACK, trackId));
			}
		});

		// The row is filled after its listeners are set, using the same track id and container.
		holder.populate(trackId, containerData);
	}

    @Override
    public String getSectionTitle(int i){
        // Starts empty so sort types not covered by the switch produce an empty section title.
        String value = "";
		switch (containerData.getSortType()) {
			case TRACK_TITLE_ASC:
			case TRACK_TITLE_DESC:
				// The title lookup keys the "tracks" table by the item's string form, while the
				// other cases pass the item as a Long id.
				value = StringUtil.deDeterminer(JsonLookup.getString("tracks", adapterData.get(i).toString(), Track.Columns.TITLE));
				break;
			case TRACK_ARTIST_ASC:
			case TRACK_ARTIST_DESC:
				value = StringUtil.deDeterminer(JsonLookup.getArtistName(LongUtil.validateLong(adapterData.get(i))));
				break;
			case TRACK_ALBUM_ASC:
			case TRACK_ALBUM_DESC:
				value = StringUtil.deDeterminer(JsonLookup.getAlbumName(LongUtil.validateLong(adapterData.get(i))));
				break;
			case TRACK_GENRE_ASC:
			case TRACK_GENRE_DESC:
				value = StringUtil.deDeterminer(JsonLookup.getGenre(LongUtil.validateLong(adapterData.get(i))));
				break;
			case TRACK_TAGS_ASC:
			case TRACK_TAGS_DESC:
				value = StringUtil.deDeterminer(JsonLookup.getTags(LongUtil.validateLong(adapterData.get(i))));
				break;
		}
        // Only the first character is kept and upper-cased, e.g. a value "beatles" yields "B".
        if(value.length() > 0){
            return value.substring(0,1).toUpperCase();
        } else {
            return "";
        }
    }

	/**
	 * Show the options for the specified track.
	 * @param trackId the track to show options for.
	 */
	private void showTrackOptions(Long trackId) {
		// Every track gets the same eleven options in this order, passed as an array together with
		// a TRACK container for the id.
		List<OptionType> types = new ArrayList<>();
		types.add(OptionType.PLAY);
		types.add(OptionType.PLAY_NEXT);
		types.add(OptionType.ADD_TO_QUEUE);
		types.add(OptionType.ADD_TO_PLAYLIST);
		types.add(OptionType.PLAY_SIMILAR_TRACKS);
		types.add(OptionType.GO_TO_ARTIST);
		types.add(OptionType.GO_TO_ALBUM);
		types.add(OptionType.EDIT_TRACK);
		types.add(OptionType.EDIT_TAGS);
		types.add(OptionType.TRASH);
		types.add(OptionType.THUMB_RATING);

        actionListener.showMoreOptions(types.toArray(new OptionType[0]), containerData.inherit(ContainerType.TRACK, trackId));
	}
}
