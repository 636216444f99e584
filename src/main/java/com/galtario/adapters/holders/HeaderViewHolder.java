/*
 * Holds the header shown above an album, artist or similar list: title texts, artwork, rating,
 * sort controls, play, shuffle and cache buttons, and a toggle between album and list views. The
 * constructor looks these views up once and sets the toggle's starting choice from the
 * collapse-albums preference. calculateRuntime starts a CalculateRuntimeTask only when the list
 * size differs from the previous call, and keeps the result in lastRuntime so calls with an
 * unchanged size redisplay it without a new task. Results from tasks overtaken by a later size are
 * dropped.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtario.CacheViewHolder;
import com.galtario.R;
import com.galtario.controls.ArtworkView;
import com.galtario.controls.CacheButton;
import com.galtario.controls.MixedRadioGroup;
import com.galtario.controls.MixedRadioGroupItem;
import com.galtario.controls.SortViewLayout;
import com.galtario.controls.UserRating;
import com.galtario.iblib.Application;
import com.galtario.iblib.types.ContainerData;
import com.galtario.tasks.CalculateRuntimeTask;

import java.util.List;

/**
 * Used for displaying headers for individual
 * albums, artists, etc.
 */
public class HeaderViewHolder extends CacheViewHolder {

    /**
     * Starts at 0, so a first call with an empty list takes the cached branch and shows "" without
     * starting a task.
     */
    private int lastAdapterSize = 0;
    /**
     * Holds the most recent runtime string a task delivered; empty until the first result arrives.
     */
    private String lastRuntime = "";

    public View view, artworkPadding;
    public TextView titleTextView, subTitleTextView, discNumberTextView, containerTypeTextView, description, runtimeText;
    public ImageView shareIcon;
    public ImageButton playButton, shuffleButton;
    public ArtworkView artworkView, artworkViewSmall;
    public ContainerData containerData;
    public UserRating userRating;
    public SortViewLayout sortViewLayout;
    public MixedRadioGroup showTracksRadioGroup;
    public CacheButton cacheButton;

    /**
     * The constructor
     *
     * @param view The view
     */
    public HeaderViewHolder(View view, ContainerData containerData) {
        super(view);
        this.view = view;
        this.containerData = containerData;
        this.titleTextView = (TextView)view.findViewById(R.id.list_item_header_title);
        this.subTitleTextView = (TextView)view.findViewById(R.id.list_item_header_subtitle);
        this.discNumberTextView = (TextView)view.findViewById(R.id.list_item_header_disc_number);
        this.artworkView = (ArtworkView)view.findViewById(R.id.list_view_item_artwork_view);
        this.artworkViewSmall = (ArtworkView)view.findViewById(R.id.list_view_item_artwork_view_small);
        this.containerTypeTextView = (TextView)view.findViewById(R.id.list_item_header_type);
        this.userRating = (UserRating)view.findViewById(R.id.list_item_header_user_rating);
        this.shareIcon = (ImageView)view.findViewById(R.id.list_item_header_shared);
        this.description = (TextView)view.findViewById(R.id.list_item_description);
        this.runtimeText = (TextView)view.findViewById(R.id.list_item_header_runtime_text);
        this.sortViewLayout = (SortViewLayout)view.findViewById(R.id.list_item_sort_view_layout);
        this.playButton = (ImageButton)view.findViewById(R.id.list_item_play_button);
        this.shuffleButton = (ImageButton)view.findViewById(R.id.list_item_shuffle_button);
        this.cacheButton = (CacheButton)view.findViewById(R.id.list_item_cache_button);
        setHeader(true);

        this.showTracksRadioGroup = (MixedRadioGroup)view.findViewById(R.id.list_item_show_tracks_radio_group);

        // The order fixes the indexes: 0 is the album icon, 1 the list icon.
        MixedRadioGroupItem [] items = {
                new MixedRadioGroupItem(R.drawable.i_album),
                new MixedRadioGroupItem(R.drawable.ic_list)
        };

        // Collapsed albums select the album icon (index 0); otherwise the list icon (index 1) is
        // selected.
        int selectedIndex = Application.preferences().getCollapseAlbums() ? 0 : 1;
        // The group is null when the layout lacks it, in which case no items are set.
        if (this.showTracksRadioGroup != null) {
            this.showTracksRadioGroup.setItems(items, selectedIndex, false, false, false, false);
        }

        this.view.setOnTouchListener(null);
    }

    /**
     * Asynchronously calculate the runtime of the songs being displayed
     * @param adapterData The list of songs
     */
    public void calculateRuntime(List<Object> adapterData) {
        // Only the size is compared, so a list replaced by different items of the same size
        // redisplays the old runtime.
        if (adapterData.size() != lastAdapterSize) {
            lastAdapterSize = adapterData.size();
            // The size is captured so the callback can tell whether its result is still current;
            // for example, calls with sizes 10 then 12 before the first task finishes make the
            // size-10 result get ignored.
            final int size = lastAdapterSize;
            new CalculateRuntimeTask(this.containerData, adapterData, view.getContext(), s -> {
                // A result for a size that a later call has replaced is ignored.
                if (size != lastAdapterSize) return;
                lastRuntime = s;
                // lastRuntime is updated even when the layout has no runtime view.
                if (runtimeText != null) {
                    runtimeText.setText(s);
                }
            }).execute();
        } else {
            // If the task for the current size has not finished yet, this shows the previous
            // runtime, or "" if none has arrived.
            if (runtimeText != null) {
                runtimeText.setText(lastRuntime);
            }
        }
    }
}
