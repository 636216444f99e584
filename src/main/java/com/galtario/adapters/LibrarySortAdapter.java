/*
 * Lists the sort orders that apply to one container type and lets the user pick one or reverse the
 * current one. The constructor builds a fixed array of ascending or A-to-Z sort types from the
 * container's type. Each row shows its label, with the first row tagged as the default. The row
 * that matches the container's current sort, in either direction, is drawn in the primary theme
 * colour. Tapping that row reports the inverse sort, while tapping any other row reports that
 * row's own sort type. The current sort is read from containerData at bind and click time.
 */
package com.galtario.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.holders.LibrarySortViewHolder;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

public class LibrarySortAdapter extends RecyclerView.Adapter<LibrarySortViewHolder> {

    public LibrarySortAdapter(ContainerData containerData, ListSortLister listener) {
        this.containerData = containerData;
        this.listener = listener;

        // Only one direction of each sort is listed; the other direction is reached through
        // getInverse when the highlighted row is tapped again.
        List<SortType> sortTypes = new ArrayList<>();
        // A container type with no case here gives an empty array, so the list shows no rows.
        switch (containerData.getContainerType()) {
            case DATE_ADDED:
                sortTypes.add(SortType.ADDED_DATE_ASC);
                break;

            case ALBUM_ARTIST:
                sortTypes.add(SortType.ALBUM_ARTIST_ASC);
                sortTypes.add(SortType.ALBUM_ARTIST_RATING_ASC);
                break;

            case COMPOSER:
                sortTypes.add(SortType.COMPOSER_ASC);
                sortTypes.add(SortType.COMPOSER_RATING_ASC);
                break;

            case ALBUM:
                // The order of the adds is the row order on screen, and the first entry is the one
                // labelled as default.
                sortTypes.add(SortType.ALBUM_NAME_A_Z);
                sortTypes.add(SortType.ALBUM_ARTIST_NAME_A_Z);

                sortTypes.add(SortType.ALBUM_ARTIST_YEAR_ASC);
                sortTypes.add(SortType.ALBUM_YEAR_ASC);

                sortTypes.add(SortType.ALBUM_RATING_ASC);

                sortTypes.add(SortType.ALBUM_UPLOAD_DATE_ASC);

                break;

            case GENRE:
                sortTypes.add(SortType.GENRE_A_Z);
                break;

            case TAGS:
                sortTypes.add(SortType.TAGS_ASC);
                break;

            case ARTIST:
                sortTypes.add(SortType.ARTIST_NAME_A_Z);
                sortTypes.add(SortType.ARTIST_RATING_ASC);

                break;

            case TRACK_LIST:
                sortTypes.add(SortType.TRACK_TITLE_ASC);
                sortTypes.add(SortType.TRACK_ARTIST_ASC);
                sortTypes.add(SortType.TRACK_ALBUM_ASC);
                sortTypes.add(SortType.TRACK_TIME_ASC);
                sortTypes.add(SortType.TRACK_PLAYS_ASC);
                sortTypes.add(SortType.TRACK_YEAR_ASC);
                sortTypes.add(SortType.TRACK_GENRE_ASC);
                sortTypes.add(SortType.TRACK_RATING_ASC);
                sortTypes.add(SortType.TRACK_UPLOAD_DATE_ASC);
                break;
            default:
                break;

        }
        // The list is fixed once built here; later changes to the container type do not change the
        // rows.
        this.sortTypes = sortTypes.toArray(new SortType[] {});
    }

    public interface ListSortLister {
        void onSelect(SortType type);
    }

    private final ContainerData containerData;
    private final SortType[] sortTypes;
    public ListSortLister listener;

    @NonNull
    @Override
    public LibrarySortViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView = inflater.inflate(R.layout.library_sort_view_layout, parent, false);
        return new LibrarySortViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull LibrarySortViewHolder holder, int position) {
        SortType sortType = sortTypes[position];

        // Only position 0 gets the default text; every other row passes an empty string into the
        // label format.
        String defaultText = (position == 0) ? holder.itemView.getResources().getString(R.string.sort_type_default) : "";

        holder.getSortTextView().setText(holder.itemView.getContext().getString(R.string.sort_type_label,
                holder.itemView.getContext().getString(sortType.getTextResourceId()), defaultText));

        // A sort and its inverse share one row, so a container sorted by the inverse of
        // ALBUM_RATING_ASC still highlights the album rating row.
        if (sortType.equals(containerData.getSortType()) || sortType.getInverse().equals(containerData.getSortType())){
            holder.getSortTextView().setTextColor(ColorUtil.getAttrColor(holder.itemView.getContext(), R.attr.themeColorPrimary));
        } else {
            holder.getSortTextView().setTextColor(ColorUtil.getAttrColor(holder.itemView.getContext(), R.attr.themeColorHeadline));
        }

        holder.itemView.setOnClickListener((v) -> {
            if (listener != null){
                // See if it is a toggle
                if (sortType.equals(containerData.getSortType()) || sortType.getInverse().equals(containerData.getSortType())){
                    // Reporting the inverse makes repeated taps on the highlighted row alternate
                    // between the two directions, provided the listener applies each choice to
                    // containerData.
                    listener.onSelect(sortTypes[holder.getBindingAdapterPosition()].getInverse());
                } else {
                    // The row is looked up at click time through getBindingAdapterPosition rather
                    // than from the sortType captured at bind.
                    listener.onSelect(sortTypes[holder.getBindingAdapterPosition()]);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return sortTypes.length;
    }
}
