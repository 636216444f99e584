/*
 * Extends the container list adapter so that the sorter row's two controls reach a library-level
 * listener. After the base class binds a row, a sorter row gets callbacks that forward the
 * display-mode toggle directly. The sort control opens a sort dialog built from the current
 * container data and passes the chosen sort type on. Both forwards are skipped when no
 * LibraryListListener was given.
 */
package com.galtario.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.adapters.holders.SorterViewHolder;
import com.galtario.controls.LibrarySortDialog;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.SortType;

import java.util.List;

public class LibraryListAdapter extends ContainerListAdapter {
    /**
     * Holds the most recently opened sort dialog; each tap on the sort control builds a new one.
     */
    LibrarySortDialog librarySortDialog;
    LibraryListListener listener;

    public LibraryListAdapter(Context context, List<Object> adapterData, TagSelection selections, ContainerData requestData, boolean useHeader, boolean useSorter, ContainerListAdapter.ContainerListAdapterListener listener, LibraryListListener listListener) {
        super(context, adapterData, selections, requestData, useHeader, useSorter, listener);
        this.listener = listListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, Object data, int position) {
        // The base class binds every row type; only sorter rows get the extra listener below.
        super.onBindViewHolder(viewHolder, data, position);
        if (viewHolder instanceof SorterViewHolder){
            ((SorterViewHolder)viewHolder).set(containerData, new SorterViewHolder.SorterViewListener() {
                @Override
                public void onToggleDisplayMode() {
                    if (listener != null){
                        listener.onToggleDisplayMode();
                    }
                }

                @Override
                public void onDisplaySortMode() {
                    librarySortDialog = new LibrarySortDialog(context, containerData, sort -> {
                        if (listener != null){
                            listener.onLibrarySort(sort);
                        }
                    });
                    librarySortDialog.show();
                }
            });
        }
    }

    /**
     * Receives the sorter row's actions; onLibrarySort gets the sort type picked in the dialog.
     */
    public interface LibraryListListener {
        void onToggleDisplayMode();
        void onLibrarySort(SortType sortType);
    }

}
