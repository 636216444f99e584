/*
 * Binds track rows in a library list on top of LibraryListAdapter and supplies a one-letter
 * section title for a list position. onBindViewHolder lets the parent bind first, then, for
 * container rows, looks up the track's title and subtitle by its id, gives the holder a
 * ContainerData for that single track, loads the text and restores the row's multi-select state.
 * getSectionTitle picks the name to read from the current sort type and returns its first letter.
 */
package com.galtario.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.table.Track;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.TrackSubtitleType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.List;

public class TrackListAdapter extends LibraryListAdapter {

    public static final String TAG = "TrackListAdapter";

    public TrackListAdapter(Context context, List<Object> fullAdapterData, TagSelection tagSelection,
                            ContainerData containerData, ContainerListAdapter.ContainerListAdapterListener containerListAdapterListener, LibraryListListener libraryListListener) {
        super(context, fullAdapterData, tagSelection, containerData, false, true, containerListAdapterListener, libraryListListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final Object item, final int position) {

        // The parent binding runs first, so holders that are not ContainerListViewHolder keep only
        // what the parent set.
        super.onBindViewHolder(holder, item, position);

        if(holder instanceof ContainerListViewHolder) {
            final ContainerListViewHolder libraryListViewHolder = (ContainerListViewHolder)holder;
            final Long trackId = LongUtil.validateLong(item);
            final String trackTitle = JsonLookup.getTrackTitle(trackId);
            final String trackSubtitle = TrackSubtitleType.buildSubtitle(trackId, false, containerData);

            // The holder's containerData is replaced with one describing just this track (a TRACK
            // inside a TRACK_LIST, sorted by album name), not the list's own containerData.
            libraryListViewHolder.containerData = new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.TRACK, ContainerType.TRACK_LIST, trackId, null, null);
            libraryListViewHolder.load(trackTitle, trackSubtitle, tagSelection);
            // The null and length checks come before indexing, so a missing or short selectedIds
            // array shows the row as unselected; a row counts as selected when its slot is
            // non-null.
            libraryListViewHolder.updateMultiSelect(selectedIds != null && position < selectedIds.length && selectedIds[position] != null, false);
        }
    }

    @Override
    public String getSectionTitle(int position) {

        // The position is shifted back one and clamped to at least 1, so positions 0, 1 and 2 all
        // read adapterData index 1, while position 5 reads index 4.
        position = Math.max(position - 1, 1);

        String sectionTitle;
        // Artist and album sorts read the artist or album name for the item's id; any other sort
        // reads the track's TITLE column and also strips ignoreList words and punctuation.
        switch(containerData.getSortType()) {
            case TRACK_ARTIST_ASC:
            case TRACK_ARTIST_DESC:
                sectionTitle = StringUtil.deDeterminer(JsonLookup.getArtistName(LongUtil.validateLong(adapterData.get(position))));
                break;
            case TRACK_ALBUM_ASC:
            case TRACK_ALBUM_DESC:
                sectionTitle = StringUtil.deDeterminer(JsonLookup.getAlbumName( LongUtil.validateLong(adapterData.get(position))));
                break;
            default:
                sectionTitle = StringUtil.deDeterminer(JsonLookup.getString("tracks", adapterData.get(position).toString(), Track.Columns.TITLE), ignoreList, StringUtil.punctuationPattern);
                break;
        }
        // An empty name returns "" instead of letting substring throw; otherwise the first
        // character is upper-cased, so a processed name "beatles" gives "B".
        if(!sectionTitle.isEmpty()) {
            return sectionTitle.substring(0, 1).toUpperCase();
        }
        return "";
    }
}
