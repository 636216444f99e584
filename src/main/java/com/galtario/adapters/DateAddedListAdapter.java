/*
 * Binds date-added rows whose values are date strings, showing each as a formatted date, with one
 * numeric value reserved for an add-music prompt. Every holder gets a new ContainerData carrying
 * the raw row value as its first filter argument, which is what ContainerListAdapter's selection
 * code matches against adapterData; getDisplayName does the date formatting.
 */
package com.galtario.adapters;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateAddedListAdapter extends LibraryListAdapter {
    public static final String TAG = "DateAddedListAdapter";

    public DateAddedListAdapter(Context context, List<Object> adapterData, TagSelection tagSelection, ContainerData containerData, ContainerListAdapterListener containerListAdapterListener, LibraryListListener libraryListListener) {
        super(context, adapterData, tagSelection, containerData, false, true, containerListAdapterListener, libraryListListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object adapterObject, int position) {
        super.onBindViewHolder(holder, adapterObject, position);
        if (holder instanceof ContainerListViewHolder) {
            ContainerListViewHolder viewHolder = (ContainerListViewHolder) holder;

            String dateAdded = adapterObject.toString();
            String displayDateAdded;
            String subtitle = null;
            ContainerData createContainerData;
            // The numeric check runs first so a yyyy-MM-dd string never reaches parseInt, where it
            // would throw.
            if (dateAdded.matches("-?\\d+(\\.\\d+)?") && Integer.parseInt(dateAdded) == JsonQuery.ADD_MUSIC_ID) {
                subtitle = Application.getContext().getResources().getString(R.string.ib_learn_more);
                displayDateAdded = Application.getContext().getResources().getString(R.string.ib_add_music);
                // Only the prompt row carries ADD_MUSIC_ID as its container id; date rows have
                // none and are told apart by their filter argument alone.
                createContainerData = new ContainerData(containerData.getSortType(), containerData.getContainerType(), null, (long) JsonQuery.ADD_MUSIC_ID, null, containerData.getSearchTerms());
            } else {
                displayDateAdded = getDisplayName(dateAdded);
                createContainerData = new ContainerData(containerData.getSortType(), containerData.getContainerType(), null, null, null, containerData.getSearchTerms());
            }

            // The raw row value, not the display text, becomes the filter argument, so selection
            // can find this row again by searching adapterData.
            createContainerData.getFilterArgs().add(adapterObject.toString());
            viewHolder.containerData = createContainerData.copy();

            viewHolder.load(displayDateAdded, subtitle, tagSelection);

            // Checked state comes from selectedIds at the same position, guarded against a missing
            // or shorter array.
            viewHolder.updateMultiSelect((selectedIds != null) && (position < selectedIds.length) && (selectedIds[position] != null), false);
        }
    }

    /**
     * Parses a yyyy-MM-dd string and rewrites it with the full month name, two-digit day and
     * four-digit year in the device locale; unparseable input is logged and returned unchanged, so
     * the row still shows the raw text.
     */
    public static String getDisplayName(String date) {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat output = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());

        try {
            Date d = input.parse(date);
            if (d != null) {
                return output.format(d);
            }
        } catch (ParseException e) {
            Application.log().addGeneral(TAG, "Unable to format date", DebugLogLevel.ERROR);
        }

        return date;
    }
}
