/*
 * Lists albums whose ids sit in adapterData, building on LibraryListAdapter's binding. For each
 * container row the title is the album name. The subtitle is the album artist's name, with
 * additional artists appended according to the show-additional-artists preference. The
 * JsonQuery.ADD_MUSIC_ID row shows the add-music prompt instead. getSectionTitle picks its letter
 * from the album artist's name under the four artist-based sort types and from the album name
 * under any other sort.
 */
package com.galtario.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.table.Album;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.List;

public class AlbumListAdapter extends LibraryListAdapter {
    public final static String TAG = "AlbumListAdapter";

    /**
     * Code in this class reads this field; the constructor sets it from the same argument it
     * passes to super.
     */
    final TagSelection tagSelection;

    public AlbumListAdapter(Context context,
                            List<Object> adapterData,
                            TagSelection tagSelection,
                            ContainerData containerData,
                            ContainerListAdapter.ContainerListAdapterListener containerListAdapterListener,
                            LibraryListAdapter.LibraryListListener libraryListListener) {

        super(context, adapterData, tagSelection, containerData, false, true, containerListAdapterListener, libraryListListener);
        this.tagSelection = tagSelection;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, Object object, int position) {
        super.onBindViewHolder(holder, object, position);

        if(holder instanceof ContainerListViewHolder) {
            ContainerListViewHolder containerListViewHolder = (ContainerListViewHolder) holder;
            String title;
            String subtitle;

            // All lookups below use this normalized id as a string key into the albums table.
            Long validLong = LongUtil.validateLong(object);
            if(validLong == JsonQuery.ADD_MUSIC_ID){
                subtitle = Application.getContext().getResources().getString(R.string.ib_learn_more);
                title = Application.getContext().getResources().getString(R.string.ib_add_music);
            } else {
                // The artist id stored on the album row is resolved to a name. The album's
                // additional artists are then appended, with the preference flag deciding whether
                // they show.
                subtitle = StringUtil.appendAdditional(JsonLookup.getArtistNameFromId(JsonLookup.getLong("albums",validLong.toString(), Album.Columns.ARTIST_ID)),JsonLookup.getAlbumAdditionalArtists(validLong),Application.preferences().getShowAdditionalArtists());
                title = JsonLookup.getString("albums",validLong.toString(), Album.Columns.NAME);
            }

            // Each row gets a ContainerData derived from the adapter's by promoting it with this
            // album's id.
            containerListViewHolder.containerData = containerData.promote(validLong);
            containerListViewHolder.load(title,subtitle,tagSelection);
            // A row counts as selected only when selectedIds exists, is long enough for the
            // position and holds a non-null entry there.
            containerListViewHolder.updateMultiSelect(selectedIds != null && position < selectedIds.length && selectedIds[position] != null, false);
        }
    }

    @Override
    public String getSectionTitle(int position) {
        String artistName;
        // Index used for the letter: positions 0 to 2 give 1, position 5 gives 4.
        int pos = Math.max(position-1,1);

        // Under these four artist-based sorts the letter comes from the album artist, so the
        // sections follow the sort order.
        if(containerData.getSortType().equals(SortType.ALBUM_ARTIST_NAME_A_Z)
            || containerData.getSortType().equals(SortType.ALBUM_ARTIST_NAME_Z_A)
            || containerData.getSortType().equals(SortType.ALBUM_ARTIST_YEAR_ASC)
            || containerData.getSortType().equals(SortType.ALBUM_ARTIST_YEAR_DESC)){

            artistName = StringUtil.deDeterminer(JsonLookup.getArtistNameFromId(JsonLookup.getLong("albums",adapterData.get(pos).toString(), Album.Columns.ARTIST_ID)), ignoreList, StringUtil.punctuationPattern);
        } else {
             // Under any other sort the album name is stored in artistName and lettered the same
             // way.
             artistName = StringUtil.deDeterminer(JsonLookup.getString("albums", adapterData.get(pos).toString(), Album.Columns.NAME), ignoreList, StringUtil.punctuationPattern);

        }

        // An empty name after deDeterminer gives an empty title instead of an index error.
        if(!artistName.isEmpty()){
            return artistName.substring(0, 1).toUpperCase();
        } else {
            return "";
        }
    }
}
