/*
 * Lists album artists whose ids sit in adapterData, building on LibraryListAdapter's binding.
 * After the base class binds a row, each container row gets a title chosen by id. Id 0 shows
 * "Various Artists", JsonQuery.ADD_MUSIC_ID shows the add-music prompt with a learn-more subtitle,
 * and any other id looks up the artist's name. Each row gets its own ContainerData promoted with
 * that id and its multi-select state from selectedIds. getSectionTitle gives the section letter
 * from the same name lookup.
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
import com.galtario.iblib.database.table.Artist;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.List;

public class AlbumArtistListAdapter extends LibraryListAdapter {

    public final static String TAG = "AlbumArtistListAdapter";

    public AlbumArtistListAdapter(Context context,
                                List<Object> adapterData,
                                TagSelection tagSelection,
                                ContainerData containerData,
                                ContainerListAdapter.ContainerListAdapterListener containerListAdapterListener,
                                LibraryListAdapter.LibraryListListener libraryListListener) {

        super(context, adapterData, tagSelection, containerData, false, true, containerListAdapterListener, libraryListListener);
    }

    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, Object object, int position) {
        // The base class binds first; the rest only applies to container rows.
        super.onBindViewHolder(holder, object, position);

        if(holder instanceof ContainerListViewHolder) {
            ContainerListViewHolder containerListViewHolder = (ContainerListViewHolder) holder;
            String title;
            String subTitle = null;

            // Every branch below compares and uses this normalized id, not the raw object.
            Long validLong = LongUtil.validateLong(object);

            // Id 0 stands for the various-artists entry and has no lookup.
            if (validLong == 0) {
                title = "Various Artists";
            } else if (validLong == JsonQuery.ADD_MUSIC_ID) {
                title = Application.getContext().getResources().getString(R.string.ib_add_music);
                subTitle = Application.getContext().getResources().getString(R.string.ib_learn_more);
            } else {
                title = JsonLookup.getString("artists",validLong.toString(),Artist.Columns.NAME);
            }

            // Each row gets a ContainerData derived from the adapter's by promoting it with this
            // row's id.
            containerListViewHolder.containerData = containerData.promote(validLong);
            containerListViewHolder.load(title,subTitle,tagSelection);
            // A row counts as selected only when selectedIds exists, is long enough for the
            // position and holds a non-null entry there.
            containerListViewHolder.updateMultiSelect(selectedIds != null && position < selectedIds.length && selectedIds[position] != null, false);
        }
    }

    @Override
    public String getSectionTitle(int position) {
        String artistName;
        // Index used for the letter: position 0, 1 or 2 all give 1, and position 5 gives 4, so
        // index 0 is never read.
        int pos = Math.max(position-1,1);
        // Id 0 is matched by its string form and files under "V".
        if(adapterData.get(pos).toString().equals("0")) {
            return "V";
        } else {
             // The artist name is passed through deDeterminer with ignoreList and
             // punctuationPattern before its first letter is taken.
             artistName = StringUtil.deDeterminer(JsonLookup.getString("artists", adapterData.get(pos).toString(), Artist.Columns.NAME), ignoreList, StringUtil.punctuationPattern);
        }

        if(!artistName.isEmpty()){
            // A name left empty after deDeterminer gives an empty section title instead of an
            // index error.
            return artistName.substring(0, 1).toUpperCase();
        } else {
            return "";
        }
    }
}
